/*
 * Shows a confirmation that a password-reset email went to the address passed in the "email"
 * extra. The resend button reopens LoginForgotPasswordActivity and finishes this screen, while
 * done and back close it. The launchedNextScreen flag, set before finish, decides which transition
 * animation finish applies.
 */
package com.velmetra.bradatia.management.ui.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import com.velmetra.bradatia.management.R
import base.BaseActivity
import databinding.ActivityLoginForgotDoneBinding

class LoginForgotDoneActivity : BaseActivity() {
    companion object

    private lateinit var binding: ActivityLoginForgotDoneBinding
    override fun getScreenName() = "ResetDone"

    private var email: String? = null

    private fun closeScreen() {
        finish()
    }

    private fun setupViews() {
        // Both buttons get the same asset font. Clearing the transformation method shows their
        // labels as written rather than transformed, for example upper-cased by a button style.
        val boldTypeface = Typeface.createFromAsset(assets, "fonts/Raleway-Regular.ttf")
        binding.resendButton.typeface = boldTypeface
        binding.resendButton.transformationMethod = null
        binding.doneButton.typeface = boldTypeface
        binding.doneButton.transformationMethod = null

        binding.emailSentLabel.text = getString(R.string.dtp_email_sent_to) + email
        binding.resendButton.setOnClickListener {
            openForgotPassword()
        }
        binding.doneButton.setOnClickListener {
            closeScreen()
        }
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Set only once resend has started the next screen, so finish keeps that screen's forward
     * animation instead of replacing it with the closing one.
     */
    private var launchedNextScreen = false
    private fun openForgotPassword() {
        val forgotPasswordActivity =
            Intent(this@LoginForgotDoneActivity, LoginForgotPasswordActivity::class.java)
        startActivity(forgotPasswordActivity)
        launchedNextScreen = true
        overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit)
        finish()
    }

    /**
     * The closing animation pair applies to the finish just requested; it is skipped when resend
     * has already set the forward pair.
     */
    override fun finish() {
        super.finish()
        if (launchedNextScreen) return
        overridePendingTransition(
            R.anim.shell_finish_activity_enter,
            R.anim.shell_finish_activity_exit
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen(true)
        // The email must be read before setupViews, which builds the sent-to label from it.
        if (intent != null && intent.extras != null) {
            email = intent.extras?.getString("email")
        }
        super.onCreate(savedInstanceState)
        binding = ActivityLoginForgotDoneBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        setupViews()
    }
}
