/*
 * Lists one album's tracks and runs two kinds of request for them. Startup registers a local
 * receiver for the playlist manager's broadcasts, binds the audio cache service and asks the
 * manager to load the saved playlist. A not-loaded broadcast makes it build a new playlist and ask
 * for it to be expanded from resources and saved; any other broadcast fills the list. A tap passes
 * the row's path to a TrackDownloader, wrapping the subclass's listener so that failures also
 * raise a toast. A long tap sets paused, shows progress dialog 3 and starts a ten-second timeout,
 * then either runs the subclass's no-info runnable or reads tags in the background for the
 * subclass's info callback; that callback must call endInfoRequest and endPause and show dialog 2
 * with text from setInfoText.
 */
package com.nordeto.queenalbummusic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the six album screens share: the album's playlist from the screen's playlist manager, one
 * row a track, playing a tapped track, and the info of a long-tapped one in dialog 2. Each screen
 * holds its own fields, and its helper classes fill them and call back into it.
 */
abstract class AlbumActivity extends ListActivity
        implements AdapterView.OnItemLongClickListener, ServiceConnection, DialogInterface.OnDismissListener {
    /**
     * Key prefix for the extras sent with the expand request; each key is this prefix plus a
     * suffix such as FILES_RES_ID.
     */
    private static final String EXTRA = "com.nordeto.queenalbummusic.PlaylistManager.extra.";
    /**
     * 10000 ms: a long tap whose info has not arrived after ten seconds ends in infoFailed.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    /**
     * The album id names the playlist file and the Playlist built when none is saved; the int ids
     * below are the album's name string and its four arrays, and the arrays are passed on only in
     * the expand request.
     */
    private final String albumId;
    private final int nameId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;
    /**
     * Prefix of every action used with the manager, for example managerPrefix + "action.EXPAND".
     */
    private final String managerPrefix;
    /**
     * Holds one AudioItem per list row, in row order, so a click's position indexes it directly;
     * showTracks rebuilds it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Main-thread handler for the info timeout, so infoFailed runs on the UI thread like the
     * dialogs it touches.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected and again after a disconnect; while it is null, long taps take
     * the no-info path.
     */
    private AudioCacheApi cache;
    /** While set, the list takes no taps: a track info request runs. */
    private boolean paused;
    /** The timeout of the running track info request, or null. */
    private Runnable infoTimeout;
    /**
     * Dialog 2's message. setInfoText writes it before the subclass shows dialog 2, and it is read
     * only when onCreateDialog builds that dialog.
     */
    private CharSequence infoText;

    /**
     * Handles the three prefixed broadcasts registered in onCreate.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Built from the album's arrays and saved, so the next start loads it.
                setPlaylist(new Playlist(albumId, getString(nameId)));
                // The expand request is the load intent for the same file with its action
                // replaced, carrying resource ids rather than array contents.
                startService(createLoadIntent(playlistFile()).setAction(managerPrefix + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", filesId)
                        .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // LOADED and EXPANDED both land here and redraw from the manager's current
                // playlist.
                showTracks(getPlaylist());
            }
        }
    };

    /**
     * Each subclass calls this from its no-arg constructor with constants, so these values are
     * fixed before onCreate runs.
     */
    AlbumActivity(String albumId, int nameId, int filesId, int titlesId, int descriptionsId,
            int trackTypesId, String managerPrefix) {
        this.albumId = albumId;
        this.nameId = nameId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
        this.managerPrefix = managerPrefix;
    }

    /** The screen's manager's createLoadIntent. */
    abstract Intent createLoadIntent(String filename);

    /**
     * Read after every load or expand broadcast; showTracks dereferences it, so it must not be
     * null then.
     */
    abstract Playlist getPlaylist();

    /**
     * Replaces the manager's current playlist just before the expand request is started.
     */
    abstract void setPlaylist(Playlist playlist);

    /**
     * Creates a new listener for each tap, bound to the tapped item; onListItemClick wraps it.
     */
    abstract TrackDownloader.DownloadListener createDownloadListener(AudioItem item);

    /**
     * Creates a new callback for each long tap. It runs on the UI thread from onPostExecute and
     * must end the request and the pause itself.
     */
    abstract InfoCallback createInfoCallback(AudioItem item);

    /** Shows dialog 2 without tags, for a track that is not in the cache. */
    abstract Runnable createNoInfoRunnable(AudioItem item);

    /** Closes dialog 3 and says that the info could not be read. */
    abstract Runnable createInfoFailedRunnable();

    /** The message that the download listener recorded. */
    abstract String getDownloadError();

    /** The screen's flag that dialog 2 has its text. */
    abstract boolean hasTrackInfo();

    /**
     * Runs when dialog 2 is dismissed, so the next onCreateDialog(2) finds no info until a
     * subclass sets its flag again.
     */
    abstract void clearTrackInfo();

    /**
     * For example, albumId "471013" gives "playlist_471013.json"; both the load and the expand
     * request use this name.
     */
    private String playlistFile() {
        return "playlist_" + albumId + ".json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(nameId);
        // Short taps arrive through ListActivity's onListItemClick, long taps through
        // onItemLongClick.
        getListView().setOnItemLongClickListener(this);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if needed.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        // This is started only after the receiver is registered, so the manager's reply cannot
        // arrive before anything is listening.
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Drops a pending info timeout so that infoFailed cannot run after the screen is gone; the
        // next two calls undo what onCreate did.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast to ServiceBinder is checked at run time but its type argument is not, hence the
        // suppression.
        cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    /**
     * Rebuilds items and the adapter from three parallel arrays indexed together, so titles and
     * descriptions need at least files.length entries. Clearing first keeps repeated broadcasts
     * from doubling the rows.
     */
    private void showTracks(Playlist playlist) {
        items.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < playlist.files.length; i++) {
            AudioItem item = new AudioItem(this, playlist.files[i], playlist.titles[i], playlist.descriptions[i]);
            items.add(item);
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        // The from/to arrays pair "title" with text1 and "description" with text2 of the two-line
        // row layout.
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Taps are ignored while an info request runs.
        if (paused) {
            return;
        }
        // The screen's listener is created once, so both wrapper callbacks reach the same instance
        // and item.
        final TrackDownloader.DownloadListener listener = createDownloadListener(items.get(position));
        // cache may still be null if the bind has not completed; TrackDownloader receives it as it
        // is.
        new TrackDownloader(this, items.get(position).path, new TrackDownloader.DownloadListener() {
            @Override
            public void onLoaded(LoadedTrack track) {
                listener.onLoaded(track);
            }

            @Override
            public void onError(String message, int code) {
                // The screen's listener runs first so that the toast reads any message it has just
                // stored. If it stored none, the toast shows whatever the field held before.
                listener.onError(message, code);
                Toast.makeText(AlbumActivity.this, getDownloadError(), Toast.LENGTH_LONG).show();
            }
        }).start(cache);
    }

    /** Plays a track that is in the cache. */
    final void play(LoadedTrack track) {
        // Playback is handed to AudioService through its play action and the track's path.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, track.path));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true even when the tap is ignored, so the long tap is consumed.
        if (paused) {
            return true;
        }
        AudioItem item = items.get(position);
        paused = true;
        showDialog(3);
        // A fresh Runnable per request: onPostExecute compares infoTimeout with this instance to
        // learn whether its request is still live.
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                infoFailed();
            }
        };
        infoTimeout = timeout;
        // Posted before the cache check, so the no-info path must also end the request, or the
        // timeout would later fire as a failure.
        handler.postDelayed(timeout, INFO_TIMEOUT_MILLIS);
        // With no cache connection, or a track not in the cache, there are no tags to read.
        if (cache == null || !cache.isCached(item.path)) {
            createNoInfoRunnable(item).run();
            return true;
        }
        final InfoCallback callback = createInfoCallback(item);
        // The result is either a TrackInfo or the IOException thrown, so the error reaches the UI
        // thread as a value.
        new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... paths) {
                try {
                    return TrackInfo.read(paths[0]);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // infoFailed nulls infoTimeout, so a result that arrives after the ten seconds is
                // dropped instead of appearing after the failure toast.
                if (infoTimeout != timeout) {
                    return; // the request timed out
                }
                if (result instanceof IOException) {
                    infoFailed();
                } else {
                    // On this path the callback must call endInfoRequest and endPause.
                    callback.onTrackInfo((TrackInfo) result);
                }
            }
        }.execute(cache.getCachePath(item.path));
        return true;
    }

    /** The "info failed" runnables end neither the request nor the pause, so this does. */
    private void infoFailed() {
        // Clearing the timeout first keeps the handler from calling infoFailed a second time when
        // an IOException led here.
        endInfoRequest();
        endPause();
        createInfoFailedRunnable().run();
    }

    /**
     * Safe to repeat: a later call, or one after the timeout has fired, finds infoTimeout null and
     * does nothing.
     */
    final void endInfoRequest() {
        if (infoTimeout != null) {
            handler.removeCallbacks(infoTimeout);
            infoTimeout = null;
        }
    }

    final void endPause() {
        paused = false;
    }

    /** Composes dialog 2's text: each value that is not empty, after its label. */
    final void setInfoText(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
            }
        }
        infoText = text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog shown during a request; the helpers' removeDialog(3)
        // discards it, so each request builds a new one.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Dialog 2 is built only while the subclass's flag is set; otherwise Activity's default is
        // used.
        if (id == 2 && hasTrackInfo()) {
            Dialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // The dismiss listener is what clears the flag and discards this dialog.
            info.setOnDismissListener(this);
            return info;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        clearTrackInfo();
        // Managed dialogs are cached after creation; removing it makes the next showDialog(2) call
        // onCreateDialog again with the new infoText.
        removeDialog(2);
    }
}
