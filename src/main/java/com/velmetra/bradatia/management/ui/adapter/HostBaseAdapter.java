/*
 * Feeds a list view with discovered hosts kept in the order they were added. addHost appends and
 * clean empties the list, and each asks the view to redraw. Each row shows an icon chosen from the
 * device type and hardware address, a label built from hostname, IP and hardware address, and an
 * install button that reports its host to the listener.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.discovery.utils.HostBean;

import java.util.ArrayList;
import java.util.List;

public class HostBaseAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<HostBean> hosts = new ArrayList<HostBean>();

    /**
     * Receives install button taps; it is called without a null check, so it must be non-null.
     */
    private HostBaseAdapterListener listener;

    public HostBaseAdapter(Context context,HostBaseAdapterListener listener) {
        //Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void addHost(HostBean host) {
        this.hosts.add(host);
        notifyDataSetChanged();
    }

    public void clean() {
        this.hosts.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.hosts.size();
    }

    @Override
    public Object getItem(int position) {
        return this.hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, whatever host it holds.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If the item is null, the passed convertView is returned unchanged.
        final HostBean item = (HostBean) getItem(position);

        //Inflate a fresh row for every non-null item
        if(item!=null) {
            convertView = mInflater.inflate(R.layout.list_host, null);

            //Get the text box for the item name and set its value
            ViewHolder vHolder = new ViewHolder();
            vHolder.host = convertView.findViewById(R.id.list);
            vHolder.logo = convertView.findViewById(R.id.logo);
            vHolder.installButton = convertView.findViewById(R.id.installButton);
            vHolder.installButtonImg = convertView.findViewById(R.id.installButtonImg);
            vHolder.buttonPane = convertView.findViewById(R.id.buttonPane);
            vHolder.detailsPane = convertView.findViewById(R.id.detailsPane);

            vHolder.installButton.setOnClickListener((v) -> {
                // The lambda captures this row's item, so each button reports its own host.
                listener.onHostAdapterItemClicked(item);
            });
            convertView.setTag(vHolder);

            // Type 0 gets one icon and any other value the second.
            if(item.deviceType == 0) {
                vHolder.logo.setImageResource(R.drawable.ic_router);
            } else {
                vHolder.logo.setImageResource(R.drawable.ic_hardware_tv);
            }

            // A hardware address containing this prefix, compared case-insensitively, overrides
            // the type icon; hardwareAddress must be non-null here.
            if(item.hardwareAddress.toLowerCase().contains("B8:27:EB".toLowerCase())) {
                vHolder.logo.setImageResource(R.drawable.ic_pi_1b_plus_black);
            }

            if(item.hostname==null || item.hostname.equals(item.ipAddress)) {
                String textToDisplay = item.ipAddress;
                if(!item.hardwareAddress.equals("00:00:00:00:00:00")) {
                    textToDisplay += "\r\n(" + item.hardwareAddress + ")";
                }
                vHolder.host.setText(textToDisplay);
            } else {
                vHolder.host.setText(item.hostname + " (" + item.ipAddress + ")");
            }




        }
        return convertView;
    }

    /**
     * Views found in one inflated row, attached to that row as its tag.
     */
    static class ViewHolder {
        TextView host;
        ImageView logo;
        View buttonPane;
        View detailsPane;
        View installButton;
        View installButtonImg;
    }

    public interface HostBaseAdapterListener {
        void onHostAdapterItemClicked(HostBean host);

    }
}
