/*
 * Lets the user pick how the GIF's frames repeat (forward, backward, or forward then back) with a
 * live preview, then builds the chosen GIF for the filters screen. onCreateView loads the GIF
 * bytes from the shared GifModel into GifMovieView and, once loaded, starts a Timer that steps a
 * frame index every 67 ms and seeks the movie on the main thread. The order buttons only change
 * the model's order, which the timer reads on every tick. Apply stops the timer, then either
 * passes the original GIF through for Normal order or re-encodes it on a background task behind a
 * progress dialog. It then moves on to EditFiltersFragment, and a failed encode restarts the
 * preview.
 */
package com.welrovik.gifstory.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.gif.AnimatedGifEncoder;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.view.GifDrawableWrapper;
import com.welrovik.gifstory.view.GifMovieView;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EditRepeatFragment extends BaseAbstractFragment<TransactionHandler> implements View.OnClickListener {

    /**
     * The order buttons show the selected order at full opacity and the other two at half opacity;
     * progress covers the preview until the movie is loaded.
     */
    private View progress, orderBack, orderNormal, orderRevert;
    private GifMovieView gifMovieView;

    /**
     * Main-looper handler through which the timer thread and the encoder reach the views.
     */
    private Handler mainHandler;
    private TimerTask task;
    private Timer timer;

    /**
     * Built lazily by showProgressDialog and reused for later encodes while this view lives.
     */
    private AlertDialog generateDialog;
    private AsyncTask<Void, byte[], byte[]> gifGeneratorTask;

    private GifModel gifModel;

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
        return R.layout.fragment_edit_repeat;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initialize must run after super.onCreateView, since it looks up children of the inflated
        // view.
        gifModel = transactionHandler.getGifModel();
        initialize();
        // Loading is asynchronous, and playback starts only in this callback; the movie is paused
        // at time 0 so that the timer alone decides which frame shows.
        gifMovieView.setMovieBytes(gifModel.getGif(), new OnCompleteListener<Movie>() {
            @Override
            public void success(Movie result) {
                progress.setVisibility(View.GONE);
                gifMovieView.setMovieTime(0);
                gifMovieView.setPaused(true);
                startPlay();
            }
        });
        // Highlights the order already stored in the model, such as one chosen on an earlier
        // visit.
        switch (gifModel.getOrder()) {
            case Normal:
                orderBack.setAlpha(0.5f);
                orderNormal.setAlpha(1f);
                orderRevert.setAlpha(0.5f);
                break;
            case Backward:
                orderBack.setAlpha(1f);
                orderNormal.setAlpha(0.5f);
                orderRevert.setAlpha(0.5f);
                break;
            case Revert:
                orderBack.setAlpha(0.5f);
                orderNormal.setAlpha(0.5f);
                orderRevert.setAlpha(1f);
                break;
        }

        return view;
    }

    private void initialize() {
        progress = view.findViewById(R.id.progress);
        gifMovieView = (GifMovieView)view.findViewById(R.id.preview);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.apply).setOnClickListener(this);

        orderNormal = view.findViewById(R.id.repeat_forward);
        orderBack = view.findViewById(R.id.repeat_backward);
        orderRevert = view.findViewById(R.id.repeat_revert);

        orderRevert.setOnClickListener(this);
        orderBack.setOnClickListener(this);
        orderNormal.setOnClickListener(this);

        mainHandler = new Handler(Looper.getMainLooper());
        // Progress stays visible until the load callback or the first timer tick hides it.
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Each call creates a new Timer, so any previous one has to be cancelled first, as
     * generateNewGif does before onPostExecute restarts playback.
     */
    private void startPlay() {
        final int numberOfFrames = gifModel.getFrames().size();
        task = new TimerTask() {
            // Index and direction live inside the task, so a restarted preview begins again at
            // frame 0 moving forward.
            int currentFrameIndex = 0;
            private boolean forward = true;
            @Override
            public void run() {
                // The order is read on every tick, so tapping an order button changes the preview
                // on the next frame without restarting the timer.
                switch (gifModel.getOrder()) {
                    case Normal:
                        currentFrameIndex++;
                        // Wraps past the last frame: with 10 frames, index 9 goes to 0.
                        if (currentFrameIndex > numberOfFrames - 1) {
                            currentFrameIndex = 0;
                        }
                        break;
                    case Backward:
                        currentFrameIndex--;
                        // Wraps below zero to the last frame: with 10 frames, index 0 goes to 9.
                        if (currentFrameIndex < 0) {
                            currentFrameIndex = numberOfFrames - 1;
                        }
                        break;
                    case Revert:
                        // Ping-pong: the index steps up until it passes the last frame, jumps to
                        // the one before it, then steps down until it drops below 1. With 4 frames
                        // the shown indices run 1, 2, 3, 2, 1, 0, 1, 2, and so on.
                        if (forward) {
                            currentFrameIndex++;
                            if (currentFrameIndex > numberOfFrames -1) {
                                currentFrameIndex = numberOfFrames - 2;
                                forward = false;
                            }
                        } else {
                            currentFrameIndex--;
                            if (currentFrameIndex < 1) {
                                currentFrameIndex = 0;
                                forward = true;
                            }
                        }
                        break;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Frames are treated as 67 ms apart, so index 3 seeks to 201 ms; this
                        // matches both the tick period and the encoder delay.
                        gifMovieView.setMovieTime(currentFrameIndex * 67);
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        };
        timer = new Timer();
        // The first tick comes after 100 ms, then one every 67 ms at a fixed rate.
        timer.scheduleAtFixedRate(task, 100, 67);
    }

    /**
     * Stops both the encoder and the timer, so neither keeps posting to views after they are gone,
     * and closes the progress dialog, which the cancelled encoder can no longer dismiss.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelGenerateTask();
        cancelTimerTask();
        if (generateDialog != null) {
            generateDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Drops the GIF bytes from the shared model before leaving this screen.
        gifModel.setGif(null);
        super.onBackPressed();
    }

    private void cancelTimerTask() {
        // The null checks let this run before playback ever started, for example when the view is
        // destroyed while the GIF is still loading; purge also removes the cancelled task from the
        // timer's queue.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (task != null) {
            task.cancel();
        }
    }

    private void cancelGenerateTask() {
        // cancel(true) also interrupts the background thread if it is running; a null task means
        // no encode was started.
        if (gifGeneratorTask != null) {
            gifGeneratorTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.apply:
                generateNewGif();
                break;
            // The three order buttons only update the model and the highlight; the running timer
            // picks up the new order on its next tick.
            case R.id.repeat_forward:
                gifModel.setOrder(GifModel.Order.Normal);
                orderBack.setAlpha(0.5f);
                orderNormal.setAlpha(1f);
                orderRevert.setAlpha(0.5f);
                break;
            case R.id.repeat_revert:
                gifModel.setOrder(GifModel.Order.Revert);
                orderBack.setAlpha(0.5f);
                orderNormal.setAlpha(0.5f);
                orderRevert.setAlpha(1f);
                break;
            case R.id.repeat_backward:
                gifModel.setOrder(GifModel.Order.Backward);
                orderBack.setAlpha(1f);
                orderNormal.setAlpha(0.5f);
                orderRevert.setAlpha(0.5f);
                break;
        }
    }

    private void showProgressDialog(int progress) {
        // Revert encodes every frame twice, once forward and once back, so the bar's maximum
        // doubles. With 10 frames Revert starts at "Converted 0 of 20 frames", while Backward
        // starts at "Converted 0 of 10 frames".
        int max = gifModel.getOrder() == GifModel.Order.Backward ? gifModel.getFrames().size() : gifModel.getFrames().size() * 2;
        // max is joined into the format string as text, which leaves %d as the only placeholder,
        // filled with progress.
        String pdTitle = "Converted %d of " + max + " frames";

        // The dialog is built only on the first call. Later calls reuse it and refresh the text
        // and the bar, its maximum included, since a later apply may use another order.
        if (generateDialog == null) {
            View progressView = LayoutInflater
                    .from(getActivity())
                    .inflate(R.layout.prgress_dialog_all, null);
            final TextView title = (TextView) progressView.findViewById(R.id.pd_title);
            final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.pd_bar);
            progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            progressBar.setMax(max);
            progressBar.setProgress(progress);
            title.setText(String.format(Locale.getDefault(), pdTitle, progress));

            generateDialog = new AlertDialog.Builder(getActivity()).create();
            // The user cannot dismiss it; it closes in onPostExecute or onDestroyView.
            generateDialog.setCancelable(false);
            generateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelGenerateTask();
                }
            });
            generateDialog.setView(progressView);
            generateDialog.show();
        }
        // Shows the kept dialog again when a later apply reuses it after an earlier dismiss.
        if (!generateDialog.isShowing()) {
            generateDialog.show();
        }
        // Any failure while updating the views is swallowed, and the dialog stays as it was.
        try {
            ((TextView) generateDialog.findViewById(R.id.pd_title)).setText(String.format(Locale.getDefault(), pdTitle, progress));
            ((ProgressBar) generateDialog.findViewById(R.id.pd_bar)).setMax(max);
            ((ProgressBar) generateDialog.findViewById(R.id.pd_bar)).setProgress(progress);
        } catch (Throwable t) {}
    }

    private void generateNewGif() {
        // Stops any earlier encode and the preview timer before either path, so neither keeps
        // running while the next screen takes over.
        cancelGenerateTask();
        cancelTimerTask();
        // Normal order needs no re-encode, so the original bytes become the filtered GIF
        // unchanged.
        if (gifModel.getOrder() == GifModel.Order.Normal) {
            gifModel.setFilteredGif(gifModel.getGif());
            transactionHandler.changeFragment(null, new EditFiltersFragment());
        } else {
            gifGeneratorTask = new AsyncTask<Void, byte[], byte[]>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Runs on the main thread before doInBackground, so the dialog shows 0 before
                    // the first frame is encoded.
                    showProgressDialog(0);
                }

                // This int overload is separate from AsyncTask's own publishProgress; it posts
                // straight to the main handler instead of going through onProgressUpdate.
                private void publishProgress(final int progress) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog(progress);
                        }
                    });
                }

                @Override
                protected byte[] doInBackground(Void... params) {
                    // Stays null if anything below throws, because the catch swallows the error;
                    // onPostExecute treats null as a failed encode.
                    byte[] out = null;
                    try {
                        GifDrawableWrapper drawableWrapper = new GifDrawableWrapper(gifModel.getGif());
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                        // 67 ms per frame keeps the output speed equal to the preview.
                        encoder.setDelay(67);
                        encoder.start(bos);

                        int count = 0;
                        // Revert first adds frames 0 to n-1, then the loop below adds n-1 down to
                        // 0, for 2n frames in all; Backward runs only the loop below, for n
                        // frames. These counts match max in showProgressDialog.
                        if (gifModel.getOrder() == GifModel.Order.Revert) {
                            for (int i = 0; i < drawableWrapper.getNumberOfFrames(); i++) {
                                Bitmap bitmap = drawableWrapper.seekToFrameAndGet(i);
                                encoder.addFrame(bitmap);
                                // Each bitmap is recycled once the encoder has taken it, which
                                // frees its pixels before the next frame is decoded.
                                bitmap.recycle();
                                count++;
                                publishProgress(count);
                            }
                        }

                        for (int i = drawableWrapper.getNumberOfFrames() - 1; i >= 0; i--) {
                            Bitmap bitmap = drawableWrapper.seekToFrameAndGet(i);
                            encoder.addFrame(bitmap);
                            bitmap.recycle();
                            count++;
                            publishProgress(count);
                        }

                        encoder.finish();
                        out = bos.toByteArray();
                        bos.flush();
                        bos.close();
                    } catch (Throwable t) {}

                    return out;
                }

                @Override
                protected void onPostExecute(byte[] bytes) {
                    super.onPostExecute(bytes);
                    if (generateDialog != null) {
                        generateDialog.dismiss();
                    }
                    // Null means encoding failed. The user is told, playback restarts with a new
                    // timer, since generateNewGif cancelled the old one, and stays on this screen.
                    if (bytes == null) {
                        transactionHandler.showMessage("Error when converting");
                        startPlay();
                    } else {
                        gifModel.setFilteredGif(bytes);
                        transactionHandler.changeFragment(null, new EditFiltersFragment());
                    }
                }
            };
            // Hands the task to the Executor helper to run.
            Executor.execute(gifGeneratorTask);
        }
    }
}
