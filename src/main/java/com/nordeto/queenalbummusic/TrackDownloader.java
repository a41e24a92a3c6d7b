/*
 * Turns one track URL into at most one callback. start registers for the cache's three result
 * broadcasts and then asks the cache API to download; onReceive waits for the broadcast that
 * concerns this URL. Every outcome unregisters the receiver before calling the listener, so later
 * broadcasts reach neither this object nor the listener.
 */
package com.nordeto.queenalbummusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One request to get a track into the audio cache. It listens to the cache's broadcasts for its URL
 * until the track is there or the download failed, and tells its listener on the main thread.
 */
final class TrackDownloader extends BroadcastReceiver {
    interface DownloadListener {
        void onLoaded(LoadedTrack track);

        /** Code -1: the download failed, with the cache's message; -3: it could not start. */
        void onError(String message, int code);
    }

    /**
     * Must match the action names the cache sends; each action here is PREFIX followed by
     * DOWNLOADED, ALREADY_IN_CACHE or ERROR.
     */
    private static final String PREFIX = "com.nordeto.queenalbummusic.AudioCache.broadcast.";
    private static final String EXTRA_FROM_URI = "com.nordeto.queenalbummusic.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.nordeto.queenalbummusic.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.nordeto.queenalbummusic.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.nordeto.queenalbummusic.extra.ERROR_MESSAGE";

    private final LocalBroadcastManager broadcasts;
    private final String url;
    private final DownloadListener listener;

    TrackDownloader(Context context, String url, DownloadListener listener) {
        this.broadcasts = LocalBroadcastManager.getInstance(context);
        this.url = url;
        this.listener = listener;
    }

    /** api is null while the audio cache service is not bound. */
    void start(AudioCacheApi api) {
        IntentFilter filter = new IntentFilter(PREFIX + "DOWNLOADED");
        filter.addAction(PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the download starts means no broadcast about this URL can arrive
        // while nothing is listening.
        broadcasts.registerReceiver(this, filter);
        // A null api or a refused start undoes the registration and reports the URL as the
        // message, since no broadcast will follow.
        if (api == null || !api.startDownload(url, false, false, null)) {
            broadcasts.unregisterReceiver(this);
            listener.onError(url, -3);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((PREFIX + "ERROR").equals(intent.getAction())) {
            // An error with a message names its item as FILE. One without a message names no item
            // (FILE is empty), so it is taken as this request's.
            String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (message == null) {
                message = intent.getStringExtra(EXTRA_FILE);
            } else if (!url.equals(intent.getStringExtra(EXTRA_FILE))) {
                return;
            }
            broadcasts.unregisterReceiver(this);
            listener.onError(message, -1);
        } else if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            broadcasts.unregisterReceiver(this);
            listener.onLoaded(new LoadedTrack(url, intent.getStringExtra(EXTRA_TO_PATH)));
        }
    }
}
