/*
 * Tests the wormhole settings screen and the manual-install screen. In the wormhole test, flipping
 * the switch must set wormhole_enabled on the backend's device record. The expected link is built
 * from the slug the backend then holds; tapping it must start WebActivity with that url. A second
 * screen, opened from the same stale cached device JSON, must still come up checked, which shows
 * it reads the state again from the device. The install test checks the command built from the
 * backend URL and that tapping it copies it to the clipboard.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.core.storage.database.DAO;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.ManualInstallActivity;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.ui.activity.WormholeSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WormholeAndInstallTest extends DevicesTest {

    /** Opens the wormhole screen as the terminal tabs do, with the device they hold. */
    static WormholeSettingsActivity wormhole(String device) {
        WormholeSettingsActivity wormhole = open(WormholeSettingsActivity.class,
                new Intent().putExtra(WormholeSettingsActivity.EXTRA_DEVICE, device));
        // The WebView feature is declared after the activity is created, so only queries made from
        // this point on see it.
        shadowOf(wormhole.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        return wormhole;
    }

    @Test
    public void theSwitchSetsTheDevicesWormholeWhoseLinkOpensAndTheScreenReadsItFromTheDevice() throws Exception {
        openList("demo@example.com");
        // The device is serialized once, while its wormhole is still off, and reused for both
        // screens.
        String cached = DAO.getInstance(RuntimeEnvironment.getApplication()).getRestShellDeviceDAO().getBySerial(GARAGE).serialize();
        WormholeSettingsActivity wormhole = wormhole(cached);
        // The switch is read only after the progress view hides, meaning the screen's first load
        // has finished.
        waitFor(() -> wormhole.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        Switch toggle = wormhole.findViewById(R.id.switchView);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        waitFor(() -> backendDevice(GARAGE).optBoolean("wormhole_enabled"));
        String url = "https://" + backendDevice(GARAGE).getString("wormhole_slug") + ".provider.example";
        TextView link = wormhole.findViewById(R.id.urlView);
        waitFor(() -> link.getText().toString().equals(url));
        wormhole.findViewById(R.id.urlHolder).performClick();
        Intent web = nextStarted(wormhole);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));

        // This screen gets the same pre-toggle JSON, so its checked switch can only come from
        // fresh device data.
        WormholeSettingsActivity again = wormhole(cached);
        waitFor(((Switch) again.findViewById(R.id.switchView))::isChecked);
        assertEquals(url, ((TextView) again.findViewById(R.id.urlView)).getText().toString());
    }

    @Test
    public void theInstallCommandOfTheProfileIsShownAndCopiedOnTap() throws Exception {
        openList("plain@example.com");
        ManualInstallActivity install = open(ManualInstallActivity.class, new Intent());
        TextView command = install.findViewById(R.id.infoScriptCommandView);
        // backendUrl() is joined to install.py with no separator; the command is shown only once
        // the profile has loaded, hence the wait.
        waitFor(() -> command.getText().toString().equals("curl -sSL " + backendUrl() + "install.py | sudo python3 - e7b3c0a91d5f2468b0c3e9d1"));
        install.findViewById(R.id.scriptWrapper).performClick();
        ClipboardManager clipboard = (ClipboardManager) install.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first clip item must equal the text exactly as shown.
        assertEquals(command.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
