/*
 * Asks for the account password in a modal pinned to the top of the screen and sends it to the
 * shell service's account-delete call on a background task. The extras are read before
 * super.onCreate runs, so the input is already prefilled from the device-name extra when the views
 * are set up. The Delete button and the keyboard Enter key both start the same task. On success
 * the task swaps the form layer for the done layer and sets a flag, which finish turns into a
 * single session-expired broadcast. On failure the server's error message is shown and the form
 * stays open for another try.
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
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.core.common.ViewUtils;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.messages.AbstractMessage;
import com.core.receivers.ActivityReceiver;
import com.core.receivers.ActivityReceiverCoreDef;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class DeleteAccountAlert extends ModalActivity {

    public static final String EXTRA_RENAME_URL = "renameUrl";
    public static final String EXTRA_DEVICE_NAME = "deviceName";

    String extraRenameUrl;
    String extraDeviceName;
    private DTPTextView errorView;
    private DTPTextView contentView;
    private DTPButton buttonCancel;
    private DTPButton buttonDelete;
    private DTPButton buttonDone;
    private SmoothProgressBar progressView;
    private DTPEditText inputView;
    private View formLayer;
    private View doneLayer;
    /**
     * Set only by a successful delete response and cleared again in finish, so the session-expired
     * broadcast goes out at most once however often finish runs.
     */
    private boolean didRequestDeleteSuccessfully;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Without an intent or extras both fields stay null, and the input then starts empty
        // because setText(null) shows an empty text.
        if (getIntent() != null && getIntent().getExtras() != null) {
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
        formLayer = findViewById(R.id.formLayer);
        doneLayer = findViewById(R.id.doneLayer);
        inputView = findViewById(R.id.inputView);
        errorView = findViewById(R.id.errorView);
        buttonDone = findViewById(R.id.buttonDone);

        // The done layer starts hidden, and only a successful response shows it in place of the
        // form layer.
        doneLayer.setVisibility(View.GONE);

        inputView.setText(extraDeviceName);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit hides the last error, so a stale server message does not stay next to a
                // newly typed password.
                errorView.setVisibility(View.INVISIBLE);
            }
        });

        inputView.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down of Enter starts a task, so one press sends one request instead
                // of one for the down event and one for the up event. Returning false lets the
                // editor go on with its default handling.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    new DeleteAccTask(DeleteAccountAlert.this,null,inputView.getText().toString()).execute();
                }
                return false;
            }
        });

        buttonCancel.setText(getString(R.string.common_cancel));
        buttonDelete = findViewById(R.id.buttonDelete);
        buttonDelete.setText(getString(R.string.dtp_delete_acc));
        buttonDone.setText(getString(R.string.dtp_done));
        buttonCancel.setColorVariant(DTPButton.ButtonColorVariant.GREY_REBOOT);
        buttonDelete.setColorVariant(DTPButton.ButtonColorVariant.GREEN);
        buttonDone.setColorVariant(DTPButton.ButtonColorVariant.GREEN);
        buttonCancel.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        buttonDelete.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        buttonDone.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        buttonCancel.setTextSizeDP(15);
        buttonDelete.setTextSizeDP(15);
        buttonDone.setTextSizeDP(15);

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever is typed, including empty text; the server's answer decides the
                // outcome, and on failure its message appears in the error view.
                new DeleteAccTask(DeleteAccountAlert.this,null,inputView.getText().toString()).execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the modal returns to the front it asks for the soft keyboard to be shown and
        // puts the focus in the input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        inputView.requestFocus();
    }

    @Override
    public void finish() {
        // Done and Cancel both end here. The broadcast goes out only after the server confirmed
        // the delete. Cancelling before that just closes the modal. It goes out once: this modal
        // gets the broadcast too and finishes again on it.
        super.finish();
        if(didRequestDeleteSuccessfully){
            didRequestDeleteSuccessfully = false;
            endApp();
        }
    }

    /**
     * Sends the session-expired event on the activity action as a plain broadcast; every receiver
     * registered for that action reacts to it.
     */
    private void endApp() {
        Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
        intent.putExtra("eventType", ActivityReceiverCoreDef.EVENT_SESSION_EXPIRED);
        sendBroadcast(intent);
    }


    @Override
    protected void updateDimensions() {
        // In landscape the window height is used as the width: a provider reporting 1920 by 1080
        // gives 1080 minus the horizontal paddings. The height then wraps the content, and the
        // modal sits at the top centre.
        int width = metricsProvider.getWindowWidth(true);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = metricsProvider.getWindowHeight(true);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width - getHorizontalPaddings();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(params);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.alert_delete_account;
    }

    @Override
    protected String getTackingPageKey() {
        return "time_delete_acc_modal_page";
    }

    @Override
    protected String getGAPageName() {
        return "DeleteAccModal";
    }

    /**
     * One delete request. onPreExecute and onPostExecute run on the main thread and touch the
     * views, while doInBackground makes the blocking call and leaves its result in the response
     * field for onPostExecute to read.
     */
    private class DeleteAccTask extends ProgressAwareTask<Void, Void, Void> {
        WsHTTPResponse<AbstractMessage> response;
        /**
         * Holds the text captured when the task was created, so edits made while the request runs
         * do not change what is sent.
         */
        String password;

        public DeleteAccTask(Activity activity, ProgressAware progressAware, String password) {
            super(activity, progressAware);
            setBroadcastingProgress(true);
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any earlier error and shows the progress bar before the request leaves.
            errorView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = shellService.deleteAccount(password);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressView.setVisibility(View.INVISIBLE);
            if (response.ok()) {
                // The flag is set here, so both Done and any other later finish end the session.
                didRequestDeleteSuccessfully = true;
                formLayer.setVisibility(View.GONE);
                doneLayer.setVisibility(View.VISIBLE);
                // Fades the done layer in from fully transparent to opaque over 400.
                ViewUtils.applyAlphaAnimation(doneLayer, 0, 1f, 400);
            } else {
                // Shows the server's own error message rather than a fixed string.
                errorView.setText(response.getError().getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

}
