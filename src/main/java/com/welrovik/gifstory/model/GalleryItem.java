package com.welrovik.gifstory.model;

import java.io.File;

/**
 * One saved GIF in the photo cache folder.
 */
public class GalleryItem {
    private final String filePath;

    public GalleryItem(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean delete() {
        return new File(filePath).delete();
    }
}
