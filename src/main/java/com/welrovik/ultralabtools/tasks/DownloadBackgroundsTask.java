package com.welrovik.ultralabtools.tasks;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the server's background images into the folder, under their own file names.
 */
public class DownloadBackgroundsTask extends BaseBackgroundTask<List<File>> {
    private final DownloadListener listener;
    private final File folder;
    private String error;

    public DownloadBackgroundsTask(DownloadListener listener, File folder) {
        super(listener);
        this.listener = listener;
        this.folder = folder;
    }

    @Override
    protected List<File> doInBackground(List<File>... params) {
        List<File> files = new ArrayList<>();
        try {
            JSONArray backgrounds = getJsonArray("/backgrounds");
            for (int i = 0; i < backgrounds.length(); i++) {
                String url = backgrounds.getString(i);
                files.add(download(url, new File(folder, url.substring(url.lastIndexOf('/') + 1))));
                publishProgress(files.size());
            }
            return files;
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
