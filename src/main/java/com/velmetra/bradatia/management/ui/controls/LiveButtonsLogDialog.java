/*
 * Dialog that shows a scrolling log of button responses under a title, then a success or failure
 * image once the outcome is known. Its views exist only after onCreate, yet addLogMessage and
 * setSuccess may be called earlier. Early messages are queued in dueResponses and an early outcome
 * is kept in isSuccess, and onCreate replays both after finding its views. After creation, calls
 * go straight to the views. Only the constructor that takes a title sets one; the others leave it
 * null.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.core.common.ViewUtils;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;

import java.util.ArrayList;
import java.util.List;

public class LiveButtonsLogDialog extends Dialog {

    /**
     * Set at the end of view lookup in onCreate; until then every view field is null, so updates
     * must be deferred.
     */
    private boolean created;
    private List<LiveButtonsCommandHandler.ButtonScheme.ButtonResponse> dueResponses = new ArrayList<>();
    private View closeBar;
    private ScrollView scrollView;
    private TextView titleView;
    private TextView contentTextView;
    private ProgressBar loadingView;
    private View resultImageSuccess;
    private View resultImageFail;
    private String title;
    /**
     * Boxed so that null can mean no outcome has been reported yet; onCreate replays it only when
     * it is set.
     */
    private Boolean isSuccess;

    public LiveButtonsLogDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public LiveButtonsLogDialog(Context context, String title) {
        super(context);

        this.title = title;
    }

    protected LiveButtonsLogDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void addLogMessage(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse buttonResponse) {
        if (!created) {
            dueResponses.add(buttonResponse);
        } else {
            postLogMessage(buttonResponse);
        }
    }

    private void postLogMessage(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse buttonResponse) {
        // Each message is followed by a blank line. A null message is appended as the text null by
        // string concatenation.
        contentTextView.append(buttonResponse.message + "\r\n\r\n");
        scrollView.fullScroll(View.FOCUS_DOWN);

        // The first scroll can run before the appended text has been processed, so it is repeated
        // once the message queue reaches this posted runnable.
        scrollView.post(() -> {
            scrollView.fullScroll(View.FOCUS_DOWN);
        });
    }

    public void setSuccess(boolean isSuccess) {
        if (created) {
            loadingView.setVisibility(View.GONE);
            // Only the chosen image is made visible and fully opaque before it is handed to
            // ViewUtils.applyFadeAnimation.
            final View resultImage = isSuccess ? resultImageSuccess : resultImageFail;
            resultImage.setVisibility(View.VISIBLE);
            resultImage.setAlpha(1f);

            ViewUtils.applyFadeAnimation(true, resultImage, 300, () -> {}, 0f);
        }

        this.isSuccess = isSuccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In landscape the display sides are swapped, so the dialog is always sized from portrait
        // dimensions. For example, a 1920x1080 landscape display gives width 1080 and height 1920,
        // so the root becomes 810x1440.
        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        final int orientation = getContext().getResources().getConfiguration().orientation;
        final int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? display.getHeight() : display.getWidth();
        final int height = orientation == Configuration.ORIENTATION_LANDSCAPE ? display.getWidth() : display.getHeight();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_button_logs);

        final View root = this.findViewById(R.id.root);
        final ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        layoutParams.width = (int) (width * 0.75);
        layoutParams.height = (int) (height * 0.75);
        root.setLayoutParams(layoutParams);

        titleView = findViewById(R.id.titleView);
        titleView.setText(title);
        contentTextView = findViewById(R.id.contentTextView);
        contentTextView.setText("");

        resultImageSuccess = findViewById(R.id.resultImageSuccess);
        resultImageFail = findViewById(R.id.resultImageFail);

        loadingView = findViewById(R.id.loadingView);
        scrollView = findViewById(R.id.scrollView);

        closeBar = findViewById(R.id.closeBar);
        closeBar.setOnClickListener((v) -> {
            this.dismiss();
        });

        // Set before the queue is replayed so that any addLogMessage or setSuccess call from now
        // on goes directly to the views instead of the queue.
        created = true;

        for (LiveButtonsCommandHandler.ButtonScheme.ButtonResponse response : dueResponses) {
            postLogMessage(response);
        }

        if (isSuccess != null) {
            setSuccess(isSuccess);
        }
    }
}
