/*
 * Shows diagnostics for one device, decoded from a JSON string extra, across three swipeable
 * pages: networking, system and advanced, in that order. The pager adapter creates the three page
 * fragments in its constructor. It hands them this activity for their handlers, keeps them in the
 * fragments list and asks each for a first reload, so a list index is also a page position. A
 * shimmer covers the pages until canStopLoading is called, which reveals the pager and the dot
 * indicators. Each page selection asks that page to reload and moves the highlighted dot.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.core.common.SpannablePart;
import com.core.common.ViewUtils;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPTextView;
import com.velmetra.bradatia.management.ui.controls.shimmer.ShimmerFrameLayout;
import com.velmetra.bradatia.management.ui.fragment.AbstractDiagnosticFragment;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentAdvanced;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentNetworking;
import com.velmetra.bradatia.management.ui.fragment.DiagnosticFragmentSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary activity for device stats diagnostic
 */
public class DeviceDiagnosticActivity extends AbstractRoboActivity {

    public static final String PAGE_NAME = "DeviceDiagnostic";
    public static final String TRACKING_KEY = "time_device_diagnostic_page";
    public static String MARKER_FINISH = ".~.";

    public static String CMD_PROC_STAT = "cat /proc/stat";
    public static String CMD_MEMINFO = "cat /proc/meminfo";
    public static String CMD_DISK_USAGE = "df -h";
    public static String CMD_CPUINFO = "cat /proc/cpuinfo";
    public static String CMD_RESOLVER = "cat /etc/resolv.conf";
    public static String CMD_IFCONFIG = "ifconfig";
    /**
     * The sed step cuts each line at its first space or bell character and then deletes the lines
     * left empty, so only the first word of each line of ifconfig -s output remains.
     */
    public static String CMD_IFCONFIG_S = "ifconfig -s | sed 's/[ \\a].*//;/^$/d'";
    public static String CMD_ARP = "arp -a";
    public static String CMD_MOUNT = "mount";

    public static final String EXTRA_SERIALIZED_DEVICE = "serializedDevice";

    private String serializedDevice;
    private RESTShellDevice device;
    private ViewPager pager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private View fragmentHolderWrapper;
    private ImageButton menuBackButton;
    private DTPTextView deviceNameView;
    private View progressView;
    private ShimmerFrameLayout progressShimmer;
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View updateInfoView;
    private DTPTextView upgradeLink;
    private View indicatorWrapper;

    /**
     * Filled by the adapter constructor in page order and read by position in getItem and in the
     * page listener: index 0 is networking, 1 is system and 2 is advanced.
     */
    private List<AbstractDiagnosticFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (getIntent() != null && getIntent().getExtras() != null) {
            serializedDevice = getIntent().getExtras().getString(EXTRA_SERIALIZED_DEVICE);
        }

