/*
 * Fills in the layout, view ids, adapters and offer animations that BaseAbstractStoreInFragment
 * asks its subclasses for. When the view is created, the pack title is upper-cased and spaced out.
 * Opening the screen sends an analytics screen view through the host's tracker. The offer panel is
 * shown and hidden with a circular reveal anchored at the bottom centre of the action view. If
 * building or starting that animation throws, the base class behaviour runs instead.
 */
package com.welrovik.gifstory.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.adapter.StoreInAdapter;
import com.welrovik.gifstory.adapter.StoreInListAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractStoreInFragment;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

public class StoreInFragment extends BaseAbstractStoreInFragment<TransactionHandler> {

    /**
     * Sends nothing when either the handler or its tracker is missing. The screen name is set
     * before the hit is sent because a screen view hit takes the tracker's current screen name,
     * here "Open screen : StoreInFragment".
     */
    @Override
    protected void trackEvent() {
        if (transactionHandler != null && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base call comes first and its view is returned unchanged; the title field is only
        // touched after it returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // replace("", " ") puts a space before every character and at both ends, and trim drops
        // the ends. For example, "CATS" becomes "C A T S". Without a pack the bare view has no
        // title to set.
        if (storeModel != null) {
            title.setText(storeModel.getPackTitle().toUpperCase().replace("", " ").trim());
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_store_in;
    }

    @Override
    protected int getListId() {
        // Same id as getStoreInListId returns, so both lookups resolve to one view.
        return R.id.list;
    }

    @Override
    protected int getTitleId() {
        // Same id as getHeaderTitleId returns.
        return R.id.detail_title;
    }

    @Override
    protected int getProgressId() {
        return R.id.progress;
    }

    @Override
    protected int getStoreInListId() {
        return R.id.list;
    }

    @Override
    protected int getCloseStoreInListButton() {
        return R.id.close_store_list;
    }

    @Override
    protected int getOfferViewId() {
        return R.id.pack_offer_view;
    }

    @Override
    protected int getActionViewId() {
        return R.id.action_view;
    }

    @Override
    protected int getDownloadButtonId() {
        return R.id.download_button;
    }

    @Override
    protected int getCloseOfferButtonId() {
        return R.id.close_offer;
    }

    @Override
    protected int getOfferDescriptionId() {
        return R.id.offer_description;
    }

    @Override
    protected int getOfferActionId() {
        return R.id.offer_action;
    }

    @Override
    protected int getActionButtonId() {
        return R.id.detail_action;
    }

    @Override
    protected int getDownloadButtonTitleId() {
        return R.id.download_button_title;
    }

    @Override
    protected int getFooterViewId() {
        // Unlike the neighbouring getters, this returns a layout resource rather than a view id.
        return R.layout.footer_store_in;
    }

    @Override
    protected int getHeaderViewId() {
        // No header resource is given; -1 is returned in place of an id.
        return -1;
    }

    @Override
    protected int getStoreInListViewId() {
        return R.id.store_in_view_parent;
    }

    @Override
    protected int getStoreInListTitle() {
        return R.id.store_list_title;
    }

    @Override
    protected int getBackButtonId() {
        return R.id.detail_back;
    }

    @Override
    protected int getHeaderImageId() {
        return R.id.header_photo;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.id.detail_title;
    }

    @Override
    protected int getHeaderDescription() {
        return R.id.detail_text;
    }


    @Override
    protected BaseAbstractStoreInAdapter getAdapter() {
        // Only this adapter receives the transaction handler; the list adapter below gets just the
        // layout and activity.
        return new StoreInAdapter(R.layout.item_store_in, getActivity(), transactionHandler);
    }

    @Override
    protected BaseAbstractStoreInListAdapter getListAdapter() {
        return new StoreInListAdapter(R.layout.item_store_in_list, getActivity());
    }


    @Override
    protected int getFromYDelta() {
        // Both deltas equal the action view's measured height, so they are 0 if the view has not
        // been measured yet.
        return actionView.getMeasuredHeight();
    }

    @Override
    protected int getToYDelta() {
        return actionView.getMeasuredHeight();
    }

    /**
     * Reverses the reveal: the circle starts at a radius equal to the view's width and shrinks to
     * 0 around the bottom centre. For a 400×200 view, cx = 200, cy = 200 and the start radius is
     * 400. The action view becomes GONE only when the animation ends, so the shrink stays visible
     * while it plays.
     */
    @Override
    protected void hideOffer() {
        try {
            int cx = (int) (actionView.getMeasuredWidth() * 0.5f); // center of the action view on the X-axis
            int cy = actionView.getMeasuredHeight(); // bottom edge of the action view
            int finalRadius = actionView.getMeasuredWidth(); // radius the reverse effect starts from
            // The animation runs on reveal_view, while the visibility changes apply to actionView.
            SupportAnimator anim =
                    ViewAnimationUtils.createCircularReveal(view.findViewById(R.id.reveal_view), cx, cy, finalRadius, 0f); // play the effect in reverse
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new SupportAnimator.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd() {
                    super.onAnimationEnd();
                    actionView.setVisibility(View.GONE); // reset the action view visibility
                }
            });
            anim.start();
        } catch (Throwable error) {
            // Any error while building or starting the animation falls back to the base hideOffer.
            super.hideOffer();
        }
    }

    @Override
    protected void showOffer() {
        try {
            int cx = (int) (actionView.getMeasuredWidth() * 0.5f); // center of the action view on the X-axis
            int cy = actionView.getMeasuredHeight(); // bottom edge of the action view
            // For a 400×200 view the radius is max(200, 400) = 400, grown from 0 around the point
            // (200, 200).
            int finalRadius = Math.max(actionView.getMeasuredHeight(), actionView.getMeasuredWidth()); // final radius for the reveal effect
            SupportAnimator anim = ViewAnimationUtils.createCircularReveal(view.findViewById(R.id.reveal_view), cx, cy, 0f, finalRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addListener(new SupportAnimator.SimpleAnimatorListener() {
                @Override
                public void onAnimationStart() {
                    super.onAnimationStart();
                    // Made visible at the start rather than the end, so the growing circle is
                    // drawn on a visible view.
                    actionView.setVisibility(View.VISIBLE); // set the action view immediately visible
                }
            });
            anim.start();
        } catch (Throwable error) {
            // Any error while building or starting the animation falls back to the base showOffer.
            super.showOffer();
        }
    }
}
