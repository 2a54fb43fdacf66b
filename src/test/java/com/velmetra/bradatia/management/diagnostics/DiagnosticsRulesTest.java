/*
 * Feeds captured device output straight into the diagnostics handlers and pages, without a relay.
 * host() builds a blank FragmentActivity, and show() adds a page with commitNow so its view exists
 * at once. routed() sets the private routeSet flag and opens port "1", so the next onRouteSet
 * chunks count as command output. idle() runs the main-looper posts in which the handlers update
 * their views, and values() reads the y values of the data sets that carry a given label. The
 * tests cover ping times, CPU load from /proc/stat deltas, meminfo and df rows, per-interface byte
 * deltas, ARP lines, and where command and tool output are cut at the shell's prompt.
 */
package com.velmetra.bradatia.management.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bradatia.shell.core.ShellHandler;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.tools.ToolsPortHandler;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentNetworking;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentSystem;
import com.velmetra.bradatia.management.ui.fragment.PortHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parsing the diagnostics and tools rest on, fed captured device output: the handlers are
 * the pages' own, their route taken as set (the shell's first prompt came), no port opened.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRulesTest extends AppTest {

    private final RESTShellDevice device =
            RESTShellDevice.fromJsonString("{\"serial\": \"00000000a1b2c3d4\"}", RESTShellDevice.class);

    /**
     * These are the two header lines of /proc/net/dev, sent ahead of every snapshot as the kernel
     * prints them.
     */
    private static final String NET_DEV_HEADER = "Inter-|   Receive                            |  Transmit\r\n"
            + " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\r\n";

    private static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Shows the page in the host as the pager does; returns its view. */
    private static View show(FragmentActivity host, Fragment page) {
        // android.R.id.content is the activity's content frame; commitNow attaches the page
        // synchronously, so getView is non-null on return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page.getView();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The handler as after its shell's first prompt on port 1: what comes next is its command's. */
    private static ShellHandler.ShellHandlerListener routed(Object handler) throws Exception {
        // getDeclaredField looks only at the handler's own class, so this works only where that
        // class declares routeSet; the PortHandler subclasses in the last test set it in an
        // initializer instead.
        Field routeSet = handler.getClass().getDeclaredField("routeSet");
        routeSet.setAccessible(true);
        routeSet.set(handler, true);
        ((ShellHandler.ShellHandlerListener) handler).onPortOpened("1");
        return (ShellHandler.ShellHandlerListener) handler;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Float> values(LineData data, String label) {
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            // Data sets with other labels add nothing; several sets with the same label would be
            // joined in index order.
            for (int j = 0; label.equals(set.getLabel()) && j < set.getEntryCount(); j++) {
                values.add(set.getEntryForIndex(j).getY());
            }
        }
        return values;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pingTakesTheTimeOfEachReplyLineAndShowsAnUnknownHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LineChart chart = new LineChart(context);
        View pane = new View(context);
        // The pane starts hidden; the test checks when the handler shows it.
        pane.setVisibility(View.GONE);
        TextView error = new TextView(context);
        PingCommandHandler ping = new PingCommandHandler(context, device, null, chart, pane);
        ping.setErrorView(error);
        ShellHandler.ShellHandlerListener shell = routed(ping);

        shell.onRouteSet(1L, "PING 10.0.0.1 (10.0.0.1) 56(84) bytes of data.\r\n");
        // This reply is cut mid-number ("0.0" then "62 ms"), so the handler must buffer to the
        // line end; the pieces join into 0.062.
        shell.onRouteSet(1L, "64 bytes from 10.0.0.1: icmp_seq=1 ttl=64 time=0.0");
        shell.onRouteSet(1L, "62 ms\r\n");
        shell.onRouteSet(1L, "64 bytes from 10.0.0.1: icmp_seq=2 ttl=64 time=12.5 ms\r\n");
        idle();
        // After two replies the pane is still hidden; it shows only with the third.
        assertEquals(View.GONE, pane.getVisibility());
        shell.onRouteSet(1L, "64 bytes from 10.0.0.1: icmp_seq=3 ttl=64 time=3 ms\r\n");
        idle();
        assertEquals(Arrays.asList(0.062f, 12.5f, 3f), values(chart.getData(), ""));
        assertEquals(View.VISIBLE, pane.getVisibility());

        // An unknown-host line hides the pane and goes to the error view verbatim, with its CRLF.
        shell.onRouteSet(1L, "ping: unknown host nowhere.example\r\n");
        idle();
        assertEquals(View.GONE, pane.getVisibility());
        assertEquals("ping: unknown host nowhere.example\r\n", error.getText().toString());
    }

    @Test
    public void theSystemPageTakesCpuLoadFromStatDeltasAndShowsMeminfoAndDfRows() throws Exception {
        FragmentActivity host = host();
        DiagnosticFragmentSystem system = DiagnosticFragmentSystem.newInstance(host, device, null);
        system.prepareHandlers(host);
        // the CPU port fails before the page's views exist: no crash, and the pane stays hidden
        ShellHandler.ShellHandlerListener cpu = (ShellHandler.ShellHandlerListener) field(system, "cpuCommandHandler");
        // onError arrives before the page's views exist.
        cpu.onError(new Exception("no port"));
        idle();
        View page = show(host, system);
        assertEquals(View.GONE, page.findViewById(R.id.paneCpuChart).getVisibility());

        // busy share of the ticks (user + nice + system against idle) between two dumps, per core
        routed(cpu);
        // The first dump is only a baseline. The aggregate "cpu " line and the intr line are
        // skipped, and ".~." ends a dump.
        cpu.onRouteSet(1L, "cpu  100 0 50 850 0\r\ncpu0 60 0 20 420 0\r\ncpu1 40 0 30 430 0\r\nintr 7 0\r\n.~.\r\n");
        // A line split across two chunks is rejoined: "3" plus "0" gives cpu1's 30.
        cpu.onRouteSet(1L, "cpu0 90 0 30 480 0\r\ncpu1 40 0 3");
        cpu.onRouteSet(1L, "0 530 0\r\n.~.\r\n");
        cpu.onRouteSet(1L, "cpu0 90 0 30 580 0\r\ncpu1 60 10 40 590 0\r\n.~.\r\n");
        idle();
        LineData load = ((LineChart) ((ViewGroup) page.findViewById(R.id.cpuChartHolder)).getChildAt(0)).getData();
        // cpu0's busy ticks go from 80 to 120 (delta 40) and idle from 420 to 480 (delta 60),
        // giving 40/(40+60) = 40%. Between the second and third dumps busy stays at 120 and idle
        // rises by 100, giving 0%.
        assertEquals(Arrays.asList(40f, 0f), values(load, "cpu0"));
        // cpu1's busy stays at 70 with idle up 100, giving 0%. Then busy goes from 70 to 110 and
        // idle from 530 to 590, giving 40/100 = 40%.
        assertEquals(Arrays.asList(0f, 40f), values(load, "cpu1"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.paneCpuChart).getVisibility());
        // a core that shows up later joins the others' lines
        cpu.onRouteSet(1L, "cpu0 90 0 30 680 0\r\ncpu1 60 10 40 690 0\r\ncpu2 10 0 10 80 0\r\n.~.\r\n");
        cpu.onRouteSet(1L, "cpu0 90 0 30 780 0\r\ncpu1 60 10 40 790 0\r\ncpu2 40 0 20 140 0\r\n.~.\r\n");
        idle();
        load = ((LineChart) ((ViewGroup) page.findViewById(R.id.cpuChartHolder)).getChildAt(0)).getData();
        // The dump in which cpu2 first appears adds no point to any line; only the next one does.
        // That gives cpu0 and cpu1 one more 0, and cpu2 40% (busy 20 to 60, idle 80 to 140).
        assertEquals(Arrays.asList(40f, 0f, 0f), values(load, "cpu0"));
        assertEquals(Arrays.asList(0f, 40f, 0f), values(load, "cpu1"));
        assertEquals(Arrays.asList(40f), values(load, "cpu2"));

        // the value before the unit on each of the first three meminfo lines, kB shown as GB
        system.onPortHandlerUpdate((PortHandler) field(system, "portHandlerMeminfo"),
                "MemTotal:        8000000 kB\r\nMemFree:         1500000 kB\r\nMemAvailable:    2000000 kB\r\nBuffers:  1 kB");
        // a row per file system after the header, none of the "none" ones
        system.onPortHandlerUpdate((PortHandler) field(system, "portHandlerDF"),
                "Filesystem      Size  Used Avail Use% Mounted on\r\n/dev/root        29G  6.1G   22G  22% /\r\n"
                        + "none             10M     0   10M   0% /run/x\r\n/dev/mmcblk0p1  253M   51M  202M  20% /boot");
        // The kB value is divided by 1,000,000 and shown with three decimals, so 8000000 becomes
        // 8.000. The Buffers line is ignored.
        idle();
        assertEquals("Total: 8.000 GB", text(page, R.id.memTotalView));
        assertEquals("Free: 1.500 GB", text(page, R.id.memFreeView));
        assertEquals("Available: 2.000 GB", text(page, R.id.memAvailableView));
        ViewGroup disks = page.findViewById(R.id.termOutputDiskUsage);
        // The header and the "none" row are dropped, leaving /dev/root and /dev/mmcblk0p1; the
        // usage text is built from the Used and Size columns.
        assertEquals(2, disks.getChildCount());
        assertEquals("/dev/root", text(disks.getChildAt(0), R.id.diskNameView));
        assertEquals("Used 6.1G of 29G", text(disks.getChildAt(0), R.id.diskUsageView));
        assertEquals("/dev/mmcblk0p1", text(disks.getChildAt(1), R.id.diskNameView));
    }

    @Test
    public void theNetworkingPagePlotsByteDeltasPerInterfaceUpAndSkipsOddArpLines() throws Exception {
        // The activity is built but never set up; it only serves as the context for creating and
        // preparing the page, which is shown in a separate host.
        DeviceDiagnosticActivity screen = Robolectric.buildActivity(DeviceDiagnosticActivity.class).get();
        DiagnosticFragmentNetworking networking = DiagnosticFragmentNetworking.newInstance(screen, device, null);
        networking.prepareHandlers(screen);
        View page = show(host(), networking);

        // The header line is skipped, so eth0 and lo get charts; ifb0 appears in the snapshots but
        // gets none.
        networking.onPortHandlerUpdate((PortHandler) field(networking, "portHandlerIfconfigS"), "Iface\r\neth0\r\nlo");
        idle();
        ShellHandler.ShellHandlerListener packets = routed(field(networking, "packetShellHandlerListener"));
        String[][] snapshots = {{"1000", "500"}, {"1500", "800"}, {"1600", "800"}};
        for (String[] bytes : snapshots) {
            packets.onRouteSet(1L, NET_DEV_HEADER
                    + "  eth0: " + bytes[0] + "  10    0    0    0     0          0         0  " + bytes[1] + "  5    0    0    0     0       0          0\r\n"
                    + "    lo:  300   3    0    0    0     0          0         0   300   3    0    0    0     0       0          0\r\n"
                    + "  ifb0:    0   0    0    0    0     0          0         0     0   0    0    0    0     0       0          0\r\n.~.\r\n");
        }
        idle();
        ViewGroup charts = page.findViewById(R.id.packetChartHolder);
        assertEquals(2, charts.getChildCount());
        LineChart eth0 = (LineChart) charts.getChildAt(0);
        assertEquals("eth0", eth0.getDescription().getText());
        // eth0's sent bytes go 500, 800, 800, giving deltas of 300 and 0. Received bytes go 1000,
        // 1500, 1600, giving 500 and 100. lo's constant 300 gives only zeros.
        assertEquals(Arrays.asList(300f, 0f), values(eth0.getData(), "TX"));
        assertEquals(Arrays.asList(500f, 100f), values(eth0.getData(), "RX"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.paneIfconfig).getVisibility());
        // the axis and the marker give the bytes of a second in bits: 500 bytes are 4 Kbps
        assertEquals("4 Kbps", eth0.getAxisLeft().getValueFormatter().getFormattedValue(500f, eth0.getAxisLeft()));
        // Data set 0 is TX; the marker is refreshed at its first entry and shows both directions
        // at that point, in plain bps (300 and 500 bytes times 8).
        eth0.getMarker().refreshContent(eth0.getData().getDataSetByIndex(0).getEntryForIndex(0), null);
        assertTrue(text(eth0.getMarker(), R.id.tvContent).endsWith("TX: 2400 bps\r\nRX: 4000 bps"));

        networking.onPortHandlerUpdate((PortHandler) field(networking, "portHandlerArp"),
                "? (192.168.1.1) at b8:27:eb:00:00:01 [ether] on wlan0\r\nEntries: 2\tSkipped: 0\tFound: 2\r\n"
                        + "router.lan (192.168.1.254) at <incomplete> on wlan0");
        idle();
        ViewGroup arp = page.findViewById(R.id.termOutputARPTable);
        // The "Entries:" summary line is dropped. Each row takes the address from the parentheses
        // and drops the host name; where "[ether]" stood, a double space is left before "(wlan0)".
        assertEquals(2, arp.getChildCount());
        assertEquals("192.168.1.1 at b8:27:eb:00:00:01  (wlan0)", ((TextView) ((TableRow) arp.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("192.168.1.254 at <incomplete> (wlan0)", ((TextView) ((TableRow) arp.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aCommandEndsAtTheShellsPromptAndAToolStreamsWhatFollowsItsEcho() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> updates = new ArrayList<>();
        PortHandler.PortHandlerListener listener = new PortHandler.PortHandlerListener() {
            @Override
            public void onPortHandlerUpdate(PortHandler handler, String update) {
                updates.add(update.replace("\r", ""));
            }

            @Override
            public void onPortHandlerFail(PortHandler handler) {
                updates.add(null);
            }
        };

        // a page's command: its output lies between the echo and the next "...:...$" line
        PortHandler meminfo = new PortHandler(listener, context, null, device, "cat /proc/meminfo") {{ routeSet = true; }};
        meminfo.onPortOpened("1");
        meminfo.onRouteSet(1L, "cat /proc/meminfo\r\nMemTotal:  949448 kB\r\n");
        meminfo.onRouteSet(1L, "MemFree:   107724 kB\r\n");
        // Nothing is reported until the prompt arrives; the output is then sent as one update
        // without the echo line and without a trailing newline.
        assertTrue(updates.isEmpty());
        meminfo.onRouteSet(1L, "pi@raspberrypi:~ $ ");
        assertEquals(Arrays.asList("MemTotal:  949448 kB\nMemFree:   107724 kB"), updates);
        // the shell's first output, a banner and its prompt, only opens the route (no shell takes
        // the command here)
        PortHandler df = new PortHandler(listener, context, null, device, "df -h") {
            @Override
            public void refresh() {
            }
        };
        df.onPortOpened("1");
        df.onRouteSet(1L, "Linux raspberrypi 6.1.21\r\npi@raspberrypi:~ $ ");
        df.onRouteSet(1L, "df -h\r\nFilesystem  Size\r\n");
        df.onRouteSet(1L, "/dev/root  29G\r\npi@raspberrypi:~ $ ");
        // Index 1 is used because meminfo's update sits at index 0.
        assertEquals("Filesystem  Size\n/dev/root  29G", updates.get(1));

        // a tool's output streams from after its echo (after the first prompt on the first run, at
        // the start later) to the prompt, the lines that came with the prompt included
        updates.clear();
        int[] finished = new int[1];
        ToolsPortHandler trace = new ToolsPortHandler(listener, context, null, device, "") {{ routeSet = true; }};
        // With realtime output on, every chunk after the echo sends the whole text gathered so
        // far, not just the new piece.
        trace.setGetRealtimeOutput(true);
        trace.setToolsPortHandlerListener(handler -> finished[0]++);
        trace.onPortOpened("1");
        trace.setCommand("traceroute 10.0.0.1");
        // The first run's echo comes after a prompt on the same line; with nothing after it yet,
        // the first update is empty.
        trace.onRouteSet(1L, "pi@raspberrypi:~ $ traceroute 10.0.0.1");
        trace.onRouteSet(1L, "\r\ntraceroute to 10.0.0.1 (10.0.0.1), 30 hops max\r\n 1  10.0.0.1  0.4");
        // The prompt line is left out, but the text before it is kept, which joins "0.4" and "12
        // ms" into "0.412 ms". Each prompt fires the finish listener once.
        trace.onRouteSet(1L, "12 ms\r\npi@raspberrypi:~ $ ");
        trace.setCommand("traceroute 10.0.0.2");
        // On later runs the echo starts the chunk, and the update begins with the newline that
        // follows it.
        trace.onRouteSet(1L, "traceroute 10.0.0.2\r\ntraceroute to 10.0.0.2 (10.0.0.2), 30 hops max\r\n");
        trace.onRouteSet(1L, " 1  10.0.0.2  0.3 ms\r\npi@raspberrypi:~ $ ");
        assertEquals(2, finished[0]);
        assertEquals(Arrays.asList("",
                "\ntraceroute to 10.0.0.1 (10.0.0.1), 30 hops max\n 1  10.0.0.1  0.4",
                "\ntraceroute to 10.0.0.1 (10.0.0.1), 30 hops max\n 1  10.0.0.1  0.412 ms\n",
                "\ntraceroute to 10.0.0.2 (10.0.0.2), 30 hops max\n",
                "\ntraceroute to 10.0.0.2 (10.0.0.2), 30 hops max\n 1  10.0.0.2  0.3 ms\n"), updates);
    }
}
