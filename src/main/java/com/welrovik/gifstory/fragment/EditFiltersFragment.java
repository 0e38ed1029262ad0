/*
 * Shows a GIF with color lookup filters previewed live, lets the user stack filters from
 * downloadable packs, and exports the stacked result as a new GIF. A GifDrawableWrapper decodes
 * the model's filtered GIF bytes, and its Transform hands every drawn frame to a GPUImageView that
 * renders it through the current filter group. One RecyclerView switches between the pack list and
 * the filter list of the chosen pack; committed filters pile up in the GifModel shared through the
 * transaction handler, while the field filter holds the one being tried. Export replays every
 * frame through the committed filters off the main thread, encodes them and then moves on to
 * sharing.
 */
package com.welrovik.gifstory.fragment;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.adapter.FilterAdapter;
import com.welrovik.gifstory.adapter.PreviewAdapter;
import com.welrovik.gifstory.gif.AnimatedGifEncoder;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.gifstory.view.GifDrawableWrapper;
import com.welrovik.gifstory.view.GpuImageMask;
import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.gpu.AbstractIntensityGpuImageFilter;
import com.welrovik.ultralabtools.gpu.GPUImageEmptyFilter;
import com.welrovik.ultralabtools.gpu.GPUImageFilterGroupWrapper;
import com.welrovik.ultralabtools.gpu.GPUImageLookupFilterIntense;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * Also acts as a service requester, so the pack list arrives from ServiceHelper once the handler
 * supplies the service.
 */
public class EditFiltersFragment extends BaseAbstractFragment<TransactionHandler> implements View.OnClickListener, BaseAbstractService.Requester<ServiceHelper> {

    /**
     * Taken from the transaction handler in onCreateView; its applied-filter list and filtered GIF
     * bytes are shared with other screens.
     */
    private GifModel gifModel;

