/*
 * Collects an email address for a password reset, keeps the next button enabled only while the
 * typed text passes a rule check, and submits it through the view model after a second validation.
 * Submission starts from the button or the keyboard enter action. The view model's loading,
 * success and error streams then drive a progress dialog, a move to the done screen, or an inline
 * error with a shake. The launchedNextScreen flag, set on success, tells finish to skip its own
 * back transition.
 */
package com.velmetra.bradatia.management.ui.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.velmetra.bradatia.management.R
import databinding.ActivityLoginForgotPasswordBinding
import base.BaseActivity
import viewmodel.LoginForgotPasswordViewModel
import util.ViewAnimations
import validation.EmailRuleChecker
import validation.EmailValidator

class LoginForgotPasswordActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginForgotPasswordBinding

    private val viewModel: LoginForgotPasswordViewModel by viewModels { LoginForgotPasswordViewModel.Factory() }
    var progressDialog: ProgressDialog? = null
    var email: String? = null
        /**
         * Set on every submit attempt, including invalid ones, and passed as the "email" extra to
         * the done screen on success.
         */
        private set

    /**
     * Becomes true only after the done screen is started, so that screen's forward transition is
     * not replaced by the back transition in finish.
     */
    private var launchedNextScreen = false

    private val emailValidator = EmailValidator()
    private val emailRuleChecker = EmailRuleChecker()

    /**
     * A null error hides the message as INVISIBLE, which keeps its layout space. A non-null error
     * shows it and shakes the input three times: the first run plus a repeatCount of 2.
     */
    private fun showError(error: String?) {
        if (error != null) {
            binding.errorText.visibility = View.VISIBLE
            binding.errorText.text = error
            val animationShake = AnimationUtils.loadAnimation(this@LoginForgotPasswordActivity, R.anim.shake)
            animationShake.repeatCount = 2
            binding.emailInput.startAnimation(animationShake)
        } else {
            binding.errorText.visibility = View.INVISIBLE
        }
    }

    private fun submitEmail() {
        if (binding.emailInput.text != null) {
            email = binding.emailInput.text.toString()
            // Submission checks with emailValidator, while typing only enables the button through
            // emailRuleChecker, so an enabled button can still lead to the invalid email error.
            if (emailValidator.isValid(email)) {
                viewModel.requestReset(binding.emailInput.text.toString())
            } else {
                showError(getString(R.string.dtp_invalid_email))
            }
        }
    }

    private val emailWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Blank or whitespace-only text changes nothing here, so clearing the field keeps the
            // button's last enabled state.
            if (!binding.emailInput.text?.toString()?.trim().isNullOrEmpty()) {
                val isEmailChecked = emailRuleChecker.isValid(binding.emailInput.text.toString().trim())

                // Only animate when the button's enabled state actually changes
                val tag = binding.nextButton.tag
                // The tag stores the last enabled state and is a Boolean only once set here or in
                // onCreate, so the first check after opening with no saved email never animates.
                // For example, a tag of true with text that now fails fades the button from 1.0 to
                // 0.6 over 400 ms.
                if (tag is Boolean && tag != isEmailChecked) {
                    ViewAnimations.animateAlpha(
                        binding.nextButton,
                        if (isEmailChecked) 0.6f else 1.0f,
                        if (isEmailChecked) 1.0f else 0.6f,
                        400
                    )
                }

                binding.nextButton.tag = isEmailChecked
                binding.nextButton.isEnabled = isEmailChecked

                if (binding.errorText.visibility == View.VISIBLE)
                    showError(null)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    override fun getScreenName() = "ResetPassword"

    override fun finish() {
        super.finish()
        // The back transition is applied only when leaving without having opened the done screen.
        if (launchedNextScreen) return
        overridePendingTransition(R.anim.shell_finish_activity_enter, R.anim.shell_finish_activity_exit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setSecureScreen(true)
        super.onCreate(savedInstanceState)
        binding = ActivityLoginForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()

        val typeface = Typeface.createFromAsset(assets, "fonts/Raleway-Regular.ttf");
        binding.nextButton.typeface = typeface
        binding.nextButton.transformationMethod = null
        binding.nextButton.setOnClickListener {
            submitEmail()
        }
        binding.emailInput.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER)
        // Submits only on IME_NULL with ACTION_DOWN, so the key-up of the same press does not
        // submit twice. Returning false leaves the default action handling in place.
        binding.emailInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_NULL && event?.action == KeyEvent.ACTION_DOWN) {
                submitEmail()
            }
            false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.emailInput.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
        }

        binding.backButton.setOnClickListener {
            onBackPressed()
        }

        // Prefills the email stored by LoginEmailActivity. A valid value sets the tag to true, so
        // the next invalid edit fades the button out.
        val savedEmail = LoginEmailActivity.savedEmail
        if (savedEmail != null) {
            if (emailRuleChecker.isValid(savedEmail)) {
                binding.emailInput.setText(savedEmail)
                binding.nextButton.tag = true
                setNextEnabled(true)
            } else {
                ViewAnimations.animateAlpha(binding.nextButton, 1.0f, 0.6f, 400)
                binding.nextButton.tag = false
                binding.nextButton.isEnabled = false
            }
        }

        binding.emailInput.requestFocus()

        binding.nextButton.transformationMethod = null
        // The watcher is attached after the prefill, so the setText above does not run it.
        binding.emailInput.addTextChangedListener(emailWatcher)
        val typeface1 = Typeface.createFromAsset(assets, "fonts/Raleway-Regular.ttf");
        binding.nextButton.typeface = typeface1
        viewModel.loading().observe(this) { loading ->
            if (loading) {
                progressDialog = ViewAnimations.showProgressDialog(
                    this, getString(R.string.forgot_loading),
                    ContextCompat.getColor(this, R.color.text_usual_color), false
                )
            } else {
                // Dismiss runs only while the dialog is showing, and any failure is logged instead
                // of propagating.
                if (progressDialog?.isShowing == true) {
                    try {
                        progressDialog?.dismiss()
                    } catch (e: Exception) {
                        Log.e(javaClass.name, "error", e)
                    }
                }
            }
        }
        viewModel.success().observe(this) {
            hideKeyboard()
            val intent = Intent(this@LoginForgotPasswordActivity, LoginForgotDoneActivity::class.java)
            intent.putExtra("email", email)
            startActivity(intent)
            // Set before finish so that finish keeps the forward transition applied on the next
            // line.
            launchedNextScreen = true
            overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit)
            finish()
        }

        // A null error from the view model hides the message through showError.
        viewModel.error().observe(this) { error -> showError(error) }

    }

}
