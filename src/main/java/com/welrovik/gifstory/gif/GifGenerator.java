/*
 * Builds an animated gif in memory from camera preview frames keyed by frame number, processing
 * the keys in ascending order. Each frame is converted from YUV to JPEG, decoded, and moved into a
 * JniBitmapHolder. There it is rotated by the frame's orientation and cropped by padding strips
 * scaled from screen height to frame height, optionally down to a centred square. It is then
 * scaled by scaleBitmapWithAspect(320) and added to AnimatedGifEncoder with a 67 ms delay.
 * Progress and errors are posted to the main thread through OnCompleteListenerWrapper,
 * cancellation is checked between steps, and a cancelled task hands null to the base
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
import com.welrovik.gifstory.model.FrameData;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class GifGenerator extends BaseBackgroundTask<GifModel> {
    private static final int DELAY = 67; //15 fps

    private OnCompleteListenerWrapper onCompleteListener;
    private Context context;
    private Map<Integer, FrameData> frames;
    private boolean crop;
    /**
     * Bound to the main looper, so progress and error callbacks run on the UI thread whichever
     * thread doInBackground uses.
     */
    private final Handler mainHandler;


    public GifGenerator(OnCompleteListenerWrapper onCompleteListener, Context context,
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
        try {
            gifModel = new GifModel();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();

            encoder.setDelay(DELAY);
            encoder.start(bos);

            // Copying the keys into a TreeSet sorts them, so frames are encoded in ascending frame
            // number whatever order the map iterates in.
            SortedSet<Integer> keys = new TreeSet<Integer>(frames.keySet());

            if (!isCancelled()) {

                for (Integer frameNumber : keys) {
                    FrameData data = frames.get(frameNumber);
                    // The per-frame try means a frame that fails is logged and skipped, and the
                    // gif is still finished from the remaining frames.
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
                            // A quarter turn (90 or 270) swaps width and height; 180 keeps them.
                            // Any other value leaves the frame unrotated.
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

                            // The dp paddings are measured against the screen, so they are scaled
                            // to the frame. With a frame height of 1280 on a 1920 px screen the
                            // factor is 0.667; at density 3, the 144 px top padding becomes 96 and
                            // the 288 px bottom padding becomes 192.
                            float scaleFactor = ((float) height / context.getResources().getDisplayMetrics().heightPixels);
                            int actualTopPadding = (int) (getTopPadding() * scaleFactor);
                            int actualBottomPadding = (int) (getBottomPadding() * scaleFactor);

                            if (crop) {
                                int locWidth = width;
                                int locHeight = height - actualTopPadding - actualBottomPadding;

                                // Example: width 720, height 1280, paddings 96 and 192 give
                                // locHeight 992. Since 720 < 992, p = 136 and rows 232 to 952 are
                                // kept, a 720 px square.
                                if (locWidth < locHeight) {
                                    //cut center
                                    int p = (int) ((locHeight - locWidth) * 0.5f);
                                    holder.cropBitmap(0, actualTopPadding + p, width, height - actualBottomPadding - p);
                                } else {
                                    // When the area between the paddings is at least as wide as it
                                    // is tall, only the padding strips are removed.
                                    holder.cropBitmap(0, actualTopPadding, width, height - actualBottomPadding);
                                }
                            } else {
                                holder.cropBitmap(0, actualTopPadding, width, height - actualBottomPadding);
                            }

                            holder.scaleBitmapWithAspect(320);
                            // The bitmap is recycled as soon as addFrame returns, so at most one
                            // processed frame is held at a time.
                            Bitmap bitmap = holder.getBitmapAndFree();
                            encoder.addFrame(bitmap);
                            bitmap.recycle();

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


                // The bytes are taken only after finish has completed the gif stream.
                encoder.finish();
                gifModel.setGif(bos.toByteArray());

                bos.flush();
                bos.close();
            } else {
                gifModel = null;
            }
        } catch (Throwable e) {
            // Errors outside the per-frame try post onError to the main thread, and the task
            // returns null.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCompleteListener.onError();
                }
            });
            gifModel = null;
        }

        return gifModel;

    }

    @Override
    protected void onPostExecute(GifModel gifModel) {
        // A cancelled task always passes null to the base, even if a model was fully built.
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
     * Compresses the whole YUV preview frame to a JPEG at quality 90 so that BitmapFactory can
     * decode it. YuvImage accepts only the NV21 and YUY2 formats.
     */
    private byte[] getNormalizeBytes(FrameData data) throws Throwable {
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
     * Adds progress and error callbacks to the completion listener; this task invokes both on the
     * main thread.
     */
    public interface OnCompleteListenerWrapper extends OnCompleteListener<GifModel> {
        public void onProgressUpdate(int progress);

        public void onError();
    }

}
