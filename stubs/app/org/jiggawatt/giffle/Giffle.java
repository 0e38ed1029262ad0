/*
 * Replacement for Giffle (org.jiggawatt.giffle), a native GIF encoder that is not served: hands
 * the frames on to Glide's AnimatedGifEncoder and writes the file.
 */
package org.jiggawatt.giffle;

import android.graphics.Bitmap;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Giffle {

    /**
     * Writes every bitmap as one frame of width x height, each shown for delay milliseconds.
     */
    public boolean encode(String path, int width, int height, List<Bitmap> bitmaps, int delay) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.setDelay(delay);
            encoder.setSize(width, height);
            boolean ok = encoder.start(out);
            for (Bitmap bitmap : bitmaps) {
                ok &= encoder.addFrame(bitmap);
            }
            ok &= encoder.finish();
            out.close();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }
}
