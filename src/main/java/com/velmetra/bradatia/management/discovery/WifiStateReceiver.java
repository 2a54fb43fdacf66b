/*
 * Holds the phone's current Wi-Fi NetInfo and the first and last host addresses of its subnet,
 * recomputed by readNetInfo at construction and on every update. updateNetInfo compares the new
 * state with the last one told to the callbacks and calls them only on a change. It calls
 * cancelTasks when Wi-Fi drops, onWiFiEnabled when Wi-Fi, address or SSID differ, and
 * onNetworkEnabled when connectivity differs.
 */
package com.velmetra.bradatia.management.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velmetra.bradatia.management.discovery.utils.NetInfo;

/**
 * Re-reads the Wi-Fi state on every connectivity or Wi-Fi broadcast it is registered for and tells
 * its callbacks when the state has changed. It also keeps the address range of the Wi-Fi subnet
 * that the discovery scans.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    public interface WifiStateReceiverCallbacks {
        /**
         * enabled is true while the phone is connected to Wi-Fi and has an address there.
         */
        void onWiFiEnabled(boolean enabled);

        /**
         * enabled is true while any network is connected.
         */
        void onNetworkEnabled(boolean enabled);

        /**
         * Called when the Wi-Fi connection is lost, so work that needs it can stop.
         */
        void cancelTasks();
    }

    private final WifiStateReceiverCallbacks callbacks;

    private NetInfo net;
    private long network_ip;
    private long network_start;
    private long network_end;

    // Last state told to the callbacks; null until the first broadcast.
    private Boolean wifiEnabled;
    private Boolean networkEnabled;
    private String lastIp;
    private String lastSsid;

    /**
     * Reads the Wi-Fi state at once, so getNet and the network range are valid after construction.
     * Callbacks are called only from broadcasts and updateNetInfo.
     */
    public WifiStateReceiver(WifiStateReceiverCallbacks callbacks, Context context) {
        this.callbacks = callbacks;
        readNetInfo(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNetInfo(context);
    }

    /**
     * Re-reads the Wi-Fi state and calls the callbacks if it differs from what they were last told.
     */
    public void updateNetInfo(Context context) {
        readNetInfo(context);

        boolean wifi = network_ip != 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // network covers any active network, so mobile data alone gives network true and wifi
        // false.
        boolean network = ni != null && ni.isConnected();

        // Joining another Wi-Fi, or getting a new address on the same one, counts as a change and
        // calls onWiFiEnabled(true) again.
        boolean wifiChanged = wifiEnabled == null || wifiEnabled != wifi
                || !net.ip.equals(lastIp) || !net.ssid.equals(lastSsid);
        boolean networkChanged = networkEnabled == null || networkEnabled != network;
        // Only a change from true to false counts as lost, so the first broadcast never cancels
        // tasks.
        boolean wifiLost = wifiEnabled != null && wifiEnabled && !wifi;

        // State is stored before any callback runs, so a callback that calls updateNetInfo again
        // finds nothing changed.
        wifiEnabled = wifi;
        networkEnabled = network;
        lastIp = net.ip;
        lastSsid = net.ssid;

        // Tasks are cancelled before onWiFiEnabled(false) is delivered.
        if (wifiLost) {
            callbacks.cancelTasks();
        }
        if (wifiChanged) {
            callbacks.onWiFiEnabled(wifi);
        }
        if (networkChanged) {
            callbacks.onNetworkEnabled(network);
        }
    }

    private void readNetInfo(Context context) {
        net = new NetInfo(context);
        network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
        // The long shift can leave bits above bit 31, so the result is masked back to 32 bits; /24
        // gives 0xFFFFFF00.
        long mask = (0xFFFFFFFFL << (32 - net.cidr)) & 0xFFFFFFFFL;
        long network = network_ip & mask;
        long broadcast = network | (~mask & 0xFFFFFFFFL);
        if (net.cidr < 31) {
            // Network and broadcast addresses are no hosts
            network_start = network + 1;
            network_end = broadcast - 1;
        } else {
            // A /31 holds two usable addresses and a /32 only one, so no address is cut off.
            network_start = network;
            network_end = broadcast;
        }
    }

    public NetInfo getNet() {
        return net;
    }

    /**
     * The phone's Wi-Fi address as an unsigned number, 0 without Wi-Fi.
     */
    public long getNetwork_ip() {
        return network_ip;
    }

    /**
     * First host address of the Wi-Fi subnet.
     */
    public long getNetwork_start() {
        return network_start;
    }

    /**
     * Last host address of the Wi-Fi subnet.
     */
    public long getNetwork_end() {
        return network_end;
    }
}
