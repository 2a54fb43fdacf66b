/*
 * Binds a list of device bundles to card rows, caching each row's view lookups in a ViewHolder
 * stored as the row's tag. getView inflates a new row or reuses a recycled one, then fillView
 * writes the device's state, name, machine data and action buttons into it and points the bundle
 * at that row's views. One shared owner field and one main-thread handler control the per-row
 * options panel: toggleContextOptions opens or closes it and schedules a 6 s auto-hide, and
 * fillView hides the panel on every row that is not showing the owning device. Reboot, rename and
 * delete each start an alert activity, and delete and rename use request codes so the result
 * returns to the hosting activity.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.core.common.HandlerViewHolder;
import com.core.common.ViewUtils;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.database.RESTShellDeviceInflater;
import com.core.storage.shared.SharedPrefsStorage;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.DeleteAlert;
import com.velmetra.bradatia.management.ui.activity.RebootAlert;
import com.velmetra.bradatia.management.ui.activity.RenameAlert;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.ui.controls.AvailabilityView;
import com.velmetra.bradatia.management.ui.controls.DTPButton;

import java.util.ArrayList;
import java.util.List;

public class RestDeviceAdapter extends BaseAdapter {

    /**
     * Bundle whose options panel is open, or null if none. Only one row can own it at a time, and
     * ownership is matched by device serial, not by bundle identity.
     */
    RESTShellDeviceBundle contextBundle;

    /**
     * Bound to the main looper, so the auto-hide runnable touches views on the UI thread.
     */
    private Handler optionsHideHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-row cache of child views, kept as the row view's tag so recycled rows skip the
     * findViewById calls.
     */
    public class ViewHolder extends HandlerViewHolder {
        public View parent;
        public AvailabilityView deviceOnlineView;

        public View contentCardView;
        public View infoView;

        public TextView deviceNameView;
        public TextView deviceDescriptionView;

        public TextView machineDataView1;
        public TextView machineDataView2;
        public TextView machineDataView3;
        public TableLayout machineDataTable;

        public ImageView deviceTypeImageView;
        public TextView deviceShortTypeView;

        public TextView infoTextView;
        public View oversubscribeView;

        public View optionsView;
        public ImageView contextMenuView;

        public View rebootView;
        public View renameView;
        public View deleteView;

        public RESTShellDevice device;

        public FrameLayout imagePart;
        public View leftPart;
        public View wrapperInsideCard;
        public View descWrapper;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Opens the options panel if it is hidden, otherwise closes it. Opening records the bundle as
     * owner and starts a 6000 ms (6 s) auto-hide timer, replacing any earlier one.
     */
    public void toggleContextOptions(final ViewHolder holder, final RESTShellDeviceBundle bundle) {
        if (holder.optionsView.getVisibility() == View.GONE) {
            contextBundle = bundle;
            // Passing null removes every pending runnable on this handler, so an auto-hide timer
            // started for another row cannot close the newly opened panel.
            optionsHideHandler.removeCallbacksAndMessages(null);
            holder.optionsView.setAlpha(1.0f);
            holder.optionsView.setVisibility(View.VISIBLE);
            ViewUtils.applyFadeAnimation(true, holder.optionsView, 200, new Runnable() {
                @Override
                public void run() {

                }
            }, 0.0f);
            // hide the options again after a while unless another device took them over
            optionsHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null owner means the panel was already closed by a toggle, so the timer
                    // does nothing.
                    if (contextBundle != null) {
                        // Hides only if the device that opened this timer still owns the panel; if
                        // another device took it over, that device's own timer handles hiding.
                        if (bundle.getDevice().getSerial().equals(contextBundle.getDevice().getSerial())) {
                            // Returns here without clearing ownership when the panel is already
                            // gone.
                            if (holder.optionsView.getVisibility() == View.GONE) {
                                return;
                            }
                            contextBundle = null;
                            ViewUtils.applyFadeAnimation(false, holder.optionsView, 200, new Runnable() {
                                @Override
                                public void run() {
                                    holder.optionsView.clearAnimation();
                                    holder.optionsView.setVisibility(View.GONE);
                                }
                            }, 0.0f);
                        }
                    }
                }
            }, 6000);
        } else {
            // Clearing the owner also disarms the pending auto-hide timer through its null check.
            contextBundle = null;
            ViewUtils.applyFadeAnimation(false, holder.optionsView, 200, new Runnable() {
                @Override
                public void run() {
                    holder.optionsView.clearAnimation();
                    holder.optionsView.setVisibility(View.GONE);
                }
            }, 0.0f);
        }
    }

    private SharedPrefsStorage prefs;
    private List<RESTShellDeviceBundle> items = new ArrayList<>();
    private Activity activity;
    private LayoutInflater inflater;

    private RESTShellDeviceInflater deviceInflater;

    /**
     * Keeps the activity so the action methods can start alerts from it, and the prefs for the
     * subscribe button's dev-mode check.
     */
    public RestDeviceAdapter(Activity activity, SharedPrefsStorage prefs) {
        this.prefs = prefs;
        this.deviceInflater = new RESTShellDeviceInflater();
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Keeps the caller's list by reference rather than copying it, and redraws every row.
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
        // The list starts empty, so the count is 0 until setItems is called.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View res;
        // Reuses a recycled row only if its tag is a ViewHolder; any other view gets a fresh
        // inflation.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            res = inflater.inflate(R.layout.adapter_device, null, false);

            final ViewHolder holder = new ViewHolder(res);
            holder.parent = res;
            holder.deviceOnlineView = res.findViewById(R.id.deviceOnlineView);
            holder.deviceNameView = res.findViewById(R.id.deviceNameView);
            holder.deviceTypeImageView = res.findViewById(R.id.deviceTypeImage);
            holder.deviceDescriptionView = res.findViewById(R.id.deviceDescriptionView);
            holder.deviceShortTypeView = res.findViewById(R.id.deviceShortTypeView);
            holder.imagePart = res.findViewById(R.id.imagePart);
            holder.leftPart = res.findViewById(R.id.leftPart);
            holder.infoView = res.findViewById(R.id.infoView);
            holder.infoTextView = res.findViewById(R.id.infoText);
            holder.contentCardView = res.findViewById(R.id.contentCardView);
            holder.oversubscribeView = res.findViewById(R.id.oversubscribeView);
            holder.contextMenuView = res.findViewById(R.id.contextMenuView);
            holder.optionsView = res.findViewById(R.id.optionsView);
            holder.renameView = res.findViewById(R.id.renameView);
            holder.rebootView = res.findViewById(R.id.rebootView);
            holder.deleteView = res.findViewById(R.id.deleteView);
            holder.wrapperInsideCard = res.findViewById(R.id.wrapperInsideCard);
            holder.machineDataView1 = res.findViewById(R.id.machineDataView1);
            holder.machineDataView2 = res.findViewById(R.id.machineDataView2);
            holder.machineDataView3 = res.findViewById(R.id.machineDataView3);
            holder.machineDataTable = res.findViewById(R.id.machineDataTable);
            holder.descWrapper = res.findViewById(R.id.descWrapper);

            // The subscribe button is configured once at inflation because nothing on it depends
            // on the row's position.
            DTPButton subscribeButton = res.findViewById(R.id.subscribeButton);
            subscribeButton
                    .setColorVariant(DTPButton.ButtonColorVariant.GREEN)
                    .setTextSizeDP(15)
                    .setText(res.getContext().getString(R.string.subs_prompt_button_text));

            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), WebActivity.class);
                    // The dev-mode flag is read at click time, so changing it takes effect without
                    // rebuilding rows.
                    if (prefs.getDevMode()) {
                        intent.putExtra("url", "https://www.dptestenv.com/subscriptions/checkout/");
                    } else {
                        intent.putExtra("url", "https://www.bradatia.com/subscriptions/checkout/");
                    }

                    intent.putExtra("pageName", "SubscribeWebView");
                    intent.putExtra("trackingKey", "time_subscribe_content");
                    v.getContext().startActivity(intent);
                }
            });
            // Must run before fillView, which reads the holder back from this tag.
            res.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // holder.parent is the recycled row itself, so the existing view is rebound in place.
            res = holder.parent;
        }

        fillView(res, position);
        return res;
    }

    /**
     * Rebinds every part of the row on each call, because a recycled row may still show another
     * device's data, visibility and layout sizes.
     */
    private void fillView(View view, int position) {
        final RESTShellDeviceBundle bundle = items.get(position);
        final RESTShellDevice device = bundle.getDevice();
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Oversubscribed rows show only the oversubscription view and return early, so nothing
        // below is bound for them.
        if (bundle.isOversubscribed()) {
            holder.oversubscribeView.setVisibility(View.VISIBLE);
            holder.contentCardView.setVisibility(View.GONE);
            holder.infoView.setVisibility(View.GONE);
            return;
        } else {
            holder.oversubscribeView.setVisibility(View.GONE);
            holder.contentCardView.setVisibility(View.VISIBLE);
        }

        // Runs before the alpha and visibility resets below, so the card starts fully shown and
        // the info overlay hidden.
        bundle.stopAnimations();
        holder.contentCardView.setAlpha(1.0f);
        holder.infoView.setAlpha(0.0f);
        holder.infoView.setVisibility(View.GONE);

        // The bundle is pointed at the views that currently display it, since a recycled row's
        // views may have belonged to another bundle.
        bundle.setRelatedInfoTextView(holder.infoTextView);
        bundle.setRelatedInfoView(holder.infoView);
        bundle.setRelatedMainView(holder.contentCardView);

        holder.device = device;
        device.getDiskUsed();

        // An unknown state shows as pending; any other state counts as available only when it
        // equals ONLINE.
        if (device.getOnlineState() == RESTShellDevice.DEVICE_ONLINE_STATE_UNKNOWN) {
            holder.deviceOnlineView.setPending(true);
        } else {
            boolean isOnline = device.getOnlineState() == RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE;
            holder.deviceOnlineView.setAvailable(isOnline);
        }

        holder.deviceOnlineView.setPreloaded(bundle.isPreloaded());
        holder.deviceOnlineView.setLoadError(bundle.isLoadError());

        // A recycled row must not show a panel opened for another device, so it is hidden unless
        // this device owns it; an owning row keeps its current state.
        if (contextBundle == null || !contextBundle.getDevice().getSerial().equals(device.getSerial())) {
            holder.optionsView.clearAnimation();
            holder.optionsView.setVisibility(View.GONE);
        }

        if (!Strings.isNullOrEmpty(device.getDescription())) {
            holder.deviceDescriptionView.setText(device.getDescription());
            holder.deviceDescriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.deviceDescriptionView.setVisibility(View.GONE);
        }

        // Listeners are set again on each fill because they capture this position's bundle and
        // holder.
        holder.contextMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContextOptions(holder, bundle);
            }
        });

        holder.deviceNameView.setText(device.getName());

        // set device type image
        Integer drawableId = device.getMachineTypeDrawableResource();
        if (drawableId != null) {
            holder.deviceTypeImageView.setVisibility(View.VISIBLE);
            holder.deviceTypeImageView.setImageResource(drawableId);
        } else {
            holder.deviceTypeImageView.setVisibility(View.GONE);
        }

        // Known values fill slots 1 to 3 in order, skipping null, empty or "unknown" (any case).
        // For example, with no manufacturer, processor "X" and RAM "512", slot 1 shows "X" and
        // slot 2 shows "512MB RAM". Slots are emptied first, since the row may be recycled.
        int count = 0;
        holder.machineDataView1.setText("");
        holder.machineDataView2.setText("");
        holder.machineDataView3.setText("");

        if (!Strings.isNullOrEmpty(device.getMachineManufacturer()) && !device.getMachineManufacturer().toLowerCase().equals("unknown")) {
            holder.machineDataView1.setText(device.getMachineManufacturer());
            count++;
        }

        if (!Strings.isNullOrEmpty(device.getMachineProcessor()) && !device.getMachineProcessor().toLowerCase().equals("unknown")) {
            if (count > 0) {
                holder.machineDataView2.setText(device.getMachineProcessor());
            } else {
                holder.machineDataView1.setText(device.getMachineProcessor());
            }
            count++;
        }

        if (!Strings.isNullOrEmpty(device.getMachineRam()) && !device.getMachineRam().toLowerCase().equals("unknown")) {
            String value = device.getMachineRam() + "MB RAM";
            // The RAM slot follows the count of values placed before it; with manufacturer and
            // processor both known, count is 2 and RAM goes to slot 3.
            if (count == 2) {
                holder.machineDataView3.setText(value);
            } else if (count == 1) {
                holder.machineDataView2.setText(value);
            } else {
                holder.machineDataView1.setText(value);
            }
            count++;
        }

        // The table is hidden only when all three values were skipped.
        if (count > 0) {
            holder.machineDataTable.setVisibility(View.VISIBLE);
        } else {
            holder.machineDataTable.setVisibility(View.GONE);
        }

        if (!Strings.isNullOrEmpty(device.getMachineTypeShortDisplay())) {
            holder.deviceShortTypeView.setText(device.getMachineTypeShortDisplay());
            holder.deviceShortTypeView.setVisibility(View.VISIBLE);
        } else {
            holder.deviceShortTypeView.setVisibility(View.GONE);
        }

        holder.rebootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebootAction(bundle);
            }
        });

        holder.renameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameAction(bundle);
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAction(bundle);
            }
        });

        // Reboot and rename appear only for available devices, while delete stays visible in both
        // cases.
        if (bundle.isAvailable()) {
            holder.rebootView.setVisibility(View.VISIBLE);
            holder.renameView.setVisibility(View.VISIBLE);
        } else {
            holder.rebootView.setVisibility(View.GONE);
            holder.renameView.setVisibility(View.GONE);
        }

        holder.wrapperInsideCard.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Removes any child tagged "filler" from the image part before it is measured.
        View filler = holder.imagePart.findViewWithTag("filler");
        if (filler != null) {
            holder.imagePart.removeView(filler);
        }

        // stretch the description area so it is at least as tall as the image part
        holder.descWrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The WRAP_CONTENT reset above comes first, so this measured height reflects the content
        // and not a height stretched during an earlier fill.
        holder.descWrapper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        holder.imagePart.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Posted so the comparison runs on a later pass of the UI thread, after the measures
        // above. For example, an image part 80 px tall with 8 px top and bottom margins gives 96,
        // so a description measured at 70 is set to a fixed 96.
        holder.imagePart.post(new Runnable() {
            @Override
            public void run() {
                // The cast requires imagePart's parent to be a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imagePart.getLayoutParams();
                int totalH = holder.imagePart.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                if (totalH > holder.descWrapper.getMeasuredHeight()) {
                    holder.descWrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalH));
                }
            }
        });

        // Stores the bound position in the field inherited from HandlerViewHolder.
        holder.position = position;
    }

    /**
     * Reboot uses plain startActivity, so the alert's outcome is not returned to this activity.
     */
    private void rebootAction(RESTShellDeviceBundle bundle) {
        Intent intent = new Intent(activity, RebootAlert.class);
        intent.putExtra("rebootUrl", bundle.getDevice().getRebootUrl());
        intent.putExtra("deviceName", bundle.getDevice().getName());
        // setFlags replaces any existing flags; launch-adjacent asks for the alert to open beside
        // the current window in multi-window mode.
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivity(intent);
    }

    /**
     * Request codes that the hosting activity receives in onActivityResult when the delete or
     * rename alert finishes.
     */
    public static final int REQUEST_DELETE = 9;
    public static final int REQUEST_RENAME = 11;

    private void deleteAction(RESTShellDeviceBundle bundle) {
        Intent intent = new Intent(activity, DeleteAlert.class);
        // The device's URL is passed as the delete target; rename passes the same URL under its
        // own key.
        intent.putExtra("deleteUrl", bundle.getDevice().getUrl());
        intent.putExtra("deviceName", bundle.getDevice().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivityForResult(intent, REQUEST_DELETE);
    }

    private void renameAction(RESTShellDeviceBundle bundle) {
        Intent intent = new Intent(activity, RenameAlert.class);
        intent.putExtra("renameUrl", bundle.getDevice().getUrl());
        intent.putExtra("deviceName", bundle.getDevice().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivityForResult(intent, REQUEST_RENAME);
    }
}
