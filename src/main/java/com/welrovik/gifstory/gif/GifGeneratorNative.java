/*
 * Builds an animated gif from camera preview frames keyed by frame number, in ascending key order,
 * and returns the gif's bytes in a GifModel. Each frame is converted from YUV to JPEG, decoded,
 * and rotated by its orientation in a JniBitmapHolder. It is cropped by fixed top and bottom pixel
 * strips, optionally down to a centred square, then scaled. Every processed bitmap is collected in
 * one list and written by Giffle to a fixed cache file. That file is then read back into memory.
 * Progress and errors are posted to the main thread, and a cancelled task hands null to the base
 * onPostExecute.
 */
package com.welrovik.gifstory.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.gifstory.app.GifstoryApp;
import com.welrovik.gifstory.model.FrameData;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jiggawatt.giffle.Giffle;

//encodes the GIF with the native Giffle library
public class GifGeneratorNative extends BaseBackgroundTask<GifModel> {
    private static final int DELAY = 67; //ms //15 fps

    private OnCompleteListenerWrapper onCompleteListener;
    private Context context;
    private Map<Integer, FrameData> frames;
    private boolean crop;
    /**
     * Main-looper handler, so listener callbacks run on the UI thread.
     */
    private final Handler mainHandler;


    public GifGeneratorNative(OnCompleteListenerWrapper onCompleteListener, Context context,
                              Map<Integer, FrameData> dataMap, boolean crop) {
        super(onCompleteListener);
        this.onCompleteListener = onCompleteListener;
        this.context = context;
        this.frames = dataMap;
        this.crop = crop;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected GifModel doInBackground(final GifModel... gifModelArgs) {
        GifModel gifModel = null;
        // Every processed frame stays in this list until Giffle has encoded them, so memory grows
        // with the frame count.
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        try {
            gifModel = new GifModel();

            // The file name is fixed, so each run reuses the same file. Deleting it first means
            // the bytes read back come only from this run's encoder.
            final String path = GifstoryApp.getPhotoCacheDirectory().getAbsolutePath() + "/work_gif.gif";

            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }

            // The TreeSet sorts the frame numbers, so frames are added in ascending order whatever
            // the map's iteration order.
            SortedSet<Integer> keys = new TreeSet<Integer>(frames.keySet());

            if (!isCancelled()) {

                for (Integer frameNumber : keys) {
                    FrameData data = frames.get(frameNumber);
                    // A frame that throws is logged and skipped, and the remaining frames are
                    // still encoded.
                    try {
                        byte[] bytes = getNormalizeBytes(data);
                        if (isCancelled()) {
                            return null;
                        }
                        Bitmap bitmapSrc = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmapSrc != null) {
                            JniBitmapHolder holder = new JniBitmapHolder(bitmapSrc);
                            // The size is read before recycle, because the source bitmap cannot be
                            // used afterwards.
                            int originalWidth = bitmapSrc.getWidth();
                            int originalHeight = bitmapSrc.getHeight();

                            bitmapSrc.recycle();
                            Runtime.getRuntime().gc();

                            int orientation = data.getOrientation();
                            int width = originalWidth;
                            int height = originalHeight;
                            // A quarter turn (90 or 270) swaps width and height; 180 and any other
                            // value keep them, and values other than 90, 180 and 270 leave the
                            // frame unrotated.
                            switch (orientation) {
                                case 90:
                                    width = originalHeight;
                                    height = originalWidth;
                                    holder.rotateBitmapCw90();
                                    break;
                                case 180:
                                    holder.rotateBitmap180();
                                    break;
                                case 270:
                                    width = originalHeight;
                                    height = originalWidth;
                                    holder.rotateBitmapCcw90();
                                    break;
                                case 0:
                                default:
                                    break;
                            }


                            // The paddings are used as raw pixels here, not scaled to the frame
                            // height, so at density 3 the same 144 and 288 px are cut from every
                            // frame whatever its size.
                            int actualTopPadding = getTopPadding();

                            int actualBottomPadding = getBottomPadding();

                            if (crop) {
                                int locWidth = width;
                                int locHeight = height - actualTopPadding - actualBottomPadding;

                                // Example: a 720×1280 frame gives locHeight 1280 − 144 − 288 =
                                // 848. Since 720 < 848, p = 64 and rows 208 to 928 are kept, a 720
                                // px square.
                                if (locWidth < locHeight) {
                                    //cut center
                                    int p = (int) ((locHeight - locWidth) * 0.5f);
                                    holder.cropBitmap(0, actualTopPadding + p, width, height - actualBottomPadding - p);
                                } else {
                                    holder.cropBitmap(0, actualTopPadding, width, height - actualBottomPadding);
                                }
                            } else {
                                holder.cropBitmap(0, actualTopPadding, width, height - actualBottomPadding);
                            }

                            holder.scaleBitmapWithAspect(320);
                            // getBitmapAndFree hands back a Java bitmap and releases the holder's
                            // copy; the bitmap itself is kept in the list for encoding.
                            Bitmap bitmap = holder.getBitmapAndFree();
                            bitmaps.add(bitmap);

                            // Reports the frame number (the map key), not a count or a percentage.
                            updateProgress(frameNumber);
                            if (isCancelled()) {
                                return null;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }

                Giffle giffle = new Giffle();
                // The output size comes from the first bitmap. If every frame was skipped, the
                // list is empty, get(0) throws, and the outer catch posts onError and returns
                // null.
                boolean success = giffle.encode(path, bitmaps.get(0).getWidth(), bitmaps.get(0).getHeight(), bitmaps, DELAY);
                // A failed encode ends in the outer catch, which calls onError.
                if (!success) {
                    throw new IOException("Giffle could not encode the frames");
                }
                byte[] bytes = getBytes(path);
                // An unreadable output file is reported through onError and null is returned.
                if (bytes == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onCompleteListener.onError();
                        }
                    });
                    return null;
                }
                gifModel.setGif(bytes);
            } else {
                gifModel = null;
            }
        } catch (Throwable e) {
            // Errors outside the per-frame try, including a failed encode, post onError to the
            // main thread and return null.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCompleteListener.onError();
                }
            });
            return null;

        }

        return gifModel;

    }

    @Override
    protected void onPostExecute(GifModel gifModel) {
        // A cancelled task always passes null to the base, even if a model was built.
        super.onPostExecute(isCancelled() ? null : gifModel);
    }

    private void updateProgress(final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCompleteListener != null) {
                    onCompleteListener.onProgressUpdate(progress);
                }
            }
        });
    }

    /**
     * Sizes the array from file.length() and reads into it once. Any throwable, such as
     * FileNotFoundException for a missing file, yields null.
     */
    private byte[] getBytes(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            return bytes;

        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Compresses the whole YUV preview frame to a JPEG at quality 90 so that BitmapFactory can
     * decode it. YuvImage accepts only the NV21 and YUY2 formats.
     */
    private byte[] getNormalizeBytes(FrameData data) throws IOException {
        byte[] bytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(data.getBytes(), data.getFormat(), data.getWidth(), data.getHeight(), null);
        image.compressToJpeg(new Rect(0, 0, data.getWidth(), data.getHeight()), 90, out);
        bytes = out.toByteArray();
        out.flush();
        out.close();
        return bytes;
    }

    private int getTopPadding() {
        // 48 dp on top and 96 dp at the bottom, converted to pixels by Utils.dpToPx.
        return (int) Utils.dpToPx(48, context);
    }

    private int getBottomPadding() {
        return (int) Utils.dpToPx(96, context);
    }

    private Bitmap scale(Bitmap b) {
        float aspectRatio = b.getWidth() / (float) b.getHeight();
        final float width = 320;
        int height = Math.round(width / aspectRatio);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) width, height, false);
        if (b != scaledBitmap) {
            if (b != null) {
                b.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * Adds progress and error callbacks to the completion listener; this task posts both to the
     * main thread.
     */
    public interface OnCompleteListenerWrapper extends OnCompleteListener<GifModel> {
        public void onProgressUpdate(int progress);

        public void onError();
    }

}
