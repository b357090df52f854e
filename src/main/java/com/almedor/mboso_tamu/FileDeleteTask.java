/*
 * Runs File.delete for the first path passed to execute on an AsyncTask background thread, then
 * hands the boolean to the callback on the main thread.
 */
package com.almedor.mboso_tamu;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread; a missing file counts as not deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        /** Called on the main thread. */
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
