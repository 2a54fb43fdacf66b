/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that stores a session
 * key, an auth token, a developer flag and a per-API-call token map, each write using a
 * synchronous commit. The auth token is also kept in the static AUTH_TOKEN, which getAuthToken
 * uses when the stored value is null or empty, and clearUserData wipes both. The API-call map is
 * saved as one JSON object string under a single key, so every set reads, changes and rewrites the
 * whole map.
 */
package com.core.storage.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsBase {
    protected SharedPreferences prefs;

    public static final String CONFIG_AUTH_TOKEN = "authToken";
    /**
     * Holds the last token passed to setAuthToken, until clearUserData. getAuthToken falls back to
     * it when the stored token is null or empty.
     */
    public static String AUTH_TOKEN;

    public static final String CONFIG_SESSION_KEY = "sessionKey";
    public static final String CONFIG_DEBUG_DEV_MODE = "devMode";
    public static final String CONFIG_API_CALL_TOKEN_MAP = "apiCallTokenMap";

    static SharedPrefsBase _instance;
    /**
     * Not synchronised; the context passed on the first call decides which preferences are used,
     * and later contexts are ignored.
     */
    public static SharedPrefsBase getInstance(Context context) {
        if(_instance == null) {
            _instance = new SharedPrefsBase(context);
        }

        return _instance;
    }

    protected SharedPrefsBase(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Clear all data from shared preferences
     */
    public void clearUserData() {
        // Resetting AUTH_TOKEN as well stops getAuthToken from still returning the old token
        // through its fallback.
        this.prefs.edit().clear().commit();
        AUTH_TOKEN = null;
    }

    /**
     * Get session key from Shared Preferences
     * @return session key
     */
    public String getSessionKey() {
        // Gives an empty string, not null, when no key has been saved.
        return this.prefs.getString(CONFIG_SESSION_KEY, "");
    }

    /**
     * Save session key in Shared Preferences
     * @param sessionKey - session key to save
     */
    public void setSessionKey(String sessionKey) {
        this.prefs.edit().putString(CONFIG_SESSION_KEY, sessionKey).commit();
    }

    /**
     * REST API authentication token
     * @return authentication token
     */
    public String getAuthToken() {
        String token = prefs.getString(CONFIG_AUTH_TOKEN, null);

        if(Strings.isNullOrEmpty(token) && AUTH_TOKEN != null) {
            token = AUTH_TOKEN;
        }

        return token;
    }

    /**
     * Set authentication token
     */
    public void setAuthToken(String token) {
        AUTH_TOKEN = token;
        prefs.edit().putString(CONFIG_AUTH_TOKEN, token).commit();
    }

    public void setDevMode(boolean devMode) {
        prefs.edit().putBoolean(CONFIG_DEBUG_DEV_MODE, devMode).commit();
    }

    public boolean getDevMode() {
        return prefs.getBoolean(CONFIG_DEBUG_DEV_MODE, false);
    }

    /**
     * A null map removes the key instead of storing an empty object; a JSON error is logged and
     * the entries added before it are still saved.
     */
    private void setHashMap(HashMap<String, String> map, String key) {
        JSONObject jsonObject = new JSONObject();
        if (map == null) {
            prefs.edit().remove(key).commit();
            return;
        }

        try {

            for(Map.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

        } catch (JSONException e) {
            Log.e(getClass().getName(), "error", e);
        }

        prefs.edit().putString(key, jsonObject.toString()).commit();
    }

    private HashMap<String, String> getHashMap(String key) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A missing key gives an empty map; a JSON error is logged and the entries read so far are
        // returned, so callers never get null.
        String hashMapContent = prefs.getString(key, null);

        if(hashMapContent == null) {
            return map;
        }

        try {
            JSONObject jsonObject = new JSONObject(hashMapContent);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String adapterIdKey = String.valueOf(iterator.next());
                String tokenVal = jsonObject.getString(adapterIdKey);
                map.put(adapterIdKey, tokenVal);
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), e.toString());
        }

        return map;
    }

    /**
     * Stored {"a":"1"} followed by setAPICallCacheToken("b", "2") saves {"a":"1","b":"2"}; an
     * existing key has its token replaced.
     */
    public void setAPICallCacheToken(String apiCall, String token) {
        HashMap<String, String> apiToToken = getHashMap(CONFIG_API_CALL_TOKEN_MAP);
        apiToToken.put(apiCall, token);

        setHashMap(apiToToken, CONFIG_API_CALL_TOKEN_MAP);
    }

    public String getAPICallCacheToken(String apiCall) {
        HashMap<String, String> apiToToken = getHashMap(CONFIG_API_CALL_TOKEN_MAP);
        // Gives null when no token has been saved for that call.
        return apiToToken.get(apiCall);
    }
}
