/*
 * Keeps a single MediaPlayer in static state, guarded by the class lock, so both the playlist
 * managers' worker threads and the service's start commands can stop what plays. A PLAY start
 * replaces the current player, and stopping the service releases it.
 */
package com.nordeto.queenalbummusic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one cached track at a time. The playlist managers tell it which playlist the tracks belong
 * to; when another album's playlist takes its place, what plays stops.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.nordeto.queenalbummusic.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.nordeto.queenalbummusic.extra.PATH";

    private static Playlist playlist;
    static MediaPlayer player;

    /** Called on a manager's worker thread. */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        // Only a switch between two non-null playlists with different ids stops playback; null on
        // either side just records the new value.
        if (playlist != null && loaded != null && !playlist.id.equals(loaded.id)) {
            stop();
        }
        playlist = loaded;
    }

    /** An expanded playlist keeps its id, so this stops nothing. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private static synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static synchronized void play(String path) {
        // The old player is released before the new one is made, so at most one is held.
        stop();
        MediaPlayer next = new MediaPlayer();
        try {
            next.setDataSource(path);
            next.prepare();
            next.start();
            player = next;
        } catch (IOException e) {
            Log.e("AudioService", "Unable to play " + path, e);
            // On failure the new player is released and player stays null, since stop already
            // cleared it.
            next.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
