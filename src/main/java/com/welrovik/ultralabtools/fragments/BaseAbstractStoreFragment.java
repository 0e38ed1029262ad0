/*
 * Drives a store screen listing downloadable packs. onCreateView wires the back and gift buttons
 * and sets the adapter, then either reuses a cached result or calls updateData. updateData fetches
 * installed pack titles and store data through the host's service; success marks installed packs
 * and passes the list to setData. Tapping an item opens the store detail through the subclass when
 * online. The gift dialog checks a redeem code and downloads the returned pack through download,
 * which works through a queue of product ids one at a time behind a blocking progress dialog.
 */
package com.welrovik.ultralabtools.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.DownloadListener;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public abstract class BaseAbstractStoreFragment<T extends BaseTransactionHandler> extends BaseAbstractFragment<T> implements OnCompleteListener<List<StoreModel>>, BaseAbstractAdapter.OnItemClickListener<StoreModel> {
    protected BaseAbstractStoreAdapter adapter;
    protected Context context;
    protected View progress;
    protected List<StoreModel> result;
    protected List<String> installedPacks;
    protected RecyclerView list;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates getLayoutId() into this.view, so every lookup below must come after
        // this call.
        super.onCreateView(inflater, container, savedInstanceState);
        context = inflater.getContext();
        list = (RecyclerView) this.view.findViewById(getListId());
        progress = this.view.findViewById(getProgressId());
        this.view.findViewById(getBackButtonId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.view.findViewById(getGiftId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGiftDialog();
            }
        });

        adapter = getAdapter();
        adapter.setOnItemClickListener(BaseAbstractStoreFragment.this);
        list.setAdapter(adapter);

        // A result kept from an earlier load is shown again when the view is rebuilt, with no new
        // store request.
        if (result != null && !result.isEmpty()) {
            setData(result);
        } else {
            updateData();
        }

        return this.view;
    }

    public void showGiftDialog() {
        // 24dp on the sides and half that, 12dp, above and below the code field.
        int padding = (int) Utils.dpToPx(24, getActivity());
        final AppCompatEditText et = new AppCompatEditText(getActivity());
        getAlertBuilder().setTitle("REDEEM YOUR CODE")
                .setMessage("PLEASE ENTER THE CODE BELLOW")
                .setPositiveButton("REDEEM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        transactionHandler.requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
                            @Override
                            public void requestService(final BaseAbstractService service) {
                                // An empty code is detected only inside the service callback,
                                // after the progress dialog is already up, so it is hidden again
                                // before returning.
                                if (et.getText().toString().isEmpty()) {
                                    showProgress(false);
                                    return;
                                }
                                service.checkGift(et.getText().toString(), new OnCompleteListener<String>() {
                                    @Override
                                    public void success(String productId) {
                                        showProgress(false);
                                        // A null product id means no pack is downloaded; only the
                                        // spinner is removed.
                                        if (productId != null) {
                                            downloadPack(productId);
                                        }
                                    }
                                });
                            }
                        });
                    }
                })
                .setView(et, padding, (int) (0.5f * padding), padding, (int) (0.5f * padding))
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @NonNull
    protected AlertDialog.Builder getAlertBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    /**
     * Wraps a single redeemed id in a queue so it follows the same path as multi-pack downloads.
     */
    private void downloadPack(final String productId) {
        Queue<String> queue = new ArrayDeque<String>();
        queue.add(productId);
        download(queue);
    }


    /**
     * packQueue is shared by all the callbacks below and emptied as each pack is fetched. It
     * should hold at least one id, because poll on an empty queue hands null to
     * getStoreDetailData.
     */
    public void download(final Queue<String> packQueue) {
        final View progressView = LayoutInflater.from(getActivity()).inflate(com.welrovik.ultralabtools.R.layout.prgress_dialog_all, null);
        final TextView title = (TextView) progressView.findViewById(com.welrovik.ultralabtools.R.id.pd_title);
        final ProgressBar progressBar = (ProgressBar) progressView.findViewById(com.welrovik.ultralabtools.R.id.pd_bar);
        Drawable drawable = progressBar.getProgressDrawable();
        if (drawable != null) {
            drawable.setColorFilter(getResources().getColor(com.welrovik.ultralabtools.R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
        // Before the first callback, the bar and title assume a total of one pack;
        // onProgressUpdate later rewrites the title using the size of the fetched detail list.
        title.setText(String.format("DOWNLOADED %d OUT OF %d PACKS", 0, 1));
        progressBar.setMax(1);
        progressBar.setProgress(0);
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        // The custom layout is set after show, so the dialog displays the inflated title and bar
        // instead of its own progress views.
        progress.setContentView(progressView);
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
            @Override
            public void requestService(final BaseAbstractService service) {
                progress.setIndeterminate(false);
                service.getStoreDetailData(packQueue.poll(), new OnCompleteListener<List<StoreDetailModel>>() {
                    // Called after each pack ends, whether it succeeded or failed. If ids remain,
                    // the next is fetched with this same listener, continuing the chain. Otherwise
                    // the dialog is cancelled, and any error from cancel is ignored.
                    private void successDownload() {
                        if (packQueue.size() > 0) {
                            service.getStoreDetailData(packQueue.poll(), this);
                            progressBar.setProgress(progressBar.getProgress() + 1);
                            title.setText(String.format("DOWNLOADED %d OUT OF %d PACKS", progressBar.getProgress(), 1));
                        } else {
                            try {
                                progress.cancel();
                            } catch (Throwable e) {
                            }
                        }
                    }

                    @Override
                    public void success(final List<StoreDetailModel> result) {
                        service.downloadPack(result, new DownloadListener() {
                            @Override
                            public void onProgressUpdate(int progress) {
                                // The value comes straight from the downloader. With 3 detail
                                // entries and progress 2, the title reads "DOWNLOADED 2 OUT OF 3
                                // PACKS".
                                progressBar.setProgress(progress);
                                title.setText(String.format("DOWNLOADED %d OUT OF %d PACKS", progressBar.getProgress(), result.size()));
                            }

                            @Override
                            public void onDownloadError(String message) {
                                // The message names the first detail's pack title when one exists,
                                // e.g. "Error downloading pack : Summer".
                                StringBuilder builder = new StringBuilder("Error downloading pack");
                                if (result != null && !result.isEmpty()) {
                                    builder.append(" : ").append(result.get(0).getPackTitle());
                                }
                                transactionHandler.showMessage(builder.toString());
                                // A failed pack does not stop the chain: remaining ids are still
                                // downloaded, and the dialog closes only once the queue is empty.
                                if (packQueue.size() == 0) {
                                    try {
                                        progress.cancel();
                                    } catch (Throwable e) {
                                    }
                                } else {
                                    successDownload();
                                }
                            }

                            @Override
                            public void success(List<File> files) {
                                // The download event reports the first detail's product id, so
                                // this branch expects a non-empty result.
                                String productId = result.get(0).getProductId();
                                EventHandler.event(EventHandler.Events.EVENT_PACK_DOWNLOAD, getActivity(), productId);
                                successDownload();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void success(List<StoreModel> result) {
        // installedPacks is read in updateData before getStoreData is called, so it is set when
        // this runs. Packs are matched by title. A null or empty result ends the loading state;
        // the store is fetched again when the screen is opened again.
        if (result != null && !result.isEmpty()) {
            // Kept so that onCreateView can reuse it and onItemClicked can pass the full list on.
            this.result = result;
            for (StoreModel s : result) {
                if (s != null && installedPacks.contains(s.getPackTitle())) {
                    s.setIsDownloaded(true);
                }
            }
            setData(result);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    protected void setData(List<StoreModel> result) {
        adapter.addAll(result);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onItemClicked(StoreModel item, int position, View view) {
        // With no connection, a message is shown and nothing opens.
        if (!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(com.welrovik.ultralabtools.R.string.no_internet_connection));
        } else {
            Bundle b = new Bundle();
            // The stored list is cast to ArrayList for the bundle, so the service must deliver an
            // ArrayList, or this cast throws.
            b.putParcelableArrayList(BUNDLE_PACKS_LIST, (ArrayList<StoreModel>) result);
            b.putParcelable(BUNDLE_FILTER, item);
            openStoreInFragment(b);
        }
    }

    @Override
    public void onItemLongClicked(StoreModel item, int position, View view) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the context captured in onCreateView, with no extra payload.
        EventHandler.event(EventHandler.Events.EVENT_STORE_CLOSE, context, null);
    }

    protected void updateData() {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
            @Override
            public void requestService(BaseAbstractService service) {
                // The subclass hook receives the service first, before installed packs are read
                // and the store request starts.
                onServiceRequested(service);
                installedPacks = service.getInstalledPacks();
                service.getStoreData(BaseAbstractStoreFragment.this);
            }
        });
    }


    /**
     * The list, progress, back and gift ids are all looked up in the view inflated from
     * getLayoutId().
     */
    protected abstract int getListId();

    protected abstract int getProgressId();

    protected abstract BaseAbstractStoreAdapter getAdapter();

    protected abstract int getBackButtonId();

    protected abstract int getGiftId();

    protected abstract void openStoreInFragment(Bundle b);

    protected abstract void onServiceRequested(BaseAbstractService service);
}
