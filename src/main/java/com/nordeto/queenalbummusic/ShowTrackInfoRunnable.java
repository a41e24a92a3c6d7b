/*
 * Closes dialog 3, ends the pending track info request and shows dialog 2 with info built only
 * from the item: its title and description, with artist, album, genre and comment left blank.
 */
package com.nordeto.queenalbummusic;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio472457 audio;

    ShowTrackInfoRunnable(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void run() {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();

        audio.refreshTrackInfoState();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
