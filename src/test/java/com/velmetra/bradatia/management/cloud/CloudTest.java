/*
 * Tests the cloud screen, which shows a device's files as a tree and tracks uploads from that
 * device. The backend serves the folder stubs/backend/device-files as the device's files, and
 * tests that add files there remove them in finally blocks. openCloud signs in, waits for the
 * device to be cached and opens the screen with that device serialized into its Intent.
 * eventSockets counts the backend's open events connections to show when sockets open and close.
 * row, shown and tapRow find tree and upload rows by their text, and event builds socket frames
 * that are passed straight to the screen's handler.
 */
package com.velmetra.bradatia.management.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradatia.shell.core.messages.DeviceEvent;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.database.DAO;
import com.core.storage.database.RESTShellDeviceDAO;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.CloudActivity;
import com.velmetra.bradatia.management.utils.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The cloud folder of kitchen-pi, whose files are the stand-in's folder stubs/backend/device-files. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppTest {

    static final String KITCHEN = "00000000a1b2c3d4";
    /**
     * The path is relative, so it resolves against the working directory, and files written there
     * become files of the device.
     */
    static final File FILES = new File("stubs/backend/device-files");

    /** Connections of the events kind on the stand-in. */
    static int eventSockets() {
        JSONArray connections;
        try {
            connections = state().getJSONArray("connections");
        } catch (Exception e) {
            // A failed state read is rethrown as an AssertionError, so callers need no throws
            // clause and the failure fails the test.
            throw new AssertionError(e);
        }
        int count = 0;
        for (int i = 0; i < connections.length(); i++) {
            // Only connections whose kind is exactly "events" are counted.
            count += "events".equals(connections.optJSONObject(i).optString("kind")) ? 1 : 0;
        }
        return count;
    }

    /** Signs in, loads the device list and opens the cloud as the tabs menu does, with the cached device. */
    static ActivityController<CloudActivity> openCloud() throws Exception {
        // signIn() returns the Intent the browser is opened with.
        BrowserActivity browser = open(BrowserActivity.class, signIn());
        RESTShellDeviceDAO cache = DAO.getInstance(browser).getRestShellDeviceDAO();
        // The device list loads asynchronously, and the cloud needs the cached device, so the test
        // waits for its serial to appear.
        waitFor(() -> cache.getBySerial(KITCHEN) != null);
        Intent intent = new Intent(browser, CloudActivity.class)
                .putExtra("device", cache.getBySerial(KITCHEN).serialize());
        // The screen is built through a controller rather than open() so callers can drive its
        // later lifecycle, as the socket test does.
        ActivityController<CloudActivity> cloud = Robolectric.buildActivity(CloudActivity.class, intent).setup();
        // the list's events socket and the cloud's own
        waitFor(() -> eventSockets() == 2);
        return cloud;
    }

    /** The shown row with the text under the view, or null. */
    static View row(View view, String text) {
        // A match needs the node_value id, the exact text and a shown view, so rows inside closed
        // folders are not found. The row returned is the text view's parent.
        if (view.getId() == R.id.node_value && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown rows' texts under the view, in order. */
    static List<String> shown(View view, List<String> texts) {
        // The walk is pre-order, so a folder's name comes before its open contents. For example,
        // an open config gives config, sensors.conf, then logs.
        if (view.getId() == R.id.node_value && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** Taps the row as a finger does: the tree takes taps on the node's wrapper. */
    static void tapRow(View view, String text) {
        View target = row(view, text);
        // The search climbs to the first ancestor with a click listener. If no shown row has the
        // text, row returns null and this line fails at once.
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    @Test
    public void theFoldersTreeShowsFoldersOpenAndTheRefreshIconRescans() throws Exception {
        CloudActivity cloud = openCloud().get();
        View tree = cloud.findViewById(R.id.treeViewHolder);
        waitFor(() -> row(tree, "notes.txt") != null);
        // Only the top level is shown at first, because folders start closed.
        assertEquals(List.of("config", "logs", "notes.txt"), shown(tree, new ArrayList<>()));
        tapRow(tree, "config");
        waitFor(() -> row(tree, "sensors.conf") != null);
        // Opening config inserts its file directly under it, before logs.
        assertEquals(List.of("config", "sensors.conf", "logs", "notes.txt"), shown(tree, new ArrayList<>()));

        File added = new File(FILES, "logs/added/today.log");
        try {
            // The folder is created on disk. The finally block deletes the file before its folder
            // because File.delete removes only empty directories.
            added.getParentFile().mkdirs();
            Files.write(added.toPath(), "up\n".getBytes());
            cloud.findViewById(R.id.refreshImage).performClick();
            // a fresh tree of the new scan, folders closed, nothing twice
            waitFor(() -> row(tree, "sensors.conf") == null && row(tree, "logs") != null);
            assertEquals(List.of("config", "logs", "notes.txt"), shown(tree, new ArrayList<>()));
            tapRow(tree, "logs");
            // The new folder appears inside logs and contains the new file, which shows the
            // refresh read the disk again.
            waitFor(() -> row(tree, "added") != null);
            tapRow(tree, "added");
            waitFor(() -> row(tree, "today.log") != null);
        } finally {
            added.delete();
            added.getParentFile().delete();
        }
    }

    @Test
    public void aTappedFileUploadsWithProgressOpensWhenDoneAndIsRemoved() throws Exception {
        File big = new File(FILES, "config/big.bin");
        // 13 chunks of the stand-in's upload, one each 0.2 s
        byte[] bytes = new byte[200000];
        // Setting the last byte makes the file differ from an all-zero buffer of the same length,
        // so the download comparison checks real content.
        bytes[199999] = 7;
        try {
            Files.write(big.toPath(), bytes);
            CloudActivity cloud = openCloud().get();
            View tree = cloud.findViewById(R.id.treeViewHolder);
            View uploads = cloud.findViewById(R.id.uploadScrollContent);
            waitFor(() -> row(tree, "config") != null);
            tapRow(tree, "config");
            waitFor(() -> row(tree, "big.bin") != null);
            tapRow(tree, "big.bin");

            // the row's progress after each task of the main thread, one event's update each
            List<Integer> seen = new ArrayList<>();
            // This hand-run loop has no waitFor to bound it, so a 15-second deadline fails it with
            // "timed out" instead.
            long end = System.currentTimeMillis() + 15000;
            // The loop ends only when the upload row exists and shows its done icon, and until
            // then it records each new progress value.
            for (View upload; (upload = row(uploads, "config/big.bin")) == null
                    || !upload.findViewById(R.id.iconView).isShown(); ) {
                ProgressBar bar = upload == null ? null : upload.findViewById(R.id.progressView);
                // A value is added only when it differs from the last one, so seen holds the
                // distinct steps in order.
                if (bar != null && bar.isShown() && (seen.isEmpty() || seen.get(seen.size() - 1) != bar.getProgress())) {
                    seen.add(bar.getProgress());
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Running one main-thread task at a time lets each event's progress be read before
                // the next event replaces it. When the looper is idle, the loop sleeps briefly so
                // the socket can deliver more.
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(10);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
            // At least two distinct values rising from first to last show the bar moved during the
            // upload rather than jumping straight to done.
            assertTrue(seen.toString(), seen.size() >= 2 && seen.get(0) < seen.get(seen.size() - 1));

            row(uploads, "config/big.bin").performClick();
            Intent view = shadowOf(cloud).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The view Intent's data is an address on the backend, and reading it back must give
            // exactly the bytes written.
            try (InputStream in = new URL(view.getData().toString()).openStream()) {
                assertArrayEquals(bytes, in.readAllBytes());
            }

            row(uploads, "config/big.bin").findViewById(R.id.removeCard).performClick();
            waitFor(() -> row(uploads, "config/big.bin") == null);
            // The backend keeps the removed upload's record and marks it deleted. This path reads
            // the first upload of the first device of the first account.
            JSONArray onStandIn = state().getJSONArray("accounts").getJSONObject(0).getJSONArray("devices")
                    .getJSONObject(0).getJSONArray("uploads");
            assertTrue(onStandIn.getJSONObject(0).getBoolean("deleted"));
        } finally {
            big.delete();
        }
    }

    /** A frame as the events socket carries it. */
    static DeviceEvent event(String json) {
        // Single quotes keep the frames readable inside Java strings and are turned into double
        // quotes before parsing, so no value may itself contain a quote.
        return (DeviceEvent) DeviceEvent.fromJsonString(json.replace('\'', '"'), DeviceEvent.class);
    }

    @Test
    public void uploadRowsFollowTheEventsOfTheirDeviceOnly() throws Exception {
        CloudActivity cloud = openCloud().get();
        View uploads = cloud.findViewById(R.id.uploadScrollContent);
        waitFor(() -> row(cloud.findViewById(R.id.treeViewHolder), "notes.txt") != null);
        // This event carries another device's serial and must leave the upload list untouched,
        // which the next check shows by listing only a.txt.
        cloud.handlerOnEvent(event("{'event': 'upload:update', 'device': '00000000deadbeef', "
                + "'upload': {'id': 'u0', 'path': 'other.txt', 'size': 10, 'progress': 5, 'deleted': false}}"));
        // Progress and done are filled in for each event, and progress is a byte count out of a
        // size of 2048.
        String upload = "{'event': 'upload:update', 'device': '" + KITCHEN + "', 'upload': {'id': 'u1', "
                + "'path': 'a.txt', 'size': 2048, 'progress': %d, 'done': %b, 'deleted': false}}";
        cloud.handlerOnEvent(event(String.format(upload, 512, false)));
        assertEquals(List.of("a.txt"), shown(uploads, new ArrayList<>()));
        // 512 of 2048 bytes shows as 25, so the bar holds a percentage.
        assertEquals(25, ((ProgressBar) row(uploads, "a.txt").findViewById(R.id.progressView)).getProgress());

        cloud.handlerOnEvent(event(String.format(upload, 2048, true)));
        // The finished event updates the same row rather than adding one, and the done icon
        // replaces the progress bar.
        assertEquals(List.of("a.txt"), shown(uploads, new ArrayList<>()));
        assertTrue(row(uploads, "a.txt").findViewById(R.id.iconView).isShown());
        assertFalse(row(uploads, "a.txt").findViewById(R.id.progressView).isShown());

        cloud.handlerOnEvent(event("{'event': 'upload:delete', 'device': '" + KITCHEN + "', 'upload_id': 'u1'}"));
        // upload:delete names the upload by id only, and its row disappears.
        assertEquals(List.of(), shown(uploads, new ArrayList<>()));
    }

    @Test
    public void theCloudIsOfferedFromAgent054On() {
        for (String version : new String[] {"0.5.1", "0.4.9"}) {
            // Agent versions below 0.5.4 are not offered the cloud.
            assertFalse(ViewUtils.checkIfCloudFeatureIsAvailable(device(version)));
        }
        for (String version : new String[] {"0.5.4", "0.6.2", "0.5"}) {
            // A two-part "0.5" is accepted here, alongside 0.5.4 and 0.6.2.
            assertTrue(ViewUtils.checkIfCloudFeatureIsAvailable(device(version)));
        }
    }

    static RESTShellDevice device(String agentVersion) {
        // Only agent_version is set, because the availability check reads nothing else from the
        // device.
        return (RESTShellDevice) RESTShellDevice.fromJsonString("{\"agent_version\": \"" + agentVersion + "\"}",
                RESTShellDevice.class);
    }

    @Test
    public void withoutADeviceTheScreenSaysSoAndCloses() {
        // An empty Intent carries no device extra.
        CloudActivity cloud = open(CloudActivity.class, new Intent());
        assertTrue(cloud.isFinishing());
        assertEquals("No device provided",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void leavingTheScreenClosesItsEventsSocket() throws Exception {
        ActivityController<CloudActivity> controller = openCloud();
        controller.get().findViewById(R.id.menuBackButton).performClick();
        assertTrue(controller.get().isFinishing());
        // The controller is taken through pause, stop and destroy so the screen's teardown runs
        // within the test.
        controller.pause().stop().destroy();
        // One socket remains, the device list's, so only the cloud's own socket has closed.
        waitFor(() -> eventSockets() == 1);
    }
}
