/*
 * Shows a modal dialog that renames one device: the current name arrives in the launching intent,
 * the user edits it, and a background call to the rename URL sends the new name. On success the
 * new name is handed back to the caller as the activity result and the dialog closes. On failure
 * it stays open with an error line. The error line is hidden again as soon as the text changes.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.messages.AbstractMessage;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Activity to represent alert.
 * Input parameters:
 * 	EXTRA_DEVICE_NAME - current device name (String)
 *  EXTRA_RENAME_URL - rename url for current device (String)
 */
public class RenameAlert extends ModalActivity {

	/**
	 * - current device name (String)
	 */
	public static final String EXTRA_DEVICE_NAME = "deviceName";
	/**
	 * Key for the rename endpoint address that RenameTask passes to the rename call.
	 */
	public static final String EXTRA_RENAME_URL = "renameUrl";

	private DTPButton buttonCancel;
	private DTPButton buttonRename;
	private DTPTextView contentView;
	private DTPEditText inputView;
	private DTPTextView errorView;


	private SmoothProgressBar progressView;

	/**
	 * Filled from the intent extras in onCreate; both stay null when the intent carries no extras.
	 */
	String extraDeviceName;
	String extraRenameUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate runs, so any view setup that the base class
		// triggers already sees the name and URL.
		if(getIntent() != null && getIntent().getExtras() != null) {
			extraRenameUrl = getIntent().getExtras().getString(EXTRA_RENAME_URL);
			extraDeviceName = getIntent().getExtras().getString(EXTRA_DEVICE_NAME);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void prepareViews() {
		contentView = findViewById(R.id.contentView);
		buttonCancel = findViewById(R.id.buttonCancel);
		progressView = findViewById(R.id.progressView);
		inputView = findViewById(R.id.inputView);
		errorView = findViewById(R.id.errorView);
		buttonRename = findViewById(R.id.buttonDelete);

		inputView.setText(extraDeviceName);
		inputView.addTextChangedListener( new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit clears a rename error shown by RenameTask, so the message only
				// describes the last attempt.
				errorView.setVisibility(View.INVISIBLE);
			}
		} );

		inputView.setImeActionLabel( getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER );
		inputView.setOnEditorActionListener( ( v, actionId, event ) -> {
			// Only the ACTION_DOWN half of the key event starts a task, so one Enter press sends
			// one rename request. Returning false leaves the event to the default handling.
			if( actionId == KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_DOWN ) {
				new RenameTask(RenameAlert.this, null, inputView.getText().toString()).execute();
			}
			return false;
		} );


		buttonCancel.setText(getString(R.string.term_rename_no));

		buttonRename.setText(getString(R.string.term_rename_yes));

		buttonCancel.setColorVariant(DTPButton.ButtonColorVariant.GREY_REBOOT);
		buttonRename.setColorVariant(DTPButton.ButtonColorVariant.GREEN);

		buttonCancel.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
		buttonRename.setTextColor( ContextCompat.getColor(this,R.color.text_usual_color ));
		// The question quotes the name from the intent, not the edited text, so it keeps naming
		// the device's current name.
		contentView.setText(getString(R.string.term_rename_confirmation) +" \""+ extraDeviceName +"\" ?");

		buttonCancel.setTextSizeDP(15);
		buttonRename.setTextSizeDP(15);

		// Cancel closes without calling setResult, so the caller gets the default result and no
		// new name.
		buttonCancel.setOnClickListener(v -> finish());

		buttonRename.setOnClickListener(v -> new RenameTask(RenameAlert.this, null, inputView.getText().toString()).execute());

	}

	@Override
	protected void updateDimensions() {
		int width;
		// The width base is the window width, but in landscape the window height is used instead.
		// For example, with a width base of 1080 the dialog gets 1080 minus the horizontal
		// paddings, is centred, and takes the height of its content.
		width = metricsProvider.getWindowWidth(true);
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			width = metricsProvider.getWindowHeight(true);
		}

		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.width = width - getHorizontalPaddings();
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.gravity = Gravity.CENTER;
		getWindow().setAttributes(wlp);
	}

	@Override
	protected int getContentViewResource() {
		return R.layout.alert_rename;
	}

	@Override
	protected String getGAPageName() {
		return "RenameModal";
	}

	@Override
	protected String getTackingPageKey() {
		return "time_rename_modal_page";
	}

	/**
	 * Sends the new name in doInBackground and then acts on the response on the UI thread; the
	 * response field passes the result between the two steps.
	 */
	private class RenameTask extends ProgressAwareTask<Void, Void, Void>{

		WsHTTPResponse<AbstractMessage> response;
		String newName;

		public RenameTask(Activity activity, ProgressAware progressAware, String newName) {
			super(activity, progressAware);

			this.setBroadcastingProgress(true);
			this.newName = newName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			errorView.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			response = shellService.callRename(extraRenameUrl, this.newName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressView.setVisibility(View.INVISIBLE);

			if (response.ok()) {
				Intent intent = new Intent();
				// The new name goes back under the same key the caller used to pass the old one,
				// with RESULT_OK.
				intent.putExtra(EXTRA_DEVICE_NAME, newName);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {

				// The dialog stays open with the typed text kept, so the user can correct it and
				// try again.
				errorView.setText(getString(R.string.term_rename_error));
				errorView.setVisibility(View.VISIBLE);
			}
		}

	}

}
