/*
 * The second-factor screen. The user types a numeric code, and Next is enabled only while the
 * trimmed text is non-empty. On tap, VerifyTask sends the email and code through shellService in
 * the background. On success it stores the token, fetches and stores the profile, registers the
 * user with Intercom, then opens BrowserActivity and finishes. On failure the error is shown under
 * the field and the field shakes. The email step's layout is reused, with its title text changed.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.core.common.ViewUtils;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.network.ws.restMessages.RestVerifyTokenResponse;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

/**
 * Two-factor login step, opened by LoginPasswordActivity when the login reply asks for a code.
 * The code is verified with the email from EXTRA_EMAIL; on success the session token and profile
 * are stored and the device list opens.
 */
public class LoginAuthyActivity extends FormActivity {

    /**
     * Null when the intent carries no extras; it is then passed to verify2faToken as it is.
     */
    private String extraEmail;
    private Button nextButton;
    private ImageView backArrow;
    private DTPEditText codeView;
    private DTPTextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Read before super.onCreate, so it is set before any setup the base class runs.
            extraEmail = getIntent().getExtras().getString(LoginPasswordActivity.EXTRA_EMAIL);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        // No session exists yet at this step, so the screen is marked as not requiring login.
        setDoesNotRequireLogin(true);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void prepareViews() {
        prepareFormViews();
        ((TextView) findViewById(R.id.titleView)).setText(R.string.login_authy_title);
        ((TextView) findViewById(R.id.usernameMockView)).setText(R.string.login_authy_title);
        // The layout's title and mock label both show the authy title, set just above.
        nextButton = findViewById(R.id.nextButton);
        // The layout's username field is used as the code field and switched to numeric input.
        codeView = findViewById(R.id.usernameView);
        codeView.setInputType(InputType.TYPE_CLASS_NUMBER);
        infoView = findViewById(R.id.infoView);
        backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(v -> onBackPressed());

        // Clearing the transformation method keeps the label as written instead of the button's
        // default all-caps.
        nextButton.setTransformationMethod(null);
        // Each tap starts a new task with the trimmed code and no ProgressAware listener.
        nextButton.setOnClickListener(v -> new VerifyTask(this, codeView.getText().toString().trim(), null).execute());
        ViewUtils.applyAlphaAnimation(nextButton, 1f, 0.4f, 400);
        nextButton.setTag(false);
        // The tag stores the current enabled state as a Boolean, so the text watcher animates the
        // alpha only when that state flips.
        nextButton.setEnabled(false);

        codeView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                boolean filled = s.toString().trim().length() > 0;
                // For example, typing the first digit gives filled=true against a tag of false, so
                // the button fades from 0.4 to 1. The second digit matches the tag, so no
                // animation runs.
                if ((Boolean) nextButton.getTag() != filled) {
                    ViewUtils.applyAlphaAnimation(nextButton, filled ? 0.4f : 1f, filled ? 1f : 0.4f, 400);
                }
                nextButton.setTag(filled);
                nextButton.setEnabled(filled);
                // Any edit hides an error that is currently shown.
                if (infoView.getVisibility() == View.VISIBLE) {
                    setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        codeView.requestFocus();
    }

    /**
     * Passing null hides the text with INVISIBLE, which keeps its space so the form does not
     * shift.
     */
    private void setError(String error) {
        if (error != null) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(error);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
            // A repeat count of 2 plays the shake three times in total.
            anim.setRepeatCount(2);
            codeView.startAnimation(anim);
        } else {
            infoView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getContentViewResource() {
        // The same layout as LoginEmailActivity.
        return R.layout.activity_login_email;
    }

    @Override
    protected String getGAPageName() {
        return "LoginAuthyPage";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_login_authy_page";
    }

    /**
     * Verifies the code, stores the token and the profile, then opens the device list.
     */
    private class VerifyTask extends ProgressAwareTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read on the main thread in onPostExecute.
         */
        WsHTTPResponse<RestVerifyTokenResponse> response;
        String code;
        ProgressDialog progress;

        VerifyTask(Activity activity, String code, ProgressAware listener) {
            super(activity, listener);
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            progress = ViewUtils.showInderetminateProgressDialog(LoginAuthyActivity.this,
                    getString(R.string.signup_step_signin_loading),
                    ContextCompat.getColor(LoginAuthyActivity.this, R.color.text_usual_color), false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = shellService.verify2faToken(extraEmail, code);
            // The token is stored only when both the HTTP reply and its payload are valid. The
            // profile is requested after the token has been stored.
            if (isVerified()) {
                prefs.setAuthToken(response.getExpectedResponse().getToken());
                WsHTTPResponse<RESTShellUser> profileResponse = shellService.getProfile();
                // If the profile request fails, the token stays stored and the code still counts
                // as verified, so the browser opens without a stored profile.
                if (profileResponse.isValid()) {
                    RESTShellUser profile = profileResponse.getExpectedResponse();
                    prefs.setRESTShellUser(profile);
                    try {
                        // An Intercom failure is only logged and does not stop the login.
                        Intercom.client().registerIdentifiedUser(new Registration().withUserId(profile.getUid()));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "error", e);
                    }
                }
            }
            return null;
        }

        private boolean isVerified() {
            return response.isValid() && response.getExpectedResponse() != null
                    && response.getExpectedResponse().isValid();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed on every outcome before the result is handled.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            if (isVerified()) {
                Intent intent = new Intent(LoginAuthyActivity.this, BrowserActivity.class);
                // The BrowserActivity intent carries "firstLaunched" set to true.
                intent.putExtra("firstLaunched", true);
                startActivity(intent);
                overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
                hideKeyboard();
                // Finishing means Back from the browser does not return to the code screen.
                finish();
            } else if (response.getError() != null) {
                setError(response.getError().getMessage());
            } else if (response.getExpectedResponse() != null && response.getExpectedResponse().getError() != null) {
                setError(response.getExpectedResponse().getError());
            } else {
                setError(getString(R.string.dtp_error_signing_in));
            }
        }
    }
}
