/*
 * Binds a horizontal row of filters. Each cell loads the pack's preview picture with Glide and
 * runs it through a GPU transformation built from the GIF's applied filters followed by the cell's
 * own filter, so the cell previews what choosing it would give. Until setGif is called, each cell
 * shows its filter alone.
 */
package com.welrovik.gifstory.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.gpu.transformations.GPUFilterTransformation;
import com.welrovik.ultralabtools.models.FilterModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The filters of one pack in a row; each shows the pack's preview through the filters already
 * applied to the GIF and then its own, and the selected one is marked.
 */
public class FilterAdapter extends BaseAbstractAdapter<FilterModel> {
    private GifModel gif;

    public FilterAdapter(int layout, Context context) {
        super(layout, context);
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    public void setGif(GifModel gif) {
        this.gif = gif;
        // The applied filters feed every cell, so all rows are rebound, not just one.
        notifyDataSetChanged();
    }

    @Override
    protected BaseAbstractAdapter<FilterModel>.BaseRecycleViewHolder<FilterModel> createViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * The pack's preview; Original has none of its own and takes the one of the pack's filters.
     */
    private String previewOf(FilterModel item) {
        // Falls back to the first item of the whole list that has a preview: for a pack of
        // Original (no preview) and Warm (a path), Original gets Warm's path. Null means no item
        // has one.
        if (item.getPreviewPhotoPath() != null) {
            return item.getPreviewPhotoPath();
        }
        for (FilterModel f : getAll()) {
            if (f.getPreviewPhotoPath() != null) {
                return f.getPreviewPhotoPath();
            }
        }
        return null;
    }

    private class ViewHolder extends BaseAbstractAdapter<FilterModel>.BaseRecycleViewHolder<FilterModel> {
        private final ImageView image;
        private final TextView title;
        private final View indicator;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.filter_image);
            title = (TextView) itemView.findViewById(R.id.filter_title);
            indicator = itemView.findViewById(R.id.filter_indicator);
        }

        @Override
        public void hold(FilterModel item, int position) {
            title.setText(item.getName());
            indicator.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
            String preview = previewOf(item);
            // With no preview there is nothing to load; the title and the selection mark are still
            // set.
            if (preview == null) {
                return;
            }
            List<FilterModel> filters = new ArrayList<>();
            if (gif != null) {
                filters.addAll(gif.getAppliedFilters());
            }
            // Added last so it acts on the image after the filters already applied.
            filters.add(item);
            // Asset paths are loaded as a URI; any other path is read as a file on disk.
            DrawableRequestBuilder<?> request = preview.startsWith("file:///android_asset/")
                    ? Glide.with(getContext()).load(Uri.parse(preview))
                    : Glide.with(getContext()).load(new File(preview));
            request.bitmapTransform(new GPUFilterTransformation(getContext(), filters)).into(image);
        }
    }
}
