/*
 * Provides a shared Android application base class that a concrete app subclasses to supply its
 * project id, device id, project name, database version and Helpshift keys. onCreate first
 * installs the crash reporter as the default uncaught-exception handler. It then copies the
 * subclass values into static fields and opens the ActiveAndroid database named after the project.
 * Next it creates the temp and photo cache folders, and finally sets up Helpshift and the Facebook
 * SDK. The static fields and cache folders stay null until onCreate has run, so other code should
 * read them only after the application has started.
 */
package com.welrovik.ultralabtools.app;

import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.facebook.FacebookSdk;
import com.helpshift.Core;
import com.helpshift.support.Support;
import com.ultralabapp.ultralabcrashreporter.UltralabExceptionReporter;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class UltralabApp extends MultiDexApplication {
    /**
     * Filled from the abstract getters in onCreate and shared by every class through static
     * access.
     */
    public static String projectName;
    public static String uniqueDeviceId;
    public static String projectId;

    private static File cacheDirectory;
    private static File photoCacheDirectory;
    /**
     * Each application instance builds its own pool in the instance initializer below, before
     * onCreate runs.
     */
    public final ExecutorService THREAD_POOL_EXECUTOR;
    /**
     * ThreadPoolExecutor rules: up to 50 threads run before tasks queue, the queue holds 128, and
     * only when it is full are extra threads started, up to 1024; beyond that a submit is
     * rejected.
     */
    private static final int CORE_POOL_SIZE = 50;
    private static final int MAXIMUM_POOL_SIZE = 1024;
    /**
     * Threads above the core size of 50 are ended after 1 idle second.
     */
    private static final int KEEP_ALIVE = 1;

    private final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        // The counter is static, so thread names keep rising across all pools: "AsyncTask #1",
        // "AsyncTask #2" and so on.
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    {
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(UltralabExceptionReporter.getInstance(this));

        // projectName must be set before the Configuration below, because the database file name
        // is built from it.
        projectId = getProjectId();
        uniqueDeviceId = getUniqueDeviceId();
        projectName = getProjectName();

        // For a project named "demo" the database file is "demo.database.db".
        Configuration config = new Configuration.Builder(this)
                .setDatabaseName(projectName + ".database.db")
                .setDatabaseVersion(getDatabaseVersion())
                .create();
        ActiveAndroid.initialize(config);

        // mkdirs creates missing parent folders too; its boolean result is ignored, so a failed
        // creation goes unnoticed here.
        UltralabApp.cacheDirectory = new File(getApplicationContext().getFilesDir() + "/temp_files/");
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
        // photo_cache lives inside temp_files, so it is built from cacheDirectory's absolute path.
        UltralabApp.photoCacheDirectory = new File(cacheDirectory.getAbsolutePath() + "/photo_cache/");
        if (!photoCacheDirectory.exists()) {
            photoCacheDirectory.mkdirs();
        }

        initializeHelpshift();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Initialize helpshift for this project
     */
    protected void initializeHelpshift() {
        // Helpshift is installed only when the API key, app id and domain are all non-null and
        // non-empty; otherwise it is skipped without any message. Each getter is called twice
        // here.
        if (getHelpshiftApiKey() != null && getHelpshiftAppId() != null && getHelpshiftDomain() != null && !getHelpshiftApiKey().isEmpty() && !getHelpshiftAppId().isEmpty() && !getHelpshiftDomain().isEmpty()) {
            HashMap<String, Object> config = new HashMap<>();
            Core.init(Support.getInstance());
            Core.install(this, getHelpshiftApiKey(), getHelpshiftDomain(), getHelpshiftAppId(), config);
        }
    }

    /**
     * Returns null if called before onCreate has set it.
     */
    public static File getCacheDirectory() {
        return cacheDirectory;
    }

    public static File getPhotoCacheDirectory() {
        return photoCacheDirectory;
    }

    protected abstract int getDatabaseVersion();

    protected abstract String getProjectId();

    protected abstract String getUniqueDeviceId();

    protected abstract String getProjectName();

    @NonNull
    protected abstract String getHelpshiftApiKey();

    @NonNull
    protected abstract String getHelpshiftDomain();

    @NonNull
    protected abstract String getHelpshiftAppId();
}
