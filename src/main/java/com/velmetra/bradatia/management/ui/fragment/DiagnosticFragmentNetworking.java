/*
 * Shows live network diagnostics for one remote device: a ping graph, per-interface traffic
 * charts, the interface IP addresses and the ARP table. Three PortHandler instances run the arp,
 * ifconfig and ifconfig -s commands and report their text to onPortHandlerUpdate, which parses it
 * and posts table and chart changes to the main looper. A separate PacketsShellHandler opens its
 * own shell route, starts a loop on the device that prints /proc/net/dev every second, and turns
 * counter differences into per-interface TX and RX points. The interface names from ifconfig -s
 * are shared state: they decide which charts exist and which /proc/net/dev lines get charted.
 * newInstance must run before prepareHandlers, and prepareHandlers before requestReload and
 * onDestroy, because those later calls use the handlers without null checks.
 */
package com.velmetra.bradatia.management.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.FastAsyncTask;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.Utils;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.diagnostics.PingCommandHandler;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;
import com.velmetra.bradatia.management.ui.controls.DTPMarkerView;
import com.velmetra.bradatia.management.ui.controls.DTPTXRXMarkerData;
import com.velmetra.bradatia.management.ui.controls.DTPTXRXMarkerView;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;


public class DiagnosticFragmentNetworking extends AbstractDiagnosticFragment implements ShellHandler.ShellHandlerListener, OnChartGestureListener, PortHandler.PortHandlerListener {

    private Context context;
    private RESTShellDevice device;
    protected ShellRESTService shellService;

    /**
     * Set by the first requestReload so that later calls with force false skip the refresh.
     */
    boolean dataLoaded;
    /**
     * True once bindViews has looked up every view; posted UI updates check it and return early
     * until then.
     */
    boolean viewsBound;
    boolean generalRouteSet;
    boolean loadedIfconfigS;
    boolean parsingUPInterfaces;

    boolean stateReadIfconfig;
    boolean stateReadIfconfig_s;
    boolean stateReadResolver;

    private TableLayout termOutputIPAddresses;
    private TableLayout termOutputARPTable;

    /**
     * Interface names from the latest ifconfig -s output. Packet lines for names not in this list
     * are skipped, and a name's first appearance is what creates its traffic chart.
     */
    private List<String> interfacesUp = new ArrayList<>();

    private LineChart pingGraphView;

    private View rootView;

    private PingCommandHandler pingShellHandlerListener;
    private PacketsShellHandler packetShellHandlerListener;
    private PortHandler portHandlerIfconfig;
    private PortHandler portHandlerIfconfigS;
    private PortHandler portHandlerArp;

    private LinearLayout pingChartHolder;
    private LinearLayout packetChartHolder;
    private View panePing;
    private View paneIfconfig;
    private View paneLocalIpAddresses;
    private View paneARP;

    private View extraLoadingView;

    private DeviceDiagnosticActivity diagnoActivity;

    /**
     * Guards the one-time opening of all five ports and the start of the refresh timer, so
     * repeated reload requests do not open them again.
     */
    boolean requestedOpenPorts;

    /**
     * Runs every five seconds on the timer thread once requestReload has started it, and forces a
     * reload only while the fragment is not paused and is the visible page.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            if (isPaused)
                return;

            if (isVisibleInViewPager()) {
                requestReload(true);
            }
        }
    };

    /**
     * prepareHandlers must have run before this, since all five handlers are closed here without
     * null checks. Cancelling the task stops further periodic reloads.
     */
    @Override
    public void onDestroy() {
        pingShellHandlerListener.close();
        packetShellHandlerListener.close();
        portHandlerArp.close();
        portHandlerIfconfig.close();
        portHandlerIfconfigS.close();

        refreshTask.cancel();
        super.onDestroy();
    }

