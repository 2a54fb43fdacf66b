/*
 * Shows terminal sessions as tabs on a tablet. Each tab is a TermFragment held in `fragments`, and
 * all of them are stacked in one holder with only the selected one visible; the DTPTabIndicator
 * strip is kept in step with the list positions. The sessions themselves live in
 * TerminalSessionKeeperService, which is bound on resume. Once it connects, restoreSessions
 * rebuilds the tabs from the service's connections and then adds any device serial that arrived by
 * intent. Service listener callbacks only set the recreateSessionAnyway and startFresh flags,
 * which take effect at the next focus gain, restore or new intent. After every change the tab
 * count is pushed to the TabState singleton, and the popup menu runs device actions on the active
 * tab.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.receivers.ActivityReceiver;
import com.core.storage.shared.FontSize;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.terminal.common.PopupWindowHelper;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.terminal.notifications.SessionNotificationBundle;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.TabFragmentData;
import com.velmetra.bradatia.management.ui.TabState;
import com.velmetra.bradatia.management.ui.controls.DTPTabElement;
import com.velmetra.bradatia.management.ui.controls.DTPTabIndicator;
import com.velmetra.bradatia.management.ui.controls.FontDialog;
import com.velmetra.bradatia.management.utils.ViewUtils;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives tab-strip clicks through DTPTabElementCallback and notification-driven session changes
 * through the service listener interface.
 */
