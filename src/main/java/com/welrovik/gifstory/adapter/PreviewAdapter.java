/*
 * Binds filter packs to a horizontal list in which each row shows the pack name and a preview
 * image loaded with Glide. For asset packs the preview string is read as a URI, and for all other
 * packs as a file path. Each constructor builds one spacing decoration. It is added to the
 * RecyclerView when the adapter attaches and removed when it detaches, so it is present only while
 * this adapter is in use. It gives every item a 16dp left and top gap, and the last item also gets
 * a right gap.
 */
package com.welrovik.gifstory.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.view.RoundedImageView;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;
import java.util.List;

public class PreviewAdapter extends BaseAbstractAdapter<FiltersPackModel> {

    private SpacesItemDecoration decoration;


    @Override
    protected BaseAbstractAdapter.BaseRecycleViewHolder createViewHolder(View v) {
        return new PreviewViewHolder(v);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        // The list is horizontal and not reversed. Returning false from
        // supportsPredictiveItemAnimations makes RecyclerView skip the extra pre-layout pass it
        // runs for predictive change animations.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Pairs with the removal in onDetachedFromRecyclerView, so the decoration is not left on a
        // list after the adapter leaves it.
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(decoration);
    }

    public PreviewAdapter(List<FiltersPackModel> originalItems, int layoutID, Context context) {
        super(originalItems, layoutID, context);
        // The dp-to-pixel result is cast to int, which drops any fraction before the value is used
        // as an offset.
        decoration = new SpacesItemDecoration((int) Utils.dpToPx(16, getContext()));
    }

    public PreviewAdapter(int layoutID, Context context) {
        super(layoutID, context);
        decoration = new SpacesItemDecoration((int) Utils.dpToPx(16, getContext()));

    }

    public class PreviewViewHolder extends BaseAbstractAdapter<FiltersPackModel>.BaseRecycleViewHolder<FiltersPackModel> {

        private RoundedImageView imageView;
        private TextView filterTitle;
        private View indicator;

        /**
         * Built once per holder and reused as the placeholder on every bind.
         */
        private ColorDrawable itemBack = new ColorDrawable(getContext().getResources().getColor(R.color.item_back));

        public PreviewViewHolder(View itemView) {
            super(itemView);
            filterTitle = (TextView) itemView.findViewById(R.id.filter_title);
            imageView = (RoundedImageView) itemView.findViewById(R.id.filter_image);
            indicator = itemView.findViewById(R.id.filter_indicator);

        }

        @Override
        public void hold(FiltersPackModel item, int position) {
            filterTitle.setText(item.getPackName());
            indicator.setVisibility(View.GONE);
            // Resetting to the plain color first keeps a recycled row from showing the previous
            // item's picture while Glide loads the new one.
            imageView.setImageDrawable(itemBack);
            if (item.isFromAssets()) {
                Glide.with(getContext()).load(Uri.parse(item.getPreviewPhoto())).into(imageView);
            } else {
                Glide.with(getContext()).load(new File(item.getPreviewPhoto())).into(imageView);
            }
        }
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            outRect.left = space;
            outRect.top = space;
            // Only the last adapter position gets a right gap. With 5 items, position 4 ends the
            // row with the same 16dp space that separates the others.
            if (pos == getItemCount() - 1) {
                outRect.right = space;
            }
        }
    }


}
