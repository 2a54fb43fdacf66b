/*
 * Checks the discovery screen over the loopback network set up by LanTest: a scan finds the board,
 * Save stops a running scan, a missing location permission is asked for or explained, Wi-Fi off is
 * reported, and the scanned range follows from address and prefix. openDiscovery signs in, opens
 * the activity, broadcasts a connectivity change and idles the main looper, so the screen has the
 * network state before any assertion. The state helper reads ShellMenuDiscovery's state, which
 * tests wait on to know whether a scan runs or has ended.
 */
package com.velmetra.bradatia.management.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.discovery.WifiStateReceiver;
import com.velmetra.bradatia.management.discovery.utils.NetInfo;
import com.velmetra.bradatia.management.ui.activity.DiscoveryActivity;
import com.velmetra.bradatia.management.ui.activity.HostDetailsActivity;
import com.velmetra.bradatia.management.ui.activity.ManualInstallActivity;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.ui.controls.ExtendedPTRListView;
import com.velmetra.bradatia.management.ui.controls.ShellMenuDiscovery;
import com.velmetra.bradatia.management.utils.PermissionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** LAN discovery from a signed-in start over the loopback "Wi-Fi" of LanTest. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends LanTest {

    /** Opens the screen as Add device does and lets the system tell it the network state. */
    private static DiscoveryActivity openDiscovery() throws Exception {
        signIn("plain@example.com");
        DiscoveryActivity discovery = open(DiscoveryActivity.class, new Intent());
        // The broadcast is queued on the main looper; the idle after it delivers it before
        // returning.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return discovery;
    }

    private static int state(DiscoveryActivity discovery) {
        return ((ShellMenuDiscovery) discovery.findViewById(R.id.shellMenu)).getState();
    }

    /** Taps one of the app's DTPButtons, whose clicks land on the card inside. */
    private static void tap(DiscoveryActivity discovery, int buttonId) {
        discovery.findViewById(buttonId).findViewById(R.id.cardContentView).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aScanOfTheLoopbackSubnetListsTheSshHostWhoseDetailsOpenAndClose() throws Exception {
        // A /30 prefix gives only two host addresses, so the scan is short.
        phoneOnLoopbackWifi(30);
        // Marks WebView as available on the device, ahead of the docs button below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        DiscoveryActivity discovery = openDiscovery();
        assertEquals("lab", text(discovery.getWindow().getDecorView(), R.id.beginScanNetworkInfoView));

        tap(discovery, R.id.startScanningButton);
        // STATE_RELOAD is reached once the scan has ended and the menu offers a rescan.
        waitFor(() -> state(discovery) == ShellMenuDiscovery.STATE_RELOAD);
        Dialog progress = ShadowDialog.getLatestDialog();
        // After a finished scan the progress dialog is hidden and its bar is full.
        assertFalse(progress.isShowing());
        ProgressBar bar = progress.findViewById(R.id.progressBar);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("1 device found", text(progress.getWindow().getDecorView(), R.id.deviceFoundCountView));

        // 127.0.0.2 answers too, but has no SSH: only the board is listed
        ListView list = ((ExtendedPTRListView) discovery.findViewById(R.id.output)).getRefreshableView();
        // The adapter count includes header and footer rows, so those are subtracted to count
        // hosts only.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Builds the first host row straight from the adapter, skipping the headers, rather than
        // from the laid-out list.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("localhost (127.0.0.1)", text(row, R.id.list));

        tap(discovery, R.id.manualInstallButton);
        assertEquals(ManualInstallActivity.class.getName(), nextStarted(discovery).getComponent().getClassName());
        tap(discovery, R.id.docsButton);
        assertEquals(WebActivity.class.getName(), nextStarted(discovery).getComponent().getClassName());

        // The row's install button hands the host to HostDetailsActivity through the intent, which
        // is then opened as is to check the address it carries.
        row.findViewById(R.id.installButton).performClick();
        Intent details = nextStarted(discovery);
        assertEquals(HostDetailsActivity.class.getName(), details.getComponent().getClassName());
        HostDetailsActivity host = open(HostDetailsActivity.class, details);
        assertEquals("IP: 127.0.0.1", ((TextView) host.findViewById(R.id.deviceIpView)).getText().toString());
        host.findViewById(R.id.menuBackButton).performClick();
        // Back finishes the details screen.
        assertTrue(host.isFinishing());
    }

    @Test
    public void saveStopsARunningScanAndShowsWhatWasFound() throws Exception {
        // 254 addresses: long enough a scan to stop
        phoneOnLoopbackWifi(24);
        DiscoveryActivity discovery = openDiscovery();
        tap(discovery, R.id.startScanningButton);
        // STATE_CANCELLABLE holds while the scan runs, so Save below hits a scan in progress.
        waitFor(() -> state(discovery) == ShellMenuDiscovery.STATE_CANCELLABLE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Save ends the scan at once: the assertions after it run without any wait.
        discovery.findViewById(R.id.menuSaveButton).performClick();
        assertFalse(progress.isShowing());
        assertEquals(ShellMenuDiscovery.STATE_RELOAD, state(discovery));
        assertEquals(View.VISIBLE, discovery.findViewById(R.id.outputWrapper).getVisibility());
        // Scanning again is the list's pull or the Retry button then: the menu hides Save
        assertEquals(View.GONE, discovery.findViewById(R.id.menuSaveButton).getVisibility());
    }

    @Test
    public void withoutLocationPermissionTheScreenAsksForIt() throws Exception {
        phoneOnLoopbackWifi(30);
        Application app = RuntimeEnvironment.getApplication();
        // With the permission denied, opening the screen must request it.
        shadowOf(app).denyPermissions(LOCATION);
        DiscoveryActivity discovery = openDiscovery();
        ShadowActivity.PermissionsRequest request = shadowOf(discovery).getLastRequestedPermission();
        // The request code ties the result callback to the location request.
        assertEquals(PermissionHandler.TAG_CODE_PERMISSION_LOCATION, request.requestCode);
        assertEquals(LOCATION, request.requestedPermissions[0]);

        // Once refused for good, the screen explains and sends the user to the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // A second screen is opened so the check runs again with the rationale flag now set.
        DiscoveryActivity again = openDiscovery();
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.sites_gps_perm_manual_content), text(explanation.getWindow().getDecorView(), android.R.id.message));
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(again).getAction());
    }

    @Test
    public void withWifiOffTheScreenSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        // Permission is granted first so Wi-Fi being off is the only thing left for the screen to
        // report.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        DiscoveryActivity discovery = openDiscovery();
        TextView info = discovery.findViewById(R.id.discoveryInfoView);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(discovery.getString(R.string.label_wifi_off), info.getText().toString());
        // The begin-scan view is hidden, so no scan can be started.
        assertEquals(View.GONE, discovery.findViewById(R.id.beginScanView).getVisibility());
    }

    @Test
    public void theScannedRangeIsTheSubnetsHostsFromAddressAndNetmask() throws Exception {
        // A typed null for the callbacks; only the computed addresses are read.
        WifiStateReceiver.WifiStateReceiverCallbacks none = null;
        int[][] prefixFirstLast = {{30, 1, 2}, {29, 1, 6}, {31, 2, 3}};
        for (int[] c : prefixFirstLast) {
            phoneOnLoopbackWifi(c[0]);
            // A new receiver per prefix reads the network as set just before.
            WifiStateReceiver receiver = new WifiStateReceiver(none, RuntimeEnvironment.getApplication());
            assertEquals("127.0.0.2", NetInfo.getIpFromLongUnsigned(receiver.getNetwork_ip()));
            // The prefix is the assertion message, so a failure names its case.
            assertEquals("/" + c[0], "127.0.0." + c[1], NetInfo.getIpFromLongUnsigned(receiver.getNetwork_start()));
            assertEquals("/" + c[0], "127.0.0." + c[2], NetInfo.getIpFromLongUnsigned(receiver.getNetwork_end()));
        }
    }
}
