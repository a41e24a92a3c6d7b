/*
 * Handed to a download listener's onLoaded and from there to the screen's play method.
 */
package com.nordeto.queenalbummusic;

/** A track that is in the audio cache: its URL and its cached file. */
final class LoadedTrack {
    final String url;
    final String path;

    LoadedTrack(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
