/*
 * Receives track information for one AudioItem, fills the Audio472455 track fields and then shows
 * dialog 2. It first removes dialog 3 and the timer. Title and description come from the item,
 * while artist, album and year come from trackInfo, or are empty strings when trackInfo is null.
 */
package com.nordeto.queenalbummusic;

final class Audio472455InfoCallback implements
InfoCallback {
	
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455InfoCallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.removeTimer();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackDescription = item.description;
		audio.showTrack();
		audio.trackInfoShowing = true;
		audio.removePause();
		audio.showDialog(2);
	}

}
