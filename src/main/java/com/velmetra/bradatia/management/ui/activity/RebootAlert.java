/*
 * Asks the user to confirm rebooting a device whose name and reboot URL arrive as intent extras.
 * Confirming runs RebootTask, which calls shellService with the URL in the background while a
 * progress bar shows, then either closes the alert or shows an error and leaves it open. Sizing
 * and tap-out dismissal come from ModalActivity, with the width rule overridden here.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.messages.AbstractMessage;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class RebootAlert extends ModalActivity {

    /**
     * Callers put the URL and the name shown in the question under these keys.
     */
    public static final String EXTRA_REBOOT_URL = "rebootUrl";
    public static final String EXTRA_DEVICE_NAME = "deviceName";

    private DTPButton buttonReboot;
    private DTPButton buttonCancel;
    private DTPTextView contentView;
    private SmoothProgressBar progressView;
    private DTPTextView errorView;

    String extraRebootUrl;
    String extraDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the fields are set before anything it runs;
        // without extras both stay null.
        if(getIntent() != null) {
            if (getIntent().getExtras() != null) {
                extraRebootUrl = getIntent().getExtras().getString(EXTRA_REBOOT_URL);
                extraDeviceName = getIntent().getExtras().getString(EXTRA_DEVICE_NAME);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void prepareViews() {

        contentView = findViewById(R.id.contentView);
        buttonCancel = findViewById(R.id.buttonCancel);
        progressView = findViewById(R.id.progressView);
        buttonCancel.setText(getString(R.string.term_reboot_no));

        errorView = findViewById(R.id.errorView);

        buttonReboot = findViewById(R.id.buttonReboot);
        buttonReboot.setText(getString(R.string.term_reboot_yes));

        // The cancel button gets the grey variant and reboot gets red, with both texts then set to
        // the usual text colour.
        buttonCancel.setColorVariant(DTPButton.ButtonColorVariant.GREY_REBOOT);
        buttonReboot.setColorVariant(DTPButton.ButtonColorVariant.RED);

        buttonCancel.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        buttonReboot.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));

        // The prompt is the question string, a space and the quoted device name, e.g. a device
        // named Lobby ends the text with "Lobby" ?.
        contentView.setText(getString(R.string.term_reboot_question) + " \"" + extraDeviceName + "\" ?");

        buttonCancel.setTextSizeDP(15);
        buttonReboot.setTextSizeDP(15);

        buttonCancel.setOnClickListener(v -> {
            finish();
        });

        buttonReboot.setOnClickListener(v -> {

            // Each tap starts a new task; it gets this activity and no ProgressAware.
            new RebootTask(this, null).execute();
        });
    }

    @Override
    protected void updateDimensions() {
        // The base width is the window width in portrait but the window height in landscape, so
        // the dialog does not span the long side. For example, a 1920x1080 landscape phone gives
        // 1080 - 192 = 888 px.
        int width =metricsProvider.getWindowWidth(true);
        int baseWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                metricsProvider.getWindowHeight(true) : width;

        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.width = baseWidth - getHorizontalPaddings();
        // Unlike ModalActivity, which takes 220 px off the window height, the height here follows
        // the content.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        getWindow().setAttributes(params);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.alert_reboot;
    }

    @Override
    protected String getGAPageName() {
        return "RebootModal";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_reboot_modal_page";
    }

    private class RebootTask extends ProgressAwareTask<Void, Void, Void>{

        /**
         * Set by doInBackground and read by onPostExecute after the call returns.
         */
        WsHTTPResponse<AbstractMessage> response;

        public RebootTask(Activity activity, ProgressAware aware) {
            super(activity, aware);
            setBroadcastingProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hides the error from an earlier try before the new attempt starts.
            errorView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The blocking network call stays on the background thread; only its result is kept.
            response = shellService.callReboot(extraRebootUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressView.setVisibility(View.INVISIBLE);

            // On success the alert closes; otherwise the error text appears and both buttons stay
            // usable, so the user can retry or cancel.
            if(response.ok()) {
                finish();
            } else {
                errorView.setText(getString(R.string.term_reboot_error));
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
