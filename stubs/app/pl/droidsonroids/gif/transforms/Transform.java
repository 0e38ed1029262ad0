/*
 * Replacement for android-gif-drawable (pl.droidsonroids.gif), whose decoder is a native library
 * that cannot load under Robolectric: a hook that draws each frame in place of the drawable.
 */
package pl.droidsonroids.gif.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface Transform {
    void onBoundsChange(Rect bounds);

    void onDraw(Canvas canvas, Paint paint, Bitmap buffer);
}
