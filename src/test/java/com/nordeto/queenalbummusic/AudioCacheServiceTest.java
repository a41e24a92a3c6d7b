/*
 * Drives the audio cache service in the test's process. setUp creates the service through host,
 * takes its API from the binder that onBind returns, and records the cache's broadcasts by name.
 * Tracks come from a local server, and host.settle() comes before results are checked. Each test
 * reads the names of the broadcasts since its previous check through received(), and the intents
 * themselves through last.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache's jobs, through its start intents and its bound API, with its helper services run. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are PREFIX plus action. or broadcast. and a name; extras are EXTRA plus a name.
     */
    private static final String PREFIX = "com.nordeto.queenalbummusic.AudioCache.";
    private static final String EXTRA = "com.nordeto.queenalbummusic.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> last = new ArrayList<>();
    private TrackServer server;
    private Host host;
    private AudioCacheService service;
    private AudioCacheApi api;
    private String url;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new TrackServer();
        url = server.url("471013_1.wav");
        host = new Host();
        service = host.service(AudioCacheService.class);
        // The unchecked cast relies on onBind returning a ServiceBinder that wraps the API.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        AudioCacheService.putCache("a", null);
        AudioCacheService.putCache("b", null);
        host.record(broadcasts, PREFIX, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The names of the broadcasts since the last call, which keeps them in last. */
    private List<String> received() {
        // Strips PREFIX and broadcast. from each action, so
        // com.nordeto.queenalbummusic.AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
        }
        // Moving the intents into last and clearing broadcasts means each call sees only new
        // broadcasts, while tests can still read the extras by index.
        last.clear();
        last.addAll(broadcasts);
        broadcasts.clear();
        return names;
    }

    private String download() {
        assertTrue(api.startDownload(url, false, false, null));
        host.settle();
        assertTrue(received().contains("DOWNLOADED"));
        return api.getCachePath(url);
    }

    private void start(String action, String filename) {
        // ONLY_IF_CHANGED is always true, so a save that finds nothing changed sends no SAVED
        // broadcast.
        host.start(new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    }

    @Test
    public void downloadPutsTheTrackInTheCacheOnce() throws Exception {
        // The cache sends this pending intent once the download ends; it shows up later among the
        // app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(api.startDownload(url, false, true, autoplay));
        // The notification is up as soon as startDownload returns, before any queued work runs.
        assertNotNull("the progress notification shows", shadowOf(service).getLastForegroundNotification());
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), received());
        assertEquals(url, last.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue("it goes with the last download", shadowOf(service).isForegroundStopped());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        CacheItem item = api.getCacheItem(url);
        assertTrue(item.flag);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), new File(item.path).getParentFile());
        assertEquals(item.path, last.get(1).getStringExtra(EXTRA + "TO_PATH"));
        // The cached bytes must equal the stub file the server serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/471013_1.wav").toPath()),
                Files.readAllBytes(new File(item.path).toPath()));

        // A second request for the cached URL sends only ALREADY_IN_CACHE, with the same path.
        assertTrue(api.startDownload(url, false, false, null));
        host.settle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), received());
        assertEquals(item.path, last.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("a cached track starts no download", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        String page = server.url("page.html");
        // The HTML page is refused after DOWNLOADING, leaving an item whose status is ERROR and
        // which is not cached.
        api.startDownload(page, false, false, null);
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), received());
        assertEquals(CacheItem.Status.ERROR, api.getCacheItem(page).status);
        assertFalse(api.isCached(page));
    }

    @Test
    public void cancelStopsADownload() {
        String slow = server.url("slow.wav");
        api.startDownload(slow, false, false, null);
        // The cache path exists as soon as the download starts, so the test can check that the
        // partial file is gone after the cancel.
        String path = api.getCachePath(slow);
        api.cancelDownload(slow);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(slow).status);
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String path = download();
        assertTrue(api.deleteCache(url));
        host.settle();
        assertEquals(Arrays.asList("DELETED"), received());
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(url));
    }

    @Test
    public void cacheIsSavedWhenChangedAndLoadedBack() throws Exception {
        service.switchToFile("a");
        host.settle();
        download();
        // The download already saved file a, so this only-if-changed save sends nothing.
        start("SAVE_CACHE", "");
        assertEquals("nothing changed since the download's save", Arrays.asList(), received());
        // The pause puts the next change at a later millisecond than that save.
        Thread.sleep(5);
        api.setItemStatus(url, CacheItem.Status.READY);
        start("SAVE_CACHE", "");
        assertEquals(Arrays.asList("SAVED"), received());
        // File a on disk now holds the new status.
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(host.app, "a").getStatus(url));
        // Loading a back restores the item as cached.
        start("LOAD_CACHE", "a");
        assertEquals(Arrays.asList("LOADED"), received());
        assertTrue(api.isCached(url));
    }

    @Test
    public void switchSavesTheOldFileAndPreloadMergesIt() {
        service.switchToFile("a");
        host.settle();
        download();
        service.switchToFile("b");
        host.settle();
        // File b starts without the item that a holds.
        assertFalse(api.hasItem(url));
        service.preload("a");
        host.settle();
        assertTrue(received().contains("LOADED"));
        assertTrue(api.isCached(url));
        // preload merges a into the current map and removes the file a.
        assertFalse("the merged file is deleted", host.app.getFileStreamPath("a").exists());
    }

    @Test
    public void downloadStartedBeforeAFileIsChosenIsKeptByTheFirstFile() {
        // The download starts while no file is chosen, and switching to a keeps its result.
        api.startDownload(url, false, false, null);
        service.switchToFile("a");
        host.settle();
        assertTrue(received().contains("DOWNLOADED"));
        assertTrue(api.isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherFileIsMarkedInThatFile() throws Exception {
        service.switchToFile("a");
        host.settle();
        api.startDownload(url, false, false, null);
        // The switch happens mid-download; the finished download is then recorded in file a.
        service.switchToFile("b");
        host.settle();
        assertTrue(received().contains("DOWNLOADED"));
        AudioCacheMap a = AudioCacheMap.load(host.app, "a");
        assertTrue(a.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(url));
        assertTrue(new File(a.getPath(url)).exists());
        assertTrue("the updater's reply ends the download", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void lookUpsReflectTheMap() {
        // Setting the status, flag or progress of an unknown key creates its entry.
        api.setItemStatus("key", CacheItem.Status.QUEUED);
        api.setItemFlag("key", true);
        api.setItemProgress("key", 40);
        CacheItem item = api.getCacheItem("key");
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(40, item.progress);
        // isCached follows the flag, not the status: an entry that is QUEUED with its flag set
        // counts as cached.
        assertTrue(api.isCached("key"));
        assertTrue(api.hasItem("key"));
        // A new entry has an empty path.
        assertEquals("", api.getCachePath("key"));
        assertFalse(api.hasItem("other"));
        // An unknown key still returns an item with status READY, although hasItem reports false.
        assertEquals(CacheItem.Status.READY, api.getCacheItem("other").status);
    }
}
