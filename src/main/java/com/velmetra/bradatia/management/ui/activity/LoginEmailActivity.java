/*
 * The first login step. prepareViews wires the Next button and the keyboard's enter action to
 * nextAction, and a text watcher that enables Next while the sanity validator passes. It then asks
 * CredentialsHandler for stored credentials in the background. When credentials arrive, the
 * password screen opens with both the email and the password. Both paths record the address in
 * CURRENT_EMAIL. This activity is not finished when the password screen opens, so Back returns to
 * it.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;

import com.core.common.ViewUtils;
import com.core.common.validation.EmailSanityValidator;
import com.core.common.validation.EmailValidator;
import com.core.common.validation.Validator;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.utils.CredentialsConnectionCallback;
import com.velmetra.bradatia.management.utils.CredentialsHandler;
import com.velmetra.bradatia.management.utils.CredentialsRequestCallback;

/**
 * First login step: the email. Next is enabled while the sanity validator accepts the text; the
 * full validator runs on submit, and the password step gets the address in EXTRA_EMAIL. Saved
 * credentials, when the credentials service has some, skip both steps' typing.
 */
public class LoginEmailActivity extends FormActivity {

    /** The last address submitted here; the password reset screen starts from it. */
    public static String CURRENT_EMAIL;

    private Button nextButton;
    private ImageView backArrow;
    private DTPEditText usernameView;
    private DTPTextView infoView;

    /**
     * The stricter validator, used only by nextAction; the sanity validator below only gates the
     * button.
     */
    private Validator emailValidator = new EmailValidator();
    private Validator emailSanityValidator = new EmailSanityValidator();

    @Override
    protected void onBeforeCreate() {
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
        nextButton = findViewById(R.id.nextButton);
        usernameView = findViewById(R.id.usernameView);
        infoView = findViewById(R.id.infoView);

        nextButton.setOnClickListener(v -> nextAction());
        nextButton.setTransformationMethod(null);
        // The action id set here is KEYCODE_ENTER, which is why the listener compares actionId
        // against that value.
        usernameView.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER);
        usernameView.setOnEditorActionListener((v, actionId, event) -> {
            // Because && binds tighter than ||, this fires on actionId ENTER, or on IME_NULL with
            // a key-down event. Returning false leaves the action to the default handling as well.
            if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                nextAction();
            return false;
        });
        usernameView.requestFocus();

        backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(v -> onBackPressed());

        ViewUtils.applyAlphaAnimation(nextButton, 1f, 0.4f, 400);
        nextButton.setTag(false);
        // Next starts dimmed and disabled. The tag tracks the enabled state so the watcher
        // animates only when it changes.
        nextButton.setEnabled(false);

        usernameView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // For example, when the sanity validator first accepts the text, valid becomes
                // true against a tag of false, so the button fades in. Later keystrokes that keep
                // it valid cause no new animation.
                boolean valid = emailSanityValidator.validate(usernameView.getText().toString().trim());
                if ((Boolean) nextButton.getTag() != valid) {
                    ViewUtils.applyAlphaAnimation(nextButton, valid ? 0.4f : 1f, valid ? 1f : 0.4f, 400);
                }
                nextButton.setTag(valid);
                nextButton.setEnabled(valid);
                if (infoView.getVisibility() == View.VISIBLE) {
                    setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // A connection failure is ignored, and the screen stays ready for typing.
        CredentialsHandler credentialsHandler = new CredentialsHandler(this, new CredentialsConnectionCallback() {
            @Override
            public void onFail() {
            }
        });
        credentialsHandler.getCredentialsAsync(new CredentialsRequestCallback() {
            @Override
            public void onCredentaials(String email, String password) {
                // This path passes the password as well and does not override the transition
                // animation, unlike nextAction.
                CURRENT_EMAIL = email;
                Intent intent = new Intent(LoginEmailActivity.this, LoginPasswordActivity.class);
                intent.putExtra(LoginPasswordActivity.EXTRA_EMAIL, email);
                intent.putExtra(LoginPasswordActivity.EXTRA_PASSWORD, password);
                startActivity(intent);
            }

            @Override
            public void onFailed(String reason) {
            }
        });
    }

    private void nextAction() {
        String email = usernameView.getText().toString().trim();
        // The same trimmed text that enabled the button, now checked by the full validator. A
        // rejected address shows an error instead of moving on.
        if (emailValidator.validate(email)) {
            CURRENT_EMAIL = email;
            Intent intent = new Intent(this, LoginPasswordActivity.class);
            intent.putExtra(LoginPasswordActivity.EXTRA_EMAIL, email);
            startActivity(intent);
            // Must follow startActivity to apply to that transition.
            overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
        } else {
            setError(getString(R.string.dtp_invalid_email_addr));
        }
    }

    /**
     * Passing null hides the text with INVISIBLE, keeping its space. A non-null error shows the
     * text and shakes the field three times.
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
        // Shared with LoginAuthyActivity.
        return R.layout.activity_login_email;
    }

    @Override
    protected String getGAPageName() {
        return "Login1page";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_login1_page";
    }
}
