/*
 * Keeps three values for each placed widget in one private preferences file, with the widget id in
 * each key. That way widgets never share state, and remove clears exactly one widget. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background, so a read
 * right after a set sees the new value.
 */
package prefs

import android.content.Context

/**
 * What each placed reboot widget keeps, keyed by its widget id: the stored device, whether a reboot
 * is running, and the result waiting to be shown.
 */
object WidgetPreferences {

    private const val FILE = "reboot_widget"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun save(context: Context, appWidgetId: Int, device: String) {
        prefs(context).edit().putString("device_$appWidgetId", device).apply()
    }

    fun getDevice(context: Context, appWidgetId: Int): String? = prefs(context).getString("device_$appWidgetId", null)

    fun isLoading(context: Context, appWidgetId: Int): Boolean = prefs(context).getBoolean("loading_$appWidgetId", false)

    fun setLoading(context: Context, appWidgetId: Int, loading: Boolean) {
        prefs(context).edit().putBoolean("loading_$appWidgetId", loading).apply()
    }

    /** 0 (idle) when nothing was set. */
    fun getStatus(context: Context, appWidgetId: Int): Int = prefs(context).getInt("status_$appWidgetId", 0)

    fun setStatus(context: Context, appWidgetId: Int, status: Int) {
        prefs(context).edit().putInt("status_$appWidgetId", status).apply()
    }

    fun remove(context: Context, appWidgetId: Int) {
        // All three keys go in one edit. Afterwards a read gives a null device, loading false and
        // status 0.
        prefs(context).edit()
            .remove("device_$appWidgetId")
            .remove("loading_$appWidgetId")
            .remove("status_$appWidgetId")
            .apply()
    }
}
