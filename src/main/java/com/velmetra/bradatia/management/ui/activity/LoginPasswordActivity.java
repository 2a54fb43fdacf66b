/*
 * Second login step: the user types the password for an email handed over in the intent, or an
 * email and password both arrive in the intent and sign-in starts on its own. Extras are read
 * before the base class's onCreate runs. SignInTask calls shellService.connect in the background.
 * When no second factor is needed, it also stores the auth token and profile, registers the user
 * with Intercom and logs an analytics event. Back on the main thread, success saves credentials
 * (if the password was typed) and opens either LoginAuthyActivity or BrowserActivity. Failure
 * deletes credentials that were passed in and shows an error. dontOverrideAnim works with finish()
 * as on the other login screens.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.core.common.ViewUtils;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.network.ws.restMessages.RestLoginResponse;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.utils.CredentialsConnectionCallback;
import com.velmetra.bradatia.management.utils.CredentialsHandler;
import com.velmetra.bradatia.management.utils.CredentialsSaveCallback;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class LoginPasswordActivity extends FormActivity {

    /**
     * Intent keys for incoming credentials. EXTRA_EMAIL is also used to forward the email to
     * LoginAuthyActivity.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";
    private DTPEditText passwordView;
    private Button nextButton;
    private Button forgotButton;
    private DTPTextView infoView;
    private ImageView backArrow;
    /**
     * Set before finish() when moving forward, so finish() keeps the forward transition.
     */
    private boolean dontOverrideAnim;
    /**
     * Email the password is checked against, for both typed and passed-in passwords.
     */
    private String extraEmail;
    /**
     * Non-null means credentials came from the caller. This starts sign-in at once, skips saving
     * credentials on success and deletes them on failure.
     */
    private String extraPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so both fields are set before the base class's creation steps
        // run.
        if (getIntent() != null && getIntent().getExtras() != null) {
            extraEmail = getIntent().getExtras().getString(EXTRA_EMAIL);
            extraPassword = getIntent().getExtras().getString(EXTRA_PASSWORD);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        setDoesNotRequireLogin(true);
        // Requested in this early hook because window features must be set before the content
        // view.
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

        nextButton = findViewById(R.id.nextButton);
        // The password field uses the usernameView id in this layout.
        passwordView = findViewById(R.id.usernameView);
        infoView = findViewById(R.id.infoView);
        forgotButton = findViewById(R.id.forgotButton);

        // A null transformation method removes the buttons' all-caps display.
        nextButton.setTransformationMethod(null);
        forgotButton.setOnClickListener(v -> forgotAction());
        forgotButton.setTransformationMethod(null);
        passwordView.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER);
        passwordView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                nextAction();
            return false;
        });
        backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(v -> onBackPressed());
        nextButton.setOnClickListener(v -> nextAction());
        // The button starts dimmed, disabled and tagged false, so the first non-empty edit fades
        // it from 0.4 to 1.
        ViewUtils.applyAlphaAnimation(nextButton, 1f, 0.4f, 400);
        nextButton.setTag(Boolean.valueOf(false));
        nextButton.setEnabled(false);

        // Enables the button while the trimmed password is non-empty. For example, "  " gives size
        // 0 and a disabled button. The tag holds the last state so the fade runs only when it
        // flips, and any edit hides a shown error.
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int size = passwordView.getText().toString().trim().length();
                if (nextButton.getTag() instanceof Boolean && ((Boolean) nextButton.getTag()).booleanValue() != (size > 0)) {
                    ViewUtils.applyAlphaAnimation(nextButton, size > 0 ? 0.4f : 1f, size > 0 ? 1f : 0.4f, 400);
                }

                nextButton.setTag(Boolean.valueOf(size > 0));
                nextButton.setEnabled(size > 0);
                if (infoView.getVisibility() == View.VISIBLE) {
                    setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        Typeface raleway_regular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        nextButton.setTypeface(raleway_regular);
        forgotButton.setTypeface(raleway_regular);

        passwordView.addTextChangedListener(tw);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Autofill hints are available only from API 26 (O).
            passwordView.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
        passwordView.requestFocus();
        // Auto sign-in starts at the end of view setup using the passed-in pair, while the field
        // is still empty.
        if (extraPassword != null) {
            new SignInTask(this, extraEmail, extraPassword, null).execute();
        }
    }

    private void setError(String error) {
        if (error != null) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(error);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
            anim.setRepeatCount(2);
            passwordView.startAnimation(anim);
        } else {
            infoView.setVisibility(View.INVISIBLE);
        }
    }

    private void nextAction() {
        // Sends the untrimmed field text together with the email from the intent.
        new SignInTask(this, extraEmail, passwordView.getText().toString(), null).execute();
    }

    /**
     * Moves to the reset screen and closes this one. The flag set before finish() keeps the
     * forward transition instead of the closing one.
     */
    private void forgotAction() {
        Intent intent = new Intent(LoginPasswordActivity.this, LoginForgotPassword.class);

        startActivity(intent);
        overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
        dontOverrideAnim = true;
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Skips the closing animation when a forward transition was already chosen.
        if (dontOverrideAnim) {
            return;
        }

        overridePendingTransition(R.anim.shell_finish_activity_enter, R.anim.shell_finish_activity_exit);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_login_password;
    }

    @Override
    protected String getGAPageName() {
        return "Login2page";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_login2_page";
    }

    private class SignInTask extends ProgressAwareTask<Void, Void, Void> {
        /**
         * Filled in doInBackground and read in onPostExecute. loginResult is set only when the
         * connect response is valid.
         */
        WsHTTPResponse<RestLoginResponse> response;
        RestLoginResponse loginResult;
        String login;
        String password;
        ProgressDialog progress;

        public SignInTask(Activity activity, String login, String password, ProgressAware listener) {
            super(activity, listener);
            this.login = login;
            this.password = password;
        }

        @Override
        protected int getLoadingTextResource() {
            return R.string.signup_step_signin_loading;
        }

        @Override
        protected void onPreExecute() {
            progress = ViewUtils.showInderetminateProgressDialog(LoginPasswordActivity.this,
                    getString(R.string.signup_step_signin_loading),
                    ContextCompat.getColor(LoginPasswordActivity.this, R.color.text_usual_color), false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Background thread: the connect result decides everything that onPostExecute does.
            response = shellService.connect(login, password);

            // The assignment in the condition runs only for a valid response, so loginResult is
            // never null when onPostExecute reads it under response.isValid(). A non-null Authy
            // token means a second factor is needed, so the token and profile are not stored here.
            if (response.isValid() && (loginResult = response.getExpectedResponse()).getAuthyToken() == null) {
                // The auth token is stored before the profile request is made.
                prefs.setAuthToken(loginResult.getToken());

                WsHTTPResponse<RESTShellUser> profileResponse = shellService.getProfile();

                if (profileResponse.isValid()) {
                    RESTShellUser profile = profileResponse.getExpectedResponse();
                    prefs.setRESTShellUser(profile);
                    // Intercom errors are logged so they cannot fail an otherwise successful
                    // sign-in.
                    try {
                        Intercom.client().registerIdentifiedUser(new Registration().withUserId(profile.getUid()));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "error", e);
                    }

                }

                // Logged for every sign-in without a second factor, even when the profile fetch
                // failed.
                Bundle bundle = new Bundle();
                bundle.putString("page", getGAPageName());
                bundle.putString("event_type", "android_signin");
                FirebaseHandler.getInstance(LoginPasswordActivity.this).trackEvent(bundle);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progress != null && progress.isShowing())
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "error", e);
                }
            if (response.isValid()) {
                // Credentials are saved only when the user typed the password. The callbacks are
                // empty, so the save outcome is ignored, and exceptions are logged.
                if (extraPassword == null) {
                    try {
                        new CredentialsHandler(LoginPasswordActivity.this, new CredentialsConnectionCallback() {
                            @Override
                            public void onFail() {

                            }
                        }).saveCredentialsAsync(login, password, new CredentialsSaveCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFail(String reason) {

                            }
                        });
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "error", e);
                    }
                }

                // The second-factor branch does not call finish(), so back returns to this screen;
                // the direct branch sets the flag, hides the keyboard and closes it.
                if (loginResult.getAuthyToken() != null) {
                    Intent intent = new Intent(LoginPasswordActivity.this, LoginAuthyActivity.class);
                    intent.putExtra(EXTRA_EMAIL, extraEmail);
                    startActivity(intent);
                    overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
                } else {
                    Intent intent = new Intent(LoginPasswordActivity.this, BrowserActivity.class);
                    intent.putExtra("firstLaunched", true);
                    dontOverrideAnim = true;
                    startActivity(intent);
                    overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
                    hideKeyboard();
                    finish();
                }
            } else {
                // If passed-in credentials are rejected, they are removed so they are not offered
                // again.
                if (extraPassword != null) {
                    CredentialsHandler handler = new CredentialsHandler(LoginPasswordActivity.this, new CredentialsConnectionCallback() {
                        @Override
                        public void onFail() {
                        }
                    });
                    handler.deleteCredentials(extraEmail, extraPassword);
                }

                // Prefers the server's message and falls back to a string resource.
                if (response.getError() != null) {
                    setError(response.getError().getMessage());
                } else {
                    setError(getString(R.string.dtp_error_signing_in));
                }
            }
        }

    }

}
