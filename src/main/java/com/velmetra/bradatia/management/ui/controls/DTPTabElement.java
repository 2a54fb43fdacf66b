/*
 * One tab in a tab strip: it inflates its own layout, shows the device name from its
 * TabFragmentData, and reports taps through a callback that its owner sets. A tap on the close
 * button calls onCloseHit, a tap elsewhere on the tab calls onSelected, and setActive switches
 * between a bold, raised look and a darkened one. The callback is dropped when the view leaves the
 * window.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.TabFragmentData;

public class DTPTabElement extends LinearLayout {

    public interface DTPTabElementCallback {
        void onCloseHit(DTPTabElement sender);
        void onSelected(DTPTabElement sender);
    }

    private View rootView, closeButton, tabBkgWrapper;
    private DTPTextView deviceNameView;

    private TabFragmentData tabFragmentData;

    private DTPTabElementCallback callback;

    public TabFragmentData getTabFragmentData() {
        return tabFragmentData;
    }

    /**
     * The label only changes when the data has a device; otherwise it keeps its earlier text.
     */
    public void setTabFragmentData(TabFragmentData _tabFragmentData) {
        tabFragmentData = _tabFragmentData;

        if (deviceNameView != null) {
            if (_tabFragmentData.device != null)
                deviceNameView.setText(_tabFragmentData.device.getName());
        }
    }

    public void setCallback(DTPTabElementCallback _callback) {
        callback = _callback;
    }

    public DTPTabElement(Context context) {
        super(context);

        init();
    }

    public DTPTabElement(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DTPTabElement(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {

        // Inflating without a parent drops the root's XML layout parameters; addView below then
        // gives it this layout's defaults.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.control_tab_element, null);

        closeButton = rootView.findViewById(R.id.closeButton);
        deviceNameView = rootView.findViewById(R.id.deviceNameView);
        tabBkgWrapper = rootView.findViewById(R.id.tabBkgWrapper);

        if (tabFragmentData != null) {
            if (tabFragmentData.device != null)
                deviceNameView.setText(tabFragmentData.device.getName());
        }

        closeButton.setOnClickListener((v) -> {
            if (callback != null)
                callback.onCloseHit(this);
        });

        // The close button's own listener takes taps on it, so this one sees only taps elsewhere
        // on the tab.
        rootView.setOnClickListener((v) -> {
            if (callback != null)
                callback.onSelected(this);
        });

        addView(rootView);
    }

    public void setActive(boolean active) {

        deviceNameView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        // Elevation is in pixels; 3 lifts the active tab above neighbours that overlap it.
        ViewCompat.setElevation(this, active ? 3 : 0);

        // Inactive tabs are darkened
        if (!active) {
            Drawable drawable = tabBkgWrapper.getBackground();
            // Multiplying by grey 90 scales each colour channel to about 35%, so a white channel
            // of 255 becomes 90.
            drawable.setColorFilter(Color.argb(255, 90, 90, 90), PorterDuff.Mode.MULTIPLY);
        }
        else {
            Drawable drawable = tabBkgWrapper.getBackground();
            drawable.setColorFilter(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dropping the listener stops a removed tab from reporting taps and from holding a
        // reference to its owner.
        callback = null;
    }
}
