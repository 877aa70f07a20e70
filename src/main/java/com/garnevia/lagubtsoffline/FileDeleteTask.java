package com.garnevia.lagubtsoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and hands the result to the callback on the main
 * thread: true when every path was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean isDeleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return Boolean.valueOf(deleted);
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onResult(deleted.booleanValue());
    }
}
