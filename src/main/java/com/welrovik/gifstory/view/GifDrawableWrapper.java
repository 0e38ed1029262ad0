/*
 * Decodes a GIF from any of the sources GifDrawable accepts, passing each one unchanged to the
 * matching superclass constructor. The only added behaviour is in draw: any Throwable thrown while
 * the superclass draws is swallowed. When that happens, the frame is left undrawn, and the error
 * does not propagate out of the hosting view's drawing pass.
 */
package com.welrovik.gifstory.view;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import pl.droidsonroids.gif.GifDrawable;

public class GifDrawableWrapper extends GifDrawable {
    public GifDrawableWrapper(@NonNull Resources res, @DrawableRes @RawRes int id) throws Resources.NotFoundException, IOException {
        super(res, id);
    }

    public GifDrawableWrapper(@NonNull AssetManager assets, @NonNull String assetName) throws IOException {
        super(assets, assetName);
    }

    public GifDrawableWrapper(@NonNull String filePath) throws IOException {
        super(filePath);
    }

    public GifDrawableWrapper(@NonNull File file) throws IOException {
        super(file);
    }

    public GifDrawableWrapper(@NonNull InputStream stream) throws IOException {
        super(stream);
    }

    public GifDrawableWrapper(@NonNull AssetFileDescriptor afd) throws IOException {
        super(afd);
    }

    public GifDrawableWrapper(@NonNull FileDescriptor fd) throws IOException {
        super(fd);
    }

    public GifDrawableWrapper(@NonNull byte[] bytes) throws IOException {
        super(bytes);
    }

    public GifDrawableWrapper(@NonNull ByteBuffer buffer) throws IOException {
        super(buffer);
    }

    public GifDrawableWrapper(@Nullable ContentResolver resolver, @NonNull Uri uri) throws IOException {
        super(resolver, uri);
    }

    /**
     * Catching Throwable rather than Exception also covers Errors raised by the superclass draw.
     */
    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
        } catch (Throwable e) {
            //ignore
        }
    }


}
