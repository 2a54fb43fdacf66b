/*
 * Runs the tablet layout, forced by the sw720dp qualifier, with devices opened into it. It checks
 * the strip's order, switching tabs by tapping, and that the menu acts on the shown tab. It also
 * checks that ending the last session from its notification leaves a later device's tab in place.
 * openTabletTabs builds the activity by hand and keeps its controller, so later steps can send new
 * intents to the same instance.
 */
package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.terminal.ui.TermView;
import com.velmetra.bradatia.management.ui.activity.DeleteAlert;
import com.velmetra.bradatia.management.ui.activity.TabletTerminalTabsActivity;
import com.velmetra.bradatia.management.ui.controls.DTPTabElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The tablet's tabs: a tab strip over the terminals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp")
public class TabletTabsTest extends TerminalAppTest {

    /**
     * Holds the last tablet tabs controller built; a second openTabletTabs call replaces it.
     */
    private static ActivityController<TabletTerminalTabsActivity> controller;

    /** As openTabs, for the tablet's tabs activity; waits for every tab's prompt. */
    private static TabletTerminalTabsActivity openTabletTabs(Intent intent) throws Exception {
        // Fails early if the device list did not route to the tablet activity.
        assertEquals(TabletTerminalTabsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(TabletTerminalTabsActivity.class, intent).create();
        // Idles between create and start, the same order openTabs uses for the session service.
        shadowOf(Looper.getMainLooper()).idle();
        TabletTerminalTabsActivity tabs = controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        waitForDrawn(tabs, () -> {
            for (TermFragment tab : tabs.getFragments()) {
                if (!TerminalTabsTest.transcriptOf(tab).matches(SETTLED)) {
                    return false;
                }
            }
            // An empty tab list must not count as settled.
            return !tabs.getFragments().isEmpty();
        });
        return tabs;
    }

    private static void waitForDrawn(TabletTerminalTabsActivity tabs, BooleanSupplier condition) throws Exception {
        waitFor(() -> {
            for (TermFragment tab : tabs.getFragments()) {
                TermView view = tab.getEmulator();
                if (view != null && view.isShown()) {
                    // Draws each shown terminal into a throwaway bitmap of its size; hidden tabs
                    // are skipped.
                    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            return condition.getAsBoolean();
        });
    }

    /** The tab strip's tabs, left to right. */
    private static List<DTPTabElement> strip(View view) {
        List<DTPTabElement> tabs = new ArrayList<>();
        // Walks the views depth-first, so tabs come out in child order.
        if (view instanceof DTPTabElement) {
            tabs.add((DTPTabElement) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tabs.addAll(strip(((ViewGroup) view).getChildAt(i)));
            }
        }
        return tabs;
    }

    private static String name(DTPTabElement tab) {
        return ((TextView) tab.findViewById(R.id.deviceNameView)).getText().toString();
    }

    @Test
    public void theTabStripSwitchesTabsAndTheMenuClosesTheTabOfItsDevice() throws Exception {
        TabletTerminalTabsActivity first = openTabletTabs(openFromDeviceList("kitchen-pi"));
        // The intent for garage-pi comes from backAndOpen, given the first screen and its
        // controller.
        TabletTerminalTabsActivity tabs = openTabletTabs(TerminalTabsTest.backAndOpen(first, controller, "garage-pi"));
        View stripView = tabs.findViewById(R.id.tabsContainer);
        assertEquals("kitchen-pi", name(strip(stripView).get(0)));
        assertEquals("garage-pi", name(strip(stripView).get(1)));
        TermFragment kitchen = tabs.getFragments().get(0);
        TermFragment garage = tabs.getFragments().get(1);
        // The newest device's tab is the one shown.
        assertTrue(garage.isVisible());

        ((ViewGroup) strip(stripView).get(0)).getChildAt(0).performClick();
        // Idles so the switch is applied before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kitchen.isVisible());
        assertFalse(garage.isVisible());
        // With kitchen-pi shown, the delete menu names kitchen-pi, not the last opened device.
        TerminalTabsTest.menu(tabs, PopupWindowOption.DELETE);
        Intent delete = nextStarted(tabs);
        assertEquals(DeleteAlert.class.getName(), delete.getComponent().getClassName());
        assertEquals("kitchen-pi", delete.getStringExtra("deviceName"));

        TerminalTabsTest.menu(tabs, PopupWindowOption.CLOSE);
        // The close is complete once kitchen-pi has no ports left.
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 0);
        assertEquals(1, strip(stripView).size());
        ((ViewGroup) strip(stripView).get(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(garage.isVisible());
        // Shown again after the other tab closed, garage-pi is also not inactive.
        assertFalse(garage.isInactive());
    }

    @Test
    public void afterTheLastSessionIsDisconnectedFromItsNotificationTheNextDevicesTabStays() throws Exception {
        TabletTerminalTabsActivity tabs = openTabletTabs(openFromDeviceList("kitchen-pi"));
        waitFor(() -> TerminalSessionsTest.notificationOf("kitchen-pi") != null);
        // Delivers the notification's first action intent to the session service by hand, with
        // flags 0 and start id 2; the ports dropping to 0 show that it disconnected kitchen-pi.
        tabs.getSessionService().onStartCommand(shadowOf(TerminalSessionsTest.notificationOf("kitchen-pi")
                .actions[0].actionIntent).getSavedIntent(), 0, 2);
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 0);

        // A new intent for garage-pi goes to the same activity, followed by a focus loss and
        // regain.
        controller.pause().newIntent(new Intent(tabs, TabletTerminalTabsActivity.class)
                        .putExtra(TabletTerminalTabsActivity.EXTRA_DEVICE_SERIAL, TerminalTabsTest.GARAGE_PI))
                .resume().windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true);
        assertFalse(tabs.isFinishing());
        // The activity stays open with just garage-pi's tab.
        assertEquals(1, tabs.getFragments().size());
        assertEquals(1, strip(tabs.findViewById(R.id.tabsContainer)).size());
    }
}
