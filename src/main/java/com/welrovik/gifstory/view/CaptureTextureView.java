/*
 * Counts capture frames on a timer and reports each one through a callback. capture() cancels any
 * running capture timer, then starts one that fires every 67 ms and posts to the main looper,
 * where the current index goes to onCaptured and is then incremented, up to MAX_FRAMES.
 * removeLastFrame runs a second timer every 100 ms that reports onRemove and decrements the index
 * down to zero. Both timers change currentFrame only inside runnables posted to the main thread,
 * and each timer runs until its stop method cancels it.
 */
package com.welrovik.gifstory.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.Timer;
import java.util.TimerTask;

public class CaptureTextureView extends TextureView {

    /**
     * Highest index reported, so a full run reports frames 0 through 59, which is 60 frames or
     * about 4 s at 67 ms each.
     */
    public static final int MAX_FRAMES = 59;

    private static final int PERIOD = 67;

    /**
     * Next index to report, which also equals the number of frames captured so far.
     */
    int currentFrame = 0;

    private Timer timer, removeTimer;

    private Handler mainHandler;

    private CaptureCallback captureCallback;

    public CaptureTextureView(Context context) {
        super(context);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public CaptureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public CaptureTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void capture() {
        startCapture();
    }

    public void setCaptureCallback(CaptureCallback captureCallback) {
        this.captureCallback = captureCallback;
    }

    private void startCapture() {
        // Cancelling first keeps two timers from advancing the count together when capture() is
        // called again.
        stopCapture();
        if (currentFrame <= MAX_FRAMES) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again here because the timer keeps firing after the
                                // limit; those later ticks do nothing until stopCapture is called.
                                if (currentFrame <= MAX_FRAMES) {
                                    if (captureCallback != null)
                                        captureCallback.onCaptured(currentFrame);
                                    currentFrame++;
                                }
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        captureCallback.onError();
                    }
                }
            }, 0, PERIOD);
        }
    }

    public void stopCapture() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void removeLastFrame() {
        stopRemoveLastFrame();
        removeTimer = new Timer();
        // Repeats every 100 ms with no initial delay until stopRemoveLastFrame is called.
        removeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The value passed to onRemove is the index before the decrement; starting
                        // from 3, ticks report 3, 2 and 1 and leave the count at 0.
                        if(currentFrame > 0) {
                            if(captureCallback != null)
                                captureCallback.onRemove(currentFrame);
                            currentFrame--;
                        }
                    }
                });
            }
        }, 0, 100);
    }

    public void stopRemoveLastFrame() {
        if (removeTimer != null) {
            removeTimer.cancel();
            removeTimer = null;
        }
    }

    /**
     * No range check: any value above MAX_FRAMES makes capture() start no timer.
     */
    public void setCurrentFrame(int currentFrame) {
        this.currentFrame = currentFrame;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    /**
     * onCaptured and onRemove run on the main thread, while onError runs on the capture timer's
     * thread.
     */
    public interface CaptureCallback {
        void onCaptured(int frame);

        void onRemove(int frame);

        void onError();
    }
}
