package com.nordeto.queenalbummusic;

final class Audio472459$17
	implements InfoCallback
{
	Audio472459$17(Audio472459 paramAudio472459, AudioItem paramAudioItem)
	{
		audio = paramAudio472459;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		audio.removeDialog(3);
		Audio472459.access$5300(audio);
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
		Audio472459.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio472459.access$5500(audio);
		audio.showDialog(2);
	}

	private final Audio472459 audio;
	private final AudioItem item;
}
