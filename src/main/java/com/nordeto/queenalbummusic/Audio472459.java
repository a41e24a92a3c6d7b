/*
 * Ties the shared album screen to album 472459's resources and playlist manager, and holds the
 * fields its four helper classes write. Audio472459DownloadListener stores downloadError. The info
 * callback and the no-info runnable are expected to fill the info fields, compose the text through
 * applyTrackInfo and set showingTrackInfo before dialog 2 is shown. The static helpers take the
 * screen as a parameter and forward to the base class's play, endInfoRequest, setInfoText and
 * endPause.
 */
package com.nordeto.queenalbummusic;

import android.content.Intent;

/** The screen of album 472459: its tracks, and the fields that its helper classes fill. */
public class Audio472459 extends AlbumActivity {
    /**
     * Toast text after a failed download. Only codes -3 and -1 overwrite it, so it may still hold
     * an earlier track's message, or null.
     */
    String downloadError;
    /**
     * Values paired in order with the six labels in applyTrackInfo; null or empty ones drop their
     * line.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Gate for building dialog 2; clearTrackInfo clears it when the dialog is dismissed.
     */
    boolean showingTrackInfo;

    public Audio472459() {
        super("472459", R.string.album_472459, R.array.files_472459, R.array.titles_472459,
                R.array.descriptions_472459, R.array.track_types_472459,
                Audio472459_PlaylistManager.getActionPrefix());
    }

    /**
     * item is not used; only the track reaches play.
     */
    static void onTrackLoaded(Audio472459 audio, AudioItem item, LoadedTrack track) {
        audio.play(track);
    }

    /** Ends the track info request. */
    static void finishTrackInfoRequest(Audio472459 audio) {
        audio.endInfoRequest();
    }

    /** Composes dialog 2's text from the info fields. */
    static void applyTrackInfo(Audio472459 audio) {
        // The last label is path, paired with infoPath, where Audio471013 shows a description.
        audio.setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_year, R.string.label_comment, R.string.label_path},
                audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoPath);
    }

    /** Lets the list take taps again. */
    static void refreshTrackInfoState(Audio472459 audio) {
        audio.endPause();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472459DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472459InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio472459NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audio472459InfoFailedRunnable(this);
    }

    @Override
    String getDownloadError() {
        return downloadError;
    }

    @Override
    boolean hasTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void clearTrackInfo() {
        showingTrackInfo = false;
    }
}
