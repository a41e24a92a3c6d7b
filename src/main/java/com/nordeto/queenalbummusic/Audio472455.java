/*
 * Ties the shared album screen to album 472455's resources and playlist manager, and holds the
 * fields its helper classes write. Its helpers are Audio472455DownloadListener,
 * Audio472455InfoCallback, Audio472455ShowTrackRunnable for the no-info path and
 * Audio472455ErrorRunnable for failures. The instance methods handleLoadedTrack, removeTimer,
 * showTrack and removePause forward to play, endInfoRequest, setInfoText and endPause.
 */
package com.nordeto.queenalbummusic;

import android.content.Intent;

/** The screen of album 472455: its tracks, and the fields that its helper classes fill. */
public class Audio472455 extends AlbumActivity {
    /**
     * Whatever this holds becomes the toast text after a failed download, through
     * getDownloadError.
     */
    String failedFileName;
    /**
     * Values paired in order with the six labels in showTrack; null or empty ones drop their line.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * Gate for building dialog 2; clearTrackInfo clears it when the dialog is dismissed.
     */
    boolean trackInfoShowing;

    public Audio472455() {
        super("472455", R.string.album_472455, R.array.files_472455, R.array.titles_472455,
                R.array.descriptions_472455, R.array.track_types_472455,
                Audio472455_PlaylistManager.getPrefix());
    }

    /**
     * item is not used; only the track reaches play.
     */
    void handleLoadedTrack(AudioItem item, LoadedTrack track) {
        play(track);
    }

    /** Ends the track info request. */
    void removeTimer() {
        endInfoRequest();
    }

    /** Composes dialog 2's text from the info fields. */
    void showTrack() {
        // Position i of the label array pairs with the i-th value.
        setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_year, R.string.label_comment, R.string.label_description},
                trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }

    /** Lets the list take taps again. */
    void removePause() {
        endPause();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472455DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472455InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        // Used when the cache is not connected or the track is not in it.
        return new Audio472455ShowTrackRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audio472455ErrorRunnable(this);
    }

    @Override
    String getDownloadError() {
        return failedFileName;
    }

    @Override
    boolean hasTrackInfo() {
        return trackInfoShowing;
    }

    @Override
    void clearTrackInfo() {
        trackInfoShowing = false;
    }
}
