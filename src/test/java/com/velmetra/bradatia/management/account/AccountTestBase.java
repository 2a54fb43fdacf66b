package com.velmetra.bradatia.management.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.LoginPasswordActivity;
import com.velmetra.bradatia.management.ui.controls.DTPButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A signed-in start for the account jobs and a look at the backend's own state. */
abstract class AccountTestBase extends AppTest {

    /** Signs in as the seed's demo user on the password step, as a user does. */
    static void signIn() throws Exception {
        LoginPasswordActivity step = open(LoginPasswordActivity.class,
                new Intent().putExtra(LoginPasswordActivity.EXTRA_EMAIL, "demo@example.com"));
        type(step, R.id.usernameView, "secret123");
        step.findViewById(R.id.nextButton).performClick();
        nextStarted(step);
    }

    /** Taps the view; the app's DTPButton takes its taps on its inner card. */
    static void tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        (view instanceof DTPButton ? ((DTPButton) view).getCardContentView() : view).performClick();
    }

    static SharedPrefsStorage prefs() {
        return SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Sends a request to the backend as a client holding the token (or none); returns the status. */
    static int status(String method, String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    static JSONObject state() throws Exception {
        try (InputStream in = new URL(backendUrl() + "_state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The backend's account with this address, or null. */
    static JSONObject account(String email) throws Exception {
        JSONArray accounts = state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equals(email)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }
}
