/*
 * The base class's infoFailed has already ended the request and the pause before this runs, so
 * only the dialog and the toast remain.
 */
package com.nordeto.queenalbummusic;

import android.widget.Toast;

/**
 * Closes dialog 3 and says that track info could not be fetched.
 */
final class Audio471013InfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Shows a long toast on the screen's context.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio471013InfoFailedRunnable(Audio471013 audio471013)
    {
        this$0 = audio471013;
    }

    final Audio471013 this$0;
}
