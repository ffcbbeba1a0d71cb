package de.galnora.a7nord.services;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

/**
 * Loader for polling.
 *
 * @param <T> the object to be loaded
 */
public abstract class PollingLoader<T> extends AsyncTaskLoader<T> {

    private Handler handler;
    private long pollingIntervalInMs;

    /**
     * While the loader is started, onContentChanged forces a new load, which is what makes the
     * polling repeat.
     */
    private final Runnable restartPollingRunnable = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };

    /**
     * Creates an endless repeating loader.
     *
     * @param context The context to use
     * @param pollingIntervalInMs the polling interval of the loader.
     */
    public PollingLoader(Context context, long pollingIntervalInMs) {
        super(context);
        this.pollingIntervalInMs = pollingIntervalInMs;
        this.handler = new Handler();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.Loader#onStartLoading()
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.AsyncTaskLoader#onForceLoad()
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        handler.removeCallbacks(restartPollingRunnable);
        // Each load schedules the next one after the interval. Removing the pending runnable first
        // keeps at most one restart posted.
        handler.postDelayed(restartPollingRunnable, pollingIntervalInMs);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.Loader#onStopLoading()
     */
    @Override
    protected void onStopLoading() {
        // A pending restart stays posted; while the loader is stopped, onContentChanged only
        // records the change.
        cancelLoad();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.AsyncTaskLoader#onCanceled(java.lang.Object)
     */
    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        // A cancelled load requests a reload, so polling resumes instead of ending.
        onContentChanged();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.Loader#onReset()
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }

}
