package com.welrovik.ultralabtools.tasks;

import java.io.File;
import java.util.List;

/**
 * A download of several files: progress counts the files written, and a failure reaches the
 * listener's onDownloadError instead of success.
 */
abstract class DownloadTask extends BaseBackgroundTask<List<File>> {
    private final DownloadListener listener;
    private String error;

    DownloadTask(DownloadListener listener) {
        super(listener);
        this.listener = listener;
    }

    /**
     * Writes the files, calling publishProgress with the count after each one.
     */
    protected abstract List<File> downloadAll() throws Exception;

    @Override
    protected List<File> doInBackground(List<File>... params) {
        try {
            return downloadAll();
        } catch (Exception e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgressUpdate(values[0]);
    }

    @Override
    protected void onPostExecute(List<File> files) {
        if (files == null) {
            listener.onDownloadError(error);
        } else {
            super.onPostExecute(files);
        }
    }
}
