/*
 * Lists search results in a ListView, one row per RESTShellDeviceBundle, showing the device name
 * and, below it, the machine type plus description. getView reuses a recycled row when its tag is
 * a ViewHolder and otherwise inflates a fresh one; fillView then binds the bundle at that
 * position. fillView passes both texts through markQuery, which wraps each case-insensitive
 * occurrence of the bundle's query in a QueryMarkSpan. setItems keeps the list by reference, so
 * later changes to that list show only after notifyDataSetChanged.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.core.common.HandlerViewHolder;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.database.RESTShellDeviceInflater;
import com.core.storage.shared.SharedPrefsStorage;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.QueryMarkSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchedDeviceAdapter extends BaseAdapter {

    /**
     * Cached per row: the row root, the bound device and its two text views, so a recycled row is
     * rebound without repeated findViewById lookups.
     */
    public class ViewHolder extends HandlerViewHolder{
        public View parent;
        public RESTShellDevice device;
        public TextView deviceNameView;
        public TextView deviceDescriptionView;

        public ViewHolder(View view) {
            super(view);
        }
    }

    private LayoutInflater inflater;
    private SharedPrefsStorage prefs;
    private RESTShellDeviceInflater deviceInflater = null;

    private List<RESTShellDeviceBundle> items = new ArrayList<>();

    private Activity activity;

    public SearchedDeviceAdapter(Activity activity, SharedPrefsStorage prefs){
        this.prefs = prefs;

        deviceInflater = new RESTShellDeviceInflater();
        inflater = LayoutInflater.from(activity);

        this.activity = activity;
    }

    /**
     * The list must not be null, since getCount and fillView read it directly.
     */
    public void setItems(List<RESTShellDeviceBundle> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<RESTShellDeviceBundle> getItems() {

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
     * All rows report id 0; rows are told apart by position only.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = null;

        // A convert view is reused only when its tag is this adapter's ViewHolder; any other
        // convert view is ignored and a new row is inflated.
        if(convertView!=null && convertView.getTag() instanceof ViewHolder){
            retView = ((ViewHolder) convertView.getTag()).parent;
        }else {
            retView = inflater.inflate(R.layout.adapter_searched_device, null, false);
            ViewHolder holder  = new ViewHolder(retView);
            holder.parent = retView;

            holder.deviceNameView = retView.findViewById(R.id.deviceNameView);
            holder.deviceDescriptionView = retView.findViewById(R.id.deviceDescriptionView);

            // fillView reads the holder back from this tag, so the tag must be set before fillView
            // runs.
            retView.setTag(holder);
        }

        fillView(retView, position);
        return retView;
    }

    private void fillView(View view, int position){
        RESTShellDeviceBundle deviceBundle = items.get(position);
        RESTShellDevice device = deviceBundle.getDevice();

        ViewHolder holder = (ViewHolder) view.getTag();
        // Called on every bind, including when a recycled row is rebound to a different bundle.
        deviceBundle.stopAnimations();

        holder.device = device;

        holder.deviceDescriptionView.setText(device.getMachineTypeShortDisplay() + " " +device.getDescription());
        holder.deviceNameView.setText(device.getName());
        holder.position = position;

        // markQuery sets the final text: the same strings as above, now carrying spans on query
        // matches.
        markQuery(holder.deviceNameView, items.get(position).getDevice().getName(), deviceBundle);
        markQuery(holder.deviceDescriptionView,
                device.getMachineTypeShortDisplay() + " " + device.getDescription(), deviceBundle);
    }

    /**
     * Builds a SpannableString of the text and marks matches only when both the query and the text
     * are non-empty; otherwise the text is shown unmarked. Example: query "ab" in "Abcab" marks
     * 0–2 and 3–5. Matches do not overlap, so "aa" in "aaa" marks only 0–2.
     */
    private void markQuery(TextView textView, String text, RESTShellDeviceBundle deviceBundle){
        SpannableString spannable = new SpannableString(text);
        if(!Strings.isNullOrEmpty(deviceBundle.getQuery()) && !Strings.isNullOrEmpty(text)){
            // The query is user text, so it is matched literally
            Pattern pattern = Pattern.compile(Pattern.quote(deviceBundle.getQuery()), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);

            while(matcher.find()){
                // A fresh span per match, because setting an already attached span object on a
                // Spannable moves it instead of adding a second mark.
                QueryMarkSpan span = new QueryMarkSpan(activity);
                spannable.setSpan(span, matcher.start(), matcher.end(), 0);
            }
        }

        textView.setText(spannable);
    }
}
