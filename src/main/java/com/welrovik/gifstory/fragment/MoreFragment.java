/*
 * Menu screen with back, store, restore purchases, support chat and contribute actions. Every
 * action except back first checks for a network connection and for internet permission. With a
 * connection but no permission it asks for the permission, without a connection it shows a
 * message, and in either case it skips the action. Store opens StoreFragment and logs a store-open
 * event, restore asks the transaction handler to restore purchases, chat opens the support
 * conversation, and contribute opens STORE_URL in a browser.
 */
package com.welrovik.gifstory.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.helpshift.support.Support;
import com.welrovik.gifstory.R;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

public class MoreFragment extends BaseAbstractFragment<TransactionHandler> implements View.OnClickListener{
    /**
     * Address that the contribute action opens through an ACTION_VIEW intent.
     */
    public static final String STORE_URL = "http://store.example";

    /**
     * Reports a screen view named after this class, and does nothing when the handler or its
     * tracker is missing.
     */
    @Override
    protected void trackEvent() {
        if (transactionHandler != null
                && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_more;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.store).setOnClickListener(this);
        view.findViewById(R.id.restore).setOnClickListener(this);
        view.findViewById(R.id.chat).setOnClickListener(this);
        view.findViewById(R.id.contribute).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.store:
                // With no connection the message is shown whether or not permission is granted,
                // and permission is requested only when a connection exists; break then leaves the
                // switch without opening the store.
                if (!this.hasInternetConnection() || !this.hasInternetPermission()) {
                    if (this.hasInternetConnection()) {
                        transactionHandler.allowMessage(PERMISSIONS_INTERNET, REQUEST_INTERNET);
                    } else {
                        transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
                    }
                    break;
                }
                transactionHandler.changeFragment(null, new StoreFragment());
                // Logged after the store screen is requested, with the value "1".
                EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, getActivity(), "1");
                break;
            case R.id.restore:
                if (!this.hasInternetConnection() || !this.hasInternetPermission()) {
                    if (this.hasInternetConnection()) {
                        transactionHandler.allowMessage(PERMISSIONS_INTERNET, REQUEST_INTERNET);
                    } else {
                        transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
                    }
                    break;
                }
                // The restore itself is carried out by the transaction handler.
                transactionHandler.restorePurchases();
                break;
            case R.id.chat:
                // Same connection and permission gate as the store action, guarding the support
                // conversation.
                if (!this.hasInternetConnection() || !this.hasInternetPermission()) {
                    if (this.hasInternetConnection()) {
                        this.transactionHandler.allowMessage(PERMISSIONS_INTERNET, REQUEST_INTERNET);
                    } else {
                        this.transactionHandler.showMessage(this.getResources().getString(R.string.no_internet_connection));
                    }
                    break;
                }
                Support.showConversation(getActivity());
                break;
            case R.id.contribute:
                // Same gate again, guarding the browser launch.
                if (!this.hasInternetConnection() || !this.hasInternetPermission()) {
                    if (this.hasInternetConnection()) {
                        this.transactionHandler.allowMessage(PERMISSIONS_INTERNET, REQUEST_INTERNET);
                    } else {
                        this.transactionHandler.showMessage(this.getResources().getString(R.string.no_internet_connection));
                    }
                    break;
                }
                // ACTION_VIEW lets the system choose an app to show the address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL));
                startActivity(browserIntent);
                break;
        }
    }
}
