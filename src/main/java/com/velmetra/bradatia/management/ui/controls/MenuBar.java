/*
 * Top menu bar with fixed shortcuts, an overflow popup and an offline banner that pushes the menu
 * down while there is no network. Layout and measure callbacks cooperate through the layoutChanged
 * flag: a layout pass arms it, and the next measure pass records the bar's natural height and
 * checks connectivity, which calls setOffline. setOffline animates the banner or snaps it into
 * place, and once the natural height is known it grows the bar by the banner's 24 dp. Shortcut
 * taps start activities directly, while overflow choices and banner taps are reported to the
 * registered MenuBarListener.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.core.common.ViewUtils;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.common.PopupWindowHelper;
import com.velmetra.bradatia.management.ui.MenuOption;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.SettingsActivity;
import com.velmetra.bradatia.management.ui.activity.WebActivity;

import io.intercom.android.sdk.Intercom;

public class MenuBar extends LinearLayout {

    private View menuContainer;
    private View offlineBar;
    private PopupWindow pop;
    private MenuBarListener listener;
    /**
     * The unconstrained height, captured after the first armed measure pass. It is null until
     * then, and while it is null setOffline leaves the bar's size alone.
     */
    private Integer measuredHeight = null;
    /**
     * Starts false, so a setOffline(false, ...) call made before any offline state is a no-op.
     */
    boolean currentOfflineMode = false;
    boolean measured = false;
    boolean layoutChanged = false;

    public MenuBar(Context context) {
        super(context);
        init();
    }

    public MenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(MenuBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reset before measure is called so that the nested onMeasure call does not enter this
        // branch again.
        if (layoutChanged) {
            layoutChanged = false;
            measured = true;

            // measure(0, 0) passes UNSPECIFIED specs, so the bar reports the height its content
            // wants rather than the height the parent allows.
            measure(0, 0);
            // Queued ahead of the connectivity check, so measuredHeight is already set when that
            // check calls setOffline and the banner height can be added.
            post(() -> measuredHeight = getMeasuredHeight());

            post(() -> {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // A network that is still connecting counts as available; having no active network
                // at all counts as offline.
                final boolean isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

                if (isNetworkAvailable) {
                    // Passed animated false, so the banner snaps to its state here; setOffline
                    // returns early if the state has not changed.
                    setOffline(false, false);
                } else {
                    setOffline(true, false);
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Skipped while an earlier arming has not yet been consumed by onMeasure, so one measure
        // pass handles one batch of layouts.
        if (layoutChanged) return;

        layoutChanged = true;

        if (changed) {
            // When the bounds changed, a posted measure makes sure that an onMeasure call follows
            // to consume the flag.
            post(() -> measure(0, 0));
        }
    }

    public void setOffline(boolean offline, boolean animated) {
        float translateFromY;
        float translateToY;
        float alphaFrom;
        float alphaTo;

        // Repeated calls with the same state do nothing, including the connectivity check that
        // runs after every armed measure.
        if (offline == currentOfflineMode) return;

        currentOfflineMode = offline;

        if (animated) {
            menuContainer.clearAnimation();
            offlineBar.clearAnimation();

            // Offline: the banner slides from 24 dp above its place down to its place while fading
            // in. Online reverses both movements.
            if (offline) {
                alphaFrom = 0f;
                alphaTo = 1f;
                translateFromY = -1f * ViewUtils.convertDpToPixel(24f, getContext());
                translateToY = ViewUtils.convertDpToPixel(0f, getContext());

                offlineBar.setAlpha(1f);
                offlineBar.setTranslationY(0f);
                menuContainer.setTranslationY(0f);
            }  else {
                alphaFrom = 1f;
                alphaTo = 0f;
                translateFromY = ViewUtils.convertDpToPixel(0f, getContext());
                translateToY = -1f * ViewUtils.convertDpToPixel(24f, getContext());

                offlineBar.setAlpha(1f);
                offlineBar.setTranslationY(0f);
                menuContainer.setTranslationY(0f);
            }

            // The translation lasts 500 ms and the fade 700 ms; fill-after keeps the banner at the
            // end position once the animation finishes. Only the banner is animated; the menu is
            // moved by the margin change below.
            TranslateAnimation translate = new TranslateAnimation(0, 0, translateFromY, translateToY);
            translate.setDuration(500);
            translate.setFillAfter(true);
            translate.setInterpolator(new AccelerateDecelerateInterpolator());

            AlphaAnimation alpha = new AlphaAnimation(alphaFrom, alphaTo);
            alpha.setDuration(700);
            alpha.setFillAfter(true);
            alpha.setInterpolator(new AccelerateDecelerateInterpolator());

            AnimationSet animations = new AnimationSet(false);
            animations.setFillAfter(true);
            animations.addAnimation(translate);
            animations.addAnimation(alpha);

            offlineBar.startAnimation(animations);
        } else {
            menuContainer.clearAnimation();
            offlineBar.clearAnimation();

            // Without animation, the banner's final alpha and offset are set directly.
            if (offline) {
                offlineBar.setAlpha(1f);
                offlineBar.setTranslationY(0f);
            }  else {
                offlineBar.setAlpha(0f);
                offlineBar.setTranslationY(-1f * ViewUtils.convertDpToPixel(24f, getContext()));
            }
        }

        // These casts require the bar to sit in a LinearLayout and menuContainer in a FrameLayout;
        // other parents throw ClassCastException.
        final LinearLayout.LayoutParams lpRoot = (LinearLayout.LayoutParams) getLayoutParams();
        final FrameLayout.LayoutParams lpMenuContainer = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();

        if (measuredHeight != null) {
            if (offline) {
                // Example: if measuredHeight is 112 px and 24 dp is 48 px, the bar becomes 160 px
                // tall and the menu moves down 48 px, which leaves room for the banner above it.
                lpRoot.height = (int) (measuredHeight + ViewUtils.convertDpToPixel(24f, getContext()));
                lpMenuContainer.topMargin = (int) (ViewUtils.convertDpToPixel(24f, getContext()));
            }  else {
                // Returning to WRAP_CONTENT lets the bar shrink back to its content height.
                lpRoot.height = LayoutParams.WRAP_CONTENT;
                lpMenuContainer.topMargin = 0;
            }
        }

        setLayoutParams(lpRoot);
        menuContainer.setLayoutParams(lpMenuContainer);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.control_menu_bar, this);

        final View optionDevices = findViewById(R.id.optionDevices);
        final View optionDocs = findViewById(R.id.optionDocs);
        final View optionSupport = findViewById(R.id.optionSupport);
        final View optionMore = findViewById(R.id.optionMore);
        offlineBar = findViewById(R.id.offlineBar);
        menuContainer = findViewById(R.id.menuContainer);

        optionDevices.setOnClickListener((v) -> {
            onMenuItemSelected(MenuOption.DEVICES);
        });

        optionDocs.setOnClickListener((v)  -> {
            onMenuItemSelected(MenuOption.DOCS);
        });

        optionSupport.setOnClickListener((v) -> {
            onMenuItemSelected(MenuOption.SUPPORT);
        });

        optionMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // The More option toggles. A popup that is showing is dismissed and dropped;
                // otherwise a new one is built each time.
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                    pop = null;
                } else {
                    ViewGroup popupContent = PopupWindowHelper.createLayoutForMenubar(getContext());
                    pop = new PopupWindow(popupContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    pop.setOnDismissListener(() -> {
                    });

                    // Overflow items carry their MenuOption as the view tag. The option goes to
                    // the listener, not to onMenuItemSelected, and the popup closes even when no
                    // listener is set or the tag is not a MenuOption.
                    OnClickListener onItemClick = (View v)  -> {
                        if (v.getTag() instanceof MenuOption) {
                            MenuOption option = (MenuOption) v.getTag();
                            if(listener != null) listener.onMenuBarOptionSelected(option);
                        }

                        pop.dismiss();
                    };

                    popupContent.addView(PopupWindowHelper.createItem(getContext(), MenuOption.SETTINGS , onItemClick));
                    popupContent.addView(PopupWindowHelper.createItem(getContext(), MenuOption.LOGOUT, onItemClick));

                    pop.setBackgroundDrawable(new BitmapDrawable());

                    try {
                        int backgroundHeight = getHeight();
                        // Anchored at the bottom-right with a vertical offset of twice the bar's
                        // height minus 5: a 100 px bar gives 195 px. A BadTokenException from an
                        // invalid window token is logged instead of crashing.
                        pop.showAtLocation(menuContainer, Gravity.BOTTOM | Gravity.RIGHT, 0, backgroundHeight * 2 - 5);
                    } catch (WindowManager.BadTokenException e) {
                        Log.e(this.getClass().getName(), e.toString());
                    }
                }
            }
        });

        // Tapping the offline banner only asks the listener to refresh; the banner state itself
        // changes only through setOffline.
        offlineBar.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onMenuRefreshRequested();
            }
        });
    }

    protected void actionSettings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        // REORDER_TO_FRONT brings an existing settings activity to the front instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);
    }

    protected void actionDocs() {
        final PackageManager pm = this.getContext().getPackageManager();

        // Without the WebView system feature, a toast is shown and no activity starts. Otherwise
        // WebActivity receives the page address, display name and tracking key as extras.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, getContext());
        } else {
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("url", "https://docs.example/");
            intent.putExtra("pageName", "Documentation");
            intent.putExtra("trackingKey", "time_docs_content");
            getContext().startActivity(intent);
        }
    }

    /**
     * SETTINGS is handled here, although the bar's own buttons only send DEVICES, DOCS and
     * SUPPORT; any other option, such as LOGOUT, does nothing.
     */
    public void onMenuItemSelected(MenuOption menuOption) {
        if (MenuOption.SETTINGS.equals(menuOption)) {
            actionSettings();
        } else if (MenuOption.DOCS.equals(menuOption)) {
            actionDocs();
        } else if (MenuOption.SUPPORT.equals(menuOption)) {
            actionSupport();
        } else if (MenuOption.DEVICES.equals(menuOption)) {
            Intent intent = new Intent(getContext(), BrowserActivity.class);
            getContext().startActivity(intent);
        }
    }

    private void actionSupport() {
        try {
            // Any exception from the support client is logged and swallowed.
            Intercom.client().displayMessageComposer();
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), ex.toString());
        }
    }

    /**
     * Receives overflow popup choices and refresh requests from the offline banner; the bar skips
     * both calls while no listener is set.
     */
    public interface MenuBarListener {
        void onMenuBarOptionSelected(MenuOption option);
        void onMenuRefreshRequested();
    }
}
