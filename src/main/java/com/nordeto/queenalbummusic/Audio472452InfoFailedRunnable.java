package com.nordeto.queenalbummusic;

import android.widget.Toast;

/**
 * Closes dialog 3 and says that track info could not be fetched. Duration 1 is Toast.LENGTH_LONG.
 */
final class Audio472452InfoFailedRunnable implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio472452InfoFailedRunnable(Audio472452 audio472452)
    {
        this$0 = audio472452;
    }

    final Audio472452 this$0;
}
