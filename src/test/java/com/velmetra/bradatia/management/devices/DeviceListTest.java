/*
 * Checks the device list screen end to end against the test backend. It covers the loading
 * skeleton, rows with their description and online state, the local cache of devices and tags, and
 * the two ways a stale list is reloaded: a pull-down and a network callback. It also checks that
 * an account with no devices is redirected to discovery, and the subscription paths for devices
 * over the plan. pullDown feeds a synthetic drag to the refresh layout and then calls its listener
 * directly.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.core.network.ws.restMessages.DeviceTag;
import com.core.storage.database.DAO;
import com.core.storage.database.RESTShellDeviceDAO;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.DiscoveryActivity;
import com.velmetra.bradatia.management.ui.activity.SubscribeActivity;
import com.velmetra.bradatia.management.ui.activity.WebActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DeviceListTest extends DevicesTest {

    /**
     * Pulls the list down. The layout calls its refresh listener when the spinner's settling
     * animation has been drawn, which Robolectric does not draw, so the listener is called then.
     */
    static void pullDown(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Four points at x 200, from y 100 to y 900: a down, two moves and an up, 20 ms apart. The
        // drag is long enough that the assertion below finds the layout refreshing.
        float[] ys = {100, 300, 600, 900};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 200, ys[i], 0));
        }
        assertTrue(layout.isRefreshing());
        // The listener the activity set sits in SwipeRefreshLayout's private field mListener,
        // reached by reflection. If no field has that name, getDeclaredField throws
        // NoSuchFieldException and the test stops there.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void theServedDevicesAreListedAndCachedAndAPullOrTheNetworkComingBackReloadsThem() throws Exception {
        ActivityController<BrowserActivity> start = Robolectric.buildActivity(BrowserActivity.class,
                signIn("demo@example.com")).create();
        // Only create has run so far, so the list is still loading and the skeleton is visible.
        assertEquals(View.VISIBLE, start.get().findViewById(R.id.listShimmer).getVisibility());
        // the loading list takes a null scroll listener without failing
        ((ListView) start.get().findViewById(R.id.loadingListView)).setOnScrollListener(null);
        // The rest of the lifecycle runs only now, after the loading state has been checked.
        BrowserActivity browser = loaded(start.start().postCreate(null).resume().visible().get());
        assertEquals("Kitchen display and sensors",
                ((TextView) row(browser, "kitchen-pi").findViewById(R.id.deviceDescriptionView)).getText().toString());
        assertTrue(online(browser, "kitchen-pi"));
        assertFalse(online(browser, "weather-station"));
        // no dead controls on a row; tapping an offline one flashes why it does not open
        assertFalse(row(browser, "kitchen-pi").findViewById(R.id.contextMenuView).isShown() || row(browser, "kitchen-pi").findViewById(R.id.optionsView).isShown());
        tap(row(browser, "weather-station"));
        // The info text lives in the row's parent view, not in the card that row() returns.
        TextView offlineInfo = ((View) row(browser, "weather-station").getParent()).findViewById(R.id.infoText);
        assertTrue(offlineInfo.isShown() && offlineInfo.getText().toString().equals(browser.getString(R.string.term_device_offline_reconnect)));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.searchView).getVisibility());

        // The served list is also written to the local database: five devices, one of them
        // limited, plus the tags the backend sent.
        RESTShellDeviceDAO cache = DAO.getInstance(browser).getRestShellDeviceDAO();
        assertEquals(5, cache.getAll().size());
        assertTrue(cache.getBySerial("00000000beef0003").isDeviceLimited());
        assertFalse(cache.getBySerial(KITCHEN).isDeviceLimited());
        List<String> tags = new ArrayList<>();
        for (DeviceTag tag : DAO.getInstance(browser).getDeviceTagDAO().getAll()) {
            tags.add(tag.getName());
        }
        assertTrue(tags.containsAll(List.of("lab", "home")));

        // An offline the backend never sent: a reload brings back what the backend knows.
        browser.handlerOnEvent(LiveStatusTest.event("offline", KITCHEN, "missed"));
        waitFor(() -> !online(browser, "kitchen-pi"));
        pullDown(browser.findViewById(R.id.deviceRecyclerViewRefreshLayout));
        waitFor(() -> online(browser, "kitchen-pi"));

        browser.handlerOnEvent(LiveStatusTest.event("offline", KITCHEN, "missed"));
        waitFor(() -> !online(browser, "kitchen-pi"));
        // Every network callback registered with the shadowed ConnectivityManager is told that a
        // network is available, as when connectivity returns; one of them has to trigger the
        // reload.
        ConnectivityManager network = (ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
        waitFor(() -> online(browser, "kitchen-pi"));
    }

    @Test
    public void anAccountWithoutDevicesIsSentToDiscoveryAndReloadAsksTheBackendAgain() throws Exception {
        BrowserActivity browser = openList("plain@example.com");
        Intent discovery = nextStarted(browser);
        assertEquals(DiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
        assertTrue(discovery.getBooleanExtra("autoredirected", false));
        // With no devices, the empty view shows and search is hidden.
        assertEquals(View.VISIBLE, browser.findViewById(R.id.noResultView).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.searchView).getVisibility());

        // The reload asks the backend again; the account still has no devices, so discovery starts
        // once more.
        tap(browser.findViewById(R.id.reloadNoContentButton));
        assertEquals(DiscoveryActivity.class.getName(), nextStarted(browser).getComponent().getClassName());
    }

    @Test
    public void devicesOverThePlanLeadToTheSubscriptionPages() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        shadowOf(browser.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        tap(row(browser, "media-server"));
        Intent subscribe = nextStarted(browser);
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals(1, subscribe.getIntExtra("featureType", 0));

        RecyclerView list = browser.findViewById(R.id.deviceRecyclerView);
        View oversubscribed = null;
        // Keeps the last child whose oversubscribe view is visible. If none is visible it stays
        // null, and the tap below then throws NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.oversubscribeView).getVisibility() == View.VISIBLE) {
                oversubscribed = list.getChildAt(i);
            }
        }
        tap(oversubscribed.findViewById(R.id.subscribeButton));
        Intent checkout = nextStarted(browser);
        assertEquals(WebActivity.class.getName(), checkout.getComponent().getClassName());
        // Only the end of the path is checked, so the assertion does not depend on the backend's
        // host.
        assertTrue(checkout.getStringExtra("url").endsWith("/subscriptions/checkout/"));
    }
}
