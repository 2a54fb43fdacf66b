/*
 * ListView that lets several scroll listeners receive the same events. It registers one internal
 * listener with the framework, and that listener forwards each scroll-state change and scroll
 * callback to every listener collected by setOnScrollListener, in the order they were added.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SharedListView extends ListView {

    public SharedListView(Context context) {
        super(context);
    }

    public SharedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    List<OnScrollListener> scrollListeners = new ArrayList<>();

    AbsListView.OnScrollListener commonListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Iterates the live list, so a listener that calls setOnScrollListener from inside a
            // callback changes the list mid-loop, and ArrayList's iterator then throws
            // ConcurrentModificationException.
            for (AbsListView.OnScrollListener listener : scrollListeners) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (AbsListView.OnScrollListener listener : scrollListeners) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Listeners are only added, never replaced, and null adds none. Passing the same one twice
        // makes it run twice per event. The framework itself only ever holds commonListener.
        if (l != null) {
            scrollListeners.add(l);
        }
        // The dispatcher is handed to the framework on every call, null included, so a null
        // argument keeps the listeners already collected.
        super.setOnScrollListener(commonListener);
    }
}
