/*
 * Collects an email address and creates a new account with it. On each edit a quick sanity check
 * enables or disables the Next button, and the button fades as its state changes. Next or Enter
 * logs a sign-up conversion, then runs the full email check. An address ending in a known
 * misspelled domain first goes to SignupEmailTypoActivity for confirmation. SignUpTask then signs
 * up, stores the auth token, fetches and stores the profile, and registers the user with Intercom.
 * On success it opens BrowserActivity and closes this screen, and on failure it shows the error in
 * the info line under the field.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.core.common.validation.EmailSanityValidator;
import com.core.common.validation.EmailValidator;
import com.core.common.validation.Validator;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.network.ws.restMessages.RestLoginResponse;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Date;

public class SignupEmailActivity extends FormActivity
{

	private Button nextButton;
	private ImageView backArrow;
	private DTPEditText usernameView;
	private DTPTextView infoView;

	/**
	 * The full check runs on submit, while the sanity check below only drives the Next button's
	 * state as the user types.
	 */
	private Validator emailValidator = new EmailValidator();
	private Validator emailSanityValidator = new EmailSanityValidator();

	@Override
	protected void onBeforeCreate()
	{
		setDoesNotRequireLogin(true);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	}

	@Override
	protected void onBeforeSetContentView()
	{
		super.onBeforeSetContentView();
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}
	}

	@Override
	protected void prepareViews()
	{
		prepareFormViews();
		nextButton = findViewById(R.id.nextButton);
		usernameView = findViewById(R.id.usernameView);
		infoView = findViewById(R.id.infoView);

		nextButton.setOnClickListener(inV -> nextAction());
		// The custom action id given here is the KEYCODE_ENTER value the editor listener compares
		// against.
		usernameView.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER);
		usernameView.setOnEditorActionListener((v, actionId, event) ->
		{

			// Enter from a key arrives as IME_NULL with a key event. Only ACTION_DOWN submits, so
			// the matching ACTION_UP does not submit twice. The keyboard's labelled action key
			// arrives with its action id, KEYCODE_ENTER, and no event. Returning false leaves
			// default handling in place.
			if (actionId == KeyEvent.KEYCODE_ENTER)
			{
				nextAction();
			}
			if (actionId == EditorInfo.IME_NULL)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					nextAction();
				}
			}

			return false;
		});

		usernameView.requestFocus();

		backArrow = findViewById(R.id.backArrow);
		backArrow.setOnClickListener(v -> onBackPressed());

		// The button starts dimmed, fading from 1.0 to 0.4 alpha over 400 ms. Its tag records that
		// state (false) so the watcher can tell when validity flips.
		ViewUtils.applyAlphaAnimation(nextButton, 1.0f, 0.4f, 400);
		nextButton.setTag(false);
		nextButton.setEnabled(false);
		// Clears the button's text transformation, so the label is not shown in the all-caps
		// button style.
		nextButton.setTransformationMethod(null);

		TextWatcher watcher = new TextWatcher()
		{
			@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{
			}

			@Override public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
			}

			@Override public void afterTextChanged(Editable editable)
			{
				if ((usernameView != null) && (usernameView.getText() != null) && (usernameView.getText().toString().trim() != null))
				{
					if (emailSanityValidator != null)
					{
						boolean valid = emailSanityValidator.validate(usernameView.getText().toString().trim());
						// The fade runs only when validity changes. For example, with the tag
						// false and the text now valid, it fades from 0.4 to 1.0; another
						// keystroke that keeps it valid runs no animation.
						if (((Boolean) nextButton.getTag()) != valid)
						{
							ViewUtils.applyAlphaAnimation(nextButton, valid ? 0.4f : 1.0f, valid ? 1f : 0.4f, 400);
						}
						nextButton.setTag(valid);
						nextButton.setEnabled(valid);
						// Any edit clears an error that is on show.
						if (infoView.getVisibility() == View.VISIBLE)
						{
							setError(null);
						}
					}
				}
			}
		};
		usernameView.addTextChangedListener(watcher);


	}

	private void nextAction()
	{
		String username = usernameView.getText() != null ? usernameView.getText().toString() : null;
		if (username == null)
		{
			return;
		}

		// The conversion is logged on every submit, before the email is checked, so invalid
		// attempts are counted too. A confirmed typo logs again in onActivityResult.
		Bundle params = new Bundle();
		params.putString("page", getGAPageName());
		params.putLong("date_joined", new Date().getTime());
		params.putString("event_type", "android_signup");
		FirebaseHandler.getInstance(this).trackConversion("sign_up", params);

		if (emailValidator.validate(username))
		{
			// A valid address ending in a listed misspelled domain is held back for confirmation
			// instead of being sent straight away.
			if (hasTypos(username))
			{
				Intent intent = new Intent(this, SignupEmailTypoActivity.class);
				intent.putExtra(SignupEmailTypoActivity.EXTRA_EMAIL, username);
				startActivityForResult(intent, SignupEmailTypoActivity.REQUEST_CHECK);
				overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);

			}
			else
			{
				new SignUpTask(SignupEmailActivity.this, username, null).execute();
			}
		}
		else
		{
			setError(getString(R.string.dtp_invalid_email_addr));
		}
	}

	/**
	 * Detects common misspellings of popular mail domains.
	 */
	private boolean hasTypos(String email)
	{
		return email.toLowerCase().endsWith("gamil.com") ||
				email.toLowerCase().endsWith("gmaol.com") ||
				email.toLowerCase().endsWith("icould.com") || email.toLowerCase().endsWith("outlock.com");
	}

	private void setError(String error)
	{
		// A message shows the info line and plays the shake animation three times, since repeat
		// count 2 adds two runs to the first. Null hides the line with INVISIBLE, so its layout
		// space stays.
		if (error != null)
		{
			infoView.setVisibility(View.VISIBLE);
			infoView.setText(error);
			Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
			shakeAnimation.setRepeatCount(2);
			usernameView.startAnimation(shakeAnimation);

		}
		else
		{
			infoView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Only RESULT_OK from the typo screen continues; a cancel from retype or back leaves the
		// user on the field to edit. The field's current text is sent.
		if ((requestCode == SignupEmailTypoActivity.REQUEST_CHECK) && (resultCode == Activity.RESULT_OK))
		{
			String username = usernameView.getText().toString();

			Bundle params = new Bundle();
			params.putString("page", getGAPageName());
			params.putLong("date_joined", new Date().getTime());
			params.putString("event_type", "android_signup");
			FirebaseHandler.getInstance(this).trackConversion("sign_up", params);

			new SignUpTask(SignupEmailActivity.this, username, null).execute();


		}
	}

	private class SignUpTask extends ProgressAwareTask<Void, Void, Void>
	{
		ProgressDialog progress;
		String login;
		WsHTTPResponse<RestLoginResponse> response;

		public SignUpTask(Activity activity, String inLogin, ProgressAware progressAware)
		{
			super(activity, progressAware);
			login = inLogin;
		}

		@Override
		protected void onPreExecute()
		{
			// The blocking dialog is shown before the base pre-execute step runs.
			progress = ViewUtils.showInderetminateProgressDialog(SignupEmailActivity.this,
					SignupEmailActivity.this.getString(R.string.signup_step_signup),
					ContextCompat.getColor(SignupEmailActivity.this,
							R.color.text_usual_color), false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			response = shellService.signup(login);
			if (response.isValid())
			{
				RestLoginResponse newUser = response.getExpectedResponse();
				// The new auth token is stored before getProfile is called.
				prefs.setAuthToken(newUser.getToken());

				// A failed profile fetch still counts as a successful sign-up, since onPostExecute
				// checks only the signup response.
				WsHTTPResponse<RESTShellUser> profile = shellService.getProfile();
				if (profile.isValid())
				{
					RESTShellUser user = profile.getExpectedResponse();
					prefs.setRESTShellUser(user);
					// An error while registering with Intercom is only logged and does not stop
					// the sign-up.
					try
					{
						Registration registration = new Registration().withUserId(user.getUid());
						Intercom.client().registerIdentifiedUser(registration);
					}
					catch (Exception e)
					{
						Log.e(this.getClass().getName(), "error", e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (response.isValid())
			{
				Intent intent = new Intent(SignupEmailActivity.this, BrowserActivity.class);
				intent.putExtra("firstLaunched", true);
				startActivity(intent);
				SignupEmailActivity.this.overridePendingTransition(R.anim.shell_activity_enter, R.anim.shell_activity_exit);
				SignupEmailActivity.this.hideKeyboard();
				finish();

			}
			else
			{
				// The server's error message is shown when there is one; otherwise a generic
				// sign-up error string is used.
				if (response.getError() != null)
				{
					setError(response.getError().getMessage());
				}
				else
				{
					setError(SignupEmailActivity.this.getString(R.string.dtp_error_signing_up));
				}
			}

			// The dialog is dismissed only while the activity is not destroyed, and any error from
			// dismiss is logged.
			if (!SignupEmailActivity.this.isDestroyed())
			{
				if (progress != null && progress.isShowing())
				{
					try
					{
						progress.dismiss();
					}
					catch (Exception e)
					{
						Log.e(this.getClass().getName(), "error", e);
					}
				}
			}
		}
	}

	@Override
	protected int getContentViewResource()
	{
		// Uses the email login layout, with ids such as usernameView and infoView.
		return R.layout.activity_login_email;
	}

	@Override
	protected String getGAPageName()
	{
		return "SignupPage";
	}

	@Override
	protected String getTackingPageKey()
	{
		return "time_signup_page";
	}

}
