/*
 * Menu bar for the web screen with one back button, forwarded to a ShellMenuWebListener.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class ShellMenuWeb extends LinearLayout {

    public interface ShellMenuWebListener {
        void menuOnBackPressed();
    }

    private ImageButton menuBackButton;
    private ShellMenuWebListener listener;

    public void setListener(ShellMenuWebListener listener) {
        this.listener = listener;
    }

    public ShellMenuWeb(Context context) {
        super(context);
        init();
    }

    public ShellMenuWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenuWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Inflated with no parent and then added, so the root's layout_ attributes are ignored and
        // addView's defaults apply.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shell_menu_web, null);
        // Searched on the inflated view because it is not yet attached to this one.
        menuBackButton = view.findViewById(R.id.menuBackButton);
        addView(view);

        // The listener is read at click time, so it can be set or replaced after construction;
        // with none set, the click does nothing.
        menuBackButton.setOnClickListener(v -> {
            if (ShellMenuWeb.this.listener != null) {
                ShellMenuWeb.this.listener.menuOnBackPressed();
            }
        });
    }
}
