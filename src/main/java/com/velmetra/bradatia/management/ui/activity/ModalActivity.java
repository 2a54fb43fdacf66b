/*
 * Base class for activities shown as a centred floating modal window. onCreate builds a
 * MetricsProvider, hides the action bar, rounds the root layout's corners and sizes the window
 * through updateDimensions, which runs again on each configuration change. Subclasses set the two
 * protected flags to stop the back key or a tap outside the window from closing it; tap-outs are
 * detected in dispatchTouchEvent before any view sees the touch.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.core.common.ui.MetricsProvider;
import com.core.common.ui.controls.ExLinearLayout;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

public abstract class ModalActivity extends AbstractRoboActivity {

    protected boolean preventQuitOnOutsidePress;
    protected boolean preventQuitOnBackPressed;
    protected MetricsProvider metricsProvider;
    ExLinearLayout rootView;

    /**
     * Padding is a share of the window width: 10% on phones and 32% on tablets, e.g. a 1080 px
     * phone gives 108 px and a 1600 px tablet gives 512 px.
     */
    protected int getHorizontalPaddings() {
        float pad = 0.1f;
        if(metricsProvider.isTablet()) {
            pad = 0.32f;
        }
        return (int) (metricsProvider.getWindowWidth(true) * pad);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metricsProvider = new MetricsProvider(this);

        rootView = findViewById(R.id.root);

        getSupportActionBar().hide();

        rootView.setCornerRadius(12);

        updateDimensions();
    }

    protected void updateDimensions() {

        int width =metricsProvider.getWindowWidth(true);
        int height =metricsProvider.getWindowHeight(true);

        WindowManager.LayoutParams params = getWindow().getAttributes();

        // The window keeps the full width minus that padding and loses a fixed 220 px of height,
        // centred so the margins are split evenly.
        params.width = width - getHorizontalPaddings();
        params.height = height - 220;
        params.gravity = Gravity.CENTER;

        getWindow().setAttributes(params);

    }

    @Override
    public void onBackPressed() {
        if (!preventQuitOnBackPressed) {
            super.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        updateDimensions();

    }

    /**
     * A tap-out is always consumed so the views below never get it; it only closes the modal when
     * preventQuitOnOutsidePress is false.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (shouldInterceptDispatchOnTouchEvent(event)) {
            if (!preventQuitOnOutsidePress) {
                finish();
            }
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Workaround to capture tap-out event.
     */
    public boolean shouldInterceptDispatchOnTouchEvent(MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        Window window = getWindow();
        View decorView = window.getDecorView();
        Rect rect = new Rect();
        decorView.getHitRect(rect);
        // Only ACTION_DOWN counts, so a gesture that starts inside and drags out is not a tap-out;
        // e.g. a hit rect of (0,0,972,860) and a down at (-20,100) returns true.
        return (!rect.contains(x, y) && (motionEvent.getAction() == MotionEvent.ACTION_DOWN));
    }

}
