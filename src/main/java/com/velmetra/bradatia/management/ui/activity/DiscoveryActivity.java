package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blurbehind.BlurBehind;
import com.core.common.SpannablePart;
import com.core.common.ViewUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.discovery.AbstractDiscovery;
import com.velmetra.bradatia.management.discovery.DefaultDiscovery;
import com.velmetra.bradatia.management.discovery.ScanPortTask;
import com.velmetra.bradatia.management.discovery.WifiStateReceiver;
import com.velmetra.bradatia.management.discovery.utils.Db;
import com.velmetra.bradatia.management.discovery.utils.HostBean;
import com.velmetra.bradatia.management.discovery.utils.NetInfo;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.adapter.HostBaseAdapter;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.ui.controls.ExtendedPTRListView;
import com.velmetra.bradatia.management.ui.controls.ShellMenuDiscovery;
import com.velmetra.bradatia.management.utils.PermissionHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the listener for the menu, port scans, host discovery, pull-to-refresh, list item clicks
 * and Wi-Fi state changes, so all scan state changes arrive on this one class.
 */
public class DiscoveryActivity extends AbstractRoboActivity implements ShellMenuDiscovery.ShellMenuDiscoveryListener, ScanPortTask.AsyncPortscanListener, AbstractDiscovery.DiscoveryListener, SwipeRefreshLayout.OnRefreshListener, HostBaseAdapter.HostBaseAdapterListener, WifiStateReceiver.WifiStateReceiverCallbacks {

	public static final String PKG = "ActivityMain";
	public static final String EXTRA_AUTOREDIRECTED = "autoredirected";
	public SharedPreferences prefs = null;

	public static final int REQUEST_FIND = 2;
	public static final int RESULT_MANUAL = 7;
	private static final String TAG = "DiscoveryActivity";

	private static final String PAGE_NAME = "LANDiscovery";

	boolean extraAutoRedirected;
	private PermissionHandler permissionHandler = new PermissionHandler();

	private ScrollView beginScanScrollView;

	private DTPButton startScanningButton;
	private DTPTextView listNoResultSmileyView;
	private DTPTextView listNoResultManualInstall;
	private DTPButton listNoResultRescan;
	private DTPButton retryScanButtonNoDevice;
	private TextView scanDeviceCountView;
	private TextView manualInstallNoDevice;
	private TextView manualPromptInfoView;
	private TextView manualPromptScanView;
	private TextView beginScanNetworkInfoView;
	private Dialog scanningProgressDialog;
	private ProgressBar scanProgressBar;

	private View beginScanScrollViewContent;
	private View beginScanContentView;
	private View outputWrapper;
	private View listNoResult;
	private View discoveryInfoView;
	private View beginScanView;
	private View footerView;
	private DTPButton docsButton;
	private View emptyView;

	private HostBaseAdapter adapter;

	private ShellMenuDiscovery shellMenu;

	private ExtendedPTRListView list;
	private WifiStateReceiver receiver ;

	private AbstractDiscovery mDiscoveryTask = null;


	/**
	 * Only valid after onCreate, because the receiver is created there.
	 */
	public NetInfo getNet() {
		return receiver.getNet();
	}

	boolean isActive ;

