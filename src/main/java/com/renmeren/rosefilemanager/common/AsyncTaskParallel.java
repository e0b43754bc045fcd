package com.renmeren.rosefilemanager.common;

import android.os.AsyncTask;

/**
 * AsyncTask that can run on the shared thread pool, so several tasks run at once instead of one
 * after another on the serial executor.
 */
public abstract class AsyncTaskParallel<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeInParallel(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
