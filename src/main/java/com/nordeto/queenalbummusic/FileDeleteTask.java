/*
 * Runs its deletions on AsyncTask's background thread and hands one combined result to the
 * callback on the main thread.
 */
package com.nordeto.queenalbummusic;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= doesn't short-circuit, so every path is tried after a failure; no paths gives
            // true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
