package com.core.threading;

/**
 * An AsyncTaskEx for the short jobs that screens and socket threads start often: each runs at
 * once on its own worker thread.
 */
public abstract class FastAsyncTask<Params, Progress, Result> extends AsyncTaskEx<Params, Progress, Result> {
}
