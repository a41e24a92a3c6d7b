/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through LocalBroadcastManager. Callers build intents from the action and
 * extra constants, for example with createLoadIntent, and listen for the broadcast constants. Each
 * handler records a PlaylistStatus with setStatus before it broadcasts, and setStatus also writes
 * that status to a private shared-preferences file so readStatus and the is... helpers can query
 * progress from other components. The static loadedPlaylist carries a playlist from a load to a
 * later expand or save. Cancel requests arrive in onStartCommand on the main thread and reach the
 * running work through volatile fields.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager loads, expands and saves playlists in a background
 * thread and reports the results through local broadcasts.
 */
public class Audio472461_PlaylistManager extends IntentService {

    // Actions, extras and broadcasts exchanged via intents:
    // 1.) Actions related to requests for playlist operations:
    private static final String ACTION_PREFIX = "com.nordeto.queenalbummusic.Audio472461.PlaylistManager.";

    /**
     * Handled in onHandleIntent: reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS and answers with
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Adds the four string-array resources named by the *_RES_ID extras to the static
     * loadedPlaylist, and optionally saves the result to EXTRA_FILENAME.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";

    /**
     * Writes the static loadedPlaylist to EXTRA_FILENAME and answers with PLAYLIST_SAVED or ERROR.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand before queuing, so it takes effect while an earlier request is
     * still running on the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    // 2.) Parameters (extras) related to playlist operations:
    public static final String EXTRA_FILENAME = "com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME";

    /**
     * Read with getIntExtra and a default of 0, so an expand intent must carry all four resource
     * IDs for getStringArray to find arrays.
     */
    public static final String EXTRA_FILES_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A value of 0 or less accepts a playlist file of any age; when the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECONDS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.queenalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.queenalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    /**
     * Carries PlaylistStatus.name() so receivers can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.nordeto.queenalbummusic.PlaylistManager.extra.STATUS";

    /**
     * Set from Playlist.id on load, expand and some error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID";

    // 3.) Broadcasts related to playlist operations:
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading ends without a playlist and without cancellation; EXTRA_STATUS tells which
     * case occurred.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Every failure and cancellation ends in this broadcast, built by broadcastError, with
     * EXTRA_STATUS and whichever of filename or playlist ID is known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    // As a constant, the expiration time for playlists set to one day:
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; 

    // The playlist most recently loaded or expanded:
    private static Playlist loadedPlaylist = null;

    // Because we're sending broadcasts (from a background service):
    private LocalBroadcastManager broadcastManager;

    // The loader and expander of the running operation:
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistExpander expander;

    // The current status, also stored in the shared preferences:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel action arrives:
    private volatile boolean cancelled = false;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    // Intent-related static methods:

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The intent carries a maximum age of 0, so the file loads however old it is.
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means regardless of how old the file is:
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // PlaylistManager-related static methods:
    static PlaylistStatus readStatus(final ContextWrapper application) {
        // Reads the same preferences file and key that setStatus writes, so the two names must
        // stay in step; the stored value is an enum name, which valueOf parses back.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = defaultStatus;
        SharedPreferences prefs = application.getSharedPreferences(
                "com.nordeto.queenalbummusic.Audio472461.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    defaultStatus.name()));
        }
        return result;
    }

    /**
     * The field is static, so the playlist set here is shared by every instance of the service
     * within the process.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the field, so it
     * works from any component without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper application) {
        return readStatus(application) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper application) {
        PlaylistStatus status = readStatus(application);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper application) {
        PlaylistStatus status = readStatus(application);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    // PlaylistManager internal methods:

    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliseconds) {

        Playlist result = null;
        Playlist playlist = null;
        // Kept in a volatile field rather than a local so onStartCommand and onDestroy can mark
        // this load as cancelled from the main thread.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before load so slow loading doesn't add to the file's age.
                long loadingTimeProbe = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here, for the caller to report, and a failed
                // one sets ERROR_LOADING. Both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default maximum of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before the probe gives STALE; a timestamp after the probe
                    // gives a negative age and is also STALE unless the maximum is 0 or less.
                    long age = loadingTimeProbe - loader.timestamp;
                    // A maximum age of 0 or less accepts any age:
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0)
                            && (age <= maxAgeMilliseconds))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        result = playlist;
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass;
                // otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field, which onDestroy checks against the SAVING
            // status before cancelling.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Stores the status both in the field and in the shared preferences, where
     * other components can read it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is read by broadcastError and onDestroy, so it must be set before either runs.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.nordeto.queenalbummusic.Audio472461.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a receiver that calls readStatus on the
                // broadcast sent next already sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
            final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the failure status first and then call
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps broadcasts inside this app process; onCreate runs before any
        // intent is handled, so the manager exists when the handlers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a load or an expansion that is running or pending
        // gets cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Each action first records its working status (LOADING, EXPANDING, SAVING) so the
            // is... helpers report progress while the worker runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECONDS);
                // A null or empty filename fails at once with ERROR_LOADING, before any file
                // access.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This local shadows the static field of the same name, so the static field is
                // written below through the class name.
                Playlist loadedPlaylist = loadPlaylist(filename,
                        maxAgeMilliseconds);
                // Any of three signals counts as a cancel: the flag set by onStartCommand, a
                // loader put into the CANCELLED state, or a cancelled expander left over from an
                // earlier expand.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio472461_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING here.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else {
                // Usually expanding a loaded playlist by adding resource IDs to
                // it:
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // No local variable shadows the field here, so this reads the static playlist
                    // left by the last load or expand.
                    Playlist playlist = loadedPlaylist;
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // The ID is captured before the expansion so cancellation and error broadcasts
                    // can still name the playlist.
                    String id = playlist.id; // For statuses and broadcasts
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Example: with an empty filename the result is false whatever the extra says;
                    // with a null filename the extra decides, and a save then fails in
                    // savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);                    

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id); // null for filename
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] fileList = null;
                            String[] descriptionList = null;
                            String[] titleList = null;
                            String[] trackTypeList = null;
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (expander != null) {
                                // The strings.xml entries are expected to have
                                // the same order for them to match:
                                fileList = resources
                                        .getStringArray(filesResId);
                                titleList = resources
                                        .getStringArray(titlesResId);
                                descriptionList = resources
                                        .getStringArray(descriptionsResId);
                                trackTypeList = resources
                                        .getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // The expander starts from the playlist's existing files,
                                // descriptions, titles and track types, and the arrays read above
                                // are added through addTracks.
                                currentExpander.files = playlist.files;
                                currentExpander.descriptions = playlist.descriptions;
                                currentExpander.titles = playlist.titles;
                                currentExpander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = currentExpander.addTracks(
                                        fileList, titleList,
                                        descriptionList, trackTypeList)
                                        .build();
                            }// expander != null
                        }// resources != null
                    }

                    // A cancel from onStartCommand or onDestroy during the expansion is checked
                    // before the result is published.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id); // null for filename
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with loading, AudioService is told first and the local broadcast
                        // follows.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Notifying the main application thread too:
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful expansion,
                            // so a later save or expand uses the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this same worker call and sends its own SAVED or
                            // ERROR broadcast after EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id); // null for filename
                    }
                } else {
                    // To save an existing playlist:
                    if (ACTION_SAVE.equals(action)) {
                        // For a valid filename and playlist, savePlaylist sets SAVING again;
                        // otherwise the status goes straight to ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(loadedPlaylist, filename);
                    } else {
                        // Cancelling is handled in onStartCommand():
                        if (ACTION_CANCEL.equals(action)) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
            final int flags,
            final int startId) {
        // Cancel request:
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, which
            // is why these fields are volatile.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for a loader or expander
            // that is still running or pending.
            stopSelf();
        }
        // The cancel intent is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
