/*
 * Downloads the items' files one by one in list order, then the first item's pack icon, so the
 * listener sees counts 1 to n+1 for n items. An empty list reaches details.get(0), whose exception
 * DownloadTask hands to onDownloadError.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads each item's file as folder/title.extension ("jpeg" written as "jpg") and the pack's
 * picture as folder/preview_image.png, counting the files as they are written.
 */
public class DownloadPackTask extends DownloadTask {
    private final List<StoreDetailModel> details;
    private final File folder;

    public DownloadPackTask(DownloadListener listener, List<StoreDetailModel> details, File folder) {
        super(listener);
        this.details = details;
        this.folder = folder;
    }

    @Override
    protected List<File> downloadAll() throws Exception {
        List<File> files = new ArrayList<>();
        for (StoreDetailModel item : details) {
            String[] parts = item.getFile().split("\\.");
            String extension = parts[parts.length - 1];
            if (extension.equalsIgnoreCase("jpeg")) {
                extension = "jpg";
            }
            files.add(download(item.getFile(), new File(folder, item.getTitle() + "." + extension)));
            publishProgress(files.size());
        }
        files.add(download(details.get(0).getPackIcon(), new File(folder, "preview_image.png")));
        publishProgress(files.size());
        return files;
    }
}
