/*
 * Supplies the side menu rows from a fixed list of four MenuOption values, built in the
 * constructor in the order devices, docs, settings, support. The constructor also installs the
 * click listener on the hosting ListView, which maps a clicked position back to its option and
 * forwards it to the SideMenuListener given through setListener. Clicks made before a listener is
 * set are dropped. getView reuses a recycled row's ViewHolder, and prepareView fills in the name,
 * icon and separator.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.MenuOption;
import com.velmetra.bradatia.management.ui.SideMenuListener;

import java.util.ArrayList;
import java.util.List;

public class SideMenuAdapter extends BaseAdapter {

    /**
     * Row views looked up once at inflation and stored as the row's tag.
     */
    public class ViewHolder{
        View separator;

        View parent;

        TextView nameView;

        ImageView menuIconView;
    }

    private Context context;

    private List<MenuOption> options = new ArrayList<>();

    // UI
    private ListView holderList;
    // Prefs holder
    private SharedPrefsStorage prefs;

    /**
     * May be null; it is checked on every click.
     */
    private SideMenuListener listener;

    public SideMenuAdapter(Context context, ListView holderView, SharedPrefsStorage prefs){
        this.options.add(MenuOption.DEVICES);
        this.options.add(MenuOption.DOCS);
        this.options.add(MenuOption.SETTINGS);
        this.options.add(MenuOption.SUPPORT);

        this.context = context;
        this.holderList = holderView;

        this.prefs = prefs;


        // The field is read at click time, so calling setListener after construction still takes
        // effect. Positions map straight to options, e.g. position 2 is SETTINGS.
        holderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null){
                    listener.onSideMenuOptionSelected(options.get(position));
                }
            }
        });
    }

    public void setListener(SideMenuListener listener) {
        this.listener = listener;
    }

    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuOption option = options.get(position);
        ViewHolder holder = null;
        // Any convert view is taken to have been built here, so its tag is cast to ViewHolder
        // without a check.
        if(convertView == null){
            holder = new ViewHolder();
            holder.parent = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);

            holder.nameView = holder.parent.findViewById(R.id.menuItemName);

            holder.separator = holder.parent.findViewById(R.id.separator);

            holder.menuIconView = holder.parent.findViewById(R.id.menuIconView);

            holder.parent.setTag(holder);


        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        return prepareView(position, option, holder);
    }

    private View prepareView(int position, MenuOption option, ViewHolder holder) {
        holder.nameView.setText(option.getOptionStringResName());

        // An icon resource of 0 means the option has no icon, so the image view is not touched.
        if(option.getOptionIconResource() != 0) {
            holder.menuIconView.setImageResource(option.getOptionIconResource());
        }

        // Only the last row, position 3 with four options, hides its separator. INVISIBLE keeps
        // the space, so all rows stay the same height. Other rows set VISIBLE explicitly because a
        // recycled row may have been the last one.
        if(position == getCount()-1) {
            holder.separator.setVisibility(View.INVISIBLE);
        }else{
            holder.separator.setVisibility(View.VISIBLE);
        }
        return holder.parent;
    }

}
