/*
 * End-to-end tests of the diagnostics screen for a device opened from the list into terminal tabs.
 * The screen is started from the menu's intent through an ActivityController kept in a field, so
 * @After can tear it down. Each page is filled from this machine's real output, and the test reads
 * the same sources (/proc files, df, resolv.conf, network interfaces) to compare. Further tests
 * cover the relay ports kept through a rotation and released on close, recreation of the screen,
 * and the subscription screen offered when the device's plan lacks the permission.
 */
package com.velmetra.bradatia.management.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;
import com.velmetra.bradatia.management.ui.activity.SubscribeActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentAdvanced;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentNetworking;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentSystem;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Diagnostics opened from the terminal tabs menu, its pages filled from what the device (this machine) reports. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends DeviceMenuAppTest {

    private ActivityController<DeviceDiagnosticActivity> controller;

    private DeviceDiagnosticActivity openDiagnostics(TerminalTabsActivity tabs) throws Exception {
        controller = Robolectric.buildActivity(DeviceDiagnosticActivity.class,
                fromMenu(tabs, PopupWindowOption.DIAGNOSTIC)).setup();
        return controller.get();
    }

    @After
    public void closeDiagnostics() {
        // The port test destroys the activity itself, so teardown skips an activity that is
        // already destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static View page(DeviceDiagnosticActivity diag, Class<? extends Fragment> type) {
        for (Fragment fragment : diag.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // Returns the first page of that type, or null if none was added, in which case
                // the caller fails on its first findViewById.
                return fragment.getView();
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        // Shell output carries CRLF; stripping the CR lets it match text read by Java with plain
        // newlines.
        return ((TextView) view.findViewById(id)).getText().toString().replace("\r", "");
    }

    @Test
    public void theNetworkingPageShowsPingTrafficAddressesAndArpOfTheDevice() throws Exception {
        DeviceDiagnosticActivity diag = openDiagnostics(openTabs(openFromDeviceList("kitchen-pi")));
        assertEquals(View.GONE, diag.findViewById(R.id.updateInfoView).getVisibility());
        View page = page(diag, DiagnosticFragmentNetworking.class);

        // one chart per interface of `ifconfig -s`; on loopback every byte sent is received, and
        // the relay's traffic with this test runs over it
        ViewGroup charts = page.findViewById(R.id.packetChartHolder);
        LineChart[] lo = new LineChart[1];
        waitFor(() -> {
            for (int i = 0; i < charts.getChildCount(); i++) {
                LineChart chart = (LineChart) charts.getChildAt(i);
                // Data set 1 is RX; at least three entries are awaited so that the comparison
                // covers several deltas.
                if ("lo".equals(chart.getDescription().getText()) && chart.getData() != null
                        && chart.getData().getDataSetByIndex(1).getEntryCount() >= 3) {
                    lo[0] = chart;
                }
            }
            return lo[0] != null;
        });
        for (int i = 0; i < charts.getChildCount(); i++) {
            // Every chart's description must name an interface this machine really has.
            assertNotNull(NetworkInterface.getByName(((LineChart) charts.getChildAt(i)).getDescription().getText()));
        }
        ILineDataSet tx = lo[0].getData().getDataSetByIndex(0);
        ILineDataSet rx = lo[0].getData().getDataSetByIndex(1);
        assertEquals(tx.getEntryCount(), rx.getEntryCount());
        for (int i = 0; i < rx.getEntryCount(); i++) {
            // On loopback every byte sent is also received, so each TX delta must equal the RX
            // delta exactly.
            assertEquals(rx.getEntryForIndex(i).getY(), tx.getEntryForIndex(i).getY(), 0f);
        }
        assertTrue(rx.getYMax() > 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.paneIfconfig).getVisibility());

        // each address shown is one the interface has
        ViewGroup addresses = page.findViewById(R.id.termOutputIPAddresses);
        waitFor(() -> addresses.getChildCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < addresses.getChildCount(); i++) {
            TableRow row = (TableRow) addresses.getChildAt(i);
            String name = ((TextView) row.getChildAt(0)).getText().toString();
            String address = ((TextView) row.getChildAt(1)).getText().toString();
            assertTrue(Collections.list(NetworkInterface.getByName(name).getInetAddresses())
                    .contains(InetAddress.getByName(address)));
            shown.add(name + " " + address);
        }
        assertTrue(shown.contains("lo 127.0.0.1"));

        // the ARP table, one row per entry of the kernel's table
        List<String> arp = Files.readAllLines(Paths.get("/proc/net/arp")).stream().skip(1)
                .map(line -> line.split("\\s+")[0]).collect(Collectors.toList());
        ViewGroup arpTable = page.findViewById(R.id.termOutputARPTable);
        waitFor(() -> arpTable.getChildCount() == arp.size());
        for (int i = 0; i < arp.size(); i++) {
            String row = ((TextView) ((TableRow) arpTable.getChildAt(i)).getChildAt(0)).getText().toString();
            assertTrue(row, row.startsWith(arp.get(i) + " at "));
        }

        // no route out: `ping google.com` gets no reply, so the ping pane stays hidden past its 5 s
        waitForClock(() -> SystemClock.uptimeMillis() > 6000);
        assertEquals(View.GONE, page.findViewById(R.id.panePing).getVisibility());
        assertEquals(null, ((LineChart) ((ViewGroup) page.findViewById(R.id.pingChartHolder)).getChildAt(0)).getData());
    }

    @Test
    public void theSystemPageShowsCpuLoadMemoryAndDisksOfTheDevice() throws Exception {
        DeviceDiagnosticActivity diag = openDiagnostics(openTabs(openFromDeviceList("kitchen-pi")));
        ((ViewPager) diag.findViewById(R.id.pager)).setCurrentItem(1);
        View page = page(diag, DiagnosticFragmentSystem.class);

        // a line per core of /proc/stat, in percent, once the loop gave two deltas
        List<String> cores = Files.readAllLines(Paths.get("/proc/stat")).stream()
                .filter(line -> line.matches("cpu\\d+ .*")).map(line -> line.split(" ")[0]).sorted()
                .collect(Collectors.toList());
        LineChart cpu = (LineChart) ((ViewGroup) page.findViewById(R.id.cpuChartHolder)).getChildAt(0);
        waitFor(() -> cpu.getData() != null && cpu.getData().getDataSetCount() == cores.size()
                && cpu.getData().getDataSetByIndex(0).getEntryCount() >= 2);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < cores.size(); i++) {
            ILineDataSet core = cpu.getData().getDataSetByIndex(i);
            labels.add(core.getLabel());
            // Each core's load is a percentage, so every point must lie between 0 and 100.
            assertTrue(core.getYMin() >= 0 && core.getYMax() <= 100);
        }
        Collections.sort(labels);
        assertEquals(cores, labels);
        assertEquals(View.VISIBLE, page.findViewById(R.id.paneCpuChart).getVisibility());

        // memory from /proc/meminfo (kB shown as GB)
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
        waitFor(() -> page.findViewById(R.id.memTotalView) != null);
        // The first meminfo line is MemTotal in kB, shown with the same formula the page uses; for
        // example 949448 becomes "0.949".
        assertEquals("Total: " + new DecimalFormat("####0.000").format(Double.parseDouble(memTotal) / 1000000) + " GB",
                text(page, R.id.memTotalView));

        // a row per file system of `df -h`
        List<String> disks = Arrays.stream(run("df", "-h").split("\n")).skip(1)
                .filter(line -> !line.startsWith("none")).map(line -> line.split("\\s+")[0])
                .collect(Collectors.toList());
        ViewGroup rows = page.findViewById(R.id.termOutputDiskUsage);
        waitFor(() -> rows.getChildCount() == disks.size());
        for (int i = 0; i < disks.size(); i++) {
            assertEquals(disks.get(i), text(rows.getChildAt(i), R.id.diskNameView));
        }
    }

    @Test
    public void theAdvancedPageShowsTheDevicesInterfacesMountsResolverAndCpus() throws Exception {
        DeviceDiagnosticActivity diag = openDiagnostics(openTabs(openFromDeviceList("kitchen-pi")));
        ((ViewPager) diag.findViewById(R.id.pager)).setCurrentItem(2);
        View page = page(diag, DiagnosticFragmentAdvanced.class);
        // The advanced page's text is read only after its loading view has gone.
        waitFor(() -> page.findViewById(R.id.extraLoadingView).getVisibility() == View.GONE);

        assertTrue(text(page, R.id.termOutputIfconfig).contains("lo: flags="));
        assertTrue(text(page, R.id.termOutputMount).contains(" on / type "));
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                assertTrue(text(page, R.id.termOutputResolver).contains(line));
            }
        }
        String cpus = text(page, R.id.termOutputCpu);
        // The CPU text must list as many "processor" lines as /proc/cpuinfo does.
        assertEquals(Files.readAllLines(Paths.get("/proc/cpuinfo")).stream().filter(l -> l.startsWith("processor")).count(),
                Arrays.stream(cpus.split("\n")).filter(l -> l.startsWith("processor")).count());
    }

    @Test
    public void pagesRefreshWhileShownAndLeaveNoPortOpenAfterRotatingAndClosing() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("garage-pi"));
        // This is the tabs' own port count, taken before diagnostics opens so the twelve new
        // shells can be told apart.
        int tabPorts = openPorts();
        DeviceDiagnosticActivity diag = openDiagnostics(tabs);
        // garage-pi's agent has an upgrade
        assertEquals(View.VISIBLE, diag.findViewById(R.id.updateInfoView).getVisibility());

        ViewGroup addresses = page(diag, DiagnosticFragmentNetworking.class).findViewById(R.id.termOutputIPAddresses);
        waitFor(() -> addresses.getChildCount() > 0);
        View first = addresses.getChildAt(0);
        // the shown page runs `ifconfig` again 5 s on
        waitFor(() -> addresses.getChildAt(0) != first);

        // the three pages' twelve shells stay all there are through a turn of the screen
        waitFor(() -> openPorts() == tabPorts + 12);
        Configuration turned = new Configuration(diag.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The count is checked after 2 s of real time: a turn of the screen must leave exactly the
        // same number of ports open, neither more nor fewer.
        controller.configurationChange(turned);
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(tabPorts + 12, openPorts());

        // Back must finish the activity; only after destroy do all twelve ports close again.
        controller.get().findViewById(R.id.menuBackButton).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> openPorts() == tabPorts);
    }

    @Test
    public void aRecreatedScreenShowsItsPagesFilledAgain() throws Exception {
        openDiagnostics(openTabs(openFromDeviceList("kitchen-pi")));
        // The recreated activity must refill its pages and still hold exactly three fragments,
        // with no duplicates left behind by the old one.
        DeviceDiagnosticActivity again = controller.recreate().get();
        ViewGroup addresses = page(again, DiagnosticFragmentNetworking.class).findViewById(R.id.termOutputIPAddresses);
        waitFor(() -> addresses.getChildCount() > 0
                && again.findViewById(R.id.fragmentHolderWrapper).getVisibility() == View.VISIBLE);
        assertEquals(3, again.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withoutThePlansPermissionTheMenuOffersTheSubscriptionForDiagnosticsAndTools() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("old-pi"));
        // old-pi's plan lacks the permission, so the menu starts SubscribeActivity with feature
        // type 2 for diagnostics and 3 for tools, each with its own prompt title.
        Intent diagnostics = fromMenu(tabs, PopupWindowOption.DIAGNOSTIC);
        assertEquals(SubscribeActivity.class.getName(), diagnostics.getComponent().getClassName());
        assertEquals(2, diagnostics.getIntExtra(SubscribeActivity.EXTRA_FEATURE_TYPE, 0));
        SubscribeActivity subscribe = open(SubscribeActivity.class, diagnostics);
        assertEquals(subscribe.getString(R.string.subs_prompt_title_diagno), text(subscribe.getWindow().getDecorView(), R.id.titleView));

        Intent tools = fromMenu(tabs, PopupWindowOption.TOOLS);
        assertEquals(SubscribeActivity.class.getName(), tools.getComponent().getClassName());
        assertEquals(3, tools.getIntExtra(SubscribeActivity.EXTRA_FEATURE_TYPE, 0));
    }
}
