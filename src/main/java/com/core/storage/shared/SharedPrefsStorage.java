package com.core.storage.shared;

import android.content.Context;

import com.core.network.ws.restMessages.RESTShellUser;
import com.google.common.base.Strings;

public class SharedPrefsStorage extends SharedPrefsBase {
    public static final String CONFIG_SHOWN_INTRO = "shownIntro";
    public static final String CONFIG_FONT_SIZE = "fontSize";
    public static final String CONFIG_REST_SHELL_USER = "restShellUser";
    public static final String FRESH_DEVICE_ACCESS_COUNT = "deviceAccessCount";

    /**
     * This field hides the base class's _instance. SharedPrefsBase.getInstance and this method
     * hold separate objects over the same default preferences.
     */
    static SharedPrefsStorage _instance;
    public static SharedPrefsStorage getInstance(Context context) {
        if(_instance == null) {
            _instance = new SharedPrefsStorage(context);
        }

        return _instance;
    }

    /**
     * Private, so instances are only made through getInstance.
     */
    private SharedPrefsStorage(Context context) {
        super(context);
    }


    /**
     * Shell terminal font size remembered in shared preferences
     * @param size shell terminal font size
     */
    public void setFontSize(FontSize size) {
        // Stores the enum's sizeValue, not its pixels or ordinal. getFontSize maps it back through
        // FontSize.fromValue.
        this.prefs.edit().putInt(CONFIG_FONT_SIZE, size.getSizeValue()).commit();
    }

    /**
     * Shell Terminal font size remembered in shared preferences
     * @return shell terminal font size
     */
    public FontSize getFontSize() {
        // Falls back to MEDIUM when nothing was saved.
        return FontSize.fromValue(this.prefs.getInt(CONFIG_FONT_SIZE, FontSize.MEDIUM.getSizeValue()) );
    }

    public void setFreshTerminalAccessCount(int count) {
        this.prefs.edit().putInt(FRESH_DEVICE_ACCESS_COUNT, count).commit();
    }

    public int getFreshTerminalAccessCount() {
        // Starts at 0 when no count was ever saved.
        return this.prefs.getInt(FRESH_DEVICE_ACCESS_COUNT, 0);
    }

    /**
     * Remember if user shown introduction screen
     * @param shownIntro boolean value shown introduction screen or not
     */
    public void setShownIntro(boolean shownIntro) {
        this.prefs.edit().putBoolean(CONFIG_SHOWN_INTRO, shownIntro).commit();
    }

    /**
     * Did the user already see introduction screen
     * @return boolean value if the user already seen introduction screen
     */
    public boolean getShownIntro() {
        return this.prefs.getBoolean(CONFIG_SHOWN_INTRO, false);
    }

    /**
     * Rest shell user that is being preserved between app launches
     * @return rest shell user
     */
    public RESTShellUser getRESTShellUser() {
        String json = this.prefs.getString(CONFIG_REST_SHELL_USER, null);

        // A missing or empty string means no user is stored.
        if(Strings.isNullOrEmpty(json)) {
            return null;
        }

        return RESTShellUser.fromJsonString(json, RESTShellUser.class);
    }

    /**
     * Set RESTShell user to be stored in shared preferences
     * @param restShellUser user to store, or null to clear the stored one
     */
    public void setRESTShellUser(RESTShellUser restShellUser) {
        if(restShellUser == null) {
            // In SharedPreferences, putting a null string removes the key.
            this.prefs.edit().putString(CONFIG_REST_SHELL_USER, null).commit();
            return;
        }

        String json = restShellUser.serialize();
        this.prefs.edit().putString(CONFIG_REST_SHELL_USER, json).commit();
    }
}
