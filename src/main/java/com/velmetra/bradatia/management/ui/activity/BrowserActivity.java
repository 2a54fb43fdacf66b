/*
 * Shows the user's devices as a list, keeps a local device cache in step with the shell service,
 * and routes a chosen device to a terminal screen. On setup, a preload task paints the cached
 * devices and then chains a network load, which replaces the cache, stores the profile and
 * repaints; resume and regaining connectivity rerun a silent load plus a profile fetch. A
 * DeviceEventsHandler pushes live events that either refetch the whole list, refetch one device,
 * or patch one cached row and repaint from the cache. Opening a device needs the bound terminal
 * session service, so a device chosen before binding is parked in pendingDevice and reopened from
 * the connection callback. Open-tab counts flow from the service's connection list through the
 * shared TabState into the shell menu.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.core.common.ErrorDisplayer;
import com.core.common.ui.MetricsProvider;
import com.core.network.ws.APIImpl;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.DeviceTag;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.network.ws.restMessages.SearchResult;
import com.core.receivers.ActivityReceiver;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.bradatia.shell.core.DeviceEventsHandler;
import com.bradatia.shell.core.messages.DeviceEvent;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.google.common.base.Strings;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.MenuOption;
import com.velmetra.bradatia.management.ui.ShellMenuListener;
import com.velmetra.bradatia.management.ui.TabState;
import com.velmetra.bradatia.management.ui.adapter.RESTShellDeviceBundle;
import com.velmetra.bradatia.management.ui.adapter.RestDeviceRecyclerAdapter;
import com.velmetra.bradatia.management.ui.adapter.ShimmerAdapter;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DeviceContextDialog;
import com.velmetra.bradatia.management.ui.controls.MenuBar;
import com.velmetra.bradatia.management.ui.controls.SharedListView;
import com.velmetra.bradatia.management.ui.controls.ShellMenu;
import com.velmetra.bradatia.management.ui.controls.shimmer.ShimmerFrameLayout;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the listener for four sources at once: the shell menu, the session keeper service, the
 * menu bar and the live device events handler.
 */
public class BrowserActivity extends AbstractRoboActivity implements ShellMenuListener, TerminalSessionKeeperService.SessionKeeperServiceListener, MenuBar.MenuBarListener, DeviceEventsHandler.DeviceEventsHandlerListener {
    /**
     * onNewIntent reacts to the mere presence of this extra, so an intent carrying it with the
     * value false still triggers a visible reload.
     */
    public static final String EXTRA_RELOAD = "reload";
    private static final String PAGE_NAME = "Device browser";
    MenuBar menu;
    DeviceEventsHandler eventsHandler;
    /**
     * Replaced as a whole on every fillWithDevices call and handed to the adapter; it is never
     * edited in place.
     */
    List<RESTShellDeviceBundle> bundles = new ArrayList<>();
    private MetricsProvider metricsProvider;
    private SharedListView loadingListView;
    private ShellMenu shellMenu;
    /**
     * Set when onNewIntent asks for a reload and cleared by the next fillWithDevices.
     */
    private boolean moveToBottomAfterReload;
    private View resultView;
    private View noResultView;
    private DTPButton addDeviceButtonPrompt;
    private DTPButton reloadNoContentButton;
    private RestDeviceRecyclerAdapter adapter;
    private RecyclerView deviceRecyclerView;
    private SwipeRefreshLayout deviceRecyclerViewRefreshLayout;
    /**
     * Read by refreshTask: true from onPause until onResume, so a connectivity change in the
     * background starts no network loads.
     */
    private boolean isPaused;
    /**
     * A device picked while the session service was not yet bound; onServiceConnected opens it and
     * then clears it.
     */
    private RESTShellDevice pendingDevice;
    private ErrorDisplayer errorDisplayer;
    /**
     * Run synchronously by onResume and onOnline rather than posted; it only launches two
     * background tasks, a silent device load and a profile fetch with no completion callback.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            if (isPaused) {
                return;
            }
            new LoadDevicesTask(BrowserActivity.this, null, true).execute();
            new GetProfileTask(BrowserActivity.this, null, null).execute();
        }
    };


    /**
     * Assigned only in onServiceConnected; serviceConnected stays true from that callback until
     * handleServiceLeave or a service disconnect.
     */
    private TerminalSessionKeeperService sessionService;
    private boolean serviceConnected;

