/*
 * Listens for device events over an events socket and hands each parsed event to a single
 * listener. startChecking reads the stored user and, only when that user has an events URL, builds
 * one ShellHandler on that URL, registers itself on it and connects. Incoming text frames are
 * parsed as JSON into DeviceEvent objects. Socket disconnects and errors are both reported as
 * handlerOnDisconnected. closeAndCleanup drops the handler and the listener, so a later
 * startChecking builds a fresh connection.
 */
package com.bradatia.shell.core;

import android.content.Context;

import com.core.network.ws.restMessages.RESTShellUser;
import com.core.storage.shared.SharedPrefsStorage;
import com.bradatia.shell.core.messages.DeviceEvent;

public class DeviceEventsHandler implements ShellHandler.ShellHandlerListener {

    private DeviceEventsHandlerListener listener;

    private ShellHandler handler;

    private boolean ready;
    private boolean closed;

    public void setListener(DeviceEventsHandlerListener listener) {
        this.listener = listener;
    }

    public synchronized void startChecking(Context context){
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(context);
        RESTShellUser resUser = prefs.getRESTShellUser();

        if(resUser == null || resUser.getEventsUrl() == null){
            return;
        }

        if(closed){
            return;
        }

        // An existing handler is kept, so repeated calls do not open a second connection while one
        // is held.
        if(handler == null)
            createAndStartHandler(context, resUser.getEventsUrl());
    }

    private void createAndStartHandler(Context context, String url){
        // The URL goes in as the service URL, so the connector uses it unchanged and the null
        // identity adds no device query to it.
        handler = new ShellHandler(context, null, url);
        handler.addListener(this);
        handler.startGetDeviceIdentifier();
    }

    public void closeAndCleanup(){
        if(handler != null)
            handler.forceClose();
        listener = null;
        handler = null;
    }

    @Override
    public void onControl(Long port, String message) {
        return;
    }

    @Override
    public void onTextMessage(String message) {
        // A null parse result is dropped, and so is any event that arrives while no listener is
        // set.
        DeviceEvent de = DeviceEvent.fromJsonString(message, DeviceEvent.class);
        if(de != null && listener != null){
            listener.handlerOnEvent(de);
        }
    }

    @Override
    public void onIdentityRetrieved(String identity){ }

    @Override
    public void onPortOpened(String port) { }

    @Override
    public void onDisconnected(int code, String msg) {
        if(listener != null)
            listener.handlerOnDisconnected();
    }

    @Override
    public void onRouteSet(Long routeId, String msg) { }

    @Override
    public void onError(Exception e) {
        if(listener != null)
            listener.handlerOnDisconnected();
    }

    public interface DeviceEventsHandlerListener{
        void handlerOnEvent(DeviceEvent event);
        void handlerOnDisconnected();
    }

}
