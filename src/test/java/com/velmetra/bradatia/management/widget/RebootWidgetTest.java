package com.velmetra.bradatia.management.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.ui.widget.RebootWidget;
import com.velmetra.bradatia.management.ui.widget.RebootWidgetConfigureActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import links.DeviceUrlBuilder;
import models.DeviceItem;
import prefs.WidgetPreferences;

/**
 * The tall h1200dp screen leaves room for every device row to be laid out, since row only searches
 * the list's attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RebootWidgetTest extends AppTest {

    private static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The host's part of adding a widget: a new widget id, then the widget's configure screen. */
    private static RebootWidgetConfigureActivity addWidget() {
        // createWidget binds a new widget id to the RebootWidget provider with the given layout;
        // the configure intent carries that id the way a launcher would.
        int id = shadowOf(widgets()).createWidget(RebootWidget.class, R.layout.reboot_widget);
        return open(RebootWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** The configure screen's row of the device, or null. */
    private static View row(Activity configure, String name) {
        RecyclerView list = configure.findViewById(R.id.deviceList);
        // Only children the RecyclerView has currently attached are visited, so a row that is
        // scrolled away or not yet loaded gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.deviceNameView);
            if (name.equals(nameView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String label(int id) {
        // getViewFor gives the view built from the widget's latest RemoteViews, so the label
        // reflects the last update the provider sent.
        return ((TextView) shadowOf(widgets()).getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
    }

    /** Adds a widget for the device through its configure screen; returns the widget id. */
    private static int widgetFor(String name) throws Exception {
        RebootWidgetConfigureActivity configure = addWidget();
        // Rows appear only after the device list arrives from the backend, so the helper polls
        // before clicking.
        waitFor(() -> row(configure, name) != null);
        row(configure, name).performClick();
        configure.findViewById(R.id.confirmButton).performClick();
        // Running queued main-thread work lets the update started by confirming take effect before
        // the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the id from the intent addWidget built; 0 is only the getIntExtra default.
        return configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    private static View widgetView(int id, int viewId) {
        return shadowOf(widgets()).getViewFor(id).findViewById(viewId);
    }

    @Test
    public void aTapRebootsTheDeviceAndShowsTheResultThenTheLabel() throws Exception {
        signIn();
        int kitchen = widgetFor("kitchen-pi");
        int weather = widgetFor("weather-station");
        assertEquals("Reboot kitchen-pi", label(kitchen));
        // The current session is kept so that a different one later proves the device really went
        // offline and came back.
        String session = device("00000000a1b2c3d4").getString("session");
        assertEquals(R.drawable.ic_result_success, tap(kitchen));
        // Back online after going offline: the device has a new session.
        waitFor(() -> device("00000000a1b2c3d4").optBoolean("online") && !session.equals(device("00000000a1b2c3d4").optString("session")));
        // Moves the clock forward 1400 ms; by then the result icon must have given way to the
        // "Reboot ..." label again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.VISIBLE, widgetView(kitchen, R.id.appwidget_text).getVisibility());
        assertEquals(View.GONE, widgetView(kitchen, R.id.resultView).getVisibility());

        // weather-station is offline in the backend. The toast joins the rebooting error, the
        // backend's message and the offline hint with newlines.
        assertEquals(R.drawable.ic_result_fail, tap(weather));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_error_rebooting)
                + "\nweather-station is offline: reboot is not available.\n"
                + RuntimeEnvironment.getApplication().getString(R.string.widget_error_rebooting_offline), ShadowToast.getTextOfLatestToast());

        // Removing the widget: the host's broadcast to the provider.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(RuntimeEnvironment.getApplication(), RebootWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, weather));
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the widget must drop its stored device, so getDevice for that id returns null.
        assertNull(WidgetPreferences.INSTANCE.getDevice(RuntimeEnvironment.getApplication(), weather));
    }

    /** Taps the widget: the host sends its broadcast to RebootWidget. Returns the result icon shown. */
    private static int tap(int id) throws Exception {
        // The click sends the widget's broadcast to RebootWidget, and idling delivers it.
        widgetView(id, R.id.widgetRootView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading view must show right after the broadcast, before the backend answers.
        assertEquals(View.VISIBLE, widgetView(id, R.id.loadingView).getVisibility());
        waitFor(() -> widgetView(id, R.id.resultView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, widgetView(id, R.id.loadingView).getVisibility());
        // getCreatedFromResId gives the drawable's resource id, so the result can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) widgetView(id, R.id.resultView)).getDrawable()).getCreatedFromResId();
    }

    /** The backend's copy of the demo account's device. */
    private static JSONObject device(String serial) {
        try {
            // The first account is the demo account; devices are searched linearly by serial, and
            // null means none matched.
            JSONArray devices = state().getJSONArray("accounts").getJSONObject(0).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("serial").equals(serial)) {
                    return devices.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // JSON errors are rethrown unchecked so the method can be used inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void addingTheWidgetListsFindsAndStoresThePickedDevice() throws Exception {
        signIn();
        RebootWidgetConfigureActivity configure = addWidget();
        int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        waitFor(() -> row(configure, "media-server") != null && row(configure, "weather-station") != null);
        // Confirming before any device is picked must show the select-a-device toast rather than
        // finish.
        configure.findViewById(R.id.confirmButton).performClick();
        assertEquals(configure.getString(R.string.app_widget_select_device_first), ShadowToast.getTextOfLatestToast());

        // The host has a web view (Robolectric reports none unless told).
        shadowOf(configure.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        // Picking media-server does not select it; it starts WebActivity on the checkout URL. The
        // web-view feature is switched on just before.
        row(configure, "media-server").performClick();
        Intent checkout = nextStarted(configure);
        assertEquals(WebActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("https://www.service.example/subscriptions/checkout/", checkout.getStringExtra("url"));

        type(configure, R.id.searchInput, "PI");
        // The 700 ms of clock lets a delayed search run. "PI" drops weather-station and keeps
        // kitchen-pi, leaving 3 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> row(configure, "weather-station") == null && row(configure, "kitchen-pi") != null);
        assertEquals(3, ((RecyclerView) configure.findViewById(R.id.deviceList)).getAdapter().getItemCount());
        row(configure, "kitchen-pi").performClick();
        configure.findViewById(R.id.confirmButton).performClick();
        // Confirming finishes with RESULT_OK and hands the same widget id back to the host.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored preference is the serialized DeviceItem; deserializing it gives kitchen-pi's
        // serial.
        assertEquals("00000000a1b2c3d4", DeviceUrlBuilder.INSTANCE.getSerializer()
                .deserialize(WidgetPreferences.INSTANCE.getDevice(configure, id), DeviceItem.class).getId());
        assertEquals("Reboot kitchen-pi", label(id));
    }

    @Test
    public void cancelLeavesTheWidgetUnplaced() throws Exception {
        signIn();
        RebootWidgetConfigureActivity configure = addWidget();
        configure.findViewById(R.id.cancelButton).performClick();
        // Cancel finishes the screen with RESULT_CANCELED, which under the configure contract
        // leaves the widget unplaced.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
    }
}
