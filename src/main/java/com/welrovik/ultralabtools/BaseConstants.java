/*
 * Holds preference and bundle keys, request codes and permission groups for activities that
 * implement it, such as BaseAbstractActivity. ALL_PERMISSIONS holds the same five permissions as
 * the three groups together.
 */
package com.welrovik.ultralabtools;

public interface BaseConstants {

    String PREF_FIRST_START = "pref.first.start";

    String BUNDLE_FILTER = "bundle.filter";
    String BUNDLE_PACKS_LIST = "bundle.pack.list";
    String BUNDLE_IMAGE_PATH = "bundle.image.path";

    int REQUEST_PICK_IMAGE = 1;
    int REQUEST_CAMERA_IMAGE = 2;
    int REQUEST_ACTION_FOLLOW = 4;
    int REQUEST_ACTION_FEEDBACK = 8;

    /**
     * Permission request codes. onRequestPermissionsResult switches on these three to set its
     * flags, so they must stay distinct from each other.
     */
    int REQUEST_CAMERA = 100;
    int REQUEST_EXTERNAL_STORAGE= 22;
    int REQUEST_INTERNET = 50;

    String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    String[] PERMISSIONS_CAMERA = {"android.permission.CAMERA"};

    String[] PERMISSIONS_INTERNET = {
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"};

    String[] ALL_PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
}
