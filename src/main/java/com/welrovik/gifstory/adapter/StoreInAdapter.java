/*
 * Adapts store detail entries to rows by giving the base detail holder the image and name view ids
 * and a flat item background. It sends download timing events to Google Analytics through the
 * TransactionHandler's tracker when one is present.
 */
package com.welrovik.gifstory.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.fragment.TransactionHandler;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

public class StoreInAdapter extends BaseAbstractStoreInAdapter {

    private final TransactionHandler handler;

    @Override
    protected void trackTime(String action) {
        // Skips tracking when the handler is null or has no tracker. Otherwise it sends an event
        // in the "Image download" category with the given action.
        if (handler != null && handler.getTracker() != null) {
            handler.getTracker().send(new HitBuilders.EventBuilder().setCategory("Image download").setAction(action).build());
        }
    }

    private class ViewHolder extends StoreInViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected Drawable getItemBackground() {
            // Builds a fresh ColorDrawable of the item_back color on each call.
            return new ColorDrawable(getContext().getResources().getColor(R.color.item_back));
        }

        @Override
        protected int getImageId() {
            return R.id.detail_filter_image;
        }

        @Override
        protected int getTitleId() {
            return R.id.detail_filter_name;
        }

    }

    public StoreInAdapter(List<StoreDetailModel> originalItems, int layoutID, Context context, TransactionHandler handler) {
        super(originalItems, layoutID, context);
        this.handler = handler;
    }

    public StoreInAdapter(int layoutID, Context context, TransactionHandler handler) {
        super(layoutID, context);
        this.handler = handler;
    }

    @Override
    protected BaseAbstractAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> createViewHolder(View v) {
        // Every row uses the private ViewHolder, so the id getters above decide which views of the
        // row are filled.
        return new ViewHolder(v);
    }
}
