package com.welrovik.ultralabtools.tasks;

import android.os.AsyncTask;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A background job that hands its result to the listener on the main thread. It also holds the
 * calls to the content server, whose address is the setting "ultralab.server.url".
 */
public abstract class BaseBackgroundTask<T> extends AsyncTask<T, Integer, T> {

    public static final String SERVER_URL_SETTING = "ultralab.server.url";
    private static final String DEFAULT_SERVER_URL = "https://content.example";

    private final OnCompleteListener<T> listener;

    public BaseBackgroundTask(OnCompleteListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(T result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.success(result);
        }
    }

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_SETTING, DEFAULT_SERVER_URL);
    }

    /**
     * A path that starts with "/" lies on the content server; anything else is a full URL.
     */
    protected static String toUrl(String path) {
        return path != null && path.startsWith("/") ? getServerUrl() + path : path;
    }

    protected static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * GET of a server path; a status other than 200 is an IOException.
     */
    protected static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(toUrl(url)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    protected static JSONArray getJsonArray(String path) throws Exception {
        return new JSONArray(new String(get(path), "UTF-8"));
    }

    protected static File download(String url, File file) throws IOException {
        byte[] bytes = get(url);
        OutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }
}
