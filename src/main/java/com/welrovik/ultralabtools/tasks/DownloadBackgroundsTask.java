/*
 * Reads the server's /backgrounds list of URLs and writes each one into the folder in list order,
 * reporting the running count after each file; the first failed download stops the rest.
 */
package com.welrovik.ultralabtools.tasks;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the server's background images into the folder, under their own file names.
 */
public class DownloadBackgroundsTask extends DownloadTask {
    private final File folder;

    public DownloadBackgroundsTask(DownloadListener listener, File folder) {
        super(listener);
        this.folder = folder;
    }

    @Override
    protected List<File> downloadAll() throws Exception {
        List<File> files = new ArrayList<>();
        JSONArray backgrounds = getJsonArray("/backgrounds");
        for (int i = 0; i < backgrounds.length(); i++) {
            String url = backgrounds.getString(i);
            files.add(download(url, new File(folder, url.substring(url.lastIndexOf('/') + 1))));
            publishProgress(files.size());
        }
        return files;
    }
}
