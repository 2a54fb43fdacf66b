/*
 * A simpler modal base activity that is sized only once, in onCreate: it hides the action bar,
 * rounds the root layout's corners and sets the window to the window width minus a padding from
 * MetricsProvider, with the height following the content. Any ACTION_DOWN outside the window
 * finishes the activity, and no flag can turn that off.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.core.common.ui.MetricsProvider;
import com.core.common.ui.controls.ExLinearLayout;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

public abstract class ModalDefaultActivity extends AbstractRoboActivity {

    ExLinearLayout rootView;
    private MetricsProvider metricsProvider;

    protected int getHorizontalPaddings() {
        // The padding rule lives in MetricsProvider, which gets both this activity and the
        // provider itself.
        return metricsProvider.getPopupHorizontalPaddings(this, metricsProvider);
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

        int width =metricsProvider.getWindowWidth(true);

        rootView.setCornerRadius(12);
        // Width is set once here; unlike ModalActivity, nothing resizes the window on a
        // configuration change.
        getWindow().setLayout(width - getHorizontalPaddings(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (shouldInterceptDispatchOnTouchEvent(event)) {
            // Unconditional close: the tap-out is consumed and the activity finishes.
            finish();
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
        return (!rect.contains(x, y) && (motionEvent.getAction() == MotionEvent.ACTION_DOWN));
    }
}
