/*
 * Adapts store entries to rows by giving the base store holder the view ids and label color
 * resources of this app's layout. It also reports download timing events to Google Analytics. The
 * tracker comes from the TransactionHandler passed to each constructor, and a null handler or
 * tracker simply turns tracking off.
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
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreModel;

import java.util.List;

public class StoreAdapter extends BaseAbstractStoreAdapter {
    private final TransactionHandler handler;

    @Override
    protected BaseAbstractAdapter<StoreModel>.BaseRecycleViewHolder<StoreModel> createViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    protected void trackTime(String action) {
        // Both checks are needed: the handler may be null, and it may hold no tracker. In either
        // case the event is dropped without error.
        if (handler != null && handler.getTracker() != null) {
            // Every event uses the category "Image download", with the caller's text as the
            // action.
            handler.getTracker().send(new HitBuilders.EventBuilder().setCategory("Image download").setAction(action).build());
        }
    }

    private class ViewHolder extends StoreViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getImageId() {
            return R.id.filter_image;
        }

        @Override
        protected int getTitleId() {
            return R.id.filters_title;
        }

        @Override
        protected int getSizeId() {
            return R.id.filters_size;
        }

        @Override
        protected int getAuthorId() {
            // Returns 0 instead of an R.id value, unlike the other id getters.
            return 0;
        }

        @Override
        protected int getPriceId() {
            return R.id.filters_price;
        }

        @Override
        protected Drawable getItemBackground() {
            // Builds a new drawable on each call rather than sharing one.
            return new ColorDrawable(getContext().getResources().getColor(R.color.item_back));
        }

        @Override
        protected int getColorLabelFree() {
            // These label getters return color resource ids, not resolved color values.
            return R.color.label_free;
        }

        @Override
        protected int getColorLabelAction() {
            return R.color.label_action;
        }

        @Override
        protected int getColorLabelBuy() {
            return R.color.label_buy;
        }

        @Override
        protected int getColorLabelDownloaded() {
            return R.color.label_downloaded;
        }
    }

    public StoreAdapter(List<StoreModel> originalItems, int layoutID, Context context, TransactionHandler handler) {
        super(originalItems, layoutID, context);
        this.handler = handler;
    }

    public StoreAdapter(int layoutID, Context context, TransactionHandler handler) {
        super(layoutID, context);
        this.handler = handler;
    }
}
