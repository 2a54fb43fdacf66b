/*
 * Puts the Robolectric phone on a shadow Wi-Fi network and gives the LAN tests their waits.
 * phoneOnLoopbackWifi sets the address, SSID, netmask, location permission and GPS provider, while
 * until and started poll through the inherited waitFor with a longer limit.
 */
package com.velmetra.bradatia.management.lan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velmetra.bradatia.management.AppTest;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The LAN jobs' start: the phone on a loopback "Wi-Fi" as 127.0.0.2, the board of
 * stubs/lan/start-board.sh (SSH on 127.0.0.1:22 only) the one host there with SSH open.
 */
public abstract class LanTest extends AppTest {

    static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /** The phone's part: on the Wi-Fi "lab" as 127.0.0.2/prefix, location allowed and on. */
    static void phoneOnLoopbackWifi(int prefix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setSSID("lab");
        DhcpInfo dhcp = new DhcpInfo();
        // Keeps the top prefix bits set: prefix 24 shifts 0xFFFFFFFF left 8 to 0xFFFFFFFF00, whose
        // low 32 bits cast to 0xFFFFFF00; prefix 32 gives -1 and prefix 0 gives 0.
        dhcp.netmask = (int) (0xFFFFFFFFL << (32 - prefix));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** As waitFor, with the time an SSH login and install take. */
    static void until(BooleanSupplier condition) throws Exception {
        waitFor(condition, 30000);
    }

    static Intent started(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands each intent out only once, so the lambda keeps what it took
        // in a one-slot array, which a lambda may write to.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
