/*
 * Confirmation screen for an email that ends in a likely misspelled domain. It shows the address
 * passed as EXTRA_EMAIL and returns the user's choice as the activity result: RESULT_OK to sign up
 * with the address as typed, RESULT_CANCELED to go back and retype it.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

public class SignupEmailTypoActivity extends FormActivity
{

	/**
	 * Request code SignupEmailActivity uses to recognise this screen's result.
	 */
	public static final int REQUEST_CHECK = 2;

	public static final String EXTRA_EMAIL = "extra_email";

	private String extraEmail;

	private DTPTextView emailView;
	private Button retypeButton;
	private Button nextButton;
	private ImageView backArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The address is read before super.onCreate runs. It stays null when the launching intent
		// has no extras.
		if ((getIntent() != null) && (getIntent().getExtras() != null))
		{
			extraEmail = getIntent().getExtras().getString(EXTRA_EMAIL);
		}
		super.onCreate(savedInstanceState);
	}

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

		emailView = findViewById(R.id.emailView);
		retypeButton = findViewById(R.id.retypeButton);
		nextButton = findViewById(R.id.nextButton);

		emailView.setText(extraEmail);

		retypeButton.setOnClickListener(inV ->
		{
			setResult(RESULT_CANCELED);
			finish();
		});

		nextButton.setOnClickListener(inV ->
		{
			setResult(RESULT_OK);
			finish();
		});

		backArrow = findViewById(R.id.backArrow);
		// Back leaves the result unset, which the caller receives as RESULT_CANCELED, the same as
		// retype.
		backArrow.setOnClickListener(v -> onBackPressed());

	}

	@Override
	public void finish()
	{
		super.finish();
		// Applied after every finish, so each way out uses the same closing transition.
		overridePendingTransition(R.anim.shell_finish_activity_enter, R.anim.shell_finish_activity_exit);
	}

	@Override
	protected int getContentViewResource()
	{
		return R.layout.activity_signup_email_typo;
	}

	@Override
	protected String getGAPageName()
	{
		return "SignupTypoPage";
	}

	@Override
	protected String getTackingPageKey()
	{
		return "time_signup_typo_page";
	}
}
