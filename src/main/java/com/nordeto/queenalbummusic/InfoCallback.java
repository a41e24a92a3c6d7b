/*
 * Implemented per screen, as by Audio472461InfoCallback, to fill and open that screen's info
 * dialog.
 */
package com.nordeto.queenalbummusic;

/** Receives a track's info on the main thread; null when its file has no tags. */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