	@Override
	protected void onBeforeCreate() {
		super.onBeforeCreate();
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// The flag is read before super.onCreate, and prepareViews uses it to decide whether the
		// menu shows its toggle.
		if(getIntent()!=null && getIntent().getExtras()!=null) {
			extraAutoRedirected = getIntent().getExtras().getBoolean(EXTRA_AUTOREDIRECTED, false);
		}
		super.onCreate(savedInstanceState);
		receiver = new WifiStateReceiver( this,this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onBeforeSetContentView() {
		super.onBeforeSetContentView();

		if ( getSupportActionBar() != null ){
			getSupportActionBar().hide();
		}
	}
	
	@Override
	protected void prepareViews() {
		emptyView                    = findViewById(R.id.list_empty);
		listNoResultSmileyView       = findViewById(R.id.listNoResultSmileyView);
		listNoResultSmileyView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));
		DTPButton manualInstallButton = findViewById(R.id.manualInstallButton);
		manualInstallButton.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setText(getString(R.string.devices_manual_install)).setTextSizeDP(14);
		manualInstallButton.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		manualInstallButton.setOnClickListener(v -> actionManualInstall());

		listNoResultRescan           = findViewById(R.id.listNoResultRescan);
		listNoResultRescan.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setText(getString(R.string.scan_no_results_retry)).setTextSizeDP(14);
		listNoResultRescan.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		listNoResultRescan.setOnClickListener(v -> actionStartScan());

		listNoResultManualInstall    = findViewById(R.id.listNoResultManualInstall);
		listNoResultManualInstall.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		ViewUtils.linkifyView(true, listNoResultManualInstall,
				new SpannablePart(
						listNoResultManualInstall.getCurrentTextColor(),
						getString(R.string.devices_manual_install),
						() -> actionManualInstall()));
		retryScanButtonNoDevice      = findViewById(R.id.retryScanButtonNoDevice);
		manualInstallNoDevice        = findViewById(R.id.manualInstallNoDevice);
		manualPromptInfoView         = findViewById(R.id.manualPromptInfoView);
		manualPromptScanView         = findViewById(R.id.manualPromptScanView);
		docsButton                   = findViewById(R.id.docsButton);
		beginScanContentView         = findViewById(R.id.beginScanContentView);
		beginScanScrollView          = findViewById(R.id.beginScanScrollView);
		beginScanScrollViewContent = findViewById(R.id.beginScanScrollViewContent);
		listNoResult                 = findViewById(R.id.listNoResult);
		SpannablePart manualInstallSpannable = new SpannablePart(
				ContextCompat.getColor(this, R.color.manual_install_link),
				getString(R.string.devices_manual_install),
				() -> actionManualInstall());

		ViewUtils.linkifyView(true, manualInstallNoDevice, manualInstallSpannable);
		ViewUtils.linkifyView(true, manualPromptInfoView, manualInstallSpannable);
		ViewUtils.linkifyView(true, manualPromptScanView, manualInstallSpannable);

		retryScanButtonNoDevice.setOnClickListener(v -> actionStartScan());
		retryScanButtonNoDevice.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setText(getString(R.string.dtp_retry_scan)).setTextSizeDP(14);
		retryScanButtonNoDevice.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		manualPromptScanView.setOnClickListener(v -> actionManualInstall());

		shellMenu = findViewById(R.id.shellMenu);
		// Only allow click for return home in menu if activity has been called explicitly
		shellMenu.setHasToggle(!extraAutoRedirected);
		shellMenu.setListener(this);
		// Menu state 1 is the initial state, 2 is set while discovery runs and 3 once results are
		// shown; menuOnSavePressed acts on 2 and 3.
		shellMenu.setState(ShellMenuDiscovery.STATE_HIDDEN);

		footerView  = findViewById(R.id.footerView);
		outputWrapper = findViewById(R.id.outputWrapper);

		adapter = new HostBaseAdapter(this, this);

		list = findViewById(R.id.output);
		list.setAdapter(adapter);
		list.setEmptyView(emptyView);
		outputWrapper.setVisibility(View.INVISIBLE);

		list.setOnRefreshListener(hostRefreshView -> actionStartScan());

		docsButton.setColorVariant(DTPButton.ButtonColorVariant.YELLOW).setText("").setTextSizeDP(16)
				.setText(getString(R.string.dtp_view_docs_btn));
		docsButton.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		docsButton.setOnClickListener(v -> actionDocs());
		// Slide-in animation for list items
		SwingBottomInAnimationAdapter swingAdapter = new SwingBottomInAnimationAdapter(adapter);
		swingAdapter.setInitialDelayMillis(300);
		swingAdapter.setAbsListView(list.getRefreshableView());

		discoveryInfoView     				= findViewById(R.id.discoveryInfoView);
		beginScanView         				= findViewById(R.id.beginScanView);
		startScanningButton   				= findViewById(R.id.startScanningButton);

		startScanningButton.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setTextSizeDP(15).setText(getString(R.string.dtp_scan_for_devices));
		startScanningButton.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		startScanningButton.setOnClickListener(v -> actionStartScan());
		beginScanNetworkInfoView            = findViewById(R.id.beginScanNetworkInfoView);


		// Measured up front so measured heights exist when the posted alignment check reads them.
		beginScanScrollView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		beginScanContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		updateScanContentAlignment();
		// Without location permission the Wi-Fi details can't be read, so a rationale dialog or a
		// permission request is shown here.
		if(!permissionHandler.canUseGps(this)) {
			if (permissionHandler.shouldShowRationale(this))
				permissionHandler.displayManualPermissionDialog(this, (dialog, which) -> {});
			else
				permissionHandler.request(this);
		}
	}

