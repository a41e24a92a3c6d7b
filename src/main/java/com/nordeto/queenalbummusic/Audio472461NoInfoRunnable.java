/*
 * Made by Audio472461.createNoInfoRunnable for a track without info; it ends the info request
 * first, then fills the fields and shows dialog 2.
 */
package com.nordeto.queenalbummusic;

/**
 * Fallback path: artist, album and summary are empty, but dialog 2 still opens with the item's
 * title and description.
 */
final class Audio472461NoInfoRunnable implements Runnable
{
	final Audio472461 audio;
	final AudioItem item;

	Audio472461NoInfoRunnable(Audio472461 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
	}

    @Override
    public final void run()
	{
		audio.removeDialog(3);
		Audio472461.finishTrackInfoRequest(audio);
		Audio472461.refreshTrackInfoState(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoSummary = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		// Runs after the assignments because the dialog text is built from these fields.
		Audio472461.applyTrackInfo(audio);
		audio.infoRequested = true;
		audio.showDialog(2);
	}
}
