// Stand-in for MPAndroidChart's ComponentBase (not served by any registry): the on/off switch a
// chart checks before drawing a part of itself (axis, legend, description).
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
