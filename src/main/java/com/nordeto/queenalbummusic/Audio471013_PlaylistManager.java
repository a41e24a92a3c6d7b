/*
 * Runs playlist loading, expansion and saving as queued work that IntentService hands to its
 * worker thread one intent at a time. onHandleIntent dispatches on the action: LOAD reads a stored
 * playlist through a PlaylistStore and checks its age, EXPAND builds a new playlist from four
 * string-array resources with a PlaylistExpander, and SAVE writes the current playlist. Each step
 * records a status both in a field and in private shared preferences, so other components can poll
 * it through the static helpers built on readStatus. Results go out as local broadcasts, and the
 * loaded or expanded playlist is kept in a static field. A CANCEL arrives through onStartCommand,
 * which marks the running loader or expander before the queue reaches that intent.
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

public class Audio471013_PlaylistManager extends IntentService
{

    /**
     * The name passed to super names the worker thread. Status starts as UNKNOWN only in memory;
     * the stored preference keeps whatever an earlier instance wrote until the first setStatus.
     */
    public Audio471013_PlaylistManager()
    {
        super("Audio471013_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. It puts a maximum age of 0, which makes
     * loadPlaylist skip the staleness check because that check needs a positive age. Without the
     * extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. Cancel leaves the status untouched,
     * for the caller to report; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // A fresh store is made for each load and kept in the field, so onStartCommand and
        // onDestroy can mark it cancelled while load runs on the worker thread.
        loader = new Playlist.PlaylistStore();
        if (loader == null)
        {
            return null;
        }
        PlaylistStatus playliststatus;
        try
        {
            // The clock is read before loading, and the store's timestamp is subtracted afterwards
            // to get the age.
            long age = System.currentTimeMillis();
            loader.load(this, filename);
            // Cancellation is checked before failure, so a cancelled load returns null without
            // touching the status. onHandleIntent then reports CANCELLED_LOADING.
            if (loader.isCancelled())
            {
                return null;
            }
            if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // A playlist older than the maximum age counts as stale
            age -= loader.timestamp;
            // A negative age, meaning a timestamp later than the start of the load, also counts as
            // stale. For example, now 10,000 and timestamp 4,000 give an age of 6,000, which is
            // stale when the maximum is 5,000 and fresh when it is 6,000.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            // FRESH is recorded before AudioService is notified. The caller stores the playlist in
            // currentPlaylist only after its own cancel check.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            playliststatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            playliststatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playliststatus);
        return null;
    }

    /**
     * Reads the status that setStatus persisted, so it sees changes from whichever instance wrote
     * last. A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.nordeto.queenalbummusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences == null || !sharedpreferences.contains("STATUS"))
        {
            return PlaylistStatus.UNKNOWN;
        } else
        {
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    }

    /**
     * Returns the prefix shared by the action and broadcast strings here. The extra keys use a
     * different prefix, without the Audio471013 segment.
     */
    public static String getActionPrefix()
    {
        return "com.nordeto.queenalbummusic.Audio471013.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename reports ERROR_SAVING. broadcastError leaves out the filename
        // extra when it is null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy does not mark the store cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename. The
            // return skips the error path below, which is reached only after an IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
            return;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcastError and onDestroy in this instance, and the stored name feeds
     * readStatus for every other caller. Callers set the status before broadcasting, because the
     * error broadcast reads this field.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.nordeto.queenalbummusic.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value right away.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the status current at send time, so callers set the failure status
     * first. A null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
     * report true.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster exists only after onCreate. Every send happens from intent handling,
        // which comes later.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store running or pending under any status other than SAVING is marked cancelled, so a
        // save in progress is not flagged. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored before the filename is checked, so pollers see work starting even
            // if it fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the intent lacks the extra.
            long maxAgeMillis = intent.getLongExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals overrides the load result. A playlist that loaded
            // before the cancel arrived is still reported as CANCELLED_LOADING and never becomes
            // currentPlaylist.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    intent = new Intent();
                    intent.setAction("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // Storing the playlist here is what lets later EXPAND and SAVE intents use it.
                    currentPlaylist = playlist;
                    intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME", filename);
                    intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(intent);
                }
            } else
            {
                intent = new Intent();
                intent.setAction("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                // STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
                intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
        } else
        {
            if ("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING and no extras.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of the four ids names a string-array resource read below. A missing extra
                // yields 0.
                int filesResId = intent.getIntExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // The save flag counts only with a non-empty filename. A null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                } else
                {
                    saveAfterExpanding = false;
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion starts stops here, before any resource is
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is stored in the field so a CANCEL on the main thread can
                        // reach it during the build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The four arrays go to addTracks as files, titles, descriptions and
                            // track types. The base URL, album, artist and cover are copied from
                            // the current playlist so the built playlist keeps them.
                            expander.baseUrl = playlist.baseUrl;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.coverUrl = playlist.coverUrl;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build wins even when build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service receives the expanded playlist, which currentPlaylist becomes
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        intent1.putExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                    // savePlaylist moves the status on from EXPANDED to SAVING, then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            if ("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds. A null playlist or missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME"));
                return;
            }
            // onStartCommand has already acted on CANCEL by the time it reaches this queue, so
            // nothing is left to do.
            if ("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.action.CANCEL".equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancelling is handled here, ahead of the worker queue
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.nordeto.queenalbummusic.Audio471013.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is never cleared in this instance. Any LOAD still queued, or any EXPAND
                // that finds a current playlist, reports a cancelled status.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel marks on the loader and
                // expander.
                stopSelf();
            }
        }
        // CANCEL is queued like any other intent and ignored when the worker reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared across service instances and with the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread in onStartCommand and onDestroy, and read
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status;
}
