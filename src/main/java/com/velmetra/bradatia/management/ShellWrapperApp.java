/*
 * Adds network monitoring and a version check to the shell application's start-up. After the
 * parent's setup, onCreate registers a callback for networks with internet capability, which
 * broadcasts online or offline events on ActivityReceiver.ACTION_ACTIVITY. It then replaces that
 * action string and starts VersionTask in the background. VersionTask asks the REST service for
 * the version requirements and, if the installed version does not meet them, broadcasts event type
 * 10 on the same action once the task finishes.
 */
package com.velmetra.bradatia.management;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.core.network.ws.messages.AndroidVersionData;
import com.core.receivers.ActivityReceiver;
import com.core.receivers.ActivityReceiverCoreDef;
import com.core.threading.AsyncTaskEx;

public class ShellWrapperApp extends ShellApplication {

    @Override
    public void onCreate() {
        // Must run first: localService, which VersionTask uses, is assigned in the parent's
        // onCreate.
        super.onCreate();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        try{
            // Any failure to register is logged and start-up continues, without online or offline
            // broadcasts.
            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.e(getClass().getName(), "on network available");

                    // ACTION_ACTIVITY is read when the callback fires, not when it is registered,
                    // so the intent uses whatever value the field holds at that moment.
                    Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
                    intent.putExtra("eventType", ActivityReceiverCoreDef.EVENT_ONLINE);
                    sendBroadcast(intent);
                }

                @Override
                public void onLost(Network network) {
                    Log.e(getClass().getName(), "on network lost");
                    Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
                    intent.putExtra("eventType", ActivityReceiverCoreDef.EVENT_OFFLINE);
                    sendBroadcast(intent);
                }
            });

        }catch(Exception e){
            Log.e(getClass().getName(), "Error network state monitoring", e);
        }

        // Set before VersionTask is started, so the expiry broadcast in onPostExecute uses this
        // action.
        ActivityReceiver.ACTION_ACTIVITY = "com.velmetra.bradatia.management.shell.ACTION_ACTIVITY";

        new VersionTask().execute();
    }

    private class VersionTask extends AsyncTaskEx<Void, Void, Void> {

       /**
        * Written in doInBackground and read in onPostExecute; it stays false unless requirements
        * were fetched and the check failed.
        */
       boolean expired = false;
        @Override
        protected Void doInBackground(Void... voids) {
            AndroidVersionData versionData = localService.getVersionRequirements("bradatia");
            // A null result skips the check, so no expiry event is sent when the requirements
            // can't be fetched.
            if(versionData != null){
                boolean isValid = AndroidVersionData.compareWithCurrentVersion(versionData, ShellWrapperApp.this);
                if(!isValid){
                    expired = true;
                    try {
                        // Delays the end of the background step by 4 seconds, so the expiry
                        // broadcast follows at least that long after the check fails.
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(expired){
                Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
                intent.putExtra("eventType", 10);
                sendBroadcast(intent);
            }
        }
    }
}
