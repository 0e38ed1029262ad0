/*
 * Hosts every screen in one fragment container and serves as their TransactionHandler, so screens
 * reach toasts, yes/no dialogs, the analytics tracker and two shared slots through it. The gallery
 * item a screen picked and the GifModel the camera produced are kept in fields, so one screen sets
 * a value and a later screen reads it back. Back presses go first to the showing fragment when it
 * is a BaseAbstractFragment.
 */
package com.welrovik.gifstory;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.welrovik.gifstory.app.GifstoryApp;
import com.welrovik.gifstory.fragment.GalleryFragment;
import com.welrovik.gifstory.fragment.TransactionHandler;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

/**
 * The app's only activity: hosts the screens, starting on the gallery, and holds the gallery item
 * and the GIF being made that the screens share.
 */
public class MainActivity extends BaseAbstractActivity implements TransactionHandler {
    private GalleryItem currentItem;
    private GifModel gifModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the fragment manager brings back the fragment
        // that was showing, and replacing it here would drop the user back on the gallery.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(getFragmentContainer(), new GalleryFragment()).commit();
        }
    }

    @Override
    protected int getFragmentContainer() {
        return R.id.container;
    }

    @Override
    protected Intent getBackgroundServiceIntent(Activity context) {
        return new Intent(context, ServiceHelper.class);
    }

    @Override
    protected String getBillingKey() {
        return getString(R.string.billing_key);
    }

    @Override
    public void onBackPressed() {
        // The fragment decides for itself whether to leave; the camera screen, for one, asks
        // before dropping captured frames.
        Fragment fragment = getFragmentManager().findFragmentById(getFragmentContainer());
        if (fragment instanceof BaseAbstractFragment) {
            ((BaseAbstractFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setCurrentItem(GalleryItem galleryItem) {
        currentItem = galleryItem;
    }

    @Override
    public GalleryItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void showWarningDialog(OnCompleteListener<Boolean> listener) {
        ask(R.string.discard_frames, listener);
    }

    @Override
    public void showDeleteDialog(OnCompleteListener<Boolean> listener) {
        ask(R.string.delete_gif, listener);
    }

    /**
     * A yes/no question whose answer reaches the listener.
     */
    private void ask(int question, final OnCompleteListener<Boolean> listener) {
        // The listener gets true for yes and false for no; closing the dialog with back or an
        // outside tap picks neither button, so the listener is not called at all.
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.success(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.success(false);
                    }
                })
                .show();
    }

    @Override
    public void setGifModel(GifModel model) {
        gifModel = model;
    }

    @Override
    public GifModel getGifModel() {
        return gifModel;
    }

    @Override
    public Tracker getTracker() {
        // The cast holds only while the application class is GifstoryApp.
        return ((GifstoryApp) getApplication()).getDefaultTracker();
    }
}
