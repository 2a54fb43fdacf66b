/*
 * Checks whether remote shell devices are reachable, sharing one ShellHandler across all checks.
 * The constructor builds the handler and starts fetching a client identity. Bundles requested
 * before that identity arrives wait in bundles and are started from onIdentityRetrieved; later
 * requests start at once. Each bundle reports to this checker, which passes done or failed on to
 * its own listener. A disconnect or error clears the handler so the next request builds a new one,
 * while close() blocks further requests and force-closes the current handler.
 */
package com.bradatia.shell.core;

import android.content.Context;
import android.util.Log;

import com.core.network.ws.restMessages.RESTShellDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceAvailabilityChecker implements ShellHandler.ShellHandlerListener , DeviceConnectionBundle.DeviceConnectionBundleListener {
    private ShellHandler handler;
    private List<DeviceConnectionBundle> bundles = new ArrayList<>();
    /**
     * Stays false until the first identity arrives; while false, new bundles are queued instead of
     * started.
     */
    private boolean ready;
    private String clientPort;
    private String clientIdentity;

    private DeviceConnectionBundle.DeviceConnectionBundleListener listener;
    /**
     * Set by close(); once true, startCheckingAvailabilityForDevice returns at once and creates no
     * bundle or handler.
     */
    private boolean closed;

    public DeviceAvailabilityChecker(DeviceConnectionBundle.DeviceConnectionBundleListener listener, Context context) {
        this.listener = listener;
        createAndStartHandler(context);
    }

    /**
     * Synchronized with onIdentityRetrieved, so the ready check and the queue add cannot
     * interleave with the queue being drained, and no bundle is left queued after ready becomes
     * true.
     */
    public synchronized void startCheckingAvailabilityForDevice(RESTShellDevice device, Context context){
        if (closed){
            return;
        }
        // The handler is null after onDisconnected or onError; a new one starts a fresh identity
        // fetch, but ready is not reset, so this bundle is still handled at once with the earlier
        // identity.
        if(handler == null) {
            createAndStartHandler(context);
        }

        // create registers the bundle as a listener on the shared handler, so it sees every port
        // opened there.
        DeviceConnectionBundle bundle = DeviceConnectionBundle.create(handler, device, context);
        bundle.setListener(this);
        if(!ready) {
            bundles.add(bundle);
        } else {
            handleBundle(bundle, clientIdentity);
        }
    }

    public void close(){
        closed = true;

        // local copy, the field may be cleared by a disconnect callback
        ShellHandler handler = this.handler;
        if (handler != null) {
            handler.forceClose();
        }
    }

    private void handleBundle(DeviceConnectionBundle bundle, String clientIdentity) {
        bundle.setClientIdentity(clientIdentity);
        bundle.startCheckingAvailability();
    }

    /**
     * The listener is added before the identity fetch starts so that onIdentityRetrieved reaches
     * this checker.
     */
    private void createAndStartHandler(Context context) {
        handler = new ShellHandler(context, null, null);
        handler.addListener(this);
        handler.startGetDeviceIdentifier();
    }

    @Override
    public void onControl(Long id, String data) {

    }

    @Override
    public void onTextMessage(String message) {
    }

    @Override
    public void onRouteSet(Long id, String clientPort) {

    }

    @Override
    public void onDeviceConnectingDone(RESTShellDevice device) {
        if(listener != null) {
            listener.onDeviceConnectingDone(device);
        }
    }

    @Override
    public void onDeviceConnectingFailed(RESTShellDevice device) {
        if(listener != null) {
            listener.onDeviceConnectingFailed(device);
        }
    }

    /**
     * Drains the queue, giving each bundle the identity and starting its check. A recreated
     * handler calls this again; the queue is then empty and only the stored identity changes.
     */
    @Override
    public synchronized void onIdentityRetrieved(String clientIdentity) {
        this.clientIdentity = clientIdentity;

        Log.e("", "checker identity: "+ clientIdentity);

        for (DeviceConnectionBundle bundle:
             bundles) {
            handleBundle(bundle, clientIdentity);
        }
        bundles.clear();
        ready = true;
    }

    /**
     * Clearing the field makes the next startCheckingAvailabilityForDevice call build a new
     * handler.
     */
    @Override
    public void onDisconnected(int code, String reason) {
        handler = null;
    }

    @Override
    public void onError(Exception e) {
        handler = null;
    }

    @Override
    public void onPortOpened(String clientPort){
        // keep only the first opened port
        if(this.clientPort == null) {
            this.clientPort = clientPort;
        }
    }

    public interface DeviceAvailabilityCheckerListener{
        void onDeviceConnectingDone(RESTShellDevice device);
        void onDeviceConnectingFailed(RESTShellDevice device);
    }

}
