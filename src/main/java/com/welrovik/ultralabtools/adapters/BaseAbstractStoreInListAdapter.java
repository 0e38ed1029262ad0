/*
 * Base adapter for list rows of store items; subclasses give the three TextView ids, and each row
 * shows its 1-based position, the pack title and the item title.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

/**
 * Text list of every item of a pack: its number, the pack's name and the item's name.
 */
public abstract class BaseAbstractStoreInListAdapter extends BaseAbstractAdapter<StoreDetailModel> {

    public BaseAbstractStoreInListAdapter(List<StoreDetailModel> originalItems, int layout, Context context) {
        super(originalItems, layout, context);
    }

    public BaseAbstractStoreInListAdapter(int layout, Context context) {
        super(layout, context);
    }

    public abstract class StoreInListViewHolder extends BaseAbstractAdapter<StoreDetailModel>.BaseRecycleViewHolder<StoreDetailModel> {
        protected TextView position;
        protected TextView packName;
        protected TextView filterName;

        public StoreInListViewHolder(View itemView) {
            super(itemView);
            // These abstract id getters run inside this constructor, before the subclass's own
            // fields are set, so they should return constants.
            position = (TextView) itemView.findViewById(getPositionId());
            packName = (TextView) itemView.findViewById(getPackNameId());
            filterName = (TextView) itemView.findViewById(getFilterNameId());
        }

        @Override
        public void hold(StoreDetailModel item, int position) {
            // this.position is the TextView and position the 0-based index; index 0 shows "1".
            this.position.setText(String.valueOf(position + 1));
            packName.setText(item.getPackTitle());
            filterName.setText(item.getTitle());
        }

        protected abstract int getPositionId();

        protected abstract int getPackNameId();

        protected abstract int getFilterNameId();
    }
}
