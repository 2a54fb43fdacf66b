/*
 * Shows the confirmation screen after a password reset request, with the address the mail went to
 * taken from the launching intent's "email" extra. One button reopens the reset form and closes
 * this screen, and the other just closes it. finish plays a closing transition unless the reopen
 * path has already chosen its own.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

public class ForgotDoneActivity extends AbstractRoboActivity {

    public static final String EXTRA_EMAIL = "email";

    private ImageView backArrow;
    private Button reenterButton;
    private Button loginButton;
    private DTPTextView emailInfoView;

    boolean dontOverrideAnim;
    String extraEmail;

    @Override
    protected void onBeforeCreate() {
        // Marks the screen as reachable without a login; the action bar requested next is hidden
        // again in onBeforeSetContentView.
        setDoesNotRequireLogin(true);
        getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The email is read before super.onCreate, so extraEmail is already set when prepareViews
        // builds the info text; without the extra it stays null, and string concatenation then
        // appends the text null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            extraEmail = getIntent().getExtras().getString(EXTRA_EMAIL);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Only reenterAction sets this, after it has applied the forward transition for the form
        // it opens; overriding here would replace that transition.
        if (dontOverrideAnim) {
            return;
        }

        overridePendingTransition(R.anim.shell_finish_activity_enter, R.anim.shell_finish_activity_exit);
    }

    @Override
    protected void prepareViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        emailInfoView = findViewById(R.id.emailInfoView);
        reenterButton = findViewById(R.id.reenterButton);
        loginButton = findViewById(R.id.loginButton);

        emailInfoView.setText(getString(R.string.dtp_email_sent_to) + extraEmail);

        reenterButton.setTypeface(typeface);
        loginButton.setTypeface(typeface);

        // Both buttons close this screen; only the reenter path opens another activity first.
        reenterButton.setOnClickListener(view -> reenterAction());
        loginButton.setOnClickListener(view -> loginAction());

        backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(view -> onBackPressed());
    }

    private void loginAction() {
        // Closing returns to whatever screen lies beneath this one in the task.
        finish();
    }

    private void reenterAction() {
        startActivity(new Intent(this, LoginForgotPassword.class));
        // The flag must be set before finish runs, because finish reads it to skip its own closing
        // transition.
        dontOverrideAnim = true;
        overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
        finish();
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_login_forgot_done;
    }

    @Override
    protected String getGAPageName() {
        return "ResetDone";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_reset_done_page";
    }
}
