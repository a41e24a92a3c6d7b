/*
 * Sets up album 472461's screen by handing its ids and resource arrays to AlbumActivity, and
 * supplies the hooks AlbumActivity calls: the playlist kept by Audio472461_PlaylistManager, and
 * the listener, callback and runnables that answer download and info requests. Those helpers write
 * this screen's package fields and call its static methods, so the fields are state the screen
 * shares with them.
 */
package com.nordeto.queenalbummusic;

import android.content.Intent;

/** The screen of album 472461: its tracks, and the fields that its helper classes fill. */
public class Audio472461 extends AlbumActivity {
    /**
     * Written by Audio472461DownloadListener for error types -3 and -1.
     */
    String downloadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoSummary;
    String infoComment;
    String infoDescription;
    /**
     * Set true once dialog 2's text has been filled, by either the info callback or the no-info
     * runnable; clearTrackInfo resets it.
     */
    boolean infoRequested;

    public Audio472461() {
        super("472461", R.string.album_472461, R.array.files_472461, R.array.titles_472461,
                R.array.descriptions_472461, R.array.track_types_472461,
                Audio472461_PlaylistManager.getActionPrefix());
    }

    /**
     * Called by Audio472461DownloadListener once a track has loaded; playback goes through
     * AlbumActivity's play.
     */
    static void onTrackLoaded(Audio472461 audio, AudioItem item, LoadedTrack track) {
        audio.play(track);
    }

    /** Ends the track info request. */
    static void finishTrackInfoRequest(Audio472461 audio) {
        audio.endInfoRequest();
    }

    /** Composes dialog 2's text from the info fields. */
    static void applyTrackInfo(Audio472461 audio) {
        // The six label ids are listed in the same order as the six values after them.
        audio.setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_summary, R.string.label_comment, R.string.label_description},
                audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoSummary, audio.infoComment, audio.infoDescription);
    }

    /** Lets the list take taps again. */
    static void refreshTrackInfoState(Audio472461 audio) {
        audio.endPause();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472461_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472461DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472461InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio472461NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audio472461InfoFailedRunnable(this);
    }

    @Override
    String getDownloadError() {
        return downloadError;
    }

    @Override
    boolean hasTrackInfo() {
        return infoRequested;
    }

    @Override
    void clearTrackInfo() {
        infoRequested = false;
    }
}
