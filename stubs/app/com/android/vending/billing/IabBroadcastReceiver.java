/*
 * Stand-in for Google Play in-app billing: tells the listener that purchases changed.
 */
package com.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
