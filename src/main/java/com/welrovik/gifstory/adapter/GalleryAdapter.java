/*
 * Shows the saved GIFs in a two-column grid, each cell loading its file with Glide, and offers a
 * time gate that callers check before acting on a tap.
 */
package com.welrovik.gifstory.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.fragment.TransactionHandler;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;

import java.io.File;

/**
 * Grid of the saved GIFs, two to a row.
 */
public class GalleryAdapter extends BaseAbstractAdapter<GalleryItem> {
    /**
     * Taps closer together than this open only one screen.
     */
    private static final long CLICK_INTERVAL = 500;
    /**
     * Starts one interval in the past so the first tap always passes: at an uptime of 200 ms the
     * gap is 700, which is not under 500.
     */
    private long lastClick = -CLICK_INTERVAL;

    public GalleryAdapter(int layout, Context context, TransactionHandler handler) {
        super(layout, context);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new GridLayoutManager(context, 2);
    }

    /**
     * True for a tap that comes long enough after the last accepted one, which it then becomes.
     */
    public boolean isCanCallClick() {
        long now = SystemClock.uptimeMillis();
        // Rejected taps leave lastClick alone, so of taps at 1000, 1300 and 1600 ms the first and
        // third pass: 1300 is 300 after 1000, while 1600 is 600 after it.
        if (now - lastClick < CLICK_INTERVAL) {
            return false;
        }
        lastClick = now;
        return true;
    }

    @Override
    protected BaseAbstractAdapter<GalleryItem>.BaseRecycleViewHolder<GalleryItem> createViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseAbstractAdapter<GalleryItem>.BaseRecycleViewHolder<GalleryItem> {
        private final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.gallery_image);
        }

        @Override
        public void hold(GalleryItem item, int position) {
            Glide.with(getContext()).load(new File(item.getFilePath())).into(image);
        }
    }
}
