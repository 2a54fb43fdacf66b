/*
 * Shows the output of four shell commands (CPU info, ifconfig, mount and resolver) for one remote
 * device, each fetched through its own PortHandler. newInstance stores the service and device, and
 * prepareHandlers must then build the handlers before requestReload or onDestroy runs. The first
 * requestReload opens all four ports and starts a five-second timer that forces further reloads.
 * Handlers report back through onPortHandlerUpdate and onPortHandlerFail, which drop repeated
 * output and post view changes to the main thread. The loading overlay is hidden once every pane
 * has shown output.
 */
package com.velmetra.bradatia.management.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.FastAsyncTask;
import com.bradatia.shell.core.ShellHandler;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to both PortHandler and ShellHandler, but only the PortHandler callbacks do any work
 * here.
 */
public class DiagnosticFragmentAdvanced extends AbstractDiagnosticFragment implements ShellHandler.ShellHandlerListener, PortHandler.PortHandlerListener {

    private TextView termOutputIfconfig;
    private TextView termOutputMount;
    private TextView termOutputResolver;
    private TextView termOutputCpu;

    protected ShellRESTService shellService;
    private RESTShellDevice device;
    private View paneIfconfig;
    private View paneMount;
    private View paneResolver;
    private View paneCpu;
    private View extraLoadingView;
    private boolean viewsBound = false;
    private View rootView;

    /**
     * Last output accepted per command; an update equal to its cached value is ignored before any
     * view work.
     */
    String outputIfgonfigRaw = "";
    String outputResolverRaw = "";
    String outputMountRaw = "";
    String outputCpuinfoRaw = "";
    boolean stateReadMount;
    boolean stateReadCpuinfo;
    boolean stateReadIfconfig;
    boolean stateReadResolver;

    private PortHandler portHandlerMount;
    private PortHandler portHandlerCpuInfo;
    private PortHandler portHandlerResolver;
    private PortHandler portHandlerIfconfig;
    /**
     * Guards the one-time port opening and timer start in requestReload.
     */
    boolean requestedOpenPorts;
    /**
     * Set in onPause and cleared one second after onResume; while set, timer ticks and handler
     * callbacks are dropped.
     */
    boolean isPaused;
    /**
     * After the first refresh, reloads without force return early.
     */
    boolean dataLoaded;

    /**
     * Each flag is set the first time its pane shows output and is never reset here; failures
     * leave it false.
     */
    boolean loadedIfconfig;
    boolean loadedMount;
    boolean loadedCpu;
    boolean loadedResolver;

    /**
     * Runs on the Timer's thread every five seconds once scheduled; requestReload reposts the work
     * to the main thread.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            if(isPaused)
                return;

            if(isVisibleInViewPager() == false)
                return;

            requestReload(true);
        };
    };

    /**
     * Closes the handlers created in prepareHandlers, so that method must already have run;
     * cancelling the task stops its future timer runs.
     */
    @Override
    public void onDestroy() {
        portHandlerIfconfig.close();
        portHandlerCpuInfo.close();
        portHandlerMount.close();
        portHandlerResolver.close();
        refreshTask.cancel();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }



    @Override
    protected void readArguments(Bundle arguments) {

    }

    @Override
    public void requestReload(boolean forceReload) {
        // The timer calls this from a background thread, so posting to the main looper keeps all
        // flag reads and writes on one thread.
        Handler h = new android.os.Handler(Looper.getMainLooper());
        h.post(()->{
            if(requestedOpenPorts == false)
            {
                requestedOpenPorts = true;
                openPorts();

                // Daemon timer, first run after 5000 ms, then every 5000 ms; a TimerTask cannot be
                // scheduled twice, which is why the requestedOpenPorts guard matters.
                new Timer(true).scheduleAtFixedRate(refreshTask, 5000, 5000);
            }

            // Example: the first call with false refreshes, a later call with false returns here,
            // and timer calls pass true so they always refresh.
            if(dataLoaded && !forceReload)
                return;

            dataLoaded = true;
            portHandlerResolver.refresh();
            portHandlerCpuInfo.refresh();
            portHandlerIfconfig.refresh();
            portHandlerMount.refresh();

        });// h.post

    }

