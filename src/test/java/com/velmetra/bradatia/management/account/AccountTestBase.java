/*
 * Helpers for the account tests. prefs() opens the shared-preferences store of the Robolectric
 * application, which is the store the screens use. status() sends a raw HTTP request to the
 * backend with or without a token. account() looks a user up in the state the backend reports.
 * backendUrl() and state() come from AppTest, so these helpers need that backend to be running.
 */
package com.velmetra.bradatia.management.account;

import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.AppTest;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A signed-in start for the account jobs and a look at the backend's own state. */
abstract class AccountTestBase extends AppTest {

    static SharedPrefsStorage prefs() {
        return SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Sends a request to the backend as a client holding the token (or none); returns the status. */
    static int status(String method, String path, String token) throws Exception {
        // The path is appended to backendUrl() as given, so callers pass paths such as "profile/"
        // with no leading slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        // HttpURLConnection reports 4xx answers such as 401 as a code rather than throwing, so a
        // refused token comes back as a number.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    /** The backend's account with this address, or null. */
    static JSONObject account(String email) throws Exception {
        // The state is fetched again on each call, and the first account whose email matches
        // exactly, case included, is returned.
        JSONArray accounts = state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equals(email)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }
}
