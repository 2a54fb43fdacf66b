/*
 * Drives the tools screen reached from a device's terminal tabs menu through Robolectric, and
 * checks that traceroute, DNS lookup and ping run against loopback hosts and show their output.
 * Each test opens the screen with openTools, which blocks until both the DNS and the traceroute
 * handler report their route as set, so runs are only issued once those shells are ready. A test
 * then picks a tool with choose, types a host and presses Go with run, and reads the newest result
 * card through finished. closeTools tears the activity down after every test.
 */
package com.velmetra.bradatia.management.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.ui.activity.ToolsActivity;
import com.velmetra.bradatia.management.ui.controls.ToolPingView;
import com.velmetra.bradatia.management.ui.fragment.PortHandler;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Network tools opened from the terminal tabs menu, run on the device (this machine). */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest extends DeviceMenuAppTest {

    /**
     * Kept so closeTools can pause, stop and destroy the activity; it stays null if openTools
     * never got as far as building it, which closeTools checks.
     */
    private ActivityController<ToolsActivity> controller;

    /** Opens the tools and waits, as the user types a host, for the DNS and traceroute shells. */
    private ToolsActivity openTools() throws Exception {
        controller = Robolectric.buildActivity(ToolsActivity.class,
                fromMenu(openTabs(openFromDeviceList("kitchen-pi")), PopupWindowOption.TOOLS)).setup();
        // routeSet is private on PortHandler, so it is read by reflection; one Field serves both
        // handlers because it is looked up on the class, not on an instance.
        Field routeSet = PortHandler.class.getDeclaredField("routeSet");
        routeSet.setAccessible(true);
        for (String name : new String[] {"portHandlerDNS", "portHandlerTraceroute"}) {
            Field handler = ToolsActivity.class.getDeclaredField(name);
            handler.setAccessible(true);
            // Pulls the handler object out of the activity; getBoolean on it then tells whether
            // that shell has set its route.
            Object shell = handler.get(controller.get());
            waitFor(() -> {
                try {
                    return routeSet.getBoolean(shell);
                } catch (IllegalAccessException e) {
                    // getBoolean declares IllegalAccessException even after setAccessible, so it
                    // is rethrown unchecked to fit the lambda's boolean result.
                    throw new AssertionError(e);
                }
            });
        }
        return controller.get();
    }

    @After
    public void closeTools() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void choose(ToolsActivity tools, String tool) {
        tools.findViewById(R.id.selectToolButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Scans the dialog's list for the item whose text equals tool and clicks it; an unknown
        // name clicks nothing and leaves the current tool, which then shows only as a wrong result
        // title.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (tool.equals(dialog.getListView().getItemAtPosition(i))) {
                // No row view is passed; position and id are both i.
                dialog.getListView().performItemClick(null, i, i);
            }
        }
    }

    private static void run(ToolsActivity tools, String host) {
        ((TextView) tools.findViewById(R.id.inputField)).setText(host);
        tools.findViewById(R.id.goButton).performClick();
    }

    /** Waits for the newest result (shown first) to end, and returns what it shows. */
    private static String finished(ViewGroup results, int count, String title) throws InterruptedException {
        // Results are added on top, so index 0 is the newest; the count ties the wait to this run,
        // and the progress view turning INVISIBLE marks the end of its output. Waiting on
        // visibility alone could match the previous, already finished card.
        waitFor(() -> results.getChildCount() == count
                && results.getChildAt(0).findViewById(R.id.progressView).getVisibility() == View.INVISIBLE);
        View result = results.getChildAt(0);
        assertEquals(title, ((TextView) result.findViewById(R.id.titleView)).getText().toString());
        // Carriage returns are dropped so the patterns below can match plain newline line ends.
        return ((TextView) result.findViewById(R.id.contentView)).getText().toString().replace("\r", "");
    }

    @Test
    public void dnsLookupAndTracerouteStreamTheirOutputUntilThePrompt() throws Exception {
        ToolsActivity tools = openTools();
        ViewGroup results = tools.findViewById(R.id.contentView);
        // an empty host is refused: Go stays off and no run starts (one result below)
        run(tools, "");
        // The counts passed to finished below start at 1, which also confirms the empty host added
        // no card.
        assertFalse(tools.findViewById(R.id.goButton).isEnabled());

        // traceroute is preselected; the second run's echo is no output either
        run(tools, "127.0.0.1");
        assertTrue(finished(results, 1, "Traceroute for 127.0.0.1").matches(
                "\\s*traceroute to 127\\.0\\.0\\.1 \\(127\\.0\\.0\\.1\\).*\n 1  \\S+ \\(127\\.0\\.0\\.1\\) .* ms\\s*"));
        run(tools, "localhost");
        assertTrue(finished(results, 2, "Traceroute for localhost").matches(
                "\\s*traceroute to localhost \\(127\\.0\\.0\\.1\\).*\n 1  \\S+ \\(127\\.0\\.0\\.1\\) .* ms\\s*"));

        choose(tools, "DNS Lookup");
        run(tools, "localhost");
        // (?s) lets .+ span lines, since the lookup output after the Trying line is not fixed.
        assertTrue(finished(results, 3, "DNS lookup for localhost").matches("(?s)\\s*Trying \"localhost\"\n.+"));
    }

    @Test
    public void pingChartsTheReplyTimesAndTellsWhenTheHostIsUnreachable() throws Exception {
        ToolsActivity tools = openTools();
        ViewGroup results = tools.findViewById(R.id.contentView);
        choose(tools, "Ping");
        run(tools, "127.0.0.1");
        ToolPingView local = (ToolPingView) results.getChildAt(0);
        // Waits for at least three points in the chart's first data set; getData is checked for
        // null first since the chart may hold no data yet.
        waitFor(() -> local.getPingGraphView().getData() != null
                && local.getPingGraphView().getData().getDataSetByIndex(0).getEntryCount() >= 3);
        ILineDataSet times = local.getPingGraphView().getData().getDataSetByIndex(0);
        // Loopback reply times must be above 0 and below 1000.
        assertTrue(times.getYMin() > 0 && times.getYMax() < 1000);
        assertEquals(View.VISIBLE, local.getPingChartHolder().getVisibility());

        // no route out: google.com gets no reply within the 5 s
        run(tools, "google.com");
        // The new run's card becomes child 0; the first ping card moves down.
        ToolPingView away = (ToolPingView) results.getChildAt(0);
        // waitForClock lets time run on, which the 5 s reply timeout needs before the error can
        // appear.
        waitForClock(() -> away.getErrorView().getVisibility() == View.VISIBLE);
        assertEquals("Destination host unreachable", away.getErrorView().getText().toString());
        // When the host never answers the chart area is hidden, so no empty graph is shown.
        assertEquals(View.GONE, away.getPingChartHolder().getVisibility());
    }
}
