/*
 * Holds an album playlist and moves it between memory, a JSON file and step-by-step construction.
 * PlaylistStore wraps one load or save with a state that another thread can set to CANCELLED, and
 * every later step checks that state, so a cancelled store never moves on. PlaylistExpander is
 * itself a playlist whose track arrays grow by concatenation, and build copies its fields into a
 * plain Playlist that shares the arrays current at that moment. toJson and fromJson use the same
 * keys, so a saved playlist reads back with the same fields, nulls included.
 */
package com.nordeto.queenalbummusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An album's playlist: its metadata and its tracks. The four track lists have the same length and
 * order, so track i is files[i], titles[i], descriptions[i] and trackTypes[i]. The arrays are never
 * changed once a playlist holds them.
 */
class Playlist {
    /**
     * The only field fixed at construction; fromJson requires it, so a playlist saved with a null
     * id fails to load.
     */
    final String id;
    String name;
    String description;
    String artist;
    String album;
    String genre;
    String author;
    String version;
    String created;
    String baseUrl;
    String coverUrl;
    /**
     * These start empty rather than null, so concat and toJson work on a playlist that never got
     * tracks.
     */
    String[] files = {};
    String[] titles = {};
    String[] descriptions = {};
    String[] trackTypes = {};

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The track arrays are shared with other, not copied; a later addTracks on an expander
     * replaces its references and leaves a playlist built earlier unchanged.
     */
    private Playlist(Playlist other) {
        this(other.id, other.name);
        description = other.description;
        artist = other.artist;
        album = other.album;
        genre = other.genre;
        author = other.author;
        version = other.version;
        created = other.created;
        baseUrl = other.baseUrl;
        coverUrl = other.coverUrl;
        files = other.files;
        titles = other.titles;
        descriptions = other.descriptions;
        trackTypes = other.trackTypes;
    }

    /**
     * put with a null value leaves the key out, and fromJson's optString(key, null) turns the
     * missing key back into null. The four track arrays are always written, even when empty,
     * because fromJson demands all four.
     */
    private JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("artist", artist).put("album", album).put("genre", genre).put("author", author)
                .put("version", version).put("created", created).put("baseUrl", baseUrl)
                .put("coverUrl", coverUrl)
                .put("files", new JSONArray(Arrays.asList(files)))
                .put("titles", new JSONArray(Arrays.asList(titles)))
                .put("descriptions", new JSONArray(Arrays.asList(descriptions)))
                .put("trackTypes", new JSONArray(Arrays.asList(trackTypes)));
    }

    /**
     * getString on id and getJSONArray on the track keys throw when a key is absent, which load
     * turns into FAILED; every other field may be missing.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
        playlist.description = json.optString("description", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.genre = json.optString("genre", null);
        playlist.author = json.optString("author", null);
        playlist.version = json.optString("version", null);
        playlist.created = json.optString("created", null);
        playlist.baseUrl = json.optString("baseUrl", null);
        playlist.coverUrl = json.optString("coverUrl", null);
        playlist.files = strings(json.getJSONArray("files"));
        playlist.titles = strings(json.getJSONArray("titles"));
        playlist.descriptions = strings(json.getJSONArray("descriptions"));
        playlist.trackTypes = strings(json.getJSONArray("trackTypes"));
        return playlist;
    }

    /**
     * Copies element by element into an array of the same length; an element that can't be read
     * throws JSONException and fails the whole playlist.
     */
    private static String[] strings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The file holds
     * one JSON object: the time it was saved and the playlist.
     */
    static final class PlaylistStore {
        /**
         * A store starts PENDING, passes through RUNNING and ends DONE or FAILED; once CANCELLED
         * is set, no later move takes effect.
         */
        enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The managers set CANCELLED from the main thread while a load runs on their worker. */
        volatile StoreState state = StoreState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read; content that is not a playlist leaves the state FAILED instead.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before it starts returns at once without opening the file, so
            // toPlaylist still returns whatever playlist the store already held.
            if (!moveTo(StoreState.RUNNING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Cancellation is checked before each line, so a cancel stops reading within one
                // line; readLine drops line endings, so each line gets back a '\n'.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            }
            // A cancel during reading returns without parsing, leaving timestamp and playlist as
            // they were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp is set before the playlist is parsed, so a file with a valid timestamp
                // but a bad playlist still updates timestamp while the state ends FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // If a cancel arrives just after parsing, moveTo keeps CANCELLED even though
                // playlist is already set.
                moveTo(StoreState.DONE);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
            }
        }

        /** Returns the playlist that was loaded, or the one given to be saved. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * The saved time comes from System.currentTimeMillis() at the moment of writing, and load
         * later reads it back into timestamp.
         */
        void save(Context context, String filename) throws IOException {
            moveTo(StoreState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                moveTo(StoreState.DONE);
            } catch (JSONException e) {
                moveTo(StoreState.FAILED);
                // The JSON failure is wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** A cancelled store stays cancelled. */
        private boolean moveTo(StoreState next) {
            // Returning false lets load stop its work once it sees the store is cancelled.
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        boolean isPending() {
            return state == StoreState.PENDING;
        }

        boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }

    /**
     * Builds a new playlist from the metadata and tracks set on it and the tracks added to it.
     */
    static final class PlaylistExpander extends Playlist {
        /**
         * The expander keeps its own state, using PlaylistStore's enum; none of its code ever sets
         * FAILED.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Appends the tracks to new arrays, so arrays that a playlist holds stay as they are. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The first addTracks marks the expander RUNNING; a cancelled expander stays CANCELLED
            // but still takes the tracks.
            if (isPending()) {
                state = PlaylistStore.StoreState.RUNNING;
            }
            // Each of the four arrays grows by the same call, so callers must pass four arrays of
            // equal length to keep track i aligned across them.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Example: first {a, b} and second {c} give a new array {a, b, c} of length 3, and neither
         * input is changed.
         */
        private static String[] concat(String[] first, String[] second) {
            String[] both = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }

        /**
         * build marks the expander DONE unless it is cancelled, and returns a copy; it can be
         * called again after more tracks are added.
         */
        Playlist build() {
            if (!isCancelled()) {
                state = PlaylistStore.StoreState.DONE;
            }
            return new Playlist(this);
        }

        void cancel() {
            state = PlaylistStore.StoreState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }
    }
}
