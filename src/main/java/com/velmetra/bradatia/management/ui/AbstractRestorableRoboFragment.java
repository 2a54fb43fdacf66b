/*
 * Base fragment that keeps its arguments bundle as its saved state. On creation it reads either
 * the bundle saved under SAVED_INSTANCE or the original arguments. When saving, it lets subclasses
 * add values to that bundle before storing it. It also records pager visibility through
 * setMenuVisibility.
 */
package com.velmetra.bradatia.management.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class AbstractRestorableRoboFragment extends Fragment {

    protected static final String SAVED_INSTANCE = "savedInstance";
    private boolean visibleInViewPager;

    protected FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    protected boolean isActivityThere() {
        // True only when the fragment is attached and its activity exists and is not finishing.
        return !(isDetached() || getLifecycleActivity() == null || getLifecycleActivity().isFinishing());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained fragments are kept across configuration changes instead of being rebuilt.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            readArguments(savedInstanceState.getBundle(SAVED_INSTANCE));
        else
            readArguments(getArguments());
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The pager toggles menu visibility as pages change, so this flag follows which page is on
        // screen, and the hook hears each change.
        visibleInViewPager = menuVisible;
        onDisplayStateChanged(menuVisible);
    }

    public boolean isVisibleInViewPager() {
        return visibleInViewPager;
    }

    protected abstract void readArguments(Bundle args);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle state = getArguments();
        // Subclasses add their values to the arguments bundle before it is put into outState, so
        // readArguments gets them back on restore.
        onSupplementSaveInstanceState(state);
        outState.putBundle(SAVED_INSTANCE, state);
        super.onSaveInstanceState(outState);
    }

    protected void onSupplementSaveInstanceState(Bundle outState) {
    }

    protected void onDisplayStateChanged(boolean menuVisible) {
    }

}
