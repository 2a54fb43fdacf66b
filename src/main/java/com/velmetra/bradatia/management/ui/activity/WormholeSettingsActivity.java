/*
 * Shows one device's wormhole setting: a switch that turns it on or off on the server, the public
 * address built from the device's slug, and links to help pages. The device arrives as a JSON
 * string extra, is parsed in prepareViews, then refreshed from the server by GetTask. SwitchTask
 * sends each user change and replaces the device with the server's reply. The checkingByCode flag
 * separates switch changes made by code, which only redraw the address row, from user changes,
 * which also start a request. onSwitchChecked redraws that row from the current device and is
 * reached both through the switch listener and by direct calls.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.core.common.SpannablePart;
import com.core.common.ViewUtils;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class WormholeSettingsActivity extends AbstractRoboActivity {


    private TextView linkView;
    private TextView urlView;
    private Switch switchView;
    private View menuBackButton;
    private SmoothProgressBar progressView;
    private View urlHolder;
    private DTPTextView upgradeLink;
    private View updateInfoView;

    /**
     * Address opened by actionSeeWormhole; rebuilt from the device's slug in prepareViews and on
     * every onSwitchChecked call.
     */
    String wormholeUrl;

    /**
     * Intent extra key whose value is the device encoded as a JSON string.
     */
    public static final String EXTRA_DEVICE = "device";

    String rawDevice;


    private RESTShellDevice device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // rawDevice is the string prepareViews parses; it stays null when the intent carries no
        // extras.
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            rawDevice = getIntent().getExtras().getString(EXTRA_DEVICE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Window features must be requested before any content is set, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        // The action bar is hidden because the layout supplies its own back button, which is wired
        // to finish() below.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_wormhole;
    }
    
    @Override
    protected void prepareViews() {
        // Every later step reads this field, and both tasks replace it with the server's copy.
        device = RESTShellDevice.fromJsonString(rawDevice,RESTShellDevice.class);
        urlView = findViewById(R.id.urlView);
        wormholeUrl = "https://"+device.getWormholeSlug()+".provider.example";
        switchView = findViewById(R.id.switchView);
        progressView = findViewById(R.id.progressView);
        menuBackButton = findViewById(R.id.menuBackButton);
        linkView = findViewById(R.id.linkView);
        urlHolder = findViewById(R.id.urlHolder);

        // The help text is a plain part followed by a tappable part; tapping opens the help page
        // in WebActivity with page name and tracking key extras.
        ViewUtils.linkifyView(false,linkView,new SpannablePart(getString(R.string.wormhole_link_part1)+" ", null),
                new SpannablePart(Color.parseColor("#3CB878"),getString(R.string.wormhole_link_part2),() -> {
                        // Without the WebView feature a toast is shown and nothing opens; the
                        // upgrade link and actionSeeWormhole use the same guard.
                        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                            DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH,WormholeSettingsActivity.this);
                            return;
                        }

                        Intent webIntent = new Intent(WormholeSettingsActivity.this, WebActivity.class);

                        webIntent.putExtra("url","http://docs.provider.example/docs/host-a-website-from-your-pi");
                        webIntent.putExtra("pageName",getString(R.string.wormhole_dialog_title));
                        webIntent.putExtra("trackingKey","time_wormhole_content");
                        startActivity(webIntent);
                }));

        updateInfoView = findViewById(R.id.updateInfoView);
        upgradeLink = findViewById(R.id.upgradeLink);
        ViewUtils.linkifyView(true,upgradeLink,new SpannablePart(Color.parseColor("#3366BB"),getString(R.string.lb_update_agent_message_2),() -> {
            if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH,WormholeSettingsActivity.this);
                return;
            }

            Intent webIntent = new Intent(WormholeSettingsActivity.this, WebActivity.class);
            webIntent.putExtra("url","http://docs.provider.example/docs/upgrade");
            webIntent.putExtra("pageName","Upgrade");
            webIntent.putExtra("trackingKey","time_upgrade_content");
            startActivity(webIntent);
        }));

        // The upgrade notice appears only when the device reports an upgrade agent; otherwise it
        // keeps the visibility set in the layout.
        if(device.getUpgradeAgent()!=null) {
            updateInfoView.setVisibility(View.VISIBLE);
        }

        // The address row is redrawn before the flag is checked, so code-driven changes still
        // update it; only user changes go on to send the new state with a SwitchTask.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onSwitchChecked(isChecked);
            if(checkingByCode) {
                return;
            }
            new SwitchTask(null,null,isChecked).execute();
        });

        // The flag is raised here so that setting the initial state sends no request.
        checkingByCode = true;
        switchView.setChecked(device.isWormholeEnabled());
        checkingByCode = false;

        // setChecked fires the listener only when the state actually changes, so the row is drawn
        // explicitly for the case where it did not change.
        onSwitchChecked(device.isWormholeEnabled());

        menuBackButton.setOnClickListener(v -> finish());

        // Asks the server for the device's current state once the views are ready.
        new GetTask(null,null).execute();

    }

    /**
     * Reads the wormhole state in the background and, on success, adopts the server's device and
     * moves the switch to match without sending anything back.
     */
    private class GetTask extends ProgressAwareTask<Void,Void,Void> {

        WsHTTPResponse<RESTShellDevice> response;

        public GetTask(Activity context, ProgressAware progressAwareActivity) {
            super(context, progressAwareActivity);
            setBroadcastingProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs in the background; the device's URL tells the service which device to query.
            response = shellService.getWormholeOn(device.getUrl());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressView.setVisibility(View.INVISIBLE);
            if(response.ok()) {
                // device is replaced by the server's copy, and the switch is updated, only when
                // that copy is non-null, so later requests still have a device.
                checkingByCode = true;
                if (response.getExpectedResponse() != null && switchView != null) {
                    // The device is replaced before setChecked so that, if the state changes, the
                    // listener's onSwitchChecked builds the address from the new slug; for
                    // example, a server reply of enabled while the switch is off gives
                    // setChecked(true), then onSwitchChecked(true), and no SwitchTask because the
                    // flag is up.
                    device = response.getExpectedResponse();
                    switchView.setChecked(device.isWormholeEnabled());
                }
                checkingByCode = false;
            } else {
                // On failure the switch keeps the state parsed from the extra.
                DTPToastUtil.dispatch(getString(R.string.wormhole_get_error), DTPToastUtil.DTPToastTheme.DARK,WormholeSettingsActivity.this);
            }
        }
    }


    /**
     * Sends one user change to the server; switchOn is the state the user chose.
     */
    private class SwitchTask extends ProgressAwareTask<Void,Void,Void> {

        WsHTTPResponse<RESTShellDevice> response;
        boolean switchOn;

        public SwitchTask(Activity context, ProgressAware progressAwareActivity, boolean switchOn) {
            super(context, progressAwareActivity);
            setBroadcastingProgress(true);
            this.switchOn = switchOn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = shellService.setWormholeOn(device.getUrl(), switchOn);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressView.setVisibility(View.INVISIBLE);
            if(response!=null && response.ok()) {
                // A reply without a device keeps the device and the switch as they are.
                if (response.getExpectedResponse() != null && switchView != null) {
                    // onSwitchChecked is called directly because, when the server agrees with the
                    // user (switched on, reply enabled), setChecked changes nothing and fires no
                    // listener, yet the reply may carry a new slug.
                    device = response.getExpectedResponse();
                    checkingByCode = true;
                    switchView.setChecked(device.isWormholeEnabled());
                    checkingByCode = false;
                    onSwitchChecked(device.isWormholeEnabled());
                }
            } else {
                // A failed or missing response flips the switch back; the listener still redraws
                // the row for the restored state but sends nothing. Example: the user turns it on,
                // the request fails, and the switch returns to off with the address shown as plain
                // grey text that does nothing when tapped.
                checkingByCode = true;
                if(switchView!=null) {
                    switchView.setChecked(!switchView.isChecked());
                }
                checkingByCode = false;


                DTPToastUtil.dispatch(getString(R.string.wormhole_change_error), DTPToastUtil.DTPToastTheme.DARK, WormholeSettingsActivity.this);
            }
        }
    }

    /**
     * True only while code sets the switch; the listener reads it to skip sending a request.
     */
    private boolean checkingByCode;

    /**
     * Checked gives the address a background and a link, and the whole row opens it; unchecked
     * removes the background and click handler and shows plain grey text.
     */
    private void onSwitchChecked(boolean checked) {
        // The slug comes with the device the server last sent; it may be given when switched on.
        wormholeUrl = "https://"+device.getWormholeSlug()+".provider.example";
        if(checked) {
            urlHolder.setBackgroundResource(R.drawable.rounded_corners_wormhole_link);
            ViewUtils.linkifyView(true,urlView,new SpannablePart(Color.parseColor("#3CB878"),wormholeUrl,() -> {
                actionSeeWormhole();
            }));

            urlHolder.setOnClickListener((v) -> actionSeeWormhole());
        } else {
            urlHolder.setBackground(null);
            urlHolder.setOnClickListener(null);
            urlView.setText(wormholeUrl);
            urlView.setTextColor(ContextCompat.getColor(WormholeSettingsActivity.this,R.color.text_dark_grey));
        }
    }


    /**
     * Opens whatever wormholeUrl holds at tap time, so it follows the latest slug.
     */
    private void actionSeeWormhole() {
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH,WormholeSettingsActivity.this);
            return;
        }

        Intent webIntent = new Intent(WormholeSettingsActivity.this, WebActivity.class);

        webIntent.putExtra("url",wormholeUrl);

        webIntent.putExtra("pageName",getString(R.string.wormhole_dialog_title));
        webIntent.putExtra("trackingKey","time_wormhole_content");
        startActivity(webIntent);
    }

    @Override
    public void finish() {
        // Hides the soft keyboard from this window before closing; the back button also goes
        // through here.
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        super.finish();
    }

    @Override
    protected String getGAPageName() {
        return "Wormhole";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_wormhole_page";
    }
}
