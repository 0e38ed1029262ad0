/*
 * Generic RecyclerView adapter that maps a backing list onto rows, with an optional header row at
 * adapter position 0 and an optional footer row at the last position. Every list mutation turns a
 * list index into an adapter position by adding one when a header exists, and the row count, view
 * type and bind code apply the same shift, so all of them must stay consistent. When attached to a
 * RecyclerView, it installs its own animator, layout manager and scroll listener. The scroll
 * listener drives a half-speed header translation when parallax was requested. It also holds a
 * 30-entry access-ordered bitmap cache for subclasses, which is emptied whenever the list is
 * cleared.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAbstractAdapter<T> extends RecyclerView.Adapter<BaseAbstractAdapter.BaseRecycleViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; NORMAL_VIEW is the default for list rows.
     */
    public static final int FOOTER_VIEW = 1;
    public static final int HEADER_VIEW = 2;
    public static final int NORMAL_VIEW = 0;
    public static final String TAG = "logd";
    /**
     * Layout resource inflated for every normal row.
     */
    private int layoutID;
    public BaseAbstractAdapter(int layout,Context context) {
        this.context = context;
        this.originalItems = new ArrayList<>();
        this.layoutID = layout;
    }

    /**
     * Keeps the passed list itself as backing storage, so the adapter's add and remove calls also
     * change the caller's list.
     */
    public BaseAbstractAdapter(List<T> items, int layout,Context context) {
        this.context = context;
        this.originalItems = items;
        this.layoutID = layout;
    }

    /**
     * Wrapper layouts built by setFooter and setHeader; null means that row is absent and no
     * position shift applies.
     */
    private BaseAbstractAdapter<T>.CustomRelativeWrapper footer = null;
    private BaseAbstractAdapter<T>.CustomRelativeWrapper header = null;

    private OnItemClickListener<T> onItemClickListener;
    private List<T> originalItems;

    /**
     * Set by setHeader; when true, scrolling moves the header by half the scroll offset.
     */
    private boolean useHeaderParallax = false;
    /**
     * When false, the mutators still change the list but call no notify method, which leaves
     * refreshing to the caller.
     */
    private boolean notifyOnChange = true;

    private Context context;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The adapter picks its own animator and layout manager through overridable hooks,
        // replacing any that the RecyclerView already had.
        recyclerView.setItemAnimator(getAnimation());
        recyclerView.setLayoutManager(getLayoutManager(recyclerView.getContext()));
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // computeVerticalScrollOffset is the total vertical scroll, so translateHeader
                // gets an absolute value on each event rather than the delta dy.
                if (header != null && useHeaderParallax)
                    translateHeader(recyclerView.computeVerticalScrollOffset());
            }
        });
    }

    /**
     * Moves the header down by half the scroll, so it appears to scroll up at half speed; e.g. an
     * offset of 300 px gives a translation of 150 and a clip offset of 150. A header must be set.
     * The wrappers built in setHeader have clipping off, so the clip value is stored but
     * dispatchDraw does not apply it.
     */
    public void translateHeader(float offset) {
        float halfOffset = offset * 0.5f;
        header.setTranslationY(halfOffset);
        header.setClipY(Math.round(halfOffset));
    }

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    protected DefaultItemAnimator getAnimation() {
        return new DefaultItemAnimator();
    }


    /**
     * With three items, a header and a footer, getItemCount is 5: position 4 matches the footer
     * check, position 0 becomes HEADER_VIEW, and positions 1 to 3 stay NORMAL_VIEW. With a header,
     * a footer and an empty list, position 0 is the header and position 1 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        int type = NORMAL_VIEW;
        int size = originalItems.size();

        if (position == getItemCount() - 1 && footer != null) {
            type = FOOTER_VIEW;
        }

        if (position < size + (header != null ? 1 : 0) && header == null) {
            type = NORMAL_VIEW;
        }

        if (position == 0 && header != null) {
            type = HEADER_VIEW;
        }

        return type;
    }

    /**
     * Subclasses build the holder for a normal row from the inflated layout view.
     */
    protected abstract BaseAbstractAdapter<T>.BaseRecycleViewHolder<T> createViewHolder(View v);

    @Override
    public BaseAbstractAdapter.BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // With no header and no footer, every row is a normal item, so the view type is not
        // checked.
        if (header == null && footer == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);
        } else {

            // Header and footer holders reuse the single wrapper view instead of inflating.
            switch (viewType) {
                case NORMAL_VIEW:
                    v = LayoutInflater.from(getContext()).inflate(layoutID, parent, false);
                    break;
                case FOOTER_VIEW:
                    return getFooterViewHolder(footer);
                case HEADER_VIEW:
                    return getHeaderViewHolder(header);
                default:
                    v = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);
                    break;
            }
        }

        return createViewHolder(v);
    }

    /**
     * Overridable so subclasses can size or style the header row; the base holder binds nothing.
     */
    @NonNull
    public HeaderViewHolder getHeaderViewHolder(View header) {
        return new HeaderViewHolder(header);
    }

    @NonNull
    public FooterViewHolder getFooterViewHolder(View footer) {
        return new FooterViewHolder(footer);
    }

    @Override
    public void onBindViewHolder(BaseRecycleViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case NORMAL_VIEW:
                // Turns the adapter position into a list index: with a header, adapter position 1
                // is list item 0.
                int i = position;

                if (header != null)
                    --i;

                final T t = originalItems.get(i);
                holder.hold(t, position);
                // The listeners capture the item and the adapter position from this bind, so the
                // position passed to the callback includes the header shift. Any Throwable thrown
                // by the callback is caught and dropped.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (onItemClickListener != null)
                                onItemClickListener.onItemClicked(t, position, v);
                        } catch (Throwable tr) {
                        }
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        try {
                            if (onItemClickListener != null)
                                onItemClickListener.onItemLongClicked(t, position, v);
                        } catch (Throwable tr) {
                        }
                        // Returning false reports the long click as not consumed.
                        return false;
                    }
                });
                break;
            case FOOTER_VIEW:
                break;
            case HEADER_VIEW:
                break;
        }
    }

    /**
     * The row count is the list size plus one each for the header and the footer; e.g. 10 items
     * with both gives 12.
     */
    @Override
    public int getItemCount() {
        int size = originalItems.size();

        if (footer != null)
            size++;

        if (header != null)
            size++;

        return size;
    }

    /**
     * Returns a list index, or -1 when the item is absent, not an adapter position; the first
     * element that equals the item is matched.
     */
    public int getItemPosition(T item) {
        return originalItems.indexOf(item);
    }

    /**
     * The new item is last in the list, so its adapter position is size - 1, plus one with a
     * header; e.g. a 4th item under a header is notified at position 4.
     */
    public void add(T item) {
        originalItems.add(item);
        if (notifyOnChange) {
            int size = originalItems.size();
            notifyItemInserted(size - 1 + (header != null ? 1 : 0));
        }
    }

    /**
     * position is a list index; the notified position is shifted past the header.
     */
    public void add(T item, int position) {
        originalItems.add(position, item);
        if (notifyOnChange)
            notifyItemInserted(position + (header != null ? 1 : 0));
    }

    public void addAll(List<T> items) {
        // The new rows start where the list ended before the add.
        int size = originalItems.size();
        originalItems.addAll(items);
        if (notifyOnChange) {
            // E.g. 5 existing items, a header and 3 new items notify adapter positions 6 to 8.
            notifyItemRangeInserted(size + (header != null ? 1 : 0), items.size());
        }
    }


    /**
     * startPositions is a list index; the notified range gets the same header shift as add(T,
     * int).
     */
    public void addAll(List<T> items, int startPositions) {
        originalItems.addAll(startPositions, items);
        if (notifyOnChange) {
            notifyItemRangeInserted(startPositions + (header != null ? 1 : 0), items.size());
        }
    }

    /**
     * Notifies before clearing because the removed count is read from the list; e.g. 8 items under
     * a header notify positions 1 to 8. Every cached bitmap is also recycled.
     */
    public void clear() {
        if (notifyOnChange)
            notifyItemRangeRemoved((header != null ? 1 : 0), originalItems.size());
        originalItems.clear();
        clearCache();
    }

    /**
     * An absent item changes nothing and notifies nothing.
     */
    public void remove(T item) {
        // indexOf and remove(Object) both act on the first equal element, so the notified position
        // matches the element that is removed.
        int position = originalItems.indexOf(item);
        if (notifyOnChange && position >= 0)
            notifyItemRemoved(position + (header != null ? 1 : 0));
        originalItems.remove(item);
    }

    /**
     * position is a list index, as getItemPosition returns.
     */
    public T getItem(int position) {
        return originalItems.get(position);
    }

    /**
     * Returns the backing list itself; changes made through it send no notifications.
     */
    public List<T> getAll() {
        return originalItems;
    }

    /**
     * A LinkedHashMap in access order drops the least recently used entry once a put pushes the
     * size past 30; e.g. adding a 31st distinct key evicts the stalest one.
     */
    private final int CACHE_CAPACITY = 30;
    private final HashMap<Object, Bitmap> hardBitmapCache = new LinkedHashMap<Object, Bitmap>(CACHE_CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Bitmap> eldest) {
            if (size() > CACHE_CAPACITY) {
                return true;
            }
            return false;
        }

    };

    /**
     * Null bitmaps are never stored, so a null from getFromCache means the key is absent.
     */
    public void putToCache(Object url, Bitmap bitmap) {
        synchronized (hardBitmapCache) {

            if (bitmap != null) {
                hardBitmapCache.put(url, bitmap);
            }
        }
    }

    public Bitmap getFromCache(Object url) {
        synchronized (hardBitmapCache) {
            final Bitmap ref = hardBitmapCache.get(url);
            if (ref != null) {
                // Re-insert so the entry becomes the most recently used and is evicted last
                hardBitmapCache.remove(url);
                hardBitmapCache.put(url, ref);
                return ref;
            }
        }

        return null;
    }

    /**
     * Recycles each cached bitmap before dropping the entries, so bitmaps taken from the cache
     * must not be drawn after this call. It then asks the runtime to run garbage collection.
     */
    public void clearCache() {
        for (Map.Entry<Object, Bitmap> entry : hardBitmapCache.entrySet()) {
            Bitmap b = entry.getValue();
            if (b != null) {
                b.recycle();
            }
            entry.setValue(null);
        }
        hardBitmapCache.clear();
        Runtime.getRuntime().gc();
    }

    //Click
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    //Header & Footer

    public void setFooter(View v) {
        // Wraps the view in a new RelativeLayout, centered and filling it, and replaces any
        // earlier footer. No notify call is made, although getItemCount now counts the footer row.
        footer = new CustomRelativeWrapper(v.getContext(), false);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        footer.addView(v, layoutParams);
    }

    public void setHeader(View v) {
        setHeader(v, false);
    }

    /**
     * Builds the header wrapper the same way as setFooter and records whether scrolling should
     * translate it.
     */
    public void setHeader(View v, boolean parallax) {
        this.useHeaderParallax = parallax;

        header = new CustomRelativeWrapper(v.getContext(), false);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        header.addView(v, layoutParams);
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public Context getContext() {
        return context;
    }

    public interface OnItemClickListener<T> {
        void onItemClicked(T item, int position, View itemView);

        void onItemLongClicked(T item, int position, View itemView);
    }

    /**
     * Base for all holders; hold receives the list item and its adapter position.
     */
    public abstract class BaseRecycleViewHolder<T> extends RecyclerView.ViewHolder {
        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void hold(T item, int position);
    }

    public class HeaderViewHolder extends BaseAbstractAdapter<T>.BaseRecycleViewHolder<T> {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {

        }
    }

    public class FooterViewHolder extends BaseAbstractAdapter<T>.BaseRecycleViewHolder<T> {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {

        }
    }

    //Header & Footer
    public class CustomRelativeWrapper extends RelativeLayout {
        /**
         * Clipping flag and extra bottom extent for the clip rectangle; both wrappers built by
         * this class have clipping off.
         */
        private boolean mShouldClip = true;
        private int mOffset;

        public CustomRelativeWrapper(Context context, boolean clip) {
            super(context);
            mShouldClip = clip;
        }

        /**
         * When clipping is on, drawing is limited to the view's bounds extended downward by
         * mOffset before the children are drawn.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (mShouldClip) {
                Rect r = new Rect();
                try {
                    r.set(getLeft(), getTop(), getRight(), getBottom() + mOffset);
                    canvas.clipRect(r);
                } catch (Throwable t) {
                }
            }
            super.dispatchDraw(canvas);
        }

        public void setClipY(int offset) {
            mOffset = offset;
            invalidate();
        }
    }
}
