/*
 * Shows a device's live buttons. The device arrives as JSON in EXTRA_SERIALIZED_DEVICE and is
 * parsed in prepareViews, where a LiveButtonsCommandHandler is created for it and started with go.
 * The handler reports back through four listener callbacks: rendered schemes, no config, a loading
 * error, or an outdated device. Because these callbacks can arrive off the main thread, view
 * changes are posted with runOnUiThread. The handler is paused and resumed with the activity and
 * closed when it is destroyed.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.core.network.ws.restMessages.RESTShellDevice;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import java.util.List;

/**
 * The device's live buttons: reads the device's actions config over its own shell, then shows
 * one control per button declared there. Each control runs its script on the device.
 */
public class LiveButtonsActivity extends AbstractRoboActivity implements LiveButtonsCommandHandler.LiveButtonsCommandHandlerListener {

    /**
     * The value must be a RESTShellDevice in JSON form.
     */
    public static final String EXTRA_SERIALIZED_DEVICE = "serializedDevice";

    /**
     * Stays null when the intent has no extras.
     */
    private String serializedDevice;
    private RESTShellDevice device;
    private LiveButtonsCommandHandler buttonsHandler;
    private ImageButton menuBackButton;
    private DTPTextView deviceNameView;
    private View progressView;
    private DTPTextView errorView;
    private LinearLayout buttonsWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because prepareViews parses it.
        if (getIntent() != null && getIntent().getExtras() != null) {
            serializedDevice = getIntent().getExtras().getString(EXTRA_SERIALIZED_DEVICE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Window features have to be requested before content is added, which is why this happens
        // in this early hook.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if (getSupportActionBar() != null) {
            // The action bar is hidden; the layout provides its own back button and device name.
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void prepareViews() {
        device = RESTShellDevice.fromJsonString(serializedDevice, RESTShellDevice.class);
        menuBackButton = findViewById(R.id.menuBackButton);
        deviceNameView = findViewById(R.id.deviceNameView);
        progressView = findViewById(R.id.progressView);
        errorView = findViewById(R.id.errorView);
        buttonsWrapper = findViewById(R.id.buttonsWrapper);

        deviceNameView.setText(device.getName());
        menuBackButton.setOnClickListener(v -> onBackPressed());

        // The handler uses the base activity's shellService. go starts the loading, and the
        // results come back through the callbacks below.
        buttonsHandler = LiveButtonsCommandHandler.create(this, this, device, shellService);
        buttonsHandler.go();
    }

    @Override
    public void onButtonsRendered(List<LiveButtonsCommandHandler.ButtonScheme> schemes) {
        // Called from the socket's thread.
        runOnUiThread(() -> {
            progressView.setVisibility(View.GONE);
            // Existing controls are cleared first, so a repeated callback replaces the buttons
            // instead of appending to them.
            buttonsWrapper.removeAllViews();
            for (LiveButtonsCommandHandler.ButtonScheme scheme : schemes) {
                // a button of an unknown type renders nothing
                View control = scheme.render(this);
                if (control != null) {
                    buttonsWrapper.addView(control);
                }
            }
        });
    }

    @Override
    public void onNoConfig() {
        // the screen that explains custom actions takes this one's place
        startActivity(new Intent(this, LiveButtonPromptActivity.class));
        // Finishing removes this screen from the back stack, so going back from the prompt does
        // not return to an empty screen.
        finish();
    }

    @Override
    public void onErrorLoading() {
        // Hides the progress view and shows the loading error in its place.
        showError(R.string.lb_error_loading);
    }

    @Override
    public void onOutdated() {
        // Same path as a loading error, but with the outdated message.
        showError(R.string.lb_outdated);
    }

    /**
     * message is a string resource id, which setText(int) resolves to text.
     */
    private void showError(int message) {
        runOnUiThread(() -> {
            progressView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(message);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the handler exists only after prepareViews has run.
        if (buttonsHandler != null) {
            buttonsHandler.setPaused(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (buttonsHandler != null) {
            buttonsHandler.setPaused(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (buttonsHandler != null) {
            // The handler is closed before the base class's own teardown runs.
            buttonsHandler.close();
        }
        super.onDestroy();
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_live_buttons;
    }

    @Override
    protected String getGAPageName() {
        return "LiveButtons";
    }

    @Override
    protected String getTackingPageKey() {
        // Key under which the base class records time spent on this page.
        return "time_live_buttons_page";
    }
}
