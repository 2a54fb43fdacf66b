/*
 * Menu bar for the manual screen holding one back button, whose click goes to a
 * ShellMenuManualListener if one has been set.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class ShellMenuManual extends LinearLayout {

    public interface ShellMenuManualListener {
        void menuOnBackPressed();
    }

    private ImageButton menuBackButton;
    private ShellMenuManualListener listener;

    public void setListener(ShellMenuManualListener listener) {
        this.listener = listener;
    }

    public ShellMenuManual(Context context) {
        super(context);
        init();
    }

    public ShellMenuManual(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenuManual(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with no parent and then added as the only child, so the layout root's layout_
        // attributes are not applied and addView's default params are used instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shell_menu_manual, null);
        menuBackButton = view.findViewById(R.id.menuBackButton);
        addView(view);

        // Clicks before setListener, or after it is set to null, are ignored.
        menuBackButton.setOnClickListener(v -> {
            if (ShellMenuManual.this.listener != null) {
                ShellMenuManual.this.listener.menuOnBackPressed();
            }
        });
    }
}
