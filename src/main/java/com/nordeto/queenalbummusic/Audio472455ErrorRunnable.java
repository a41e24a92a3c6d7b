package com.nordeto.queenalbummusic;

import android.widget.Toast;

/** Reports that the track information
 *  could not be obtained.
 */
final class Audio472455ErrorRunnable implements Runnable {
	
	final Audio472455 audio;
	
	Audio472455ErrorRunnable(Audio472455 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// The dialog with id 3 is removed before the toast reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}

}
