/*
 * Decides whether one device is online by matching the ports opened on a shared ShellHandler
 * against the port the REST service assigns to that device. startCheckingAvailability runs a
 * background task that asks the service for the device's port using the client identity, then
 * checks for a match. Meanwhile onPortOpened records every opened port and checks too. Whichever
 * side sees the match first reports done. If nothing has been reported after ten seconds, the task
 * reports failure. Both reports set done under the bundle's lock and both check it first, so each
 * bundle reports at most one outcome.
 */
package com.bradatia.shell.core;

import android.content.Context;
import android.util.Log;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.ShellRESTServiceImpl;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.FastAsyncTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConnectionBundle implements ShellHandler.ShellHandlerListener {
    private RESTShellDevice device;
    private ShellHandler handler;
    private DeviceConnectionBundleListener listener;
    /**
     * Set once this device's port is matched; after that onPortOpened ignores further ports.
     */
    private boolean portOpened;
    private String clientIdentity;
    private ShellRESTService service;
    /**
     * Null until the ports call succeeds, and String.valueOf then gives "null", so matching waits
     * for the REST reply.
     */
    private Long m2mClientPort;
    // Every port opened on the shared handler: another device's port may open after this one's.
    private final Set<String> routePorts = ConcurrentHashMap.newKeySet();
    /**
     * Read and written only while holding the bundle's monitor, which ends all further reporting
     * once set.
     */
    private boolean done;

    RESTPortsResponse deviceConnectionInfo;

    /**
     * The listener is registered at creation, so ports opened before startCheckingAvailability are
     * still recorded.
     */
    public static DeviceConnectionBundle create(ShellHandler handler, RESTShellDevice device, Context context) {
        DeviceConnectionBundle result = new DeviceConnectionBundle(context);
        result.device = device;
        result.handler = handler;
        result.handler.addListener(result);
        return result;
    }

    private DeviceConnectionBundle(Context context) {
        this.service = ShellRESTServiceImpl.getInstance(context);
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
    public void onDisconnected(int code, String reason) {
        if(!portOpened) {
        }

    }

    @Override
    public void onError(Exception e) {
        if(!portOpened) {
        }
    }

    @Override
    public void onIdentityRetrieved(String identity) {

    }

    @Override
    public void onPortOpened(String clientPort){
        if(portOpened) return;
        routePorts.add(clientPort);
        determineOnlineState();
    }

    /**
     * Runs both on the handler's callback thread and on the task thread; either may arrive first.
     * Example: with routePorts {"5001","5002"} and m2mClientPort 5002, "5002" is found and the
     * device is reported online.
     */
    private synchronized void determineOnlineState() {
        if(done) return;

        Log.e("", "determineOnlineState routePorts" + routePorts + " m2mClientPort:"+m2mClientPort);
        if(routePorts.contains(String.valueOf(m2mClientPort))){
            portOpened = true;
            // Without a listener nothing is reported and done stays false, so a later call or the
            // timeout can still act.
            if(listener != null) {
                Log.e("", "Setting device online "+device.getName());
                listener.onDeviceConnectingDone(device);
                done = true;
                // Detaches from the shared handler so no more port callbacks reach this bundle.
                handler.removeListener(this);
            }
        }

    }

    /**
     * clientIdentity must be set first, because the task reads it for the ports call.
     */
    public void startCheckingAvailability(){
        new OnIdentityRetrievedTask().execute();
    }

    public RESTShellDevice getDevice() {
        return device;
    }

    public void setDevice(RESTShellDevice device) {
        this.device = device;
    }

    public DeviceConnectionBundleListener getListener() {
        return listener;
    }

    public void setListener(DeviceConnectionBundleListener listener) {
        this.listener = listener;
    }

    public ShellHandler getHandler() {
        return handler;
    }

    public void setHandler(ShellHandler handler) {
        this.handler = handler;
    }

    public String getClientIdentity() {
        return clientIdentity;
    }

    public void setClientIdentity(String clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    private class OnIdentityRetrievedTask extends FastAsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... arg) {
            //get m2m client port
            Log.e("", "opening terminal for device "+device.getName());
            WsHTTPResponse<RESTPortsResponse> portsResponse = service.callPorts(device.getPortsUrl(), clientIdentity, ShellRESTService.M2MServiceType.ECHO);
            if(portsResponse.isValid()) {
                deviceConnectionInfo = portsResponse.getExpectedResponse();

                if(deviceConnectionInfo != null){
                    m2mClientPort = deviceConnectionInfo.getPort();
                    Log.e("", "callPorts"+ String.valueOf(m2mClientPort));
                    determineOnlineState();
                }
            }
            try{
                // Sleeps the full ten seconds even if a match was already reported; the done check
                // below then skips the failure report.
                Thread.sleep(10000);
                Log.e("", "checked "+device.getName());

                // Takes the same lock as determineOnlineState, so a late success and the timeout
                // cannot both report.
                synchronized (DeviceConnectionBundle.this) {
                    if(!portOpened && !done){
                        if(listener != null) {
                            Log.e("", "Setting device OFFLINE "+device.getName());
                            listener.onDeviceConnectingFailed(device);
                            done = true;
                            handler.removeListener(DeviceConnectionBundle.this);
                        }

                    }
                }
            } catch (InterruptedException e) {
                // An interrupted wait is only logged, and no failure is reported for the device.
                Log.e(getClass().getName(), e.toString());
            }

            return null;
        }
    }

    public interface DeviceConnectionBundleListener{
        void onDeviceConnectingDone(RESTShellDevice device);
        void onDeviceConnectingFailed(RESTShellDevice device);
    }
}
