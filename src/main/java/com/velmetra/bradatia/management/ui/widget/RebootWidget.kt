/*
 * Provides a home-screen widget that reboots a stored device when tapped and shows progress and
 * the result. updateWidget reads the device saved for each widget id in WidgetPreferences, draws
 * the label, loading or result state, and attaches a tap broadcast that carries the widget id and
 * the serialized device. onReceive handles that broadcast: it sets the loading flag and redraws,
 * calls the repository reboot on an IO coroutine, then on the main thread stores success or
 * failure, shows a toast on error, and redraws. A result icon is shown once; the status is then
 * reset and a delayed redraw brings the label back.
 */
package com.velmetra.bradatia.management.ui.widget

import repositories.DeviceRepository
import links.DeviceUrlBuilder
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import com.velmetra.bradatia.management.R
import com.velmetra.bradatia.management.ShellApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.WidgetPreferences
import models.DeviceItem

class RebootWidget : AppWidgetProvider() {
    companion object {

        /**
         * Status codes persisted per widget through WidgetPreferences; only a non-idle value makes
         * updateWidget show the result icon.
         */
        private val STATUS_IDLE = 0
        val STATUS_FAILURE = 1
        val STATUS_SUCCESS = 2

        private val ACTION_REBOOT = "com.velmetra.bradatia.management.ui.widget.reboot"
        private val EXTRA_WIDGET_ID = "com.velmetra.bradatia.management.ui.widget.id"
        private val EXTRA_DEVICE = "com.velmetra.bradatia.management.ui.widget.device"
    }


    /**
     * Returns after only logging when no device is stored for the id; if the stored text
     * deserializes to null, it pushes the bare layout with no click handler.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Construct the RemoteViews object
        val serializedDevice = WidgetPreferences.getDevice(context, appWidgetId)
        if (serializedDevice != null) {

            val device: DeviceItem? = DeviceUrlBuilder.serializer.deserialize(serializedDevice, DeviceItem::class.java)

            val views = RemoteViews(context.getPackageName(), R.layout.reboot_widget)
            if (device != null) {
                views.setTextViewText(R.id.appwidget_text, context.getString(R.string.appwidget_reboot) + " " + device.name)

                //update ui for loading
                val isLoading = WidgetPreferences.isLoading(context, appWidgetId)
                val status = WidgetPreferences.getStatus(context, appWidgetId)
                // Chooses between the spinner and the label from the persisted loading flag; a
                // pending result below overrides this choice.
                if (isLoading) {
                    views.setViewVisibility(R.id.appwidget_text, View.GONE)
                    views.setViewVisibility(R.id.resultView, View.GONE)
                    views.setViewVisibility(R.id.loadingView, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.appwidget_text, View.VISIBLE)
                    views.setViewVisibility(R.id.resultView, View.GONE)
                    views.setViewVisibility(R.id.loadingView, View.GONE)
                }

                // A pending result replaces whatever the loading branch set. Resetting the status
                // to idle here means the redraw posted 1400 ms later falls back to the label, or
                // to the spinner if loading was set again meanwhile. The Handler binds to the
                // calling thread's looper, so this must run on a looper thread, such as the main
                // thread used by both callers.
                if (status != STATUS_IDLE) {
                    views.setViewVisibility(R.id.appwidget_text, View.GONE)
                    views.setViewVisibility(R.id.resultView, View.VISIBLE)
                    views.setViewVisibility(R.id.loadingView, View.GONE)
                    if (status == STATUS_SUCCESS) {
                        views.setImageViewResource(R.id.resultView, R.drawable.ic_result_success)
                    } else {
                        views.setImageViewResource(R.id.resultView, R.drawable.ic_result_fail)
                    }
                    WidgetPreferences.setStatus(context, appWidgetId, STATUS_IDLE)

                    Handler().postDelayed({ updateWidget(context, appWidgetManager, appWidgetId) }, 1400)
                }


                val broadcastIntent = Intent(context, RebootWidget::class.java)
                broadcastIntent.action = ACTION_REBOOT
                broadcastIntent.putExtra(EXTRA_WIDGET_ID, appWidgetId)
                broadcastIntent.putExtra(EXTRA_DEVICE, DeviceUrlBuilder.serializer.serialize(device))
                // Using the widget id as the request code keeps one PendingIntent per widget.
                // Extras do not make intents distinct, so a shared code would reuse another
                // widget's immutable intent and reboot the wrong device.
                val rebootPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, broadcastIntent, PendingIntent.FLAG_IMMUTABLE)
                views.setOnClickPendingIntent(R.id.widgetRootView, rebootPendingIntent)
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } else {
            Log.e("RebootWidget onReceive", "serializedDevice NULL!!")
        }
    }

    /**
     * Drops the stored device, loading flag and status of each removed widget, so later redraws
     * for that id only log.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            WidgetPreferences.remove(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * The super call still routes the standard widget broadcasts to onUpdate and onDeleted; only
     * the custom reboot action is handled here, using the application instance rather than the
     * received context.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        val c = ShellApplication.getInstance()
        val widgetManager = AppWidgetManager.getInstance(context)
        if (intent != null && intent.action != null && intent.action == ACTION_REBOOT) {


            // A missing extra yields INVALID_APPWIDGET_ID, which then reads and writes preferences
            // under that id.
            val appWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            val serializedDevice = intent.getStringExtra(EXTRA_DEVICE)
            val device = DeviceUrlBuilder.serializer.deserialize(serializedDevice, DeviceItem::class.java)

            //save reboot pending state
            WidgetPreferences.setLoading(c, appWidgetId, true)
            updateWidget(c, widgetManager, appWidgetId)
            Log.e("RebootWidget onReceive", "saveLoadingPref -> updateAppWidget")

            // A new scope is made for each tap; the reboot request runs on IO, while preference
            // writes, toasts and redraws return to Main.
            CoroutineScope(Dispatchers.IO).launch {
                val response = DeviceRepository.instance().reboot(device!!.id)
                Log.e("RebootWidget onReceive", "called reboot")
                withContext(Dispatchers.Main) {
                    // Loading is cleared before the status is set so the next redraw shows the
                    // result icon instead of the spinner.
                    WidgetPreferences.setLoading(c, appWidgetId, false)
                    if (response.isSuccessful) {
                        WidgetPreferences.setStatus(c, appWidgetId, STATUS_SUCCESS)
                        Log.e("RebootWidget onReceive", "reboot success")
                    } else {
                        WidgetPreferences.setStatus(c, appWidgetId, STATUS_FAILURE)
                        Log.e("RebootWidget onReceive", "reboot fail")
                        // Builds the toast text: the base message, then the server error text if
                        // it is not empty, then the offline note for HTTP 400. For example, a 400
                        // response whose body holds a message gives three lines.
                        var msg = c.getString(R.string.widget_error_rebooting)
                        val err = response.errorBody()
                        if (err != null && err.errorMessage().length > 0) {
                            msg = msg + "\n" + err.errorMessage()
                        }
                        if (response.code() == 400) {
                            msg = msg + "\n" + c.getString(R.string.widget_error_rebooting_offline)
                        }
                        Toast.makeText(c, msg, Toast.LENGTH_LONG).show()
                    }
                    updateWidget(c, widgetManager, appWidgetId)
                    Log.e("RebootWidget onReceive", "updated app widget")
                }
            }

        }
    }

    /**
     * Redraws each listed widget from its stored state; ids with no stored device are only logged.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
