/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the current playlist with tracks from string-array resources, and saving
 * it to a file. Each outcome goes out as a local broadcast carrying the filename, the playlist ID
 * or the status name. The loaded or expanded playlist is kept in a static field that the expand
 * and save actions read, so they only work after a load, an expansion or setCurrentPlaylist has
 * set it. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through the static query methods. A cancel
 * intent is handled in onStartCommand, which sets a flag and cancels the running loader or
 * expander before the worker thread gets to that intent.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers in the package; set after a successful load or
     * expansion, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the value last given to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they are called. Volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The store serves both loads and saves, since savePlaylist reuses this field; the expander
     * below serves expansions. Both are volatile because onStartCommand and onDestroy cancel them
     * from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Prefix of the action and broadcast action names; the extra keys use their own fixed prefix
     * instead.
     */
    public static String getPrefix() {
        return "com.nordeto.queenalbummusic.Audio472455.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers from any component
     * holding a context, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is marked cancelled when the service goes away,
        // except while the status is SAVING, so a save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio472455_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check off in loadPlaylist.
                final long ageMillis = intent.getLongExtra(Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, ageMillis);

                    // Checked only after the load returns, so a cancel that arrives mid-load still
                    // ends in CANCELLED_LOADING even if a playlist was read; an expander left
                    // cancelled by an earlier expand in this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio472455_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so that receivers reading
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }
                        return;
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING. The status name tells
                        // receivers which case applies.
                        Intent i = new Intent();
                        i.setAction(Audio472455_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(Audio472455_PlaylistManager.EXTRA_STATUS, status.name());
                        i.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(i);

                        return;
                    }
                }
                else {
                    //missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // An empty filename is sent as it is; a null one is left out of the broadcast
                    // by broadcastError.
                    broadcastError(filename, null);
                    return;
                }
            }

            else if (Audio472455_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // The new playlist takes the current one's ID, name and metadata plus the tracks
                // from four string-array resources, and then replaces the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {

                    final String currentPlaylistId = currentPlaylist.id;
                    // All four IDs must name existing string-array resources, because
                    // getStringArray throws Resources.NotFoundException for an unknown ID, and
                    // that includes the 0 default.
                    final int filesResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio472455_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME);

                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio472455_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Only the ID and name go to the constructor; description, artist,
                            // cover URL and genre are copied over below, before the tracks are
                            // added.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.coverUrl = currentPlaylist.coverUrl;
                                playlistExpander.genre = currentPlaylist.genre;

                                playlist = playlistExpander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancel on the expander is checked before the result is used, so it wins
                    // even over a playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                        return;
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before the audio service is told and before the
                        // broadcast, so anything reading the stored status then sees the finished
                        // state.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, which the static field takes just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio472455_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472455_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        // The save runs on this same worker thread before the next intent is
                        // taken, moving the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        //error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                    return;
                }
                else {
                    //no playlist loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }

            else if (Audio472455_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(Audio472455_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }

            else if (Audio472455_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent waits
            // for the current job, so a running load or expansion can be interrupted.
            if (Audio472455_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf without a start ID stops the service even with intents still queued,
                // and onDestroy then repeats the cancel checks.
                stopSelf();
            }
        }

        // Every intent, the cancel included, is still passed to IntentService, which queues it for
        // onHandleIntent, where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action to start loading Playlist
     */
    private static final String ACTION_LOAD =
            Audio472455_PlaylistManager.getPrefix() + "action.LOAD";

    /**
     * Action to start expansion of loaded Playlist
     */
    private static final String ACTION_EXPAND =
            Audio472455_PlaylistManager.getPrefix() + "action.EXPAND";

    /**
     * Action to start saving Playlist
     */
    private static final String ACTION_SAVE =
            Audio472455_PlaylistManager.getPrefix() + "action.SAVE";

    /**
     * Action to cancel loading, expanding, or saving of Playlist
     */
    private static final String ACTION_CANCEL =
            Audio472455_PlaylistManager.getPrefix() + "action.CANCEL";

    /**
     * Intent parameter indicating the name of a Playlist file.
     */
    private static final String EXTRA_FILENAME =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME";

    /**
     * Intent parameter indicating the ID of a Playlist.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent parameter indicating the ID of the track files array resource.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent parameter indicating the ID of the track titles array resource.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent parameter indicating the ID of the track descriptions array resource.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent parameter indicating the ID of the track types array resource.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent parameter indicating the status of a Playlist file.
     */
    private static final String EXTRA_STATUS =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.STATUS";

    /**
     * Intent parameter indicating the maximum allowed age of a Playlist file in
     * milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent parameter of whether to save after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nordeto.queenalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action to broadcast when Playlist is loaded
     */
    private static final String ACTION_PLAYLIST_LOADED =
            Audio472455_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Action to broadcast when Playlist is not loaded
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            Audio472455_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to broadcast when Playlist is expanded
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            Audio472455_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to broadcast when Playlist is saved
     */
    private static final String ACTION_PLAYLIST_SAVED =
            Audio472455_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Action to broadcast when a load, expansion, or save error occurs
     */
    private static final String ACTION_ERROR =
            Audio472455_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /**
     * Needs a non-null playlist and a non-empty filename; without them, or if the store throws
     * IOException, the method ends in ERROR_SAVING and sends an error broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistStore(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(Audio472455_PlaylistManager.ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(i);

                // Returns so that the error path below runs only for bad input or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //error saving playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. All but a
     * cancel change the status.
     */
    private Playlist loadPlaylist(final String filename, final long ageMillis) {
        // The new store replaces any earlier one in the field, so a cancel from onStartCommand
        // reaches this load.
        playlistLoader = new Playlist.PlaylistStore();

        Playlist playlist = null;
        PlaylistStatus statusDuringLoading;

        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the data's age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long dataAgeMillis = now -
                            playlistLoader.timestamp;

                    // With ageMillis 0 or less the age is never checked. Example: ageMillis
                    // 86,400,000 (one day) and a timestamp 100,000,000 before now give
                    // dataAgeMillis 100,000,000, which is larger, so STALE. A timestamp after now
                    // gives a negative age and is also STALE.
                    if (ageMillis > 0L && (dataAgeMillis < 0L ||
                            dataAgeMillis > ageMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told before returning; the caller then stores the
                    // playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }

                //cancelled: status is left unchanged; failed: ERROR_LOADING
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                statusDuringLoading = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                //error during downloading/parsing/etc.
                statusDuringLoading = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(statusDuringLoading);
        }

        return playlist;
    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status first; a null
     * filename or ID is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio472455_PlaylistManager.ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio472455_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(Audio472455_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.nordeto.queenalbummusic.Audio472455.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // commit writes before returning, so readStatus in another component sees the new
                // value once setStatus returns.
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sets the maximum age to 0, so a file loaded this way is never rejected as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(Audio472455_PlaylistManager.ACTION_LOAD, null, context,
                Audio472455_PlaylistManager.class);

        i.putExtra(Audio472455_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio472455_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.nordeto.queenalbummusic.Audio472455.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus writes PlaylistStatus names, which valueOf turns back into the constant;
            // without the key the status stays UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
