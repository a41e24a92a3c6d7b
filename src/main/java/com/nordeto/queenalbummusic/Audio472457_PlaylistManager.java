/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, driven by
 * action intents and answering with local broadcasts. Each step records its outcome through
 * setStatus in a private SharedPreferences entry, so the static helpers can report progress from
 * any context without a service instance. A successful load or expansion is kept in a static field
 * that later expand and save requests read, so both need a prior load or a call to
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread; they flag
 * the service and mark the current store or expander, and onHandleIntent checks those flags after
 * its work.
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

public class Audio472457_PlaylistManager extends IntentService
{
	// Actions: in
	private static final String ACTION_LOAD_PLAYLIST = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.action.CANCEL";
	
	// Actions: out
	private static final String ACTION_PLAYLIST_LOADED = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Filename extra is read from incoming requests and also echoed in the saved, loaded,
	 * not-loaded and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.nordeto.queenalbummusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.queenalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.queenalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status and playlist id extras are only put on outgoing broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.nordeto.queenalbummusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.queenalbummusic.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file and key holding the last status name written by setStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.nordeto.queenalbummusic.Audio472457.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each load, save or expand replaces these, and they stay set afterwards so a cancel request
	 * or onDestroy can reach the current store or expander.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request and never reset in this class, so once set, later load and
	 * expand requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared by the expand and
	 * save actions.
	 */
	private static Playlist currentPlaylist;
	
	public Audio472457_PlaylistManager()
	{
		super("Audio472457_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
	 * without this extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null for a stale, missing, failed or cancelled load. A store that is cancelled but
	 * not failed leaves the status at LOADING, because no branch sets it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore == null) return playlist;
		
		try
		{
			// Taken before the load so that the time spent reading is not added to the file's age.
			final long now = System.currentTimeMillis();
			
			playlistStore.load(this, filename);
			
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
			{
				final long age = (now - playlistStore.timestamp);

				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
				// maxAge and the result is STALE. A timestamp in the future (negative age) is
				// stale as well.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts the load.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (playlistStore.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing was stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Every ACTION_ constant starts with this prefix, so receivers can match incoming and outgoing
	 * actions against it.
	 */
	public static String getActionPrefix()
	{
		return "com.nordeto.queenalbummusic.Audio472457.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		Audio472457_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set here too, because the expand path calls this directly; while SAVING, onDestroy
		// leaves the store running so the save can finish.
		setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) return;
		
		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		// Save the status so other bits of the app can find out what's going on.
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which stage failed.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Only loads are cut short on destroy; a store that is saving is left alone.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
		{
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Default is one day in ms (24×60×60×1000 = 86,400,000) when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// A cancel from any source (flag, store or a leftover expander) turns the result into
			// CANCELLED_LOADING, even if a playlist was read.
			if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
			{
				if (playlist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist changes only on a successful, uncancelled load.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				else
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static field so a concurrent setCurrentPlaylist cannot change it
			// partway through.
			final Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			
			Playlist expandedPlaylist = null;
			int expandedFilesResId = 0;
			int expandedTitlesResId = 0;
			int expandedDescriptionsResId = 0;
			int expandedTrackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;

			// Missing resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist.
			expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, since "".equals(null) is false; savePlaylist then
			// rejects it with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (!cancelled)
			{
				if (playlist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							final String[] expandedFiles = resources.getStringArray(expandedFilesResId);
							final String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
							final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
							final String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);

							// The expanded playlist keeps the source playlist's metadata; only the
							// tracks come from the resource arrays.
							playlistExpander.artist = playlist.artist;
							playlistExpander.album = playlist.album;
							playlistExpander.description = playlist.description;
							playlistExpander.coverUrl = playlist.coverUrl;
							
							expandedPlaylist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
									.build();
						}
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			
			// A cancelled expander overrides any built result.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before receivers hear of it.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				
				// The save runs only after the expanded broadcast, so a save failure sends a
				// separate error broadcast.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			// The save acts on whatever playlist was last loaded, expanded or set.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind queued work.
		final String action = (intent != null)? intent.getAction() : null;
		
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued, but onHandleIntent has no branch for it and ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
