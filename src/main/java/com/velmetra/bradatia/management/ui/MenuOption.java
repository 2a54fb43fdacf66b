/*
 * Lists the side-menu entries, each with a string resource, an icon resource and enabled and
 * visible flags. All entries start enabled and visible. The flags have setters, and enum constants
 * exist once per process, so a change is seen by every user of that option until it is changed
 * again.
 */
package com.velmetra.bradatia.management.ui;

import com.velmetra.bradatia.management.R;

/**
 * Container for a menu option
 *
 */
public enum MenuOption {

    SETTINGS(R.string.dtp_sidemenu_settings,R.drawable.settings, true, true),
    DOCS( R.string.dtp_sidemenu_docs,R.drawable.docs,true, true),
    SUPPORT(R.string.dtp_sidemenu_support,R.drawable.intercom, true, true),
    DEVICES(R.string.dtp_sidemenu_devices,R.drawable.rpi_small, true, true),
    LOGOUT(R.string.dtp_sidemenu_logout,R.drawable.logout,true, true);

    private int optionStringResName;
    private int optionIconResource;
    private boolean enabled;
    private boolean visible;

    MenuOption(int optionStringResName, int optionIconResource, boolean enabled, boolean visible) {
        this.optionStringResName = optionStringResName;
        this.optionIconResource = optionIconResource;
        this.enabled = enabled;
        this.visible = visible;
    }

    public int getOptionStringResName() {
        return optionStringResName;
    }

    public int getOptionIconResource() {
        return optionIconResource;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes the single shared constant, not a per-screen copy.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