    /**
     * The first call opens every port and starts the timer. A call after data has loaded refreshes
     * the three PortHandlers only when force is true; the timer always passes true.
     */
    @Override
    public void requestReload(boolean force) {
        // serialize this call in order to avoid double calls:
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!requestedOpenPorts) {
                requestedOpenPorts = true;

                // Each port is opened in its own background task, so a slow connection for one
                // handler does not hold up the others.
                new FastAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        pingShellHandlerListener.openPort();
                        return null;
                    }
                }.execute();

                new FastAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        packetShellHandlerListener.openPort();
                        return null;
                    }
                }.execute();

                new FastAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        portHandlerIfconfig.openPort();
                        return null;
                    }
                }.execute();

                new FastAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        portHandlerIfconfigS.openPort();
                        return null;
                    }
                }.execute();

                new FastAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        portHandlerArp.openPort();
                        return null;
                    }
                }.execute();

                // A daemon timer does not keep the process alive. A TimerTask can be scheduled
                // only once, which the requestedOpenPorts guard ensures; a second schedule would
                // throw IllegalStateException. The first run comes after five seconds and then
                // every five seconds.
                Timer refreshTimer = new Timer(true);
                refreshTimer.scheduleAtFixedRate(refreshTask, 5000, 5000);

            }

            if (dataLoaded && !force) return;
            dataLoaded = true;

            portHandlerIfconfig.refresh();
            portHandlerIfconfigS.refresh();
            portHandlerArp.refresh();
        });
    }

    /**
     * The context must be a DeviceDiagnosticActivity, otherwise the cast throws
     * ClassCastException. The service, device and context are set directly on the instance rather
     * than passed as fragment arguments.
     */
    public static DiagnosticFragmentNetworking newInstance(Context context, RESTShellDevice device, ShellRESTService shellService) {

        DiagnosticFragmentNetworking fragmentDiagnostic = new DiagnosticFragmentNetworking();
        fragmentDiagnostic.shellService = shellService;
        fragmentDiagnostic.device = device;
        fragmentDiagnostic.context = context;
        fragmentDiagnostic.diagnoActivity = ((DeviceDiagnosticActivity) context);

        return fragmentDiagnostic;
    }

    /**
     * If this runs before the views exist, pingGraphView and panePing are still null here;
     * bindViews later hands them to the ping handler. Creating the PacketsShellHandler also
     * creates its ShellHandler, which reads the device serial.
     */
    public void prepareHandlers(Context activity) {
        pingShellHandlerListener = new PingCommandHandler(activity, device, shellService, pingGraphView, panePing);
        packetShellHandlerListener = new PacketsShellHandler();

        portHandlerArp = new PortHandler(this, activity, shellService, device, DeviceDiagnosticActivity.CMD_ARP);
        portHandlerIfconfig = new PortHandler(this, activity, shellService, device, DeviceDiagnosticActivity.CMD_IFCONFIG);
        portHandlerIfconfigS = new PortHandler(this, activity, shellService, device, DeviceDiagnosticActivity.CMD_IFCONFIG_S);
    }

    public DiagnosticFragmentNetworking() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments();

        rootView = inflater.inflate(
                R.layout.fragment_diagnostic_networking, container, false);

        bindViews();

        return rootView;
    }

    /**
     * Every view field is looked up before any handler callback that checks viewsBound may touch
     * it, which is why viewsBound is set last.
     */
    private void bindViews() {
        extraLoadingView = rootView.findViewById(R.id.extraLoadingView);

        //networking
        termOutputIPAddresses = rootView.findViewById(R.id.termOutputIPAddresses);
        pingChartHolder = rootView.findViewById(R.id.pingChartHolder);
        packetChartHolder = rootView.findViewById(R.id.packetChartHolder);
        panePing = rootView.findViewById(R.id.panePing);
        paneIfconfig = rootView.findViewById(R.id.paneIfconfig);
        paneLocalIpAddresses = rootView.findViewById(R.id.paneLocalIpAddresses);
        paneARP = rootView.findViewById(R.id.paneARP);
        termOutputARPTable = rootView.findViewById(R.id.termOutputARPTable);

        // A packet error may have come in before the views existed, when onPacketError could not
        // hide the pane; this applies that hidden state now.
        if (packetShellHandlerListener != null && packetShellHandlerListener.loadError)
            paneIfconfig.setVisibility(View.GONE);

        // The ping chart is created from scratch each time the views are bound, so it is passed to
        // the ping handler again right after.
        createPingGraph();

        if (pingShellHandlerListener != null) {
            pingShellHandlerListener.setPane(panePing);
            pingShellHandlerListener.setPingGraphView(pingGraphView);
        }
        viewsBound = true;
    }

    /**
     * While true, port output, packet snapshots and timer reloads are ignored.
     */
    boolean isPaused;

    @Override
    public void onPause() {
        isPaused = true;
        if (pingShellHandlerListener != null)
            pingShellHandlerListener.setPaused(true);
        super.onPause();
    }

    /**
     * Clearing stored values makes the charts start fresh after a pause rather than join points
     * across the gap. Clearing the former counters also makes the first snapshot after resume a
     * new baseline, so no single delta covers the whole pause.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (pingShellHandlerListener != null)
            pingShellHandlerListener.setPaused(false);

        if (pingShellHandlerListener != null)
            pingShellHandlerListener.clearValues();

        if (packetShellHandlerListener != null)
            packetShellHandlerListener.clearValues();

        // Output keeps being ignored for one more second after resume, which drops any data still
        // arriving from before the pause.
        new Handler().postDelayed(() -> {
            isPaused = false;
        }, 1000);
    }

    boolean loadedIfconfig;
    boolean loadedPackets;
    boolean loadedARP;

    /**
     * Only loadedIfconfig decides here; the other loaded flags are set but not checked. The
     * visibility test makes the activity get canStopLoading once per hide, even if several parsers
     * call this.
     */
    private void determineLoadingState() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadedIfconfig && extraLoadingView.getVisibility() != View.GONE) {
                extraLoadingView.setVisibility(View.GONE);
                diagnoActivity.canStopLoading();
            }
        });
    }

    /**
     * Keeps its own shell connection for the traffic stream. openPort asks for the device
     * identity, onIdentityRetrieved then calls the REST ports service to get the connection port,
     * and onRouteSet starts the endless loop command and parses its output into chart points.
     */
    private class PacketsShellHandler implements ShellHandler.ShellHandlerListener {

        /**
         * Per-interface chart series, keyed by interface name.
         */
        private HashMap<String, NetworkInterface> interfaces = new HashMap<>();
        /**
         * The cumulative byte counters from the previous snapshot of each interface; each new
         * snapshot is subtracted from these to get the bytes moved in the last interval.
         */
        private HashMap<String, InterfaceData> formerDataForInterface = new HashMap<>();

        /**
         * Prints /proc/net/dev, then a ".~." marker line, then sleeps one second, without end. The
         * marker lets the parser tell where each snapshot ends.
         */
        private static final String packetCommand = "while true;do cat /proc/net/dev;echo \".~.\";sleep 1;done\r\n";

        protected ShellHandler packetShellHandler;

        /**
         * Set by any disconnect or error; bindViews reads it to keep the traffic pane hidden.
         */
        public boolean loadError;
        private DeviceConnection currentDeviceConnection;
        /**
         * Holds the device identity given to onIdentityRetrieved; callPorts needs it to build the
         * DeviceConnection.
         */
        protected String currentDeviceIdentity;

        /**
         * Buffers text from the route until a whole snapshot marker has arrived, because one
         * message may hold only part of a snapshot.
         */
        private StringBuilder output = new StringBuilder();

        @Override
        public void onIdentityRetrieved(String identity) {
            currentDeviceIdentity = identity;

            callPorts();
        }

        /**
         * True once the loop command has been sent on the current route. close sends a kill only
         * then, and an error resets it so a later route sends the command again.
         */
        private boolean routeSet;

        public PacketsShellHandler() {

            packetShellHandler = new ShellHandler(context, device.getSerial(), null);
            packetShellHandler.addListener(this);
        }

        public void removeInterface(String currentInterfaceName) {

        }

        public void clearValues() {
            for (NetworkInterface item : interfaces.values()) {
                item.packetValuesTX.clear();
                item.packetValuesRX.clear();
            }

            formerDataForInterface.clear();
        }

        public void openPort() {
            packetShellHandler.startGetDeviceIdentifier();
        }

        /**
         * Runs on the thread that gives the identity. If the response is valid but has no body, no
         * connection is made and onRouteSet ignores all text; an invalid response is treated like
         * any other error.
         */
        private void callPorts() {

            final WsHTTPResponse<RESTPortsResponse> response = shellService.callPorts(device.getPortsUrl(), currentDeviceIdentity, ShellRESTService.M2MServiceType.TERMINAL);
            if (response.isValid()) {

                RESTPortsResponse resp = response.getExpectedResponse();
                if (resp != null) {
                    currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, resp.getPort());
                }
            } else {
                onError(new Exception());
            }
        }

        /**
         * The kill is needed because the loop would otherwise keep running on the device; it and
         * the forced close happen only if the loop command was sent.
         */
        public void close() {
            if (packetShellHandler != null) {
                if (routeSet) {
                    //send kill command, because of the endless loop command
                    packetShellHandler.sendKill(currentDeviceConnection);

                    packetShellHandler.forceClose();
                }
            }
        }

        @Override
        public void onTextMessage(String text) {

        }

        @Override
        public void onDisconnected(int code, String reason) {
            onPacketError();
        }

        @Override
        public void onError(Exception ex) {
            onPacketError();
        }

        /**
         * A port that is not a number is logged, and the connection from callPorts, if any, is
         * kept.
         */
        @Override
        public void onPortOpened(String port) {
            try {
                Long longPort = Long.parseLong(port);
                currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, longPort);
            } catch (NumberFormatException e) {
                Log.e(getClass().getName(), "error", e);
            }
        }

        /**
         * The pane is hidden only if the views exist; otherwise bindViews hides it later by
         * reading loadError.
         */
        private void onPacketError() {
            routeSet = false;
            loadError = true;
            if (viewsBound)
                new Handler(Looper.getMainLooper()).post(() -> {
                    paneIfconfig.setVisibility(View.GONE);
                });
        }

        /**
         * Text for any other connection port is ignored, so this handler only parses the stream of
         * its own connection.
         */
        @Override
        public void onRouteSet(Long serviceConnectionId, String text) {
            if (currentDeviceConnection == null || !serviceConnectionId.equals(currentDeviceConnection.getConnectionPort()))
                return;

            output.append(text);

            // The first text on a new route resets the stored state and sends the loop command;
            // every later message is treated as loop output.
            if (!routeSet) {

                interfaces.clear();
                formerDataForInterface.clear();

                routeSet = true;
                ShellCommand shellCommand = new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, packetCommand);
                packetShellHandler.sendMessage(shellCommand);

            } else {
                // While paused the buffer is thrown away rather than kept, so no old snapshot is
                // parsed after resume.
                if (isPaused) {
                    output = new StringBuilder();
                    return;
                }

                // the echoed command itself is not data
                if (output.toString().contains(packetCommand)) {
                    output = new StringBuilder();
                    return;
                }

                // ".~." marks the end of one /proc/net/dev snapshot
                if (output.toString().contains(".~.")) {
                    // Every line of the buffer is parsed once the marker is seen, and the buffer
                    // then starts empty for the next snapshot.
                    String[] lines = output.toString().split("\n");

                    output = new StringBuilder();

                    for (String line : lines) {
                        // After collapsing whitespace, an interface line such as "eth0: 1000 12 0
                        // 0 0 0 0 0 2000 9 ..." splits into the name with its colon, the receive
                        // fields and then the transmit fields.
                        line = line.replaceAll("\\s+", " ");
                        line = line.trim();

                        // Only lines with a colon are interface lines; the /proc/net/dev header
                        // lines have no colon and are skipped.
                        if (!line.matches("(\\s*.+:.*)"))
                            continue;

                        String[] parts = line.split(" ");
                        try {

                            // Drops the last character, the trailing colon: "eth0:" gives "eth0".
                            String currentInterfaceName = parts[0].substring(0, parts[0].length() - 1);

                            // A second field that is not a whole number ends parsing of the rest
                            // of this snapshot, not just this line.
                            if (!parts[1].matches("[0-9]+")) {
                                return;
                            }

                            // In /proc/net/dev the first counter is received bytes and the ninth
                            // is transmitted bytes, so in the example above rxBytes is 1000 and
                            // txBytes is 2000.
                            Long rxBytes = Long.parseLong(parts[1]);
                            Long txBytes = Long.parseLong(parts[9]);

                            // Only interfaces that ifconfig -s last listed as up are charted.
                            if (!interfacesUp.contains(currentInterfaceName)) {
                                continue;
                            }

                            InterfaceData item = new InterfaceData(currentInterfaceName, txBytes, rxBytes);

                            // The first snapshot of an interface only stores the baseline and its
                            // series; points start with the second snapshot.
                            if (!formerDataForInterface.containsKey(currentInterfaceName)) {
                                formerDataForInterface.put(currentInterfaceName, item);
                                interfaces.put(currentInterfaceName, new NetworkInterface(currentInterfaceName));

                            } else {
                                InterfaceData formerData = formerDataForInterface.get(currentInterfaceName);
                                NetworkInterface currentInterface = interfaces.get(currentInterfaceName);

                                // The difference of the cumulative counters is the number of bytes
                                // in the last interval: rx 1000 then 2536 gives a point of 1536.
                                // These are bytes, not packets.
                                long packagesTX = item.bytesTX - formerData.bytesTX;
                                long packagesRX = item.bytesRX - formerData.bytesRX;

                                // Both entries carry the same marker data with both values, so a
                                // marker on either line can show TX and RX together. currentIndex
                                // is the x value.
                                currentInterface.packetValuesTX.add(new Entry(currentInterface.currentIndex, packagesTX, new DTPTXRXMarkerData(DateTime.now(), packagesTX, packagesRX)));
                                currentInterface.packetValuesRX.add(new Entry(currentInterface.currentIndex, packagesRX, new DTPTXRXMarkerData(DateTime.now(), packagesTX, packagesRX)));

                                // Keeps at most 60 points per line; with one snapshot a second
                                // that is about the last minute.
                                if (currentInterface.packetValuesTX.size() > 60)
                                    currentInterface.packetValuesTX.removeFirst();

                                if (currentInterface.packetValuesRX.size() > 60)
                                    currentInterface.packetValuesRX.removeFirst();

                                // The x index keeps growing after old points are dropped, so the
                                // window slides instead of being renumbered.
                                currentInterface.currentIndex++;

                                formerDataForInterface.put(currentInterfaceName, item);

                                // Copies are made here, on the shell thread that changes the
                                // lists, and passed so that the chart's datasets are not the
                                // lists this thread keeps appending to.
                                LinkedList<Entry> copyTX = new LinkedList<>(currentInterface.packetValuesTX);
                                LinkedList<Entry> copyRX = new LinkedList<>(currentInterface.packetValuesRX);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!viewsBound)
                                                return;
                                            updatePacketData(currentInterfaceName, copyTX, copyRX);
                                            // A pane shows once this interface has at least two RX
                                            // points, which is the third snapshot after its
                                            // baseline. Each posted update sets the visibility
                                            // from its own interface's count.
                                            paneIfconfig.setVisibility(copyRX.size() > 1 ? View.VISIBLE : View.GONE);
                                        } catch (Exception e) {
                                            Log.e(getClass().getName(), "error", e);
                                        }
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            Log.e(getClass().getName(), "error", ex);
                        }


                    }
                }
            }
        }

        @Override
        public void onControl(Long port, String message) {

        }
    }

    /**
     * The chart series for one interface. Both lists are changed on the shell thread and are
     * handed to the chart only as copies.
     */
    private class NetworkInterface {
        public String interfaceName;

        public int currentIndex = 0;

        public LinkedList<Entry> packetValuesTX = new LinkedList<Entry>();
        public LinkedList<Entry> packetValuesRX = new LinkedList<Entry>();

        public NetworkInterface(String name) {
            this.interfaceName = name;
        }
    }

    /**
     * One snapshot of an interface's cumulative TX and RX byte counters.
     */
    private class InterfaceData {
        public String name;
        public Long bytesTX;
        public Long bytesRX;

        public InterfaceData(String name, Long bytesTX, Long bytesRX) {
            this.name = name;
            this.bytesTX = bytesTX;
            this.bytesRX = bytesRX;
        }
    }

    /**
     * Synchronized on the fragment. Names with no chart are ignored, for example an interface
     * first seen while the views were not bound.
     */
    private synchronized void updatePacketData(String name, List<Entry> packetValuesTX, List<Entry> packetValuesRX) {

        if (!packetCharts.containsKey(name))
            return;

        LineChart packetChart = packetCharts.get(name);

        // either create a new line
        if (packetChart.getData() == null || packetChart.getData().getDataSetCount() <= 0) {
            LineDataSet setTX = new LineDataSet(packetValuesTX, "TX");
            setTX.setDrawValues(true);
            setTX.setDrawFilled(true);
            setTX.setDrawCircles(false);
            setTX.setDrawHorizontalHighlightIndicator(false);
            setTX.setFillColor(Color.parseColor("#306c82"));
            setTX.setLineWidth(2.0f);
            setTX.setColor(Color.parseColor("#306c82"));
            setTX.setFillAlpha(130);

            LineDataSet setRX = new LineDataSet(packetValuesRX, "RX");
            setRX.setDrawValues(true);
            setRX.setDrawFilled(true);
            setRX.setDrawCircles(false);
            setRX.setDrawHorizontalHighlightIndicator(false);
            setRX.setFillColor(Color.parseColor("#308230"));
            setRX.setLineWidth(2.0f);
            setRX.setColor(Color.parseColor("#308230"));
            setRX.setFillAlpha(130);

            // create a data object with the datasets
            LineData data = new LineData(setTX, setRX);

            packetChart.setData(data);
        } else {
            ((LineDataSet) packetChart.getData().getDataSetByIndex(0)).setValues(packetValuesTX);
            ((LineDataSet) packetChart.getData().getDataSetByIndex(1)).setValues(packetValuesRX);

            packetChart.getData().notifyDataChanged();
            packetChart.notifyDataSetChanged();
            packetChart.invalidate();
        }
    }

    /**
     * The chart takes its height from the holder's layout params, so the holder must already be
     * bound, which bindViews ensures by calling this after its lookups.
     */
    private void createPingGraph() {
        pingGraphView = new LineChart(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pingChartHolder.getLayoutParams().height);
        pingGraphView.setLayoutParams(layoutParams);

        pingGraphView.getLegend().setEnabled(false);
        pingGraphView.setOnChartGestureListener(this);
        pingGraphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pingGraphView.getDescription().setEnabled(false);

        pingGraphView.setTouchEnabled(false);
        pingGraphView.setDragEnabled(false);
        pingGraphView.setScaleEnabled(false);
        pingGraphView.setPinchZoom(true);

        pingGraphView.getAxisRight().setEnabled(false);
        pingGraphView.getXAxis().setLabelCount(5, true);

        DTPMarkerView mv = new DTPMarkerView(context, R.layout.custom_graph_marker);
        mv.setChartView(pingGraphView); // For bounds control
        pingGraphView.setMarker(mv); // Set the marker to the chart

        XAxis x = pingGraphView.getXAxis();
        x.setEnabled(false);
        x.disableAxisLineDashedLine();

        YAxis leftYAxis = pingGraphView.getAxisLeft();
        leftYAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftYAxis.setValueFormatter(new YValueFormatter());
        // The left axis is set to 0 to 200, which the formatter shows as milliseconds.
        leftYAxis.setAxisMaximum(200f);
        leftYAxis.setAxisMinimum(0f);
        leftYAxis.enableGridDashedLine(10f, 10f, 0f);
        leftYAxis.setDrawLimitLinesBehindData(true);

        pingGraphView.setAutoScaleMinMaxEnabled(true);
        pingChartHolder.addView(pingGraphView);
    }

    /**
     * Traffic charts keyed by interface name; createPacketGraph adds them, the ifconfig -s parser
     * removes them, and updatePacketData looks them up.
     */
    private HashMap<String, LineChart> packetCharts = new HashMap<String, LineChart>();

    /**
     * Called on the main thread from the ifconfig -s parser the first time a name shows up. The
     * description holds the interface name so each chart carries its own title.
     */
    private void createPacketGraph(NetworkInterface ni) {
        LineChart newChart = new LineChart(context);

        newChart.setOnChartGestureListener(this);

        // 130 dp high with a 15 dp gap above, converted to pixels for the current screen density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.convertDpToPixel(130f));

        layoutParams.topMargin = (int) Utils.convertDpToPixel(15f);

        newChart.setLayoutParams(layoutParams);

        newChart.getLegend().setEnabled(true);
        newChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        newChart.getDescription().setEnabled(true);

        newChart.getDescription().setText(ni.interfaceName);
        newChart.getDescription().setYOffset(-13f);
        newChart.getDescription().setTextSize(14f);

        // disable touch, scaling and dragging
        newChart.setTouchEnabled(false);
        newChart.setDragEnabled(false);
        newChart.setScaleEnabled(false);
        newChart.setPinchZoom(true);

        // disable dual axis (only use LEFT axis)
        newChart.getAxisRight().setEnabled(false);
        newChart.getXAxis().setLabelCount(5, true);

        DTPTXRXMarkerView mv = new DTPTXRXMarkerView(context, R.layout.custom_graph_marker);
        mv.setChartView(newChart); // For bounds control
        newChart.setMarker(mv); // Set the marker to the chart

        XAxis x = newChart.getXAxis();
        x.setEnabled(false);
        x.disableAxisLineDashedLine();

        YAxis leftYAxis = newChart.getAxisLeft();
        leftYAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftYAxis.setValueFormatter(new YValuePacketFormatter());
        leftYAxis.setAxisMinimum(0f);
        leftYAxis.enableGridDashedLine(10f, 10f, 0f);
        leftYAxis.setDrawLimitLinesBehindData(true);

        newChart.setAutoScaleMinMaxEnabled(true);
        packetChartHolder.addView(newChart);

        // Once registered here, updatePacketData can start sending points for this interface.
        packetCharts.put(ni.interfaceName, newChart);

        loadedPackets = true;
        determineLoadingState();
    }

    private class YValuePacketFormatter implements IAxisValueFormatter {

        DecimalFormat df;

        public YValuePacketFormatter() {
            df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // The value is bytes in the one-second sample: times 8 and divided by 1000 it is
            // kilobits per second, shown with at most two decimals, so 1536 reads "12.29 Kbps".
            return df.format(value * 8 / 1000f) + " Kbps";
        }
    }


    /**
     * Appends " ms" to the raw float, so 50 is shown as "50.0 ms".
     */
    private class YValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return value + " ms";
        }
    }


    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    /**
     * After any gesture other than a single tap the highlighted value is cleared, so a marker does
     * not stay on screen after a drag or zoom.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture, Chart chart) {
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            // De-highlights the chart if a gesture is performed
            chart.highlightValues(null);
        }
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    protected void readArguments(Bundle arguments) {

    }

    /**
     * Resets the three read-state flags before the command is extracted by the base class.
     */
    @Override
    protected String extractCommand(String command) {
        stateReadIfconfig = false;
        stateReadResolver = false;
        stateReadIfconfig_s = false;

        return super.extractCommand(command);
    }

    String outputIfconfigRaw = "";
    String outputIfconfig_s_Raw = "";
    String outputArpRaw = "";

    private final String patternInetAddr = "(inet (addr:)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
    /**
     * Maps interface name to address. Entries are never removed, so an interface stays listed
     * after it goes away, and a new address for the same name replaces the old one.
     */
    private HashMap<String, String> inetAddresses = new HashMap<>();

    /**
     * Each PortHandler is told apart by identity, and one call can run at most one of the three
     * branches. Output that comes in while paused is dropped.
     */
    @Override
    public void onPortHandlerUpdate(PortHandler portHandler, String output) {
        if (isPaused)
            return;

        // Unlike the ARP and ifconfig -s branches, this one parses every update even when the
        // output has not changed.
        if (portHandler == portHandlerIfconfig) {
            outputIfconfigRaw = new String(output);

            // Each run of whitespace followed by an RX or TX statistics line is replaced by a
            // single line break, which leaves the inet lines and the blank lines between
            // interfaces.
            String result = output
                    .replaceAll("(\\s)*RX.*(\\r\\n)?", "\r\n")
                    .replaceAll("(\\s)*TX.*(\\r\\n)?", "\r\n");

            // entries are separated by two line breaks:
            String[] entries = result.split("\r\n\r\n");

            for (String entry : entries) {

                String lineWS = entry.replaceAll(" +", " ");
                String[] parts = lineWS.split(" ");

                // The first word of an entry is the interface name, with or without a colon;
                // "eth0:" gives "eth0".
                String iface = parts[0].replace(":", "").trim();

                // The name is removed before matching so that digits or dots in it cannot be read
                // as part of an address.
                String ifaceData = lineWS.replace(iface, "");

                Pattern p = Pattern.compile(patternInetAddr);
                Matcher m = p.matcher(ifaceData);
                if (m.find()) {

                    for (int i = 0; i < m.groupCount(); i++) {
                        String ipInet = m.group(i);

                        String[] tmpresults = ipInet.split(" ");
                        if (tmpresults.length == 2) {
                            inetAddresses.put(iface, tmpresults[1]);
                        }
                    }

                }

            }

            // The table is rebuilt from the whole map each time, with one row per interface
            // showing its name and address.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound)
                    return;

                termOutputIPAddresses.removeAllViews();

                for (Map.Entry<String, String> addr : inetAddresses.entrySet()) {
                    TableRow dataRow = new TableRow(context);
                    dataRow.setPadding(5, 5, 5, 5);

                    DTPTextView tvLeft = new DTPTextView(context);
                    DTPTextView tvRight = new DTPTextView(context);

                    tvRight.setPadding(15, 0, 0, 0);

                    dataRow.addView(tvLeft);
                    dataRow.addView(tvRight);

                    tvLeft.setText(addr.getKey());
                    tvRight.setText(addr.getValue());

                    termOutputIPAddresses.addView(dataRow);
                }

                paneLocalIpAddresses.setVisibility((inetAddresses.size() > 0) ? View.VISIBLE : View.GONE);
                // Only a non-empty address list counts as loaded, and that is what lets the
                // loading view be hidden.
                if (inetAddresses.size() > 0) {
                    loadedIfconfig = true;
                    determineLoadingState();
                }
            });

        }

        // Unchanged ARP output is skipped, so the table is rebuilt only when the text differs from
        // the last parse.
        if (portHandler == portHandlerArp && !output.equals(outputArpRaw)) {
            outputArpRaw = new String(output);

            List<String[]> results = new ArrayList<String[]>();

            for (String line : output.split("\n")) {
                String[] entries = line.trim().split(" at ");
                if (entries.length != 2)
                    continue;

                String[] entries2 = entries[1].split(" on ");
                if (entries2.length != 2)
                    continue;

                String ipAddress = entries[0].trim().replace("?", "");
                int openParen = ipAddress.indexOf("(");
                int closeParen = ipAddress.indexOf(")");
                if (openParen >= 0 && closeParen >= 0)
                    ipAddress = ipAddress.substring(openParen + 1, closeParen);
                String macAddress = entries2[0].trim();
                // The text from the first "[" on is cut off, which drops the "[ether]" type.
                int bracket = macAddress.indexOf("[");
                if (bracket >= 0)
                    macAddress = macAddress.substring(0, bracket);
                String interfaceName = entries2[1].trim();

                results.add(new String[]{ipAddress, macAddress, interfaceName});
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound)
                    return;
                termOutputARPTable.removeAllViews();

                for (String[] addr : results) {
                    TableRow dataRow = new TableRow(context);
                    dataRow.setPadding(5, 5, 5, 5);

                    DTPTextView tvLeft = new DTPTextView(context);

                    dataRow.addView(tvLeft);

                    tvLeft.setText(addr[0] + " at " + addr[1] + " (" + addr[2] + ")");

                    termOutputARPTable.addView(dataRow);
                }

                paneARP.setVisibility((results.size() > 0) ? View.VISIBLE : View.GONE);

                if (results.size() > 0) {
                    loadedARP = true;
                    determineLoadingState();
                }
            });
        }

        // Unchanged ifconfig -s output is skipped. Parsing runs on the main thread because it
        // creates and removes chart views.
        if (portHandler == portHandlerIfconfigS && !output.equals(outputIfconfig_s_Raw)) {
            outputIfconfig_s_Raw = new String(output);

            String[] lines = output.split("\n");

            new Handler(Looper.getMainLooper()).post(() -> {
                // we have to disconnect every view and entry, when the interface has gone:
                List<String> upInterfaces = new ArrayList<>();

                for (String line : lines) {
                    line = line.replaceAll("\\s+", " ");
                    line = line.trim();

                    String[] parts = line.split(" ");

                    // The first word of each line is the interface name. Empty lines and the
                    // "Iface" header line are skipped.
                    String name = parts[0].replace(":", "").trim();

                    if (Strings.isNullOrEmpty(name) ||
                            name.toLowerCase().equals("iface"))
                        continue;

                    upInterfaces.add(name);

                    // A chart is created only the first time a name is seen, and only if the views
                    // are bound at that moment; a name already in the list never gets a new chart.
                    if (!interfacesUp.contains(name)) {

                        interfacesUp.add(name);
                        NetworkInterface ni = new NetworkInterface(name);

                        if (viewsBound)
                            createPacketGraph(ni);
                    }
                }

                if (interfacesUp.size() > 0) {
                    loadedIfconfigS = true;
                    determineLoadingState();
                }

                //find out if interfaces not in upInterfaces anymore:
                List<String> interfacesToBeRemoved = new ArrayList<>();
                isActivityThere();
                for (String interfaceName : interfacesUp) {
                    if (!upInterfaces.contains(interfaceName)) {
                        interfacesToBeRemoved.add(interfaceName);
                    }
                }

                // Removing a name drops its chart from the screen and from the map, so later
                // packet updates for it are ignored by updatePacketData.
                for (String currentInterfaceName : interfacesToBeRemoved) {
                    interfacesUp.remove(currentInterfaceName);
                    if (viewsBound) {
                        LineChart chart = packetCharts.get(currentInterfaceName);
                        packetChartHolder.removeView(chart);

                        packetCharts.remove(currentInterfaceName);
                        packetShellHandlerListener.removeInterface(currentInterfaceName);
                    }
                }

                parsingUPInterfaces = false;
            });

        }
    }

    /**
     * Failures that come in while paused are ignored. A failing ifconfig -s hides the traffic
     * pane, because without the interface list no traffic lines are charted.
     */
    @Override
    public void onPortHandlerFail(PortHandler portHandler) {
        if (isPaused)
            return;

        if (portHandler == portHandlerArp) {
            Log.e("", "");
        }

        if (portHandler == portHandlerIfconfigS) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound)
                    return;

                paneIfconfig.setVisibility(View.GONE);

            });
        }

    }

    /**
     * These fragment-level shell callbacks have empty bodies; the traffic stream is handled in
     * PacketsShellHandler and the command output in onPortHandlerUpdate.
     */
    @Override
    public void onIdentityRetrieved(String identity) {

    }

    @Override
    public void onControl(Long port, String message) {

    }

    @Override
    public void onTextMessage(String text) {
    }

    @Override
    public void onDisconnected(int code, String reason) {

    }

    @Override
    public void onError(Exception ex) {

    }

    @Override
    public void onPortOpened(String port) {

    }

    @Override
    public synchronized void onRouteSet(Long serviceConnectionId, String text) {

    }
}
