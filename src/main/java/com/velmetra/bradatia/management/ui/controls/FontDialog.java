/*
 * Shows a slider for picking a font size, backed by shared-preferences storage. When the dialog is
 * created it reads the stored size, sets the slider position and label from it, and then keeps the
 * label in step with the slider while the user drags. When the user releases the slider, it stores
 * the size that matches the final position and closes the dialog.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.storage.shared.FontSize;
import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.R;

public class FontDialog extends Dialog {

    SharedPrefsStorage prefs;

    private SeekBar sliderView;
    private TextView fontSizeLabel;

    public FontDialog(Context context) {
        super(context);
    }

    public FontDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected FontDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage is fetched in onCreate rather than in the constructors, so prefs stays null
        // until the dialog is first shown.
        prefs = SharedPrefsStorage.getInstance(getContext());
        // The layout has to be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.dialog_font);
        FontSize savedFontSize = prefs.getFontSize();
        fontSizeLabel = findViewById(R.id.fontSizeLabel);
        sliderView = findViewById(R.id.sliderView);
        // The slider progress holds the size's numeric value, so FontSize.fromValue(progress) in
        // the listener maps a position back to a size.
        sliderView.setProgress(savedFontSize.getSizeValue());
        fontSizeLabel.setText(savedFontSize.getStringResource());
        sliderView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is only a preview; nothing is stored while the progress changes.
                final FontSize predictFontSize = FontSize.fromValue(progress);
                fontSizeLabel.setText(predictFontSize.getStringResource());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing a drag is the only point where the choice is stored, so progress
                // changes made without a touch update the label only.
                final FontSize selectedFontSize = FontSize.fromValue(seekBar.getProgress());
                fontSizeLabel.setText(selectedFontSize.getStringResource());
                prefs.setFontSize(selectedFontSize);
                // Each drag that stores a size also closes the dialog.
                dismiss();
            }
        });
    }
}
