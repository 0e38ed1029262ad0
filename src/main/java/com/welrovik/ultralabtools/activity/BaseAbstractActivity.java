/*
 * Base activity that connects its subclasses to a bound background service, runtime permissions,
 * fragment navigation and in-app billing. onCreate asks for the camera, storage and internet
 * groups, sets the default uncaught-exception handler, stores the service intent and starts
 * billing setup. onResume binds the service, and requesters that arrive before the connection are
 * queued and served once it comes. Permission dialogs are shown one at a time, with later groups
 * waiting for each result. Restoring purchases queries the inventory, resolves each purchased
 * productId to ids through the service one by one, then downloads the packs in sequence behind a
 * progress dialog.
 */
package com.welrovik.ultralabtools.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IabBroadcastReceiver;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.ultralabapp.ultralabcrashreporter.UltralabExceptionReporter;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.fragments.BaseTransactionHandler;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.DownloadListener;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.TestApp;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Subclasses supply the fragment container id, the service intent and the billing key. Everything
 * else is implemented here.
 */
public abstract class BaseAbstractActivity extends AppCompatActivity implements BaseTransactionHandler, BaseConstants, IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Requesters waiting for the service. Access is guarded by synchronizing on the list itself.
     * requestService fills it while there is no connection, and onServiceConnected empties it.
     */
    private List<BaseAbstractService.Requester<? extends BaseAbstractService>> listeners = new ArrayList<>();
    private Intent serviceIntent;
    private ProgressDialog progressDialog;
    /**
     * Set in onPause and cleared in onResume and onActivityResult. While it is true,
     * changeFragment and goBack do nothing, so no fragment transaction runs after the activity has
     * paused.
     */
    protected boolean isPaused = false;
    protected IabHelper iabHelper;

    private BaseAbstractService service;
    /**
     * unbound starts true and is cleared only once a connection arrives. bindRequested records
     * that bindService was called, so onDestroy knows whether to unbind.
     */
    private boolean unbound = true;
    private boolean bindRequested = false;
    private IabBroadcastReceiver iabBroadcastReceiver;

    /**
     * Id of the view that fragments are placed into. allowMessage also uses its parent as the
     * snackbar anchor.
     */
    protected abstract int getFragmentContainer();

    /**
     * If this returns null, the service is never bound and queued requesters are never served.
     */
    protected abstract Intent getBackgroundServiceIntent(Activity context);

    /**
     * Returning null disables billing: iabHelper stays null, and the buy and restore calls show
     * the no-Play-services message instead.
     */
    protected abstract String getBillingKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TestApp.start();

        // Each call checks its group and asks only if it is not granted. Only one dialog may be up
        // at a time, so when the first group is shown, the others wait in the queue and are shown
        // in turn from onRequestPermissionsResult.
        requestAppPermissions(PERMISSIONS_CAMERA, REQUEST_CAMERA, 0);
        requestAppPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE, 0);
        requestAppPermissions(PERMISSIONS_INTERNET, REQUEST_INTERNET, 0);

        // This replaces the default handler for every thread in the process, not just this
        // activity's.
        Thread.setDefaultUncaughtExceptionHandler(UltralabExceptionReporter.getInstance(this));
        // Stored before any binding so that requestServiceConnection in onResume can use it.
        serviceIntent = getBackgroundServiceIntent(this);

        initializeBilling();

        TestApp.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Event logging failures are swallowed so they never stop the resume.
        try {
            AppEventsLogger.activateApp(this);
        } catch (Throwable e) {
        }

        // requestServiceConnection binds only while no connection has arrived, so a resume after
        // connecting does not bind again.
        requestServiceConnection();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Throwable e) {
        }

        isPaused = true;
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The serviceConnection field below
     * receives the binder.
     */
    private void requestServiceConnection() {
        if (unbound && serviceIntent != null) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }
    }

    public boolean isServiceConnected() {
        // Both checks are needed, because a disconnect sets unbound back to true while the old
        // service reference stays in place.
        return !unbound && service != null;
    }

    /**
     * Serves queued requesters in order, then clears the list under the same lock. The index loop
     * re-reads the size on each pass, so a requester queued on this thread during a callback is
     * served in the same run.
     */
    private void onServiceConnected(BaseAbstractService service) {
        Log.d(getClass().getSimpleName(), "Requesting listeners");
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                BaseAbstractService.Requester listener = listeners.get(i);
                Log.d(getClass().getSimpleName(), "Requesting " + listener);
                listener.requestService(service);

            }
            listeners.clear();
            Log.d(getClass().getSimpleName(), "Done requesting listeners");
        }
    }

    /**
     * Serves the requester at once when connected, otherwise queues it for onServiceConnected. The
     * callback may therefore run synchronously or later, when the connection arrives.
     */
    @Override
    public void requestService(BaseAbstractService.Requester requester) {
        if (isServiceConnected()) {
            Log.d(getClass().getSimpleName(), "Service already connected. Requesting " + requester);
            requester.requestService(service);
        } else {
            synchronized (listeners) {
                Log.d(getClass().getSimpleName(), "Service not connected. Queueing " + requester);
                listeners.add(requester);
            }
        }
    }

    @Override
    public boolean hasInternetConnection() {
        // Returns false when there is no active network at all, as well as when the active one is
        // not connected.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Cached result of the last check or request for each group, returned by the hasXxxPermission
     * getters.
     */
    private boolean hasReadWritePermission = false;
    private boolean hasInternetPermission = false;
    private boolean hasCameraPermission = false;
    /**
     * Android shows one permission request at a time and cancels any other made meanwhile, so
     * groups asked for while one is on screen wait here for its result.
     */
    private final Queue<Pair<String[], Integer>> waitingPermissionRequests = new ArrayDeque<>();
    /**
     * True while a system permission dialog is up. It is set when requestPermissions is called and
     * cleared when the result arrives.
     */
    private boolean permissionRequestShown = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean proceed = false;
        for (int i = 0; i < grantResults.length; i++){
            proceed = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }

        // Any other request code changes no flag but still goes on to the queue handling below.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                hasReadWritePermission = proceed;
                break;
            case REQUEST_INTERNET:
                hasInternetPermission = proceed;
                break;
            case REQUEST_CAMERA:
                hasCameraPermission = proceed;
                break;
        }

        // The flag is cleared before draining so the next waiting group can be shown. The loop
        // stops as soon as one group opens a dialog, and groups that are already granted are
        // simply dropped from the queue.
        permissionRequestShown = false;
        while (!permissionRequestShown && !waitingPermissionRequests.isEmpty()) {
            Pair<String[], Integer> next = waitingPermissionRequests.poll();
            requestAppPermissions(next.first, next.second, 0);
        }
    }

    @Override
    public void allowMessage(final String[] permissions, final int requestCode) {
        // The anchor is the parent of the fragment container, or failing that the first child of
        // the content root. If neither can be found, no message is shown.
        View v = null;
        try {
            v = (View) findViewById(getFragmentContainer()).getParent();
        } catch (Throwable e) {
            try {
                v = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            } catch (Throwable e1) {
            }
        }
        if (v != null)
            try {
                Snackbar.make(v
                        , "Please, allow permissions", Snackbar.LENGTH_LONG)
                        .setAction("Allow", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Asking again goes through requestAppPermissions, so the group is
                                // queued if another dialog is already up.
                                requestAppPermissions(permissions, requestCode, 0);
                            }
                        })
                        .show(); // Don’t forget to show!
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void requestAppPermissions(String[] permissions, int requestCode, int delay) {
        boolean granted = false;
        for (String permission : permissions) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
            granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
        }

        // The check result is cached even when a dialog follows, so the getters report false until
        // onRequestPermissionsResult updates them.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                hasReadWritePermission = granted;
                break;
            case REQUEST_INTERNET:
                hasInternetPermission = granted;
                break;
            case REQUEST_CAMERA:
                hasCameraPermission = granted;

                break;
        }

        // If a dialog is already showing, the group is queued for onRequestPermissionsResult.
        // Otherwise this call marks a dialog as shown and opens it.
        if (!granted) {
            if (permissionRequestShown) {
                waitingPermissionRequests.add(new Pair<>(permissions, requestCode));
            } else {
                permissionRequestShown = true;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    @Override
    public boolean hasInternetPermission() {
        return hasInternetPermission;
    }

    @Override
    public boolean hasReadWritePermission() {
        return hasReadWritePermission;
    }

    @Override
    public boolean hasCameraPermission() {
        return hasCameraPermission;
    }

    /**
     * Replaces the container's content and pushes the change onto the back stack under the
     * fragment's simple class name, which goBack later pops. Non-null args overwrite the
     * fragment's arguments. Nothing happens while paused, and any failure is swallowed, leaving
     * the current fragment in place.
     */
    @Override
    public void changeFragment(Bundle args, BaseAbstractFragment f) {
        if (!isPaused) {
            try {
                if (args != null) {
                    f.setArguments(args);
                }
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(getFragmentContainer(), f)
                        .addToBackStack(f.getClass().getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The binder is cast to BaseAbstractService.ServiceBinder, so the bound service must return
     * that type from onBind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(BaseAbstractActivity.this.getClass().getSimpleName(), "Service connected");
            BaseAbstractActivity.this.service = ((BaseAbstractService.ServiceBinder) service).getService();
            // Queued requesters are served before unbound is cleared, so isServiceConnected still
            // returns false inside their callbacks, and any requestService call made there is
            // queued into the list being served.
            BaseAbstractActivity.this.onServiceConnected(BaseAbstractActivity.this.service);
            unbound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(BaseAbstractActivity.this.getClass().getSimpleName(), "Service disconnected");
            // The old service reference is kept. isServiceConnected reports false, and the next
            // onResume binds again.
            unbound = true;
        }
    };

    @Override
    public void clearCache() {
        // Frees Glide's in-memory image cache. Any exception Glide throws is ignored.
        try {
            Glide.get(this).trimMemory(60);
            Glide.get(this).clearMemory();
        } catch (Exception e) {
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearCache();

        Log.d(getClass().getSimpleName(), "onLowMemory: " + (Runtime.getRuntime().freeMemory() / 1024.0F));
    }

    @Override
    public ContentResolver getContentRes() {
        return getContentResolver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive before onResume, so the paused flag is cleared here to let fragment
        // changes made while handling the result go through.
        isPaused = false;
        if (iabHelper != null) {
            // Results that iabHelper handles stop here. Anything else goes to the default
            // handling.
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void goBack() {
        if (!isPaused)
            getFragmentManager().popBackStack();
    }

    /**
     * Setup finishes asynchronously, and the buy and restore methods act only once iabHelper
     * reports setup done. An exception while building or starting the helper leaves iabHelper
     * null, which hasPlayServices reports as false.
     */
    private void initializeBilling() {
        try {
            String billingKey = getBillingKey();

            if (billingKey == null) {
                Log.e(getClass().getSimpleName(), "Billing key is null, in app purchase disabled");
                return;
            }

            iabHelper = new IabHelper(this, billingKey);
            iabHelper.enableDebugLogging(true, "logd");
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("logd", "onIabSetupFinished : setup error !");
                        return;
                    }
                    // IAB is set up; listen for purchase updates and query the inventory.
                    iabBroadcastReceiver = new IabBroadcastReceiver(BaseAbstractActivity.this);
                    // The receiver is registered only after setup succeeds, so onDestroy
                    // unregisters only when this field was set.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(iabBroadcastReceiver, broadcastFilter);

                    iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
            iabHelper = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        // Called by the receiver when purchases change. It reruns the inventory query with the
        // same listener.
        iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
    }

    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
        }
    };

    @Override
    protected void onDestroy() {
        // Unbound whenever a bind was made, even if its connection never arrived or was lost.
        if (bindRequested) {
            unbindService(serviceConnection);
        }

        // The helper is disposed and nulled before the receiver is unregistered. Both are released
        // before super.onDestroy.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }

        if (iabBroadcastReceiver != null) {
            unregisterReceiver(iabBroadcastReceiver);
        }

        super.onDestroy();
    }

    /**
     * Launches the purchase flow for the lower-cased sku. The listener gets true for a successful
     * purchase whose state is 0 or for response 7, and false for any other failure. A successful
     * purchase with any other state calls nothing. With no helper, the user sees the
     * no-Play-services message. Before setup finishes, or if the launch throws, the listener is
     * never called.
     */
    @Override
    public void buyOffer(String sku, final OnCompleteListener<Boolean> completeListener) {
        if (iabHelper == null) {
            BaseAbstractActivity.this.showMessage(getString(R.string.erro_hasnt_play_services));
        } else if (iabHelper.ismSetupDone()) {
            try {
                iabHelper.launchPurchaseFlow(this, sku.toLowerCase(), 5002, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (info != null && result.isSuccess()) {
                            if (info.getPurchaseState() == 0) {
                                completeListener.success(true);
                            }
                        } else if (result.getResponse() == 7) {
                            // item already owned
                            completeListener.success(true);
                        } else {
                            completeListener.success(false);
                        }
                    }
                });
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Runs the same flow, request code and outcome rules as buyOffer.
     */
    @Override
    public void buyItem(String sku, final OnCompleteListener<Boolean> completeListener) {
        if (iabHelper == null) {
            BaseAbstractActivity.this.showMessage(getString(R.string.erro_hasnt_play_services));
        } else if (iabHelper.ismSetupDone()) {
            try {
                iabHelper.launchPurchaseFlow(this, sku.toLowerCase(), 5002, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (info != null && result.isSuccess()) {
                            if (info.getPurchaseState() == 0) {
                                completeListener.success(true);
                            }
                        } else if (result.getResponse() == 7) {
                            // item already owned
                            completeListener.success(true);
                        } else {
                            completeListener.success(false);
                        }
                    }
                });
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Builds the dialog on the first call and reuses it afterwards, so a first call with false
     * only builds it. Hiding uses cancel, and the user cannot dismiss the dialog.
     */
    public void showProgress(boolean show) {
        if (progressDialog != null) {
            if (show) {
                progressDialog.show();
            } else {
                progressDialog.cancel();
            }
            return;
        }

        progressDialog = new ProgressDialog(BaseAbstractActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.restore_dialog_text));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (show) {
            progressDialog.show();
        }
    }

    /**
     * Shows progress, queries the inventory, then parses every purchase string as JSON and
     * collects its productId. The ids are resolved through service.getIds one at a time; when none
     * are left, progress is hidden and the collected ids go to restorePacks. Nothing happens
     * before setup is done.
     */
    @Override
    public void restorePurchases() {
        if (iabHelper == null) {
            BaseAbstractActivity.this.showMessage(getString(R.string.erro_hasnt_play_services));
        } else if (iabHelper.ismSetupDone()) {
            showProgress(true);
            try {
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        ArrayList<String> allPurchases = new ArrayList<>();
                        try {
                            allPurchases = iabHelper.getAllPurchases();
                        } catch (RemoteException e) {
                            showProgress(false);
                            BaseAbstractActivity.this.showMessage(getString(R.string.error_restore_purchse));
                            return;
                        }

                        final ArrayList<String> finalAllPurchases = allPurchases;
                        // With no purchases, progress is hidden and the user is told, with the app
                        // name added.
                        if (finalAllPurchases.size() == 0) {
                            showProgress(false);
                            BaseAbstractActivity.this.showMessage(getString(R.string.error_hasnt_purchases) + " " + getString(R.string.app_name));
                        } else {
                            // Parsing and resolving wait for the service; requestService queues
                            // this until the service is bound.
                            requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
                                @Override
                                public void requestService(final BaseAbstractService service) {
                                    final Queue<String> queue = new ArrayDeque<>();

                                    for (String p : finalAllPurchases) {
                                        String originalJson = p;
                                        JSONObject json;
                                        try {
                                            json = new JSONObject(originalJson);
                                            String productId = json.getString("productId");
                                            queue.add(productId);
                                        } catch (Throwable tr) {
                                            // A purchase that cannot be parsed shows an error, but
                                            // the remaining ones are still collected.
                                            showMessage(getString(R.string.error_restore_purchse));
                                        }
                                    }

                                    if (queue.size() > 0) {
                                        final Queue<String> allProductIds = new ArrayDeque<>();

                                        // The first id is polled as this call's argument, and the
                                        // listener passes itself back for each later id, so calls
                                        // never overlap. For example, with ids A and B: getIds(A)
                                        // runs, its ids are added, then getIds(B) runs, its ids
                                        // are added, and with the queue empty restorePacks is
                                        // called.
                                        service.getIds(new OnCompleteListener<List<String>>() {
                                            @Override
                                            public void success(List<String> result) {
                                                for (String id : result) {
                                                    allProductIds.add(id);
                                                }
                                                success();
                                            }

                                            private void success() {
                                                if (queue.size() > 0) {
                                                    service.getIds(this, queue.poll());
                                                } else {
                                                    showProgress(false);
                                                    // If no ids came back, progress just closes with no
                                                    // message.
                                                    if (allProductIds.size() > 0) {
                                                        restorePacks(allProductIds);
                                                    }
                                                }
                                            }
                                        }, queue.poll());
                                    } else {
                                        // Every purchase failed to parse, so only the progress is
                                        // hidden.
                                        showProgress(false);
                                    }
                                }
                            });
                        }
                    }
                });
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Downloads packs one after another, looking each id up upper-cased through
     * getStoreDetailData. A pack that is already installed, an empty lookup, a download error and
     * a finished download all continue through successDownload, so one failure does not stop the
     * rest. The dialog closes only when the queue is empty.
     */
    private void restorePacks(final Queue<String> packQueue) {
        LayoutInflater li = LayoutInflater.from(BaseAbstractActivity.this);
        View v = li.inflate(R.layout.prgress_dialog_all, null);

        final TextView title = (TextView) v.findViewById(R.id.pd_title);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.pd_bar);

        Drawable progressDrawable = progressBar.getProgressDrawable();
        progressDrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // max is read before any poll, so it counts every pack; with 3 ids the title starts at 0
        // of 3.
        final int max = packQueue.size();
        title.setText(String.format("DOWNLOADED %d OUT OF %d PACKS", 0, max));
        progressBar.setMax(max);
        progressBar.setProgress(0);

        final ProgressDialog progress = new ProgressDialog(BaseAbstractActivity.this);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        // The content is set after show, replacing the dialog's default layout with the inflated
        // one.
        progress.setContentView(v);

        requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
            @Override
            public void requestService(final BaseAbstractService service) {
                // restorePacks is called only with a non-empty queue, so this first poll has an
                // element.
                service.getStoreDetailData(packQueue.poll().toUpperCase(), new OnCompleteListener<List<StoreDetailModel>>() {
                    @Override
                    public void success(final List<StoreDetailModel> res) {
                        if (res != null && res.size() != 0) {
                            // Only the first model's pack title is checked against the installed
                            // packs.
                            if (service.getInstalledPacks().contains(res.get(0).getPackTitle())) {
                                successDownload();
                            } else {
                                service.downloadPack(res, new DownloadListener() {
                                    @Override
                                    public void onProgressUpdate(int downloadProgress) {

                                    }

                                    @Override
                                    public void onDownloadError(String error) {
                                        StringBuilder stringBuffer = new StringBuilder();
                                        stringBuffer.append("Error downloading pack");
                                        if (res != null && !res.isEmpty()) {
                                            stringBuffer.append(" : ");
                                            stringBuffer.append(res.get(0).getPackTitle());
                                        }
                                        BaseAbstractActivity.this.showMessage(stringBuffer.toString());

                                        successDownload();
                                    }

                                    @Override
                                    public void success(List<File> result) {
                                        // Logs a pack-download event with the first model's
                                        // product id.
                                        String productId = res.get(0).getProductId();
                                        EventHandler.event(EventHandler.Events.EVENT_PACK_DOWNLOAD, BaseAbstractActivity.this, productId);
                                        successDownload();
                                    }
                                });
                            }
                        } else {
                            BaseAbstractActivity.this.showMessage("Error downloading pack");
                            successDownload();
                        }
                    }

                    // The bar rises as each next id starts. With 3 ids it reads 1 of 3 while the
                    // second is fetched and 2 of 3 during the third; once the queue is empty, the
                    // completion message shows and the dialog closes.
                    private void successDownload() {
                        if (packQueue.size() > 0) {
                            service.getStoreDetailData(packQueue.poll().toUpperCase(), this);
                            progressBar.setProgress(progressBar.getProgress() + 1);
                            title.setText(String.format("DOWNLOADED %d OUT OF %d PACKS", progressBar.getProgress(), max));

                        } else {
                            BaseAbstractActivity.this.showMessage("All packs has been restored");
                            progress.cancel();
                        }
                    }
                });
            }
        });
    }

    /**
     * True whenever a helper was built, even if its setup later failed.
     */
    @Override
    public boolean hasPlayServices() {
        return iabHelper != null;
    }
}
