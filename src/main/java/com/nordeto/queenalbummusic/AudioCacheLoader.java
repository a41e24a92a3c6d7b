/*
 * Works on IntentService's single worker thread, so requests run one at a time; onDestroy, on the
 * main thread, sets the cancel flag that the worker reads.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it with AudioCacheService.putCache and replies
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.queenalbummusic.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.queenalbummusic.extra.MERGE_AND_DELETE";

    /** Set when the service is stopped while it loads. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // A missing file throws FileNotFoundException; a file that isn't a cache map also ends
            // up as IOException, and so as ERROR.
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (!cancelled) {
                AudioCacheService.putCache(filename, map);
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught apart from, and ahead of, IOException, of which FileNotFoundException is a
            // subclass; a missing file is not logged.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            Log.e("AudioCacheLoader", "Unable to load " + filename, e);
            result = "ERROR";
        }
        // The cancel flag is read again here, so a stop at any point before this line makes the
        // reply CANCELLED whatever the result.
        Intent reply = new Intent(PREFIX + (cancelled ? "CANCELLED" : result));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request had no such extra.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
