/*
 * Checks that the device list follows live device events. Changes made through the backend's REST
 * calls reach the open list over its events socket, stale or unknown events are ignored, and the
 * socket closes when the activity is destroyed. Whether the socket is open is read from the
 * backend's state, which holds an entry of kind events while it is connected. event builds a frame
 * from JSON so tests can hand events to the activity directly.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradatia.shell.core.messages.DeviceEvent;
import com.core.storage.database.DAO;
import com.core.storage.database.RESTShellDeviceDAO;

import com.velmetra.bradatia.management.ui.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LiveStatusTest extends DevicesTest {

    @Test
    public void changesMadeElsewhereReachTheListThroughTheEventsSocket() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        // The REST calls below are sent only after the socket shows up in the backend's state.
        waitFor(() -> call("GET", "_state", null).contains("\"kind\": \"events\""));

        call("POST", "devices/" + GARAGE + "/reboot/", "{}");
        // A reboot shows first as offline and then as online again, so the two states are waited
        // for in that order.
        waitFor(() -> !online(browser, "garage-pi"));
        waitFor(() -> online(browser, "garage-pi"));

        call("PATCH", "devices/" + KITCHEN + "/", "{\"name\": \"kitchen-display\"}");
        waitFor(() -> row(browser, "kitchen-display") != null);

        call("DELETE", "devices/" + OLD + "/", null);
        waitFor(() -> row(browser, "old-pi") == null);
    }

    @Test
    public void anOfflineOfAnEarlierSessionAndEventsOfUnknownDevicesChangeNothing() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        RESTShellDeviceDAO cache = DAO.getInstance(browser).getRestShellDeviceDAO();
        // An offline for session s1 arriving after the online for s2 belongs to the older session
        // and must leave the cached device online.
        browser.handlerOnEvent(event("online", GARAGE, "s2"));
        browser.handlerOnEvent(event("offline", GARAGE, "s1"));
        assertTrue(cache.getBySerial(GARAGE).getOnline());

        // A serial that is not in the list gets no cache entry from either event.
        browser.handlerOnEvent(event("offline", "00000000ffffffff", "s9"));
        browser.handlerOnEvent(event("online", "00000000ffffffff", "s9"));
        assertNull(cache.getBySerial("00000000ffffffff"));

        // An offline for the current session s2 does take effect.
        browser.handlerOnEvent(event("offline", GARAGE, "s2"));
        waitFor(() -> !online(browser, "garage-pi"));
    }

    @Test
    public void aDestroyedListClosesItsEventsSocket() throws Exception {
        ActivityController<BrowserActivity> list = Robolectric.buildActivity(BrowserActivity.class, signIn()).setup();
        waitFor(() -> call("GET", "_state", null).contains("\"kind\": \"events\""));
        list.pause().stop().destroy();
        // Destroying the activity must remove the events entry from the backend's state.
        waitFor(() -> !call("GET", "_state", null).contains("\"kind\": \"events\""));
    }

    /** A frame as the events socket carries it. */
    static DeviceEvent event(String name, String serial, String session) {
        return (DeviceEvent) DeviceEvent.fromJsonString("{\"event\": \"" + name + "\", \"device\": \"" + serial
                + "\", \"session\": \"" + session + "\"}", DeviceEvent.class);
    }
}
