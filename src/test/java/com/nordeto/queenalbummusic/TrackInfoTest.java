/*
 * Feeds ShadowMediaMetadataRetriever metadata for each path and checks what TrackInfo.read makes
 * of it. Tags are copied, and a missing tag reads as an empty string. The summary joins duration
 * and bitrate. A file with only a duration gives null, and an exception from the retriever comes
 * out as an IOException.
 */
package com.nordeto.queenalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Reading a cached file's info; the host's retriever returns the metadata a test gives it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Test
    public void tagsAndASummaryOfTheRecording() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/t.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/t.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/t.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
        ShadowMediaMetadataRetriever.addMetadata("/t.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "185400");
        ShadowMediaMetadataRetriever.addMetadata("/t.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        TrackInfo info = TrackInfo.read("/t.wav");
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1975", info.year);
        assertEquals("", info.genre);
        // 185400 ms is 185 seconds, shown as 3:05, and 128000 bits per second is shown as 128
        // kbps.
        assertEquals("3:05, 128 kbps", info.summary);
    }

    @Test
    public void fileWithoutTagsHasNoInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/plain.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // A duration alone is not a tag, so read returns null.
        assertNull(TrackInfo.read("/plain.wav"));
    }

    @Test
    public void unreadableFileThrows() {
        // Makes setting this path as the data source throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.wav"), new IllegalArgumentException());
        assertThrows(IOException.class, () -> TrackInfo.read("/bad.wav"));
    }
}
