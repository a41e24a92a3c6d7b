/*
 * Builds each row's URL when the row is made, so a later change to the track server preference
 * only reaches rows made after it.
 */
package com.nordeto.queenalbummusic;

import android.content.Context;
import android.preference.PreferenceManager;

import java.net.URI;

/** One row of an album screen: a track's title, description and URL on the track server. */
final class AudioItem {
    /** The preference that names the track server; its default is R.string.track_server_default. */
    static final String TRACK_SERVER = "track_server";

    final String title;
    final String description;
    final String path;

    AudioItem(Context context, String file, String title, String description) {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(TRACK_SERVER, context.getString(R.string.track_server_default));
        this.title = title;
        this.description = description;
        // Standard URI resolution: server path /music/ with file a.mp3 gives /music/a.mp3, but
        // /music gives /a.mp3.
        this.path = URI.create(server).resolve(file).toString();
    }
}
