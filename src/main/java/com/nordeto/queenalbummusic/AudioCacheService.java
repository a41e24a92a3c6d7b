/*
 * Keeps an in-memory map of song download states for one current cache file, runs downloads into
 * that cache, and persists and loads such maps through helper services. Requests arrive as start
 * intents or as direct AudioCacheApi calls. Work is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater through startService, and their results come back as
 * local broadcasts to four inner receivers. Those receivers update the map, the pending-download
 * set and the active-download counter. A static registry maps file names to cache maps, so
 * preloaded maps and earlier current maps can be reused when switching files. Status changes
 * reported to cacheListener stamp lastChangeTime and a finished save stamps lastSaveTime, and
 * comparing the two decides whether a save is needed; while downloads run the service stays in the
 * foreground.
 */
package com.nordeto.queenalbummusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi over the map held in cache. Most query and setter methods delegate to
 * that map, and they fall back to an empty result or do nothing once onDestroy has set cache to
 * null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry from cache file name to its map, shared by all instances and created lazily in
     * putCache as a ConcurrentHashMap. It holds maps being saved, maps left behind by switchToFile
     * and maps filled by the loader, so setCurrentCache can adopt one without reading the file
     * again.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update only changes
     * the content text and progress of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys whose downloads this service tracks. It is created on the first add and set back to
     * null whenever a removal empties it, so null means none; isPendingDownload treats null as not
     * pending.
     */
    private Set<String> pendingDownloads;
    // Last time when the cache changed
    private long lastChangeTime;
    // Time when the cache was saved the last time
    private long lastSaveTime;

    // Responds to broadcasts about download status
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    // Responds to broadcasts about saving persisted cache
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    // Responds to broadcasts about loading persisted cache
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    // Responds to broadcasts about updating cache files that are not the current one
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    // File that the service is currently working with
    private String cacheFileName = "";
    /**
     * startSaver compares against this to refuse a second save of the same name while one runs,
     * and every saver result for that name resets it to "". It stays null until onCreate registers
     * the saver receiver.
     */
    private String pendingSaveFile; // File that should be saved, or "" if not saving atm
    /**
     * loadFile skips a name equal to this, so one file is not requested twice at once. The loader
     * receiver resets it to "" on a loaded, cancelled, missing or failed result for this name.
     */
    private String loadingFileName; // File that's being loaded right now
    /**
     * When non-empty, any result of the pending save (saved, cancelled or error) calls loadFile
     * for this name and clears it. loadFile and a later load result also clear it.
     */
    private String queuedLoadFileName = ""; // File scheduled to be loaded after saving
    /**
     * Raised by each startDownload call that starts the downloader, lowered when a counted
     * download ends, and never below 0.
     */
    private int activeDownloads; // Number of active download operations

    // Local broadcasts manager
    LocalBroadcastManager broadcastManager;

    // External listener for status changes
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Handed to every map that becomes current and cleared from all maps in onDestroy. It turns a
     * deletion the map performs into a DELETED broadcast, or into an ERROR broadcast carrying the
     * key and a localized message with the path when the file could not be removed.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance and later replaced by setCurrentCache and by the loader merge.
     * onDestroy sets it to null, which is why the public methods check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener); // Current in-memory cache of song file status

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any receiver registers below, since registration and every broadcast go
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low importance channel shows without sound. The id "audio_cache" must match the
            // builder in getNotificationBuilder. Creating an existing channel again only updates
            // its name.
            NotificationChannel audioCacheNotifications = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheNotifications.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheNotifications.setShowBadge(false);
            audioCacheNotifications.enableLights(false);
            audioCacheNotifications.enableVibration(false);
            this.notificationManager.createNotificationChannel(audioCacheNotifications);
        }
        // A fresh map is made after onDestroy has nulled the field or when it holds the EMPTY map.
        // cacheListener is then attached, so status changes stamp lastChangeTime and are
        // broadcast.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.mapListener);
        }
        this.cache.statusListener = this.cacheListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so the field also tells whether the receiver is registered.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.nordeto.queenalbummusic.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.nordeto.queenalbummusic.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.nordeto.queenalbummusic.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.nordeto.queenalbummusic.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.nordeto.queenalbummusic.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Reset to "" when the saver receiver starts listening, so only saves started from
                // now on are matched.
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.nordeto.queenalbummusic.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordeto.queenalbummusic.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordeto.queenalbummusic.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so results that arrive during teardown no longer change
        // state.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs while cache and cacheFileName are still set and starts a save only if there are
        // unsaved changes. Its result is no longer received, because the saver receiver is already
        // gone.
        saveCurrentCache();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.listener = null;
        }
        // Maps in the static registry outlive this instance, and clearing both listeners stops
        // them from calling back into a destroyed service.
        if (audioCaches != null) {
            for (AudioCacheMap map : audioCaches.values()) {
                map.statusListener = null;
                map.listener = null;
            }
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action of the start request; actions not listed fall through without
        // effect.
        String action = intent.getAction();
        // START only needs the service to exist, and onCreate has already handled that.
        if (action.equals("com.nordeto.queenalbummusic.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.nordeto.queenalbummusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
            // If the intent doesn't specify the filename explicitly, then save the current file
            if ((fileName == null || fileName.length() == 0) && this.cacheFileName != null && this.cacheFileName.length() > 0) {
                fileName = this.cacheFileName;
            }
            // ONLY_IF_CHANGED limits the save to unsaved changes. With lastChangeTime 5000 and
            // lastSaveTime 4000 it saves, and with 4000 and 5000 it skips. Without the extra the
            // file is saved whether or not anything changed.
            if (!intent.getBooleanExtra("com.nordeto.queenalbummusic.extra.ONLY_IF_CHANGED", false) || hasPendingChange()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.nordeto.queenalbummusic.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
            // If the intent doesn't specify the filename explicitly, then load the current file
            if ((file == null || file.length() == 0) && this.cacheFileName != null && this.cacheFileName.length() > 0) {
                file = this.cacheFileName;
            }
            // loadFile ignores the request if this name is already being loaded.
            loadFile(file);
        } else if (!action.equals("com.nordeto.queenalbummusic.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.nordeto.queenalbummusic.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.nordeto.queenalbummusic.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY", false);
                // The AUTOPLAY_INTENT extra is read as the PendingIntent argument and is null when
                // absent. The boolean result of startDownload is dropped on this path.
                startDownload(fromUri, overwrite, autoplay, intent.getParcelableExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.nordeto.queenalbummusic.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // Loads a cache file in the background to merge it into the current cache,
    // unless it's known to be missing or it's the current file
    @Override
    public final void preload(String key) {
        // Names flagged by setNotFound in the AudioCacheService preferences are skipped. So is the
        // current name, whose map is already in memory. The loader is started with
        // MERGE_AND_DELETE, so its LOADED result takes the merge branch of
        // AudioCacheLoaderReceiver.
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound && !key.equals(this.cacheFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.queenalbummusic.extra.FILENAME", key);
                intent.putExtra("com.nordeto.queenalbummusic.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, when it is already downloaded with its file
     * present, or when a download was started. Returns false for a null or empty key, for a null
     * cache, or when NetworkUtils reports no network.
     */
    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pending) {
        // Starts an asynchronous download of a given url, or returns true if the url is
        // already in cache and marked as downloaded
        // Parameters:
        // overwrite - download the file even if it's already in cache
        // autoplay  - play the audio file when download finishes
        // pending - optional pending intent to set off after the file is downloaded
        if (isPendingDownload(key)) {
            return true;
        }
        if (this.cache != null && key != null && key.length() > 0) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            // With the file present only the status becomes READY and ALREADY_IN_CACHE is
            // broadcast, without touching the counter.
            if (!overwrite && this.cache.isCached(key)) {
                String path = this.cache.getPath(key);
                if (new File(path).exists()) {
                    this.cache.setStatus(key, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.nordeto.queenalbummusic.extra.FROM_URI", key);
                    broadcast.putExtra("com.nordeto.queenalbummusic.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
            // Checked before the status changes, so an offline request leaves the item as it was.
            if (!NetworkUtils.isAvailable()) {
                return false;
            }
            // Marks the item QUEUED, makes sure the cache directory exists and records a newly
            // generated target path, replacing any earlier path for the key.
            this.cache.setStatus(key, CacheItem.Status.QUEUED);
            new File(this.cache.getDirectory()).mkdirs();
            String path2 = this.cache.generatePath(key);
            this.cache.setPath(key, path2);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.FROM_URI", key);
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.TO_PATH", this.cache.getPath(key));
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY", autoplay);
            // Pass the filename, so the service can broadcast it back to external listeners
            // when it finishes
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.AUDIO_CACHE_FILENAME", this.cacheFileName);
            // TIMESTAMP records when the request was made; cancelDownload sends one as well.
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.TIMESTAMP", System.currentTimeMillis());
            if (pending != null) {
                downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY_INTENT", pending);
            }
            // The downloader always gets OVERWRITE false. The overwrite argument only decides
            // whether the already-cached shortcut above is taken.
            downloadIntent.putExtra("com.nordeto.queenalbummusic.extra.OVERWRITE", false);
            ArrayList<String> blockedMimeTypes = new ArrayList<>();
            blockedMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.nordeto.queenalbummusic.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
            // Every call that starts the downloader raises activeDownloads and enters the
            // foreground with the shared notification. The receivers lower the counter and leave the
            // foreground when it reaches zero.
            Notification download = getNotificationBuilder().setContentText("").build();
            this.activeDownloads++;
            // Each start calls startForeground with the same id, which replaces the notification
            // rather than adding a second one.
            startForeground(R.id.audio_download_notification, download);
            startService(downloadIntent);
            // Recorded after the downloader starts, so the receivers count its end against
            // activeDownloads and later requests for the key return early.
            addPendingDownload(key);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final boolean enqueueDownload(String key) {
        // Uses no overwrite, no autoplay and no follow-up intent, and returns what startDownload
        // returns.
        return startDownload(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(key);
            // Only queued or running downloads get a CANCEL request. The status and counters
            // change when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver, not
            // here.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.nordeto.queenalbummusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.nordeto.queenalbummusic.extra.FROM_URI", key);
                intent.putExtra("com.nordeto.queenalbummusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.nordeto.queenalbummusic.extra.AUDIO_CACHE_FILENAME", this.cacheFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String key) {
        // A key is handled only when the cache exists, the key is non-empty, NetworkUtils reports
        // a network and the key is cached; otherwise the method returns false. An empty recorded
        // path returns true with no change.
        if (this.cache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && this.cache.isCached(key)) {
            final String path = this.cache.getPath(key);
            if (path == null || path.length() <= 0) {
                return true;
            } else if (new File(path).exists()) {
                // The file is removed on a FileDeleteTask, and true is returned before deletion
                // ends. On success the callback clears the flag, sets READY and broadcasts
                // DELETED; on failure it broadcasts an ERROR with the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.cache.setFlag(key, false);
                            AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return true;
            } else {
                // The file is already missing, so the entry is reset at once and no DELETED
                // broadcast is sent.
                this.cache.setFlag(key, false);
                this.cache.setStatus(key, CacheItem.Status.READY);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Delegates to the current map; after onDestroy has cleared it, an empty item is returned
        // instead.
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        // Empty status
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    /**
     * Like the other setters here, it changes only the current map, and the call is silently
     * ignored when there is no map.
     */
    @Override
    public final void setItemProgress(String itemId, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(itemId, progress);
        }
    }

    @Override
    public final void setItemFlag(String itemId, boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(itemId, flag);
        }
    }

    @Override
    public final void setItemStatus(String itemId, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(itemId, status);
        }
    }

    /**
     * Stores notfound_<name> = true in the private AudioCacheService preferences with apply, which
     * writes in the background. preload reads the same key and skips names marked this way; null
     * or empty names are ignored.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Starts saving the cache map to a persistent file
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        // Refuses null or empty names, a null map and a name that is already being saved. The map
        // is registered under the name before the saver starts, because the intent carries only
        // the name. Example: while "a" is saving, a second save of "a" is dropped; saving "b"
        // starts and replaces pendingSaveFile, after which a result for "a" no longer matches in
        // AudioCacheSaverReceiver.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.pendingSaveFile)) {
            Intent fileSaveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(fileName, cacheMap);
            fileSaveIntent.putExtra("com.nordeto.queenalbummusic.extra.FILENAME", fileName);
            this.pendingSaveFile = fileName;
            ContextCompat.startForegroundService(this, fileSaveIntent);
        }
    }

    // Saves the current cache map to a given file
    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    // Associates a file name with the cache object; a null cache removes the association
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, and a null map removes the entry. Replacing an entry
        // drops the earlier map from the registry.
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cacheMap != null) {
                    audioCaches.put(filename, cacheMap);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    // Returns the in-memory cache registered for a given file, or null
    public static AudioCacheMap getCache(String filename) {
        // The registry is null until the first putCache, and in that case nothing is registered
        // yet.
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            return audioCaches.get(filename);
        }
        return null;
    }

    // Sets a file cache as a current one.
    // If the new file cache was preloaded, use that one directly, otherwise
    // create a new cache map and request loading the file.
    // recycleCache - true to merge the current in-memory cache map into the preloaded one
    private void setCurrentCache(String filename, boolean recycleCache) {
        // Example: switching to "b" with nothing registered makes an empty map, registers it under
        // "b" and requests a load. When the loader reports "b" loaded, the receiver calls this
        // again with recycleCache true; it now finds the registered map and takes the second
        // branch.
        AudioCacheMap preloadedCache = AudioCacheService.getCache(filename);
        if (preloadedCache == null) {
            // There is no preloaded cache map for this file
            AudioCacheMap previousCache = this.cache;
            this.cache = new AudioCacheMap(this.mapListener);
            if (recycleCache && previousCache != null) {
                // Keep in-progress downloads of the current cache
                this.cache.mergeFrom(previousCache);
            }
            this.cache.statusListener = this.cacheListener;
            AudioCacheService.putCache(filename, this.cache);
            // Requested after registering, so the map is already registered under the name when
            // the loader result arrives.
            loadFile(filename);
        } else {
            // Use the preloaded cache
            preloadedCache.listener = this.mapListener;
            preloadedCache.statusListener = this.cacheListener;
            // Merging is skipped when the preloaded map is already current, so a map is never
            // merged into itself.
            if (recycleCache && this.cache != null && preloadedCache != this.cache) {
                // Merge in-progress downloads with the current cache
                preloadedCache.mergeFrom(this.cache);
            }
            this.cache = preloadedCache;
        }
        // Set last but before any loader result can arrive, so the receiver's check against
        // cacheFileName matches the file just requested.
        this.cacheFileName = filename;
    }

    private boolean hasPendingChange() {
        // Both stamps start at 0, so a fresh instance reports no change until cacheListener or the
        // loader receiver stamps lastChangeTime.
        return this.lastChangeTime > this.lastSaveTime;
    }

    // Do the following work before replacing the current file with another file:
    // 1) Save the current cache map
    // 2) Load the cache or create a new one for a new file
    public final void switchToFile(String filename) {
        // Empty names are ignored and the same name does nothing. With no current name the new
        // file is adopted with the present entries merged in. Otherwise the current map is
        // registered and saved under its name, and the new file is set up without merging. With no
        // map at all, setCurrentCache runs without merging.
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.cacheFileName)) {
                    // Do not reload the file if it's already loaded
                    return;
                }
                if (this.cacheFileName == null || this.cacheFileName.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                // Registering the outgoing map lets a later switch back to this name adopt it from
                // memory instead of reloading it.
                AudioCacheService.putCache(this.cacheFileName, this.cache);
                saveFile(cacheFileName);
            }
            setCurrentCache(filename, false);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. The notification is ongoing, so
            // it can't be swiped away, and alerts only once, so repeated progress updates don't
            // sound again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String key) {
        // ArraySet ignores duplicates, so adding a key twice, as a DOWNLOADING broadcast does
        // after startDownload, keeps one entry.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // A null set or a null key counts as not pending.
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Local broadcast receiver for results of loading persisted cache files
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context broadcastContext, Intent broadcastIntent) {
            // LOADED has two modes, chosen by the MERGE_AND_DELETE extra in the broadcast: merging
            // a preloaded file into the current cache, or adopting the current file that loadFile
            // requested.
            String intentAction = broadcastIntent.getAction();
            if ("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                boolean merging = false;
                String file = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (broadcastIntent.getBooleanExtra("com.nordeto.queenalbummusic.extra.MERGE_AND_DELETE", false)) {
                        // Merge mode applies to a name other than the current file that has a map
                        // registered. That map becomes current with the old current entries merged
                        // in, and it is registered under the current name. Example: with current
                        // "a" and preloaded "b", cache ends up as b's map holding a's entries too,
                        // registered under "a", while "b" is deleted from disk, flagged not found
                        // and dropped from the registry.
                        if (file.length() > 0 && !file.equals(AudioCacheService.this.cacheFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCache(file);
                            if (cacheMap != null) {
                                merging = true;
                                if (cacheMap != null) {
                                    cacheMap.listener = AudioCacheService.this.mapListener;
                                    cacheMap.statusListener = AudioCacheService.this.cacheListener;
                                    if (!(cacheMap == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cacheMap;
                                    // Register the cache object in the static hash map
                                    AudioCacheService.putCache(AudioCacheService.this.cacheFileName, AudioCacheService.this.cache);
                                }
                                // Delete the merged cache file
                                File f = AudioCacheService.this.getFileStreamPath(file);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs on a FileDeleteTask and its
                                // result is not acted on.
                                String pathFile = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // TODO Why do we need to delete the map file of the cache, if there is
                                            // the cache object in memory anyway?
                                        }
                                    }).execute(pathFile);
                                }
                                // Prevent the system from trying to preload the merged cache file
                                // in the future
                                AudioCacheService.setNotFound(AudioCacheService.this, file);
                                if (file.length() > 0 && AudioCacheService.audioCaches != null) {
                                    // Remove the merged cache from the static hash map
                                    AudioCacheService.audioCaches.remove(file);
                                }
                            }
                        }
                        // The merged map differs from the last save, so lastChangeTime is stamped
                        // and the next conditional save writes it.
                        if (merging) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else
                    // Load the file into memory as the current cache
                    if (file.equals(AudioCacheService.this.cacheFileName)) {
                        // Use the current cache
                        AudioCacheService.this.setCurrentCache(file, true);
                        if (file.equals(AudioCacheService.this.queuedLoadFileName)) {
                            // Clear queued loaded filename after we load the file
                            AudioCacheService.this.queuedLoadFileName = "";
                        }
                        // Only the current name is acted on in this mode. setCurrentCache with
                        // recycling adopts the map registered under this name and keeps the
                        // in-memory entries. The stamp makes the loaded state count as unsaved,
                        // then LOADED is broadcast and loading is marked done.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(file);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String file = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                // Only the load started by loadFile is reported; cancelled preloads are ignored.
                if (file != null && file.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String file = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                // A missing preload file is flagged so preload skips it later. A missing file for
                // the current load is reported as a generic error.
                if (broadcastIntent.getBooleanExtra("com.nordeto.queenalbummusic.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.setNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.nordeto.queenalbummusic.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String file = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                // Errors of merge-mode loads are dropped without a broadcast.
                if (!broadcastIntent.getBooleanExtra("com.nordeto.queenalbummusic.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    final void loadFile(String filename) {
        // Null, empty and already-loading names are ignored. loadingFileName is set before the
        // loader starts, so its result broadcasts can be matched to this request.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.queenalbummusic.extra.FILENAME", filename);
            this.loadingFileName = filename;
            startService(intent);
            if (filename.equals(this.queuedLoadFileName)) {
                // Clear queued loaded filename after we request to load the file
                this.queuedLoadFileName = "";
            }
        }
    }

    /**
     * Local broadcast receiver that reacts to the confirmation about cache status being updated on disk.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context broadcastContext, Intent broadcastIntent) {
            // SAVED follows an AudioCacheUpdater run that FileDownloaderReceiver started for a
            // download of a file that was not current. AUTOPLAY and AUTOPLAY_INTENT are among the
            // downloader extras copied into that updater request.
            String intentAction = broadcastIntent.getAction();
            if ("com.nordeto.queenalbummusic.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.PATH");
                    if (broadcastIntent.getBooleanExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY", false)) {
                        // Start playing the downloaded file
                        PendingIntent pendingIntent = broadcastIntent.getParcelableExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored so the rest of the handling still runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys that are still pending count against activeDownloads; any other
                    // key just gets the DOWNLOADED broadcast.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                        // Example: with 3 active this leaves 2 and the service stays in the
                        // foreground; from 1 it reaches 0, the current cache is saved if changed
                        // and the notification is removed. Values below 0 are set back to 0.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, filePath);
                    return;
                }
                return;
            }
            if ("com.nordeto.queenalbummusic.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.KEY");
                // Cancelled and failed updater runs send no broadcast of their own; they only
                // release the pending key and the counter.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.nordeto.queenalbummusic.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Local broadcast receiver for download status; requests updating of cache status
     * in the persistent file on disk for files other than the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context broadcastContext, Intent broadcastIntent) {
            String intentAction = broadcastIntent.getAction();
            // AUDIO_CACHE_FILENAME is the cacheFileName recorded when startDownload ran. Example:
            // a download started under "a" finishes after a switch to "b", so isCurrentCache is
            // false and the current map is updated only if it still contains the key.
            String filename = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = filename != null && filename.equals(AudioCacheService.this.cacheFileName);
            // DOWNLOADING is not part of the else-if chain below, and after this branch the
            // broadcast matches none of those actions.
            if ("com.nordeto.queenalbummusic.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                    String toPath = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Recorded as pending, so the end handlers below treat this key as a pending
                    // download.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // Starts as true; only the DOWNLOADED branch below can clear it.
            boolean needsDownloadedActions = true;
            if ("com.nordeto.queenalbummusic.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.TO_PATH");
                        // The flag is set and the status becomes DOWNLOADED in the current map,
                        // and the autoplay intent, if requested, is sent right away.
                        AudioCacheService.this.cache.setFlag(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (broadcastIntent.getBooleanExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY", false)) {
                            // Start playing the downloaded song
                            PendingIntent pendingIntent = broadcastIntent.getParcelableExtra("com.nordeto.queenalbummusic.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The counter is lowered only for a download of the current file or for a
                        // pending key.
                        if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            needsDownloadedActions = true;
                        } else {
                            needsDownloadedActions = false;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (needsDownloadedActions) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For a download started under another file, AudioCacheUpdater updates that
                    // file's saved state, and its result comes back as an AudioCacheUpdater
                    // broadcast. Every downloader extra is copied, then the file name, KEY and
                    // PATH are set. A null or empty file name or path skips the update.
                    if (!isCurrentCache) {
                        String toPath = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateFileIntent = new Intent("com.nordeto.queenalbummusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (broadcastIntent != null) {
                                updateFileIntent.putExtras(broadcastIntent.getExtras());
                            }
                            updateFileIntent.putExtra("com.nordeto.queenalbummusic.extra.AUDIO_CACHE_FILENAME", filename);
                            updateFileIntent.putExtra("com.nordeto.queenalbummusic.extra.KEY", fromUri);
                            updateFileIntent.putExtra("com.nordeto.queenalbummusic.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateFileIntent);
                        }
                    }
                }
            } else {
                // Progress only updates the notification, not the map.
                if ("com.nordeto.queenalbummusic.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                    String fromUri = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        long progressBytes = broadcastIntent.getLongExtra("com.nordeto.queenalbummusic.extra.PROGRESS_BYTES", 0);
                        long totalBytes = broadcastIntent.getLongExtra("com.nordeto.queenalbummusic.extra.TOTAL_BYTES", 0);
                        String toPath = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.TO_PATH");
                        String filenameProgress = "";
                        if (toPath != null) {
                            filenameProgress = toPath;
                            // Strip the directory path
                            int pathSeparatorPos = filenameProgress.lastIndexOf('/');
                            if (pathSeparatorPos < 0) {
                                pathSeparatorPos = filenameProgress.lastIndexOf('\\');
                            }
                            if (pathSeparatorPos >= 0) {
                                filenameProgress = filenameProgress.substring(pathSeparatorPos + 1);
                            }
                        }
                        // The byte counts are cast to int and passed as maximum and current values
                        // to setProgress on the shared builder.
                        Notification download = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filenameProgress)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the id used by startForeground, so it replaces the
                        // foreground notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, download);
                    }
                } else if ("com.nordeto.queenalbummusic.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                    String fromUri = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        // The status becomes CANCELLED for any matching key, but the counter and
                        // the pending set change only for downloads of the current file or pending
                        // keys.
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else if ("com.nordeto.queenalbummusic.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                    String fromUri = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        // The status becomes ERROR. A non-empty ERROR_MESSAGE is forwarded with
                        // the key; otherwise a generic error with an empty FILE is sent.
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.ERROR");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // As in broadcastErrorMessage, the text goes in ERROR_MESSAGE and the
                            // key in FILE.
                            broadcast.putExtra("com.nordeto.queenalbummusic.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILE", fromUri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // Downloads that are neither of the current file nor pending stop here,
                        // and the counter stays unchanged.
                        if (!isCurrentCache && !AudioCacheService.this.isPendingDownload(fromUri)) {
                            return;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Local broadcast receiver for results of saving the cache to a persistent file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context broadcastContext, Intent broadcastIntent) {
            // Only a result for pendingSaveFile is acted on. Each of the three results clears
            // pendingSaveFile, so later saves of that name can start, and starts a queued load if
            // one is waiting.
            String intentAction = broadcastIntent.getAction();
            if ("com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    // Stamping lastSaveTime makes hasPendingChange false until the next status
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            } else if ("com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String file = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            } else if ("com.nordeto.queenalbummusic.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String file = broadcastIntent.getStringExtra("com.nordeto.queenalbummusic.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.pendingSaveFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedLoadFileName != null && AudioCacheService.this.queuedLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    // Receives status changes of the current cache map
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String itemId, CacheItem.Status newStatus) {
            // The stamp feeds hasPendingChange. This field is set when the instance is built, so
            // it already holds the listener when onCreate attaches it to the map.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(itemId, newStatus);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(itemId, newStatus);
            }
        }
    };

    // Saves the current cache to a persistent file if it has changed
    private void saveCurrentCache() {
        // Called from onDestroy and whenever activeDownloads drops to 0; without unsaved changes
        // nothing is written.
        if (hasPendingChange()) {
            startSaver(cacheFileName, cache);
        }
    }

    /**
     * A generic error: FILE is empty and no ERROR_MESSAGE is set, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Like every outgoing broadcast here, it goes through the local broadcast manager with the
     * DEFAULT category added.
     */
    final void broadcastLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILENAME", file);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String key, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FROM_URI", key);
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for downloads that finish in the current map and after an updater save for another
     * file.
     */
    final void broadcastDownloaded(String key, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FROM_URI", key);
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILE", key);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent from the delete callback in deleteCache and from mapListener.
     */
    final void broadcastDeleted(String key, String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.DELETED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FROM_URI", key);
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.TO_PATH", file);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.nordeto.queenalbummusic.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status goes out as its enum name, so a receiver can turn it back with
        // CacheItem.Status.valueOf.
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.STATUS", status.name());
        broadcast.putExtra("com.nordeto.queenalbummusic.extra.FILE", key);
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
