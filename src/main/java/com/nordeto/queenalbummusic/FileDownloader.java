/*
 * Handles requests one after another on IntentService's worker thread, so a download holds up
 * those queued after it. A CANCEL is seen twice. First, onStartCommand on the main thread adds its
 * URL to the cancelled set at once, so a running or queued download of that URL stops. Then the
 * same intent waits its turn in the queue and removes the URL when handled.
 */
package com.nordeto.queenalbummusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, and reports through
 * local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.nordeto.queenalbummusic.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.nordeto.queenalbummusic.extra.";

    /** URLs whose downloads are cancelled; CANCEL adds one on the main thread. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Added before super queues the intent, so it works even while the worker is busy with
            // that very download.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled.
            cancelled.remove(from);
            return;
        }
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Every handled download gets DOWNLOADING first, before the connection opens.
        broadcaster.sendBroadcast(reply(intent, "DOWNLOADING"));
        try {
            if (download(intent, from, to)) {
                broadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
            } else {
                // A cancelled or failed download leaves no partial file behind.
                to.delete();
                broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
            }
        } catch (IOException e) {
            to.delete();
            // ERROR_MESSAGE carries the exception's text, which may be null.
            broadcaster.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Returns false when the download was cancelled. */
    private boolean download(Intent request, String from, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any response code other than 200 ends as ERROR, with that code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unable to download " + from + ": HTTP " + connection.getResponseCode());
            }
            // Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg"; a missing
            // header gives the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unable to download " + from + ": it is " + type);
            }
            // -1 when the server sends no length, and that -1 is what TOTAL_BYTES then carries.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                // read returns -1 at the end of the stream and 0 only for an empty buffer, so > 0
                // ends the loop just at the end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each chunk is written, so a cancelled download stops within
                    // one read.
                    if (cancelled.contains(from)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per chunk, with the running byte count: after chunks
                    // of 16384 and 900 bytes, PROGRESS_BYTES is 16384, then 17284.
                    broadcaster.sendBroadcast(reply(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked once more, so a cancel that lands after the last chunk still counts.
            return !cancelled.contains(from);
        } finally {
            // Runs on every exit, including the early false and thrown errors.
            connection.disconnect();
        }
    }

    /** A broadcast with the request's extras, so receivers get its URL, path and autoplay. */
    private static Intent reply(Intent request, String name) {
        Intent reply = new Intent(PREFIX + "broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply.putExtras(request);
    }
}
