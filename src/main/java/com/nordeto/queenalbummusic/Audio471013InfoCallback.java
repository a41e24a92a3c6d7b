/*
 * Runs on the UI thread once tags were read for a long-tapped item. It closes the progress dialog,
 * ends the timeout, fills the screen's info fields from the item and the tags, composes the text,
 * sets infoLoaded, ends the pause and shows dialog 2.
 */
package com.nordeto.queenalbummusic;

final class Audio471013InfoCallback implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // On success the base class ends neither the progress dialog nor the timeout, so both
        // happen here.
        this$0.removeDialog(3);
        Audio471013.finishTrackInfoRequest(this$0);
        this$0.infoTitle = item.title;
        // A null track info blanks artist, album and year, so nothing from an earlier track stays
        // in the fields.
        if (info != null)
        {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always blank here, so setInfoText leaves its line out.
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audio471013.applyTrackInfo(this$0);
        // infoLoaded is set before dialog 2 is shown, so the dialog finds the fields already
        // filled.
        this$0.infoLoaded = true;
        // Ends the pause that the long tap began; without this the list would keep ignoring taps.
        Audio471013.refreshTrackInfoState(this$0);
        this$0.showDialog(2);
    }

    Audio471013InfoCallback(Audio471013 audio471013, AudioItem audioitem)
    {
        this$0 = audio471013;
        item = audioitem;
    }

    final Audio471013 this$0;
    final AudioItem item;
}
