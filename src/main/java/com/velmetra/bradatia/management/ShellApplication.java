/*
 * Sets up the application-wide objects when the process starts. onCreate runs the base setup
 * first, then builds the metrics provider and gets the shared REST service, preferences store and
 * DAO, which subclasses and callers reach through getInstance and the getters. Intercom setup is
 * wrapped so that any exception it throws is logged and start-up goes on. The Logging flags are
 * set last, from IS_RELEASE.
 */
package com.velmetra.bradatia.management;

import android.util.Log;

import com.core.common.CoreApplication;
import com.core.common.Logging;
import com.core.common.ui.MetricsProvider;
import com.core.network.ws.ShellRESTService;
import com.core.network.ws.ShellRESTServiceImpl;
import com.core.storage.database.DAO;
import com.core.storage.shared.SharedPrefsStorage;

import io.intercom.android.sdk.Intercom;

import jackpal.androidterm.emulatorview.BaseTextRenderer;

public class ShellApplication  extends CoreApplication {

    protected static boolean IS_RELEASE = true;

    public static boolean isRelease(){
        return IS_RELEASE;
    }

    public static ShellApplication getInstance(){
        // The cast works only when the registered core application is this class or a subclass
        // such as ShellWrapperApp; any other type throws ClassCastException.
        return (ShellApplication)CoreApplication.getCoreAppInstance();
    }

    public DAO getDao() {
        return dao;
    }

    protected ShellRESTService localService;

    protected SharedPrefsStorage localPrefs;

    private DAO dao;

    static{
        // terminal background colour
        BaseTextRenderer.DEFAULT_BACK_COLOR = 0xFF252525;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        metricsProvider = new MetricsProvider(this);

        localService = ShellRESTServiceImpl.getInstance(this);
        localPrefs = SharedPrefsStorage.getInstance(this);
        dao = DAO.getInstance(this);

        try{
            // Any exception here is logged by the catch below, so the service, prefs and DAO set
            // just above stay usable.
            Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
            Intercom.setLogLevel(2);

        }catch (Exception e){
            Log.e(getClass().getName(), "error", e);
        }

        Logging.LOG_API_CALLS = false;
        // View and backend logging are on only when IS_RELEASE is false; API call logging is off
        // in both cases.
        Logging.LOG_VIEW_ACTIONS = !IS_RELEASE;
        Logging.LOG_BACKEND_LOGIC = !IS_RELEASE;
    }

    private MetricsProvider metricsProvider;

    public MetricsProvider getMetricsProvider() {
        return metricsProvider;
    }
}
