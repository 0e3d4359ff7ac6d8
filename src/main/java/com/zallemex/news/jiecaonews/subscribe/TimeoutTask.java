/*
 * Base class for the app's background tasks. onPreExecute starts a timer on the application
 * handler, and executeCompat runs tasks on the parallel thread pool where the platform supports
 * it.
 */
package com.zallemex.news.jiecaonews.subscribe;

import android.os.AsyncTask;
import android.os.Build;

import com.zallemex.news.jiecaonews.JieCaoApplication;

/**
 * An AsyncTask with an execution time limit; once the limit is reached,
 * onCancelled() is called if the task is still pending or running.
 */
public abstract class TimeoutTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {
    private static final long DEFAULT_TIMEOUT = 15 * 1000;
    private long timeout = DEFAULT_TIMEOUT;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Removing first keeps at most one timer pending for this task. The delay is read here, so
        // setTimeout must be called before execution.
        JieCaoApplication.getHandler().removeCallbacks(timeoutRunnable);
        JieCaoApplication.getHandler().postDelayed(timeoutRunnable, timeout);
    }

    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Only a pending task, or a running one not yet cancelled, gets onCancelled();
            // finished tasks are left alone.
            if ((!isCancelled() && getStatus() == AsyncTask.Status.RUNNING)
                    || getStatus() == AsyncTask.Status.PENDING) {
                onCancelled();
            }
        }
    };

    @SuppressWarnings("unchecked")
    public void executeCompat(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

}
