/*
 * Serves as the base for fragments whose host activity implements a BaseTransactionHandler
 * subtype. On attach the host is cast to T and kept as transactionHandler; clearCache,
 * onBackPressed and the permission and connectivity checks all forward to it. These calls
 * therefore depend on onAttach having run. Each resume, pause and view teardown asks the host to
 * clear its cache and then requests garbage collection. The class also offers a lazily built
 * progress dialog and Glide-based bitmap loading, downscaled to a maximum edge.
 */
package com.welrovik.ultralabtools.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

public abstract class BaseAbstractFragment<T extends BaseTransactionHandler> extends Fragment implements BaseConstants {
    protected View view;
    /**
     * Set in onAttach and never cleared in onDetach, so it still refers to the old host after
     * detaching.
     */
    protected T transactionHandler;
    private AlertDialog progressDialog;
    /**
     * True between onAttach and onDetach; subclasses can check it before touching the host from
     * async callbacks.
     */
    protected boolean isAttached;
    protected String TAG = "logd";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackEvent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Inflating with a null parent means the root's XML layout params are not resolved
            // against the container. If inflation throws, the fragment pops itself off the back
            // stack and returns whatever view holds, which may be null.
            view = inflater.inflate(getLayoutId(), null);
        } catch (Exception e) {
            getFragmentManager().popBackStack();
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BaseTransactionHandler, or this cast throws. Both
        // onAttach overloads set the same state, so either call path leaves the fragment ready.
        transactionHandler = (T) activity;
        isAttached = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        transactionHandler = (T) context;
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same clear-and-collect step runs in onResume, onPause and onDestroyView.
        clearCache();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        clearCache();
        Runtime.getRuntime().gc();
    }

    private void clearCache() {
        transactionHandler.clearCache();
    }

    /**
     * On the first call the dialog is built, and it is shown only if showProgress is true. Later
     * calls just show or cancel that same instance. Because it is not cancelable, only a later
     * call with false closes it.
     */
    public void showProgress(boolean showProgress) {
        if (progressDialog != null) {
            if (showProgress) {
                progressDialog.show();
            } else {
                progressDialog.cancel();
            }
        } else {
            progressDialog = new AlertDialog.Builder(getActivity())
                    .setView(com.welrovik.ultralabtools.R.layout.progress_view)
                    .setCancelable(false)
                    .create();
            if (showProgress) {
                progressDialog.show();
            }
        }
    }

    protected void getImage(final String filePath, final OnCompleteListener<Bitmap> listener) {
        // -1 falls into the maxSize <= 0 branch below, which sets the 1536 default.
        getImage(filePath, listener, -1);
    }

    protected void getImageHolder(final String filePath, final OnCompleteListener<JniBitmapHolder> listener, int maxSize) {
        getImage(filePath, new OnCompleteListener<Bitmap>() {
            @Override
            public void success(Bitmap result) {
                // The source bitmap is recycled right after the holder is built, so the listener
                // receives only the holder.
                final JniBitmapHolder holder = new JniBitmapHolder(result);
                if (result != null) {
                    result.recycle();
                }
                listener.success(holder);
            }
        }, maxSize);
    }

    protected void getImage(final String filePath, final OnCompleteListener<Bitmap> listener, int maxSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled in, and no pixels are
        // decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (maxSize <= 0) {
            maxSize = 1536;
        }
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        // The target size is the real size divided by the sample size. For example, a 4000x3000
        // file with a sample size of 2 asks Glide for 2000x1500.
        final int sampleSize = Utils.calculateInSampleSize(options, maxSize, maxSize);
        float width = (float) imageWidth / (float) sampleSize;
        float height = (float) imageHeight / (float) sampleSize;
        if (width == 0 || height == 0) {
            // Unknown bounds: let Glide load the original size
            width = height = Integer.MIN_VALUE;
        }
        // Both disk and memory caches are bypassed, so each call decodes the file again. Only
        // onResourceReady is forwarded; if the load fails, the listener is never called.
        Glide.with(this)
                .load(filePath)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new SimpleTarget<Bitmap>((int) width, (int) height) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        listener.success(resource);
                    }
                });
    }

    @Nullable
    @Override
    public View getView() {
        // Returns the field inflated in onCreateView; subclasses use it directly as this.view.
        return view;
    }

    protected abstract int getLayoutId();

    protected abstract void trackEvent();

    /**
     * Back navigation, like the permission and connectivity checks below, is left entirely to the
     * host handler.
     */
    public void onBackPressed() {
        transactionHandler.goBack();
    }

    public boolean hasCameraPermission() {
        return transactionHandler.hasCameraPermission();
    }

    public boolean hasInternetPermission() {
        return transactionHandler.hasInternetPermission();
    }

    public boolean hasReadWritePermission() {
        return transactionHandler.hasReadWritePermission();
    }

    public boolean hasInternetConnection() {
        return transactionHandler.hasInternetConnection();
    }

}