	/**
	 * Checks if content view is larger than currently available container. If so, aligns it to the top.
	 */
	private void updateScanContentAlignment() {
		// Posted so the heights are compared after the current layout pass rather than during view
		// setup.
		beginScanScrollView.post(() -> {
			int scrollViewContentHeight = beginScanScrollViewContent.getMeasuredHeight();
			int scrollViewHeight = beginScanScrollView.getMeasuredHeight();
			FrameLayout.LayoutParams scrollViewParams = (FrameLayout.LayoutParams) beginScanScrollViewContent.getLayoutParams();
			if(scrollViewContentHeight > scrollViewHeight) {
				// Align top
				scrollViewParams.gravity = Gravity.TOP;
			}else{
				// Align center
				scrollViewParams.gravity = Gravity.CENTER;
			}
			beginScanScrollViewContent.setLayoutParams(scrollViewParams);
		});
	}

	/**
	 * The scan itself starts in CreateServicesDb.onPostExecute, after the databases have been
	 * prepared.
	 */
	private void actionStartScan() {
		outputWrapper.setVisibility(View.INVISIBLE);
		new CreateServicesDb(this).execute();
		beginScanView.setVisibility(View.GONE);
	}

	private void actionManualInstall() {

		startActivity(new Intent(this, ManualInstallActivity.class));
	}



	@Override
	public void menuOnBackPressed() {
		finish();
	}

