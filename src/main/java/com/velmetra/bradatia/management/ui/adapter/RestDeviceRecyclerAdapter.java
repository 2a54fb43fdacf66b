/*
 * Binds a list of device bundles into RecyclerView rows, each showing an availability indicator, a
 * name and an optional description with the bundle's search query highlighted. onCreateViewHolder
 * inflates a row and wires its subscribe button once. onBindViewHolder then either shows only the
 * oversubscribed panel, or fills the content card and hands the row's views to the bundle. Card
 * taps and long presses go to the optional DeviceItemSelectionListener. The reboot, delete and
 * rename actions open dialog activities, and delete and rename wait for a result keyed by
 * REQUEST_DELETE or REQUEST_RENAME.
 */
package com.velmetra.bradatia.management.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.core.common.ViewUtils;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.shared.SharedPrefsStorage;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.DeleteAlert;
import com.velmetra.bradatia.management.ui.activity.RebootAlert;
import com.velmetra.bradatia.management.ui.activity.RenameAlert;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.ui.controls.AvailabilityView;
import com.velmetra.bradatia.management.ui.controls.DTPButton;
import com.velmetra.bradatia.management.ui.controls.QueryMarkSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestDeviceRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Request codes passed with startActivityForResult by renameAction and deleteAction, so
     * results reaching the activity can be told apart.
     */
    public final static int REQUEST_RENAME = 11;
    public final static int REQUEST_DELETE = 9;

    /**
     * Starts empty so getItemCount returns 0 before setItems is called; setItems keeps the
     * caller's list reference rather than a copy.
     */
    private List<RESTShellDeviceBundle> items = new ArrayList<>();
    /**
     * Read only when the subscribe button is clicked, to choose between the live and test checkout
     * pages.
     */
    private SharedPrefsStorage prefs;
    private LayoutInflater inflater;
    private Activity activity;
    private DeviceItemSelectionListener listener;

    public RestDeviceRecyclerAdapter(Activity activity, SharedPrefsStorage prefs) {
        this.prefs = prefs;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    /**
     * Replaces the whole list and redraws every row rather than reporting individual changes.
     */
    public void setItems(List<RESTShellDeviceBundle> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public DeviceItemSelectionListener getListener() {
        return listener;
    }

    public void setListener(DeviceItemSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Positions come from the current list, so a position past its end throws
     * IndexOutOfBoundsException.
     */
    public RESTShellDeviceBundle getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View parentView = inflater.inflate(R.layout.adapter_device, parent, false);

        final ViewHolder vh = new ViewHolder(parentView);

        vh.parent = parentView;
        vh.deviceOnlineView = parentView.findViewById(R.id.deviceOnlineView);
        vh.deviceNameView = parentView.findViewById(R.id.deviceNameView);
        vh.deviceDescriptionView = parentView.findViewById(R.id.deviceDescriptionView);
        vh.leftPart = parentView.findViewById(R.id.leftPart);

        vh.infoView = parentView.findViewById(R.id.infoView);
        vh.infoTextView = parentView.findViewById(R.id.infoText);

        vh.contentCardView = parentView.findViewById(R.id.contentCardView);
        vh.oversubscribeView = parentView.findViewById(R.id.oversubscribeView);

        vh.wrapperInsideCard = parentView.findViewById(R.id.wrapperInsideCard);

        vh.descWrapper = parentView.findViewById(R.id.descWrapper);

        // The subscribe button is configured once per holder, not on bind, since its listener
        // depends only on prefs and the context, not on the row's device.
        DTPButton dtpButton = parentView.findViewById(R.id.subscribeButton);
        dtpButton.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setTextSizeDP(15)
                .setText(parentView.getContext().getString(R.string.subs_prompt_button_text));

        dtpButton.setOnClickListener((View v) -> {
            // Checks for the WebView system feature before launching WebActivity; when it is
            // missing a toast is shown and nothing is started.
            boolean supportsWebView = dtpButton.getContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_WEBVIEW);

            if (!supportsWebView) {
                DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, dtpButton.getContext());
            } else {
                Intent intent = new Intent(v.getContext(), WebActivity.class);
                String targetUrlToLoad = "https://www.shellservice.example/subscriptions/checkout/";

                // Dev mode is read at click time, so switching it takes effect on the next click
                // without rebinding.
                if (prefs.getDevMode()) {
                    targetUrlToLoad = "https://www.shellservice-test.example/subscriptions/checkout/";
                }

                // The extras carry the page to load plus a page name and tracking key under fixed
                // string keys.
                intent.putExtra("url", targetUrlToLoad);
                intent.putExtra("pageName", "SubscribeWebView");
                intent.putExtra("trackingKey", "time_subscribe_content");

                v.getContext().startActivity(intent);
            }

        });

        // The holder is also stored as the view's tag so code holding only the view can reach it.
        parentView.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RESTShellDeviceBundle bundle = items.get(position);
        final RESTShellDevice device = bundle.getDevice();

        ViewHolder vh = (ViewHolder) holder;

        // An oversubscribed bundle shows only the oversubscribe panel and returns early, without
        // touching the card's text, listeners or the bundle's view links.
        if(bundle.isOversubscribed()) {
            vh.oversubscribeView.setVisibility(View.VISIBLE);
            vh.contentCardView.setVisibility(View.GONE);
            vh.infoView.setVisibility(View.GONE);
            return;
        } else {
            // Restores the content card, since a recycled holder may last have been bound to an
            // oversubscribed bundle.
            vh.oversubscribeView.setVisibility(View.GONE);
            vh.contentCardView.setVisibility(View.VISIBLE);
        }

        // Stops the bundle's running animations and resets the card to full opacity, so a holder
        // reused mid-fade starts visible.
        bundle.stopAnimations();
        vh.contentCardView.setAlpha(1f);

        vh.infoView.setVisibility(View.GONE);

        // Hands this row's info text, info panel and card to the bundle; as holders are recycled,
        // each full bind repoints the bundle at the views now showing it.
        bundle.setRelatedInfoTextView(vh.infoTextView);

        bundle.setRelatedInfoView(vh.infoView);
        bundle.setRelatedMainView(vh.contentCardView);

        vh.device = device;
        // Unknown state makes the indicator blink as pending; otherwise it shows online or
        // offline, and setAvailable also clears the pending flag.
        if (device.getOnlineState() == RESTShellDevice.DEVICE_ONLINE_STATE_UNKNOWN) {
            vh.deviceOnlineView.setPending(true);
        } else {
            vh.deviceOnlineView.setAvailable(device.getOnlineState() == RESTShellDevice.DEVICE_ONLINE_STATE_ONLINE);
        }

        // These flags override the colour chosen above when the indicator draws: preloaded first,
        // then load error.
        vh.deviceOnlineView.setPreloaded(bundle.isPreloaded());
        vh.deviceOnlineView.setLoadError(bundle.isLoadError());

        // With a description, the name gets 5dp top padding; without one, it gets 26dp above and
        // below to fill the space of the hidden description.
        if (!Strings.isNullOrEmpty(device.getDescription())) {
            vh.deviceDescriptionView.setText(device.getDescription());
            vh.deviceDescriptionView.setVisibility(View.VISIBLE);
            vh.deviceNameView.setPadding(
                    0,(int) ViewUtils.convertDpToPixel(5, activity),
                    0,0);
        } else {
            vh.deviceNameView.setPadding(0,
                    (int) ViewUtils.convertDpToPixel(26, activity), 0,
                    (int) ViewUtils.convertDpToPixel(26, activity));
            vh.deviceDescriptionView.setVisibility(View.GONE);
        }

        vh.deviceNameView.setText(device.getName());

        // measure(0, 0) passes UNSPECIFIED specs, so the wrappers size to their content;
        // descWrapper is first reset to match-parent width and wrap-content height.
        vh.wrapperInsideCard.measure( 0, 0);
        vh.descWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        vh.descWrapper.measure(0, 0);

        // markQuery sets each text again with highlight spans, replacing the plain text set above;
        // a null description becomes empty text.
        markQuery(vh.deviceNameView, bundle.getDevice().getName(), bundle);
        markQuery(vh.deviceDescriptionView, device.getDescription(), bundle);

        vh.position = position;

        // The listeners capture this bundle and are replaced on each full bind, so a recycled card
        // reports the bundle it now shows.
        vh.contentCardView.setOnClickListener((View v) -> {
            if (listener != null) {
                listener.onBundleSelected(bundle);
            }
        });

        vh.contentCardView.setOnLongClickListener((View v) -> {
            if (listener != null) {
                listener.onBundleLongClick(bundle);
            }
            // Returning true consumes the long press even with no listener, so no normal click
            // follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Highlights every case-insensitive match of the bundle's query, taken literally as the user
     * typed it. For example, query "pi" on "RaspberryPi" marks "Pi". A missing text shows empty.
     */
    private void markQuery(TextView nameView, String name, RESTShellDeviceBundle bundle) {
        Spannable spannable = new SpannableString(Strings.nullToEmpty(name));

        if (!Strings.isNullOrEmpty(bundle.getQuery()) && !Strings.isNullOrEmpty(name)) {
            Pattern pattern = Pattern.compile(Pattern.quote(bundle.getQuery()), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(name);
            while (matcher.find()) {
                // Each match gets a new span instance, because setting the same span object again
                // would move it rather than add a second highlight.
                spannable.setSpan(new QueryMarkSpan(activity), matcher.start(), matcher.end(), 0);
            }
        }

        nameView.setText(spannable);
    }

    /**
     * Unlike delete and rename, reboot expects no result; FLAG_ACTIVITY_LAUNCH_ADJACENT only has
     * effect in multi-window mode.
     */
    public void rebootAction(RESTShellDeviceBundle bundle) {
        Intent intent = new Intent(activity, RebootAlert.class);
        intent.putExtra("rebootUrl", bundle.getDevice().getRebootUrl());
        intent.putExtra("deviceName", bundle.getDevice().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivity(intent);
    }

    public void deleteAction(RESTShellDeviceBundle bundle) {
        Intent intent = new Intent(activity, DeleteAlert.class);
        // The delete dialog gets the device's own URL as its target, the same URL that
        // renameAction sends.
        intent.putExtra("deleteUrl", bundle.getDevice().getUrl());
        intent.putExtra("deviceName", bundle.getDevice().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivityForResult(intent, REQUEST_DELETE);
    }

    public void renameAction(RESTShellDeviceBundle bundle) {
        Intent intent = new Intent(activity, RenameAlert.class);
        intent.putExtra("renameUrl",bundle.getDevice().getUrl());
        intent.putExtra("deviceName",bundle.getDevice().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        activity.startActivityForResult(intent, REQUEST_RENAME);
    }

    /**
     * Keeps direct references to the row's views so binding avoids repeated lookups; device and
     * position record the last full bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public RESTShellDevice device;
        public View parent;
        public AvailabilityView deviceOnlineView;
        public TextView deviceNameView;
        public TextView deviceDescriptionView;
        public View leftPart;
        public View infoView;
        public View descWrapper;
        public TextView infoTextView;
        public View wrapperInsideCard;
        public View contentCardView;
        public View oversubscribeView;
        public int position;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives card taps and long presses; both are dropped while no listener is set.
     */
    public interface DeviceItemSelectionListener {
        void onBundleSelected(RESTShellDeviceBundle bundle);

        void onBundleLongClick(RESTShellDeviceBundle bundle);
    }

}
