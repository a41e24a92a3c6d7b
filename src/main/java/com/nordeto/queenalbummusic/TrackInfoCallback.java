/*
 * Receives track info for one item and shows it in dialog 2 after closing dialog 3 and ending the
 * pending request. Title and description always come from the item, and artist, album and genre
 * come from the info.
 */
package com.nordeto.queenalbummusic;

final class TrackInfoCallback implements InfoCallback {

    final AudioItem item;
    final Audio472457 audio;

    TrackInfoCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();

        audio.infoTitle = item.title;
        // A null info leaves artist, album and genre blank, as ShowTrackInfoRunnable does; the
        // comment is blank in both cases.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoShown = true;
        audio.refreshTrackInfoState();
        audio.showDialog(2);
    }
}
