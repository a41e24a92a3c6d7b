package com.nordeto.queenalbummusic;

/**
 * Opens dialog 2 with only the item's title and path filled in; every other info field is blank.
 */
final class Audio472459$18
	implements Runnable
{
	Audio472459$18(Audio472459 paramAudio472459, AudioItem paramAudioItem)
	{
		audio = paramAudio472459;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio472459.access$5300(audio);
		Audio472459.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		Audio472459.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
