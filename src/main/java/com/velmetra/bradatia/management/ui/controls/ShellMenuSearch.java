/*
 * Menu bar for the search screen with a single back button, forwarded to a
 * ShellMenuSearchListener.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class ShellMenuSearch extends LinearLayout {

    public interface ShellMenuSearchListener {
        void menuOnBackPressed();
    }

    private ImageButton menuBackButton;
    private ShellMenuSearchListener listener;

    public void setListener(ShellMenuSearchListener listener) {
        this.listener = listener;
    }

    public ShellMenuSearch(Context context) {
        super(context);
        init();
    }

    public ShellMenuSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenuSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Passing this as the parent attaches the layout here and lets its root's layout_
        // attributes take effect, unlike inflating with null and then calling addView.
        LayoutInflater.from(getContext()).inflate(R.layout.shell_menu_search, this);
        // Looked up on this view, which works because the line above attached the layout.
        menuBackButton = findViewById(R.id.menuBackButton);
        // A click with no listener set is ignored.
        menuBackButton.setOnClickListener(v -> {
            if (ShellMenuSearch.this.listener != null) {
                ShellMenuSearch.this.listener.menuOnBackPressed();
            }
        });
    }
}
