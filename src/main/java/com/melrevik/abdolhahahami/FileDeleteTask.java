package com.melrevik.abdolhahahami;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the calling thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean isSuccessful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; false both when deletion failed and when no file was there.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean isSuccessful) {
        // Runs on the main thread with the result of doInBackground.
        callback.onComplete(isSuccessful.booleanValue());
    }
}
