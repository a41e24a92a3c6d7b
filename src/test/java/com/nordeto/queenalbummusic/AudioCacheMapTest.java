/*
 * Checks the cache map on its own, without the service: merging two maps, what replacing a track's
 * path does to the old file, and saving to and loading from a file in the app's private files.
 * Maps whose deletions are not under test are built with null.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules of the audio cache's map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void mergeKeepsBothMapsEntriesAndTheOthersWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("both", CacheItem.Status.QUEUED);
        map.setFlag("mine", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("both", CacheItem.Status.DOWNLOADED);
        map.mergeFrom(other);
        // A key in both maps takes the other map's entry, while a key only in this map stays.
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("both"));
        assertTrue(map.isCached("mine"));
        other.setStatus("both", CacheItem.Status.ERROR);
        assertEquals("merged entries are copies", CacheItem.Status.DOWNLOADED, map.getStatus("both"));
    }

    @Test
    public void replacingAPathDeletesItsFileAndSaysSo() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + path + " " + done));
        File old = File.createTempFile("old", ".wav");
        map.setPath("key", old.getPath());
        // Setting the same path again is not a replacement, so nothing is deleted.
        map.setPath("key", old.getPath());
        assertTrue(deleted.isEmpty());
        map.setPath("key", "/new.wav");
        assertFalse(old.exists());
        // The callback receives the key, the old path and true once the old file is deleted.
        assertEquals("key " + old.getPath() + " true", deleted.get(0));
        // The previous path /new.wav names no file, so this replacement does not call the
        // callback.
        map.setPath("key", "/newer.wav");
        assertEquals("a missing file is not deleted", 1, deleted.size());
    }

    @Test
    public void fileKeepsEveryEntryAndRefusesOtherContent() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("key", "/track.wav");
        map.setStatus("key", CacheItem.Status.DOWNLOADED);
        map.setFlag("key", true);
        map.setProgress("key", 75);
        map.save(app, "cache");
        CacheItem item = AudioCacheMap.load(app, "cache").getItem("key");
        assertEquals("/track.wav", item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flag);
        assertEquals(75, item.progress);

        try (OutputStream out = app.openFileOutput("cache", Context.MODE_PRIVATE)) {
            // Valid JSON of the wrong shape must make load throw rather than return a partial map.
            out.write("{\"key\": 1}".getBytes());
        }
        assertThrows(IOException.class, () -> AudioCacheMap.load(app, "cache"));
    }
}
