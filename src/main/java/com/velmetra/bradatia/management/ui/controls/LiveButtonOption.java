/*
 * Live button that lets the user pick one of the scheme's options from a dialog and shows the
 * current option. A tap runs the supplied action, then requestOpenDialog checks every option
 * against bannedChars. If all options pass, it sends the scheme's get command with requestedOpen
 * set. Every reply goes through setResponse, which shows the option or an error and then acts on
 * two flags. requestedOpen opens the selection dialog. optionTapped means a set command was sent
 * from the dialog, so get is sent again to read the value back and the dialog is dismissed.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

/**
 * Multiple options selection live button
 */
public class LiveButtonOption extends LiveButtonAbstract {

    private TextView titleView;
    private TextView selectedOptionView;
    private View tappableContent;
    private View loadingView;
    private View resultImageSuccess;
    private View resultImageFail;
    private Runnable onTouchAction;

    /**
     * Set by requestOpenDialog and cleared by the next setResponse, which opens the dialog.
     */
    private boolean requestedOpen;
    /**
     * Set when an item in the dialog is tapped and cleared by the next setResponse.
     */
    private boolean optionTapped;
    private AlertDialog dialog;
    /**
     * The last reply, kept so openSelectionDialog can preselect the matching option.
     */
    private LiveButtonsCommandHandler.ButtonScheme.ButtonResponse response;


    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSelectedOption(String option) {
        selectedOptionView.setText(option);
    }

    /**
     * Only the spinner is toggled; the selected option text and the result icons are left
     * unchanged.
     */
    @Override
    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
    }


    private void flashSuccess(boolean success) {
        flashSuccess(success ? resultImageSuccess : resultImageFail);
    }


    public LiveButtonOption(Context context, LiveButtonsCommandHandler.ButtonScheme scheme) {
        super(context, scheme);
        setup();
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.control_lb_option, null);

        tappableContent = view.findViewById(R.id.tappableContent);
        titleView = view.findViewById(R.id.titleView);
        selectedOptionView = view.findViewById(R.id.selectedOptionView);
        loadingView = view.findViewById(R.id.loadingView);
        resultImageSuccess = view.findViewById(R.id.resultImageSuccess);
        resultImageFail = view.findViewById(R.id.resultImageFail);
        errorView = view.findViewById(R.id.errorView);

        tappableContent.setOnClickListener(v -> {

            // With no action set, a tap does nothing at all, including the dialog request.
            if (onTouchAction != null) {
                onTouchAction.run();
                requestOpenDialog();
                trackButtonEvent((AbstractRoboActivity) getContext(), "button_tapped_type");
            }
        });

        addView(view);
    }

    public void setOnTouchAction(Runnable onTouchAction) {
        this.onTouchAction = onTouchAction;
    }

    /**
     * An option containing any of these strings blocks the dialog before any command is sent.
     */
    private String[] bannedChars = {";", "@", "/", "\\", "~", "$", "^", "<", ">", "[", "]", "{",
            "}", ":", "(", ")", "*", "&", "|", "'", "\"", "`", "\n", "\r"};

    /**
     * A null response logs a wrong-format event and shows an error. A failure with an empty
     * message changes nothing except ending loading.
     */
    public void setResponse(LiveButtonsCommandHandler.ButtonScheme.ButtonResponse response, AbstractRoboActivity context) {
        this.response = response;

        if (response != null) {
            if (response.isSuccess && response.message != null) {
                setLoading(false);
                setSelectedOption(response.message);
                selectedOptionView.setVisibility(View.VISIBLE);
            }

            if (!response.isSuccess && !Strings.isNullOrEmpty(response.message)) {
                flashError(response.message, true);
                selectedOptionView.setVisibility(View.INVISIBLE);
            }

        } else {
            trackButtonEvent(context, "button_wrong_response_format_error");
            flashError(getContext().getString(R.string.lb_error_wrong_output), true);
            selectedOptionView.setVisibility(View.INVISIBLE);
        }

        setLoading(false);

        if (requestedOpen) {
            // The dialog opens only after the get reply, so it can preselect the value just read.
            openSelectionDialog();
            requestedOpen = false;
        }

        if (optionTapped) {
            optionTapped = false;
            // After a selection, get is sent to refresh the shown option, which turns loading back
            // on. The dialog is then dismissed and its reference dropped. The reply to that get
            // runs through here again with both flags false and only updates the display.
            if (dialog != null) {
                get();
                dialog.dismiss();
                dialog = null;
            }
        }
    }


    /**
     * Sends ". " followed by the scheme's get value and a newline. Loading stays on until the next
     * setResponse.
     */
    private void get() {
        String command = ". " + scheme.getPwdGet() + "\n";
        scheme.getPortHandler().setCommand(command);
        scheme.getPortHandler().refresh();
        setLoading(true);
    }

    /**
     * The check runs on every tap. The first match, e.g. an option "a;b" containing ";", flashes
     * an error and returns without sending get or setting requestedOpen.
     */
    public void requestOpenDialog() {

        for (String option : scheme.getOptions()) {
            for (String banned : bannedChars) {
                if (option.contains(banned)) {
                    flashError(getContext().getString(R.string.lb_button_error_option_invalid_chars), true);
                    return;
                }
            }
        }

        requestedOpen = true;
        get();
    }


    private void openSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);

        builder.setTitle(scheme.getTitle());
        // The dialog API takes an array, so the option list is copied into one.
        final String[] options = scheme.getOptions().toArray(new String[scheme.getOptions().size()]);

        // -1 leaves no item checked when the last reply failed, had no message, or matches no
        // option.
        int index = -1;
        if (response != null && response.isSuccess && response.message != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(response.message)) {
                    index = i;
                    break;
                }
            }
        }

        // Tapping an item does not close the dialog. It sends the set command with the option in
        // quotes; for an option Eco this is `. <pwdSet> "Eco"\n`. Dismissal waits for the reply in
        // setResponse.
        builder.setSingleChoiceItems(options, index, (dialogInterface, which) -> {
            setLoading(true);
            optionTapped = true;
            String option = options[which];
            String command = ". " + scheme.getPwdSet() + " \"" + option + "\"\n";
            scheme.getPortHandler().setCommand(command);
            scheme.getPortHandler().refresh();
        });

        // Cancel closes the dialog without sending anything.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });

        // show() returns the displayed dialog, which is kept so setResponse can dismiss it after a
        // selection.
        dialog = builder.show();
    }
}
