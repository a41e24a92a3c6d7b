/*
 * Made per info request by Audio472461.createInfoCallback, so each callback carries the item whose
 * title and description go into dialog 2.
 */
package com.nordeto.queenalbummusic;

/**
 * Fills the info fields from the loaded track, using empty strings when trackInfo is null, then
 * replaces dialog 3 with dialog 2.
 */
final class Audio472461InfoCallback implements InfoCallback
{
    final Audio472461 audio;
	final AudioItem item;

	Audio472461InfoCallback(Audio472461 audio, AudioItem item)
    {
        this.audio = audio;
	    this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio472461.finishTrackInfoRequest(audio);
        audio.infoTitle = item.title;
        if (null != trackInfo)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoSummary = trackInfo.summary;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoSummary = "";
        }
        audio.infoComment = "";
        // The description comes from the item, not from trackInfo, so it is shown even when
        // trackInfo is null.
        audio.infoDescription = item.description;
        // Has to run after every field is assigned, because it reads them to compose the text.
        Audio472461.applyTrackInfo(audio);
        audio.infoRequested = true;
        Audio472461.refreshTrackInfoState(audio);
        audio.showDialog(2);
    }
}
