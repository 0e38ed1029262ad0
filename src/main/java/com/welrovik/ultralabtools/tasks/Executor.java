package com.welrovik.ultralabtools.tasks;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so they run side by side instead of one after another.
 */
public final class Executor {

    private Executor() {
    }

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
