package com.welrovik.ultralabtools.tasks;

import java.io.File;
import java.util.List;

/**
 * Callback of a download: progress counts the files written so far, success gets the files.
 */
public interface DownloadListener extends OnCompleteListener<List<File>> {
    void onProgressUpdate(int progress);

    void onDownloadError(String reason);
}
