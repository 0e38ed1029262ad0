/*
 * Runs the capture screen. The back camera's preview is drawn into a CaptureTextureView and each
 * preview frame replaces lastFrame; the shutter and remove buttons start and stop the view's
 * capturing and removing, and the view reports frame indexes to onCaptured and onRemove, which
 * copy the latest preview bytes into the GifModel or drop one. The camera is opened in onResume
 * and released in onPause, and the preview starts from whichever of camera opening or texture
 * readiness comes second. Next hands the frames to GifGenerator on the Executor and, on success,
 * passes the model to the activity and opens EditRepeatFragment.
 */
package com.welrovik.gifstory.fragment;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.welrovik.gifstory.R;
import com.welrovik.gifstory.gif.GifGenerator;
import com.welrovik.gifstory.model.FrameData;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.view.CaptureTextureView;
import com.welrovik.gifstory.view.GridView;
import com.welrovik.gifstory.view.ShutButton;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.IOException;

/**
 * Films frames from the back camera while the shutter is held, removes them while remove is held,
 * and makes the GIF that the order screen opens on.
 */
public class CameraFragment extends BaseAbstractFragment<TransactionHandler> implements View.OnClickListener,
        View.OnTouchListener, TextureView.SurfaceTextureListener, Camera.PreviewCallback, CaptureTextureView.CaptureCallback {

    private CaptureTextureView textureView;
    private ShutButton shutButton;
    private GridView gridView;
    private TextView progress;

    private Camera camera;
    private int orientation;
    private int previewFormat;
    private int previewWidth;
    private int previewHeight;
    private byte[] lastFrame;

    /**
     * Owned by this fragment, so the frames outlive the camera being released in onPause; clear()
     * empties them when the user agrees to discard.
     */
    private final GifModel frames = new GifModel();

    @Override
    protected void trackEvent() {
        if (transactionHandler != null && transactionHandler.getTracker() != null) {
            transactionHandler.getTracker().setScreenName("Open screen : " + getClass().getSimpleName());
            transactionHandler.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_camera;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        textureView = (CaptureTextureView) view.findViewById(R.id.camera_preview);
        shutButton = (ShutButton) view.findViewById(R.id.shut);
        gridView = (GridView) view.findViewById(R.id.grid);
        progress = (TextView) view.findViewById(R.id.progress);

        textureView.setCaptureCallback(this);
        textureView.setSurfaceTextureListener(this);
        // The view and the button start from the count already held, so coming back to this screen
        // continues after the existing frames instead of at 0.
        textureView.setCurrentFrame(frames.getFrames().size());
        shutButton.setProgress(frames.getFrames().size());
        shutButton.setOnTouchListener(this);
        view.findViewById(R.id.remove).setOnTouchListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.grid_toggle).setOnClickListener(this);
        view.findViewById(R.id.crop_toggle).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        textureView.stopCapture();
        textureView.stopRemoveLastFrame();
        releaseCamera();
    }

    /**
     * Does nothing while a camera is open, so a repeated onResume cannot open it twice.
     */
    private void openCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first back-facing camera; with none, camera stays null and the preview never
        // starts.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    transactionHandler.showMessage(e.getMessage());
                    return;
                }
                // Format, size and orientation are read once here and stored with every captured
                // frame, so later decoding knows how to read the raw preview bytes.
                orientation = info.orientation;
                Camera.Parameters parameters = camera.getParameters();
                previewFormat = parameters.getPreviewFormat();
                previewWidth = parameters.getPreviewSize().width;
                previewHeight = parameters.getPreviewSize().height;
                camera.setDisplayOrientation(orientation);
                camera.setPreviewCallback(this);
                // If the texture is not ready yet, onSurfaceTextureAvailable starts the preview
                // instead.
                if (textureView.isAvailable()) {
                    startPreview(textureView.getSurfaceTexture());
                }
                return;
            }
        }
    }

    private void startPreview(SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            transactionHandler.showMessage(e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no preview frame arrives for a camera being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the newest frame is kept; a capture copies whichever frame came last.
        lastFrame = data;
    }

    @Override
    public void onCaptured(int frame) {
        if (lastFrame != null) {
            // Cloned so the stored frame has its own array rather than the one lastFrame points
            // to. With no preview frame yet nothing is stored, though the button's progress still
            // moves.
            frames.addFrame(frame, new FrameData(lastFrame.clone(), previewFormat, previewWidth, previewHeight, orientation));
        }
        // Progress counts frames, one more than the index: capturing index 0 shows 1.
        shutButton.setProgress(frame + 1);
    }

    @Override
    public void onRemove(int frame) {
        frames.removeFrame(frame - 1);
        shutButton.setProgress(frame - 1);
    }

    @Override
    public void onError() {
        transactionHandler.showMessage(getString(R.string.gif_error));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean down = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        // CANCEL counts as a release so a gesture taken away by the system still stops capturing
        // or removing.
        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        if (v.getId() == R.id.shut) {
            if (down) {
                textureView.capture();
            } else if (up) {
                textureView.stopCapture();
            }
        } else if (down) {
            textureView.removeLastFrame();
        } else if (up) {
            textureView.stopRemoveLastFrame();
        }
        // Consuming the touch keeps the later UP and CANCEL events coming to this listener;
        // returning false on DOWN would leave capture running after release.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.grid_toggle:
                gridView.setShowGrid(!gridView.isShowGrid());
                break;
            case R.id.crop_toggle:
                gridView.setShowCrop(!gridView.isShowCrop());
                break;
            case R.id.next:
                makeGif();
                break;
        }
    }

    private void makeGif() {
        if (frames.getFrames().isEmpty()) {
            return;
        }
        // Stopped so no frame is added to the list while GifGenerator reads it.
        textureView.stopCapture();
        progress.setVisibility(View.VISIBLE);
        Executor.execute(new GifGenerator(new GifGenerator.OnCompleteListenerWrapper() {
            @Override
            public void onProgressUpdate(int frame) {
                // Shows a 1-based count: frame 0 of 12 reads "Frame 1 of 12".
                progress.setText(String.format("Frame %d of %d", frame + 1, frames.getFrames().size()));
            }

            @Override
            public void onError() {
                CameraFragment.this.onError();
            }

            @Override
            public void success(GifModel model) {
                progress.setVisibility(View.GONE);
                // A null model or a detached fragment opens nothing; the frames stay here for
                // another try.
                if (model != null && isAttached) {
                    // The model receives the captured frames so the following screens can work
                    // with them.
                    model.setFrames(frames.getFrames());
                    transactionHandler.setGifModel(model);
                    transactionHandler.changeFragment(null, new EditRepeatFragment());
                }
            }
        }, getActivity(), frames.getFrames(), gridView.isShowCrop()));
    }

    /**
     * With frames captured, leaving asks first and drops them only on yes.
     */
    @Override
    public void onBackPressed() {
        if (frames.getFrames().isEmpty()) {
            super.onBackPressed();
            return;
        }
        transactionHandler.showWarningDialog(new OnCompleteListener<Boolean>() {
            @Override
            public void success(Boolean discard) {
                if (discard) {
                    frames.clear();
                    CameraFragment.super.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the texture view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
