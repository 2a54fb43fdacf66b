/*
 * Shows a remote device's live system state: a per-core CPU load chart, a memory summary and a
 * disk usage list. CPU data comes from a dedicated shell session that runs a command in a loop,
 * while memory and disk text come from two PortHandler instances that call back into
 * onPortHandlerUpdate or onPortHandlerFail. newInstance must run first, then prepareHandlers,
 * before the view is created, because bindViews, requestReload and onDestroy dereference the
 * handlers. The first requestReload opens all three ports and starts a five-second timer that
 * forces later reloads. Background callbacks post UI work to the main looper and do nothing until
 * viewsBound is set.
 */
package com.velmetra.bradatia.management.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;
import com.velmetra.bradatia.management.ui.controls.DTPCPUMarkerView;
import com.velmetra.bradatia.management.ui.controls.DUDiskControl;
import com.velmetra.bradatia.management.ui.controls.MeminfoControl;
import com.velmetra.bradatia.management.utils.ViewUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most of the shell and chart listener methods below are empty; the working shell listener for CPU
 * data is the inner CPUCommandHandler.
 */
public class DiagnosticFragmentSystem extends AbstractDiagnosticFragment implements ShellHandler.ShellHandlerListener, OnChartGestureListener, PortHandler.PortHandlerListener {

    private Context context;
    private View rootView;
    private CPUCommandHandler cpuCommandHandler;

    private PortHandler portHandlerDF;
    private RESTShellDevice device;

    private LinearLayout meminfoOutputView;
    private LinearLayout termOutputDiskUsage;

    /**
     * Last memory and disk outputs rendered, so an unchanged refresh is skipped instead of
     * rebuilding the views.
     */
    String outputMeminfoRaw = "";
    String outputDFRaw = "";

    private View extraLoadingView;
    private View paneCpuChart;
    private LineChart cpuGraphView;
    private View paneMeminfo;
    private View paneDF;


    private LinearLayout cpuChartHolder;
    /**
     * Guards the one-time port opening and timer start in requestReload.
     */
    boolean requestedOpenPorts;
    private PortHandler portHandlerMeminfo;

    /**
     * Runs its body on the main thread. The first call opens the three ports and schedules
     * refreshTask on a daemon Timer every 5000 ms after a 5000 ms delay. A non-forced call after
     * data has loaded does nothing, while the timer always passes force = true, so both port
     * handlers are refreshed each tick.
     */
    @Override
    public void requestReload(boolean force) {
        new Handler(Looper.getMainLooper()).post(() -> {

            if (!requestedOpenPorts) {
                requestedOpenPorts = true;
                openPorts();
                new Timer(true).scheduleAtFixedRate(refreshTask, 5000, 5000);
            }

            if (dataLoaded && !force) {
                return;
            }
            dataLoaded = true;
            portHandlerDF.refresh();
            portHandlerMeminfo.refresh();
        });
    }

    /**
     * Must run after newInstance: the CPUCommandHandler constructor reads the device's serial and
     * the context field, while the two port handlers get the context passed here and the shell
     * service. Each PortHandler is bound to one diagnostic command.
     */
    public void prepareHandlers(Context context) {
        cpuCommandHandler = new CPUCommandHandler();


        portHandlerMeminfo = new PortHandler(this, context, shellService, device, DeviceDiagnosticActivity.CMD_MEMINFO);
        portHandlerDF = new PortHandler(this, context, shellService, device, DeviceDiagnosticActivity.CMD_DISK_USAGE);
    }

    protected ShellRESTService shellService;

    /**
     * Dependencies are put straight into fields rather than into the arguments bundle, which is
     * why readArguments has nothing to read.
     */
    public static DiagnosticFragmentSystem newInstance(Context context, RESTShellDevice device, ShellRESTService shellService) {
        DiagnosticFragmentSystem result = new DiagnosticFragmentSystem();
        result.shellService = shellService;
        result.context = context;

        result.device = device;
        return result;
    }

    boolean viewsBound;

    /**
     * Set once the memory and disk panes have shown data; shown code never clears them.
     */
    boolean loadedMemory;
    boolean loadedDU;

