/*
 * Dialog asking the user to rate the app, with one button that opens the app's store listing and
 * one that just closes it. onCreate builds and styles both buttons from the dialog_rate layout,
 * and rate() launches the listing and then dismisses.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.velmetra.bradatia.management.R;

public class RateDialog extends Dialog {
    private DTPButton buttonNoThanks;
    private DTPButton buttonRate;

    public RateDialog(Context context) {
        super(context);
    }

    public RateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected RateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        // The buttons can only be found after setContentView, so these fields stay null until
        // onCreate runs.
        this.buttonRate = findViewById(R.id.buttonRate);
        this.buttonNoThanks = findViewById(R.id.buttonNoThanks);
        this.buttonRate.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setText(getContext().getString(R.string.rate_rate)).setTextSizeDP(14);
        this.buttonNoThanks.setColorVariant(DTPButton.ButtonColorVariant.GREY).setText(getContext().getString(R.string.rate_later)).setTextSizeDP(14);
        this.buttonRate.setTextColor(ContextCompat.getColor(getContext(), R.color.text_usual_color));
        this.buttonNoThanks.setTextColor(ContextCompat.getColor(getContext(), R.color.text_usual_color));
        this.buttonRate.setOnClickListener(v -> RateDialog.this.rate());
        this.buttonNoThanks.setOnClickListener(v -> RateDialog.this.dismiss());
    }

    private void rate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
        // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as its own task rather than on top of this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app installed, open the store page in a browser instead
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
            // The fallback intent carries none of the flags above; if it also finds no handler,
            // its exception leaves this method before dismiss.
            getContext().startActivity(webIntent);
        }
        dismiss();
    }
}
