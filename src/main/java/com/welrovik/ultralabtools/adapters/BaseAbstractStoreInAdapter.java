/*
 * Adapter base for the items inside a store pack. It has a tall header row sized from the screen
 * height and StoreInViewHolder rows sized from the screen width, and each row shows an item title
 * and a preview loaded with Glide. Subclasses supply the view ids, the placeholder drawable and
 * trackTime, which gets load timings for previews not served from Glide's memory cache.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

public abstract class BaseAbstractStoreInAdapter extends BaseAbstractAdapter<StoreDetailModel> {
    public BaseAbstractStoreInAdapter(List<StoreDetailModel> originalItems, int layout, Context context) {
        super(originalItems, layout, context);
    }

    public BaseAbstractStoreInAdapter(int layout, Context context) {
        super(layout, context);
    }

    /**
     * Overrides the base factory so onCreateViewHolder gets the resized header holder below.
     */
    @NonNull
    @Override
    public HeaderViewHolder getHeaderViewHolder(View header) {
        return new HeaderViewHolder(header);
    }

    public class HeaderViewHolder extends BaseAbstractAdapter.HeaderViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // Header height is 75% of the screen height, e.g. 1440 px on a 1920 px tall screen;
            // the header wrapper gets its layout params in setHeader.
            itemView.getLayoutParams().height = (int) (0.75 * getContext().getResources().getDisplayMetrics().heightPixels);
            itemView.invalidate();
        }
    }

    /**
     * Receives strings such as {Name:<pack> - <item>,Time:420}, which name both the pack and the
     * item.
     */
    abstract protected void trackTime(String time);

    public abstract class StoreInViewHolder extends BaseAbstractAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> {
        protected TextView name;
        protected ImageView image;

        protected Drawable itemBack;

        public StoreInViewHolder(View itemView) {
            super(itemView);
            // Uses the same row height as the store pack rows, 70% of the screen width; a 1080 px
            // wide screen gives 756.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            itemView.invalidate();
            itemBack = getItemBackground();
            initialize(itemView);
        }

        protected void initialize(View itemView) {
            image = (ImageView) itemView.findViewById(getImageId());
            name = (TextView) itemView.findViewById(getTitleId());
        }

        @Override
        public void hold(final StoreDetailModel item, final int position) {
            // There are no null checks here, so both ids must resolve in the item layout.
            name.setText(item.getTitle().toUpperCase());
            image.setImageDrawable(itemBack);

            Glide.with(getContext())
                    .load(item.getItemPreview())
                    .listener(new RequestListener<String, GlideDrawable>() {

                        long startTime = System.currentTimeMillis();

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                                   boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                                       boolean isFromMemoryCache, boolean isFirstResource) {
                            // Only loads that did not come from the memory cache are timed, from
                            // when the listener was created; returning false lets Glide set the
                            // image as usual.
                            if (!isFromMemoryCache) {
                                StringBuilder builder = new StringBuilder("{");
                                builder.append("Name").append(":").append(item.getPackTitle()).append(" - ").append(item.getTitle()).append(",");
                                builder.append("Time").append(":").append(System.currentTimeMillis() - startTime).append("}");
                                trackTime(builder.toString());
                            }

                            return false;
                        }
                    })
                    .into(image);
        }

        protected abstract int getImageId();

        protected abstract int getTitleId();

        protected abstract Drawable getItemBackground();
    }

}
