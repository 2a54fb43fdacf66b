/*
 * Top menu bar with add-device, menu toggle, search and tabs buttons, each forwarding its click to
 * one ShellMenuListener. Every constructor runs init, which inflates shell_menu into this view and
 * wires the clicks. update() shows search only for a stored paid user, and setTabCount shows the
 * tabs button with its count.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.core.network.ws.restMessages.RESTShellUser;
import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.ShellMenuListener;

public class ShellMenu extends LinearLayout {

    private Button addDeviceButton;
    private ShellMenuListener listener;
    private ImageButton toggle;
    private ImageView searchView;
    private Button tabsButton;

    public void setTabCount(int tabCount) {
        // A count of zero or less hides the button; the text is set either way.
        tabsButton.setVisibility(tabCount > 0 ? VISIBLE : GONE);
        tabsButton.setText(String.valueOf(tabCount));
    }

    public ShellMenu(Context context) {
        super(context);
        init();
    }

    public ShellMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void update() {
        RESTShellUser user = SharedPrefsStorage.getInstance(getContext()).getRESTShellUser();
        // getPaidAccount returns a Boolean that may be null, and the null checks keep unboxing
        // from throwing, so a missing user and an unset flag both count as not paid.
        boolean hasPaid = user != null && user.getPaidAccount() != null && user.getPaidAccount();
        searchView.setVisibility(hasPaid ? VISIBLE : GONE);
    }

    public void setListener(ShellMenuListener listener) {
        this.listener = listener;
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.shell_menu, this);
        addDeviceButton = findViewById(R.id.addDeviceView);
        toggle = findViewById(R.id.toggle);
        tabsButton = findViewById(R.id.tabsButton);
        searchView = findViewById(R.id.searchView);
        tabsButton.setVisibility(GONE);
        // Clearing the transformation method stops any transformation from the theme, such as
        // all-caps, so the label shows as written.
        addDeviceButton.setTransformationMethod(null);
        searchView.setOnClickListener(v -> {
            if (ShellMenu.this.listener != null) {
                ShellMenu.this.listener.onSearchPressed();
            }
        });
        tabsButton.setOnClickListener(v -> {
            if (ShellMenu.this.listener != null) {
                ShellMenu.this.listener.onTabsPressed();
            }
        });
        toggle.setOnClickListener(v -> {
            if (ShellMenu.this.listener != null) {
                ShellMenu.this.listener.onMenuOpened();
            }
        });
        addDeviceButton.setOnClickListener(v -> {
            if (ShellMenu.this.listener != null) {
                ShellMenu.this.listener.onButtonPressed();
            }
        });
        // Runs last so that the search button's first visibility matches the stored user; callers
        // must call update again when that user changes.
        update();
    }

    public void setAddDeviceButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space, so the other items don't shift.
        addDeviceButton.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
