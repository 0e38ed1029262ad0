/*
 * Configures the library store screen for this app. Each override hands the base store fragment
 * one thing it needs. These are the layout, list, progress, back and gift view ids, the item
 * adapter, a themed dialog builder, and the action for opening a store page.
 */
package com.welrovik.gifstory.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.adapter.StoreAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractStoreFragment;
import com.welrovik.ultralabtools.services.BaseAbstractService;

public class StoreFragment extends BaseAbstractStoreFragment<TransactionHandler> {

    @Override
    protected int getListId() {
        return R.id.list;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store;
    }

    /**
     * Sends a screen view only when the handler and its tracker are both present.
     */
    @Override
    protected void trackEvent() {
        if (transactionHandler != null && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + this.getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * A new adapter is built on every call from the item_store row layout, the activity and the
     * transaction handler.
     */
    @Override
    protected BaseAbstractStoreAdapter getAdapter() {
        return new StoreAdapter(R.layout.item_store, getActivity(), transactionHandler);
    }

    @Override
    protected int getProgressId() {
        return R.id.progress;
    }

    @Override
    protected int getBackButtonId() {
        return R.id.close_store;
    }

    @Override
    protected int getGiftId() {
        return R.id.store_gift;
    }

    /**
     * The activity is wrapped in the LightAlertDialog style, so dialogs built here use that theme.
     */
    @NonNull
    @Override
    protected AlertDialog.Builder getAlertBuilder() {
        return new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.LightAlertDialog));
    }

    /**
     * The bundle from the base class goes unchanged to a new StoreInFragment through the handler.
     */
    @Override
    protected void openStoreInFragment(Bundle b) {
        transactionHandler.changeFragment(b,new StoreInFragment());
    }

    @Override
    protected void onServiceRequested(BaseAbstractService serviceRequested) {
    }
}
