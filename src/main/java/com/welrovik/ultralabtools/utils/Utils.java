/*
 * Static helpers for bitmap decoding, screen units and adding saved media to the device gallery.
 * The three add methods differ only in the MediaStore collection and MIME type they pass to
 * addToGallery, which inserts a row and then copies the file's bytes into it.
 */
package com.welrovik.ultralabtools.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class Utils {

    private Utils() {
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Reads outWidth and outHeight, which an earlier decode must have filled. For 4000x3000
        // asked at 1000x750 the halves are 2000x1500; the loop doubles to 2, then to 4, then stops
        // since 1500/4 is below 750, and 4 decodes at 1000x750.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the request on both sides keeps 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by the display density, e.g. 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Uri addImageToGallery(ContentResolver resolver, String path, String name) {
        return addToGallery(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", path, name);
    }

    public static Uri addGifToGallery(ContentResolver resolver, String path, String name) {
        return addToGallery(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/gif", path, name);
    }

    public static Uri addVideoToGallery(ContentResolver resolver, String path, String name) {
        return addToGallery(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", path, name);
    }

    /**
     * Adds a row for the file in Pictures and writes the file's bytes through the resolver. Null
     * when either step fails.
     */
    private static Uri addToGallery(ContentResolver resolver, Uri collection, String mimeType, String path, String name) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // RELATIVE_PATH puts the file under Pictures for every collection used here, videos
            // included.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            // insert creates the row and returns its Uri; null means the provider refused, and
            // nothing is written.
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                return null;
            }
            InputStream in = new FileInputStream(new File(path));
            OutputStream out = resolver.openOutputStream(uri);
            // Copies in 8 KiB chunks so a large video need not fit in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
