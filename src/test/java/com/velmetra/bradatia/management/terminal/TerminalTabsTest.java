/*
 * Opens tabs on several devices through the device list and checks the results against the
 * backend's /_state report, read from the JSON that state() returns: terminalPorts counts the
 * ports open for a device serial, and relayLinks counts the relay connections. backAndOpen leaves
 * the tabs with Back, ends them as the single-task list would, taps a device card and returns the
 * intent for the next tabs activity, which openTabs then builds. cardHeader and menu reach into
 * the deck of cards and the tabs popup menu. The tests cover switching and closing tabs in the
 * deck, the screens the menu opens, and the features it gates per device.
 */
package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.CloudActivity;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;
import com.velmetra.bradatia.management.ui.activity.RebootAlert;
import com.velmetra.bradatia.management.ui.activity.RenameAlert;
import com.velmetra.bradatia.management.ui.activity.SubscribeActivity;
import com.velmetra.bradatia.management.ui.activity.TagsAlert;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;
import com.velmetra.bradatia.management.ui.activity.ToolsActivity;
import com.velmetra.bradatia.management.ui.activity.WormholeSettingsActivity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Tabs on several devices: the phone's card deck, closing tabs and the tabs menu. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTabsTest extends TerminalAppTest {

    static final String GARAGE_PI = "00000000deadbeef";

    static String transcriptOf(TermFragment tab) {
        // Returns an empty string until the tab has a session, so waits on the settled pattern can
        // poll before the session exists.
        return tab.getCurrentTermSession() == null ? "" : tab.getCurrentTermSession().getTranscriptText();
    }

    /** The terminal ports open on the device, as the backend's /_state shows them. */
    public static int terminalPorts(String serial) {
        try {
            // channels maps each identity to an array of port entries, and each entry whose device
            // field equals the serial counts once; for example, two identities holding one port
            // each for the device give 2.
            JSONObject channels = state().getJSONObject("channels");
            int count = 0;
            for (Iterator<String> identities = channels.keys(); identities.hasNext(); ) {
                JSONArray ports = channels.getJSONArray(identities.next());
                for (int i = 0; i < ports.length(); i++) {
                    count += serial.equals(ports.getJSONObject(i).getString("device")) ? 1 : 0;
                }
            }
            return count;
        } catch (Exception e) {
            // Any JSON or state failure becomes an unchecked exception, so the method can be
            // called inside a waitFor condition.
            throw new IllegalStateException(e);
        }
    }

    static int relayLinks() {
        try {
            // Only entries whose kind is relay count; other kinds in the same array are skipped.
            JSONArray connections = state().getJSONArray("connections");
            int count = 0;
            for (int i = 0; i < connections.length(); i++) {
                count += "relay".equals(connections.getJSONObject(i).getString("kind")) ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void waitForPorts(String serial, int count) throws Exception {
        // Polls until the backend shows exactly count ports for the serial, for example 0 once a
        // tab is closed.
        waitFor(() -> terminalPorts(serial) == count);
    }

    /** Back to the device list, which (a single task) ends the tabs above it; then a device is tapped there. */
    static Intent backAndOpen(TerminalTabsActivity tabs, String name) throws Exception {
        // Uses the shared tabsController, so it fits only the tabs activity that controller built.
        return backAndOpen(tabs, tabsController, name);
    }

    static Intent backAndOpen(Activity tabs, ActivityController<?> controller, String name) throws Exception {
        tabs.onBackPressed();
        // Back must start the device list; the controller then runs the tabs through pause, stop
        // and destroy, as the list's task would end them.
        assertEquals(BrowserActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
        controller.pause().stop().destroy();
        BrowserActivity browser = browserController.get();
        // The card click on the list yields the intent for the next tabs activity, which the
        // caller passes to openTabs.
        deviceCard(browser.findViewById(R.id.deviceRecyclerView), name).performClick();
        return nextStarted(browser);
    }

    /** The deck's card at index: header (icon, title, close) over a thumbnail. */
    static ViewGroup cardHeader(TerminalTabsActivity tabs, int index) {
        // The deck's first child holds the cards, and each card's child 0 is its header; the tests
        // read the header's child 1 as the title and tap child 2 to close.
        ViewGroup cards = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.deckview)).getChildAt(0);
        return (ViewGroup) ((ViewGroup) cards.getChildAt(index)).getChildAt(0);
    }

    @Test
    public void tabsOnSeveralDevicesSwitchInTheDeckAndCloseWithTheirSessions() throws Exception {
        TerminalTabsActivity first = openTabs(openFromDeviceList("kitchen-pi"));
        TerminalTabsActivity tabs = openTabs(backAndOpen(first, "garage-pi"));
        TermFragment kitchen = tabs.getFragments().get(0);
        TermFragment garage = tabs.getFragments().get(1);
        waitForDrawn(tabs, () -> transcriptOf(garage).matches(SETTLED));
        // The newest tab, garage-pi, is in front and kitchen-pi is hidden.
        assertTrue(garage.isVisible());
        assertFalse(kitchen.isVisible());

        tap(tabs, R.id.tabsButton);
        assertEquals("kitchen-pi", ((TextView) cardHeader(tabs, 0).getChildAt(1)).getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) cardHeader(tabs, 0).getBackground()).getColor());
        ((View) cardHeader(tabs, 0).getParent()).performClick();
        // The looper is idled so that any work the card click posted runs before visibility is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(kitchen.isVisible());
        assertFalse(garage.isVisible());
        assertEquals("kitchen-pi", ((TextView) tabs.findViewById(R.id.deviceNameView)).getText().toString());

        tap(tabs, R.id.tabsButton);
        // Closing garage-pi's card drops its fragment and sets the tab count to 1; the backend
        // must then show no port for garage-pi and one for kitchen-pi.
        cardHeader(tabs, 1).getChildAt(2).performClick();
        assertEquals(1, tabs.getFragments().size());
        assertEquals("1", ((TextView) tabs.findViewById(R.id.tabsButton)).getText().toString());
        waitForPorts(GARAGE_PI, 0);
        waitForPorts(KITCHEN_PI, 1);
    }

    /** Opens the tabs menu and taps the option; returns its item, null when the menu lacks it. */
    public static View menu(Activity tabs, PopupWindowOption option) {
        tap(tabs, R.id.tabsSettings);
        View item = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(option);
        // The lookup finds the item tagged with the option itself, and only a found item is
        // clicked, so a missing option opens nothing.
        if (item != null) {
            item.performClick();
        }
        return item;
    }

    @Test
    public void theTabsMenuReachesTheScreensOfTheTabsDevice() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        // Each row holds a menu option, the activity it must start, and the extra whose string
        // must contain kitchen-pi's serial.
        Object[][] screens = {{PopupWindowOption.REBOOT, RebootAlert.class, "rebootUrl"},
                {PopupWindowOption.RENAME, RenameAlert.class, "renameUrl"},
                {PopupWindowOption.TAGS, TagsAlert.class, "serialized_device"},
                {PopupWindowOption.WORMHOLE, WormholeSettingsActivity.class, "device"},
                {PopupWindowOption.DIAGNOSTIC, DeviceDiagnosticActivity.class, "serializedDevice"},
                {PopupWindowOption.TOOLS, ToolsActivity.class, "serializedDevice"},
                {PopupWindowOption.CLOUD, CloudActivity.class, "device"}};
        for (Object[] screen : screens) {
            menu(tabs, (PopupWindowOption) screen[0]);
            Intent next = nextStarted(tabs);
            assertEquals(((Class<?>) screen[1]).getName(), next.getComponent().getClassName());
            assertTrue(next.getStringExtra((String) screen[2]).contains(KITCHEN_PI));
        }

        menu(tabs, PopupWindowOption.CLOSE);
        assertEquals(BrowserActivity.class.getName(), nextStarted(tabs).getComponent().getClassName());
        // Close starts the device list, finishes the tabs and closes the device's terminal port.
        assertTrue(tabs.isFinishing());
        waitForPorts(KITCHEN_PI, 0);
    }

    @Test
    public void theTabsMenuGatesDiagnosticsToolsCloudAndLiveButtons() throws Exception {
        // old-pi: neither diagnostics nor tools are permitted
        TerminalTabsActivity oldPi = openTabs(openFromDeviceList("old-pi"));
        menu(oldPi, PopupWindowOption.DIAGNOSTIC);
        Intent next = nextStarted(oldPi);
        // A feature old-pi is not permitted leads to the subscribe screen, with featureType 2 for
        // diagnostics and 3 for tools.
        assertEquals(SubscribeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("featureType", 0));
        menu(oldPi, PopupWindowOption.TOOLS);
        assertEquals(3, nextStarted(oldPi).getIntExtra("featureType", 0));

        // garage-pi: agent 0.5.1, no live-buttons config
        TerminalTabsActivity tabs = openTabs(backAndOpen(oldPi, "garage-pi"));
        // the tabs' own relay links are left once the live-buttons checks have ended
        waitFor(() -> relayLinks() == 2);
        // On garage-pi, Cloud only shows a toast naming the required agent version and starts no
        // activity, and the menu has no live-buttons item, so menu returns null.
        menu(tabs, PopupWindowOption.CLOUD);
        assertEquals("This feature requires installed agent version of at least 0.5.4",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertNull(menu(tabs, PopupWindowOption.LIVE_BUTTONS));
    }
}
