/*
 * Shows the signed-in user's profile name and a local font-size choice, and saves both. On setup,
 * prepareViews fills the name from the profile stored in prefs. It then starts an
 * UpdateUserSettings with no user, which quietly refreshes the stored profile from the server, and
 * it sets the slider from the saved FontSize. A save comes from the ShellMenuSettings listener
 * callbacks. The save stores the font size locally and sends an UpdateUserSettings carrying the
 * edited name. That task writes the server's reply back to prefs and refills the field, then
 * closes the screen on success or shows an error on failure.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.core.common.ErrorDisplayer;
import com.core.common.SpannablePart;
import com.core.common.ViewUtils;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.storage.shared.FontSize;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.ShellMenuSettings;

public class SettingsActivity extends AbstractRoboActivity implements ShellMenuSettings.ShellMenuSettingsListener
{
	private static final String PAGE_NAME = "Settings";

	/**
	 * Set in prepareViews from the shared instance. UpdateUserSettings uses it only to report a
	 * failed explicit save.
	 */
	ErrorDisplayer errorDisplayer;

	// View references
	TextView sideMenuVersionView;
	private EditText nameView;
	private ShellMenuSettings shellMenu;
	private DTPButton deleteAccountButton;
	private DTPButton rateButton;
	private TextView fontSizeLabel;
	private SeekBar sliderView;

	@Override
	protected void onBeforeCreate()
	{
		super.onBeforeCreate();
		// Window features must be requested before any content is added, or the platform throws,
		// which is why this runs in the pre-create hook.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	}

	@Override
	protected void onBeforeSetContentView()
	{
		super.onBeforeSetContentView();
		// The action bar is requested and then hidden here. getSupportActionBar can return null,
		// so it is checked before use.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}
	}

	private void rate()
	{

		// The market: scheme opens the store app's page for this package. If no installed app
		// handles it, ActivityNotFoundException sends the same package id to the web store page
		// instead.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// To count with Play market backstack, After pressing back button,
		// to taken back to our application, we need to add following flags to intent.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try
		{
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			Intent openInWebContent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
			startActivity(openInWebContent);
		}
	}

	@Override
	protected void prepareViews()
	{
		errorDisplayer = ErrorDisplayer.getInstance();
		nameView = findViewById(R.id.nameView);
		sideMenuVersionView = findViewById(R.id.sideMenuVersionView);
		shellMenu = findViewById(R.id.shellMenu);
		rateButton = findViewById(R.id.rateButton);
		deleteAccountButton = findViewById(R.id.deleteAccountButton);
		fontSizeLabel = findViewById(R.id.fontSizeLabel);
		sliderView = findViewById(R.id.sliderView);
		// Each setter returns the button, so the calls chain; both buttons get the same text size
		// and differ only in colour variant and label.
		rateButton.setColorVariant(DTPButton.ButtonColorVariant.YELLOW).setText(getString(R.string.dtp_rate_us)).setTextSizeDP(15);
		deleteAccountButton.setColorVariant(DTPButton.ButtonColorVariant.RED).setText(getString(R.string.dtp_delete_acc)).setTextSizeDP(15);

		deleteAccountButton.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));

		// adjust size of image
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		// applyDimension scales dp by screen density and the cast truncates; at density 2.0 the
		// image becomes 200 by 70 px, with 20 px of right padding from the 10 dp below.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
		rateButton.getImageView().getLayoutParams().height = height;
		rateButton.getImageView().getLayoutParams().width = width;
		rateButton.getImageView().setImageResource(R.drawable.stars);
		rateButton.getImageView().setVisibility(View.VISIBLE);
		rateButton.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		rateButton.getImageView().setPadding(0, 0, padding, 0);
		rateButton.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));

		// Listeners
		shellMenu.setListener(this);
		// Both clicks only start other screens; saving goes through the shell menu callbacks set
		// just above.
		rateButton.setOnClickListener(inView -> rate());
		deleteAccountButton.setOnClickListener(inView -> startDeleteAccount());

		// Async tasks init
		new UpdateUserSettings(SettingsActivity.this, null, null).execute();

		// View init
		final String version = ViewUtils.getFormattedVersion(this);
		// With no version string the line is emptied. Otherwise it becomes a coloured link, and a
		// tap opens AboutActivity; REORDER_TO_FRONT brings an existing instance forward instead of
		// stacking a new one.
		if (!Strings.isNullOrEmpty(version))
		{
			ViewUtils.linkifyView(true, sideMenuVersionView, new SpannablePart(Color.parseColor("#3366BB"), getString(R.string.dtp_version) + " " + version, () ->
			{
				Intent intent = new Intent(this, AboutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}));
		}
		else
		{
			sideMenuVersionView.setText(null);
		}
		// Shows the stored name at once; UpdateUserSettings calls this again after a successful
		// refresh.
		fillFieldsWithUser();
		FontSize savedFontSize = prefs.getFontSize();

		fontSizeLabel = findViewById(R.id.fontSizeLabel);
		sliderView = findViewById(R.id.sliderView);
		// The slider's progress is the FontSize's numeric value, and FontSize.fromValue maps a
		// progress back to a size.
		sliderView.setProgress(savedFontSize.getSizeValue());
		fontSizeLabel.setText(savedFontSize.getStringResource());
		sliderView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only the label follows the drag; the chosen size is stored only when a save runs
				// validateFieldsAndDispatchUpdate.
				fontSizeLabel.setText(FontSize.fromValue(progress).getStringResource());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

	}


	private void startDeleteAccount()
	{
		// LAUNCH_ADJACENT applies in split-screen mode, where the alert opens beside this screen.
		Intent intent = new Intent(this, DeleteAccountAlert.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
		startActivity(intent);
	}

	/**
	 * The font size is written to local prefs before the network call, so it is kept even if the
	 * profile update fails. Only the name travels in the request, so with no stored profile a new
	 * user carries it.
	 */
	private void validateFieldsAndDispatchUpdate()
	{
		RESTShellUser user = prefs.getRESTShellUser();
		if (user == null)
		{
			user = new RESTShellUser();
		}
		// The name is sent exactly as typed, without trimming.
		user.setName(nameView.getText().toString());

		FontSize size = FontSize.fromValue(sliderView.getProgress());
		fontSizeLabel.setText(size.getStringResource());
		prefs.setFontSize(size);
		new UpdateUserSettings(SettingsActivity.this, user, null).execute();
	}


	/**
	 * With no stored profile the field is left as it is.
	 */
	private void fillFieldsWithUser()
	{
		RESTShellUser user = prefs.getRESTShellUser();
		if (user == null)
		{
			return;
		}
		nameView.setText(user.getName());
	}

	/**
	 * Built in two modes by its constructor: a quiet refresh with no user, or an explicit save
	 * with a progress dialog, a toast and error reporting.
	 */
	private class UpdateUserSettings extends ProgressAwareTask<Void, Void, Void>
	{

		RESTShellUser user;
		WsHTTPResponse<RESTShellUser> response;
		ProgressDialog progress;
		boolean explicitSave;

		public UpdateUserSettings(Activity activity, RESTShellUser user, ProgressAware progressAware)
		{
			super(activity, progressAware);
			this.user = user;
			// A null user is the refresh from prepareViews: an empty RESTShellUser is sent, no
			// dialog appears and explicitSave stays false, so any result shows no message.
			if (user == null)
			{
				this.user = new RESTShellUser();
				this.setBroadcastingProgress(true);
			}
			else
			{
				// The dialog is shown in the constructor, before execute, and onPostExecute
				// dismisses it.
				progress = ViewUtils.showInderetminateProgressDialog(SettingsActivity.this,
						SettingsActivity.this.getString(R.string.settings_updating),
						ContextCompat.getColor(SettingsActivity.this,
								R.color.text_usual_color), false);
				explicitSave = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the main thread; the response is kept in a field so onPostExecute can read
			// it.
			response = shellService.setProfile(user);

			if (response.isValid())
			{
				// The server's returned profile replaces the one sent and is persisted, so
				// fillFieldsWithUser shows what the server holds.
				this.user = response.getExpectedResponse();
				prefs.setRESTShellUser(this.user);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Only explicit saves create a dialog, so it is null after a refresh.
			if (progress != null && progress.isShowing())
			{
				progress.dismiss();
			}
			if (response.isValid())
			{
				fillFieldsWithUser();
				if (explicitSave)
				{
					Toast.makeText(SettingsActivity.this, SettingsActivity.this.getString(R.string.dtp_settings_saved), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			else
			{
				// A failed background refresh is not reported to the user.
				if (explicitSave)
				{
					errorDisplayer.displayErrorOrMessage(response.getError(), SettingsActivity.this.getString(R.string.dtp_save_settings_error),
							SettingsActivity.this, true);
				}
			}
		}

	}

	@Override
	public void menuOnBackPressed()
	{
		finish();
	}

	@Override
	public void menuOnSavePressed()
	{
		// Both save callbacks take the same path.
		validateFieldsAndDispatchUpdate();
	}

	@Override
	public void onButtonPressed()
	{
		validateFieldsAndDispatchUpdate();
	}

	@Override
	public void finish()
	{
		// The keyboard is hidden on every way out, including a successful save, before the
		// activity closes.
		this.hideKeyboard();
		super.finish();
	}

	@Override
	protected int getContentViewResource()
	{
		return R.layout.activity_settings;
	}

	@Override
	protected String getGAPageName()
	{
		return PAGE_NAME;
	}

	@Override
	protected String getTackingPageKey()
	{
		return "time_settings_page";
	}
}
