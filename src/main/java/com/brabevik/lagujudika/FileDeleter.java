/*
 * As an AsyncTask, doInBackground runs on a worker and onPostExecute hands the combined result to
 * the callback on the main thread.
 */
package com.brabevik.lagujudika;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it whether every one was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; with no
            // paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
