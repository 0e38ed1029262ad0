/*
 * Holds one GIF under edit: its source bytes, an optional filtered copy, frames keyed by number, a
 * play order and the filters applied so far. Replacing either byte array stamps a new time and
 * forgets the saved path, so the next save writes a new file instead of returning the old one.
 * save() writes the current image to the photo cache directory on a background task and queues
 * callers that arrive while that write runs, so each is given the same result when it ends.
 * clear() drops frame bytes, filters and both images and resets the order to Normal.
 */
package com.welrovik.gifstory.model;

import android.os.AsyncTask;

import com.welrovik.gifstory.app.GifstoryApp;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GifModel {
    private byte[] gif;
    private byte[] filteredGif;
    private Map<Integer, FrameData> frames = new HashMap<>();
    private Order order = Order.Normal;
    private List<FilterModel> appliedFilters = new ArrayList<>();
    private List<OnCompleteListener<String>> saveListeners = new ArrayList<>();
    private String path;
    private long timeStamp = System.currentTimeMillis();

    public byte[] getGif() {
        return gif;
    }

    public byte[] getFilteredGif() {
        // Falls back to the source bytes until a filtered copy exists, so save always writes the
        // newest image.
        return filteredGif == null ? gif : filteredGif;
    }

    public void setFilteredGif(byte[] filteredGif) {
        this.filteredGif = filteredGif;
        timeStamp = System.currentTimeMillis();
        // With path cleared, a later save writes these bytes to a new file rather than return the
        // file of the older ones.
        path = null;
    }

    public void setGif(byte[] gif) {
        this.gif = gif;
        // New source bytes make any filtered copy of the old ones stale, so it is dropped.
        this.filteredGif = null;
        timeStamp = System.currentTimeMillis();
        path = null;
    }

    public Map<Integer, FrameData> getFrames() {
        return frames;
    }

    public void setFrames(Map<Integer, FrameData> frames) {
        this.frames = frames;
    }

    public void addFrame(int num, FrameData data){
        frames.put(num, data);
    }

    public void removeFrame(int num) {
        frames.remove(num);
    }

    public enum Order {
        /**
         * Each order carries a fixed number, 0 to 2, that getOrder returns.
         */
        Normal(0),
        Backward(1),
        Revert(2);

        int order = 0;

        Order(int order) {
            this.order = order;
        }

        public int getOrder() {
            return order;
        }
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<FilterModel> getAppliedFilters() {
        return appliedFilters;
    }

    public void addFilter(FilterModel f){
        appliedFilters.add(f);
        // Adding a filter also forgets the saved file, even though the bytes here are not changed
        // by this call.
        path = null;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Three cases: a known path is passed back at once; an empty queue means no write is running,
     * so this caller is queued and a task starts; otherwise the caller joins the queue of the
     * running task.
     */
    public void save(final OnCompleteListener<String> listener){
        if (path != null) {
            listener.success(path);
        } else if (saveListeners.isEmpty()) {
            synchronized (saveListeners){
                saveListeners.add(listener);

                new AsyncTask<Void, String, String>(){
                    @Override
                    protected String doInBackground(Void... params) {
                        File gif = null;
                        try{
                            // The number starts at the cache directory's entry count plus one, e.g.
                            // 4 files gives "Gifstory - gif#5.gif". After a delete that name can
                            // still be taken, so it moves on to the first free number.
                            int number = GifstoryApp.getPhotoCacheDirectory().list().length + 1;
                            while (new File(GifstoryApp.getPhotoCacheDirectory(), String.format(Locale.getDefault(), "Gifstory - gif#%s.gif", number)).exists()) {
                                number++;
                            }
                            String name = String.format(Locale.getDefault(), "Gifstory - gif#%s.gif", number);
                            gif = new File(GifstoryApp.getPhotoCacheDirectory(), name);
                            try (FileOutputStream outputStream = new FileOutputStream(gif.getAbsolutePath())) {
                                outputStream.write(getFilteredGif());
                            }
                        }catch (Throwable throwable){
                            // A failed write leaves no partial file and reports null.
                            if (gif != null) {
                                gif.delete();
                            }
                            gif = null;
                        }
                        return gif == null ? null : gif.getAbsolutePath();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        if (s != null) {
                            // Only a successful write is kept; on failure path stays null so a
                            // later save tries again, while the queued listeners still get null.
                            path = s;
                        }

                        synchronized (saveListeners) {
                            for (OnCompleteListener<String> l: saveListeners) {
                                l.success(s);
                            }

                            // An empty queue is how the next save tells that no write is running,
                            // so it must be cleared here.
                            saveListeners.clear();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            synchronized (saveListeners) {
                saveListeners.add(listener);
            }
        }

    }

    public String getPath(){
        return path;
    }

    public void clear(){
        // Each frame's bytes are dropped one by one, and a throw from one frame is ignored so the
        // rest are still cleared.
        for (Integer i: frames.keySet()) {
            try {
                FrameData frameData = frames.get(i);
                if (frameData != null)
                    frameData.setBytes(null);
            } catch (Throwable ignored){

            }
        }
        frames.clear();
        appliedFilters.clear();
        // Both setters also reset the timestamp and the saved path.
        setGif(null);
        setFilteredGif(null);
        System.gc();
        order = Order.Normal;
    }

    @Override
    public String toString() {
        return "GifModel{" +
                "gif=" + gif +
                ", filteredGif=" + filteredGif +
                ", frames=" + frames +
                ", order=" + order +
                ", appliedFilters=" + appliedFilters +
                ", saveListeners=" + saveListeners +
                ", path='" + path + '\'' +
                '}';
    }

}
