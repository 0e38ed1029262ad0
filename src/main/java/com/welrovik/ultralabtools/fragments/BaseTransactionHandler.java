/*
 * Defines the contract that a host activity fulfils for fragments that extend
 * BaseAbstractFragment: navigation, access to the service through a requester callback, permission
 * and connectivity checks, purchases and user messages. Fragments keep the host as this type after
 * attach and forward these calls to it.
 */
package com.welrovik.ultralabtools.fragments;

import android.content.ContentResolver;
import android.os.Bundle;

import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

public interface BaseTransactionHandler {
    void changeFragment(Bundle b, BaseAbstractFragment callBackFragment);

    void goBack();

    void restorePurchases();

    void requestService(BaseAbstractService.Requester<? extends BaseAbstractService> requester);

    /**
     * BaseAbstractFragment calls this on every resume, pause and view teardown, so it runs many
     * times per screen.
     */
    void clearCache();

    void allowMessage(String[] permissions, int requestCode);

    boolean hasCameraPermission();

    boolean hasInternetPermission();

    boolean hasReadWritePermission();

    boolean hasInternetConnection();

    ContentResolver getContentRes();

    void buyItem(String productId, OnCompleteListener<Boolean> onCompleteListener);

    void buyOffer(String productId, OnCompleteListener<Boolean> onCompleteListener);

    void requestAppPermissions(String[] permissions, int requestCode, int message);

    void showMessage(String message);

    boolean hasPlayServices();
}
