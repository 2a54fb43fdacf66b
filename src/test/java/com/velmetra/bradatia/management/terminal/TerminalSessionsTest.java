package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session keeper service, its notifications and the way back to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionsTest extends TerminalAppTest {

    /** The session notification naming the device, or null. */
    static Notification notificationOf(String name) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            if (name.equals(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return shown.getNotification();
            }
        }
        return null;
    }

    /** Opens kitchen-pi, then garage-pi from the device list: two tabs, two sessions. */
    static TerminalTabsActivity twoSessions() throws Exception {
        TerminalTabsActivity tabs = openTabs(TerminalTabsTest.backAndOpen(openTabs(openFromDeviceList("kitchen-pi")), "garage-pi"));
        TermFragment garage = tabs.getFragments().get(1);
        waitForDrawn(tabs, () -> TerminalTabsTest.transcriptOf(garage).matches(SETTLED));
        waitFor(() -> notificationOf("garage-pi") != null);
        return tabs;
    }

    @Test
    public void theKeeperServiceNotifiesEachSessionWithItsTimeAndItsDisconnectClosesTheTab() throws Exception {
        TerminalTabsActivity tabs = twoSessions();
        TerminalSessionKeeperService service = tabs.getSessionService();
        assertEquals(tabs.getString(R.string.service_notification_sessions_running),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification kitchen = notificationOf("kitchen-pi");
        assertEquals(tabs.getString(R.string.app_name) + ": " + tabs.getString(R.string.notif_connected),
                kitchen.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(kitchen.extras.getString(Notification.EXTRA_INFO_TEXT).matches("\\d\\ds"));

        // Disconnect on garage-pi's notification: Android starts the service with the action's intent
        service.onStartCommand(shadowOf(notificationOf("garage-pi").actions[0].actionIntent).getSavedIntent(), 0, 2);
        TerminalTabsTest.waitForPorts(TerminalTabsTest.GARAGE_PI, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notificationOf("garage-pi"));
        // the notification shade closes: the tabs get the focus back
        tabsController.windowFocusChanged(true);
        assertEquals(1, tabs.getFragments().size());
        assertEquals("kitchen-pi", tabs.getFragments().get(0).getDevice().getName());
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 1);
    }

    @Test
    public void backLeavesTheSessionsAliveAndTheirNotificationReopensTheTabs() throws Exception {
        TerminalTabsActivity tabs = twoSessions();
        tabs.onBackPressed();
        Intent back = nextStarted(tabs);
        assertEquals(BrowserActivity.class.getName(), back.getComponent().getClassName());
        // Android brings the device list (a single task) to the front, then ends the tabs above it
        BrowserActivity browser = browserController.pause().stop().newIntent(back).restart().resume().get();
        tabsController.pause().stop().destroy();
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 1);
        TerminalTabsTest.waitForPorts(TerminalTabsTest.GARAGE_PI, 1);
        assertEquals("2", ((TextView) browser.findViewById(R.id.tabsButton)).getText().toString());
        tap(browser, R.id.tabsButton);
        assertEquals(TerminalTabsActivity.class.getName(), nextStarted(browser).getComponent().getClassName());

        TerminalTabsActivity reopened = openTabs(shadowOf(notificationOf("garage-pi").contentIntent).getSavedIntent());
        assertEquals(2, reopened.getFragments().size());
        assertTrue(reopened.getFragments().get(1).isVisible());
        assertEquals("garage-pi", ((TextView) reopened.findViewById(R.id.deviceNameView)).getText().toString());
    }
}
