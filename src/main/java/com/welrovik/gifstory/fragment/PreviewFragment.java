/*
 * Shows one saved gallery GIF as a looping animation, with back, delete and share buttons. The
 * item comes from the shared transaction handler when the view is built. Its decoded drawable is
 * released again when the view is destroyed. Delete removes the item only after the handler's
 * dialog confirms it. Share opens the share screen in gallery mode.
 */
package com.welrovik.gifstory.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class PreviewFragment extends BaseAbstractFragment<TransactionHandler> implements View.OnClickListener{


    /**
     * Reports a screen view only when both the handler and its tracker exist. The screen is named
     * after the runtime class.
     */
    @Override
    protected void trackEvent() {
        if (transactionHandler != null && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + this.getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    private View back;
    private GalleryItem currentItem;
    private GifDrawable gifDrawable;
    private View trash;
    private View share;
    private ImageView imageView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preview;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        currentItem = transactionHandler.getCurrentItem();
        back = view.findViewById(R.id.back);
        trash = view.findViewById(R.id.trash);
        share = view.findViewById(R.id.share);
        imageView = (ImageView) view.findViewById(R.id.preview);
        back.setOnClickListener(this);
        trash.setOnClickListener(this);
        share.setOnClickListener(this);
        // If the file cannot be decoded, the error is only logged, the preview stays blank and the
        // buttons keep working.
        try {
            gifDrawable = new GifDrawable(currentItem.getFilePath());
            imageView.setImageDrawable(gifDrawable);
            // A loop count of 0 makes the drawable repeat without end.
            gifDrawable.setLoopCount(0);
            gifDrawable.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a decode that failed. Stopping and recycling frees the decoded
        // frames once the view goes away.
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.reset();
            gifDrawable.recycle();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.trash:
                transactionHandler.showDeleteDialog(new OnCompleteListener<Boolean>() {
                    @Override
                    public void success(Boolean confirmed) {
                        // Only a true answer deletes. The screen then closes so it does not keep
                        // showing a removed file.
                        if (confirmed) {
                            currentItem.delete();
                            onBackPressed();
                        }
                    }
                });
                break;
            case R.id.share:
                // ShareFragment reads this same key. True makes it use the handler's current
                // gallery item instead of the GIF being edited.
                Bundle bundle = new Bundle();
                bundle.putBoolean("bundle.from.gallery", true);
                transactionHandler.changeFragment(bundle, new ShareFragment());
                break;
        }
    }
}
