/*
 * Bridges a broadcast to one listener: each received intent becomes a single onEvent call, with
 * the event id read from the intent's extras.
 */
package com.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the app's own ACTION_ACTIVITY broadcasts and hands each to its listener as the
 * "eventType" extra plus the intent's extras.
 */
public class ActivityReceiver extends BroadcastReceiver {

    /** The action of the app's activity events; the application sets its own at start. */
    public static String ACTION_ACTIVITY = "com.core.receivers.ACTION_ACTIVITY";

    public interface ActivityReceiverListener {
        /**
         * @param eventType one of the ActivityReceiverCoreDef events, or an app's own
         * @param params params[0] is the intent's extras Bundle
         */
        void onEvent(int eventType, Object... params);
    }

    private final ActivityReceiverListener listener;

    public ActivityReceiver(ActivityReceiverListener listener) {
        // The listener is called without a null check, so one must be given.
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without eventType reports -1. One without extras still passes an empty Bundle,
        // so params[0] is never null.
        listener.onEvent(intent.getIntExtra("eventType", -1), extras != null ? extras : new Bundle());
    }
}
