/*
 * Stand-in for Google Play in-app billing: one purchase. The stand-in never makes one.
 */
package com.android.vending.billing;

public class Purchase {
    private final int purchaseState;

    public Purchase(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
