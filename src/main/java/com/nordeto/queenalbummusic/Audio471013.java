/*
 * Ties the shared album screen to album 471013's resources and playlist manager, and holds the
 * fields its four helper classes write. The download listener stores trackErrorMessage. The info
 * callback and the no-info runnable fill the info fields, compose the text through applyTrackInfo,
 * set infoLoaded and show dialog 2. The static helpers take the screen as a parameter and forward
 * to the base class's play, endInfoRequest, setInfoText and endPause.
 */
package com.nordeto.queenalbummusic;

import android.content.Intent;

/** The screen of album 471013: its tracks, and the fields that its helper classes fill. */
public class Audio471013 extends AlbumActivity {
    /**
     * Toast text after a failed download. Only codes -3 and -1 overwrite it, so it may still hold
     * an earlier track's message.
     */
    String trackErrorMessage;
    /**
     * Values for dialog 2, in the same order as the labels in applyTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set once the text is composed and cleared through clearTrackInfo on dismiss;
     * onCreateDialog(2) builds the dialog only while this is true.
     */
    boolean infoLoaded;

    public Audio471013() {
        super("471013", R.string.album_471013, R.array.files_471013, R.array.titles_471013,
                R.array.descriptions_471013, R.array.track_types_471013,
                Audio471013_PlaylistManager.getActionPrefix());
    }

    /**
     * item is not used; only the track reaches play.
     */
    static void onTrackLoaded(Audio471013 audio, AudioItem item, LoadedTrack track) {
        audio.play(track);
    }

    /** Ends the track info request. */
    static void finishTrackInfoRequest(Audio471013 audio) {
        audio.endInfoRequest();
    }

    /** Composes dialog 2's text from the info fields. */
    static void applyTrackInfo(Audio471013 audio) {
        // Six labels and six values: position i in one pairs with position i in the other, and
        // empty or null values drop their line.
        audio.setInfoText(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_year, R.string.label_comment, R.string.label_description},
                audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoDescription);
    }

    /** Lets the list take taps again. */
    static void refreshTrackInfoState(Audio471013 audio) {
        audio.endPause();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio471013DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio471013InfoCallback(this, item);
    }

    @Override
    Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio471013NoInfoRunnable(this, item);
    }

    @Override
    Runnable createInfoFailedRunnable() {
        return new Audio471013InfoFailedRunnable(this);
    }

    @Override
    String getDownloadError() {
        return trackErrorMessage;
    }

    @Override
    boolean hasTrackInfo() {
        return infoLoaded;
    }

    @Override
    void clearTrackInfo() {
        infoLoaded = false;
    }
}
