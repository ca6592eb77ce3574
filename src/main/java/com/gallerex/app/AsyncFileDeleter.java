/*
 * Deletes a batch of paths on the AsyncTask worker thread and hands one all-or-nothing result to
 * DeleteCallback.onFinished on the main thread through onPostExecute.
 */
package com.gallerex.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result back on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    /// called on the main thread once all files are handled
    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback; ///< receives the result

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /// returns true only when every path was deleted
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // The non-short-circuit &= still calls delete for every path after one fails; with no
        // paths at all the result stays true.
        for (String path : paths) deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
