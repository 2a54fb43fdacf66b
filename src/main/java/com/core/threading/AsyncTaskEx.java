/*
 * Runs one background job per execute call. onPreExecute runs first, doInBackground runs on a
 * shared pool, and the outcome is posted to the main looper. The volatile cancelled flag and the
 * current worker thread are the state shared by the caller, the worker and the main thread.
 */
package com.core.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task like AsyncTask that may be started from any thread: onPreExecute runs on the
 * caller's thread, doInBackground on a worker thread, and onPostExecute (or onCancelled, once the
 * task was cancelled) on the main thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    /**
     * A cached pool creates threads as needed, so tasks never wait for one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile boolean cancelled;
    private volatile Thread worker;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                final Result result;
                try {
                    // A task cancelled before its worker starts skips doInBackground and yields
                    // null.
                    result = cancelled ? null : doInBackground(params);
                } finally {
                    worker = null;
                    // Clears any interrupt left by cancel(true), so the pooled thread runs its
                    // next task uninterrupted.
                    Thread.interrupted();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the post runs, so a cancel that lands
                        // after doInBackground has finished still leads to onCancelled.
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    /**
     * The task's result is then dropped and onCancelled runs instead of onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Thread running = worker;
        if (mayInterruptIfRunning && running != null) {
            running.interrupt();
        }
        // Always true, even when the task has already finished.
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
