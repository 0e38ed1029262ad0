/*
 * Stand-in for Google Play in-app billing: the owned items, always none here.
 */
package com.android.vending.billing;

public class Inventory {
}
