/*
 * Builds the views of a key popup: createLayout inflates the empty container, and createItem
 * inflates one entry titled with a key group's title. Each entry stores its group as its tag, so
 * one click listener shared by every entry can tell which group was clicked by reading the clicked
 * view's tag.
 */
package com.velmetra.bradatia.management.terminal.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;

public class PopupKeyHelper {

    public static ViewGroup createLayout(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        // With a null root, layout attributes on the XML root are not applied until the view is
        // added to a parent.
        ViewGroup layout = (ViewGroup) li.inflate(R.layout.popup_keys, null);

        return layout;
    }

    public static View createItem(Context context, KeyGroups group, View.OnClickListener listener) {
        LayoutInflater li = LayoutInflater.from(context);
        View item = li.inflate(R.layout.popup_keys_item, null);

        TextView textView = item.findViewById(R.id.popupKeyTextView);
        textView.setText(group.getTitle());

        item.setTag(group);
        item.setOnClickListener(listener);

        return item;
    }

}
