/*
 * Gallery list screen: it loads gallery items from the service into a RecyclerView, opens a
 * preview on tap, and offers buttons to record a new GIF and to open the more menu. Items arrive
 * asynchronously, because onCreateView asks the transaction handler for the service and
 * requestService later receives it, fills the adapter and attaches the click listener. While the
 * list scrolls, the floating button hides on the way down and returns on the way up. The
 * navigation bar slides up with the content by at most 48 dp. A hint view appears when the list
 * ends up empty.
 */
package com.welrovik.gifstory.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.adapter.GalleryAdapter;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.util.List;

public class GalleryFragment extends BaseAbstractFragment<TransactionHandler> implements BaseAbstractService.Requester<ServiceHelper> {

    private View fab, hint, more, navigation;
    private RecyclerView list;
    private GalleryAdapter galleryAdapter;

    /**
     * Reports a screen view named after this class, and does nothing when the handler or its
     * tracker is missing.
     */
    @Override
    protected void trackEvent() {
        if (transactionHandler != null
                && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gallery;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        fab = view.findViewById(R.id.fab);
        list = (RecyclerView)view.findViewById(R.id.list);
        more = view.findViewById(R.id.threedot);
        hint = view.findViewById(R.id.hint);
        navigation = view.findViewById(R.id.navigation);
        galleryAdapter = new GalleryAdapter(R.layout.item_gallery, getActivity(), transactionHandler);
        list.setAdapter(galleryAdapter);
        // Shows the hint when a row detaches and the adapter is left empty, for example after its
        // last item is removed.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Ignore
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                if (galleryAdapter.getItemCount() == 0) {
                    hint.setVisibility(View.VISIBLE);
                }
            }
        });
        list.addOnScrollListener(listener);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens only when both permissions are held. Otherwise camera
                // permission is requested first, and storage permission only once camera
                // permission is granted.
                if (hasCameraPermission() && hasReadWritePermission()) {
                    transactionHandler.changeFragment(null, new CameraFragment());
                } else if (!hasCameraPermission()){
                    transactionHandler.allowMessage(BaseConstants.PERMISSIONS_CAMERA, BaseConstants.REQUEST_CAMERA);
                } else {
                    transactionHandler.allowMessage(BaseConstants.PERMISSIONS_STORAGE, BaseConstants.REQUEST_EXTERNAL_STORAGE);
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionHandler.changeFragment(null, new MoreFragment());
            }
        });

        // The service is delivered later to requestService, where the items are loaded.
        transactionHandler.requestService(this);

        return view;
    }

    /**
     * lastScroll holds the previous vertical offset, so each callback can work out the distance
     * moved since the one before.
     */
    private RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {

        int lastScroll = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A positive dy means scrolling toward later items; isShown keeps hide and show from
            // retriggering while the button is already in that state.
            if (dy > 0 && fab.isShown()) {
                hideFab();
            } else if (dy < 0 && !fab.isShown()){
                showFab();
            }

            // The navigation translation moves by the scroll distance and is clamped between -48
            // dp and 0. With max 144 px, a bar at -100 moved down by 60 gives -160, clamped to
            // -144; a bar at -20 moved up by 50 gives 30, clamped to 0.
            float max = Utils.dpToPx(48, getActivity());
            int scroll = recyclerView.computeVerticalScrollOffset();
            int dif = lastScroll - scroll;
            float y = navigation.getTranslationY();
            if (dy > 0) {
                navigation.setTranslationY(Math.abs(dif + y) > max ? -max : dif + y);
            } else {
                navigation.setTranslationY(dif + y > 0 ? 0 : dif + y);
            }
            lastScroll = scroll;
        }
    };

    private void hideFab() {
        if (fab.getVisibility() == View.VISIBLE) {
            // The pivot is the center in the view's own coordinates: half its width and half its
            // height.
            float px = (float) (0.5 * (fab.getRight() - fab.getLeft()));
            float py = (float) (0.5 * (fab.getBottom() - fab.getTop()));
            ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, px, py);
            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            fab.startAnimation(anim);
        }
        // INVISIBLE keeps the button's layout space, so the list does not shift when it hides.
        fab.setVisibility(View.INVISIBLE);
    }

    private void showFab() {
        if (fab.getVisibility() != View.VISIBLE) {
            ScaleAnimation anim;

            // Uses the view's pivot plus its translation; if either is 0, such as before layout,
            // it falls back to the view's center.
            float px = fab.getPivotX() + fab.getTranslationX();
            float py = fab.getPivotY() + fab.getTranslationY();

            if (px != 0 && py != 0) {
                anim = new ScaleAnimation(0, 1, 0, 1, px, py);
            } else {
                anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }

            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            fab.startAnimation(anim);
        }
        fab.setVisibility(View.VISIBLE);
    }

    BaseAbstractAdapter.OnItemClickListener<GalleryItem> itemClickListener = new BaseAbstractAdapter.OnItemClickListener<GalleryItem>() {
        @Override
        public void onItemClicked(GalleryItem item, int position, View view) {
            // The adapter can block clicks; when clicks are allowed, the chosen item is stored on
            // the handler and the preview opens.
            if (galleryAdapter.isCanCallClick()) {
                transactionHandler.setCurrentItem(item);
                transactionHandler.changeFragment(null, new PreviewFragment());
            }
        }

        @Override
        public void onItemLongClicked(GalleryItem item, int position, View view) {

        }
    };

    @Override
    public void requestService(ServiceHelper service) {
        service.getGalleryItems(new OnCompleteListener<List<GalleryItem>>() {
            @Override
            public void success(List<GalleryItem> result) {
                // A null result leaves the list as it was; a non-null one replaces its contents
                // completely.
                if (result != null) {
                    galleryAdapter.clear();
                    galleryAdapter.addAll(result);
                    if (result.isEmpty()) {
                        hint.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        galleryAdapter.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onBackPressed() {
        // Back on this screen closes the hosting activity instead of returning to an earlier
        // fragment.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