	@Override
	public void onBackPressed(){

		// While results are visible, Back returns to the start screen instead of leaving the
		// activity.
		if(outputWrapper.getVisibility() == View.VISIBLE) {
			outputWrapper.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);
			beginScanView.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void menuOnSavePressed() {


		// State 2 means a scan is running, so Save stops it and shows what was found; state 3
		// means results are shown, so Save scans again.
		if(shellMenu.getState() == ShellMenuDiscovery.STATE_CANCELLABLE) {
			if(mDiscoveryTask != null && !mDiscoveryTask.isCancelled()) {
				mDiscoveryTask.cancel(true);
			}
			stopDiscovering(true);
		}else if(shellMenu.getState() == ShellMenuDiscovery.STATE_RELOAD) {
			actionStartScan();
		}
	}

	@Override
	public void finish() {
		// The running discovery is cancelled and the dialog dismissed before finishing. With
		// false, the list and menu are left as they are.
		if(mDiscoveryTask != null && !mDiscoveryTask.isCancelled()){
			mDiscoveryTask.cancel(true);
		}
		stopDiscovering(false);
		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Waits 250 ms so the layout for the new configuration can finish before heights are
		// compared.
		beginScanContentView.postDelayed(this::updateScanContentAlignment, 250);
	}

	@Override
	protected void onResume() {

		super.onResume();
		isActive = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// Registered here and unregistered in onPause, so Wi-Fi callbacks arrive only while the
		// activity is in the foreground.
		registerReceiver(receiver, filter);

	}

	@Override
	public
	void onPause() {
		isActive=false;
		super.onPause();
		// Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
	}

	@Override
	public void cancelTasks() {
		if(mDiscoveryTask != null) {
			mDiscoveryTask.cancel(true);
			mDiscoveryTask = null;
		}
	}

	private void startDiscovering() {

		outputWrapper.setVisibility(View.INVISIBLE);
		scanningProgressDialog = new Dialog(this);
		scanningProgressDialog.setCancelable(false);
		scanningProgressDialog.setContentView(R.layout.alert_scan_progress);
		scanProgressBar = scanningProgressDialog.findViewById(R.id.progressBar);
		scanProgressBar.setProgress(0);
		scanDeviceCountView = scanningProgressDialog.findViewById(R.id.deviceFoundCountView);
		// startDiscovering can run from an AsyncTask callback after onPause, so the dialog is
		// shown only while the activity is active.
		if(isActive) {
			scanningProgressDialog.show();
		}
		updateDeviceScanCountView();
		shellMenu.setState(ShellMenuDiscovery.STATE_CANCELLABLE);
		// Pull-to-refresh is limited to manual refresh while scanning, so a pull can't start a
		// second scan; stopDiscovering(true) turns pulling back on.
		list.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
		listNoResult.setVisibility(View.GONE);

		mDiscoveryTask = new DefaultDiscovery(this);
		mDiscoveryTask.setListener(this);
		mDiscoveryTask.setNetwork(receiver.getNetwork_ip(),receiver.getNetwork_start(), receiver.getNetwork_end());
		mDiscoveryTask.execute();

		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
	}

	private int getTimeout(HostBean host) {

		// With the force option on, the stored timeout must be a decimal integer string, default
		// "500", or Integer.parseInt throws. Otherwise the host's own response time is used.
		if(prefs.getBoolean("shell_discovery_timeout_force", false)) {
			return Integer.parseInt(prefs.getString("shell_discovery_timeout_portscan", "500"));
		}else{
			return host.responseTime;
		}
	}

	private void updateDeviceScanCountView() {
		if(scanDeviceCountView != null) {
			// The plural string is used only above one, so 1 gives the singular form and 2 gives
			// the plural.
			scanDeviceCountView.setText(adapter.getCount() + " " + getString(adapter.getCount() > 1 ? R.string.dtp_devices : R.string.dtp_device) + " " + getString(R.string.dtp_found));
		}
	}

	public void addHost(HostBean host) {
		// Each host gets its own port scan, and its result arrives in onFinish.
		new ScanPortTask(this, host.ipAddress, getTimeout(host), host, this).execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Net info is re-read once the location request returns, whether it was granted or not.
		if(requestCode == PermissionHandler.TAG_CODE_PERMISSION_LOCATION){
			receiver.updateNetInfo(this);
		}
	}

	@Override
	public void onWiFiEnabled(boolean enabled) {
		discoveryInfoView.setVisibility(enabled ? View.GONE : View.VISIBLE);
		// Devices count only while Wi-Fi is on. With Wi-Fi on and an empty adapter, the start
		// screen is shown instead of the list.
		boolean hasDevices = enabled && adapter.getCount() > 0;
		beginScanView.setVisibility(enabled && !hasDevices ? View.VISIBLE : View.GONE);
		beginScanNetworkInfoView.setText(receiver.getNet().ssid);
		outputWrapper.setVisibility(hasDevices ? View.VISIBLE : View.GONE);
		footerView.setVisibility(hasDevices ? View.VISIBLE : View.GONE);
	}

	// -- Port Scan callbacks
	@Override
	public void onProgressUpdate(float value) {
	}

	@Override
	public void onHostUpdate(HostBean host) {
		updateDeviceScanCountView();
	}

	@Override
	public void onFinish(final HostBean bean) {

		// Only hosts with SSH port 22 open are listed
		if(bean.portsOpen != null && bean.portsOpen.contains(22)) {
			adapter.addHost(bean);
			if(scanDeviceCountView != null) {
				scanDeviceCountView.setText(adapter.getCount() + " " + getString(adapter.getCount() > 1 ? R.string.dtp_devices : R.string.dtp_device) + " " + getString(R.string.dtp_found));
			}
		}
	}
	// -- END Port Scan callbacks

	@Override
	public void onNetworkEnabled(boolean enabled) {

	}

	// -- Host discovery callbacks
	/**
	 * Dismisses the scan progress dialog. When save is true, also shows the scan results.
	 */
	public void stopDiscovering(boolean save) {
		// dismiss can throw if the dialog's window is no longer attached, so the error is only
		// logged.
		if( scanningProgressDialog != null && scanningProgressDialog.isShowing() ) {
			try {
				scanningProgressDialog.dismiss();
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}
		Log.e(TAG, "stopDiscovering()");
		// Cleared so later cancel checks in finish and menuOnSavePressed skip a task that is
		// already over.
		mDiscoveryTask = null;

		boolean noDevice = adapter.getCount() <= 0;
		if(save) {
			list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			if(noDevice) {
				listNoResult.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
			}else{
				listNoResult.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
			outputWrapper.setVisibility(View.VISIBLE);
			footerView.setVisibility(View.VISIBLE);
			shellMenu.setState(ShellMenuDiscovery.STATE_RELOAD);
			footerView.setVisibility(noDevice ? View.GONE : View.VISIBLE);

			list.onRefreshComplete();

			setProgressBarVisibility(false);
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onDiscoveryProgressUpdate(float progress) {
		// Progress is scaled by 10000, e.g. 0.25 becomes 2500, so the bar's maximum must use the
		// same scale.
		int progressInt = (int)(progress * 10000.0f);
		if(scanProgressBar != null) {
			scanProgressBar.setProgress(progressInt);
		}
	}

	@Override
	public void onDiscoveryFinish() {

		outputWrapper.setVisibility(View.VISIBLE);

		boolean noDevice = adapter.getCount() <= 0;
		footerView.setVisibility(noDevice ? View.GONE : View.VISIBLE);

	}
	// -- END Host discovery callbacks

	@Override
	public void onRefresh() {

		actionStartScan();
	}

	@Override
	public void onHostAdapterItemClicked(HostBean host) {
		// The details screen starts only after the blur has been captured.
		BlurBehind.getInstance().execute(this, () -> {

		Intent detailsIntent = new Intent(DiscoveryActivity.this, HostDetailsActivity.class);
		detailsIntent.putExtra("host", host.serialize());
		detailsIntent.setFlags(  Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Request code 3 is matched in onActivityResult.
		startActivityForResult(detailsIntent, HostDetailsActivity.REQUEST_INSTALL);
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// When the details screen returns RESULT_OK, this activity also closes.
		if(requestCode==HostDetailsActivity.REQUEST_INSTALL && resultCode == Activity.RESULT_OK)
			finish();
		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	protected int getContentViewResource() {
		return R.layout.activity_discovery;
 	}

	@Override
	protected String getGAPageName() {
		return PAGE_NAME;
	}

	@Override
	protected String getTackingPageKey() {
		return "time_lan_discovery_page";
	}

	private class CreateServicesDb extends AsyncTask<Void, String, Void> {

		private WeakReference<Activity> mActivity;

		public CreateServicesDb(Activity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {

			Activity activity = mActivity.get();
			// Clears earlier results so every scan starts from an empty list and a zero count.
			adapter.clean();

			if(activity != null) {
				try {
					activity.setProgressBarIndeterminateVisibility(true);

				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Activity act = mActivity.get();

			if(act != null) {

				Db db = new Db(act.getApplicationContext());
				try {
					// The bundled databases are copied on every scan before discovery reads them.
					db.copyDbToDevice(R.raw.services, "services.db");
					db.copyDbToDevice(R.raw.nic, "nic.db");
					db.copyDbToDevice(R.raw.probes, "probes.db");
					db.copyDbToDevice(R.raw.saves, "saves.db");

					NetInfo netInfo = new NetInfo(act.getApplicationContext());

					ContentValues initialValues = new ContentValues();
					// This phone is stored as the row with _id 0. If that row already exists,
					// insert returns -1 and the result is ignored.
					initialValues.put("_id", 0);
					// A null MAC is replaced so the replace and toUpperCase calls below can't
					// throw.
					if (netInfo.macAddress == null) {
						netInfo.macAddress = "00:00:00:00:00:00";
					}

					// Colons are dropped and the letters upper-cased, e.g. "a1:b2:c3:d4:e5:f6"
					// becomes "A1B2C3D4E5F6".
					initialValues.put("mac", netInfo.macAddress.replace(":", "").toUpperCase());
					initialValues.put("name", act.getString(R.string.discover_myphone_name));

					SQLiteDatabase saveDb = Db.openDb(act, "saves.db");
					saveDb.insert("nic", null, initialValues);
					saveDb.close();

				}  catch(NullPointerException e) {
					Log.e(TAG, e.getMessage());
				} catch (IOException e) {
					if (e.getMessage() != null) {
						Log.e(TAG, e.getMessage());
					} else {
						Log.e(TAG, "Unknown IOException");
					}
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			DiscoveryActivity activity = (DiscoveryActivity) mActivity.get();
			if(activity != null) {

				activity.setProgressBarIndeterminateVisibility(true);

				try {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					// The package version code is stored under this key after the databases are
					// set up.
					editor.putInt("shell_discovery_resetservicesdb", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
					editor.commit();
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, e.getMessage());
				}finally {
					// In finally so the scan starts even when the package lookup throws
					// NameNotFoundException.
					activity.startDiscovering();
				}

			}
		}
	}


}