        // No saved state is handed on: the adapter builds the pages anew with their device and
        // handlers, so the fragment manager must not bring back the old pages, which its empty
        // constructor would leave without them.
        super.onCreate(null);
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Android requires window features to be requested before the content view is set.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        // Hides the action bar requested above; the null check covers the case where no support
        // action bar was created.
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

    }

    @Override
    protected void prepareViews() {
        // Decoded once here; the header, the upgrade notice and all three fragments built by the
        // adapter use this same object.
        device = RESTShellDevice.fromJsonString(serializedDevice, RESTShellDevice.class);
        menuBackButton = findViewById(R.id.menuBackButton);
        deviceNameView = findViewById(R.id.deviceNameView);
        fragmentHolderWrapper = findViewById(R.id.fragmentHolderWrapper);
        pager = findViewById(R.id.pager);
        // A limit of 6 is above the page count of 3, so every page stays alive while swiping and
        // keeps its loaded content.
        pager.setOffscreenPageLimit(6);
        progressView = findViewById(R.id.progressView);
        indicator1 = findViewById(R.id.indicator1);
        indicator2 = findViewById(R.id.indicator2);
        indicator3 = findViewById(R.id.indicator3);
        indicatorWrapper = findViewById(R.id.indicatorWrapper);
        // Dot 1 starts highlighted to match the first page, and the whole indicator row stays
        // hidden until loading ends.
        indicator1.setAlpha(1f);
        indicator2.setAlpha(0.5f);
        indicator3.setAlpha(0.5f);
        indicatorWrapper.setVisibility(View.INVISIBLE);

        progressShimmer = findViewById(R.id.progressShimmer);
        deviceNameView.setText(device.getName());

        updateInfoView = findViewById(R.id.updateInfoView);
        upgradeLink = findViewById(R.id.upgradeLink);

        ViewUtils.linkifyView(true, upgradeLink, new SpannablePart(
                Color.parseColor("#3366BB"),
                getString(R.string.lb_update_agent_message_2),
                new Runnable() {
                    @Override
                    public void run() {
                        // The upgrade page opens in the in-app web activity only when the device
                        // supports WebView; otherwise a toast says so.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                            Intent intent = new Intent(DeviceDiagnosticActivity.this, WebActivity.class);
                            intent.putExtra("url", "http://docs.vendor.example/docs/upgrade");
                            intent.putExtra("pageName", "Upgrade");
                            intent.putExtra("trackingKey", "time_upgrade_content");
                            startActivity(intent);
                        } else {
                            DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, DeviceDiagnosticActivity.this);
                        }
                    }
        }));

        // The upgrade notice is shown only when the device reports an upgrade agent; otherwise it
        // keeps the visibility set in the layout.
        if(device.getUpgradeAgent() != null) {
            updateInfoView.setVisibility(View.VISIBLE);
        }

        menuBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
            @Override
            public void onPageSelected(int position) {
                // position indexes the fragments list directly, which works because getCount
                // matches the three fragments added in the adapter constructor. A selection asks
                // for a reload with false, unlike the true used at creation.
                fragments.get(position).requestReload(false);
                selectIndicatorAtPosition(position);
            }
        });

        progressView.setVisibility(View.VISIBLE);
        fragmentHolderWrapper.setVisibility(View.GONE);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mSectionsPagerAdapter);
        // The wrapper ends invisible rather than gone, so it is still measured and laid out behind
        // the shimmer while the pages load.
        fragmentHolderWrapper.setVisibility(View.INVISIBLE);
        progressShimmer.startShimmer();

        // Posted so the selection of the first page runs on a later main-thread pass, after this
        // setup has returned with the adapter attached.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0);
            }
        });
    }

    /**
     * Ends the loading state. After a 400 delay posted on the shimmer view it shows the pages and
     * the dots, then hides and stops the shimmer.
     */
    public void canStopLoading() {
        progressShimmer.postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentHolderWrapper.setVisibility(View.VISIBLE);
                progressShimmer.setVisibility(View.GONE);
                progressShimmer.stopShimmer();
                indicatorWrapper.setVisibility(View.VISIBLE);
            }
        }, 400);
    }

    /**
     * Resets all three dots to the dimmed grey look, then highlights only the one for position.
     * For example, position 1 gives dot 2 the dark background at full alpha, and a position
     * outside 0 to 2 leaves all dots dimmed.
     */
    private void selectIndicatorAtPosition(int position) {
        indicator1.setBackgroundResource(R.drawable.rounded_corners_gray);
        indicator2.setBackgroundResource(R.drawable.rounded_corners_gray);
        indicator3.setBackgroundResource(R.drawable.rounded_corners_gray);
        indicator1.setAlpha(0.5f);
        indicator2.setAlpha(0.5f);
        indicator3.setAlpha(0.5f);
        if(position == 0) {
            indicator1.setBackgroundResource(R.drawable.rounded_corners_black_toast);
            indicator1.setAlpha(1f);
        } else if(position == 1) {
            indicator2.setBackgroundResource(R.drawable.rounded_corners_black_toast);
            indicator2.setAlpha(1f);
        } else if(position == 2) {
            indicator3.setBackgroundResource(R.drawable.rounded_corners_black_toast);
            indicator3.setAlpha(1f);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    boolean finishTriggered;
    @Override
    public void finish() {
        finishTriggered = true;
        // Hides the soft keyboard for this window's token before closing, so a keyboard opened on
        // one of the pages does not stay up.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        super.finish();
    }

    /**
     * Builds all pages up front rather than inside getItem, so the instances the pager shows are
     * the same ones the activity keeps in its list and reloads on selection.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            DiagnosticFragmentNetworking networkingFragment = DiagnosticFragmentNetworking.newInstance(DeviceDiagnosticActivity.this, device, shellService);
            networkingFragment.prepareHandlers(DeviceDiagnosticActivity.this);

            DiagnosticFragmentSystem systemFragment = DiagnosticFragmentSystem.newInstance(DeviceDiagnosticActivity.this, device, shellService);
            systemFragment.prepareHandlers(DeviceDiagnosticActivity.this);

            DiagnosticFragmentAdvanced advancedFragment = DiagnosticFragmentAdvanced.newInstance(device, shellService);
            advancedFragment.prepareHandlers(DeviceDiagnosticActivity.this);

            fragments.add(networkingFragment);
            fragments.add(systemFragment);
            fragments.add(advancedFragment);

            // Each page is asked to reload with true as soon as it is created, before the pager
            // shows it.
            networkingFragment.requestReload(true);
            systemFragment.requestReload(true);
            advancedFragment.requestReload(true);

        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 3, matching the three fragments added above and the three indicator dots
            // handled in selectIndicatorAtPosition.
            return 3;
        }
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_device_diagnostic;
    }

    @Override
    protected String getGAPageName() {
        return PAGE_NAME;
    }

    @Override
    protected String getTackingPageKey() {
        return TRACKING_KEY;
    }

}
