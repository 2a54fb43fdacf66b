/*
 * Dialog that shows a device's wormhole address as a tappable link, next to a switch that turns
 * the wormhole on or off on the server. onCreate first sets the switch from the device object,
 * then starts GetTask to fetch the current state through ShellRESTService; each user toggle starts
 * a SwitchTask that sends the new state. Both tasks show progressView while they run and, on
 * success, set the switch to the state the server reports. The checkingByCode flag is raised
 * around every programmatic setChecked, so the change listener ignores those changes. device and
 * service are set only by the three-argument constructor, and onCreate reads both.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.core.common.SpannablePart;
import com.core.common.ViewUtils;
import com.core.network.ws.ShellRESTService;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.WebActivity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class WormholeSettingsDialog extends Dialog {
    private TextView urlView;
    private RESTShellDevice device;
    private ShellRESTService service;
    private Switch switchView;
    private SmoothProgressBar progressView;

    /**
     * True only while a task is setting the switch, marking the resulting callback as not coming
     * from the user.
     */
    private boolean checkingByCode;
    private ProgressBar switchProgressView;

    public WormholeSettingsDialog(Context context, RESTShellDevice device, ShellRESTService service) {
        super(context);

        this.device = device;
        this.service = service;
    }

    public WormholeSettingsDialog(Context context, int theme) {
        super(context, theme);
    }

    protected WormholeSettingsDialog(Context context, boolean cancelable,
                                     OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request that title is gone
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout
        setContentView(R.layout.dialog_wormhole);

        View rootView = findViewById(R.id.root);

        urlView = findViewById(R.id.urlView);
        // The HTTPS address is built from the device's wormhole slug, and the same string is
        // passed on to WebActivity.
        final String wormholeUrl = "https://"+ device.getWormholeSlug() + ".bradatia.io";

        switchProgressView = findViewById(R.id.switchProgressView);
        switchView = findViewById(R.id.switchView);

        progressView = findViewById(R.id.progressView);

        // Tapping the coloured span opens WebActivity with the address, the dialog title as page
        // name and a tracking key, then closes the dialog.
        ViewUtils.linkifyView(true, urlView,
                new SpannablePart(Color.parseColor("#3cb878"), wormholeUrl, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("url", wormholeUrl);
                        intent.putExtra("pageName", getContext().getString(R.string.wormhole_dialog_title));
                        intent.putExtra("trackingKey", "time_wormhole_content");
                        getContext().startActivity(intent);

                        WormholeSettingsDialog.this.dismiss();
                    }
                }));

        // Set before the listener is attached, so this initial value does not start a SwitchTask.
        switchView.setChecked(device.isWormholeEnabled());

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes made by the tasks themselves; without this guard, applying a
                // server response would send that value straight back to the server.
                if(checkingByCode){
                    return;
                }

                // The switch already shows the new value; SwitchTask later confirms or reverts it.
                new SwitchTask(null, null, isChecked).execute();
            }
        });

        // Fetches the server's state so the switch ends up showing it instead of the value held in
        // the device object.
        new GetTask(null, null).execute();
    }

    /**
     * Sends one on/off request in the background, then reconciles the switch with the outcome in
     * onPostExecute.
     */
    private class SwitchTask extends ProgressAwareTask<Void, Void, Void> {
        WsHTTPResponse<RESTShellDevice> response;
        boolean switchOn;

        public SwitchTask(Activity activity, ProgressAware progressAware, boolean switchOn) {
            super(activity, progressAware);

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
            // The response is kept in a field because the task's result type is Void.
            response = service.setWormholeOn(device.getUrl(), switchOn);

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            progressView.setVisibility(View.INVISIBLE);

            // On success the switch follows the state the server reports, which may differ from
            // the state that was requested.
            if(response.ok()){
                RESTShellDevice updatedDevice = response.getExpectedResponse();
                checkingByCode = true;
                switchView.setChecked(updatedDevice.isWormholeEnabled());
                checkingByCode = false;
            }else{
                checkingByCode = true;
                // On failure the switch is flipped back, undoing the user's toggle (a failed
                // switch-on returns it to off), and an error toast is shown.
                switchView.setChecked(!switchView.isChecked());
                checkingByCode = false;

                DTPToastUtil.dispatch(getContext().getString(R.string.wormhole_change_error),
                                      DTPToastUtil.DTPToastTheme.DARK,
                                      getContext());
            }
        }
    }

    /**
     * Reads the current wormhole state once, when the dialog is created.
     */
    private class GetTask extends ProgressAwareTask<Void, Void, Void> {

        WsHTTPResponse<RESTShellDevice> response;

        public GetTask(Activity activity, ProgressAware progressAware) {
            super(activity, progressAware);

            setBroadcastingProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = service.getWormholeOn(device.getUrl());

            return null;
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            progressView.setVisibility(View.INVISIBLE);

            if(response.ok()){
                RESTShellDevice updatedDevice = response.getExpectedResponse();
                checkingByCode = true;
                switchView.setChecked(updatedDevice.isWormholeEnabled());
                checkingByCode = false;
            }else{
                DTPToastUtil.dispatch(getContext().getString(R.string.wormhole_get_error),
                                      DTPToastUtil.DTPToastTheme.DARK,
                                      getContext());
            }
        }
    }
}
