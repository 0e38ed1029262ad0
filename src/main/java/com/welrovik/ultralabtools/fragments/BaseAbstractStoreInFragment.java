/*
 * Shows one store pack. It reads the pack and the full pack list from the fragment arguments,
 * binds views through ids that subclasses supply, and asks the transaction handler for a service
 * that returns the installed packs and the pack's detail items. Those items arrive in success,
 * which fills the main list (with optional header and footer) and the slide-up list of every item,
 * then sets up the download and buy controls by pack type. Clicks go through onClick to buying,
 * the offer, the action dialog or download. download works through a queue of packs one at a time
 * behind a dialog that cannot be cancelled, and marks finished packs in packLists.
 */
package com.welrovik.ultralabtools.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.DownloadListener;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Subclasses supply every layout id and both adapters. T is the handler type passed to
 * BaseAbstractFragment, and the transactionHandler used here makes service requests, purchases,
 * messages and back navigation.
 */
public abstract class BaseAbstractStoreInFragment<T extends BaseTransactionHandler> extends BaseAbstractFragment<T>
        implements OnCompleteListener<List<StoreDetailModel>>, View.OnClickListener {

    /**
     * Length in milliseconds of the offer and list slide animations; the close-button fade uses
     * its own 200 ms.
     */
    public static final int DURATION = 300;
    protected RecyclerView list;
    protected View progress;
    protected TextView title;
    @Nullable
    private TextView downloadButtonTitle;
    @Nullable
    private TextView actionButton;
    protected View header;
    protected View footer;
    protected BaseAbstractStoreInAdapter adapter;
    protected ProgressDialog progressDialog;
    /**
     * Titles of installed packs, filled in the service callback of updateData. isDownloaded
     * matches the pack title against it.
     */
    protected List<String> installedPacks;
    protected StoreModel storeModel;
    /**
     * Every pack, from the arguments. downloadAllPacks selects from it and setDownloadedPack flags
     * its entries, so the flags persist only in these objects.
     */
    protected List<StoreModel> packLists;
    protected View downloadButton;
    @Nullable
    private TextView offerDescription;
    @Nullable
    protected View offerView;
    @Nullable
    protected View closeOffer;
    @Nullable
    protected View storeInListClose;

    @Nullable
    private TextView offerAction;
    /**
     * Last non-empty detail result. When a single pack is queued, its size is the progress maximum
     * in download; showProgress also uses it as its maximum.
     */
    protected List<StoreDetailModel> storeDetailList;
    /**
     * Slide-up panel listing every detail item. It is measured in initialize so that closeList can
     * slide it out by its own height.
     */
    protected View storeInListView;
    protected View actionView;
    protected BaseAbstractStoreInListAdapter storeInListAdapter;

    protected abstract BaseAbstractStoreInAdapter getAdapter();

    protected abstract int getProgressId();

    protected abstract int getListId();

    protected abstract int getActionButtonId();

    protected abstract int getTitleId();

    protected abstract int getCloseOfferButtonId();

    protected abstract int getDownloadButtonId();

    protected abstract int getBackButtonId();

    protected abstract int getHeaderTitleId();

    protected abstract int getFooterViewId();

    /**
     * Returning -1 means no header is inflated, and success then skips the header block entirely.
     */
    protected abstract int getHeaderViewId();

    protected abstract int getHeaderImageId();

    /**
     * Returns a view id inside the header, or -1 to leave the description unset, the same way
     * getHeaderTitleId does.
     */
    protected abstract int getHeaderDescription();

    protected abstract int getOfferViewId();

    protected abstract int getOfferDescriptionId();

    protected abstract int getOfferActionId();

    protected abstract int getDownloadButtonTitleId();

    protected abstract BaseAbstractStoreInListAdapter getListAdapter();

    protected abstract int getStoreInListViewId();

    protected abstract int getStoreInListId();

    protected abstract int getActionViewId();

    protected abstract int getStoreInListTitle();

    protected abstract int getCloseStoreInListButton();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first. The inherited view field is both what this method returns and what
        // initialize searches.
        super.onCreateView(inflater, container, savedInstanceState);
        storeModel = getArguments().getParcelable(BUNDLE_FILTER);
        // Without a pack argument nothing is bound or requested, and the view fields stay null;
        // onBackPressed and onDestroy null-check for this case.
        if (storeModel == null) {
            return view;
        }
        packLists = getArguments().getParcelableArrayList(BUNDLE_PACKS_LIST);

        // initialize must come before updateData and the title text, because it binds title, and
        // success later relies on adapter, list and footer.
        initialize();
        updateData(storeModel.getProductId());
        title.setText(storeModel.getPackTitle().toUpperCase());
        // Paired with the EVENT_PACK_CLOSE event sent in onDestroy for the same product id.
        EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, inflater.getContext(), storeModel.getProductId());
        return view;
    }

    private void initialize() {
        list = ((RecyclerView) view.findViewById(getListId()));
        adapter = getAdapter();
        list.setAdapter(adapter);

        progress = view.findViewById(getProgressId());
        title = (TextView) view.findViewById(getTitleId());
        view.findViewById(getBackButtonId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseAbstractStoreInFragment.this.onBackPressed();
            }
        });

        closeOffer = view.findViewById(getCloseOfferButtonId());

        downloadButtonTitle = ((TextView) view.findViewById(getDownloadButtonTitleId()));
        downloadButton = view.findViewById(getDownloadButtonId());
        offerDescription = ((TextView) view.findViewById(getOfferDescriptionId()));
        actionButton = ((TextView) view.findViewById(getActionButtonId()));
        offerAction = ((TextView) view.findViewById(getOfferActionId()));
        offerView = view.findViewById(getOfferViewId());
        actionView = view.findViewById(getActionViewId());
        // Measured with unspecified specs, so its natural height is known before layout and the
        // offer slide deltas can be computed.
        actionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        storeInListView = view.findViewById(getStoreInListViewId());
        storeInListView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        storeInListAdapter = getListAdapter();
        ((RecyclerView) storeInListView.findViewById(getStoreInListId())).setAdapter(storeInListAdapter);
        ((TextView) storeInListView.findViewById(getStoreInListTitle())).setText(storeModel.getPackTitle());
        storeInListClose = storeInListView.findViewById(getCloseStoreInListButton());
        storeInListClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeList();
            }
        });

        // The header is inflated without a parent, and only when the subclass gives an id other
        // than -1.
        header = getHeaderViewId() == -1 ? null : LayoutInflater.from(getActivity()).inflate(getHeaderViewId(), null);

        // Tapping the footer opens the full item panel. The footer is attached to the main list
        // only when some item has isVsco set.
        footer = LayoutInflater.from(getActivity()).inflate(getFooterViewId(), null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the item panel is visible, back only slides the panel down. Otherwise the adapter
        // cache is cleared and the handler navigates back.
        if (storeInListView != null && storeInListView.getVisibility() == View.VISIBLE) {
            closeList();
        } else {
            if (adapter != null) {
                adapter.clearCache();
            }
            if (transactionHandler != null) {
                transactionHandler.goBack();
            }
        }
    }

    /**
     * Hook that subclasses can override. It receives the service before the installed packs are
     * read and the details are requested.
     */
    public void onServiceRequested(BaseAbstractService service) {
    }

    @Override
    public void success(List<StoreDetailModel> result) {
        // A null or empty result ends the loading state; the pack is asked for again when the
        // screen is opened again.
        if (result == null || result.isEmpty()) {
            progress.setVisibility(View.GONE);
            return;
        }
        // Stored even when detached, so that a later download can still size its progress. The UI
        // is only touched while attached.
        storeDetailList = result;
        if (!isAttached) {
            return;
        }
        if (header != null) {
            // Each header text is optional by id; a null pack title or description becomes empty
            // text, otherwise it is upper-cased.
            if (-1 != getHeaderTitleId()) {
                ((TextView) header.findViewById(getHeaderTitleId())).setText(storeModel.getPackTitle() != null ? storeModel.getPackTitle().toUpperCase() : "");
            }
            if (-1 != getHeaderDescription()) {
                ((TextView) header.findViewById(getHeaderDescription())).setText(storeModel.getPackDescription() != null ? storeModel.getPackDescription().toUpperCase() : "");
            }

            // Glide loads the pack preview into the header image with no transition before the
            // header is handed to the adapter.
            Glide.with(getActivity()).load(storeModel.getPackPreview()).dontAnimate().into(((ImageView) header.findViewById(getHeaderImageId())));
            adapter.setHeader(header, true);
        }

        progress.setVisibility(View.GONE);

        // Items with isVsco set become the main list whenever there is at least one. For example,
        // if 5 items arrive and 2 are flagged, the main list shows those 2 plus the footer and the
        // panel shows all 5. If none are flagged, the main list shows all 5 and has no footer.
        List<StoreDetailModel> vscoList = new ArrayList<>();
        for (StoreDetailModel m : result) {
            if (m.isVsco()) {
                vscoList.add(m);
            }
        }

        if (!vscoList.isEmpty()) {
            adapter.setFooter(footer);
        }

        adapter.addAll(vscoList.isEmpty() ? result : vscoList);
        // The adapter is set on the list again after its header, footer and items have changed.
        list.setAdapter(adapter);

        storeInListAdapter.addAll(storeDetailList);

        configureActionView();
    }

    /**
     * The download control is shown in every case. A downloaded pack only gets the downloaded
     * label and no click listener, so its label cannot start onClick.
     */
    private void configureActionView() {
        boolean isDownloaded = isDownloaded();

        downloadButton.setVisibility(View.VISIBLE);

        if (isDownloaded) {
            downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
        } else {
            downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
            downloadButtonTitle.setOnClickListener(this);
            switch (storeModel.getType()) {
                // Only PAID wires the action button, offer action and close button to onClick. A
                // missing offer title falls back to a fixed label, and a missing offer description
                // becomes empty text.
                case PAID:
                    actionButton.setText(storeModel.getDownloadButtonTitle().toUpperCase());

                    String offerDescriptionText = storeModel.getOfferDescription();
                    offerDescription.setText(offerDescriptionText == null ? "" : offerDescriptionText.toUpperCase());

                    String offerText = storeModel.getOfferTitle();
                    offerAction.setText(offerText == null ? "BUY OFFER" : offerText.toUpperCase());
                    actionButton.setOnClickListener(this);
                    offerAction.setOnClickListener(BaseAbstractStoreInFragment.this);
                    closeOffer.setOnClickListener(this);
                    break;
                // FREE, PURCHASED and ACTION have no offer panel; their download label alone leads
                // into onClick.
                case FREE:
                case PURCHASED:
                    offerView.setVisibility(View.GONE);
                    break;
                case ACTION:
                    offerView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Compares the pack title, not the product id. updateData sets installedPacks before it
     * requests details, so the list is filled by the time success calls this.
     */
    protected boolean isDownloaded() {
        return installedPacks.contains(storeModel.getPackTitle());
    }

    /**
     * Slides the action view up from getFromYDelta pixels below its place and makes it visible
     * when the slide starts. For example, an action view measured at 400 px with a 120 px download
     * button starts 280 px lower and rises to 0 over 300 ms.
     */
    protected void showOffer() {
        // Clearing first cancels any slide still running, so a fast show after hide starts from a
        // clean state.
        actionView.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(0, 0, getFromYDelta(), 0);
        animation.setDuration(DURATION);
        animation.setInterpolator(new LinearOutSlowInInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                actionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(animation);
    }

    /**
     * Same formula as getToYDelta, so hideOffer ends exactly where showOffer begins, with only the
     * download-button-high strip left in view.
     */
    protected int getFromYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    /**
     * Reverse of showOffer: it slides down by getToYDelta and sets the view GONE only when the
     * slide ends.
     */
    protected void hideOffer() {
        actionView.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, getToYDelta());
        animation.setDuration(DURATION);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(animation);
    }

    protected int getToYDelta() {
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clearCache();
        }

        if (storeModel != null) {
            EventHandler.event(EventHandler.Events.EVENT_PACK_CLOSE, getActivity(), storeModel.getProductId());
        }
    }

    /**
     * The service callback stores installedPacks before requesting details, because success reads
     * them through isDownloaded. The detail result returns to this fragment's success.
     */
    protected void updateData(final String productId) {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
            @Override
            public void requestService(BaseAbstractService service) {
                onServiceRequested(service);
                installedPacks = service.getInstalledPacks();
                service.getStoreDetailData(productId, BaseAbstractStoreInFragment.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click is checked for a connection first; without one, only a message is shown.
        if (!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
            return;
        }

        int id = v.getId();
        if (id == getActionButtonId()) {
            buyPack();
        } else if (id == getOfferActionId()) {
            buyOffer();
        } else if (id == getDownloadButtonTitleId()) {
            // A one-pack queue is built up front for FREE and PURCHASED. PAID opens the offer
            // panel when an offer product exists and otherwise buys the pack; ACTION opens the
            // action dialog.
            Queue<StoreModel> packQueue = new ArrayDeque<>();
            packQueue.add(storeModel);
            switch (storeModel.getType()) {
                case FREE:
                    download(packQueue);
                    break;
                case PAID:
                    if (storeModel.getOfferProductId() != null) {
                        showOffer();
                    } else {
                        buyPack();
                    }
                    break;
                case ACTION:
                    doAction();
                    break;
                case PURCHASED:
                    download(packQueue);
                    break;
            }
        } else if (id == getCloseOfferButtonId()) {
            hideOffer();
        }
    }

    /**
     * A true purchase result logs the offer event and asks whether to download; the positive
     * button queues every matching pack. A false result does nothing, and a missing offer id only
     * shows a message.
     */
    private void buyOffer() {
        if (storeModel.getOfferProductId() != null) {
            transactionHandler.buyOffer(storeModel.getOfferProductId(), new OnCompleteListener<Boolean>() {
                @Override
                public void success(Boolean result) {
                    if (result) {
                        EventHandler.event(EventHandler.Events.EVENT_OFFER_BUYED, getActivity(), storeModel.getOfferProductId());

                        new AlertDialog.Builder(
                                getActivity()).setMessage("Download all purchased packs?")
                                .setTitle("Purchase action").setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadAllPacks();
                                    }
                                }).setNegativeButton(storeModel.getActionCancelButtonTitle(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                }
            });
        } else {
            transactionHandler.showMessage("Error when buying offers");
        }
    }

    /**
     * Queues every PAID pack in packLists that is not flagged as downloaded, in list order.
     */
    private void downloadAllPacks() {

        Queue<StoreModel> packQueue = new ArrayDeque<>();
        for (StoreModel m : packLists) {
            if (m.getType() == StoreModel.Type.PAID && !m.isDownloaded()) {
                packQueue.add(m);
            }
        }

        download(packQueue);
    }

    /**
     * Matches product ids ignoring case and flags every matching entry, so a later
     * downloadAllPacks skips it.
     */
    private void setDownloadedPack(String packId) {
        for (StoreModel m : packLists) {
            if (packId.equalsIgnoreCase(m.getProductId())) {
                m.setIsDownloaded(true);
            }
        }
    }

    /**
     * Downloads the queued packs one after another, and the queue must hold at least one pack. The
     * first pack is taken here and each later one only after the previous one has succeeded or
     * failed, so the queue is drained as the downloads go.
     */
    public void download(final Queue<StoreModel> packQueue) {
        // The wording is PACKS for a queue of more than one and FILTERS otherwise. For example, 3
        // packs give "DOWNLOADED 0 OUT OF 3 PACKS", while 1 pack with 12 detail items gives
        // "DOWNLOADED 0 OUT OF 12 FILTERS".
        final String pdTitle = "DOWNLOADED %d OUT OF %d " +
                (packQueue.size() > 1 ? "PACKS" : "FILTERS");
        final View progressView = LayoutInflater.from(getActivity()).inflate(R.layout.prgress_dialog_all, null);
        final TextView title = (TextView) progressView.findViewById(R.id.pd_title);
        final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.pd_bar);
        if (progressBar.getProgressDrawable() != null) {
            progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        // Captured before the first poll so that it counts the whole queue.
        final int max = packQueue.size();

        // a single pack counts its filters, several packs count the packs
        title.setText(String.format(pdTitle, 0, max == 1 ? storeDetailList.size() : max));
        progressBar.setMax(max == 1 ? storeDetailList.size() : max);
        progressBar.setProgress(0);

        // Takes the first pack now; the rest stay in the queue for successDownload.
        final StoreModel model = packQueue.poll();
        final ProgressDialog progress = new ProgressDialog(getActivity());

        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        // Set after show, so that the custom layout replaces the content the dialog installs when
        // it is first shown.
        progress.setContentView(progressView);

        transactionHandler.requestService(new BaseAbstractService.Requester<BaseAbstractService>() {
            @Override
            public void requestService(final BaseAbstractService service) {
                progress.setIndeterminate(false);

                service.getStoreDetailData(model.getProductId(), new OnCompleteListener<List<StoreDetailModel>>() {

                    // If packs remain, it requests the next pack's details with this same
                    // listener, then raises the bar by one and updates the title. For a queue of
                    // 3, the bar reads 1 then 2 as the second and third packs start, and after the
                    // third the empty queue closes the dialog. On an empty queue, the offer panel
                    // is hidden, the download label is shown as downloaded and disabled, and the
                    // dialog is closed.
                    private void successDownload() {
                        if (packQueue.size() > 0) {
                            service.getStoreDetailData(packQueue.poll().getProductId(), this);
                            progressBar.setProgress(progressBar.getProgress() + 1);

                            title.setText(String.format(pdTitle, progressBar.getProgress(), max));
                        } else {
                            hideOffer();

                            try {
                                // getResources fails once the fragment is detached. The failure is
                                // swallowed, so the label is still disabled below.
                                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                            } catch (Throwable t) {
                            }
                            downloadButtonTitle.setOnClickListener(null);
                            downloadButtonTitle.setClickable(false);
                            downloadButtonTitle.setEnabled(false);

                            offerView.setVisibility(View.GONE);
                            try {
                                progress.cancel();
                            } catch (Throwable t) {
                            }
                        }
                    }

                    @Override
                    public void success(final List<StoreDetailModel> result) {
                        // The detail items of the current pack are handed to the service for
                        // download, and the callbacks below advance the queue.
                        service.downloadPack(result, new DownloadListener() {

                            @Override
                            public void onProgressUpdate(int percent) {
                                // Percent updates move the bar only for a single pack; with
                                // several packs the bar counts whole packs instead.
                                if (max == 1) {
                                    progressBar.setProgress(percent);
                                    title.setText(String.format(pdTitle, progressBar.getProgress(), result.size()));
                                }
                            }

                            @Override
                            public void onDownloadError(String message) {
                                // Names the pack by its first item's title when the result has any
                                // items.
                                StringBuilder error = new StringBuilder("Error downloading pack");
                                if (result != null && !result.isEmpty()) {
                                    error.append(" : ").append(result.get(0).getPackTitle());
                                }
                                transactionHandler.showMessage(error.toString());
                                // The dialog is closed here when nothing is left in the queue;
                                // otherwise the next queued pack starts.
                                if (packQueue.size() == 0) {
                                    try {
                                        progress.cancel();
                                    } catch (Throwable t) {
                                    }
                                } else {
                                    successDownload();
                                }
                            }

                            @Override
                            public void success(List<File> files) {
                                // The pack id is taken from the first detail item; after the event
                                // and the flag, the queue moves on.
                                String packId = result.get(0).getProductId();

                                EventHandler.event(EventHandler.Events.EVENT_PACK_DOWNLOAD, getActivity(), packId);
                                setDownloadedPack(packId);

                                successDownload();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The dialog texts come from the pack. On confirm, the upper-cased display price picks the
     * branch: FOLLOW opens the pack's action URL, falling back to a fixed web profile address if
     * that throws, while FEEDBACK and REVIEW open the app's store page. Any other value does
     * nothing. Each is started for a result, so onActivityResult downloads the pack on return.
     */
    public void doAction() {
        new AlertDialog.Builder(getActivity()).setMessage(storeModel.getActionMessage())
                .setTitle(storeModel.getActionTitle()).setPositiveButton(storeModel.getActionSubmitButtonTitle(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String actionTitle = storeModel.getDisplayPackPrice().toUpperCase();
                if (actionTitle.equalsIgnoreCase("FOLLOW")) {
                    Intent followIntent = new Intent(Intent.ACTION_VIEW);
                    try {
                        followIntent.setData(Uri.parse(storeModel.getActionUrl()));
                        startActivityForResult(followIntent, REQUEST_ACTION_FOLLOW);
                    } catch (Exception e) {
                        followIntent.setData(Uri.parse("https://www.instagram.com/example_account/"));
                        startActivityForResult(followIntent, REQUEST_ACTION_FOLLOW);
                    }
                } else if (actionTitle.equalsIgnoreCase("FEEDBACK")) {
                    Intent feedbackIntent = new Intent(Intent.ACTION_VIEW);
                    try {
                        // The market scheme is tried first. If starting it throws, for example
                        // because no app handles that scheme, the web store address is used.
                        feedbackIntent.setData(Uri.parse("market://details?id="
                                + getActivity().getPackageName()));
                        startActivityForResult(feedbackIntent, REQUEST_ACTION_FEEDBACK);
                    } catch (Exception e) {
                        feedbackIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                                + getActivity().getPackageName()));
                        startActivityForResult(feedbackIntent, REQUEST_ACTION_FEEDBACK);
                    }
                } else if (actionTitle.equalsIgnoreCase("REVIEW")) {
                    Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
                    try {
                        reviewIntent.setData(Uri.parse("market://details?id="
                                + getActivity().getPackageName()));
                        // REVIEW reuses the FEEDBACK request code, so onActivityResult treats both
                        // alike.
                        startActivityForResult(reviewIntent, REQUEST_ACTION_FEEDBACK);
                    } catch (Exception e) {
                        reviewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                                + getActivity().getPackageName()));
                        startActivityForResult(reviewIntent, REQUEST_ACTION_FEEDBACK);
                    }
                }
            }
        }).setNegativeButton(storeModel.getActionCancelButtonTitle(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * A true purchase result logs the event and downloads this one pack.
     */
    public void buyPack() {
        transactionHandler.buyItem(storeModel.getProductId(), new OnCompleteListener<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (result) {
                    EventHandler.event(EventHandler.Events.EVENT_PACK_BUYED, getActivity(), storeModel.getProductId());

                    Queue<StoreModel> packQueue = new ArrayDeque<>();
                    packQueue.add(storeModel);
                    download(packQueue);
                }
            }
        });
    }

    /**
     * The first call only creates the dialog: horizontal, not cancelable, with the item count as
     * its maximum. It shows the dialog if asked but does not apply progress, so showProgress(true,
     * 5) as a first call shows the dialog at its initial progress. Later calls treat 0 as
     * indeterminate, apply any other value, and cancel the dialog when show is false.
     */
    public void showProgress(boolean show, int progress) {
        if (progressDialog != null) {
            if (show) {
                if (progress == 0) {
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(progress);
                }
                progressDialog.show();
            } else {
                progressDialog.cancel();
            }
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Downloading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(storeDetailList.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (show) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the follow or feedback screen, the current pack is downloaded whatever
        // the resultCode is.
        switch (requestCode) {
            case REQUEST_ACTION_FEEDBACK:
            case REQUEST_ACTION_FOLLOW:
                Queue<StoreModel> packQueue = new ArrayDeque<>();
                packQueue.add(storeModel);
                download(packQueue);
                break;
        }
    }

    /**
     * Shows or hides the dialog in its indeterminate form.
     */
    @Override
    public void showProgress(boolean show) {
        showProgress(show, 0);
    }

    /**
     * The panel starts one screen height minus the action button height below its place. For
     * example, a 1920 px screen and a 144 px button start it 1776 px lower. On start it is brought
     * to front, made visible, and its close button fades in over 200 ms.
     */
    private void openList() {
        int delta = getResources().getDisplayMetrics().heightPixels - actionButton.getHeight();

        final TranslateAnimation animation = new TranslateAnimation(0, 0, delta, 0);
        animation.setDuration(DURATION);
        animation.setInterpolator(new LinearOutSlowInInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                storeInListView.bringToFront();
                storeInListView.setVisibility(View.VISIBLE);
                storeInListClose.animate().alpha(1).setDuration(200).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Posted so the slide starts after the view's pending layout pass.
        storeInListView.post(new Runnable() {
            @Override
            public void run() {
                storeInListView.startAnimation(animation);
            }
        });

    }

    private void closeList() {
        // Slides the panel down by its measured height while the close button fades out. It
        // becomes GONE only at the end, so onBackPressed treats the panel as open until the slide
        // has finished.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, storeInListView.getMeasuredHeight());
        animation.setDuration(DURATION);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                storeInListClose.animate().alpha(0).setDuration(200).start();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                storeInListView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        storeInListView.startAnimation(animation);
    }
}
