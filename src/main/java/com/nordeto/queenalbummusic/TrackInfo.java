/*
 * Reads a track file's tags through MediaMetadataRetriever and builds a summary from its duration
 * and bitrate. read keeps the retriever for one file, closes it whatever happens, and turns any
 * runtime failure, an unparseable number included, into IOException.
 */
package com.nordeto.queenalbummusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Locale;

/**
 * The tags of a cached track file, and a one-line summary of the recording. A missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String summary;

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        StringBuilder text = new StringBuilder();
        // Duration is in milliseconds: 185400 gives 185 seconds, shown as 3:05 with the seconds
        // padded to two digits; Locale.US keeps the digits ASCII.
        if (duration != null) {
            long seconds = Long.parseLong(duration) / 1000;
            text.append(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
        // Bitrate is in bits per second: 128000 gives 128 kbps, and the comma is added only after
        // a duration, giving "3:05, 128 kbps".
        if (bitrate != null) {
            text.append(text.length() > 0 ? ", " : "").append(Long.parseLong(bitrate) / 1000).append(" kbps");
        }
        summary = text.toString();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    /** Returns null when the file has no tags; throws IOException when it can't be read. */
    static TrackInfo read(String path) throws IOException {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo(retriever);
            // Only the four tags decide; a file with a duration but no tags still returns null.
            boolean tagged = !(info.artist + info.album + info.year + info.genre).isEmpty();
            return tagged ? info : null;
        } catch (RuntimeException e) {
            throw new IOException("Unable to read " + path, e);
        }
    }
}
