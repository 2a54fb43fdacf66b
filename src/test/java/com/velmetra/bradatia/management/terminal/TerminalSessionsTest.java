/*
 * Drives the terminal tabs against the backend used by TerminalAppTest and checks the session
 * keeper service: its foreground notification, one notification per open session (found by the
 * device name in EXTRA_TEXT), and the Disconnect action and content intent each one carries. The
 * helpers build shared starting states. twoSessions opens kitchen-pi and then garage-pi through
 * the device list, and waits until garage-pi's tab has settled and its notification is posted.
 * shellPid reads the shell's process id so that a reconnect can be told from the old shell, and
 * setOnline swaps the network the ConnectivityManager shadow reports. Checks poll with waitFor or
 * waitForDrawn, and they advance the main looper's clock with idleFor where timers drive the
 * notifications.
 */
package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.bradatia.shell.core.ShellHandler;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.terminal.notifications.NotificationMonitor;
import com.velmetra.bradatia.management.terminal.notifications.SessionNotificationBundle;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;
import com.velmetra.bradatia.management.ui.controls.RateDialog;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The session keeper service, its notifications and the way back to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TerminalSessionsTest extends TerminalAppTest {

    /** The session notification naming the device, or null. */
    static Notification notificationOf(String name) {
        // Scans only the active notifications in the NotificationManager shadow and compares
        // through String.valueOf, so a notification without EXTRA_TEXT compares as "null" rather
        // than throwing; the first match wins.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            if (name.equals(String.valueOf(shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return shown.getNotification();
            }
        }
        // Null means no active notification names the device; the tests use this both to wait for
        // a posting and to check a removal.
        return null;
    }

    /** Opens kitchen-pi, then garage-pi from the device list: two tabs, two sessions. */
    static TerminalTabsActivity twoSessions() throws Exception {
        // The tabs activity is opened twice, first for kitchen-pi and then from the intent
        // backAndOpen returns, so the returned activity holds both tabs: kitchen-pi at index 0 and
        // garage-pi at 1.
        TerminalTabsActivity tabs = openTabs(TerminalTabsTest.backAndOpen(openTabs(openFromDeviceList("kitchen-pi")), "garage-pi"));
        TermFragment garage = tabs.getFragments().get(1);
        waitForDrawn(tabs, () -> TerminalTabsTest.transcriptOf(garage).matches(SETTLED));
        // Waiting for the notification too lets callers take garage-pi's Disconnect action or
        // content intent at once.
        waitFor(() -> notificationOf("garage-pi") != null);
        return tabs;
    }

    @Test
    public void theKeeperServiceNotifiesEachSessionWithItsTimeAndItsDisconnectClosesTheTab() throws Exception {
        TerminalTabsActivity tabs = twoSessions();
        TerminalSessionKeeperService service = tabs.getSessionService();
        assertEquals(tabs.getString(R.string.service_notification_sessions_running),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // One simulated second gives the notification a time to show, such as 01s, which the
        // two-digit pattern below requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification kitchen = notificationOf("kitchen-pi");
        assertEquals(tabs.getString(R.string.app_name) + ": " + tabs.getString(R.string.notif_connected),
                kitchen.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(kitchen.extras.getString(Notification.EXTRA_INFO_TEXT).matches("\\d\\ds"));

        // Disconnect on garage-pi's notification: Android starts the service with the action's intent
        service.onStartCommand(shadowOf(notificationOf("garage-pi").actions[0].actionIntent).getSavedIntent(), 0, 2);
        // The backend's port count for garage-pi dropping to zero shows that the action closed the
        // session itself and not only its notification; the two idle seconds then let the
        // notification be removed.
        TerminalTabsTest.waitForPorts(TerminalTabsTest.GARAGE_PI, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notificationOf("garage-pi"));
        // the notification shade closes: the tabs get the focus back
        tabsController.windowFocusChanged(true);
        // The tab count is read after the focus event; kitchen-pi keeps its tab and its one open
        // port.
        assertEquals(1, tabs.getFragments().size());
        assertEquals("kitchen-pi", tabs.getFragments().get(0).getDevice().getName());
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 1);
    }

    @Test
    public void afterTheLastSessionIsDisconnectedFromItsNotificationTheNextDeviceGetsTheServiceAndKeepsItsTab() throws Exception {
        // as on Android, an unbind reports no disconnect to the connection
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        waitFor(() -> notificationOf("kitchen-pi") != null);
        // Disconnects the only session from its notification; because of the flag set above, this
        // gives the connection no onServiceDisconnected call.
        tabs.getSessionService().onStartCommand(shadowOf(notificationOf("kitchen-pi").actions[0].actionIntent).getSavedIntent(), 0, 2);
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 0);

        // the list starts the service again for the next device it opens
        BrowserActivity browser = browserController.get();
        // Drains every service start queued so far, so the assertNotNull below can only see a
        // start caused by the garage-pi card's click.
        while (shadowOf(browser).getNextStartedService() != null) {
        }
        deviceCard(browser.findViewById(R.id.deviceRecyclerView), "garage-pi").performClick();
        assertNotNull(shadowOf(browser).getNextStartedService());
        // The intent the card click started is handed to the running tabs through newIntent below,
        // not used to build a new activity.
        Intent garage = nextStarted(browser);

        // the tabs take the device's tab and keep it as the focus goes and comes back
        tabsController.pause().newIntent(garage).resume().windowFocusChanged(true)
                .windowFocusChanged(false).windowFocusChanged(true);
        // Losing and regaining the focus must neither finish the tabs nor drop garage-pi's tab,
        // the only one left.
        assertFalse(tabs.isFinishing());
        assertEquals(1, tabs.getFragments().size());
        // The fragment's device can be set later than the fragment exists, hence the wait before
        // its name is read.
        waitFor(() -> tabs.getFragments().get(0).getDevice() != null);
        assertEquals("garage-pi", tabs.getFragments().get(0).getDevice().getName());
    }

    @Test
    public void backLeavesTheSessionsAliveAndTheirNotificationReopensTheTabs() throws Exception {
        TerminalTabsActivity tabs = twoSessions();
        tabs.onBackPressed();
        Intent back = nextStarted(tabs);
        // Back starts the device list instead of only finishing the tabs.
        assertEquals(BrowserActivity.class.getName(), back.getComponent().getClassName());
        // Android brings the device list (a single task) to the front, then ends the tabs above it
        BrowserActivity browser = browserController.pause().stop().newIntent(back).restart().resume().get();
        tabsController.pause().stop().destroy();
        // Both ports still open after the tabs are destroyed shows that the sessions outlive the
        // activity.
        TerminalTabsTest.waitForPorts(KITCHEN_PI, 1);
        TerminalTabsTest.waitForPorts(TerminalTabsTest.GARAGE_PI, 1);
        // The list's tabs button shows the count of live sessions, here the two opened by
        // twoSessions.
        assertEquals("2", ((TextView) browser.findViewById(R.id.tabsButton)).getText().toString());
        tap(browser, R.id.tabsButton);
        assertEquals(TerminalTabsActivity.class.getName(), nextStarted(browser).getComponent().getClassName());

        // Garage-pi's content intent reopens the tabs with both sessions, and with garage-pi's tab
        // at index 1 in front.
        TerminalTabsActivity reopened = openTabs(shadowOf(notificationOf("garage-pi").contentIntent).getSavedIntent());
        assertEquals(2, reopened.getFragments().size());
        assertTrue(reopened.getFragments().get(1).isVisible());
        assertEquals("garage-pi", ((TextView) reopened.findViewById(R.id.deviceNameView)).getText().toString());
    }

    /** The shell's process id, as the shell itself tells it. */
    static String shellPid(TerminalTabsActivity tabs) throws Exception {
        typeLine(tabs, "echo pid=$$");
        // The pid line must be followed directly by a prompt at the transcript's end, so a pid
        // printed by an earlier echo, with output after it, cannot match.
        Pattern pid = Pattern.compile("(?s).*\npid=(\\d+)\n\\S+\\$ $");
        waitForDrawn(tabs, () -> pid.matcher(transcript(tabs)).matches());
        Matcher found = pid.matcher(transcript(tabs));
        // The result is ignored because the wait above already proved the match; matches must
        // still run on this new matcher before group can be read.
        found.matches();
        return found.group(1);
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the detailed and the coarse state follow the flag, on a Wi-Fi type with the network
        // marked available; callers send the CONNECTIVITY_ACTION broadcast themselves after this.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void aLostConnectionOffersReconnectAndComingBackOnlineReconnectsByItself() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        View tab = tabs.getFragments().get(0).getView();
        TextView info = tab.findViewById(R.id.infoTextView);
        String firstShell = shellPid(tabs);

        // the device's end of the session goes away
        typeLine(tabs, "exit");
        // The shell exiting on the device puts the disconnected message in the tab's info view;
        // two idle seconds then let the notification be removed.
        waitForDrawn(tabs, () -> info.isShown() && info.getText().toString().equals(tabs.getString(R.string.term_disconnected_from_device)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notificationOf("kitchen-pi"));
        tap(tabs, R.id.infoViewReconnectButton);
        // Splitting on each "$ clear" line counts the connections made: the first connection and
        // this reconnect give two such lines and so three pieces, and the offline case below
        // expects a third line and four pieces.
        waitForDrawn(tabs, () -> !info.isShown() && transcript(tabs).split("\\$ clear\n").length == 3);
        // A different pid shows that a new shell started and the old one did not resume.
        assertNotEquals(firstShell, shellPid(tabs));
        waitFor(() -> notificationOf("kitchen-pi") != null);

        // the reconnected shell ends: its notification goes with it
        typeLine(tabs, "exit");
        waitForDrawn(tabs, () -> info.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(notificationOf("kitchen-pi"));

        // offline: the device is told offline; back online, a countdown, then a new connection
        setOnline(false);
        tabs.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> info.getText().toString().equals(tabs.getString(R.string.term_device_offline_reconnect)));
        setOnline(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds after coming back online the info view shows the countdown text; six more
        // seconds end it and connect again.
        assertTrue(info.getText().toString().startsWith(tabs.getString(R.string.term_device_offline_reconnecting_countdown)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitForDrawn(tabs, () -> !info.isShown() && transcript(tabs).split("\\$ clear\n").length == 4);
    }

    @Test
    public void theNotificationMonitorTicksInOneLoopAndStopsOnDisconnect() throws Exception {
        // The service is built directly and the monitor is wired by hand to a kitchen-pi
        // connection, so only NotificationMonitor's own timers post notifications.
        TerminalSessionKeeperService service = Robolectric.buildService(TerminalSessionKeeperService.class).create().get();
        ShellConnection connection = new ShellConnection();
        connection.setShellHandler(new ShellHandler(service, KITCHEN_PI, null));
        RESTShellDevice device = new RESTShellDevice();
        device.setName("kitchen-pi");
        connection.setDevice(device);
        // A one-element array lets the anonymous subclass count calls, since a captured local must
        // be effectively final.
        int[] ticks = {0};
        SessionNotificationBundle bundle = new SessionNotificationBundle(connection, null, 2) {
            @Override
            public void setNotification(Notification notification) {
                ticks[0]++;
                super.setNotification(notification);
            }
        };
        NotificationMonitor monitor = new NotificationMonitor(bundle, service);
        monitor.startMonitoring();
        monitor.onPortOpened("1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The test expects exactly three setNotification calls in the 2.5 seconds after the port
        // opens; a second running tick loop would raise the count.
        assertEquals(3, ticks[0]);
        assertNotNull(notificationOf("kitchen-pi"));

        // After a disconnect and three seconds the notification is gone, yet a later port opening
        // posts it again, so the monitor stays usable after a disconnect.
        monitor.onDisconnected(-1, "Connection lost");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(notificationOf("kitchen-pi"));
        monitor.onPortOpened("2");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(notificationOf("kitchen-pi"));
    }

    @Test
    public void theRatePromptComesOnTheThirdTerminalOpening() throws Exception {
        // The first two openings, kitchen-pi and then garage-pi, must not bring the rate dialog.
        TerminalTabsActivity second = openTabs(TerminalTabsTest.backAndOpen(openTabs(openFromDeviceList("kitchen-pi")), "garage-pi"));
        waitForDrawn(second, () -> TerminalTabsTest.transcriptOf(second.getFragments().get(1)).matches(SETTLED));
        assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);
        TerminalTabsActivity third = openTabs(TerminalTabsTest.backAndOpen(second, "old-pi"));
        waitForDrawn(third, () -> TerminalTabsTest.transcriptOf(third.getFragments().get(2)).matches(SETTLED));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog && ShadowDialog.getLatestDialog().isShowing());
        // The stored count of fresh terminal openings is 3 after old-pi, the opening that shows
        // the prompt.
        assertEquals(3, SharedPrefsStorage.getInstance(third).getFreshTerminalAccessCount());
    }
}
