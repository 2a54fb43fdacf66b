/*
 * Supplies an AdapterView with placeholder rows, all inflated from one layout resource, whose
 * count follows the item list while their content ignores the items. getView reuses a recycled
 * view when its tag is this class's ViewHolder, and otherwise inflates a fresh row.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShimmerAdapter extends BaseAdapter {

    private int itemResourceId;
    private List<Object> items = new ArrayList<>();
    private LayoutInflater inflater;

    public ShimmerAdapter(Activity activity, int itemResourceId) {
        this.inflater = LayoutInflater.from(activity);
        this.itemResourceId = itemResourceId;
    }

    public void setItems(List<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, as the rows carry no identity of their own.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View parentView;

        // A convert view without this adapter's holder tag is not reused, and a new row is
        // inflated instead.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            // Inflated with no parent, so layout params on the resource's root element are not
            // applied.
            parentView = inflater.inflate(itemResourceId, null, false);

            final ViewHolder vh = new ViewHolder();

            vh.parent = parentView;

            parentView.setTag(vh);
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            parentView = holder.parent;
        }

        return parentView;
    }

    public class ViewHolder {
        public View parent;
    }


}
