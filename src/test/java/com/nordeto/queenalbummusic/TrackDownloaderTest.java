/*
 * Starts a loopback TrackServer and a Host before each test, then takes the AudioCacheApi out of
 * the binder that AudioCacheService returns. download() starts a TrackDownloader whose listener
 * records each outcome as a string: "url at path" on success and "code message" on error. A test
 * can therefore compare the whole sequence of outcomes at once. host.settle() runs the work the
 * downloads queue until their listeners have fired.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The outcomes of a track download request, through the bound audio cache. */
@RunWith(RobolectricTestRunner.class)
public class TrackDownloaderTest {
    private final List<String> outcomes = new ArrayList<>();
    private TrackServer server;
    private Host host;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new TrackServer();
        host = new Host();
        // Calls onBind directly on the cached service instance; the cast is unchecked because
        // ServiceBinder's type argument is not kept at run time.
        api = ((ServiceBinder<AudioCacheApi>) host.service(AudioCacheService.class)
                .onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // Stops the server so its port and thread do not outlast the test.
        server.close();
    }

    private void download(String url, AudioCacheApi cache) {
        new TrackDownloader(host.app, url, new TrackDownloader.DownloadListener() {
            @Override
            public void onLoaded(LoadedTrack track) {
                outcomes.add(track.url + " at " + track.path);
            }

            @Override
            public void onError(String message, int code) {
                outcomes.add(code + " " + message);
            }
        }).start(cache);
    }

    @Test
    public void eachRequestGetsItsOwnTrackAndACachedOneAtOnce() {
        String first = server.url("471013_1.wav");
        String second = server.url("471013_2.wav");
        download(first, api);
        download(second, api);
        // Both requests are queued before settle, and the outcomes come back in request order,
        // each with its own url and cache path.
        host.settle();
        List<String> loaded = Arrays.asList(first + " at " + api.getCachePath(first), second + " at " + api.getCachePath(second));
        assertEquals(loaded, outcomes);
        outcomes.clear();
        download(first, api);
        host.settle();
        // A repeated request for the cached url gives the same loaded outcome as the first
        // download.
        assertEquals(loaded.subList(0, 1), outcomes);
    }

    @Test
    public void failedDownloadGivesTheCachesMessageAndAnUnstartedOneItsUrl() {
        String missing = server.url("missing.wav");
        download(missing, api);
        host.settle();
        // The server answers 404 for an unknown name, and the cache's message arrives with code
        // -1.
        assertEquals(Arrays.asList("-1 Unable to download " + missing + ": HTTP 404"), outcomes);
        outcomes.clear();
        // Without a cache, the downloader reports -3 with only the url during start(), with no
        // settle needed.
        download(missing, null);
        assertEquals(Arrays.asList("-3 " + missing), outcomes);
    }
}
