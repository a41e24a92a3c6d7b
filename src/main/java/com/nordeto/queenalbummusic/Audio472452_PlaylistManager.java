/*
 * Runs as a background IntentService that loads a stored playlist from a file, expands the current
 * playlist with tracks read from string-array resources, and saves a playlist to a file,
 * announcing each outcome through LocalBroadcastManager. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, so static helpers such as readStatus can report
 * progress to any ContextWrapper. The loaded or expanded playlist is kept in a static field read
 * through getCurrentPlaylist, and an expand request needs that field to be set beforehand by a
 * load or by setCurrentPlaylist. Cancel requests are caught in onStartCommand, which flags the
 * service and cancels the active store or expander, and onHandleIntent checks those flags once its
 * work returns.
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

public class Audio472452_PlaylistManager extends IntentService {
	private static final String BASE =
		"com.nordeto.queenalbummusic.Audio472452.PlaylistManager.";
	/**
	 * Names the shared preferences file that holds only the STATUS entry written by setStatus.
	 */
	private static final String PREFS_NAME =
		"com.nordeto.queenalbummusic.Audio472452.PlaylistManager";
	private static final String ACTION_PREFIX = BASE + "action.";
	private static final String BROADCAST_PREFIX = BASE + "broadcast.";
	static final String EXTRA_PREFIX =
		"com.nordeto.queenalbummusic.PlaylistManager.extra.";
	/**
	 * These are the intent actions accepted by onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead, before the intent is queued.
	 */
	class Actions {
		static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
		static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
		static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
		static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	}
	/**
	 * These broadcast actions are all sent locally with CATEGORY_DEFAULT; ERROR always carries
	 * STATUS, and it carries FILENAME or PLAYLIST_ID only when they are known.
	 */
	class Broadcasts {
		static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		static final String ERROR = BROADCAST_PREFIX + "ERROR";
	}
	class Extras {
		static final String FILENAME = EXTRA_PREFIX + "FILENAME";
		static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		static final String STATUS = EXTRA_PREFIX + "STATUS";
	}
	
	private static final String STATUS_NAME = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance; it is replaced only on a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a cancel request and checked after a load returns and before an expand starts;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
	
	/**
	 * Builds an explicit load intent for this service with age checking turned off, so a readable
	 * file is loaded however old its timestamp.
	 */
	static Intent createLoadIntent
		(Context parent, String filename) {
		Intent intent = new Intent(Actions.ACTION_LOAD, null, parent,
			Audio472452_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		// A maximum age of zero means that the playlist is always loaded.
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_NAME)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME,
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Return the prefix of the names used by this service.
	 */
	public static String getPrefix() {
		return BASE;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/** Store the specified playlist in the specified file.
	 * 
	 * @param p is the playlist to store.
	 * @param filename is the name of the file in which to
	 * store the playlist.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Stays false on a null playlist, on a null or empty filename, or on an IOException from
		// save, and each of these ends with ERROR_SAVING and an ERROR broadcast.
		boolean success = false;
		if (p != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(p);
	
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Broadcasts.PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Extras.FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);

				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (! success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeping the field and the preference in step lets broadcastError read the field while other
	 * components read the preference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Also store the status in the shared preferences.
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_NAME, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so callers must first call setStatus with the failure
	 * status, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/** Is the playlist currently being saved or expanded?
	 *
	 * @param wrapper is the context whose shared preferences are read.
	 *
	 * @return true if so, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get access to the local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel if still in progress, unless saving.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING so an unfinished save is not cut off when the service shuts
			// down; the expander below is cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, so a load, an
		// expand and a save never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// By default a playlist more than 24 hours old is not loaded.
				final long maxAgeMillis =
					intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING through
				// an ERROR broadcast.
				if (filename != null && ! "".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a playlist returned before the cancel took
					// effect is discarded and reported as CANCELLED_LOADING.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Only post a success result if we did succeed...
						Intent resultIntent = new Intent();
						resultIntent.setAction(Broadcasts.PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Also set the result playlist.
						currentPlaylist = p;
						resultIntent.putExtra(Extras.FILENAME, filename);
						resultIntent.putExtra(Extras.PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(resultIntent);
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						resultIntent.putExtra(Extras.STATUS, status.name());
						resultIntent.putExtra(Extras.FILENAME, filename);
						localBroadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Actions.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// We are expecting to receive the following extras:
				// FILES_RES_ID
				// TITLES_RES_ID
				// DESCRIPTIONS_RES_ID
				// TRACK_TYPES_RES_ID
				// SAVE_AFTER_EXPANDING
				// Additionally but optionally:
				// FILENAME
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					int files = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					int titles = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					int descriptions =
						intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					int trackTypes =
						intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);
					// A missing FILENAME extra passes this test, since "".equals(null) is false,
					// so savePlaylist later receives null and reports ERROR_SAVING.
					boolean saveAfterExpanding =
						! "".equals(filename) &&
						intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// stops the expansion before anything is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander
								(original.id, original.name);

							if (expander != null) {
								String[] fileNames = r.getStringArray(files);
								String[] titleNames = r.getStringArray(titles);
								String[] descriptionNames =
									r.getStringArray(descriptions);
								String[] trackTypeNames = r.getStringArray(trackTypes);
								// Copies the metadata of the current playlist, so the expanded
								// playlist keeps its name, description, author and genre under the
								// same id.
								expander.name =
									original.name;
								expander.description =
									original.description;
								expander.author =
									original.author;
								expander.genre =
									original.genre;
								p = expander
									.addTracks(fileNames, titleNames, descriptionNames,
									   trackTypeNames)
									.build();
							}
						}
					}
					// Cancellation during addTracks or build is checked before the result, as in
					// the load path.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist first; currentPlaylist is
						// then replaced before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the expanded playlist.
						AudioService.onPlaylistExpanded(p);
						// Only post a success result if we did succeed...
						Intent resultIntent = new Intent();
						resultIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Also set the expanded playlist as a result.
						currentPlaylist = p;
						resultIntent.putExtra(Extras.PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(resultIntent);

						// Saving follows the broadcast, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING after receivers were told of
						// the expansion.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the ERROR
					// broadcast carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Actions.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist or filename ends
				// there as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (Actions.ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh enough. Every
	 * other path returns null and leaves the reason in status, except cancellation, which leaves
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename,
									final long maxAgeMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// Taken before the load so the age is measured from the start of the request.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Cancelled: nothing is loaded, and the caller reports it.
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example with the default 24-hour limit of 86,400,000 ms: a file stamped 25
					// hours ago gives 90,000,000 and is STALE. One stamped 2 hours ago gives
					// 7,200,000 and is FRESH. A timestamp in the future gives a negative
					// difference and is STALE.
					long timeDifference = currentTime - loader.timestamp;
					if (maxAgeMilliseconds <= 0 ||	// Ignore checking the time
						(timeDifference >= 0 && 	// Cope with a clock set back.
						 timeDifference <= maxAgeMilliseconds)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as not found rather than as an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the running
		// load or expand at once instead of waiting behind it; the cancel intent is still passed
		// on and does nothing in onHandleIntent.
		if (intent != null &&
			Actions.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state =
					Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which again cancels anything still pending
			// or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId); 
	}
}
