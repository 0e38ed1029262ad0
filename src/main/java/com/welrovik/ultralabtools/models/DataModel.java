/*
 * Holds one photo as a plain bitmap or a native bitmap holder, together with its paths, chosen
 * filter and the result of saving it. Either save method writes the image as a full-quality JPEG
 * into the public Pictures folder on a background task. It then tags the EXIF Make field,
 * registers the file with the gallery and hands the Uri to listeners. Both save methods share one
 * listener queue and one saved Uri. The first call starts the work, calls made while it runs are
 * queued for the same result, and after a successful save later calls are answered at once with
 * the stored Uri.
 */
package com.welrovik.ultralabtools.models;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataModel {
    private String originalPath;
    private String cachedPath;
    private Bitmap photo;
    private FilterModel filter;
    private JniBitmapHolder bitmapHolder;
    private Uri saved;
    /**
     * Listeners waiting on the save in progress; non-empty from the moment a save starts until
     * onSaved answers it.
     */
    private List<OnCompleteListener<Uri>> onCompleteListeners = new ArrayList<>();

    public DataModel() {
    }

    public DataModel(Bitmap photo, String originalPath) {
        this.photo = photo;
        this.originalPath = originalPath;
    }

    public DataModel(String originalPath, String cachedPath, JniBitmapHolder bitmapHolder) {
        this.originalPath = originalPath;
        this.cachedPath = cachedPath;
        this.bitmapHolder = bitmapHolder;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setFilter(FilterModel filter) {
        this.filter = filter;
    }

    public FilterModel getFilter() {
        return filter;
    }

    public void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    public String getCachedPath() {
        // Falls back to the original path until a cached copy is set. A model built with a photo
        // and "/a.jpg" returns "/a.jpg" here.
        return cachedPath == null ? originalPath : cachedPath;
    }

    public JniBitmapHolder getBitmapHolder() {
        return bitmapHolder;
    }

    public void setPhotoToHolder(Bitmap photo) {
        // Builds a new native holder from the bitmap, replacing whatever holder was set before.
        this.bitmapHolder = new JniBitmapHolder(photo);
    }

    public void setBitmapHolder(JniBitmapHolder bitmapHolder) {
        this.bitmapHolder = bitmapHolder;
    }

    @Override
    public String toString() {
        // Only the original path is printed, so two models of the same file print alike.
        final StringBuilder sb = new StringBuilder("DataModel{");
        sb.append("originalPath='").append(originalPath).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void recycle() {
        // Nulling the field makes a second recycle do nothing and makes getPhoto return null
        // afterwards. The native holder is not touched here.
        if (photo != null) {
            photo.recycle();
            photo = null;
            Log.d("logd", "recycle: photo recycled!");
        }
        Runtime.getRuntime().gc();
    }

    public void saveFromBitmap(final String name, final ContentResolver contentResolver, final OnCompleteListener<Uri> listener) {
        // The queue is empty only when no save is running, so this branch either answers from the
        // stored Uri or starts a new save.
        if (onCompleteListeners.isEmpty()) {
            if (saved != null) {
                // The stored Uri is shared with saveFromHolder, so a file saved from either source
                // answers both methods, and the name passed here goes unused.
                listener.success(saved);
                return;
            }
            synchronized (onCompleteListeners) {
                onCompleteListeners.add(listener);
            }
            new AsyncTask<Void, Uri, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    Uri uri = null;
                    try {

                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // The name is used as given, so saving twice with the same name writes
                        // over the same file.
                        File file = new File(path.getAbsolutePath(), name);
                        // The stream closes even when compressing or the EXIF write throws.
                        try (OutputStream fOut = new FileOutputStream(file)) {
                            // If photo is null this throws, the catch below leaves uri null, and
                            // every queued listener receives null.
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, fOut);


                            // ExifInterface opens the written file by its path to add the Make
                            // tag.
                            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                            exif.setAttribute("Make", "PicFrame by SampleWorks");

                            exif.saveAttributes();


                            fOut.flush();
                        }
                        // The gallery entry is made only after the file is written and its stream
                        // closed.
                        uri = Utils.addImageToGallery(contentResolver, file.getAbsolutePath(), file.getName());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return uri;
                }

                @Override
                protected void onPostExecute(Uri uri) {
                    // onPostExecute runs on the main thread, so listeners are called there.
                    onSaved(uri);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A save is already running, so this listener waits for that result even if it asked
            // for another name.
            synchronized (onCompleteListeners) {
                onCompleteListeners.add(listener);
            }
        }
    }


    /**
     * Keeps a saved Uri for later calls and answers every queued listener; a failed save (null)
     * lets the next call try again.
     */
    private void onSaved(Uri uri) {
        saved = uri;
        synchronized (onCompleteListeners) {
            for (OnCompleteListener<Uri> l : onCompleteListeners) {
                l.success(uri);
            }
            onCompleteListeners.clear();
        }
    }

    /**
     * Follows the same flow as saveFromBitmap, but compresses the bitmap from the native holder.
     * The holder must be set, or the failure path delivers null.
     */
    public void saveFromHolder(final String name, final ContentResolver contentResolver, final OnCompleteListener<Uri> listener) {
        if (onCompleteListeners.isEmpty()) {
            if (saved != null) {
                listener.success(saved);
                return;
            }

            synchronized (onCompleteListeners) {
                onCompleteListeners.add(listener);
            }

            new AsyncTask<Void, Uri, Uri>() {
                @Override
                protected Uri doInBackground(Void... params) {
                    Uri uri = null;
                    try {

                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file = new File(path.getAbsolutePath(), name);
                        try (OutputStream fOut = new FileOutputStream(file)) {
                            bitmapHolder.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

                            exif.setAttribute("Make", "PicFrame by SampleWorks");

                            exif.saveAttributes();

                            fOut.flush();
                        }
                        uri = Utils.addImageToGallery(contentResolver, file.getAbsolutePath(), file.getName());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return uri;
                }

                @Override
                protected void onPostExecute(Uri uri) {
                    onSaved(uri);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            synchronized (onCompleteListeners) {
                onCompleteListeners.add(listener);
            }

        }
    }
}