    /**
     * The shimmer adapter and layout form a skeleton placeholder that stands in for the real list
     * while no device data is shown.
     */
    private ShimmerAdapter shimmerAdapter;
    private ShimmerFrameLayout listShimmer;

    /**
     * Exactly one of the two is visible at a time, the skeleton or the swipe-refresh layout
     * holding the real list, and the animation runs only while the skeleton is shown.
     */
    private void setListShimmers(boolean visible) {
        listShimmer.setVisibility(visible ? View.VISIBLE : View.GONE);
        deviceRecyclerViewRefreshLayout.setVisibility(visible ? View.GONE : View.VISIBLE);

        if (visible) {
            listShimmer.startShimmer();
        } else {
            listShimmer.stopShimmer();
        }
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Window.requestFeature only takes effect before the window's content is set, so it has to
        // run at this early stage.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    public void onOnline() {
        super.onOnline();
        // refreshTask still honours isPaused, so coming back online while paused only clears the
        // offline mark on the menu bar.
        refreshTask.run();
        menu.setOffline(false, true);
    }

    @Override
    public void onOffline() {
        super.onOffline();
        menu.setOffline(true, true);
    }

    /**
     * The service is unbound first and then stopped, so no binding keeps it alive. This activity
     * ends the terminal session service and its live device events when it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (this.eventsHandler != null) {
            this.eventsHandler.closeAndCleanup();
        }
        handleServiceLeave();
        stopService(new Intent(BrowserActivity.this, TerminalSessionKeeperService.class));


        // Sends eventType 12 to ActivityReceiver, pairing with the eventType 11 broadcast sent
        // during view setup.
        Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        intent.putExtra("eventType", 12);
        Log.e("", "closing single tasks");
        sendBroadcast(intent);


        super.onDestroy();
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        // The action bar feature was requested at window creation but is hidden here; the
        // in-layout MenuBar provides the top controls instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_browser;
    }

    /**
     * Every view is looked up before any task starts, because the tasks launched at the end of
     * this method touch listShimmer, the adapter and shellMenu from their callbacks.
     */
    @Override
    protected void prepareViews() {
        errorDisplayer = ErrorDisplayer.getInstance();
        metricsProvider = new MetricsProvider(this);

        loadingListView = findViewById(R.id.loadingListView);
        listShimmer = findViewById(R.id.listShimmer);
        shellMenu = findViewById(R.id.shellMenu);
        resultView = findViewById(R.id.resultView);
        noResultView = findViewById(R.id.noResultView);
        deviceRecyclerView = findViewById(R.id.deviceRecyclerView);
        addDeviceButtonPrompt = findViewById(R.id.addDeviceButtonPrompt);
        reloadNoContentButton = findViewById(R.id.reloadNoContentButton);
        deviceRecyclerViewRefreshLayout = findViewById(R.id.deviceRecyclerViewRefreshLayout);

        menu = findViewById(R.id.menuBar);

        int color = ContextCompat.getColor(this, R.color.text_usual_color);
        // The same colour is passed three times, so every step of the refresh spinner's colour
        // cycle looks alike.
        deviceRecyclerViewRefreshLayout.setColorSchemeColors(color, color, color);
        deviceRecyclerViewRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.reloader_bkg);

        this.shimmerAdapter = new ShimmerAdapter(this, R.layout.adapter_device_skeleton);


        this.deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // fillWithDevices rebuilds the adapter only if this field is null, so in normal use this
        // single instance lives for the whole activity.
        this.adapter = new RestDeviceRecyclerAdapter(this, this.prefs);
        this.deviceRecyclerView.setAdapter(adapter);

        // The twenty bare Objects carry no data; they only give the skeleton adapter twenty
        // entries to draw.
        List<Object> items = new ArrayList<>();

        for (int i = 0; i < 20; i++) {
            items.add(new Object());
        }

        this.loadingListView.setAdapter(this.shimmerAdapter);
        this.shimmerAdapter.setItems(items);

        // The skeleton list holds no real items, so it is disabled.
        this.loadingListView.setEnabled(false);

        this.addDeviceButtonPrompt
                .setColorVariant(DTPButton.ButtonColorVariant.YELLOW)
                .setText(getString(R.string.dtp_add_device_btn))
                .setTextSizeDP(14);

