/*
 * Stand-in for Google Play in-app billing (com.android.vending.billing), which cannot be had here.
 * It always answers unpaid: setup succeeds, nothing is owned and no purchase is ever made.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Succeeds at once on the caller's thread, while the Play helper binds to the billing service and
 * answers later.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private boolean setupDone = false;
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        log("Billing stand-in set up");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean ismSetupDone() {
        return setupDone;
    }

    /**
     * Answers synchronously with an empty inventory, without the setup check the Play helper
     * makes.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        log("Purchase of " + sku + " not made: billing stand-in");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Nothing can be bought here."), null);
    }

    /**
     * The original JSON of every purchase owned; none here.
     */
    public ArrayList<String> getAllPurchases() throws RemoteException {
        return new ArrayList<>();
    }

    /**
     * Always false: no request is ever handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(debugTag, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
