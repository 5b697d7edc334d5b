/*
 * Runs as an AsyncTask: doInBackground checks each given path, and onPostExecute passes the
 * combined result to the callback or drops it when the callback is null.
 */
package com.renmelin.maneledemanele;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // delete() also fails for a file that is already absent, so absence counts as success;
            // with no paths the result stays true, and any file that remains makes it false.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onDeleted(success);
        }
    }
}