        this.addDeviceButtonPrompt.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));

        this.reloadNoContentButton
                .setColorVariant(DTPButton.ButtonColorVariant.GREY)
                .setText(getString(R.string.dtp_reload_btn))
                .setTextSizeDP(14);

        this.reloadNoContentButton.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));


        this.menu.setListener(this);
        this.addDeviceButtonPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed();
            }
        });

        this.reloadNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadAction();
            }
        });


        // fillWithDevices does nothing until a profile user is stored, so this early fetch lets
        // the cached list paint and also refreshes the shell menu.
        new GetProfileTask(this, null, null).execute();

        this.deviceRecyclerViewRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAction();
            }
        });

        // The checks run in a fixed order: an oversubscribed bundle leads to the checkout page, an
        // unavailable one to the subscribe screen, a device that is not online only flashes, and
        // only an available, online device is opened.
        this.adapter.setListener(new RestDeviceRecyclerAdapter.DeviceItemSelectionListener() {
            @Override
            public void onBundleSelected(RESTShellDeviceBundle bundle) {
                if (bundle.isOversubscribed()) {
                    // Without WebView support, a toast is shown in place of WebActivity.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                        Intent intent = new Intent(BrowserActivity.this, WebActivity.class);
                        // Dev mode selects the staging checkout page in place of the production
                        // one.
                        if (prefs.getDevMode()) {
                            intent.putExtra("url", "https://www.staging.example/subscriptions/checkout/");
                        } else {
                            intent.putExtra("url", "https://www.service.example/subscriptions/checkout/");
                        }
                        intent.putExtra("pageName", "SubscribeWebView");
                        intent.putExtra("trackingKey", "time_subscribe_content");
                        startActivity(intent);
                    } else {
                        DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH,
                                BrowserActivity.this);
                    }
                    return;
                }
                if (!bundle.isAvailable()) {
                    Intent intent = new Intent(BrowserActivity.this, SubscribeActivity.class);
                    intent.putExtra("featureType", SubscribeActivity.FEATURE_DEFAULT);
                    startActivity(intent);
                    return;
                }

                // Any state other than DEVICE_ONLINE_STATE_ONLINE blocks opening; the row only
                // gives visual feedback.
                if (bundle.getDevice().getOnlineState() != RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE) {
                    bundle.flashUnavailable();
                    return;
                }

                openDevice(bundle.getDevice());
            }


            @Override
            public void onBundleLongClick(RESTShellDeviceBundle bundle) {
                // Rename, reboot and delete go straight to the adapter; results that come back
                // with the adapter's REQUEST_RENAME or REQUEST_DELETE codes trigger a visible
                // reload in onActivityResult.
                DeviceContextDialog deviceContextDialog = new DeviceContextDialog(deviceRecyclerView.getContext(), new DeviceContextDialog.DeviceContextDialogCallback() {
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

                deviceContextDialog.setCancelable(true);
                deviceContextDialog.setCanceledOnTouchOutside(true);
                deviceContextDialog.show();
            }
        });

        this.shellMenu.setListener(this);

        Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        intent.putExtra("eventType", 11);
        sendBroadcast(intent);

        // Passing true makes the preload paint the cache and then always chain a network load, so
        // cached devices appear before the server answers.
        new PreloadDevicesTask(BrowserActivity.this, null, true).execute();

        // Starts App Center analytics and crash reporting against the application object.
        AppCenter.start(BrowserActivity.this.getApplication(), "<APP_CENTER_APP_SECRET>",
                Analytics.class, Crashes.class);

        // The listener is set before startChecking, so even the first events the handler produces
        // have somewhere to go.
        this.eventsHandler = new DeviceEventsHandler();
        this.eventsHandler.setListener(this);
        this.eventsHandler.startChecking(BrowserActivity.this);
    }

    @Override
    protected String getGAPageName() {
        return PAGE_NAME;
    }

    @Override
    protected String getTackingPageKey() {
        return "time_browser_page";
    }

    /**
     * Guards handlerOnDisconnected so that a second disconnect arriving during a restart does not
     * start another one.
     */
    boolean rebootingEventHandler;
    /**
     * Request code for SearchActivity; a successful result carries the chosen device as a JSON
     * string under "device".
     */
    private static int REQUEST_SEARCH = 101;

    /**
     * After a successful delete or rename, the list is reloaded visibly. After a successful
     * search, the returned JSON is turned back into a device and opened, which can trigger a
     * service bind.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RestDeviceRecyclerAdapter.REQUEST_DELETE && resultCode == Activity.RESULT_OK) {
            reloadAction();
        }
        if (requestCode == RestDeviceRecyclerAdapter.REQUEST_RENAME && resultCode == Activity.RESULT_OK) {
            reloadAction();
        }

        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK && data.hasExtra("device")) {
            openDevice(RESTShellDevice.fromJsonString(data.getStringExtra("device"), RESTShellDevice.class));
        }
    }


    /**
     * Maps a device serial to the session of its latest "online" event, so that a late "offline"
     * from an older session cannot mark a reconnected device offline. It is cleared after each
     * full load and on every disconnect.
     */
    HashMap<String, String> lastOnlineEvents = new HashMap<>();

    @Override
    public void handlerOnEvent(DeviceEvent event) {
        // Adding or deleting a device changes which rows exist, so the whole list is refetched
        // silently.
        if (event.getEventName().equals("added") || event.getEventName().equals("deleted")) {
            new LoadDevicesTask(BrowserActivity.this, null, true).execute();
        } else if (event.getEventName().equals("updated")) {
            // An update touches one device, so only that serial is refetched and merged into the
            // cache.
            new UpdateDeviceTask(BrowserActivity.this, null, event.getDeviceSerial()).execute();
        } else if (event.getEventName().equals("offline") || event.getEventName().equals("online")) {
            boolean isOnline = event.getEventName().equals("online");


            if (isOnline) {
                // A newer online session for the same serial replaces the stored one.
                lastOnlineEvents.put(event.getDeviceSerial(), event.getSession());
            } else {
                // For example, after online(A, s2) is stored, a late offline(A, s1) is dropped and
                // A stays online, while offline(A, s2) removes the entry and marks A offline. An
                // offline for a serial with no entry always applies.
                if (lastOnlineEvents.containsKey(event.getDeviceSerial())) {
                    if (!lastOnlineEvents.get(event.getDeviceSerial()).equals(event.getSession())) {
                        return;
                    }

                    lastOnlineEvents.remove(event.getDeviceSerial());
                }
            }


            // The cached row is read and written directly in this callback instead of in a
            // background task.
            RESTShellDevice device = this.dao.getRestShellDeviceDAO().getBySerial(event.getDeviceSerial());
            // A device the cache does not hold has no row to change.
            if (device == null) {
                return;
            }
            // The boolean and the state constant are updated together, keeping the same pairing
            // that LoadDevicesTask derives from getOnline.
            device.setOnline(isOnline);
            device.setOnlineState(isOnline ? RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE : RESTShellDevice.DEVICE_ONLINE_STATE_OFFLINE);
            this.dao.getRestShellDeviceDAO().persist(device);

            // Passing false repaints from the patched cache without another network request.
            new PreloadDevicesTask(BrowserActivity.this, null, false).execute();
        }

        // Event names other than the five handled above reach only this log line.
        Log.e(this.getClass().getName(), "device event:" + event);
    }

    /**
     * When the API reports online, the profile is refreshed first and the events handler is then
     * replaced. Otherwise the method retries itself every two seconds on the main looper until
     * connectivity returns.
     */
    @Override
    public void handlerOnDisconnected() {
        if (rebootingEventHandler) {
            return;
        }
        rebootingEventHandler = true;
        lastOnlineEvents.clear();
        if (APIImpl.getInstance(this, prefs).isOnline()) {
            // Refresh session and restart
            new GetProfileTask(this, null, () -> {
                // The old handler is closed before the new one starts, so only one handler feeds
                // events to this activity.
                if (this.eventsHandler != null) {
                    this.eventsHandler.closeAndCleanup();
                }
                this.eventsHandler = new DeviceEventsHandler();
                this.eventsHandler.setListener(BrowserActivity.this);
                this.eventsHandler.startChecking(BrowserActivity.this);
                rebootingEventHandler = false;
            }).execute();
        } else {
            // The guard is cleared before the retry is posted; otherwise the delayed call would
            // return at once.
            rebootingEventHandler = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> handlerOnDisconnected(), 2000);
        }
    }

    /**
     * Refetches a single device by serial and merges it into the cache. The fetched record takes
     * the cached row's id and online fields, so the online state set by live events and the row's
     * identity both survive. A serial that is not cached is not stored.
     */
    private class UpdateDeviceTask extends ProgressAwareTask<Void, Void, Void> {
        WsHTTPResponse<RESTShellDevice> response;
        String serial;

        public UpdateDeviceTask(Activity activity, ProgressAware loadingView, String serial) {
            super(activity, loadingView);
            this.serial = serial;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread, so the network call and the DAO access here stay off
            // the UI thread.
            this.response = shellService.getDevice(this.serial);

            if (this.response.isValid()) {
                RESTShellDevice device = this.response.getExpectedResponse();

                RESTShellDevice currentStateDevice = BrowserActivity.this.dao.getRestShellDeviceDAO().getBySerial(this.serial);

                if (currentStateDevice != null) {
                    device.setOnline(currentStateDevice.getOnline());
                    device.setId(currentStateDevice.getId());
                    device.setOnlineState(currentStateDevice.getOnlineState());

                    BrowserActivity.this.dao.getRestShellDeviceDAO().persist(device);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A not-modified answer stops here, before the finishing check, with no repaint.
            if (response.notModified()) {
                return;
            }

            if (isFinishing()) {
                return;
            }

            // Repaints from the cache only, with no further network request.
            if (response.isValid()) {
                new PreloadDevicesTask(BrowserActivity.this, null, false).execute();
            }
        }
    }

    /**
     * Reads every cached device and splits them by the limited flag that LoadDevicesTask stamps,
     * then either paints them or chains a fresh network load.
     */
    private class PreloadDevicesTask extends ProgressAwareTask<Void, Void, Void> {
        List<RESTShellDevice> legit = new ArrayList<>();
        List<RESTShellDevice> limited = new ArrayList<>();

        boolean fetchFromApiWhenDone;

        public PreloadDevicesTask(Activity activity, ProgressAware loadingView, boolean fetchFromApiWhenDone) {
            super(activity, loadingView);
            this.fetchFromApiWhenDone = fetchFromApiWhenDone;
            this.setManageViewsManually(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The skeleton appears only when a network load follows, so repaints from the cache
            // alone do not flash the placeholder.
            if (this.fetchFromApiWhenDone) {
                BrowserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListShimmers(true);
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<RESTShellDevice> devices = BrowserActivity.this.dao.getRestShellDeviceDAO().getAll();

            for (RESTShellDevice device : devices) {
                if (device.isDeviceLimited()) {
                    this.limited.add(device);
                } else {
                    this.legit.add(device);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (isFinishing()) {
                return;
            }

            // With a non-empty cache, for example three cached devices, the list is painted at
            // once and marked preloaded, and the skeleton is hidden. With an empty cache, the
            // skeleton stays up until the chained visible load hides it.
            if (this.fetchFromApiWhenDone) {
                LoadDevicesTask task = new LoadDevicesTask(BrowserActivity.this, null, false);
                if (this.legit.size() > 0 || this.limited.size() > 0) {
                    BrowserActivity.this.fillWithDevices(this.legit, this.limited, true, false);
                    BrowserActivity.this.setListShimmers(false);
                    task.setBroadcastingProgress(true);
                }
                task.execute();
            } else {
                // The cache is painted even when empty, so removing the last device switches to
                // the no-result view.
                BrowserActivity.this.fillWithDevices(this.legit, this.limited, false, false);
            }
        }
    }


    /**
     * Fetches the device list and the profile, replaces the cached devices and tags, and repaints.
     * When silent is true there is no loading view, no error message and no redirect to discovery.
     */
    private class LoadDevicesTask extends ProgressAwareTask<Void, Void, Void> {
        WsHTTPResponse<SearchResult> response;
        List<RESTShellDevice> locals = new ArrayList<>();
        List<RESTShellDevice> localsLimited = new ArrayList<>();
        boolean silent;

        public LoadDevicesTask(Activity activity, ProgressAware loadingView, boolean silent) {
            super(activity, loadingView);
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!this.silent) {
                this.setViewsLoading(true);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.response = shellService.getDevices();

            if (this.response.isValid()) {
                // Both lists are stamped with the limited flag so that PreloadDevicesTask can
                // split the cache the same way later.
                this.locals = this.response.getExpectedResponse().getDevices();
                this.localsLimited = this.response.getExpectedResponse().getLimitedDevices();

                for (RESTShellDevice dev : this.locals) {
                    // The online state constant is derived from the server's boolean.
                    dev.setOnlineState(dev.getOnline() ? RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE : RESTShellDevice.DEVICE_ONLINE_STATE_OFFLINE);
                    dev.setDeviceLimited(false);
                }

                for (RESTShellDevice dev : this.localsLimited) {
                    dev.setOnlineState(dev.getOnline() ? RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE : RESTShellDevice.DEVICE_ONLINE_STATE_OFFLINE);
                    dev.setDeviceLimited(true);
                }

                // Full and limited devices are persisted together in a single call.
                List<RESTShellDevice> allDevices = new ArrayList<>(this.locals);
                allDevices.addAll(this.localsLimited);

                BrowserActivity.this.dao.getRestShellDeviceDAO().persist(allDevices, true);
                List<DeviceTag> tags = this.response.getExpectedResponse().getTags();

                if (tags != null) {
                    // Tags are stored already sorted by name.
                    Collections.sort(tags, new DeviceTag.TagNameAlphaComparator());
                    BrowserActivity.this.dao.getDeviceTagDAO().persist(tags, true);
                }
            }

            // The profile is fetched even when the device request fails, and it is stored so that
            // fillWithDevices has a user to build bundles with.
            WsHTTPResponse<RESTShellUser> profile = BrowserActivity.this.shellService.getProfile();
            if (profile.isValid()) {
                RESTShellUser profileUser = profile.getExpectedResponse();

                BrowserActivity.this.prefs.setRESTShellUser(profileUser);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // After a full reload, earlier online-session records no longer filter offline events.
            lastOnlineEvents.clear();


            boolean redirectedToDiscovery = false;

            // Only visible loads stop early on a not-modified answer or a finishing activity;
            // silent loads fall through and repaint.
            if (!this.silent) {
                this.setViewsLoading(false);

                if (response.notModified()) {
                    return;
                }

                if (isFinishing()) {
                    return;
                }

                BrowserActivity.this.listShimmer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BrowserActivity.this.setListShimmers(false);
                    }
                }, 400);
            }

            // On failure, the cache and the list are left as they were; only a visible load shows
            // an error.
            if (!this.response.isValid()) {
                if (!this.silent) {
                    BrowserActivity.this.errorDisplayer.displayErrorOrMessage(
                            null, getString(R.string.dtp_couldnt_load_devices),
                            BrowserActivity.this, true);
                }
            } else {
                BrowserActivity.this.fillWithDevices(this.locals, this.localsLimited, false, false);

                // Only the full list counts here: with zero full devices and two limited ones, a
                // visible load still redirects to discovery.
                if (this.locals != null && this.locals.size() <= 0 && !this.silent) {
                    // force to discovery when empty results
                    Intent intent = new Intent(BrowserActivity.this, DiscoveryActivity.class);
                    intent.putExtra("autoredirected", true);
                    startActivityForResult(intent, DiscoveryActivity.REQUEST_FIND);
                    listShimmer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BrowserActivity.this.setListShimmers(false);
                        }
                    }, 900);
                    redirectedToDiscovery = true;
                }
            }

            // Every path that does not redirect, including a failed request, hides the skeleton
            // after 900 ms.
            if (!redirectedToDiscovery) {
                BrowserActivity.this.listShimmer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BrowserActivity.this.setListShimmers(false);
                    }
                }, 900);
            }
        }

        /**
         * The loading text shown by the base task while loading views are active.
         */
        @Override
        protected int getLoadingTextResource() {
            return R.string.common_logging_in;
        }
    }

    /**
     * Fetches the profile and stores it when the body is present. Afterwards the shell menu is
     * always updated, and onDone runs unless the activity is finishing, even if the fetch failed.
     */
    private class GetProfileTask extends ProgressAwareTask<Void, Void, Void> {

        WsHTTPResponse<RESTShellUser> response;
        RESTShellUser userInfo;
        Runnable onDone;

        public GetProfileTask(Activity activity, ProgressAware loadingView, Runnable onDone) {
            super(activity, loadingView);
            this.onDone = onDone;
            setBroadcastingProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.response = shellService.getProfile();

            if (this.response.isValid()) {
                this.userInfo = this.response.getExpectedResponse();

                if (this.userInfo == null) {
                    return null;
                }

                BrowserActivity.this.prefs.setRESTShellUser(this.userInfo);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            shellMenu.update();
            if (onDone != null) {
                if (!isFinishing()) {
                    onDone.run();
                }
            }
        }
    }

    private void readDeviceFromURL(Intent intent) {
        String data = intent.getDataString();
        if (!Strings.isNullOrEmpty(data)) {
            String[] split = data.split("://");
            if (split.length == 2) {
                String url = split[1];
                String[] subSplit = url.split("/");
                if (subSplit.length >= 2) {
                    String type = subSplit[0];
                    String serial = subSplit[1];
                    if (type.equals("devices")) {
                        RESTShellDevice deviceBySerial = dao.getRestShellDeviceDAO().getBySerial(serial);
                        if (deviceBySerial != null) {
                            openDevice(deviceBySerial);
                        }
                    }
                }
            }
        }
    }

    /**
     * A visible load: it shows loading views, can show an error and can redirect to discovery.
     */
    private void reloadAction() {
        new LoadDevicesTask(BrowserActivity.this, null, false).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            readDeviceFromURL(intent);
            // Because hasExtra is checked first, the extra's value is irrelevant.
            if (intent.hasExtra(EXTRA_RELOAD) || intent.getBooleanExtra(EXTRA_RELOAD, false)) {
                moveToBottomAfterReload = true;
                reloadAction();
            }
        }
    }

    @Override
    public void onHomeRequested() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides a keyboard left open by the previous screen, syncs the tab count from TabState, and
     * runs the refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        shellMenu.setTabCount(TabState.instance().getTabCount());
        shellMenu.update();
        // Must be cleared before refreshTask runs; otherwise its paused check would skip the
        // loads.
        this.isPaused = false;
        this.refreshTask.run();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so a refresh triggered during the pause is already skipped.
        this.isPaused = true;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_devices, menu);
        // The installation-info item is forced to show as an action whenever the inflated menu
        // contains it.
        MenuItem menuItem = menu.findItem(R.id.item_installation_info);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Handles a device link in the launching intent; links arriving while the activity already
     * exists come through onNewIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            Intent intent = getIntent();
            readDeviceFromURL(intent);
        }
    }

    /**
     * Builds bundles from the full and limited devices using the stored user's limits. Without a
     * stored user nothing changes, not even the skeleton state. When both lists are empty, the
     * no-result view is shown and the shell menu's add button is hidden, since the no-result view
     * has its own add button.
     */
    private void fillWithDevices(List<RESTShellDevice> devices, List<RESTShellDevice> oversubscribed, boolean preloaded, boolean isError) {
        RESTShellUser user = this.prefs.getRESTShellUser();

        if (user == null) {
            return;
        }

        if (this.adapter == null) {
            this.adapter = new RestDeviceRecyclerAdapter(this, this.prefs);
            this.deviceRecyclerView.setAdapter(adapter);
        }

        // Stops the pull-to-refresh spinner, whichever task produced this repaint.
        this.deviceRecyclerViewRefreshLayout.setRefreshing(false);
        this.bundles.clear();
        this.bundles = RESTShellDeviceBundle.makeBundlesWithLimits(devices, oversubscribed, user, null);

        // Each bundle is stamped with the preloaded and error flags, so the adapter can draw
        // cached rows differently from fresh ones.
        for (RESTShellDeviceBundle bundle : this.bundles) {
            bundle.setLoadError(isError);
            bundle.setPreloaded(preloaded);
        }

        this.adapter.setItems(this.bundles);

        if (devices.isEmpty() && oversubscribed.isEmpty()) {
            this.resultView.setVisibility(View.GONE);
            this.noResultView.setVisibility(View.VISIBLE);
            this.shellMenu.setAddDeviceButtonVisible(false);
        } else {
            this.resultView.setVisibility(View.VISIBLE);
            this.noResultView.setVisibility(View.GONE);
            this.shellMenu.setAddDeviceButtonVisible(true);
        }

        if (moveToBottomAfterReload) {
            moveToBottomAfterReload = false;
        }
    }

    /**
     * The search result comes back through onActivityResult under REQUEST_SEARCH.
     */
    @Override
    public void onSearchPressed() {
        startActivityForResult(new Intent(BrowserActivity.this, SearchActivity.class),
                REQUEST_SEARCH);
    }

    /**
     * A null device is ignored. If the service is not bound, the device is parked and the service
     * is started; a second pick before binding overwrites the first, so only the latest one opens.
     * Once bound, the tablet or phone tabs screen opens with the serial, and REORDER_TO_FRONT
     * brings an existing instance forward.
     */
    private void openDevice(RESTShellDevice device) {
        if (device == null) {
            return;
        }

        if (!serviceConnected) {
            pendingDevice = device;
            handleServiceStart();
        } else {
            Intent intent;

            if (metricsProvider.isTablet()) {
                intent = new Intent(BrowserActivity.this, TabletTerminalTabsActivity.class);
                intent.putExtra("deviceSerial", device.getSerial());
            } else {
                intent = new Intent(BrowserActivity.this, TerminalTabsActivity.class);
                intent.putExtra("deviceSerial", device.getSerial());
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onTabsPressed() {
        // The count comes from TabState, which the service connection and the notification
        // callback keep updated.
        if (TabState.instance().getTabCount() > 0) {
            Intent intent;
            if (metricsProvider.isTablet()) {
                intent = new Intent(BrowserActivity.this, TabletTerminalTabsActivity.class);
            } else {
                intent = new Intent(BrowserActivity.this, TerminalTabsActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            Toast.makeText(BrowserActivity.this, getString(R.string.term_tab_nothing_opened),
                    Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onLoginDone() {

    }

    @Override
    public void onMenuBarOptionSelected(MenuOption option) {
        onMenuItemSelected(option);
    }

    @Override
    public void onMenuRefreshRequested() {
        new LoadDevicesTask(BrowserActivity.this, null, false).execute();
    }

    @Override
    public void onButtonPressed() {
        super.onButtonPressed();
        startActivityForResult(new Intent(BrowserActivity.this,
                DiscoveryActivity.class), DiscoveryActivity.REQUEST_FIND);
    }

    /**
     * Mirrors the service's remaining connection count into TabState and the menu; when none
     * remain, the service is unbound and stopped, as in onDestroy.
     */
    @Override
    public void onRemovedConnectionFromNotification(ShellConnection connection) {
        TabState.instance().setTabCount(this.sessionService.getConnections().size());
        shellMenu.setTabCount(TabState.instance().getTabCount());

        // Probably the only one connection was removed.
        if (this.sessionService.getConnections().size() <= 0) {
            handleServiceLeave();
            stopService(new Intent(BrowserActivity.this, TerminalSessionKeeperService.class));
        }
    }

    @Override
    public void requestCloseFromNotification(ShellConnection connection) {

    }

    /**
     * Starting the service as a foreground service keeps it running independently of the binding;
     * BIND_IMPORTANT raises the bound service's priority.
     */
    private void handleServiceStart() {
        Intent i = new Intent(BrowserActivity.this, TerminalSessionKeeperService.class);
        ContextCompat.startForegroundService(BrowserActivity.this, i);
        bindService(i, mConnection, BIND_IMPORTANT);
    }

    /**
     * On connect, it marks the service bound, takes the instance from the local binder, registers
     * this activity for notification callbacks, and syncs the tab count. The menu is updated after
     * a delay of 1.5 s. If there are no connections, all notifications are cleared.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            Intent i = new Intent(BrowserActivity.this, TerminalSessionKeeperService.class);
            startService(i);
            serviceConnected = true;
            TerminalSessionKeeperService.LocalBinder b = (TerminalSessionKeeperService.LocalBinder) binder;
            sessionService = b.getServiceInstance();
            sessionService.addExtraListener(BrowserActivity.this);

            TabState.instance().setTabCount(sessionService.getConnections().size());

            shellMenu.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shellMenu.setTabCount(TabState.instance().getTabCount());
                }
            }, 1500);

            if (sessionService.getConnections().size() <= 0) {
                NotificationManager nm = (NotificationManager)
                        BrowserActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
            }

            // serviceConnected is already true at this point, so openDevice takes the launch
            // branch instead of parking the device again.
            if (pendingDevice != null) {
                openDevice(pendingDevice);
                pendingDevice = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; sessionService keeps its last reference.
            serviceConnected = false;
        }
    };


    /**
     * unbindService throws IllegalArgumentException if the connection is not registered; that case
     * is logged and ignored. Android reports no disconnect for an unbind, so the flag is cleared
     * here and the next device opened starts and binds the service again.
     */
    private void handleServiceLeave() {
        if (serviceConnected && mConnection != null) {
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Log.e(this.getClass().getName(), "error", e);
            }
            serviceConnected = false;
        }
    }
}
