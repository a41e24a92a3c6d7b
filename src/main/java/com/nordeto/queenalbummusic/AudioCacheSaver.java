/*
 * Saves the in-memory map that AudioCacheService holds for a file name back to that file, on
 * IntentService's single worker thread, while a foreground notification is up. onStartCommand
 * shows the notification on every start, before the request is queued, and each handled request
 * takes it down again.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file and replies SAVED, ERROR or CANCELLED
 * with FILENAME. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.queenalbummusic.extra.FILENAME";
    /**
     * AudioCacheUpdater also shows its notification through startForeground here, so both services
     * use this id.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Set when the service is stopped while it saves. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the notification, on the channel AudioCacheService made, that a started service owes. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent for
        // onHandleIntent.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when AudioCacheService has no map for the name or the write fails.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            Log.e("AudioCacheSaver", "Unable to save " + filename, e);
        }
        // As in the loader, a stop before this line makes the reply CANCELLED even when the file
        // was written.
        Intent reply = new Intent(PREFIX + (cancelled ? "CANCELLED" : result));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
