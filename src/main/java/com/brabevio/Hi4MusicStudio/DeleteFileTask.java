package com.brabevio.Hi4MusicStudio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback whether it is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onFinished(boolean success);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // A file that is already absent counts as success too, so a missing path still reports
        // true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onFinished(success);
    }
}
