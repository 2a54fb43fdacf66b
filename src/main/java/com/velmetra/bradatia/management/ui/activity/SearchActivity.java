/*
 * Runs a device search screen: typed text and tapped tags both feed SearchByTag, which asks the
 * shell service for matching devices in the background. displayResults then sorts the devices into
 * bundles for the recycler adapter on the UI thread. Typing is debounced by a countdown, while tag
 * taps search at once. Tapping a result either routes to a subscription screen or returns the
 * chosen device to the caller as the activity result. Rename and delete results coming back from
 * the adapter's actions trigger a fresh search.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosphere.fadingedgelayout.FadingEdgeLayout;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.DeviceTag;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.network.ws.restMessages.SearchResult;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.adapter.RESTShellDeviceBundle;
import com.velmetra.bradatia.management.ui.adapter.RestDeviceRecyclerAdapter;
import com.velmetra.bradatia.management.ui.controls.DeviceContextDialog;
import com.velmetra.bradatia.management.ui.controls.ShellMenuSearch;
import com.velmetra.bradatia.management.ui.controls.TagView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AbstractRoboActivity implements ShellMenuSearch.ShellMenuSearchListener, TagView.TagViewListener {
	private static final String PAGE_NAME = "Search";

	public static final String EXTRA_DEVICE="device";

	@Override
	protected void onBeforeCreate() {
		super.onBeforeCreate();

		// Window features must be requested before the content view is set, which is why this is
		// done in the pre-create hook.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	}

	@Override
	protected void onBeforeSetContentView() {
		super.onBeforeSetContentView();

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
	}

	private FadingEdgeLayout fadingEdgeLayout;
	private RecyclerView deviceRecyclerView;
	private FlexboxLayout tagsTable;
	private HorizontalScrollView tagsWrapper;
	private View resultsView;
	private TextView queryView;
	private EditText searchField;
	private ShellMenuSearch shellMenu;
	private View progressView;

	/**
	 * Filled from the UI thread by onSelected and read on the background thread by SearchByTag.
	 */
	private List<DeviceTag> selectedTags = new ArrayList<>();
	private List<DeviceTag> tags = new ArrayList<>();

	/**
	 * Latest search text, null until the first edit; it drives both the search request and whether
	 * the results area is visible.
	 */
	private String query;

	private RestDeviceRecyclerAdapter adapter;

	@Override
	protected void prepareViews() {
		fadingEdgeLayout = findViewById(R.id.fadingEdgeLayout);
		shellMenu = findViewById(R.id.shellMenu);
		shellMenu.setListener(this);
		searchField = findViewById(R.id.searchField);
		deviceRecyclerView = findViewById(R.id.deviceRecyclerView);
		tagsTable = findViewById(R.id.tagsTable);
		tagsWrapper = findViewById(R.id.tagsWrapper);
		queryView = findViewById(R.id.queryView);
		resultsView = findViewById(R.id.resultsView);
		progressView = findViewById(R.id.progressView);

		// Measuring with unspecified size gives the wrapper a measured width for the fade check in
		// updateTagViews.
		tagsWrapper.measure(0, 0);

		adapter = new RestDeviceRecyclerAdapter(this, prefs);
		deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		deviceRecyclerView.setAdapter(adapter);

		// Each text change or Enter restarts this 700 ms countdown (the running one is cancelled
		// first), so the search runs once, when input has been still for 700 ms.
		CountDownTimer timer = new CountDownTimer(700, 700) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.e(getClass().getName(), "tick");
			}

			@Override
			public void onFinish() {
				Log.e(getClass().getName(), "finish");
				// Runs on the UI thread, so the task can be started directly; it uses whatever
				// query and tags are current at that moment.
				new SearchByTag(SearchActivity.this, null).execute();
			}
		};

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				query = charSequence.toString();
				timer.cancel();
				timer.start();
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		searchField.setOnEditorActionListener((v, actionId, event) -> {
			// Only ACTION_DOWN restarts the countdown, so one Enter press gives one restart; the
			// keyboard's own action comes without a key event. Returning true consumes the event.
			if( actionId == KeyEvent.KEYCODE_UNKNOWN && (event == null || event.getAction() == KeyEvent.ACTION_DOWN) ) {
				query = searchField.getText().toString();
				timer.cancel();
				timer.start();
			}
			return true;
		});
		adapter.setListener(new RestDeviceRecyclerAdapter.DeviceItemSelectionListener() {
			@Override
			public void onBundleSelected(RESTShellDeviceBundle bundle) {
				// Order matters: an oversubscribed bundle leads to the web checkout, an
				// unavailable one to the subscribe screen, and only otherwise is the device
				// returned.
				if (bundle.isOversubscribed()) {
					PackageManager pm = getPackageManager();

					// The WebView system feature decides whether the checkout page can be shown;
					// without it only a toast appears.
					boolean isWebView = pm.hasSystemFeature(PackageManager.FEATURE_WEBVIEW);

					if (!isWebView) {
						DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, SearchActivity.this);
					} else {
						Intent i = new Intent(SearchActivity.this, WebActivity.class);
						// Dev mode selects the test environment's checkout page instead of the
						// live one.
						if (prefs.getDevMode()) {
							i.putExtra("url", "https://www.test-env.example/subscriptions/checkout/");
						} else {
							i.putExtra("url", "https://www.service.example/subscriptions/checkout/");
						}
						i.putExtra("pageName", "SubscribeWebView");
						i.putExtra("trackingKey", "time_subscribe_content");
						startActivity(i);
					}
					return;
				} else if (!bundle.isAvailable()) {
					Intent i = new Intent(SearchActivity.this, SubscribeActivity.class);
					i.putExtra("featureType", SubscribeActivity.FEATURE_DEFAULT);
					startActivity(i);
					return;
				}
				openDevice(bundle.getDevice());
			}

			@Override
			public void onBundleLongClick(RESTShellDeviceBundle bundle) {
				// The dialog only forwards to the adapter's rename, reboot and delete actions;
				// their outcomes return through onActivityResult.
				DeviceContextDialog dialog = new DeviceContextDialog(deviceRecyclerView.getContext(), new DeviceContextDialog.DeviceContextDialogCallback() {
					@Override
					public void onRename() {
						adapter.renameAction(bundle);
					}

					@Override
					public void onReboot() {
						adapter.rebootAction(bundle);
					}

					@Override
					public void onDelete() {
						adapter.deleteAction(bundle);
					}
				});
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		searchField.requestFocus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a successful delete or rename, the search is repeated with the current query and
		// tags so the list shows the change.
		if (requestCode == RestDeviceRecyclerAdapter.REQUEST_DELETE && resultCode == RESULT_OK) {
			new SearchByTag(SearchActivity.this, null).execute();
		}
		if (requestCode == RestDeviceRecyclerAdapter.REQUEST_RENAME && resultCode == RESULT_OK) {
			new SearchByTag(SearchActivity.this, null).execute();
		}


	}

	private void openDevice(RESTShellDevice device) {
		// A bundle without a device is ignored and the screen stays open.
		if (device == null) return;

		overridePendingTransition(0, 0);

		Intent intent = new Intent();
		// The device is passed as its serialized form, so the caller has to rebuild the object
		// from this extra.
		intent.putExtra(EXTRA_DEVICE, device.serialize());
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		updateTagViews();
		resultsView.setVisibility(Strings.isNullOrEmpty(query) ? View.GONE : View.VISIBLE);
	}

	private void updateTagViews() {
		// Tags are reloaded and their views rebuilt on every start, so tags changed elsewhere show
		// up on return.
		tags = dao.getDeviceTagDAO().getAll();

		tagsTable.removeAllViews();

		if (tags.size() > 0) {
			tagsWrapper.setVisibility(View.VISIBLE);
			for (DeviceTag tag : tags) {
				TagView tagView = new TagView(this);
				tagView.setLightMode(true);
				tagView.setDeviceTag(tag);
				tagView.setListener(this);
				tagsTable.addView(tagView);
			}

			tagsTable.measure(0, 0);
			// Posting defers the check until after layout. The right edge fades only when the tag
			// row is wider than its wrapper: for example, 900 px of tags in a 720 px wrapper
			// fades, while 600 px does not.
			tagsTable.post(() -> {
				int totalTags = tagsTable.getMeasuredWidth();
				int viewWidth = tagsWrapper.getMeasuredWidth();
				fadingEdgeLayout.setFadeEdges(false, false, false, totalTags > viewWidth);
			});
		} else {
			tagsWrapper.setVisibility(View.GONE);

		}
	}

	public void getTotalHeightofListView() {
	}


	/**
	 * Called from SearchByTag's background thread and from onSelected on the UI thread. Bundling
	 * happens on the calling thread, and only the view updates are posted to the UI thread.
	 */
	private void displayResults(List<RESTShellDevice> devices) {
		RESTShellUser user = prefs.getRESTShellUser();

		List<RESTShellDevice> regularDevices = new ArrayList<>();
		List<RESTShellDevice> limitedDevices = new ArrayList<>();
		for (RESTShellDevice device : devices) {
			// Turns the boolean online flag into the state constant the bundles expect before
			// devices are split into limited and regular lists.
			device.setOnlineState(device.getOnline() ? RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE : RESTShellDevice.DEVICE_ONLINE_STATE_OFFLINE);
			if (device.isDeviceLimited()) {
				limitedDevices.add(device);
			} else {
				regularDevices.add(device);
			}
		}
		List<RESTShellDeviceBundle> bundles = RESTShellDeviceBundle.makeBundlesWithLimits(regularDevices, limitedDevices, user, query);
		runOnUiThread(() -> {
			// As in onStart, the results area is shown while a non-empty query exists.
			resultsView.setVisibility(Strings.isNullOrEmpty(query) ? View.GONE : View.VISIBLE);
			adapter.setItems(bundles);
			getTotalHeightofListView();
		});
	}

	@Override
	public void onSelected(DeviceTag tag, TagView tagView) {
		// Clears the shown results immediately so stale matches aren't visible while the tag
		// search runs.
		displayResults(new ArrayList<>());

		// The tag view's selected state after the tap decides whether the tag joins or leaves the
		// filter.
		if (tagView.isSelected()) {
			selectedTags.add(tag);
		} else {
			selectedTags.remove(tag);
		}

		new SearchByTag(SearchActivity.this, null).execute();
	}

	@Override
	public void onDelete(DeviceTag tag, TagView tagView) {

	}

	@Override
	public void menuOnBackPressed() {
		finish();
	}

	@Override
	protected int getContentViewResource() {
		return R.layout.activity_search;
	}

	@Override
	protected String getGAPageName() {
		return PAGE_NAME;
	}

	@Override
	protected String getTackingPageKey() {
		return "time_search_page";
	}

	/**
	 * Reads query and selectedTags when doInBackground runs, not when the task is created, so the
	 * latest input is what gets searched.
	 */
	public class SearchByTag extends ProgressAwareTask<Void, Void, Void> {

		public SearchByTag(Activity activity, ProgressAware progressAware) {
			super(activity, progressAware);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressView.setVisibility(View.VISIBLE);
		}

		WsHTTPResponse<SearchResult> response;

		@Override
		protected Void doInBackground(Void... params) {
			response = shellService.search(selectedTags, query);
			// An invalid response leaves the current list untouched; onPostExecute still hides the
			// progress bar.
			if (response.isValid()) {
				displayResults(response.getExpectedResponse().getDevices());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Views are left alone once the activity is finishing, for example after openDevice
			// has returned a result.
			if (isFinishing()) {
				return;
			}
			progressView.setVisibility(View.INVISIBLE);

		}
	}
}
