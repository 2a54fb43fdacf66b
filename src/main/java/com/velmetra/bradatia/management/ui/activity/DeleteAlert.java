/*
 * Confirms deleting a device in a centred modal: the user must type the word delete, in any letter
 * case, before the shell service is called with the delete URL from the intent extras. The check
 * in deletaAction is shared by the Delete button and the keyboard Enter key. A failed check only
 * shows a warning and sends no request. The request runs on a background task. Success hands
 * RESULT_OK back to the opening screen and closes the modal, while failure shows a fixed error
 * message and keeps it open.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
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

import com.core.common.ErrorDisplayer;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.messages.AbstractMessage;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.DTPEditText;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class DeleteAlert extends ModalActivity {

    public static final String EXTRA_DELETE_URL = "deleteUrl";
    public static final String EXTRA_DEVICE_NAME = "deviceName";

    String extraDeleteUrl;
    String extraDeviceName;
    private DTPTextView errorView;
    private DTPTextView contentView;
    private DTPButton buttonCancel;
    private DTPButton buttonDelete;
    private SmoothProgressBar progressView;
    private DTPEditText inputView;
    private ErrorDisplayer errorDisplayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are read before super.onCreate, so both fields already hold their values when
        // the views are built; without extras they stay null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            extraDeleteUrl = getIntent().getExtras().getString(EXTRA_DELETE_URL);
            extraDeviceName = getIntent().getExtras().getString(EXTRA_DEVICE_NAME);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void prepareViews() {
        errorDisplayer = ErrorDisplayer.getInstance();
        contentView = findViewById(R.id.contentView);
        buttonCancel = findViewById(R.id.buttonCancel);
        progressView = findViewById(R.id.progressView);
        inputView = findViewById(R.id.inputView);
        // errorView is looked up further down. This still works because the watcher fires only on
        // later edits, after prepareViews has finished.
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                errorView.setVisibility(View.INVISIBLE);
            }
        });

        buttonCancel.setText(getString(R.string.term_delete_no));
        buttonDelete = findViewById(R.id.buttonDelete);
        buttonDelete.setText(getString(R.string.term_delete_yes));
        errorView = findViewById(R.id.errorView);
        buttonCancel.setColorVariant(DTPButton.ButtonColorVariant.GREY_REBOOT);
        buttonDelete.setColorVariant(DTPButton.ButtonColorVariant.RED);
        buttonCancel.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        buttonDelete.setTextColor(ContextCompat.getColor(this, R.color.text_usual_color));
        // Builds the question from the confirmation text and the quoted device name; if the name
        // extra is missing, string concatenation shows null inside the quotes.
        contentView.setText(getString(R.string.term_delete_confirmation) + " \"" + extraDeviceName + "\" ?");
        buttonCancel.setTextSizeDP(15);
        buttonDelete.setTextSizeDP(15);

        inputView.setImeActionLabel(getString(R.string.dtp_ime_next), KeyEvent.KEYCODE_ENTER);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down of Enter runs the check, so one press gives one attempt;
                // returning false keeps the editor's default handling.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    deletaAction();
                }
                return false;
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
                deletaAction();
            }
        });
    }

    /**
     * Lower-cases the input before comparing, so DELETE or Delete pass. Empty text, surrounding
     * spaces or any other word show the warning instead and start no task.
     */
    private void deletaAction() {
        if("delete".equals(inputView.getText().toString().toLowerCase())){
            new DeleteTask(DeleteAlert.this, null).execute();
        } else {
            errorView.setText(getString(R.string.term_delete_confirmation_warning));
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateDimensions() {
        int width = metricsProvider.getWindowWidth(true);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = metricsProvider.getWindowHeight(true);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // As in the account modal, the height stands in for the width in landscape, but this
        // window is centred on both axes instead of pinned to the top.
        params.width = width - getHorizontalPaddings();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getWindow().setAttributes(params);
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.alert_delete;
    }

    @Override
    protected String getTackingPageKey() {
        return "time_delete_modal_page";
    }

    @Override
    protected String getGAPageName() {
        return "DeleteModal";
    }

    /**
     * Calls the delete URL off the main thread. The result waits in the response field until
     * onPostExecute reads it back on the main thread.
     */
    private class DeleteTask extends ProgressAwareTask<Void, Void, Void> {
        WsHTTPResponse<AbstractMessage> response;

        public DeleteTask(Activity activity, ProgressAware progressAware) {
            super(activity, progressAware);
            setBroadcastingProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            errorView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            response = shellService.callDelete(extraDeleteUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressView.setVisibility(View.INVISIBLE);
            if (response.ok()) {
                // The result is set before finish, so the opening screen receives RESULT_OK when
                // this modal closes.
                setResult(RESULT_OK);
                finish();
            } else {
                // Unlike the account modal, this shows a fixed message rather than the server's
                // error text, and the modal stays open for another try.
                errorView.setText(getString(R.string.term_delete_error));
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

}
