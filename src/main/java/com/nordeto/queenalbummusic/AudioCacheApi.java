/*
 * Lists the calls a client can make on the audio cache, each keyed by a track's key, plus a
 * listener for status changes.
 */
package com.nordeto.queenalbummusic;

import android.app.PendingIntent;

/** What a bound client can ask of the audio cache service. */
interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this after every status change, once it has left the map's
         * lock.
         */
        void onStatusChanged(String itemId, CacheItem.Status status);
    }

    void preload(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pending);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    void setItemProgress(String itemId, int progress);

    void setItemFlag(String itemId, boolean flag);

    void setItemStatus(String itemId, CacheItem.Status status);
}
