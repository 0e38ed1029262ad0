/*
 * Replacement for JniBitmapHolder (com.jni.bitmap_operations), a native library that is not
 * served: holds a bitmap's pixels and rotates, crops and scales them in Java.
 */
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
    private int[] pixels;
    private int width;
    private int height;

    public JniBitmapHolder(Bitmap bitmap) {
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    public void rotateBitmapCw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swapSides(rotated);
    }

    public void rotateBitmapCcw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swapSides(rotated);
    }

    private void swapSides(int[] rotated) {
        pixels = rotated;
        int oldWidth = width;
        width = height;
        height = oldWidth;
    }

    public void rotateBitmap180() {
        int[] rotated = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            rotated[pixels.length - 1 - i] = pixels[i];
        }
        pixels = rotated;
    }

    /**
     * Keeps the columns left..right-1 and the rows top..bottom-1.
     */
    public void cropBitmap(int left, int top, int right, int bottom) {
        int newWidth = right - left;
        int newHeight = bottom - top;
        int[] cropped = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            System.arraycopy(pixels, (top + y) * width + left, cropped, y * newWidth, newWidth);
        }
        pixels = cropped;
        width = newWidth;
        height = newHeight;
    }

    /**
     * Scales to the given width, the height following the aspect ratio (nearest neighbour).
     */
    public void scaleBitmapWithAspect(int newWidth) {
        int newHeight = Math.max(1, Math.round(height * (float) newWidth / width));
        int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int sourceY = y * height / newHeight;
            for (int x = 0; x < newWidth; x++) {
                scaled[y * newWidth + x] = pixels[sourceY * width + x * width / newWidth];
            }
        }
        pixels = scaled;
        width = newWidth;
        height = newHeight;
    }

    public Bitmap getBitmap() {
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = getBitmap();
        pixels = null;
        width = 0;
        height = 0;
        return bitmap;
    }
}