    /**
     * Hides the shared loading view only after both memory and disk have loaded. A failure in
     * either one leaves it visible.
     */
    private void determineLoadingState() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadedMemory && loadedDU) {
                extraLoadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each open call runs in its own background task, so the three ports open in no fixed order.
     * Each handler reports back through its own callbacks.
     */
    private void openPorts() {
        new FastAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                cpuCommandHandler.openPort();
                return null;
            }
        }.execute();

        new FastAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                portHandlerMeminfo.openPort();
                return null;
            }
        }.execute();

        new FastAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                portHandlerDF.openPort();
                return null;
            }
        }.execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments();
        // bindViews needs cpuCommandHandler, so prepareHandlers must already have run.
        rootView = inflater.inflate(R.layout.fragment_diagnostic_system, container, false);
        bindViews();
        return rootView;
    }

    @Override
    protected void readArguments(Bundle args) {

    }


    /**
     * If the CPU session already failed before the views existed, the error callbacks returned
     * early, so the chart pane is hidden here instead. Setting viewsBound last lets posted updates
     * touch the views that were just found.
     */
    private void bindViews() {
        extraLoadingView = rootView.findViewById(R.id.extraLoadingView);
        meminfoOutputView = rootView.findViewById(R.id.meminfoOutputView);
        termOutputDiskUsage = rootView.findViewById(R.id.termOutputDiskUsage);
        cpuChartHolder = rootView.findViewById(R.id.cpuChartHolder);
        paneCpuChart = rootView.findViewById(R.id.paneCpuChart);
        paneMeminfo = rootView.findViewById(R.id.paneMeminfo);
        paneDF = rootView.findViewById(R.id.paneDF);
        if (cpuCommandHandler.loadError) {
            paneCpuChart.setVisibility(View.GONE);
        }

        createCPUGraph();
        viewsBound = true;
    }


    /**
     * Set on pause and cleared one second after resume. While it is set, CPU output, port updates
     * and timer ticks are dropped.
     */
    boolean isPaused;

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    /**
     * Clears the CPU history so the first sample after resuming becomes a new baseline, and no
     * load is computed across the paused gap. The one-second delay before unpausing lets stale
     * output arrive and be discarded first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cpuCommandHandler != null) {
            cpuCommandHandler.cleanEntries();
        }
        new Handler().postDelayed(() -> isPaused = false, 1000);

    }

    /**
     * Ends the CPU loop and both port sessions and stops further timer ticks before the fragment
     * goes away.
     */
    @Override
    public void onDestroy() {
        cpuCommandHandler.close();
        portHandlerMeminfo.close();
        portHandlerDF.close();
        refreshTask.cancel();
        super.onDestroy();
    }

    /**
     * Resets both read-state flags before the superclass parses the command.
     */
    @Override
    protected String extractCommand(String command) {
        stateReadDF = false;
        stateReadMeminfo = false;
        return super.extractCommand(command);
    }

    @Override
    public synchronized void onRouteSet(Long port, String output) {

    }

    @Override
    public void onTextMessage(String message) {

    }


    @Override
    public void onControl(Long port, String message) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onDisconnected(int code, String reason) {

    }

    @Override
    public void onIdentityRetrieved(String deviceIdentity) {
    }

    @Override
    public void onPortOpened(String port) {

    }

    /**
     * Owns the CPU shell session. openPort asks for the device identity, onIdentityRetrieved looks
     * up a terminal port over REST and builds the DeviceConnection, and the first onRouteSet
     * output for that port sends the looping command. Each later dump, ending in the ".~." marker,
     * is parsed into per-core samples. Each sample is compared with the previous one to add chart
     * points.
     */
    private class CPUCommandHandler implements ShellHandler.ShellHandlerListener {

        /**
         * Only cleared when the route is first set; nothing in the shown code fills it.
         */
        private HashMap<String, String> cpusContent = new HashMap<>();

        // Repeats the proc stat command every second, ending each dump with a ".~." marker
        private final String cpuCommand = "while true;do " + DeviceDiagnosticActivity.CMD_PROC_STAT + ";echo \".~.\";sleep 1;done\r\n";

        /**
         * Collects output chunks until a full dump, ending in the marker, has arrived.
         */
        private StringBuilder output = new StringBuilder();
        private boolean routeSet;
        /**
         * The digit after "cpu" means only per-core lines match, such as "cpu0 ..." or "cpu3 ...".
         * A line whose first field is plain "cpu" with no number does not match. Used with
         * matches(), so the whole normalized line must fit.
         */
        private final String PATTERN_CPU_LINE = "cpu[0-9]+.*";
        private DeviceConnection currentDeviceConnection;
        private String currentDeviceIdentity;
        /**
         * Set by disconnect or error callbacks and read by bindViews to hide the chart when the
         * failure came first.
         */
        public boolean loadError;

        /**
         * Uses the outer fragment's context and device fields, so both must be set before
         * construction.
         */
        public CPUCommandHandler() {
            cpuShellHandler = new ShellHandler(context, DiagnosticFragmentSystem.this.device.getSerial(), null);
            cpuShellHandler.addListener(this);
        }

        @Override
        public void onIdentityRetrieved(String deviceIdentity) {
            currentDeviceIdentity = deviceIdentity;
            callPorts();
        }

        public void openPort() {
            cpuShellHandler.startGetDeviceIdentifier();
        }

        /**
         * Blocking REST lookup of the terminal port for the retrieved identity. An invalid
         * response goes to this handler's onError, which hides the chart. A valid response with no
         * body leaves currentDeviceConnection null, so onRouteSet ignores all output.
         */
        private void callPorts() {
            WsHTTPResponse<RESTPortsResponse> response = shellService.callPorts(DiagnosticFragmentSystem.this.device.getPortsUrl(),
                    currentDeviceIdentity,
                    ShellRESTService.M2MServiceType.TERMINAL);
            if (response.isValid()) {
                RESTPortsResponse r = response.getExpectedResponse();
                if (r != null) {
                    currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, r.getPort());
                }
            } else {
                onError(new Exception());
            }
        }

        private ShellHandler cpuShellHandler;

        /**
         * Only acts once the loop command was sent. Before that, nothing is killed or closed.
         */
        public void close() {
            if (cpuShellHandler != null && routeSet) {
                cpuShellHandler.sendKill(currentDeviceConnection);
                cpuShellHandler.forceClose();
            }
        }

        /**
         * The pane is only hidden here if views are bound; otherwise loadError lets bindViews hide
         * it later.
         */
        @Override
        public void onDisconnected(int code, String reason) {

            loadError = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound) {
                    return;
                }
                paneCpuChart.setVisibility(View.GONE);
            });


        }


        @Override
        public void onError(Exception e) {
            loadError = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound) {
                    return;
                }
                paneCpuChart.setVisibility(View.GONE);
            });

        }


        /**
         * Replaces the connection with the opened port. A non-numeric port is logged and the
         * previous connection is kept.
         */
        @Override
        public void onPortOpened(String port) {
            try {
                Long portLong = Long.parseLong(port);
                currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, portLong);
            } catch (NumberFormatException nfe) {
                Log.e(getClass().getName(), "error", nfe);
            }
        }


        /**
         * Previous sample, one entry per matched core line in output order, used as the baseline
         * for the next sample.
         */
        private List<CpuLineData> formerCpuLines = new ArrayList<>();

        // Keeps the cores in the order they first appeared, so a new core comes after the ones the
        // chart already has datasets for.
        private HashMap<String, LinkedList<Entry>> cpusValues = new LinkedHashMap<>();

        /**
         * X value for new chart points. It rises once per compared sample and is never reset, so
         * points stay in order after cleanEntries.
         */
        private int cpuReadCount = 0;

        /**
         * One core's counters from a single matched line: the name, then the first four numbers,
         * read as user, nice, system and idle. Any further columns are ignored.
         */
        private class CpuLineData {

            private Long user;

            private Long nice;

            private Long system;

            private Long idle;

            private String coreName;

            public CpuLineData(String line) {
                consume(line);
            }

            /**
             * For "cpu0 100 5 50 845" this gives coreName "cpu0", user 100, nice 5, system 50 and
             * idle 845. A parse failure is logged and leaves the fields after it null, which makes
             * computePercent return null.
             */
            public void consume(String line) {
                try {
                    String[] values = line.replaceAll("\\s+", " ").split(" ");
                    coreName = values[0];
                    user = Long.parseLong(values[1]);
                    nice = Long.parseLong(values[2]);
                    system = Long.parseLong(values[3]);
                    idle = Long.parseLong(values[4]);
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }

            /**
             * Returns the busy fraction between two samples, from 0 to 1 for rising counters. Old
             * cpu0 100 5 50 845 and new cpu0 130 5 60 905 give busy 30+0+10 = 40 and idle 60, so
             * 40/100 = 0.4. If every delta is zero, the double division yields NaN rather than
             * null.
             */
            public Double computePercent(CpuLineData old) {
                if (user == null || nice == null || system == null || idle == null ||
                        old.user == null || old.nice == null || old.system == null || old.idle == null) {
                    return null;
                }

                double loadUser = this.user - old.user;
                double loadNice = this.nice - old.nice;
                double loadSystem = this.system - old.system;
                double loadIdle = this.idle - old.idle;

                double busy = loadUser + loadNice + loadSystem;
                double percent = busy / (busy + loadIdle);

                Log.e("", "cpu " + coreName + " load:" + percent);

                return percent;

            }

        }

        /**
         * Keeps the map keys so each core keeps its dataset index in the chart, and only empties
         * the point lists and the baseline.
         */
        public void cleanEntries() {
            formerCpuLines.clear();
            for (LinkedList<Entry> item : cpusValues.values()) {
                item.clear();
            }
        }

        /**
         * Only output for the current connection's port counts. The first chunk marks the route as
         * set and starts the loop command. Later chunks are buffered until a dump is complete.
         */
        @Override
        public void onRouteSet(Long port, String output) {
            if (currentDeviceConnection != null) {

                if (port.equals(currentDeviceConnection.getConnectionPort())) {
                    this.output.append(output);
                    if (!routeSet) {
                        cpusContent.clear();
                        routeSet = true;
                        cpuShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, cpuCommand));
                    } else {
                        // Output arriving while paused is thrown away rather than kept for a later
                        // parse.
                        if (isPaused) {
                            this.output = new StringBuilder();
                            return;
                        }

                        // A buffer holding the command text itself is the shell echoing what was
                        // sent, not data, so it is discarded.
                        if (this.output.toString().contains(cpuCommand)) {
                            this.output = new StringBuilder();
                            return;
                        } else if (this.output.toString().contains(".~.")) {
                            Pattern pattern = Pattern.compile(PATTERN_CPU_LINE);
                            String[] lines = this.output.toString().split("\n");

                            List<CpuLineData> newCpuLines = new ArrayList<>();

                            for (String line : lines) {
                                // Collapses runs of whitespace so the pattern and the split in
                                // CpuLineData see single spaces.
                                line = line.trim().replaceAll("\\s+", " ");
                                Matcher matcher = pattern.matcher(line);
                                if (matcher.matches()) {
                                    CpuLineData d = new CpuLineData(line);
                                    newCpuLines.add(d);
                                }
                            }
                            // Samples are paired by position, so they are only compared when the
                            // core count matches. On the first dump after a clear, or when the
                            // count changes, the new lines only become the baseline.
                            if (newCpuLines.size() == formerCpuLines.size()) {
                                for (int i = 0; i < newCpuLines.size(); i++) {
                                    LinkedList<Entry> cpuValues;
                                    if (cpusValues.containsKey(newCpuLines.get(i).coreName)) {
                                        cpuValues = cpusValues.get(newCpuLines.get(i).coreName);
                                    } else {
                                        cpuValues = new LinkedList<>();
                                        cpusValues.put(newCpuLines.get(i).coreName, cpuValues);
                                    }

                                    Double percent = newCpuLines.get(i).computePercent(formerCpuLines.get(i));

                                    if (percent != null) {
                                        // Stored as a percentage, so 0.4 becomes the point
                                        // (cpuReadCount, 40). Each core keeps at most its 60
                                        // newest points, about a minute at one dump per second.
                                        cpuValues.add(new Entry(cpuReadCount, percent.floatValue() * 100f));
                                        if (cpuValues.size() > 60) {
                                            cpuValues.removeFirst();
                                        }
                                    }

                                }

                                cpuReadCount++;

                                // The chart is only shown once some core has at least two points,
                                // which is enough to draw a line. The new map copies the
                                // key-to-list entries in insertion order, but the point lists
                                // themselves are shared with cpusValues.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (!viewsBound) {
                                        return;
                                    }
                                    boolean ok = false;
                                    for (Map.Entry<String, LinkedList<Entry>> item : cpusValues.entrySet()) {
                                        if (item.getValue().size() > 1) {
                                            ok = true;
                                            break;
                                        }
                                    }


                                    HashMap<String, LinkedList<Entry>> copy = new LinkedHashMap<>(cpusValues);
                                    updateCpuData(copy);
                                    paneCpuChart.setVisibility(ok ? View.VISIBLE : View.GONE);
                                });
                            }

                            // Runs whether or not the sample was compared, so a changed core count
                            // becomes the new baseline.
                            formerCpuLines = newCpuLines;

                            this.output = new StringBuilder();

                        }
                    }

                }
            }
        }

        @Override
        public void onControl(Long port, String message) {

        }

        @Override
        public void onTextMessage(String message) {

        }
    }


    /**
     * Builds the chart in code and adds it to cpuChartHolder, using the holder's declared height
     * with full width. The Y axis is fixed to 0–100 to match the percentage values.
     */
    private void createCPUGraph() {

        cpuGraphView = new LineChart(context);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, cpuChartHolder.getLayoutParams().height);
        cpuGraphView.setLayoutParams(params);

        cpuGraphView.setOnChartGestureListener(DiagnosticFragmentSystem.this);

        cpuGraphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // no description text
        cpuGraphView.getDescription().setEnabled(false);

        // disable touch gestures
        cpuGraphView.setTouchEnabled(false);

        // disable scaling and dragging
        cpuGraphView.setDragEnabled(false);
        cpuGraphView.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        cpuGraphView.setPinchZoom(true);

        cpuGraphView.getAxisRight().setEnabled(false);

        cpuGraphView.getXAxis().setLabelCount(5, true);

        DTPCPUMarkerView mv = new DTPCPUMarkerView(context, R.layout.custom_graph_marker);
        mv.setChartView(cpuGraphView); // For bounds control
        cpuGraphView.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = cpuGraphView.getXAxis();
        xAxis.setEnabled(false);
        xAxis.disableAxisLineDashedLine();

        YAxis yAxis = cpuGraphView.getAxisLeft();
        yAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        yAxis.setValueFormatter(new YValueFormatter());
        yAxis.setAxisMaximum(100f);
        yAxis.setAxisMinimum(0f);
        yAxis.enableGridDashedLine(10f, 10f, 0f);
        yAxis.setDrawLimitLinesBehindData(true);

        cpuGraphView.setAutoScaleMinMaxEnabled(true);


        cpuChartHolder.addView(cpuGraphView);
    }

    /**
     * Formats axis values with at most one decimal place and a percent sign, so 42.37 is shown as
     * "42.4 %".
     */
    private class YValueFormatter implements IAxisValueFormatter {
        DecimalFormat df;

        public YValueFormatter() {
            df = new DecimalFormat();
            df.setMaximumFractionDigits(1);
        }


        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return df.format(value) + " %";
        }
    }


    /**
     * Map order matches dataset index: the i-th core updates the i-th existing dataset in place,
     * and any extra core gets a new filled dataset. Colors are taken from KELLY_COLORS in the same
     * order and wrap to the first one past the end of the array.
     */
    private synchronized void updateCpuData(HashMap<String, LinkedList<Entry>> cpusValues) {

        ArrayList<ILineDataSet> items = new ArrayList<>();
        int i = 0;
        int colorIndex = 0;
        for (Map.Entry<String, LinkedList<Entry>> item : cpusValues.entrySet()) {
            if (cpuGraphView.getData() != null && cpuGraphView.getData().getDataSetCount() > i) {
                ((LineDataSet) cpuGraphView.getData().getDataSetByIndex(i)).setValues(item.getValue());
                cpuGraphView.getData().notifyDataChanged();
                cpuGraphView.notifyDataSetChanged();
                cpuGraphView.invalidate();
                items.add(cpuGraphView.getData().getDataSetByIndex(i));
            } else {

                LineDataSet set1;
                if (colorIndex >= ViewUtils.KELLY_COLORS.length) {
                    colorIndex = 0;
                }
                set1 = new LineDataSet(item.getValue(), item.getKey());
                set1.setDrawValues(false);
                set1.setDrawFilled(true);
                set1.setDrawCircles(false);
                set1.setDrawHorizontalHighlightIndicator(false);
                set1.setFillColor(ViewUtils.KELLY_COLORS[colorIndex]);
                set1.setLineWidth(2f);
                set1.setColor(ViewUtils.KELLY_COLORS[colorIndex]);
                set1.setFillAlpha(170);
                items.add(set1);
            }
            i++;
            colorIndex++;
        }
        // setData is only called when a dataset was built; in-place updates keep the existing
        // LineData. items also holds the existing datasets, so a new core's set joins them.
        if (items.size() > (cpuGraphView.getData() != null ? cpuGraphView.getData().getDataSetCount() : 0)) {
            LineData lineData = new LineData(items);
            cpuGraphView.setData(lineData);
        }

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    /**
     * Clears any highlighted value after every gesture except a single tap.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture, Chart chart) {
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            chart.highlightValues(null);
        }
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    /**
     * Set by the first load in requestReload; after that, only forced reloads refresh the
     * handlers.
     */
    boolean dataLoaded;

    /**
     * Cleared together with stateReadDF in extractCommand.
     */
    boolean stateReadMeminfo;

    boolean stateReadDF;

    /**
     * Dropped while paused. Otherwise the update is rendered on the main thread for whichever
     * handler sent it, and identical repeated text is skipped.
     */
    @Override
    public void onPortHandlerUpdate(PortHandler handler, String content) {
        if (isPaused) {
            return;
        }
        if (handler == portHandlerDF) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound) {
                    return;
                }
                if (content.equals(outputDFRaw)) {
                    return;
                }
                outputDFRaw = new String(content);
                termOutputDiskUsage.removeAllViews();
                String[] lines = content.split("\\n");
                // Starts at 1 to skip the header line. Lines starting with "none" are left out,
                // and every other line becomes one disk row.
                for (int i = 1; i < lines.length; i++) {
                    if (lines[i].startsWith("none")) {
                        continue;
                    }
                    DUDiskControl c = new DUDiskControl(context);
                    termOutputDiskUsage.addView(c);
                    c.setOutputLine(lines[i]);
                }
                paneDF.setVisibility(lines.length > 0 ? View.VISIBLE : View.GONE);

                if (lines.length > 0) {
                    loadedDU = true;

                    determineLoadingState();
                }
            });
        }

        if (handler == portHandlerMeminfo) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound) {
                    return;
                }
                if (content.equals(outputMeminfoRaw)) {
                    return;
                }
                outputMeminfoRaw = new String(content);//copy
                // The first three lines each give one number: the second-to-last space-separated
                // token. "MemTotal:   2048000 kB" splits into empty tokens between the spaces, but
                // the token before the unit is still "2048000". With fewer than three lines,
                // nothing changes.
                String[] lines = content.split("\n");
                if (lines.length >= 3) {
                    String output0 = lines[0].trim();
                    String output1 = lines[1].trim();
                    String output2 = lines[2].trim();

                    String[] split0 = output0.split(" ");
                    String[] split1 = output1.split(" ");
                    String[] split2 = output2.split(" ");

                    if (split0.length - 2 < 0) {
                        return;
                    }
                    String s0 = split0[split0.length - 2];
                    if (split1.length - 2 < 0) {
                        return;
                    }
                    String s1 = split1[split1.length - 2];
                    if (split2.length - 2 < 0) {
                        return;
                    }
                    String s2 = split2[split2.length - 2];

                    Double d0 = null;
                    Double d1 = null;
                    Double d2 = null;
                    try {
                        d0 = Double.parseDouble(s0);
                        d1 = Double.parseDouble(s1);
                        d2 = Double.parseDouble(s2);
                    } catch (NumberFormatException nfe) {

                    }

                    // If any of the three values fails to parse, the memory pane is hidden;
                    // otherwise the memory control is rebuilt and loading is rechecked.
                    if (d0 == null || d1 == null || d2 == null) {
                        paneMeminfo.setVisibility(View.GONE);
                    } else {
                        meminfoOutputView.removeAllViews();
                        MeminfoControl m = new MeminfoControl(context);
                        meminfoOutputView.addView(m);
                        m.setInfo(d0, d1, d2);
                        paneMeminfo.setVisibility(View.VISIBLE);
                        loadedMemory = true;
                        determineLoadingState();
                    }
                }
            });
        }
    }

    /**
     * Hides only the failing handler's pane, and only when not paused and the views are bound.
     */
    @Override
    public void onPortHandlerFail(PortHandler handler) {
        if (isPaused) {
            return;
        }
        if (handler == portHandlerDF) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound) {
                    return;
                }
                paneDF.setVisibility(View.GONE);
            });
        }
        if (handler == portHandlerMeminfo) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!viewsBound) {
                    return;
                }
                paneMeminfo.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Runs on the Timer's own thread. requestReload posts its work to the main looper, and reloads
     * are skipped while paused or while the fragment is not visible in its pager.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            if (isPaused) {
                return;
            }
            if (isVisibleInViewPager()) {
                requestReload(true);
            }
        }
    };
}
