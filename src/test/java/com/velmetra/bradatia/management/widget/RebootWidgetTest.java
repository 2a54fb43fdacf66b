package com.velmetra.bradatia.management.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.ui.widget.RebootWidget;
import com.velmetra.bradatia.management.ui.widget.RebootWidgetConfigureActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import prefs.WidgetPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RebootWidgetTest extends AppTest {

    private static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The host's part of adding a widget: a new widget id, then the widget's configure screen. */
    private static RebootWidgetConfigureActivity addWidget() {
        int id = shadowOf(widgets()).createWidget(RebootWidget.class, R.layout.reboot_widget);
        return open(RebootWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    /** The configure screen's row of the device, or null. */
    private static View row(Activity configure, String name) {
        RecyclerView list = configure.findViewById(R.id.deviceList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.deviceNameView);
            if (name.equals(nameView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String label(int id) {
        return ((TextView) shadowOf(widgets()).getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
    }

    @Test
    public void addingTheWidgetListsFindsAndStoresThePickedDevice() throws Exception {
        signIn();
        RebootWidgetConfigureActivity configure = addWidget();
        int id = configure.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        waitFor(() -> row(configure, "media-server") != null && row(configure, "weather-station") != null);
        configure.findViewById(R.id.confirmButton).performClick();
        assertEquals(configure.getString(R.string.app_widget_select_device_first), ShadowToast.getTextOfLatestToast());

        // The host has a web view (Robolectric reports none unless told).
        shadowOf(configure.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        row(configure, "media-server").performClick();
        Intent checkout = nextStarted(configure);
        assertEquals(WebActivity.class.getName(), checkout.getComponent().getClassName());
        System.out.println("WIDGET checkout " + checkout.getStringExtra("url"));

        type(configure, R.id.searchInput, "PI");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> row(configure, "weather-station") == null && row(configure, "kitchen-pi") != null);
        assertEquals(3, ((RecyclerView) configure.findViewById(R.id.deviceList)).getAdapter().getItemCount());
        row(configure, "kitchen-pi").performClick();
        configure.findViewById(R.id.confirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WIDGET stored " + WidgetPreferences.INSTANCE.getDevice(configure, id));
        assertEquals("Reboot kitchen-pi", label(id));
    }
}