public class TabletTerminalTabsActivity extends AbstractRoboActivity
        implements
        DTPTabElement.DTPTabElementCallback,
        TerminalSessionKeeperService.SessionKeeperServiceListener {
    /**
     * Request code for DeleteAlert; an OK result hard-removes the active tab together with its
     * connection.
     */
    private static final int REQUEST_DELETE = 9;
    /**
     * Request code for RenameAlert; an OK result carrying a "deviceName" extra renames the active
     * tab's device.
     */
    public static final int REQUEST_RENAME = 11;
    /**
     * A boolean extra; when true, sessions are restored and the tab at
     * EXTRA_RESTORE_SESSIONS_TARGET is selected, with the target defaulting to 0.
     */
    public static final String EXTRA_RESTORE_SESSIONS = "restoreSessions";
    public static final String EXTRA_RESTORE_SESSIONS_TARGET = "restoreSessionsTarget";
    /**
     * Serial of a device to open in a new tab, which is appended after any restored tabs.
     */
    public static final String EXTRA_DEVICE_SERIAL = "deviceSerial";
    boolean isPaused;
    /**
     * Gates handleServiceStart in onResume so the service is bound again only while no connection
     * is held.
     */
    private boolean serviceConnected;
    /**
     * The list order is the tab order: indexes here match the strip positions and, after
     * updateIds, the connection ids.
     */
    private List<TermFragment> fragments = new ArrayList<>();
    private TerminalSessionKeeperService sessionService;
    /**
     * Set when the service reports no connections left. It causes the next focus gain to close
     * this screen and is consumed by restoreSessions, or by a new device's tab in onNewIntent.
     */
    private boolean startFresh;
    /**
     * Set by onNewIntent and cleared on the next focus gain, so startFresh does not close the
     * screen when an intent arrived in between.
     */
    boolean gotNewIntent;
    /**
     * Serial held back until restoreSessions has rebuilt the tabs, so the new tab ends up last and
     * is not wiped by the rebuild.
     */
    String serialToAddAfterRestore;
    /**
     * Set when a notification asks to close a session; it forces a full rebuild even if the
     * fragment and connection counts match, and while set onNewIntent defers new serials.
     */
    private boolean recreateSessionAnyway;
    /**
     * These two fields record a restore requested before the service was bound, so
     * onServiceConnected can select that target instead of the current tab.
     */
    private boolean restoreOnServiceConnected;
    private int connectionToRestore;
    private FrameLayout fragmentHolder;
    private DTPTabIndicator tabIndicator;
    /**
     * Index into `fragments` of the shown tab.
     */
    private int currentItemPosition;
    private ImageView tabsSettings;
    private LinearLayout tabsContainer;
    private View menuBackButton;

    /**
     * On connect this stores the service, registers as its listener and restores the tabs,
     * selecting the deferred target if one was recorded and the current tab otherwise.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceConnected = true;
            TerminalSessionKeeperService.LocalBinder binder = (TerminalSessionKeeperService.LocalBinder) service;
            sessionService = binder.getServiceInstance();
            sessionService.setListener(TabletTerminalTabsActivity.this);
            if(restoreOnServiceConnected){
                restoreSessions(connectionToRestore);
            }else{
                restoreSessions(currentItemPosition);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * Null until the service has connected.
     */
    public TerminalSessionKeeperService getSessionService(){
        return sessionService;
    }

    /**
     * Empties only the list and the tab count; no fragment transactions run and no connection is
     * removed before finishing.
     */
    @Override
    public void onCloseSingleTasks() {
        clear();
        finish();
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Window features only take effect when requested before the window's content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the stored font size each time the screen starts, so a size changed elsewhere
        // shows up; fragments with no emulator yet are skipped.
        FontSize fontSize = prefs.getFontSize();
        for (TermFragment fragment : fragments) {
            if(fragment.getEmulator() != null){
                fragment.getEmulator().setTextSize(fontSize.getSizePixels());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_DEVICE_SERIAL)) {
            // Held back until the restore has run, so this device's tab is appended after the
            // service's sessions.
            serialToAddAfterRestore = getIntent().getStringExtra(EXTRA_DEVICE_SERIAL);
        }
        if (getIntent() != null && getIntent().hasExtra(EXTRA_RESTORE_SESSIONS)) {
            // Broadcasts event type 13 on the activity action, listing DeviceDiagnosticActivity as
            // the activity to close.
            Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
            intent.putExtra("eventType", 13);
            intent.putExtra("activitiesToClose", new Class[]{DeviceDiagnosticActivity.class});
            sendBroadcast(intent);
            boolean shouldRestore = getIntent().getBooleanExtra(EXTRA_RESTORE_SESSIONS, false);
            int sessionToRestore = getIntent().getIntExtra(EXTRA_RESTORE_SESSIONS_TARGET, 0);
            Log.e("", "notif conn id:" + sessionToRestore);
            if(shouldRestore){
                // sessionService is still null during onCreate, so this call only records the
                // target for onServiceConnected.
                restoreSessions(sessionToRestore);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // A close requested from a notification forces the tabs to be rebuilt from the
            // service's current connections.
            if (recreateSessionAnyway) {
                restoreSessions(currentItemPosition);
            }
            // Parsed as (startFresh && !gotNewIntent) || no tabs. Tabs are soft-removed so their
            // connections stay in the service, then the browser is opened and this screen
            // finishes.
            if (startFresh && !gotNewIntent || TabState.instance().getTabCount() == 0) {
                List<TermFragment> fragmentsCopy = new ArrayList<TermFragment>(fragments);
                for (TermFragment fragment : fragmentsCopy) {
                    removeFragment(fragment, true);
                }
                onBackPressed();
                finish();
                startFresh = false;
            }
            // Cleared so that only the first focus gain after an intent is exempt from the
            // fresh-start close.
            gotNewIntent = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gotNewIntent = true;
        if (intent != null) {
            if (intent.hasExtra(EXTRA_DEVICE_SERIAL)) {
                // While a rebuild is pending, the serial waits for restoreSessions so the rebuild
                // does not drop the new tab.
                if (recreateSessionAnyway) {
                    serialToAddAfterRestore = intent.getStringExtra(EXTRA_DEVICE_SERIAL);
                } else {
                    if (startFresh) {
                        // The old tabs are soft-removed because their connections are already gone
                        // from the service.
                        List<TermFragment> fragmentsCopy = new ArrayList<TermFragment>(fragments);
                        for (TermFragment fragment : fragmentsCopy) {
                            removeFragment(fragment, true);
                        }
                        tabIndicator.clearTabs();
                        // The fresh start is done here, so a later focus gain keeps the new tab.
                        startFresh = false;
                    }
                    addFragmentWithSerial(intent.getStringExtra(EXTRA_DEVICE_SERIAL));
                }
            }
            // Handled the same way as in onCreate, except that the service may already be bound
            // here, so the restore runs at once.
            if (intent.hasExtra(EXTRA_RESTORE_SESSIONS)) {
                boolean shouldRestore = intent.getBooleanExtra(EXTRA_RESTORE_SESSIONS, false);
                int sessionToRestore = intent.getIntExtra(EXTRA_RESTORE_SESSIONS_TARGET, 0);
                if(shouldRestore){
                    restoreSessions(sessionToRestore);
                }
            }
        }
    }

    /**
     * Rebuilds the tabs from the service, selects a tab and appends any pending serial. With no
     * service yet, it only records the target. If startFresh is set, it consumes the flag and
     * returns before selecting a tab or adding the serial. Example: the service holds 3
     * connections and 2 fragments exist, so the tabs are rebuilt as 3 and a target of 1 shows the
     * second one.
     */
    private synchronized void restoreSessions(Integer conectionToActivate) {
        if(fragments == null){
            fragments = new ArrayList<>();
        }
        if(sessionService == null){
            connectionToRestore = conectionToActivate;
            restoreOnServiceConnected = true;
            return;
        }
        if (startFresh) {
            startFresh = false;
            return;
        }
        // A count mismatch means the service gained or lost sessions while this list was stale, so
        // every tab is rebuilt rather than patched.
        if (fragments.size() != sessionService.getConnections().size() || recreateSessionAnyway) {
            recreateSessionAnyway = false;
            List<TermFragment> fragmentsCopy = new ArrayList<TermFragment>(fragments);
            // Soft removal drops only the views and keeps the service's connections, which are
            // turned into tabs again below.
            for (TermFragment fragment : fragmentsCopy) {
                removeFragment(fragment, true);
            }
            tabIndicator.clearTabs();
            List<SessionNotificationBundle> connections = sessionService.getConnections();
            for (SessionNotificationBundle bundle : connections) {
                // The size before the add becomes the new fragment's index, so the fragments get
                // 0, 1, 2 and so on in connection order.
                TermFragment fragment = TermFragment.newInstanceWithSession(bundle.getConnection(), fragments.size());
                getSupportFragmentManager().beginTransaction().add(fragmentHolder.getId(), fragment).commitAllowingStateLoss();
                fragments.add(fragment);
                TabState.instance().setTabCount(fragments.size());
                TabFragmentData tabFragmentData = new TabFragmentData();
                tabFragmentData.device = bundle.getConnection().getDevice();
                // The strip position comes from the connection id, which updateIds keeps equal to
                // the list index.
                tabFragmentData.position = bundle.getConnection().getConnectionId();
                tabIndicator.addTab(tabFragmentData);
                tabIndicator.onSelected(tabFragmentData.position);
            }
        }
        // A null or negative target leaves the last rebuilt tab selected; setCurrentItem ignores
        // targets past the end.
        if(conectionToActivate != null && conectionToActivate >= 0){
            setCurrentItem(conectionToActivate);
            tabIndicator.onSelected(conectionToActivate);
        }
        if(serialToAddAfterRestore != null){
            addFragmentWithSerial(serialToAddAfterRestore);
            serialToAddAfterRestore = null;
        }
    }

    /**
     * Appends a tab for the serial and shows it. Example: with 2 tabs open, the new one gets index
     * 2 and is selected. The tab's device comes from the local DAO lookup by serial.
     */
    private void addFragmentWithSerial(String serialNumber) {
        TermFragment fragment = TermFragment.newInstance(serialNumber, fragments.size());
        getSupportFragmentManager().beginTransaction().add(fragmentHolder.getId(), fragment).commitAllowingStateLoss();
        fragments.add(fragment);
        int fragmentIndex = fragments.size() - 1;
        TabState.instance().setTabCount(fragments.size());
        // This runs before the tab exists in the strip, which is why onSelected is called again
        // after addTab.
        setCurrentItem(fragmentIndex);
        RESTShellDevice restShellDevice = dao.getRestShellDeviceDAO().getBySerial(serialNumber);
        TabFragmentData tabFragmentData = new TabFragmentData();
        tabFragmentData.device = restShellDevice;
        tabFragmentData.position = fragmentIndex;
        tabIndicator.addTab(tabFragmentData);
        tabIndicator.onSelected(tabFragmentData.position);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onBackPressed() {
        // Opens the browser with no transition but does not finish this screen, so the sessions
        // stay up behind it.
        startActivity(new Intent(this, BrowserActivity.class));
        overridePendingTransition(0, 0);
    }

    @Override
    protected void prepareViews() {
        fragmentHolder = findViewById(R.id.fragmentHolder);
        tabsSettings = findViewById(R.id.tabsSettings);
        tabsContainer = findViewById(R.id.tabsContainer);
        menuBackButton = findViewById(R.id.menuBackButton);
        // The strip is built in code and added to tabsContainer, and its clicks come back through
        // onCloseHit and onSelected.
        tabIndicator = new DTPTabIndicator(this);
        tabIndicator.setCallback(this);
        tabsContainer.addView(tabIndicator);
        menuBackButton.setOnClickListener(view -> TabletTerminalTabsActivity.this.onBackPressed());
        tabsSettings.setOnClickListener(view -> TabletTerminalTabsActivity.this.togglePopupMenu());
    }

    /**
     * Returns null when the stored position is past the end of the list, for example after clear.
     */
    private TermFragment getCurrentFragment(){
        int i = getCurrentItem();
        if (i >= 0 && i < getFragments().size()) {
            return getFragments().get(i);
        }
        return null;
    }

    /**
     * Hides every fragment and marks it inactive, then shows and activates only index i. The
     * inactive flag is what getActiveFragment reads. Indexes at or past the size are ignored, and
     * state-loss commits let this run after state has been saved.
     */
    private void setCurrentItem(int i) {
        if (i >= fragments.size()) {
            return;
        }
        for (TermFragment fragment : fragments) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            fragment.setInactive(true);
        }
        currentItemPosition = i;
        TermFragment fragmentItem = fragments.get(i);
        getSupportFragmentManager().beginTransaction().show(fragmentItem).commitAllowingStateLoss();
        fragmentItem.setInactive(false);
        tabIndicator.onSelected(i);
    }

    private int getCurrentItem() {
        return currentItemPosition;
    }

    public List<TermFragment> getFragments() {
        return fragments;
    }

    /**
     * A hard remove also drops the connection from the service, while a soft remove keeps it. The
     * strip is rebuilt, the ids are renumbered and the same index stays selected, clamped to the
     * last tab. Example: removing index 2 of 3 leaves 2 tabs and selects index 1.
     */
    public void removeFragment(int position, boolean softRemove) {
        if(fragments == null){
            return;
        }
        if(position < 0 || position >= fragments.size()){
            return;
        }
        TermFragment fragment = fragments.get(position);
        if(fragment == null){
            return;
        }
        // do not remove connection if softRemove is set
        if(!softRemove && sessionService != null){
            sessionService.removeConnection(fragment.getShellConnection());
        }
        fragments.remove(position);
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        // The strip is rebuilt from the tabs left, so its positions keep matching the fragments.
        tabIndicator.clearTabs();
        for (TermFragment tab : fragments) {
            tabIndicator.addTab(tab.getDisplayData(false));
        }
        TabState.instance().setTabCount(fragments.size());
        // When the last tab is hard-removed, the screen closes and goes back to the browser. A
        // soft removal down to zero leaves the screen open for the caller to refill or close.
        if(fragments.size() > 0){
            updateIds();
            int closePosiotion = position < 0 ? 0 : position;
            closePosiotion = closePosiotion > fragments.size()-1 ? fragments.size()-1 : closePosiotion;
            setCurrentItem(closePosiotion);
        } else {
            if(!softRemove){
                Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
                intent.putExtra("eventType", 13);
                intent.putExtra("activitiesToClose", new Class[]{DeviceDiagnosticActivity.class});
                sendBroadcast(intent);
                onBackPressed();
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Renumbers each connection id to its list index, so the ids match strip positions after a
     * removal; restoreSessions reads these ids as tab positions.
     */
    private void updateIds(){
        int index = 0;
        for (TermFragment currentFragment : fragments) {
            currentFragment.getShellConnection().setConnectionId(index);
            index++;
        }
    }

    /**
     * indexOf returns -1 for a fragment not in the list, including null, so such calls do nothing.
     */
    public void removeFragment(Fragment fragment, boolean softRemove) {
        int indexOfFragmentToRemove = fragments.indexOf(fragment);
        if(indexOfFragmentToRemove >= 0 && indexOfFragmentToRemove < fragments.size()){
            removeFragment(indexOfFragmentToRemove, softRemove);
        }
    }

    /**
     * Only the list and tab count are reset; fragments stay attached and connections stay in the
     * service.
     */
    public void clear(){
        fragments.clear();
        TabState.instance().setTabCount(fragments.size());
    }

    @Override
    protected void onDestroy() {
        // The service is unbound but not stopped, so its sessions outlive this screen.
        handleServiceLeave();
        try {
            hideKeyboard();
            // Only the list: the sessions and their tab count live on in the service.
            fragments.clear();
        } catch (Exception e) {
            Log.e(getClass().getName(), "error", e);
        }
        super.onDestroy();
        // Suppresses the exit animation, matching the zero-transition opening of the browser.
        overridePendingTransition(0, 0);
    }

    /**
     * Builds a new popup on every tap. Its items depend on the current device and the user's pro
     * status, and each click acts on getActiveFragment and then dismisses the popup. With no
     * stored user the screen finishes and no menu is shown.
     */
    private void togglePopupMenu() {
        int i = getCurrentItem();
        if (i >= 0 && i < getFragments().size()) {
            final TermFragment fragmentItem = getCurrentFragment();
            if (fragmentItem == null) {
                return;
            }
            final ViewGroup layout = PopupWindowHelper.createLayout(this);
            final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View.OnClickListener clickListener = v -> {
                final PopupWindowOption option = (PopupWindowOption)v.getTag();
                if(PopupWindowOption.REBOOT.equals(option)){
                    rebootAction();
                } else if(PopupWindowOption.CLOSE.equals(option)){
                    removeFragment(getActiveFragment(), false);
                } else if(PopupWindowOption.DIAGNOSTIC.equals(option)){
                    diagnosticAction();
                } else if(PopupWindowOption.TOOLS.equals(option)){
                    toolsAction();
                } else if(PopupWindowOption.WORMHOLE.equals(option)){
                    wormholeAction();
                } else if(PopupWindowOption.LIVE_BUTTONS.equals(option)){
                    liveButtonsAction();
                } else if(PopupWindowOption.DELETE.equals(option)){
                    deleteAction();
                } else if(PopupWindowOption.TAGS.equals(option)){
                    tagsAction();
                } else if(PopupWindowOption.RENAME.equals(option)){
                    renameAction();
                } else if (PopupWindowOption.FONT_SIZE.equals(option)){
                    fontSizeAction();
                } else if(PopupWindowOption.CLOUD.equals(option)) {
                    cloudAction();
                }
                pw.dismiss();
            };
            // The live-buttons item appears only once checkCustomActions has found a button config
            // for this device.
            if (fragmentItem.getDevice() != null && fragmentItem.getDevice().isCustomActionsChecked()) {
                layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.LIVE_BUTTONS, clickListener));
            }
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.CLOUD, clickListener));
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.DELETE, clickListener));
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.DIAGNOSTIC, clickListener));
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.REBOOT, clickListener));
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.RENAME, clickListener));

            RESTShellUser user = prefs.getRESTShellUser();
            if (user == null) {
                finish();
                return;
            }
            if (user.getProAccount() != null && user.getProAccount()) {
                layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.TAGS, clickListener));
            }

            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.TOOLS, clickListener));
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.WORMHOLE, clickListener));
            layout.addView(PopupWindowHelper.createItem(this, PopupWindowOption.CLOSE, clickListener));
            // A background drawable lets the outside-touch setting dismiss the popup when the user
            // taps outside it.
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.setOutsideTouchable(true);
            try {
                pw.showAsDropDown(tabsSettings);
            } catch (WindowManager.BadTokenException e) {
                Log.e(getClass().getName(), "error", e);
            }
        }
    }

    /**
     * Opens cloud settings only when the device passes the availability check; otherwise it shows
     * a toast.
     */
    private void cloudAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null){
            if (ViewUtils.checkIfCloudFeatureIsAvailable(activeFragment.getDevice())) {
                Intent intent = new Intent(this, CloudActivity.class);
                intent.putExtra("device", activeFragment.getDevice().serialize());
                startActivity(intent);
            } else {
                DTPToastUtil.dispatch("This feature requires installed agent version of at least 0.5.4", DTPToastUtil.DTPToastTheme.LIGTH, this);
            }
        }
    }

    /**
     * Once the dialog is dismissed, the stored size is reapplied to every tab, as onStart does.
     */
    private void fontSizeAction() {
        FontDialog fontDialog = new FontDialog(this);
        fontDialog.setOnDismissListener(di -> {
            FontSize fontSize = prefs.getFontSize();
            for (TermFragment fragment : fragments) {
                if(fragment.getEmulator() != null){
                    fragment.getEmulator().setTextSize(fontSize.getSizePixels());
                }
            }
        });
        fontDialog.show();
    }

    public void onActiveFragmentInstalled(){
        checkCustomActions();
    }

    /**
     * Probes the active device for live-button config at most until a render succeeds. Only
     * onButtonsRendered sets the checked flag, so no-config, error or outdated outcomes close the
     * handler and the probe runs again next time.
     */
    private void checkCustomActions(){
        final TermFragment frag = getActiveFragment();
        if(frag == null){
            return;
        }
        if(frag.getDevice() == null){
            return;
        }
        if(frag.getDevice().isCustomActionsChecked()){
            return;
        }
        final LiveButtonsCommandHandler buttonsHandler = LiveButtonsCommandHandler.create(null, this, frag.getDevice(), shellService);
        buttonsHandler.setListener(new LiveButtonsCommandHandler.LiveButtonsCommandHandlerListener() {
            @Override
            public void onButtonsRendered(List<LiveButtonsCommandHandler.ButtonScheme> schemes) {
                frag.getDevice().setCustomActionsChecked(true);
                buttonsHandler.close();
            }

            @Override
            public void onNoConfig() {
                buttonsHandler.close();
            }

            @Override
            public void onErrorLoading() {
                buttonsHandler.close();
            }

            @Override
            public void onOutdated() {
                buttonsHandler.close();
            }
        });
        buttonsHandler.go();
    }

    /**
     * Returns the first fragment not marked inactive; setCurrentItem leaves only one such
     * fragment, and null means no tab is shown.
     */
    public TermFragment getActiveFragment() {
        for(TermFragment fragment : fragments){
            if(!fragment.isInactive()){
                return fragment;
            }
        }
        return null;
    }

    /**
     * A device without tools permission goes to the subscription screen for the tools feature.
     */
    private void toolsAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null){
            if (activeFragment.getDevice() != null && activeFragment.getDevice().isToolsPermitted()) {
                Intent intent = new Intent(this, ToolsActivity.class);
                intent.putExtra("serializedDevice", activeFragment.getDevice().serialize());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SubscribeActivity.class);
                intent.putExtra("featureType", SubscribeActivity.FEATURE_TOOLS);
                startActivity(intent);
            }
        }
    }

    private void wormholeAction() {
        TermFragment activeFragment = getActiveFragment();
        // This and the following actions do nothing when there is no active tab or the tab has no
        // device.
        if(activeFragment != null && activeFragment.getDevice() != null) {
            Intent intent = new Intent(this, WormholeSettingsActivity.class);
            intent.putExtra("device", activeFragment.getDevice().serialize());
            startActivity(intent);
        }
    }

    private void liveButtonsAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null) {
            Intent intent = new Intent(this, LiveButtonsActivity.class);
            intent.putExtra("serializedDevice", activeFragment.getDevice().serialize());
            startActivity(intent);
        }
    }

    /**
     * A device without diagnostics permission goes to the subscription screen for the diagnostics
     * feature.
     */
    private void diagnosticAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null) {
            if (activeFragment.getDevice() != null && activeFragment.getDevice().isDiagnosticsPermitted()) {
                Intent intent = new Intent(this, DeviceDiagnosticActivity.class);
                intent.putExtra("serializedDevice", activeFragment.getDevice().serialize());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SubscribeActivity.class);
                intent.putExtra("featureType", SubscribeActivity.FEATURE_DIAGNOSTICS);
                startActivity(intent);
            }
        }
    }

    private void rebootAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null) {
            Intent intent = new Intent(this, RebootAlert.class);
            intent.putExtra("rebootUrl", activeFragment.getDevice().getRebootUrl());
            intent.putExtra("deviceName", activeFragment.getDevice().getName());
            // The adjacent-launch flag asks the system to open the alert beside this screen when
            // in multi-window mode.
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            startActivity(intent);
        }
    }

    private void deleteAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null) {
            Intent intent = new Intent(this, DeleteAlert.class);
            intent.putExtra("deleteUrl", activeFragment.getDevice().getUrl());
            intent.putExtra("deviceName", activeFragment.getDevice().getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            // The result arrives in onActivityResult under REQUEST_DELETE.
            startActivityForResult(intent, REQUEST_DELETE);
        }
    }

    private void tagsAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null) {
            Intent intent = new Intent(this, TagsAlert.class);
            intent.putExtra("serialized_device", activeFragment.getDevice().serialize());
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            startActivity(intent);
        }
    }

    private void renameAction() {
        TermFragment activeFragment = getActiveFragment();
        if(activeFragment != null && activeFragment.getDevice() != null) {
            Intent intent = new Intent(this, RenameAlert.class);
            intent.putExtra("renameUrl", activeFragment.getDevice().getUrl());
            intent.putExtra("deviceName", activeFragment.getDevice().getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            startActivityForResult(intent, REQUEST_RENAME);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed delete hard-removes the active tab, which closes the screen if it was the
        // last one.
        if (requestCode == REQUEST_DELETE && resultCode == RESULT_OK) {
            removeFragment(getActiveFragment(), false);
        }
        if (requestCode == REQUEST_RENAME && resultCode == RESULT_OK) {
            // Only the device object is renamed; the tab strip is not rebuilt here.
            if(data != null && data.hasExtra("deviceName")){
                TermFragment activeFragment = getActiveFragment();
                if(activeFragment != null && activeFragment.getDevice() != null){
                    String name = data.getStringExtra("deviceName");
                    activeFragment.getDevice().setName(name);
                }
            }
        }
    }

    @Override
    public void onCloseHit(DTPTabElement tab) {
        // The tab's position indexes `fragments`, and this stays valid because removeFragment
        // rebuilds the strip after each removal.
        removeFragment(tab.getTabFragmentData().position, false);
    }

    @Override
    public void onSelected(DTPTabElement tab) {
        setCurrentItem(tab.getTabFragmentData().position);
    }

    /**
     * The service is started as well as bound, so it keeps running after unbinding. If either call
     * throws, serviceConnected stays false and the next onResume tries again.
     */
    private void handleServiceStart(){
        Intent service = new Intent(this, TerminalSessionKeeperService.class);
        try {
            startService(service);
            bindService(service, mConnection, Context.BIND_IMPORTANT);
        } catch (Exception e) {
            Log.e(getClass().getName(), "error", e);
        }
    }

    private void handleServiceLeave(){
        unbindService(mConnection);
    }

    protected int getContentViewResource(){
        return R.layout.activity_tablet_terminal_tabs;
    }

    @Override
    protected String getGAPageName() {
        return "Shell";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_shell_page";
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // The service is bound on every resume until it has connected, and its connection then
        // runs restoreSessions.
        if(!serviceConnected){
            handleServiceStart();
        }
        // Reasserts the active tab's state after it was paused.
        if(getActiveFragment() != null){
            getActiveFragment().setInactive(false);
        }
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void requestCloseFromNotification(ShellConnection shellConnection) {
        // Only a flag is set here; the rebuild happens at the next focus gain or restore.
        this.recreateSessionAnyway = true;
    }

    @Override
    public void onRemovedConnectionFromNotification(ShellConnection shellConnection) {
        // With no connections left, a pending rebuild is dropped in favour of startFresh, so the
        // next focus gain closes the screen unless a new intent arrives first.
        if(sessionService.getConnections().size() <= 0){
            recreateSessionAnyway = false;
            startFresh = true;
        }
    }
}