    private GPUImageView gpuImageView;
    /**
     * Single frame source for both the live preview and the export, which is why export stops
     * playback before seeking through it.
     */
    private GifDrawableWrapper gifDrawable;
    private RecyclerView list;
    private FilterAdapter filterAdapter;
    private PreviewAdapter previewAdapter;
    /**
     * Kept in step with the frame size on every draw.
     */
    private GpuImageMask mask;
    /**
     * The entry currently highlighted in the filter list; a pack click resets it to original, and
     * it stays null until the first pack is opened.
     */
    private FilterModel filter;
    private View progressView;
    private View content;
    /**
     * Pseudo-filter with a null path, meaning no filter; applyFilter, setFilters and the export
     * all skip null-path entries.
     */
    private FilterModel original;
    /**
     * Held so cancelGenerateTask and onDestroyView can stop an export in progress.
     */
    private AsyncTask<Void, byte[], byte[]> generateGifTask;
    private AlertDialog generateDialog;
    /**
     * Main-looper handler used for the delayed preview start, so onDestroyView can drop it with
     * removeCallbacksAndMessages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());



    @Override
    protected void trackEvent() {
        // Sends a screen view named after this class, only when a tracker is available.
        if (transactionHandler != null && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_filters;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // view, used here and by initialize, is already inflated by the base class once super
        // returns.
        gifModel = transactionHandler.getGifModel();
        initialize();
        // Starting the preview 300 ms later lets the layout settle; if the stored bytes fail to
        // decode, the IOException is logged and no preview plays.
        Runnable runnable=new Runnable(){
            @Override
            public void run() {
                try {
                    // The committed filters go on the GPU view before the first frame is drawn.
                    setFilters();
                    EditFiltersFragment.this.gifDrawable = new GifDrawableWrapper(gifModel.getFilteredGif());
                    ((ImageView) view.findViewById(R.id.fake)).setImageDrawable(EditFiltersFragment.this.gifDrawable);
                    EditFiltersFragment.this.gifDrawable.setLoopCount(0);
                    // Each decoded frame is pushed into the GPU preview
                    EditFiltersFragment.this.gifDrawable.setTransform(new Transform() {
                        @Override
                        public void onBoundsChange(Rect bounds) {

                        }

                        // buffer is the frame just decoded; its size goes to the mask and the
                        // bitmap to the GPU view, and any error is swallowed so playback keeps
                        // drawing.
                        @Override
                        public void onDraw(Canvas canvas, Paint paint, Bitmap buffer) {
                            try {
                                mask.setImageBounds(buffer.getWidth(), buffer.getHeight());
                                gpuImageView.setImage(buffer);
                            }catch (Throwable ignored){

                            }
                        }
                    });
                    EditFiltersFragment.this.gifDrawable.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        handler.postDelayed(runnable, 300);
        return view;
    }

    /**
     * Binds the controls, starts the list on the pack adapter, asks for the service that will fill
     * it, and builds the Original entry used at the head of every filter list.
     */
    protected void initialize() {
        gpuImageView = (GPUImageView) view.findViewById(R.id.preview);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.apply).setOnClickListener(this);
        view.findViewById(R.id.apply_edit).setOnClickListener(this);
        view.findViewById(R.id.back_edit).setOnClickListener(this);
        progressView = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.content);
        list = (RecyclerView) view.findViewById(R.id.list);
        filterAdapter = new FilterAdapter(R.layout.item_filter, getActivity());
        previewAdapter = new PreviewAdapter(R.layout.item_filter, getActivity());
        mask = (GpuImageMask) view.findViewById(R.id.gpu_mask);

        previewAdapter.setOnItemClickListener(previewOnItemClickListener);
        filterAdapter.setOnItemClickListener(filterOnItemClickListener);

        list.setAdapter(previewAdapter);

        transactionHandler.requestService(this);

        // The footer of each list opens the store; the filter adapter's footer is set again on
        // every pack click.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.filters_footer, null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionHandler.changeFragment(null, new StoreFragment());
            }
        });
        filterAdapter.setFooter(footer);

        original = new FilterModel();
        original.setFromAssets(false);
        original.setName("Original");
        original.setPackName("Original");
        original.setPath(null);
        original.setIsSelected(true);
    }

    /**
     * Opening a pack fills the filter list with Original followed by the pack's filters, makes
     * Original the current selection, then swaps lists and slides the content up; the list was
     * emptied when it was last swapped out, so entries do not pile up.
     */
    private BaseAbstractAdapter.OnItemClickListener<FiltersPackModel> previewOnItemClickListener = new BaseAbstractAdapter.OnItemClickListener<FiltersPackModel>() {
        @Override
        public void onItemClicked(FiltersPackModel filtersPackModel, int position, View v) {
            View footer = LayoutInflater.from(getActivity()).inflate(R.layout.filters_footer, null);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transactionHandler.changeFragment(null, new StoreFragment());
                }
            });
            filterAdapter.setFooter(footer);
            filter=original;
            filterAdapter.add(original);

            filterAdapter.addAll(filtersPackModel.getFilters());
            filterAdapter.setGif(gifModel);
            startProcessing();
        }

        @Override
        public void onItemLongClicked(FiltersPackModel filtersPackModel, int position, View v) {

        }
    };

    @Override
    public void requestService(ServiceHelper service) {
        // Fills the pack list with every pack the service returns, under a store footer.
        service.getAll(new OnCompleteListener<List<FiltersPackModel>>() {
            @Override
            public void success(List<FiltersPackModel> result) {


                View footer = LayoutInflater.from(getActivity()).inflate(R.layout.filters_footer, null);
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        transactionHandler.changeFragment(null, new StoreFragment());
                    }
                });
                previewAdapter.setFooter(footer);
                previewAdapter.addAll(result);
            }
        });
    }

    /**
     * Moves the highlight from the old selection to the tapped one, then previews the committed
     * filters in order with the tapped filter last; unlike setFilters, no entry is skipped here by
     * path or type.
     */
    private BaseAbstractAdapter.OnItemClickListener<FilterModel> filterOnItemClickListener = new BaseAbstractAdapter.OnItemClickListener<FilterModel>() {
        @Override
        public void onItemClicked(FilterModel filterModel, int position, View v) {
            filter.setIsSelected(false);
            filterAdapter.notifyItemChanged(filterAdapter.getItemPosition(filter));
            filter = filterModel;
            filter.setIsSelected(true);
            filterAdapter.notifyItemChanged(filterAdapter.getItemPosition(filter));
            GPUImageFilterGroupWrapper filterGroup=new GPUImageFilterGroupWrapper();
            for(FilterModel model:gifModel.getAppliedFilters()){
                // This local named filter hides the field, which already holds filterModel.
                AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> filter=model.getFilter(getActivity());
                filterGroup.addFilter(filter.getFilter());
            }
            AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> filter=filterModel.getFilter(getActivity());
            filterGroup.addFilter(filter.getFilter());
            gpuImageView.setFilter(filterGroup);
        }

        @Override
        public void onItemLongClicked(FilterModel filterModel, int position, View v) {

        }
    };

    /**
     * Leaving the screen drops a preview start still waiting, stops the export with its dialog and
     * releases the playing preview; onCreateView starts a new one when the screen comes back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        cancelGenerateTask();
        if (generateDialog != null) {
            generateDialog.dismiss();
        }
        if (gifDrawable != null) {
            gifDrawable.stop();
            gifDrawable.recycle();
        }
    }


    /**
     * Toggles on the adapter's exact class; returning to packs clears the filter list so the next
     * pack starts empty.
     */
    private void swapAdapters() {
        if (list.getAdapter().getClass() == FilterAdapter.class) {
            list.setAdapter(previewAdapter);
            filterAdapter.clear();

        } else {
            list.setAdapter(filterAdapter);
        }

    }

    @Override
    public void onClick(View v) {
        // back discards all edits, apply exports, back_edit leaves the pack without committing,
        // apply_edit commits the selected filter.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.apply:
                generateNewGif();
                break;
            case R.id.back_edit:
                cancelProcessing();
                break;
            case R.id.apply_edit:
                applyFilter();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Committed filters and the filtered bytes are cleared, so leaving this screen drops every
        // edit.
        gifModel.getAppliedFilters().clear();
        gifModel.setFilteredGif(null);
        super.onBackPressed();
    }

    /**
     * Commits the selection only when it has a path, so choosing Original adds nothing; filter
     * must already be set by a pack click.
     */
    private void applyFilter() {
        if(filter.getPath()!=null) {
            gifModel.addFilter(filter);
        }
        cancelProcessing();
    }

    /**
     * Returns to the pack list with Original selected and reapplies only the committed filters,
     * which removes the tried filter from the preview, then slides the content back to its resting
     * offset over 200 ms.
     */
    private void cancelProcessing() {
        if (filter != null) {
            filter.setIsSelected(false);
        }

        original.setIsSelected(true);
        swapAdapters();

        setFilters();

        ObjectAnimator translation = ObjectAnimator.ofFloat(content, "translationY", 0);
        translation.setInterpolator(new LinearInterpolator());
        translation.setDuration(200);
        translation.start();
    }

    /**
     * Builds the preview chain from committed filters, keeping only those whose filter class is
     * exactly GPUImageLookupFilterIntense with a loaded bitmap; for example committed entries [A
     * with bitmap, B without bitmap] give a chain of A alone, and if none qualify an empty filter
     * is set instead.
     */
    private void setFilters() {
        if (!gifModel.getAppliedFilters().isEmpty()) {
            GPUImageFilterGroupWrapper filterGroup = new GPUImageFilterGroupWrapper();
            for (FilterModel model : gifModel.getAppliedFilters()) {
                if(model.getPath()==null){
                    continue;
                }
                GPUImageEmptyFilter filter = model.getFilter(getActivity()).getFilter();
                if(filter!=null
                        &&filter.getClass()== GPUImageLookupFilterIntense.class
                        &&((GPUImageLookupFilterIntense) filter).getBitmap()!=null) {

                    filterGroup.addFilter(filter);
                }
            }
            if(!filterGroup.getFilters().isEmpty()) {
                gpuImageView.setFilter(filterGroup);
            }else{
                gpuImageView.setFilter(new GPUImageEmptyFilter());
            }
        } else {
            gpuImageView.setFilter(new GPUImageEmptyFilter());
        }
    }

    /**
     * Shows the filter list and slides the content up by 49 dp, the reverse of cancelProcessing.
     */
    private void startProcessing() {
        swapAdapters();
        float y = Utils.dpToPx(49, getActivity());

        ObjectAnimator translation = ObjectAnimator.ofFloat(content, "translationY", -y);
        translation.setInterpolator(new LinearInterpolator());
        translation.setDuration(200);
        translation.start();
    }

    /**
     * With 10 frames and progress 3 the title reads "Processed 3 of 10 frames"; the dialog and its
     * accent-tinted bar, whose maximum is the frame count, are built only on the first call, and
     * later calls reshow it if hidden and update both views.
     */
    private void showProgressDialog(int progress) {
        String pdTitle = "Processed %d of " + gifDrawable.getNumberOfFrames() + " frames";
        if (generateDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.prgress_dialog_all, null);
            TextView title = (TextView) dialogView.findViewById(R.id.pd_title);
            ProgressBar bar = (ProgressBar) dialogView.findViewById(R.id.pd_bar);
            bar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            bar.setMax(gifDrawable.getNumberOfFrames());
            bar.setProgress(progress);
            title.setText(String.format(Locale.getDefault(), pdTitle, progress));

            generateDialog = new AlertDialog.Builder(getActivity()).create();
            // Back and outside touches cannot close it; the cancel listener still runs if the
            // dialog is cancelled in code.
            generateDialog.setCancelable(false);
            generateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelGenerateTask();
                }
            });
            generateDialog.setView(dialogView);

            generateDialog.show();

        }
        if (!generateDialog.isShowing()) {
            generateDialog.show();
        }
        try {
            ((TextView) generateDialog.findViewById(R.id.pd_title)).setText(String.format(Locale.getDefault(), pdTitle, progress));
            ((ProgressBar) generateDialog.findViewById(R.id.pd_bar)).setProgress(progress);
        }catch (Throwable ignored){

        }


    }

    private void cancelGenerateTask() {
        if (generateGifTask != null) {
            // cancel(true) may interrupt the background work, and AsyncTask then skips
            // onPostExecute, so no sharing follows.
            generateGifTask.cancel(true);
        }
    }

    private void generateNewGif() {
        // With nothing committed the current GIF is saved and shared unchanged.
        if (gifModel.getAppliedFilters().isEmpty()) {
            openSharing();
            return;
        }
        gifDrawable.stop();

        showProgressDialog(0);
        generateGifTask = new AsyncTask<Void, byte[], byte[]>() {
            // Incremented on the worker thread and read on the main thread; publishProgress passes
            // null only to trigger the dialog update.
            int progress = 0;

            @Override
            protected void onProgressUpdate(byte[]... values) {
                super.onProgressUpdate(values);
                showProgressDialog(progress);
            }

            @Override
            protected byte[] doInBackground(Void... params) {
                try {
                    GPUImage gpuImage = new GPUImage(getActivity());
                    GPUImageFilterGroupWrapper filterGroup = new GPUImageFilterGroupWrapper();
                    for (FilterModel model : gifModel.getAppliedFilters()) {
                        if (model.getPath() == null) {
                            continue;
                        }
                        AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> filter = model.getFilter(getActivity());
                        // Export always uses full strength, whatever intensity the preview used.
                        filter.setIntensity(1f);
                        filterGroup.addFilter(filter.getFilter());

                    }

                    gpuImage.setFilter(filterGroup);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                    // Every output frame gets the same delay, whatever the timing of the source
                    // frames.
                    encoder.setDelay(67);
                    encoder.start(bos);

                    // For each frame: seek, render through the chain, encode, recycle the source
                    // bitmap, report progress and release the GPU image before the next one.
                    for (int i = 0; i < gifDrawable.getNumberOfFrames(); i++) {
                        Bitmap bitmap = EditFiltersFragment.this.gifDrawable.seekToFrameAndGet(i);
                        encoder.addFrame(gpuImage.getBitmapWithFilterApplied(bitmap));
                        bitmap.recycle();
                        progress++;
                        publishProgress((byte[]) null);
                        gpuImage.deleteImage();

                    }
                    encoder.finish();
                    byte[] bytes = bos.toByteArray();
                    bos.flush();
                    bos.close();
                    return bytes;
                }catch (Throwable e){
                    return null;
                }
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                super.onPostExecute(bytes);
                generateDialog.dismiss();
                if(bytes==null){
                    transactionHandler.showMessage("Error when processing");
                    gifDrawable.start();
                }else {
                    gifModel.getAppliedFilters().clear();
                    gifModel.setFilteredGif(bytes);
                    openSharing();
                }
            }
        };
        Executor.execute(generateGifTask);
    }

    /**
     * Starts an asynchronous save whose result is ignored, then opens the share screen flagged as
     * not coming from the gallery.
     */
    private void openSharing() {
        gifModel.save(new OnCompleteListener<String>() {
            @Override
            public void success(String result) {

            }
        });
        Bundle bundle=new Bundle();
        bundle.putBoolean("bundle.from.gallery", false);
        transactionHandler.changeFragment(bundle, new ShareFragment());
    }
}
