/*
 * Turns a gif file into an mp4 in the public Pictures directory and returns the gallery Uri that
 * Utils.addVideoToGallery gives, or null on any failure. Frames are encoded at 15 per time unit,
 * and the whole frame sequence is repeated until it covers at least three seconds at 67 ms per
 * frame. On failure the partly written file is closed and deleted.
 */
package com.welrovik.gifstory.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.welrovik.gifstory.view.GifDrawableWrapper;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jcodec.scale.BitmapUtil;

public class ConvertToVideoTask extends BaseBackgroundTask<Uri> {
    private static final String TAG = "logd";

    private final Context context;
    private final String pathToGif;

    public ConvertToVideoTask(Context context, String pathToGif, OnCompleteListener onCompleteListener) {
        super(onCompleteListener);
        this.context = context;
        this.pathToGif = pathToGif;
    }

    private class SimpleEncoder extends SequenceEncoderWrapper {

        public SimpleEncoder(File out, int timescale) throws Throwable {
            super(out, timescale);
        }

        public void encodeImage(Bitmap bi) throws Throwable {
            // Converts the Android Bitmap into jcodec's picture form before handing it to the
            // encoder.
            encodeNativeFrame(BitmapUtil.fromBitmap(bi));
        }
    }

    public String getCurrentTimeStamp() {
        // Second-level resolution with dashes only, so the name is file-safe; two runs within the
        // same second produce the same file name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return dateFormat.format(new Date());
    }


    @Override
    protected Uri doInBackground(Uri... params) {
        File f = null;
        SimpleEncoder enc = null;
        try {
            String name = "Gifstory - " + getCurrentTimeStamp() + ".mp4";
            f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
            enc = new SimpleEncoder(f, 15);
            GifDrawableWrapper wrapper = new GifDrawableWrapper(pathToGif);
            final int DELAY = 67;
            final int TOTAL_TIME = 3000;

            // With 10 frames, one pass lasts 10 × 67 = 670 ms, 3000 / 670 = 4, and the loop below
            // runs 5 passes, giving 50 frames, about 3.35 s. At 45 frames or more, repeatCount is
            // 0 and one pass runs. With zero frames this division throws and the catch removes the
            // file.
            int totalTime = wrapper.getNumberOfFrames() * DELAY;
            int repeatCount = TOTAL_TIME / totalTime;


            // The <= adds one more pass than repeatCount, so the output covers at least three
            // seconds.
            for (int j = 0; j <= repeatCount; j++) {
                for (int i = 0; i < wrapper.getNumberOfFrames(); i++) {
                    Bitmap bi = wrapper.seekToFrameAndGet(i);
                    if (bi != null && !bi.isRecycled()) {
                        enc.encodeImage(bi);
                    }

                    // Each bitmap returned is recycled once it has been encoded or skipped.
                    if (bi != null) {
                        bi.recycle();
                    }
                }
            }

            // Finishing must happen before the file is registered with the gallery, so that the
            // registered file is complete.
            enc.finish();

            return Utils.addVideoToGallery(context.getContentResolver(), f.getAbsolutePath(), f.getName());
        } catch (Throwable e) {
            e.printStackTrace();
            // The unfinished video is closed and removed rather than left broken.
            if (enc != null) {
                enc.close();
                f.delete();
            }
        }
        return null;
    }


}
