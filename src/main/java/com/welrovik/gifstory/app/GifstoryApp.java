/*
 * Supplies this app's settings to the shared application base. These are a fixed project id, the
 * device's ANDROID_ID as its unique id, the app name, database version 1, and support SDK
 * credentials read from string resources. It also hands out a single Google Analytics tracker,
 * built lazily from the global_tracker configuration.
 */
package com.welrovik.gifstory.app;

import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welrovik.gifstory.R;
import com.welrovik.ultralabtools.app.UltralabApp;

public class GifstoryApp extends UltralabApp {

    private Tracker tracker;

    @Override
    protected String getProjectId() {
        return "16";
    }

    @Override
    protected String getUniqueDeviceId() {
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected String getProjectName() {
        return getString(R.string.app_name);
    }

    @Override
    protected int getDatabaseVersion() {
        return 1;
    }

    @Override
    @NonNull
    protected String getHelpshiftAppId() {
        return getString(R.string.helpshift_app_id);
    }

    @Override
    @NonNull
    protected String getHelpshiftDomain() {
        return getString(R.string.helpshift_domain);
    }

    @Override
    @NonNull
    protected String getHelpshiftApiKey() {
        return getString(R.string.helpshift_api_key);
    }

    /**
     * Synchronized so that two threads calling it for the first time at once cannot each create a
     * tracker. Later calls return the cached tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
