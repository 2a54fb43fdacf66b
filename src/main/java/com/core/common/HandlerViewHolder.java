/*
 * The view stays fixed, while position is mutable so a reused row can be pointed at another item.
 */
package com.core.common;

import android.view.View;

/**
 * Holds the views of a list row and the position of the item the row shows.
 */
public class HandlerViewHolder {
    public final View view;
    public int position;

    public HandlerViewHolder(View view) {
        this.view = view;
    }
}
