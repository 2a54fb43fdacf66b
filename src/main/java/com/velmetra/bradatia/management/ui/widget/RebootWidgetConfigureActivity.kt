/*
 * Lets the user pick a device for one reboot home-screen widget instance, then stores that choice
 * and returns the widget id to the launcher. onCreate marks the result as cancelled, builds the
 * views and reads the widget id from the launching intent. setupViews wires a timed search box,
 * the device view model's loading and device streams, and the adapter's click handling. Clicking a
 * subscribed device selects it and reveals the confirm button. Confirming serializes the device
 * into WidgetPreferences under the widget id, broadcasts a widget update and finishes with
 * RESULT_OK, while devices without a subscription lead to subscription screens instead.
 */
package com.velmetra.bradatia.management.ui.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import com.velmetra.bradatia.management.R
import com.velmetra.bradatia.management.ui.activity.SubscribeActivity
import com.velmetra.bradatia.management.ui.activity.WebActivity
import databinding.ActivityRebootWidgetConfigureBinding
import devices.Device
import devices.DeviceAdapter
import links.DeviceUrlBuilder
import models.DeviceItem
import prefs.WidgetPreferences
import utils.ViewAnimations
import utils.Snackbars
import viewmodels.DevicesViewModel
import viewmodels.SubscriptionViewModel

class RebootWidgetConfigureActivity : BaseActivity() {

	private lateinit var deviceAdapter: DeviceAdapter
	/**
	 * Starts invalid so that a launch without the id extra is caught in onCreate.
	 */
	private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Holds the one device currently marked isSelected; selectDevice clears the flag on the
     * previous device before replacing it.
     */
    private var selectedDevice: Device? = null
    /**
     * Latest search box text, passed to both loadDevices and Device.sort; it stays null until the
     * user types or presses enter.
     */
    private var searchText: String? = null

    private lateinit var binding: ActivityRebootWidgetConfigureBinding

	// MARK: - Overrides



	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Set first so that leaving the screen any way other than confirming reports cancellation;
		// only onConfirmClicked replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED)
		binding = ActivityRebootWidgetConfigureBinding.inflate(layoutInflater)
		setContentView(binding.root)
		// Views are set up before the id check, so listeners and observers are registered even
		// when the activity finishes right after.
		setupViews()

