/*
 * Shared helpers for the device tests. They sign a user in, open the device list, find rows by the
 * name they show, tap views, and read or change the backend's state over HTTP with the signed-in
 * user's token. Row lookups read only the list's attached children, so a device whose row is not
 * laid out reads as absent. The three serials name the demo account's devices that the tests act
 * on.
 */
package com.velmetra.bradatia.management.devices;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.controls.AvailabilityView;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Signs in through the app's password step and reads the device list as the user sees it. */
abstract class DevicesTest extends AppTest {

    /**
     * Serials as the backend lists them; backendDevice matches on these, while rows are found by
     * their shown name.
     */
    static final String KITCHEN = "00000000a1b2c3d4", GARAGE = "00000000deadbeef", OLD = "00000000cafe0001";

    /** Signs in and opens the device list, waiting for its first rows. */
    static BrowserActivity openList(String email) throws Exception {
        return loaded(open(BrowserActivity.class, signIn(email)));
    }

    /** Waits for the list's first rows; the loading skeleton gives way to them a little later. */
    static BrowserActivity loaded(BrowserActivity browser) throws Exception {
        RecyclerView list = browser.findViewById(R.id.deviceRecyclerView);
        // Either rows arrive or the empty view shows, so an account without devices also counts as
        // loaded.
        waitFor(() -> list.getAdapter().getItemCount() > 0
                || browser.findViewById(R.id.noResultView).getVisibility() == View.VISIBLE);
        // Moves the main looper's clock on by one second so posted work can replace the skeleton
        // with rows before callers look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return browser;
    }

    /** The list row showing the device name, or null. */
    static View row(android.app.Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.deviceRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.contentCardView);
            TextView nameView = card.findViewById(R.id.deviceNameView);
            // A hidden card is skipped even when its name matches.
            if (card.getVisibility() == View.VISIBLE && name.equals(nameView.getText().toString())) {
                return card;
            }
        }
        return null;
    }

    static boolean online(android.app.Activity activity, String name) {
        // Throws NullPointerException when no row shows the name, so it can only be used for
        // devices that are listed.
        return ((AvailabilityView) row(activity, name).findViewById(R.id.deviceOnlineView)).isAvailable();
    }

    /** Taps a view as a finger does; a DTPButton takes taps on its inner card. */
    static void tap(View view) {
        // Views with no cardContentView descendant are clicked themselves.
        View card = view.findViewById(R.id.cardContentView);
        (card != null ? card : view).performClick();
    }

    /** A request with the signed-in user's token, as another client of the account would send. */
    static String call(String method, String path, String json) {
        // The token is read from shared preferences at call time, so it is whichever one the last
        // sign-in stored.
        Request.Builder request = new Request.Builder().url(backendUrl() + path).header("Authorization", "Token "
                + SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication()).getAuthToken());
        // A null body is used for GET and DELETE. OkHttp accepts a null body for those methods and
        // rejects it for ones that require a body, such as POST and PATCH, which is why callers
        // pass "{}" there.
        request.method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
        // try-with-resources closes the response even if reading the body fails. An IOException
        // becomes an AssertionError, so callers inside lambdas need not declare it.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The backend's copy of the demo account's device. */
    static JSONObject backendDevice(String serial) {
        try {
            // _state returns the backend's whole state; only the first account's device list is
            // searched for the serial.
            JSONArray devices = new JSONObject(call("GET", "_state", null)).getJSONArray("accounts")
                    .getJSONObject(0).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("serial").equals(serial)) {
                    return devices.getJSONObject(i);
                }
            }
            // null means the backend no longer has the device, as the delete test expects.
            return null;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
