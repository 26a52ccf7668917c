package com.zenrira.song.yalila.remix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute in the background, then reports the result on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread whether the file was deleted.
     */
    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