		val extras = intent.extras
		if (extras != null) {
			appWidgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
			)
		}

		// Invalid ID → cancel the configuration.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish()
	}

	override fun onResume() {
		super.onResume()
        // The search box regains focus each time the screen returns to the foreground.
        binding.searchInput.requestFocus()
    }

    override fun getScreenName(): String = "RebootWidgetConfigureActivity"



    private val devicesViewModel by viewModels<DevicesViewModel> { DevicesViewModel.Factory() }
    private val confirmClickListener = View.OnClickListener { v ->

        onConfirmClicked(v)

    }
    private val subscriptionViewModel by viewModels<SubscriptionViewModel> { SubscriptionViewModel.Factory() }

    /**
     * Sets each item's flag from isSystemDevice and splits items by isPinned before sorting. For
     * example, a pinned system device lands in the pinned list with its flag set to on.
     */
    private fun applyDeviceList(devices: List<DeviceItem>) {
        val nonPinned = ArrayList<DeviceItem>()
        val pinned = ArrayList<DeviceItem>()

        devices.forEach { device ->
            device.flag = if (device.isSystemDevice == true) DeviceItem.States.on else DeviceItem.States.off
            if (device.isPinned == true) pinned.add(device) else nonPinned.add(device)
        }

        // The pinned and non-pinned lists go to Device.sort separately, together with the local
        // override and the current search text; the result is handed to the adapter on the UI
        // thread.
        val sorted = Device.sort(nonPinned, pinned, getLocalOverride(), searchText)
        runOnUiThread {
            deviceAdapter.setDevices(sorted)
        }
    }

    private fun onConfirmClicked(v: View) {
        val device = selectedDevice
		// Without a selection, a toast is shown and the screen stays open, so the widget id is
		// still not configured.
		if (device == null) {
            Toast.makeText(
				this, R.string.app_widget_select_device_first, Toast.LENGTH_SHORT
			).show()
			return
		}
        // The device item is stored as a serialized URL string keyed by this widget's id, so that
        // this widget instance can read it back later.
        val deviceUrl = DeviceUrlBuilder.serializer.serialize(device.item)
        WidgetPreferences.save(this, appWidgetId, deviceUrl)

		// Push an update to all reboot widgets.
        AppWidgetManager.getInstance(this)
        notifyWidgetUpdate()

		// Return RESULT_OK with the appWidgetId so the launcher knows which
		// instance was configured.
		val resultValue = Intent().apply {
			putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
		}
		setResult(Activity.RESULT_OK, resultValue)
		finish()
	}

    /**
     * Finishing here keeps the RESULT_CANCELED result set in onCreate.
     */
    private fun onCancelClicked(v: View?) {
        finish()

    }

    private fun setupViews() {
        deviceAdapter = DeviceAdapter(this)
        binding.deviceList.layoutManager = LinearLayoutManager(this)
        binding.deviceList.adapter = deviceAdapter

        // Hidden until the first device is selected; selectDevice reveals it.
        binding.confirmButton.visibility = View.GONE
        binding.confirmButton.setOnClickListener(confirmClickListener)
        binding.cancelButton.setOnClickListener(
            { view: View? ->
                onCancelClicked(
                    view
                )
            }
        )

        // One 700 ms interval, so onFinish loads devices about 700 ms after start is called.
        val timer: CountDownTimer = object : CountDownTimer(700, 700) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e(javaClass.name, "tick")
            }

            override fun onFinish() {
                Log.e(javaClass.name, "finish")
                // Subscription status and searchText are read when the timer finishes, not when it
                // started, so the load uses the newest text.
                devicesViewModel.loadDevices(subscriptionViewModel.status(), searchText)
            }
        }
        val searchInput: EditText = binding.searchInput
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The text is stored before the timer starts, so onFinish sees it.
                searchText = s.toString()
                timer.start()
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        // Search immediately when the keyboard's enter key is pressed.
        searchInput.setOnEditorActionListener { _: TextView?, actionId: Int?, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_NULL && event != null && event.action == KeyEvent.ACTION_DOWN) {
                searchText = binding.searchInput.text.toString()
                timer.start()
            }
            true
        }


        // Shows the loading view while the view model reports loading.
        devicesViewModel.loading().observe(
            this
        ) { loading: Boolean ->
            binding.loadingView.visibility =
                if (loading) View.VISIBLE else View.GONE
        }

        // Each emitted list is re-flagged, sorted and handed to the adapter through
        // applyDeviceList.
        devicesViewModel.devices().observe(
            this
        ) { devices ->
            applyDeviceList(
                devices
            )
        }

        deviceAdapter.setClickListener(object : DeviceAdapter.DeviceClickListener {
            override fun onDeviceClick(currentDevice: Device) {
                // Order matters: a pending checkout is checked before isSubscribed, so such a
                // device opens the checkout page and is never selected.
                if (currentDevice.isCheckoutPending) {
                    // WebActivity needs WebView support, so without that feature only a snackbar
                    // is shown.
                    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                        Snackbars.show(
                            "No web browser installed",
                            Snackbars.Style.LIGTH,
                            this@RebootWidgetConfigureActivity
                        )

                    } else {
                        val i = Intent(this@RebootWidgetConfigureActivity, WebActivity::class.java)
                        // isTestEnvironment chooses between the staging and production checkout
                        // URLs.
                        if (isTestEnvironment()) {
                            i.putExtra(
                                "url",
                                "https://www.staging.example/subscriptions/checkout/"
                            )
                        } else {
                            i.putExtra(
                                "url",
                                "https://www.service.example/subscriptions/checkout/"
                            )
                        }
                        i.putExtra("pageName", "SubscribeWebView")
                        i.putExtra("trackingKey", "time_subscribe_content")
                        startActivity(i)
                    }
                } else if (currentDevice.isSubscribed) {
                   selectDevice(currentDevice)
                } else {
                    // A device that is neither pending nor subscribed opens SubscribeActivity with
                    // featureType 1 and is not selected.
                    val subscribeActivity =
                        Intent(this@RebootWidgetConfigureActivity, SubscribeActivity::class.java)
                    subscribeActivity.putExtra("featureType", 1)
                    startActivity(subscribeActivity)
                }
            }

            override fun onDeviceLongClick(device: Device) {
            }
        })


    }

    private fun selectDevice(device: Device?) {
        // Null input is ignored. notifyDataSetChanged redraws every row, so both the cleared and
        // the new isSelected state are shown.
        if (device == null) return
        selectedDevice?.isSelected = false
        device.isSelected = true
        selectedDevice = device
        deviceAdapter.notifyDataSetChanged()
        // This check limits the reveal animation to the first selection; later selections only
        // move the highlight.
        if (binding.confirmButton.visibility != View.VISIBLE) {
            binding.confirmButton.visibility = View.VISIBLE
            ViewAnimations.animate(true, binding.confirmButton, 300, null, 0f)
        }
    }

    /** Push an APPWIDGET_UPDATE broadcast targeted at our widget provider. */
    private fun notifyWidgetUpdate() {
        // Explicit intent to RebootWidget that carries every id of that provider, so all of its
        // instances refresh, not only the one being configured.
        val intent = Intent(this, RebootWidget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(application)
                    .getAppWidgetIds(
                        ComponentName(
                            application, RebootWidget::class.java
                        )
                    )
            )
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

}
