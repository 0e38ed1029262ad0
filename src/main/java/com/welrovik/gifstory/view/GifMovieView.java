/*
 * Draws a decoded Movie scaled to fit the view and centred. setMovieBytes decodes off the main
 * thread and swaps the movie in. Unpaused, each draw takes the time from the uptime clock and asks
 * to draw again, so the GIF loops; paused, it holds at the time given to setMovieTime.
 */
package com.welrovik.gifstory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

/**
 * Shows a GIF through android.graphics.Movie at the movie time it is given, fitted and centred.
 * Bytes that do not decode leave the view empty; the listener is called either way.
 */
public class GifMovieView extends View {
    private Movie movie;
    private int movieTime;
    private boolean paused;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Decodes in the background and calls the listener on the main thread with the movie, or null.
     */
    public void setMovieBytes(final byte[] bytes, final OnCompleteListener<Movie> listener) {
        Executor.execute(new AsyncTask<Void, Void, Movie>() {
            @Override
            protected Movie doInBackground(Void... params) {
                // Null bytes give a null movie, which clears the view.
                return bytes == null ? null : Movie.decodeByteArray(bytes, 0, bytes.length);
            }

            @Override
            protected void onPostExecute(Movie result) {
                movie = result;
                invalidate();
                if (listener != null) {
                    listener.success(result);
                }
            }
        });
    }

    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty or zero-sized movie draws nothing, which also keeps the scale below from
        // dividing by zero.
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        int duration = movie.duration();
        int time = movieTime;
        if (!paused && duration > 0) {
            time = (int) (android.os.SystemClock.uptimeMillis() % duration);
        }
        // A duration of 0, as for a single-frame GIF, always shows time 0; a paused time of 2500
        // in a 2000 ms movie shows 500.
        movie.setTime(duration > 0 ? time % duration : 0);
        // Fits the whole movie: a 480x480 movie in a 1080x1920 view scales by 2.25 to 1080x1080
        // and sits 420 px down.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Requesting the next draw keeps playback going; paused, the view redraws only when
        // something is set.
        if (!paused) {
            invalidate();
        }
    }
}
