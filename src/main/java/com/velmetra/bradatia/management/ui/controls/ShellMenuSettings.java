/*
 * Menu bar for the settings screen with a save button and a back button, each forwarded to its own
 * ShellMenuSettingsListener method.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class ShellMenuSettings extends LinearLayout {

    public interface ShellMenuSettingsListener {
        void menuOnBackPressed();

        void menuOnSavePressed();
    }

    private ImageButton menuSaveButton;
    private ImageButton menuBackButton;
    private ShellMenuSettingsListener listener;

    public void setListener(ShellMenuSettingsListener listener) {
        this.listener = listener;
    }

    public ShellMenuSettings(Context context) {
        super(context);
        init();
    }

    public ShellMenuSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenuSettings(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with no parent and added afterwards, so the root's layout_ attributes are
        // dropped and addView's default LinearLayout params apply.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shell_menu_settings, null);
        // Looked up on the inflated view because it is not yet a child of this one.
        menuSaveButton = view.findViewById(R.id.menuSaveButton);
        menuBackButton = view.findViewById(R.id.menuBackButton);
        addView(view);

        // Each button checks for a listener at click time, so setListener can come after init;
        // with none set, the click is ignored.
        menuSaveButton.setOnClickListener(v -> {
            if (ShellMenuSettings.this.listener != null) {
                ShellMenuSettings.this.listener.menuOnSavePressed();
            }
        });

        menuBackButton.setOnClickListener(v -> {
            if (ShellMenuSettings.this.listener != null) {
                ShellMenuSettings.this.listener.menuOnBackPressed();
            }
        });
    }
}
