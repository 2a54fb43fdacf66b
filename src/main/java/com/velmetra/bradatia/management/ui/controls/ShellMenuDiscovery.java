/*
 * Menu bar for the discovery screen with back and save buttons, whose clicks go to a
 * ShellMenuDiscoveryListener. An int state set through setState decides whether the save button
 * shows, and in the cancellable state it swaps the icon for a close icon. setHasToggle hides the
 * back button when a toggle is present.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class ShellMenuDiscovery extends LinearLayout {

    public static final int STATE_HIDDEN = 1;
    public static final int STATE_CANCELLABLE = 2;
    public static final int STATE_RELOAD = 3;

    public interface ShellMenuDiscoveryListener {
        void menuOnBackPressed();
        void menuOnSavePressed();
        void onMenuOpened();
    }

    private ImageButton menuSaveButton;
    private ImageButton menuBackButton;
    private ShellMenuDiscoveryListener listener;
    /**
     * Starts as STATE_HIDDEN, but reflectState runs only from setState, so until the first
     * setState the save button looks as the layout declares.
     */
    private int state = STATE_HIDDEN;

    public void setListener(ShellMenuDiscoveryListener listener) {
        this.listener = listener;
    }

    public ShellMenuDiscovery(Context context) {
        super(context);
        init();
    }

    public ShellMenuDiscovery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenuDiscovery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shell_menu_discovery, null);
        menuSaveButton = view.findViewById(R.id.menuSaveButton);
        menuBackButton = view.findViewById(R.id.menuBackButton);
        addView(view);

        menuSaveButton.setOnClickListener(v -> {
            if (ShellMenuDiscovery.this.listener != null) {
                ShellMenuDiscovery.this.listener.menuOnSavePressed();
            }
        });

        menuBackButton.setOnClickListener(v -> {
            if (ShellMenuDiscovery.this.listener != null) {
                ShellMenuDiscovery.this.listener.menuOnBackPressed();
            }
        });
    }

    public void setHasToggle(boolean hasToggle) {
        menuBackButton.setVisibility(hasToggle ? View.GONE : View.VISIBLE);
    }

    public void setState(int state) {
        this.state = state;
        reflectState();
    }

    public int getState() {
        return state;
    }

    private void reflectState() {
        // Only STATE_HIDDEN and STATE_RELOAD hide the button; STATE_CANCELLABLE and any other
        // value show it.
        menuSaveButton.setVisibility((state == STATE_HIDDEN || state == STATE_RELOAD )? View.GONE : View.VISIBLE);

        if (state == STATE_CANCELLABLE) {
            // The icon is set here and never restored, so going from CANCELLABLE to another shown
            // value such as 4 still shows the close icon.
            menuSaveButton.setImageResource(R.drawable.ic_action_navigation_close);
        }
    }
}
