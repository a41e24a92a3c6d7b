package com.nordeto.queenalbummusic;

/**
 * Fallback path: artist, album and summary are empty, but dialog 2 still opens with the item's
 * title and description.
 */
final class Audio472461$18 implements Runnable
{
	final Audio472461 audio;
	final AudioItem item;

	Audio472461$18(Audio472461 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
	}

    @Override
    public final void run()
	{
		audio.removeDialog(3);
		Audio472461.access$5300(audio);
		Audio472461.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoSummary = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio472461.access$5100(audio);
		audio.infoRequested = true;
		audio.showDialog(2);
	}
}
