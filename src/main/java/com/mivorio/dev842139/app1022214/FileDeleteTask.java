/*
 * An AsyncTask that takes the paths as its execute arguments, deletes each on a background thread
 * and hands one combined result to the callback on the main thread.
 */
package com.mivorio.dev842139.app1022214;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failing path makes the whole result false, but the loop still tries the rest; with
        // no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed: the files are still deleted and the result is dropped.
        if (callback != null) callback.onDeleted(success);
    }
}
