/*
 * Menu bar for a details screen whose only active control is a back button, reported to
 * ShellMenuDetialsListener. The layout's save button is hidden right after inflation.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;

public class ShellMenuDetails extends LinearLayout {

    public interface ShellMenuDetialsListener {
        void menuOnBackPressed();
    }

    private ImageButton menuSaveButton;
    private ImageButton menuBackButton;
    private ShellMenuDetialsListener listener;

    public void setListener(ShellMenuDetialsListener listener) {
        this.listener = listener;
    }

    public ShellMenuDetails(Context context) {
        super(context);
        init();
    }

    public ShellMenuDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShellMenuDetails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // Inflated without a parent and then added, so the layout root's own layout_ attributes
        // are dropped and addView gives it default LinearLayout params.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shell_menu_details, null);
        menuSaveButton = view.findViewById(R.id.menuSaveButton);
        menuBackButton = view.findViewById(R.id.menuBackButton);

        // Nothing in this class shows the save button again.
        menuSaveButton.setVisibility(View.GONE);

        addView(view);

        // The listener is read at click time, so it may be set later; a click with none set does
        // nothing.
        menuBackButton.setOnClickListener(v -> {
            if (ShellMenuDetails.this.listener != null) {
                ShellMenuDetails.this.listener.menuOnBackPressed();
            }
        });
    }
}
