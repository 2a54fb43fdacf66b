/*
 * Keeps a static handle to the running Application, set when it is created, and a set of task ids
 * that activities add and remove as they resume and pause.
 */
package com.core.common;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

/**
 * Application base: keeps the running instance and the ids of the tasks that have a visible
 * activity.
 */
public class CoreApplication extends Application {

    private static CoreApplication coreAppInstance;

    private static final Set<Integer> visibleTasks = new HashSet<>();

    public static CoreApplication getCoreAppInstance() {
        return coreAppInstance;
    }

    /**
     * Activities call this with true when they resume and with false when they pause.
     */
    public static synchronized void registerSelfAsVisibleTask(boolean visible, int taskId) {
        if (visible) {
            visibleTasks.add(taskId);
        } else {
            visibleTasks.remove(taskId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getCoreAppInstance returns null until the application's onCreate has run.
        coreAppInstance = this;
    }
}
