/*
 * A base AsyncTask for a subnet sweep. setNetwork fixes the range before execute, and a subclass's
 * doInBackground probes it. onProgressUpdate turns empty updates into a progress fraction for the
 * listener, and host updates into calls on the activity. The activity is held weakly, so a closed
 * screen stops receiving hosts and the finish.
 */
package com.velmetra.bradatia.management.discovery;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velmetra.bradatia.management.discovery.utils.HostBean;
import com.velmetra.bradatia.management.ui.activity.DiscoveryActivity;

import java.lang.ref.WeakReference;

/**
 * Walks the addresses from start to end in the background. Subclasses publish every checked
 * address with publishProgress(), and every host found with publishProgress(host); each host is
 * handed to DiscoveryActivity.addHost, which starts its port scan.
 */
public abstract class AbstractDiscovery extends AsyncTask<Void, HostBean, Void> {

    public interface DiscoveryListener {
        /**
         * progress runs from 0 to 1.
         */
        void onDiscoveryProgressUpdate(float progress);

        void onDiscoveryFinish();
    }

    protected final WeakReference<DiscoveryActivity> mActivity;
    /**
     * May be null; every call checks it first.
     */
    protected DiscoveryListener listener;

    protected long ip;
    protected long start;
    protected long end;
    protected long size;

    private long checked;

    public AbstractDiscovery(DiscoveryActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }

    /**
     * All three are unsigned IPv4 addresses; start and end are both scanned.
     */
    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
        this.size = end - start + 1;
    }

    @Override
    protected void onProgressUpdate(HostBean... hosts) {
        if (hosts.length == 0) {
            // An update with no hosts means one more address is done, so after 127 of 254 the
            // listener gets 0.5. size > 0 skips the update for an empty range.
            checked++;
            if (listener != null && size > 0) {
                listener.onDiscoveryProgressUpdate(checked / (float) size);
            }
            return;
        }
        DiscoveryActivity activity = mActivity.get();
        if (activity != null) {
            for (HostBean host : hosts) {
                activity.addHost(host);
            }
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        // addHost queued one port scan per host on AsyncTask's serial executor. Queuing this behind
        // them makes the finish reach the activity only after their results are in.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The handler moves the callback from the executor thread back to the main thread.
        SERIAL_EXECUTOR.execute(() -> handler.post(() -> {
            if (listener != null) {
                listener.onDiscoveryFinish();
            }
            DiscoveryActivity activity = mActivity.get();
            // A finishing activity is left alone, but the listener is still told.
            if (activity != null && !activity.isFinishing()) {
                activity.stopDiscovering(true);
            }
        }));
    }

    @Override
    protected void onCancelled() {
        // When the Wi-Fi is lost the activity only cancels the task, so the progress dialog is
        // closed here. After the activity's own stop this does nothing more.
        DiscoveryActivity activity = mActivity.get();
        if (activity != null) {
            // Passes false, where the normal finish passes true.
            activity.stopDiscovering(false);
        }
    }
}
