/*
 * Made by Audio472461.createInfoFailedRunnable for when a track's info can't be got; it leaves the
 * info fields and infoRequested as they are.
 */
package com.nordeto.queenalbummusic;

import android.widget.Toast;

final class Audio472461InfoFailedRunnable implements Runnable
{
	final Audio472461 audio;

	Audio472461InfoFailedRunnable(Audio472461 audio)
    {
	    super();
	    this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and reports the failure as a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
