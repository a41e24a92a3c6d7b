/*
 * Runs when a track's info can't be got: it closes dialog 3 and shows a long toast saying so.
 */
package com.nordeto.queenalbummusic;

import android.widget.Toast;

final class Audio472459InfoFailedRunnable
	implements Runnable
{
	Audio472459InfoFailedRunnable(Audio472459 paramAudio472459)
	{
		audio = paramAudio472459;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio472459 audio;
}
