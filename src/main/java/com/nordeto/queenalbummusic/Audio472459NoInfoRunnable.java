/*
 * Built for the Audio472459 screen when a track has no info. It keeps the screen, and the item
 * whose title and path fill the dialog.
 */
package com.nordeto.queenalbummusic;

/**
 * Opens dialog 2 with only the item's title and path filled in; every other info field is blank.
 */
final class Audio472459NoInfoRunnable
	implements Runnable
{
	Audio472459NoInfoRunnable(Audio472459 paramAudio472459, AudioItem paramAudioItem)
	{
		audio = paramAudio472459;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio472459.finishTrackInfoRequest(audio);
		Audio472459.refreshTrackInfoState(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		// Comes after every field is set, because the dialog text is built from them.
		Audio472459.applyTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
