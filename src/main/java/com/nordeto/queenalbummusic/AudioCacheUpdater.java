/*
 * Updates a cache file on disk. It loads the file, or starts an empty map when none exists, marks
 * the key, and writes the file back. It shares AudioCacheSaver's foreground notification and stops
 * it after each request it handles.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, and replies SAVED, ERROR or CANCELLED with the request's extras (KEY, PATH and
 * the autoplay ones). It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.nordeto.queenalbummusic.AudioCacheUpdater.";
    private static final String EXTRA = "com.nordeto.queenalbummusic.extra.";

    /** Set when the service is stopped while it updates. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply broadcast.
        if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.load(this, filename);
            } catch (FileNotFoundException e) {
                // An absent file is not an error: the update creates it.
                map = new AudioCacheMap(null);
            }
            // If the key already had a different path whose file exists, setPath deletes that
            // file; the loaded map has no listener, so nothing is told.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            // The map loaded here has no status listener, so this only records the status.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            Log.e("AudioCacheUpdater", "Unable to update " + filename, e);
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "broadcast." + (cancelled ? "CANCELLED" : result));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
