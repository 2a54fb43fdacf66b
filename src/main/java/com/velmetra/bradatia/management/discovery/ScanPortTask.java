/*
 * Checks ports on one host as an AsyncTask. doInBackground tries each port in turn with a blocking
 * connect and records the open ones in the shared HostBean. It publishes a pair (ports done, open
 * flag) that onProgressUpdate turns into a fraction and a host update on the main thread. onFinish
 * gets the same HostBean at the end.
 */
package com.velmetra.bradatia.management.discovery;

import android.content.Context;
import android.os.AsyncTask;

import com.velmetra.bradatia.management.discovery.utils.HostBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tries a TCP connection to each port of PORTS on one host and adds the ports that accept it to
 * host.portsOpen.
 */
public class ScanPortTask extends AsyncTask<Void, Integer, HostBean> {

    public interface AsyncPortscanListener {
        /**
         * value runs from 0 to 1.
         */
        void onProgressUpdate(float value);

        /**
         * Called each time a port is found open.
         */
        void onHostUpdate(HostBean host);

        void onFinish(HostBean bean);
    }

    /**
     * Only SSH: the discovery lists the hosts that have it open.
     */
    private static final int[] PORTS = {22};

    /**
     * A connect timeout of 0 would wait without end, and a quick ping time would give up too early.
     */
    private static final int MIN_TIMEOUT = 200;

    private final String ip;
    private final int timeout;
    private final HostBean host;
    private final AsyncPortscanListener listener;

    /**
     * context is taken for the callers' sake; the scan needs none.
     */
    public ScanPortTask(Context context, String ip, int timeout, HostBean host, AsyncPortscanListener listener) {
        this.ip = ip;
        // A timeout of 50 becomes 200, while 800 stays 800.
        this.timeout = Math.max(timeout, MIN_TIMEOUT);
        this.host = host;
        this.listener = listener;
    }

    @Override
    protected HostBean doInBackground(Void... params) {
        // A cancel stops the loop before the next port, and a cancelled task never reaches
        // onFinish.
        for (int i = 0; i < PORTS.length && !isCancelled(); i++) {
            boolean open;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, PORTS[i]), timeout);
                open = true;
            } catch (IOException e) {
                open = false;
            }
            // The contains check keeps a port listed only once when the same host is scanned
            // again.
            if (open && !host.portsOpen.contains(PORTS[i])) {
                host.portsOpen.add(PORTS[i]);
            }
            // Ports done so far, and 1 when this one is open
            publishProgress(i + 1, open ? 1 : 0);
        }
        return host;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // With the single port, one finished port gives 1 / 1 = 1.0.
        listener.onProgressUpdate(values[0] / (float) PORTS.length);
        if (values[1] == 1) {
            listener.onHostUpdate(host);
        }
    }

    @Override
    protected void onPostExecute(HostBean result) {
        // result is the same HostBean that was passed in.
        listener.onFinish(result);
    }
}
