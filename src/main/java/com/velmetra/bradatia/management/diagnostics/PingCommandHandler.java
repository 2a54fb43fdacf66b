/*
 * Runs a ping on a remote device through a shell connection and charts the round-trip times.
 * openPort starts the identity lookup. onIdentityRetrieved calls callPorts, which asks the REST
 * service for a terminal port and builds the DeviceConnection; onPortOpened can also build one.
 * The first onRouteSet for that connection's port sends the ping command and starts a five-second
 * timeout. Later messages collect in output and are checked for error text or result lines;
 * distributePingLine parses the result lines into a rolling list of at most 60 chart entries. UI
 * changes are posted to the main looper, and close kills the command only while a route is set.
 */
package com.velmetra.bradatia.management.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public class PingCommandHandler implements ShellHandler.ShellHandlerListener {
    private RESTShellDevice device;
    private ShellRESTService shellService;

    private ShellHandler pingShellHandler;

    /**
     * True once the ping command has been sent on the current route. Disconnect or error clears
     * it, so the next onRouteSet sends the command again.
     */
    private boolean routeSet;

    private View pane;

    private TextView errorView;

    private boolean viewsBound;

    private DeviceConnection currentDeviceConnection;

    private String currentDeviceIdentity;

    private String pingCommand;
    /**
     * Chart points, oldest first, capped at 60 by distributePingLine.
     */
    private LinkedList<Entry> pingValues = new LinkedList<>();

    /**
     * X value of the next point. clearValues does not reset it, so the x positions keep growing
     * after a clear.
     */
    private int pingCount = 0;

    private LineChart pingGraphView;

    /**
     * Collects shell text between matches; each branch that acts on the text replaces it with a
     * new builder.
     */
    private StringBuilder output = new StringBuilder();

    /**
     * Default command; it ends in CRLF so it goes out as a complete line, and the check in
     * onRouteSet that drops the command text compares against this full string.
     */
    private final static String pingCommandDtp = "ping google.com\r\n";

    /**
     * While true, onRouteSet throws away incoming text instead of parsing it.
     */
    private boolean isPaused;

    public void setPingGraphView(LineChart pingGraphView) {
        this.pingGraphView = pingGraphView;
    }

    public void setPane(View pane) {
        this.pane = pane;
    }

    public PingCommandHandler(Context context, RESTShellDevice device, ShellRESTService restClient,
                              LineChart pingGraphView, View pane){
        this.shellService = restClient;
        pingCommand = pingCommandDtp;
        this.device = device;
        // The handler is created for this device's serial and reports back through the listener
        // methods below.
        pingShellHandler = new ShellHandler(context, device.getSerial(), null);
        pingShellHandler.addListener(this);
        this.pingGraphView = pingGraphView;
        this.pane = pane;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public void setViewsBound(boolean viewsBound) {
        this.viewsBound = viewsBound;
    }

    public void setErrorView(TextView errorView) {
        this.errorView = errorView;
    }

    @Override
    public void onIdentityRetrieved(String deviceIdentity) {
         currentDeviceIdentity = deviceIdentity;
        callPorts();
    }

    public void clearValues(){
        pingValues.clear();
    }

    public void openPort(){
        pingShellHandler.startGetDeviceIdentifier();
    }

    /**
     * An invalid response goes to onError, which clears routeSet. A valid response with a null
     * body leaves currentDeviceConnection as it was.
     */
    private void callPorts() {
        WsHTTPResponse<RESTPortsResponse> response = shellService.
                callPorts(device.getPortsUrl(), currentDeviceIdentity, ShellRESTService.M2MServiceType.TERMINAL);

        if(response.isValid()){
            RESTPortsResponse portsResp = response.getExpectedResponse();

            if(portsResp != null){

                currentDeviceConnection =
                        new DeviceConnection(currentDeviceIdentity, portsResp.getPort());
            }
        }else{
            onError(new Exception());
        }
    }

    public void setPingCommand(String pingCommand) {
        this.pingCommand = pingCommand;
    }

    public void close(){
        if(pingShellHandler != null){
            // Kills and force-closes only while a route is set; after an error or disconnect it
            // does nothing.
            if(routeSet){
                pingShellHandler.sendKill(currentDeviceConnection);
                pingShellHandler.forceClose();
            }
        }
    }

    @Override
    public void onDisconnected(int code, String reason) {
        onPingError();
    }

    @Override
    public void onError(Exception ex) {
        onPingError();
    }

    @Override
    public void onTextMessage(String message) {

    }

    @Override
    public void onPortOpened(String connectionPort) {
        Long port;
        try{
            // A port that is not a number is logged, and the previous connection is kept.
            port = Long.parseLong(connectionPort);
            currentDeviceConnection =
                    new DeviceConnection(currentDeviceIdentity, port);
        }catch(NumberFormatException e){
            Log.e(getClass().getName(), "error", e);
        }
    }

    @Override
    public void onControl(Long port, String control) {

    }

    private void onPingError(){
        routeSet = false;
    }

    private boolean gotAnyResponse;

    /**
     * After 5 s on the main thread, shows "Destination host unreachable" if no known response has
     * come. gotAnyResponse is only ever set to true, so once any reply has arrived, later timeouts
     * on this instance show nothing.
     */
    private void checkForTimeout(){
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(!gotAnyResponse){
                if(pane != null){
                    pane.setVisibility(View.GONE);
                }

                if(errorView != null){
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText("Destination host unreachable");
                }
            }
        }, 5000);
    }

    @Override
    public void onRouteSet(Long connectionPort, String message) {
        // Messages for other ports are ignored, and so is everything that arrives before any
        // connection exists.
        if(currentDeviceConnection != null &&
                connectionPort.equals(currentDeviceConnection.getConnectionPort())){
            output.append(message);
            // First message on the route: earlier points and the buffered text are dropped, and
            // then the command is sent.
            if(!routeSet){
                pingValues.clear();
                routeSet = true;
                output = new StringBuilder();

                pingShellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, pingCommand));

                checkForTimeout();

            }else{
                if(isPaused){
                    output = new StringBuilder();
                    return;
                }

                // Drops buffered text that contains the command itself, so its text is not parsed
                // as a reply.
                if(output.toString().contains(pingCommand)){
                    output = new StringBuilder();
                }

                // Drops the header line that starts with PING once it is complete.
                if(output.toString().contains("PING") &&
                        output.toString().contains("\n")){
                    output = new StringBuilder();
                }

                // The error texts are checked in this order. Each match marks a response, so the
                // timeout shows nothing, and each hides the chart pane and shows errorView
                // instead.
                if(output.toString().contains("Operation not permitted")){

                    gotAnyResponse = true;

                    output = new StringBuilder();

                    new Handler(Looper.getMainLooper()).post(() -> {
                        if(pane != null){
                            pane.setVisibility(View.GONE);
                        }

                        if(errorView != null){
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText("Could not run 'ping' as the 'bradatia' user on this device.  Try \"sudo apt-get install --reinstall iputils-ping\".");
                        }
                    });

                }else
                if(output.toString().contains("unknown host")){

                    gotAnyResponse = true;

                    // The text is taken and the buffer emptied here, on the shell thread that
                    // appends to it; the posted runnable shows the text taken.
                    String error = output.toString();
                    output = new StringBuilder();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if(pane != null){
                            pane.setVisibility(View.GONE);
                        }

                        if(errorView != null){
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(error);
                        }
                    });
                }else
                if(output.toString().contains("timeout")){

                    gotAnyResponse = true;

                    String error = output.toString();
                    output = new StringBuilder();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if(pane != null){
                            pane.setVisibility(View.GONE);
                        }

                        if(errorView != null){
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(error);
                        }
                    });
                } else{
                    // A result line needs a newline and " ms". Excluding "PING" keeps a header
                    // that arrived in the same chunk out of the parser.
                    if(output.toString().contains("\n") && output.toString().contains(" ms")
                            && !output.toString().contains("PING")){
                        // this is the result of a ping call
                        gotAnyResponse = true;
                        distributePingLine(output.toString().trim());
                        output = new StringBuilder();
                    }
                }
            }
        }
    }

    /**
     * Reuses the chart's first data set when one exists, replacing its values and telling the
     * chart to redraw. Otherwise it builds a styled data set once and installs it.
     */
    private synchronized void updatePingData(List<Entry> vitalValues) {

        if(pingGraphView == null){
            return;
        }

        if (pingGraphView.getData() != null &&
                pingGraphView.getData().getDataSetCount() > 0) {
            ((LineDataSet) pingGraphView.getData().getDataSetByIndex(0)).setValues(vitalValues);
            pingGraphView.getData().notifyDataChanged();
            pingGraphView.notifyDataSetChanged();
            pingGraphView.invalidate();
        } else {

            LineDataSet vitalDataSet = new LineDataSet(vitalValues, "");
            vitalDataSet.setDrawValues(true);
            vitalDataSet.setDrawFilled(true);
            vitalDataSet.setDrawCircles(false);
            vitalDataSet.setDrawHorizontalHighlightIndicator(false);
            vitalDataSet.setFillColor(Color.parseColor("#306c82"));
            vitalDataSet.setLineWidth(2f);
            vitalDataSet.setColor(Color.parseColor("#306c82"));
            vitalDataSet.setFillAlpha(170);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(vitalDataSet);
            LineData lineData = new LineData(dataSets);
            pingGraphView.setData(lineData);
        }
    }

    /**
     * Parses the time from a reply line such as "64 bytes from host: icmp_seq=1 ttl=117 time=12.3
     * ms". The second-to-last space-separated token is "time=12.3", and the text after "=" gives
     * 12.3.
     */
    private void distributePingLine(String line){

        try{

            // A line that does not end in "ms" is dropped without adding a point.
            if(!line.endsWith("ms")){
                // we do not have a full line yet
                return;
            }

            String pingPart = line.split(" ")[line.split(" ").length - 2];

            // A token with no "=" throws ArrayIndexOutOfBoundsException, which the outer catch
            // logs, and no point is added.
            String pingNum = pingPart.split("=")[1];

            Double pingTime = null;

            try{
                // Text that does not parse leaves pingTime null, so the line is skipped without
                // notice.
                pingTime = Double.parseDouble(pingNum);
            }catch(NumberFormatException e){}

            if(pingTime != null){

                pingValues.add(new Entry(pingCount, pingTime.floatValue(), DateTime.now()));
                pingCount++;

                // Keeps the latest 60 points: the 61st add removes the oldest one.
                if(pingValues.size() > 60){
                    pingValues.removeFirst();
                }

                // Passes a copy, made here on the thread that adds the lines, so the chart does
                // not hold the list that later lines modify.
                LinkedList<Entry> copy = new LinkedList<>(pingValues);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            updatePingData(copy);

                            if(pane != null){
                                // The pane shows only once there are at least 3 points; after the
                                // first two replies it stays hidden.
                                pane.setVisibility(copy.size() > 2 ? View.VISIBLE : View.GONE);
                            }

                        }catch(Exception e){
                            Log.e(getClass().getName(), e.toString());
                        }
                    }
                });
            }
        }
        catch(Exception e){
            Log.e(getClass().getName(), e.toString());
        }
    }
}
