/*
 * Fills the Audio472455 track fields from the AudioItem alone, blanking artist, album, year and
 * comment. It clears dialog 3, the timer and the pause before doing so, and then shows dialog 2.
 * It matches the null-trackInfo path of Audio472455InfoCallback, except that removePause runs
 * before the fields are set.
 */
package com.nordeto.queenalbummusic;

/** Shows the track information dialog
 * without the extra track details.
 */
final class Audio472455ShowTrackRunnable implements Runnable {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455ShowTrackRunnable(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.removeTimer();
		audio.removePause();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.showTrack();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
