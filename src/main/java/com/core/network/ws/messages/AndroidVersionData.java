/*
 * Holds an app version code and name as strings, read from JSON or filled from the installed
 * package through PackageManager. Versions are compared by the numeric value of the code only.
 * compare returns true when the other version is equal or older, and compareWithCurrentVersion
 * applies that with the installed app as the reference.
 */
package com.core.network.ws.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AndroidVersionData extends AbstractMessage {

    @Expose
    @SerializedName("versionCode")
    String versionCode;

    @Expose
    @SerializedName("versionName")
    String versionName;

    /**
     * A null, empty or non-numeric code yields 0, so "12a" and a missing code both compare as
     * version 0.
     */
    public int getNumericVersion() {
        if (!Strings.isNullOrEmpty(versionCode)) {
            try {
                return Integer.parseInt(versionCode);
            } catch (NumberFormatException e) {
                Log.e(getClass().getName(), "error", e);
            }
        }
        return 0;
    }

    /**
     * Returns null when the package lookup throws. The int versionCode is stored as its decimal
     * string.
     */
    public static AndroidVersionData getCurrentVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        AndroidVersionData versionData = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionData = new AndroidVersionData();
            versionData.setVersionCode(String.valueOf(info.versionCode));
            versionData.setVersionName(info.versionName);
        } catch (Exception e) {
            Log.e(AndroidVersionData.class.getName(), "error", e);
        }
        return versionData;
    }

    /**
     * Answers whether the installed version is at least versionData's; for example, installed 12
     * against a given 10 returns true.
     */
    public static boolean compareWithCurrentVersion(AndroidVersionData versionData, Context context) {
        return getCurrentVersion(context).compare(versionData);
    }

    /**
     * A null argument gives false. Otherwise 10 <= 12 gives true, and equal codes also give true.
     */
    public boolean compare(AndroidVersionData versionData) {
        if (versionData == null) {
            return false;
        }
        return versionData.getNumericVersion() <= this.getNumericVersion();
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
