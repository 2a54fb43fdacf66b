/*
 * Callback that switches a loading state on or off, labelled by a tag.
 */
package com.core.threading;

public interface ProgressAware {
    public void setLoading(boolean isLoading, String tag);
}
