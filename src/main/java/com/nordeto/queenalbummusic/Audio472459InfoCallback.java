/*
 * Handles a track's info arriving for the Audio472459 screen. It closes dialog 3 and ends the
 * request, then fills the screen's info fields from the item and the info. Last, it composes the
 * dialog text and opens dialog 2.
 */
package com.nordeto.queenalbummusic;

final class Audio472459InfoCallback
	implements InfoCallback
{
	Audio472459InfoCallback(Audio472459 paramAudio472459, AudioItem paramAudioItem)
	{
		audio = paramAudio472459;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		audio.removeDialog(3);
		Audio472459.finishTrackInfoRequest(audio);
		audio.infoTitle = item.title;
		// Missing info still opens dialog 2, showing title and path with blank artist, album and
		// year. The comment is always blank.
		if (paramTrackInfo != null)
		{
			audio.infoArtist = paramTrackInfo.artist;
			audio.infoAlbum = paramTrackInfo.album;
			audio.infoYear = paramTrackInfo.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoPath = item.path;
		// Must follow the field assignments above, since it composes the text from them.
		Audio472459.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio472459.refreshTrackInfoState(audio);
		audio.showDialog(2);
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
