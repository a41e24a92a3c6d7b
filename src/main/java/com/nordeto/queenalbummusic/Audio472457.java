/*
 * Ties the shared album screen to album 472457's resources and playlist manager, and holds the
 * fields its helper classes write. Its helpers are TrackDownloadListener, TrackInfoCallback,
 * ShowTrackInfoRunnable for the no-info path and ShowUnableToGetInfoRunnable for failures. The
 * instance methods onTrackLoaded, finishTrackInfoRequest, applyTrackInfo and refreshTrackInfoState
 * forward to play, endInfoRequest, setInfoText and endPause.
 */
package com.nordeto.queenalbummusic;

import android.content.Intent;

/** The screen of album 472457: its tracks, and the fields that its helper classes fill. */
public class Audio472457 extends AlbumActivity {
    /**
     * Whatever this holds becomes the toast text after a failed download, through
     * getDownloadError.
     */
    String lastDownloadError;
    /**
     * Values paired in order with the six labels in applyTrackInfo; null or empty ones drop their
     * line.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Gate for building dialog 2; clearTrackInfo clears it when the dialog is dismissed.
     */
    boolean trackInfoShown;

    public Audio472457() {
        super("472457", R.string.album_472457, R.array.files_472457, R.array.titles_472457,
                R.array.descriptions_472457, R.array.track_types_472457,
                Audio472457_PlaylistManager.getActionPrefix());
    }

    /**
     * item is not used; only the track reaches play.
     */
    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        play(track);
    }

    /** Ends the track info request. */
    void finishTrackInfoRequest() {
        endInfoRequest();
    }

    /** Composes dialog 2's text from the info fields. */
    void applyTrackInfo() {
        // The fourth label is genre, paired with infoGenre, where Audio471013 uses year.
        setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_genre, R.string.label_comment, R.string.label_description},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /** Lets the list take taps again. */
    void refreshTrackInfoState() {
        endPause();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        // Used when the cache is not connected or the track is not in it.
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new ShowUnableToGetInfoRunnable(this);
    }

    @Override
    String getDownloadError() {
        return lastDownloadError;
    }

    @Override
    boolean hasTrackInfo() {
        return trackInfoShown;
    }

    @Override
    void clearTrackInfo() {
        trackInfoShown = false;
    }
}
