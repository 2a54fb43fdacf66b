/*
 * A scrollable strip of tab elements with back and forward arrows. It registers itself as each
 * tab's callback, updates which tab looks active, and passes close and select events on to its own
 * callback. After every add or close it rewrites each tab's position to its child index, shifts
 * tabs left so they overlap, and scrolls to the far right once layout has run.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.TabFragmentData;

public class DTPTabIndicator extends LinearLayout implements DTPTabElement.DTPTabElementCallback {

    private View rootView, arrowBack, arrowForward;
    private LinearLayout tabsContentView;
    private HorizontalScrollView scroller;

    private DTPTabElement.DTPTabElementCallback callback;

    public void setCallback(DTPTabElement.DTPTabElementCallback _callback) {
        callback = _callback;
    }

    public DTPTabIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public DTPTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DTPTabIndicator(Context context) {
        super(context);

        init();
    }

    /**
     * onSelected runs with the position the data arrived with, before reorderTabs resets
     * positions, so the highlight goes to whichever child sits at that index; adding a third tab
     * whose position is 2 highlights it.
     */
    public void addTab(TabFragmentData tabFragmentData) {
        DTPTabElement tabElement = new DTPTabElement(getContext());
        tabElement.setCallback(this);
        tabsContentView.addView(tabElement);
        tabElement.setTabFragmentData(tabFragmentData);
        onSelected(tabFragmentData.position);

        reorderTabs();

        tabsContentView.measure(0, 0);

        // Posting waits until the new width is laid out, so the scroll reaches the real end.
        tabsContentView.post(() -> scroller.fullScroll(View.FOCUS_RIGHT));
    }

    private void init() {

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.control_tab_indicator, null);

        scroller = rootView.findViewById(R.id.scroller);
        tabsContentView = rootView.findViewById(R.id.tabsContentView);
        arrowBack = rootView.findViewById(R.id.arrowBack);
        arrowForward = rootView.findViewById(R.id.arrowForward);

        arrowBack.setOnClickListener((v) -> {
           // Each arrow scrolls 200 px with animation.
           scroller.smoothScrollBy(-200, 0);
        });

        arrowForward.setOnClickListener((v) -> {
            scroller.smoothScrollBy(200, 0);
        });

        addView(rootView);
    }

    private void reorderTabs() {
        for (int i = 0; i < tabsContentView.getChildCount(); i++) {
            DTPTabElement view = (DTPTabElement)tabsContentView.getChildAt(i);
            // Writes into the shared data objects, so anything holding them sees the current
            // index.
            view.getTabFragmentData().position = i;

            // Tabs overlap each other slightly
            view.setTranslationX(-23 * i);
        }
    }

    public void clearTabs() {
        // Tabs are removed without any callback, and their data keeps its old positions.
        tabsContentView.removeAllViews();
    }

    @Override
    public void onCloseHit(DTPTabElement sender) {
        tabsContentView.removeView(sender);
        reorderTabs();
        tabsContentView.measure(0, 0);

        tabsContentView.post(() -> scroller.fullScroll(View.FOCUS_RIGHT));

        // Forwarded after removal, so the receiver already sees the remaining tabs reindexed.
        if (callback != null)
            callback.onCloseHit(sender);
    }

    /**
     * An index with no matching child, such as -1, leaves every tab inactive.
     */
    public void onSelected(int position) {
        for (int i = 0; i < tabsContentView.getChildCount(); i++) {
            DTPTabElement view = (DTPTabElement)tabsContentView.getChildAt(i);
            if (position == i) {
                view.setActive(true);
            }
            else
                view.setActive(false);
        }
    }

    @Override
    public void onSelected(DTPTabElement sender) {

        // The owner is told before the highlight moves to the sender.
        if (callback != null)
            callback.onSelected(sender);

        for (int i = 0; i < tabsContentView.getChildCount(); i++) {
            DTPTabElement tabElement = (DTPTabElement)tabsContentView.getChildAt(i);
            tabElement.setActive(false);
        }

        sender.setActive(true);
    }
}
