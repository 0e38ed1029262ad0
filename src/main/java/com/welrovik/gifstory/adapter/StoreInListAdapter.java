/*
 * Adapts store detail entries to a list layout by giving the base list holder three view ids, for
 * a row's position, pack name and filter name. Unlike the other store adapters, it takes no
 * TransactionHandler and sends no analytics events.
 */
package com.welrovik.gifstory.adapter;

import android.content.Context;
import android.view.View;

import com.welrovik.gifstory.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

public class StoreInListAdapter extends BaseAbstractStoreInListAdapter {

    /**
     * The three getters return R.id values from this app's row layout for the base holder to use.
     */
    private class ViewHolder extends StoreInListViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected int getPositionId() {
            return R.id.position;
        }

        @Override
        protected int getPackNameId() {
            return R.id.pack_name;
        }

        @Override
        protected int getFilterNameId() {
            return R.id.filter_name;
        }
    }

    public StoreInListAdapter(List<StoreDetailModel> originalItems, int layoutID, Context context) {
        super(originalItems, layoutID, context);
    }

    public StoreInListAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }

    @Override
    protected BaseAbstractAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> createViewHolder(View v) {
        return new ViewHolder(v);
    }
}
