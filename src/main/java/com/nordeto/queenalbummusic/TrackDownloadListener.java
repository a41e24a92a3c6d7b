/*
 * Download listener bound to one item: a loaded track goes to the Audio472457 together with that
 * item, and errors are only recorded.
 */
package com.nordeto.queenalbummusic;

final class TrackDownloadListener implements TrackDownloader.DownloadListener {

    final AudioItem item;
    final Audio472457 audio;

    TrackDownloadListener(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onLoaded(LoadedTrack result) {
        audio.onTrackLoaded(item, result);
    }

    @Override public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; any other error leaves lastDownloadError
        // unchanged and is otherwise ignored.
        if (code == -3 || code == -1) {
            audio.lastDownloadError = message;
        }
    }
}
