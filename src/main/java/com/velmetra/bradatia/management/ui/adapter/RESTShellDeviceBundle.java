/*
 * Wraps one device with the state a device list needs: whether it is available, preloaded or
 * failed to load, the search query that matched it, and whether it is the marker row for
 * oversubscribed devices, which carries no device. It also holds the row's views, bound through
 * its setters, so flashUnavailable can show a hint over the row and dim the main view for about
 * two seconds. stopAnimations ends that flash, and each delayed step checks the shared flag before
 * it runs.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.core.common.ViewUtils;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;

import java.util.ArrayList;
import java.util.List;

public class RESTShellDeviceBundle {

    private RESTShellDevice device;
    private boolean available;
    private boolean preloaded;
    private View relatedInfoView;
    private TextView relatedInfoTextView;
    private View relatedMainView;
    private Long fadedAt;
    private boolean loadError;
    private String query;
    private boolean isOversubscribed;

    public RESTShellDeviceBundle(RESTShellDevice device) {
        this.device = device;
    }

    public RESTShellDevice getDevice() {
        return device;
    }

    public void setDevice(RESTShellDevice device) {
        this.device = device;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Set by stopAnimations(), cleared when a new flash starts; every callback in the flash chain
     * returns early while it is true.
     */
    boolean stopAnimations;

    public void stopAnimations() {
        stopAnimations = true;
        // Only relatedInfoView is checked, so relatedMainView must be set whenever the info view
        // is; resetting alpha to 1 undoes any dimming left mid-way.
        if(relatedInfoView != null) {
            relatedInfoView.clearAnimation();
            relatedInfoView.setVisibility(View.GONE);
            relatedMainView.clearAnimation();
            relatedMainView.setAlpha(1);
        }
    }


    /**
     * Order of the result: available bundles for goodDevices, each with the query; one marker
     * bundle with a null device if badDevices is non-empty; then unavailable bundles for
     * badDevices without a query. Example: two good devices and one bad device give four bundles:
     * good, good, marker, bad. Empty badDevices gives only the good ones, and neither list may be
     * null.
     */
    public static List<RESTShellDeviceBundle> makeBundlesWithLimits(List<RESTShellDevice> goodDevices,List<RESTShellDevice> badDevices,RESTShellUser user,String query) {
        List<RESTShellDeviceBundle> list = new ArrayList<>();
        for(RESTShellDevice device:goodDevices) {
            RESTShellDeviceBundle bundle = new RESTShellDeviceBundle(device);
            bundle.setQuery(query);
            bundle.setAvailable(true);
            list.add(bundle);
        }

        if(!badDevices.isEmpty()) {
            RESTShellDeviceBundle bundle = new RESTShellDeviceBundle(null);
            bundle.setOversubscribed(true);
            list.add(bundle);
        }

        for(RESTShellDevice device:badDevices) {
            RESTShellDeviceBundle bundle = new RESTShellDeviceBundle(device);
            bundle.setAvailable(false);
            list.add(bundle);
        }
        return  list;
    }


    /**
     * Timeline: the info view is shown and faded; 1800 ms after that fade finishes it fades again
     * and goes GONE, while the main view goes from alpha 1 to 0.5 and back 1800 ms later. The
     * no-argument Handler binds to the calling thread's Looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    public void flashUnavailable() {
        stopAnimations = false;
        if(relatedInfoView!=null) {

            relatedInfoView.setVisibility(View.VISIBLE);
            ViewUtils.applyFadeAnimation(true, relatedInfoView, 200, () -> {
                if(stopAnimations) return;

                new Handler().postDelayed(() -> {
                    if(stopAnimations) return;
                    // The info view is checked again because it can be replaced or cleared through
                    // the setter during the delay.
                    if(relatedInfoView != null) {
                        ViewUtils.applyFadeAnimation(false, relatedInfoView, 200, () -> {
                            if(stopAnimations) return;
                            relatedInfoView.setVisibility(View.GONE);
                        }, 0);
                    }
                    }, 1800);
            }, 0);

            if(stopAnimations) return;
            ViewUtils.applyAlphaAnimation(relatedMainView, 1, 0.5f, 200);

            new Handler().postDelayed(() -> {
                if (stopAnimations) return;
                ViewUtils.applyAlphaAnimation(relatedMainView, 0.5f, 1, 200);
            }, 1800);


        }
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    public boolean isLoadError() {
        return loadError;
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    public boolean isOversubscribed() {
        return isOversubscribed;
    }

    public void setOversubscribed(boolean oversubscribe) {
        isOversubscribed = oversubscribe;
    }

    public Long getFadedAt() {
        return fadedAt;
    }

    public void setFadedAt(Long fadedAt) {
        this.fadedAt = fadedAt;
    }

    public View getRelatedInfoView() {
        return relatedInfoView;
    }

    public void setRelatedInfoView(View relatedInfoView) {
        this.relatedInfoView = relatedInfoView;
    }

    public TextView getRelatedInfoTextView() {
        return relatedInfoTextView;
    }

    public void setRelatedInfoTextView(TextView relatedInfoTextView) {
        this.relatedInfoTextView = relatedInfoTextView;
    }

    public View getRelatedMainView() {
        return relatedMainView;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setRelatedMainView(View relatedMainView) {
        this.relatedMainView = relatedMainView;
    }
}
