/*
 * Extends the base handler with what the gif screens call on their host: the current gallery item
 * and gif model, warning and delete confirmations reported through a Boolean listener, back
 * navigation and the analytics tracker.
 */
package com.welrovik.gifstory.fragment;

import com.google.android.gms.analytics.Tracker;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.ultralabtools.fragments.BaseTransactionHandler;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

public interface TransactionHandler extends BaseTransactionHandler {
    void setCurrentItem(GalleryItem galleryItem);

    GalleryItem getCurrentItem();

    void showWarningDialog(OnCompleteListener<Boolean> listener);

    void showDeleteDialog(OnCompleteListener<Boolean> listener);

    void goBack();

    void setGifModel(GifModel model);

    GifModel getGifModel();

    Tracker getTracker();
}
