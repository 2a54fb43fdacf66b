/*
 * Collects an email address and asks the server to send a password reset for it. prepareViews
 * wires the next button and the keyboard action to nextAction, prefills the field from
 * LoginEmailActivity.CURRENT_EMAIL, and adds a text watcher that keeps the button enabled only
 * while the typed address passes the sanity check. nextAction checks the address again with a
 * second validator and starts ForgotTask. The task shows a progress dialog and calls
 * shellService.resetPassword off the main thread. On success it opens ForgotDoneActivity and
 * finishes; otherwise it shows the error under the field. The dontOverrideAnim flag tells finish()
 * whether to keep the forward transition.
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

import com.core.common.ErrorDisplayer;
import com.core.common.ViewUtils;
import com.core.common.validation.EmailSanityValidator;
import com.core.common.validation.EmailValidator;
import com.core.common.validation.Validator;
import com.core.network.ws.WsHTTPResponse;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

public class LoginForgotPassword extends FormActivity {

    private Button nextButton;
    private DTPEditText usernameView;
    private DTPTextView infoView;
    private ImageView backArrow;
    /**
     * Used only when submitting, in nextAction; the sanity validator below handles the live checks
     * while typing and on prefill.
     */
    private Validator emailValidator = new EmailValidator();
    private Validator emailSanityValidator = new EmailSanityValidator();
    /**
     * Set to true just before finish() when leaving forward, so that finish() keeps the transition
     * already chosen instead of applying the closing animation.
     */
    private boolean dontOverrideAnim;

    @Override
    protected void onBeforeCreate() {
        setDoesNotRequireLogin(true);
        // A window feature must be requested before the content view is set, so the request is
        // made in this early hook.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        // The action bar is hidden because the layout has its own back arrow (backArrow below).
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // add enter exit animations for closing
        if (dontOverrideAnim) {
            return;
        }

        overridePendingTransition(R.anim.shell_finish_activity_enter, R.anim.shell_finish_activity_exit);
    }

    ErrorDisplayer errorDisplayer;

    @Override
    protected void prepareViews() {

        errorDisplayer = ErrorDisplayer.getInstance();

        prepareFormViews();

        nextButton = findViewById(R.id.nextButton);
        usernameView = findViewById(R.id.usernameView);
        infoView = findViewById(R.id.infoView);

        nextButton.setOnClickListener(v -> nextAction());

        usernameView.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER);
        usernameView.setOnEditorActionListener((v, actionId, event) -> {
            // Acts on the keyboard's labelled action key (its action id is KEYCODE_ENTER, as set
            // above) and only on the key-down of Enter, so one press starts one request and not a
            // second on key-up. Returning false leaves the event to default handling.
            if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                nextAction();
            return false;
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Autofill hints exist only from API 26 (O), so older devices skip this call.
            usernameView.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        }

        backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(v -> onBackPressed());

        // After each edit the trimmed text is checked again. The button's tag holds the previous
        // result, so the alpha fades only when the state flips. For example, tag false at alpha
        // 0.4 plus a now-valid address gives a fade from 0.4 to 1, then tag true and the button
        // enabled.
        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Returns without touching the button if the field or validator is missing.
                if (usernameView == null || usernameView.getText() == null
                        || usernameView.getText().toString().trim() == null || emailSanityValidator == null)
                    return;

                boolean emailValid = emailSanityValidator.validate(usernameView.getText().toString().trim());
                // If the tag was never set (no prefill), the first edit sets the enabled state
                // without any fade.
                if (nextButton.getTag() instanceof Boolean && ((Boolean) nextButton.getTag()).booleanValue() != emailValid) {
                    ViewUtils.applyAlphaAnimation(nextButton, emailValid ? 0.4f : 1f, emailValid ? 1f : 0.4f, 400);
                }

                nextButton.setTag(Boolean.valueOf(emailValid));
                nextButton.setEnabled(emailValid);

                // Any edit hides an error that is currently shown.
                if (infoView.getVisibility() == View.VISIBLE)
                    setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        // Prefill only happens when a previous screen left an email in the static field. A valid
        // one marks the button enabled; an invalid one dims and disables it. When the field is
        // null, neither branch runs and the tag stays unset.
        if (LoginEmailActivity.CURRENT_EMAIL != null && emailSanityValidator != null) {
            if (emailSanityValidator.validate(LoginEmailActivity.CURRENT_EMAIL)) {
                usernameView.setText(LoginEmailActivity.CURRENT_EMAIL);
                nextButton.setTag(Boolean.valueOf(true));
                animateInput(true);
            } else {
                ViewUtils.applyAlphaAnimation(nextButton, 1f, 0.4f, 400);
                nextButton.setTag(Boolean.valueOf(false));
                nextButton.setEnabled(false);
            }
        }

        usernameView.requestFocus();
        // Removing the transformation method drops the button's all-caps display, so the label
        // shows as written.
        nextButton.setTransformationMethod(null);
        // The watcher is added after the prefill setText, so the prefill does not trigger it.
        usernameView.addTextChangedListener(tw);

        Typeface raleway_regular = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        nextButton.setTypeface(raleway_regular);
    }

    /**
     * The raw, untrimmed text is validated and sent here, while the watcher checks the trimmed
     * text.
     */
    private void nextAction() {
        if (usernameView.getText() == null)
            return;

        String email = usernameView.getText().toString();
        if (emailValidator.validate(email)) {
            new ForgotTask(this, usernameView.getText().toString(), null).execute();
        } else {
            setError(getString(R.string.dtp_invalid_email));
        }
    }

    /**
     * A non-null message is shown and the field shakes; a repeat count of 2 plays the shake three
     * times. Null hides the message with INVISIBLE, which keeps its space in the layout.
     */
    private void setError(String error) {
        if (error != null) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(error);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
            anim.setRepeatCount(2);
            usernameView.startAnimation(anim);
        } else {
            infoView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_login_forgot;
    }

    @Override
    protected String getGAPageName() {
        return "ResetPassword";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_reset_password_page";
    }

    /**
     * Reads the email given at construction, stores the server reply in response during the
     * background step, and reads it back in onPostExecute on the main thread.
     */
    private class ForgotTask extends ProgressAwareTask<Void, Void, Void> {
        private String email;
        WsHTTPResponse response;
        ProgressDialog progress;

        public ForgotTask(Activity activity, String email, ProgressAware listener) {
            super(activity, listener);
            this.email = email;
        }

        @Override
        protected int getLoadingTextResource() {
            return R.string.forgot_loading;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the base class's own pre-execute step, and the task keeps
            // a reference to it so it can be dismissed later.
            progress = ViewUtils.showInderetminateProgressDialog(LoginForgotPassword.this,
                    getString(R.string.forgot_loading),
                    ContextCompat.getColor(LoginForgotPassword.this, R.color.text_usual_color), false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; the result is read only in onPostExecute.
            response = shellService.resetPassword(email);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissal is guarded and any exception is logged, so a dialog whose window is
            // already gone does not stop the result handling below.
            if (progress != null && progress.isShowing())
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    Log.e(getClass().getName(), "error", e);
                }

            // On success the keyboard is hidden and the email is forwarded to the done screen. The
            // flag is set after the forward transition and before finish(), so finish() leaves
            // that transition alone.
            if (response.ok()) {
                hideKeyboard();
                Intent intent = new Intent(LoginForgotPassword.this, ForgotDoneActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
                dontOverrideAnim = true;
                overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
                finish();
            } else {
                if (response.getError() != null) {
                    setError(response.getError().getMessage());
                } else {
                    // Fallback text when the failed response carries no error object.
                    setError("Error resetting password");
                }
            }

            // The analytics event is sent after every reset attempt, whether it succeeded or
            // failed.
            Bundle bundle = new Bundle();
            bundle.putString("page", getGAPageName());
            bundle.putString("event_type", "android_reset_password");
            FirebaseHandler.getInstance(LoginForgotPassword.this).trackEvent(bundle);
        }
    }
}
