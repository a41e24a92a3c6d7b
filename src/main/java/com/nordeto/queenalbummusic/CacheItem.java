/*
 * The defaults describe a track not yet in the cache: READY, empty path, flag false, progress 0.
 * AudioCacheMap.setPath reads the empty path as having no file to delete.
 */
package com.nordeto.queenalbummusic;

/** One track's entry in the audio cache. */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    String path = "";
    /** Set while the track's file is in the cache. */
    boolean flag;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.path = path;
        copy.flag = flag;
        copy.progress = progress;
        return copy;
    }
}
