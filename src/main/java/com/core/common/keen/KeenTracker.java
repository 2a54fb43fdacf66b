/*
 * Sends analytics events to the Keen service through the Keen Java client, with events queued on
 * disk. The constructor sets the store folder and the project id and keys, which come from string
 * resources. trackRawEvent checks its input and adds client, app version and OS version to the
 * map, then any subclass extras. It queues and flushes the event on a background task. Subclasses
 * change behaviour through the protected constructor, the key getters and putExtraParams.
 */
package com.core.common.keen;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.core.threading.AsyncTaskEx;
import com.bradatia.shell.core.R;
import com.google.common.base.Strings;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.FileEventStore;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class KeenTracker {
    private KeenClient client;

    private static KeenTracker _instance;
    protected Application app;

    public static KeenTracker getInstance(final Application app) {
        if (_instance == null)
            _instance = new KeenTracker(app);
        return _instance;
    }


    protected KeenTracker(Application app) {
        this.app = app;

        // The folder exists before FileEventStore uses it. An IOException from the store is only
        // logged, and the client is built anyway.
        File keenStore = new File(app.getFilesDir(), "KeenStore/");
        if (!keenStore.exists())
            keenStore.mkdirs();

        final AndroidKeenClientBuilder builder = new AndroidKeenClientBuilder(app);

        try {
            builder.withEventStore(new FileEventStore(keenStore));
        } catch (IOException e) {
            Log.e(KeenTracker.class.getName(), "error", e);
        }

        client = builder.build();
        // These getters are overridable and called from the constructor, so an override runs
        // before the subclass's own fields are initialized.
        client.setDefaultProject(new KeenProject(getProjectId(), getWriteKey(), getReadKey()));
        client.setDebugMode(true);
    }

    protected String getProjectId() {
        return app.getString(R.string.keen_project_id);
    }

    protected String getWriteKey() {
        return app.getString(R.string.keen_write_key);
    }

    protected String getReadKey() {
        return app.getString(R.string.keen_read_key);
    }


    /**
     * Returns false only for an empty name or a null or empty map. Otherwise it returns true, even
     * if adding properties throws or sending fails later. The map is changed in place, so
     * {"page":"login"} gains client, app_version such as "1.2 (12)" and os_version.
     */
    public boolean trackRawEvent(final String eventName, final Map<String, Object> event) {
        if (Strings.isNullOrEmpty(eventName))
            return false;
        if (event == null)
            return false;

        try {
            if (event.size() <= 0)
                return false;

            event.put("client", "Android");

            PackageManager manager = app.getPackageManager();
            try {
                final PackageInfo info = manager.getPackageInfo(app.getPackageName(), 0);
                event.put("app_version", info.versionName + " (" + info.versionCode + ")");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(KeenTracker.class.getName(), "error", e);
            }

            event.put("os_version", Build.VERSION.RELEASE);

            // Called after the standard properties are added, so a subclass can overwrite them.
            putExtraParams(event);

            // Queueing and sending run off the calling thread, and their failures are only logged.
            new AsyncTaskEx<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        client.queueEvent(eventName, event);
                        client.sendQueuedEvents();
                    } catch (Exception e) {
                        Log.e(KeenTracker.class.getName(), "error", e);
                    }
                    return null;
                }
            }.execute();

        } catch (Exception e) {
            Log.e(KeenTracker.class.getName(), "error", e);
        }

        return true;
    }

    protected void putExtraParams(Map<String, Object> event) {

    }
}
