/*
 * Adapter base for store pack rows. Each StoreViewHolder sizes its row from the screen width and
 * finds its views through ids that subclasses supply. On every bind it fills the title, size,
 * author and price and loads the preview image with Glide. Subclasses also supply the label
 * colors, the placeholder drawable and trackTime, which gets a timing string for previews not
 * served from Glide's memory cache. Each bind also reports a pack impression event.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import java.util.List;

public abstract class BaseAbstractStoreAdapter extends BaseAbstractAdapter<StoreModel> {

    public BaseAbstractStoreAdapter(List<StoreModel> originalItems, int layout, Context context) {
        super(originalItems, layout, context);
    }

    public BaseAbstractStoreAdapter(int layout, Context context) {
        super(layout, context);
    }

    /**
     * Receives strings such as {Name:<title>,Time:350} built in hold; it is called only for image
     * loads that did not come from the memory cache.
     */
    abstract protected void trackTime(String time);

    public abstract class StoreViewHolder extends BaseAbstractAdapter<StoreModel>.BaseRecycleViewHolder<StoreModel> {
        protected TextView title;
        protected TextView size;
        protected TextView author;
        protected TextView price;
        protected ImageView image;

        protected Drawable itemBack;

        public StoreViewHolder(View itemView) {
            super(itemView);
            // Row height is 70% of the screen width, e.g. 756 px on a 1080 px wide screen; the
            // item view must already have layout params.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            itemView.invalidate();
            // getItemBackground and initialize run inside this constructor, so subclass overrides
            // run before the subclass's own fields are initialized.
            itemBack = getItemBackground();
            initialize(itemView);
        }

        /**
         * An id that does not resolve leaves its field null; setText and the price code skip null
         * views.
         */
        protected void initialize(View itemView) {
            image = (ImageView) itemView.findViewById(getImageId());
            title = (TextView) itemView.findViewById(getTitleId());
            size = (TextView) itemView.findViewById(getSizeId());
            author = (TextView) itemView.findViewById(getAuthorId());
            price = (TextView) itemView.findViewById(getPriceId());
        }

        @Override
        public void hold(final StoreModel item, final int position) {
            // Logged on every bind, so a row scrolled off and back into view counts again.
            EventHandler.event(EventHandler.Events.EVENT_PACK_IMPRESSION, getContext(), item.getProductId());
            String size = item.getSize() + " " + getContext().getString(R.string.effects_included);
            String author = "BY " + item.getPackAuthor().toUpperCase();


            // The placeholder is shown first so a recycled row does not keep the previous pack's
            // image while Glide loads.
            if (image != null) {
                image.setImageDrawable(itemBack);
            }

            Glide.with(getContext())
                    .load(item.getPackPreview())
                    .listener(new RequestListener<String, GlideDrawable>() {

                        // Set when the listener is created at bind time, so the measured time runs
                        // from request setup to delivery of the resource.
                        long startTime = System.currentTimeMillis();

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Only loads from disk or network are timed; returning false lets
                            // Glide still put the image into the view.
                            if (!isFromMemoryCache) {
                                StringBuilder builder = new StringBuilder("{");
                                builder.append("Name").append(":").append(item.getPackTitle()).append(",");
                                builder.append("Time").append(":").append(System.currentTimeMillis() - startTime).append("}");
                                trackTime(builder.toString());
                            }

                            return false;
                        }
                    })
                    .into(image);
            setText(title, item.getPackTitle().toUpperCase());
            setText(this.size, size.toUpperCase());
            setText(this.author, author);

            // The item type picks the price label color. A downloaded pack then overrides it with
            // the downloaded color and shows the downloaded text instead of the price.
            switch (item.getType()) {
                case PAID:
                    setPriceColor(getContext().getResources().getColor(getColorLabelBuy()));

                    break;
                case FREE:
                    setPriceColor(getContext().getResources().getColor(getColorLabelFree()));

                    break;
                case ACTION:
                    setPriceColor(getContext().getResources().getColor(getColorLabelAction()));
                    break;

                case PURCHASED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));

                    break;
            }

            if (item.isDownloaded()) {
                if (price != null)
                    price.setTextColor(getContext().getResources().getColor(getColorLabelDownloaded()));
            }
            if (price != null)
                price.setText(item.isDownloaded() ? getContext().getResources().getString(R.string.downloaded) : item.getDisplayPackPrice().toUpperCase());
        }

        /**
         * Does nothing when the layout has no price view.
         */
        protected void setPriceColor(int color){
            try {
                if (price != null)
                    price.setTextColor(color);
            } catch (Resources.NotFoundException r) {

            }
        }

        protected void setText(TextView textView, String text) {
            if (textView != null)
                textView.setText(text);
        }

        protected abstract int getImageId();

        protected abstract int getTitleId();

        protected abstract int getSizeId();

        protected abstract int getAuthorId();

        protected abstract int getPriceId();

        protected abstract int getColorLabelBuy();

        protected abstract int getColorLabelFree();

        protected abstract int getColorLabelDownloaded();

        protected abstract int getColorLabelAction();

        protected abstract Drawable getItemBackground();
    }
}
