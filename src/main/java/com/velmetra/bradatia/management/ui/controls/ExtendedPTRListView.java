/*
 * Declares only the two-argument constructor, the one used by layout inflation, so this view can
 * be built from XML but not from code with just a Context.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Pull-to-refresh list of the discovery screen, inflated from its layout. The mode, the refresh
 * listener, the adapter, the empty view and the inner ListView all come from PullToRefreshListView.
 */
public class ExtendedPTRListView extends PullToRefreshListView {

    public ExtendedPTRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
