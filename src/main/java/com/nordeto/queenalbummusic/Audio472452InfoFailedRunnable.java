/*
 * The base class's infoFailed has already ended the request and the pause before this runs, so
 * only the dialog and the toast remain.
 */
package com.nordeto.queenalbummusic;

import android.widget.Toast;

/**
 * Closes dialog 3 and says that track info could not be fetched.
 */
final class Audio472452InfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Shows a long toast on the screen's context.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio472452InfoFailedRunnable(Audio472452 audio472452)
    {
        this$0 = audio472452;
    }

    final Audio472452 this$0;
}
