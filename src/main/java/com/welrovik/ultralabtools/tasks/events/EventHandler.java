/*
 * event() queues one POST per call on AsyncTask's shared thread pool and returns at once, so
 * reports may reach the server in any order. The body is a URL-encoded form of the event's enum
 * name, the product id and the app's project and device ids, sent to the /event path of the same
 * server address BaseBackgroundTask uses.
 */
package com.welrovik.ultralabtools.tasks.events;

import android.content.Context;
import android.os.AsyncTask;

import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports store events to the content server in the background; a failed report is dropped.
 */
public final class EventHandler {

    /**
     * Constant names go to the server as written, through name(), so renaming one changes the
     * reported event.
     */
    public enum Events {
        EVENT_PACK_IMPRESSION, EVENT_PACK_DOWNLOAD, EVENT_STORE_OPEN, EVENT_STORE_CLOSE,
        EVENT_PACK_OPEN, EVENT_PACK_CLOSE, EVENT_PACK_BUYED, EVENT_OFFER_BUYED
    }

    private EventHandler() {
    }

    /**
     * The context may be null (a screen closed before it had one); the event is sent anyway.
     */
    public static void event(final Events event, Context context, final String productId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = "event=" + event.name()
                            + "&product=" + URLEncoder.encode(productId == null ? "" : productId, "UTF-8")
                            + "&project=" + URLEncoder.encode(String.valueOf(UltralabApp.projectId), "UTF-8")
                            + "&device=" + URLEncoder.encode(String.valueOf(UltralabApp.uniqueDeviceId), "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(BaseBackgroundTask.getServerUrl() + "/event").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // Reading the status makes the connection send the body and wait for the
                    // reply; the code itself is not checked.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
        });
    }
}
