/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, handling queued
 * intents one at a time by their action. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences through setStatus, so other components can poll it with readStatus. Each
 * outcome is then reported by a local broadcast. Expand and save act on the static
 * currentPlaylist, which a successful load or expand replaces. Cancel requests arrive through
 * onStartCommand on the main thread and reach the worker through the volatile fields and the store
 * or expander being run.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; load and expand replace it only on success,
	 * and expand and save read it as their input.
	 */
	static private Playlist      currentPlaylist;

	/**
	 * These fields are written on the worker thread and read or changed from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile    Playlist.               PlaylistExpander   expander;
	private volatile    PlaylistStatus          status;
	private volatile    Playlist.               PlaylistStore      storage;
	/**
	 * Only ever set to true; a fresh service instance starts with it false.
	 */
	private volatile    boolean      cancelled;
	private	android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio472459_PlaylistManager ()
	{
		super("Audio472459_PlaylistManager");

		// The preference copy is written only by setStatus, so until the first action runs,
		// readStatus keeps returning whatever an earlier instance stored.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left alone on destroy; a pending or running load is marked
		// cancelled, as is any active expander.
		if (status != PlaylistStatus.SAVING)
		{
			if (null != storage)
			{
				if (storage.isPending() || storage.isRunning())
					storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (null != expander)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String                   action;

			action = intent.getAction();
			// Cancel is handled here because IntentService queues intents and runs them one by
			// one, so a cancel handled in onHandleIntent would wait behind the very work it is
			// meant to stop.
			if (Audio472459_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (null != storage)
				{
					storage.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				if (null != expander)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass, but onHandleIntent matches no
		// branch for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String                  action;

		if (null == intent)
			return;

		action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			String                  filename;
			Playlist                playlist;
			long                    maxAgeMillis;

			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent extra falls back to 24 hours; a value of 0 or less turns the age check off
			// in loadPlaylist.
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			                                         MAX_PLAYLIST_AGE_MS);

			if ((null == filename) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loadPlaylist returns, since a cancel may land while the file is being
			// read; loadPlaylist leaves status untouched in that case so it can be reported as
			// CANCELLED_LOADING here.
			if (cancelled || (null != storage && storage.isCancelled())
			             || (null != expander && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			Intent broadcast;

			// EXTRA_STATUS carries what loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
			if (null == playlist)
			{
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS,status.name());
				broadcast.putExtra(EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			else if (null != playlist)
			{
				broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				// The shared playlist is replaced only on a successful load, so a failed load
				// keeps the previous one usable.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME,filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			Playlist                 current, playlist;
			Resources               resources;
			String[]                fileNames,
			                        trackTitles,
			                        trackDescriptions,
			                        trackTypes;
			int                     fileNamesResId,
			                        trackTitlesResId,
			                        trackDescriptionsResId,
			                        trackTypesResId;
			String         filename, playlistID;
			boolean        saveAfterExpanding;

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a playlist from an earlier load, expand or setCurrentPlaylist;
			// without one it fails at once with ERROR_EXPANDING.
			current = currentPlaylist;
			if (null == current)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistID = current.id;

			// An absent extra reads as 0, so callers must supply all four string-array resource
			// IDs.
			fileNamesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			trackTitlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			trackDescriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			trackTypesResId       = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			filename              = intent.getStringExtra(EXTRA_FILENAME);
			saveAfterExpanding    = false;
			// A null filename passes this test, since "".equals(null) is false, so the save flag
			// is read and savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename))
			{
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
				                                            false);
			}

			playlist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (null != current)
			{
				resources = getResources();
				if (null != resources)
				{
					// Kept in the field so onStartCommand and onDestroy can cancel it while
					// addTracks or build is running.
					expander = new Playlist.PlaylistExpander(current.id,
					                                         current.name);
					if (null != expander)
					{
						fileNames        = resources.getStringArray(fileNamesResId);
						trackTitles      = resources.getStringArray(trackTitlesResId);
						trackDescriptions= resources.getStringArray(trackDescriptionsResId);
						trackTypes       = resources.getStringArray(trackTypesResId);

						// The expanded playlist keeps the current one's version, creation time,
						// author and description; only the tracks are added.
						expander.version     = current.version;
						expander.created     = current.created;
						expander.author      = current.author;
						expander.description = current.description;

						playlist = expander.addTracks(fileNames, trackTitles, trackDescriptions,
						                           trackTypes).build();
					}
				}
			}

			// Checked after build because a cancel from the main thread can arrive during
			// addTracks or build.
			if ((null != expander) && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			if (null != playlist)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);

				if (null != playlist)
				{
					Intent broadcast;

					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving comes after the expanded broadcast, so status moves on from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}

			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			String                  filename;
			Playlist                playlist;

			setStatus(PlaylistStatus.SAVING);
			// A null current playlist is rejected inside savePlaylist with ERROR_SAVING.
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			return;
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the stored status, so it works from any component without a service instance;
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;

		status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
    /**
     * EXPANDING counts as saving as well as SAVING itself.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;

        status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
	        || (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Returns UNKNOWN when the key is absent. Stored values come only from setStatus as enum
	 * names, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences sharedPrefs;

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		sharedPrefs = contextWrapper.getSharedPreferences(
			Audio472459_PlaylistManager.SHARED_PREF_NAME,
			Context.MODE_PRIVATE
		);
		if ((null != sharedPrefs) && sharedPrefs.contains(STATUS))
		{
			return PlaylistStatus.valueOf(sharedPrefs.getString(STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Preference key under which setStatus stores the status name; assigned in the static
	 * initializer below.
	 */
	static String STATUS;
    /**
     * commit writes synchronously, so a readStatus from another component sees the new value as
     * soon as this returns; the field copy feeds EXTRA_STATUS in broadcasts.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

	    SharedPreferences          sharedPrefs;
	    SharedPreferences.Editor   edit;

	    sharedPrefs = getSharedPreferences(Audio472459_PlaylistManager.SHARED_PREF_NAME,
		    Context.MODE_PRIVATE);
	    if (null != sharedPrefs)
	    {
		    edit = sharedPrefs.edit();
		    if (null != edit)
		    {
			    edit.putString(Audio472459_PlaylistManager.STATUS,
				    status.name());
			    edit.commit();
		    }
	    }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers call setStatus before this; the
     * filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (null != filename)
        {
            broadcast.putExtra(EXTRA_FILENAME,filename);
        }
        if (null != playlistID)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Returns null with status NOT_FOUND, ERROR_LOADING or STALE, or with status unchanged when
	 * the store was cancelled. The store goes into the field before load so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist                playlist;

		playlist = null;
		storage = new Playlist.PlaylistStore();

		if (null != storage)
		{
			try
			{
				long            timeNow;

				// The time is taken before loading, so age is measured from when the request
				// began.
				timeNow = System.currentTimeMillis();
				storage.load(this, filename);

				// A cancel returns without touching status, for the caller to report.
				if (storage.isCancelled())
					return null;
				if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// With the default 86,400,000 ms and a file stamped 25 hours earlier, the
				// difference of 90,000,000 exceeds the limit and gives STALE; a timestamp in the
				// future gives a negative difference and is stale too.
				if ((maxAgeMillis > 0) &&
				    (((timeNow - storage.timestamp) < 0) ||
				     ((timeNow - storage.timestamp) > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Status turns FRESH only after conversion, and AudioService is told before the
				// playlist returns to onHandleIntent.
				playlist = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it builds a
	 * fresh store from the playlist, writes it, and reports SAVED or ERROR_SAVING by broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent broadcast;

		if ((null == playlist) ||
			(null == filename) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

        storage = new Playlist.PlaylistStore(playlist);

        if (null == storage)
            return;

		try
		{
			storage.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME,filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * The prefix that every action and broadcast string below starts with; the extras use a
	 * different prefix.
	 */
	static public String getActionPrefix()
	{
		return "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later expand and save actions act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * An action to pass to this service, which loads the playlist stored in the file named by
	 * {@link #EXTRA_FILENAME}, unless it is older than {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	private static final String ACTION_LOAD =
		"com.nordeto.queenalbummusic.Audio472459.PlaylistManager.action.LOAD";
    /**
     * Saves the current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE =
       "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.action.SAVE";
	/**
	 * An action to pass to this service, which expands the current playlist with the tracks
	 * from the string-array resources given in the extras, and optionally saves it afterwards.
	 */
	public static final String ACTION_EXPAND=
			"com.nordeto.queenalbummusic.Audio472459.PlaylistManager.action.EXPAND";
	/**
     * An action to pass to this service, which tells it to immediately stop what it's doing, if it's not
     * already.
     */
	public static final String ACTION_CANCEL =
			"com.nordeto.queenalbummusic.Audio472459.PlaylistManager.action.CANCEL";
	/**
	 * Time max. in milliseconds before playlist regarded as too stale and expired,
	 * 1000 * 3600 * 24 = 24 hours
	 */
	private static final long MAX_PLAYLIST_AGE_MS = 1000 * 3600 * 24;
    /**
	 * SharedPreferences name for storing the current status.
	 */
	public static final String SHARED_PREF_NAME = "com.nordeto.queenalbummusic.Audio472459.PlaylistManager";

	/**
	 * A broadcast action indicating that a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
        "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
	 * A broadcast action indicating that a playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
        "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
	 * A broadcast action indicating that a playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
       "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
	 * A broadcast action indicating that a playlist has not been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
       "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
	 * A broadcast action indicating that something went wrong.
	 */
	public static final String BROADCAST_ERROR=
           "com.nordeto.queenalbummusic.Audio472459.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra for specifying a playlist filename.
	 */
    public static final String EXTRA_FILENAME = "com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME";
	/**
	 * Extra for the ID of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra for the maximum age of a stored playlist, in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
       "com.nordeto.queenalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
	 * The resource ID for a String[] of track files.
	 */
	public static final String EXTRA_FILES_RES_ID =
	       "com.nordeto.queenalbummusic.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The resource ID for a String[] of track titles
	 */
	public static final String EXTRA_TITLES_RES_ID =
	       "com.nordeto.queenalbummusic.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The resource ID for a String[] of descriptions of tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
	       "com.nordeto.queenalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The resource ID for a String[] of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
	       "com.nordeto.queenalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean, read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.nordeto.queenalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the PlaylistStatus constant that held when the broadcast was sent.
	 */
	public static final String EXTRA_STATUS =
       "com.nordeto.queenalbummusic.PlaylistManager.extra.STATUS";

	static
	{
		STATUS = "STATUS";
	}

	/**
	 * Creates an intent that loads the given playlist file with no maximum age.
	 */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent      intent;

        // An explicit intent addressed to this service class, carrying the load action.
        intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// Passed as a long, because getLongExtra ignores an int extra and would fall back to the
		// 24-hour default; 0 turns the age check off.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