    /**
     * Each openPort call is made from the doInBackground of a separate FastAsyncTask, and no order
     * among the four is imposed.
     */
    private void openPorts() {
        new FastAsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                portHandlerMount.openPort();
                return null;
            }
        }.execute();

        new FastAsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                portHandlerIfconfig.openPort();
                return null;
            }
        }.execute();

        new FastAsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                portHandlerCpuInfo.openPort();
                return null;
            }
        }.execute();

        new FastAsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                portHandlerResolver.openPort();
                return null;
            }
        }.execute();

    }

    /**
     * Each handler gets this fragment as listener and one command; callbacks are told apart by
     * comparing the source against these four fields, so they must not be replaced while ports are
     * open.
     */
    public void prepareHandlers(Context context) {

        portHandlerCpuInfo = new PortHandler(this, context, shellService, device, DeviceDiagnosticActivity.CMD_CPUINFO);
        portHandlerIfconfig = new PortHandler(this, context, shellService, device, DeviceDiagnosticActivity.CMD_IFCONFIG);
        portHandlerMount = new PortHandler(this, context, shellService, device, DeviceDiagnosticActivity.CMD_MOUNT);
        portHandlerResolver = new PortHandler(this, context, shellService, device, DeviceDiagnosticActivity.CMD_RESOLVER);
    }

    /**
     * Service and device go straight into fields rather than an arguments Bundle; readArguments
     * reads nothing.
     */
    public static DiagnosticFragmentAdvanced newInstance(final RESTShellDevice d, final ShellRESTService shellService) {
        DiagnosticFragmentAdvanced f = new DiagnosticFragmentAdvanced();
        f.shellService = shellService;
        f.device = d;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments();

        rootView = inflater.inflate(R.layout.fragment_diagnostic_advanced, container, false);
        bindViews();
        return rootView;
    }

    private void bindViews() {
        extraLoadingView = rootView.findViewById(R.id.extraLoadingView);

        termOutputIfconfig = rootView.findViewById(R.id.termOutputIfconfig);
        termOutputMount = rootView.findViewById(R.id.termOutputMount);
        termOutputResolver = rootView.findViewById(R.id.termOutputResolver);
        termOutputCpu = rootView.findViewById(R.id.termOutputCpu);
        paneIfconfig = rootView.findViewById(R.id.paneIfconfig);
        paneCpu = rootView.findViewById(R.id.paneCpu);
        paneMount = rootView.findViewById(R.id.paneMount);
        paneResolver = rootView.findViewById(R.id.paneResolver);

        // Set only after every view is looked up; posted UI runnables check it and do nothing
        // before onCreateView has run.
        viewsBound = true;
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created on the thread calling onResume; updates arriving in the following second are
        // dropped, but since the cache is untouched, the same output is accepted on a later
        // refresh.
        Handler handler = new android.os.Handler();
        handler.postDelayed(()->
        {
            isPaused = false;
        },1000);

    }

    @Override
    protected String extractCommand(String output) {
        // Clears all four read-state flags, then leaves the parsing to the parent class.
        stateReadMount = false;
        stateReadCpuinfo= false;
        stateReadIfconfig= false;
        stateReadResolver= false;
        return super.extractCommand(output);
    }

    @Override
    public synchronized void onRouteSet(Long port, String message) {

    }

    /**
     * Called from runnables already on the main thread, so this check runs in a later message
     * after the current view update.
     */
    private void determineLoadingState() {
        Handler h = new android.os.Handler(Looper.getMainLooper());
        h.post(()->{
            if(loadedCpu && loadedIfconfig && loadedMount && loadedResolver)
                extraLoadingView.setVisibility(View.GONE);
        });
    }


    @Override
    public void onPortHandlerUpdate(PortHandler source, String output) {
        if(isPaused)
            return;

        if(source == portHandlerIfconfig) {
            if(output.equals(outputIfgonfigRaw))
                return;

            // Remembers this output so an identical next refresh skips the view work.
            outputIfgonfigRaw = new String(output);
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false)
                    return;

                paneIfconfig.setVisibility(View.VISIBLE);

                termOutputIfconfig.setText(output);

                loadedIfconfig = true;
                determineLoadingState();
            });
        }

        if(source == portHandlerResolver) {
            // strip comment lines from the resolver output
            final String outputF = output.replaceAll("#.*\r\n","");

            // Compared after stripping, so changes only inside comments cause no update.
            if(outputF.equals(outputResolverRaw))
                return;

            outputResolverRaw = new String(outputF);


            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false)
                    return;

                paneResolver.setVisibility(View.VISIBLE);
                termOutputResolver.setText(outputF);

                loadedResolver = true;
                determineLoadingState();
            });
        }

        if(source == portHandlerMount) {
            if(output.equals(outputMountRaw))
                return;

            outputMountRaw = new String(output);
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false)
                    return;

                paneMount.setVisibility(View.VISIBLE);
                termOutputMount.setText(output);
                loadedMount = true;
                determineLoadingState();
            });
        }

        if(source == portHandlerCpuInfo) {
            if(output.equals(outputCpuinfoRaw))
                return;

            outputCpuinfoRaw = new String(output);
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false)
                    return;

                paneCpu.setVisibility(View.VISIBLE);
                termOutputCpu.setText(output);
                loadedCpu = true;
                determineLoadingState();
            });
        }
    }

    @Override
    public void onPortHandlerFail(PortHandler failedHandler) {
        if(isPaused)
            return;

        // Checks each handler in turn; the matching pane is hidden on the main thread, and only if
        // views are bound.
        if(failedHandler == portHandlerIfconfig) {
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false) return;
                paneIfconfig.setVisibility(View.GONE);
            });
        }

        if(failedHandler == portHandlerResolver) {
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false) return;
                paneResolver.setVisibility(View.GONE);
            });
        }

        if(failedHandler == portHandlerMount) {
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false) return;
                paneMount.setVisibility(View.GONE);
            });
        }

        if(failedHandler == portHandlerCpuInfo) {
            Handler h = new android.os.Handler(Looper.getMainLooper());
            h.post(()->{
                if(viewsBound == false) return;
                paneCpu.setVisibility(View.GONE);
            });
        }
    }

    /**
     * ShellHandler callbacks are empty here; all displayed data arrives through the PortHandler
     * callbacks above.
     */
    @Override
    public void onTextMessage(String output) {

    }

    @Override
    public void onControl(Long port, String message) {

    }

    @Override
    public void onIdentityRetrieved(String identity) {

    }

    @Override
    public void onPortOpened(String port) {

    }

    @Override
    public void onError(Exception exception) {

    }

    @Override
    public void onDisconnected(int code, String reason) {

    }
}
