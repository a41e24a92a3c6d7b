/*
 * Holds one CacheItem per key behind the object's lock, and turns the whole map to and from JSON
 * text for the cache files. Readers get copies from getItem, so only the setters change stored
 * items, and each setter creates its key's entry on first use. setPath and setStatus update under
 * the lock, then leave it before they delete the replaced file or call a listener.
 */
package com.nordeto.queenalbummusic;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by key, the track URL. Its text form, one JSON object, is what the
 * cache files hold. The saver reads it on a worker thread, so every access is synchronized.
 */
final class AudioCacheMap {
    interface MapListener {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once into a local in setPath, so a concurrent change can't swap it between the null
     * check and the call.
     */
    MapListener listener;
    AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Creates and stores an empty entry for an unknown key. It takes no lock, so callers must hold
     * this map's lock or own a map no other thread sees yet, as fromText does.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Returns a copy, or a fresh empty item for an unknown key without adding it, so callers can't
     * change the map through the result.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives false, the default flag of an empty item.
     */
    synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /** Deletes the file of the path it replaces, if there is one, and tells the listener. */
    void setPath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.path;
            item.path = path;
        }
        // An empty old path, as new entries have, deletes nothing; nor does setting the same path
        // again. Example: old "/a.mp3" and new "/b.mp3", with /a.mp3 present, deletes /a.mp3 and
        // reports whether that worked.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            MapListener mapListener = listener;
            if (mapListener != null) {
                mapListener.onDelete(key, old, deleted);
            }
        }
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A new file in the cache directory, with the extension of the key's file name. */
    String generatePath(String key) {
        int dot = key.lastIndexOf('.');
        // Only a dot after the last slash counts: "/music/track.mp3" gives ".mp3", while a dotted
        // host with no dot in the last segment gives "".
        String extension = dot > key.lastIndexOf('/') ? key.substring(dot) : "";
        // A random UUID name, so two calls for the same key give different files.
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    /** Copies the other map's entries into this one; where both hold a key, the other's wins. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        // The two locks are taken one after the other, never together, so merges in both
        // directions at once can't deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized String toText() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Example: a downloaded entry becomes
            // {"status":"DOWNLOADED","path":...,"flag":true,"progress":...} under its key;
            // fromText reads the same four names back.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("path", item.path).put("flag", item.flag).put("progress", item.progress));
        }
        return json.toString();
    }

    /** Throws JSONException when the text is not a cache map. */
    static AudioCacheMap fromText(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // An unknown status name makes valueOf throw IllegalArgumentException, which load
            // turns into IOException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.path = entry.getString("path");
            item.flag = entry.getBoolean("flag");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    /** Reads the cache file from the app's private files. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The newline only restores line breaks, which JSON treats as whitespace.
                text.append(line).append('\n');
            }
        }
        try {
            return fromText(text.toString());
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not an audio cache file", e);
        }
    }

    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's old contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toText().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
