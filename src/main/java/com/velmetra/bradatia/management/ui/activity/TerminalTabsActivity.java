/*
 * Hosts a set of terminal tabs for one screen: each tab is a TermFragment added to fragmentHolder,
 * and only the selected one is shown, while a DeckView can show every tab as a card instead. The
 * activity starts and binds TerminalSessionKeeperService, and once it connects, restoreSessions
 * rebuilds the fragment list from the service's connections, keeping list order, card positions
 * and connection ids in step. The tab count is mirrored into TabState and the tabs button after
 * every add or remove, and refreshSessions reads that count on focus gain to decide whether to
 * tear everything down and return to the browser. Flags set by intents, service callbacks and
 * lifecycle methods defer or force these rebuilds. A popup menu launches other activities for the
 * device of the active tab.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appeaser.deckview.views.DeckChildView;
import com.appeaser.deckview.views.DeckView;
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
import com.velmetra.bradatia.management.ui.controls.FontDialog;
import com.velmetra.bradatia.management.utils.ViewUtils;

import jackpal.androidterm.emulatorview.handlers.ShellConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TerminalTabsActivity extends AbstractRoboActivity
        implements TerminalSessionKeeperService.SessionKeeperServiceListener {
  /**
   * Extras read in onCreate and onNewIntent: a device serial to open as a new tab, a flag asking
   * for a session restore, and the tab index to select after restoring (read with a default of 0).
   */
  public static final String EXTRA_DEVICE_SERIAL = "deviceSerial";
  public static final String EXTRA_RESTORE_SESSIONS = "restoreSessions";
  public static final String EXTRA_RESTORE_SESSIONS_TARGET = "restoreSessionsTarget";

  /**
   * Request codes checked in onActivityResult: a confirmed delete removes the active tab, and a
   * confirmed rename updates the device name and title.
   */
  private static final int REQUEST_DELETE = 9;
  public static final int REQUEST_RENAME = 11;

  /**
   * List order is tab order: an index here is the position used by setCurrentItem, the position
   * stored in each card's display data, and the connection id that updateIds assigns.
   */
  private List<TermFragment> fragments = new ArrayList<>();
  private ImageView tabsSettings;
  private TextView deviceNameView;
  private Button tabsButton;
  private TextView doneButton;
  private View menuBackButton;

  private View logoImageView;
  private View mainView;

  private FrameLayout fragmentHolder;
  private DeckView<TabFragmentData> deckview;
  /**
   * Set when the service reports that its last connection is gone; the next restoreSessions
   * consumes it without rebuilding, and refreshSessions then clears all tabs and leaves unless a
   * new intent arrived in the same pass.
   */
  private boolean startFresh;
  private TerminalSessionKeeperService sessionService;
  private boolean serviceConnected;
  /**
   * Together with connectionToRestore, records a restore that was requested before the service was
   * bound, so onServiceConnected can replay it with the same target index.
   */
  private boolean restoreOnServiceConnected;
  private int connectionToRestore;
  /**
   * Set when a notification asks to close a session, so the next restoreSessions rebuilds every
   * fragment even if the counts already match; onNewIntent also defers a new serial while it is
   * set.
   */
  private boolean recreateSessionAnyway;
  /**
   * A serial waiting to be opened after restoreSessions has run, so the new tab is appended after
   * the restored ones and becomes the selected tab.
   */
  String serialToAddAfterRestore;
  /**
   * Set by onNewIntent and cleared at the end of refreshSessions, so a focus gain right after a
   * new intent does not tear down the tab that intent just opened.
   */
  boolean gotNewIntent;
  private int currentItemPosition;
  /**
   * While true, setCurrentItem shows the selected fragment but leaves it inactive.
   */
  boolean deckViewVisible;
  boolean isPaused;
  /**
   * Saved in onPause, because onPause marks every fragment inactive; getActiveFragment falls back
   * to it and reactivates it.
   */
  TermFragment lastActiveFragment;

  public TerminalSessionKeeperService getSessionService() {
    return sessionService;
  }

  @Override
  public void onCloseSingleTasks() {
    // clear only empties the list and resets the tab count; the fragments and their service
    // connections are not removed before finishing.
    clear();
    finish();
  }

  @Override
  protected void onBeforeCreate() {
    super.onBeforeCreate();
    // Window features have to be requested before content is added, which is why this goes in the
    // pre-create hook rather than later.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The serial is only stored here; it is opened by restoreSessions once the service is
    // available, after any restored tabs.
    if (getIntent() != null && getIntent().hasExtra(EXTRA_DEVICE_SERIAL)) {
      serialToAddAfterRestore = getIntent().getStringExtra(EXTRA_DEVICE_SERIAL);
    }

    // The broadcast asks open DeviceDiagnosticActivity instances to close, and it is sent whether
    // or not the restore flag is true.
    if (getIntent() != null && getIntent().hasExtra(EXTRA_RESTORE_SESSIONS)) {
      Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
      intent.putExtra("eventType", 13);
      intent.putExtra("activitiesToClose", new Class[] {DeviceDiagnosticActivity.class});
      this.sendBroadcast(intent);
      boolean doRestore = getIntent().getBooleanExtra(EXTRA_RESTORE_SESSIONS, false);
      int connId = getIntent().getIntExtra(EXTRA_RESTORE_SESSIONS_TARGET, 0);
      Log.e("", "notif conn id:" + connId);
      if (doRestore) {
        // On a fresh create the service is normally not yet bound, so this call only records
        // connId and lets onServiceConnected perform the restore.
        restoreSessions(connId);
      }
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus) {
      // Every focus gain re-checks the session state, so changes made from a notification while
      // the activity was in the background are applied when it returns.
      refreshSessions();
    }
  }

  private void refreshSessions() {
    if (recreateSessionAnyway) {
      // A forced rebuild keeps the tab that was selected, unless that index is now past the end of
      // the list, in which case restoreSessions selects tab 0.
      restoreSessions(currentItemPosition);
    }

    ArrayList<TermFragment> fragmentsCopy = new ArrayList<>(fragments);

    // && binds tighter than ||, so this reads (startFresh && !gotNewIntent) || count == 0. For
    // example, startFresh true with gotNewIntent true skips the teardown, but a tab count of 0
    // always triggers it.
    if (startFresh && !gotNewIntent || TabState.instance().getTabCount() == 0) {
      for (TermFragment frag : fragmentsCopy) {
        // Passing true removes only the fragments: service connections are left alone, and
        // removeFragment does not navigate away itself, since that is done once below.
        removeFragment(frag, true);
      }

      // This will close all DIAGNOSTIC ACTIVITIES
      Intent intent = new Intent(ActivityReceiver.ACTION_ACTIVITY);
      intent.putExtra("eventType", 13);
      intent.putExtra("activitiesToClose", new Class[] {DeviceDiagnosticActivity.class});
      this.sendBroadcast(intent);

      // onBackPressed is overridden to open BrowserActivity, and finish then closes this activity;
      // startFresh is cleared afterwards so later focus gains don't repeat the teardown.
      onBackPressed();
      finish();
      startFresh = false;
    }

    gotNewIntent = false;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    gotNewIntent = true;

    if (intent != null) {
      if (intent.hasExtra(EXTRA_DEVICE_SERIAL)) {
        // A new serial means a terminal should be visible, so the deck is hidden first; without a
        // serial the deck of all tabs is shown instead.
        showUpdatedDeckView(false, false);

        if (recreateSessionAnyway) {
          // While a rebuild is pending, adding now would be undone by the rebuild, so the serial
          // waits for restoreSessions to append it.
          serialToAddAfterRestore = intent.getStringExtra(EXTRA_DEVICE_SERIAL);
        } else {
          if (startFresh) {
            ArrayList<TermFragment> fragmentsCopy = new ArrayList<>(fragments);
            for (TermFragment frag : fragmentsCopy) {
              removeFragment(frag, true);
            }
            // The fresh start is done here, so a later focus gain keeps the new tab.
            startFresh = false;
          }
          addFragmentWithSerial(intent.getStringExtra(EXTRA_DEVICE_SERIAL));
        }
      } else {
        showUpdatedDeckView(true, false);
      }

      // A restore request can arrive on its own or together with a serial; with both, the serial
      // is handled first.
      if (intent.hasExtra(EXTRA_RESTORE_SESSIONS)) {
        boolean doRestore = intent.getBooleanExtra(EXTRA_RESTORE_SESSIONS, false);
        int connId = intent.getIntExtra(EXTRA_RESTORE_SESSIONS_TARGET, 0);
        Log.e("", "notif conn id:" + connId);
        if (doRestore) {
          restoreSessions(connId);
        }
      }
    }
  }

  /**
   * Synchronized because it runs from onCreate, onNewIntent, refreshSessions and the service
   * callback. A null connectionIndex skips tab selection; without a bound service the request is
   * stored and replayed on connect.
   */
  private synchronized void restoreSessions(Integer connectionIndex) {
    if (fragments == null) {
      fragments = new ArrayList<>();
    }

    if (sessionService == null) {
      connectionToRestore = connectionIndex;
      restoreOnServiceConnected = true;
      return;
    }

    // startFresh is consumed here without rebuilding or selecting, and serialToAddAfterRestore
    // stays pending for a later call.
    if (startFresh) {
      startFresh = false;
      return;
    }

    // The empty branch means nothing is rebuilt when the fragment count matches the service's
    // connection count and no rebuild is forced. For example, 2 fragments against 3 connections
    // removes both fragments and creates 3 new ones.
    if (!(fragments.size() != sessionService.getConnections().size()) && !recreateSessionAnyway) {
    } else {
      recreateSessionAnyway = false;

      ArrayList<TermFragment> fragmentsCopy = new ArrayList<>(fragments);
      // UI-only removal keeps the service connections, since they are reused right below to create
      // the new fragments.
      for (TermFragment frag : fragmentsCopy) {
        removeFragment(frag, true);
      }

      for (SessionNotificationBundle connectionBundle : sessionService.getConnections()) {
        TermFragment fragment =
            TermFragment.newInstanceWithSession(connectionBundle.getConnection(), fragments.size());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragmentHolder.getId(), fragment).commitAllowingStateLoss();
        fragments.add(fragment);
        TabState.instance().setTabCount(fragments.size());
        tabsButton.setText(String.valueOf(fragments.size()));
      }
    }

    showUpdatedDeckView(false, false);

    if (connectionIndex != null && connectionIndex >= 0) {
      // An index past the end falls back to 0: a target of 5 with 3 tabs selects tab 0. Negative
      // targets select nothing. With no tabs, setCurrentItem(0) returns without effect.
      int correctIndex = connectionIndex >= fragments.size() ? 0 : connectionIndex;
      setCurrentItem(correctIndex);
    }

    if (serialToAddAfterRestore != null) {
      // addFragmentWithSerial selects the tab it adds, so the newly opened device ends up in front
      // of the restored ones.
      addFragmentWithSerial(serialToAddAfterRestore);
      serialToAddAfterRestore = null;
    }
  }

  /**
   * The new fragment's index is the list size before adding: with 2 tabs it gets index 2, the tab
   * count becomes 3, and tab 2 is selected.
   */
  private void addFragmentWithSerial(String serial) {
    TermFragment fragment = TermFragment.newInstance(serial, fragments.size());
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(fragmentHolder.getId(), fragment).commitAllowingStateLoss();
    fragments.add(fragment);
    TabState.instance().setTabCount(fragments.size());
    tabsButton.setText(String.valueOf(fragments.size()));
    setCurrentItem(fragments.size() - 1);
  }

  @Override
  protected void onBeforeSetContentView() {
    super.onBeforeSetContentView();
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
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
  public void onStart() {
    super.onStart();
    // Reapplies the stored font size on each start; fragments whose emulator does not exist yet
    // are skipped.
    FontSize fontSize = prefs.getFontSize();
    for (TermFragment fragment : fragments) {
      if (fragment.getEmulator() != null) {
        fragment.getEmulator().setTextSize(fontSize.getSizePixels());
      }
    }
  }

  @Override
  protected void prepareViews() {

    deckview = findViewById(R.id.deckview);
    deckview.initialize(deckViewCallback);
    doneButton = findViewById(R.id.doneButton);
    tabsButton = findViewById(R.id.tabsButton);
    fragmentHolder = findViewById(R.id.fragmentHolder);
    logoImageView = findViewById(R.id.logoImageView);

    deviceNameView = findViewById(R.id.deviceNameView);

    mainView = findViewById(R.id.mainView);
    tabsSettings = findViewById(R.id.tabsSettings);
    menuBackButton = findViewById(R.id.menuBackButton);
    menuBackButton.setOnClickListener(
        (view) -> {
          onBackPressed();
        });

    tabsButton.setOnClickListener(
        (view) -> {
          showUpdatedDeckView(true, false);
        });

    tabsSettings.setOnClickListener(
        (view) -> {
          togglePopupMenu();
        });

    doneButton.setOnClickListener(
        (view) -> {
          // Hiding the deck first clears deckViewVisible, so the setCurrentItem call below shows
          // the current fragment and marks it active again.
          showUpdatedDeckView(false, false);

          TermFragment fragment = getCurrentFragment();

          if (fragment == null) {
            return;
          }

          fragment.setInactive(false);
          setCurrentItem(getCurrentItem());
        });

    handleServiceStart();
  }

  /**
   * Returns null when the stored position is out of range, for example after the list has been
   * cleared or shortened.
   */
  private TermFragment getCurrentFragment() {
    int currentIndex = getCurrentItem();
    if (currentIndex < 0 || currentIndex >= getFragments().size()) {
      return null;
    }

    return getFragments().get(currentIndex);
  }

  @Override
  public void onBackPressed() {
    // Back opens BrowserActivity with no transition instead of finishing; this activity stays in
    // place unless finish is also called, as it is in the teardown paths.
    startActivity(new Intent(this, BrowserActivity.class));
    overridePendingTransition(0, 0);
  }

  private void togglePopupMenu() {
    // With no tabs, no menu is built; refreshSessions leaves the screen if TabState's count is
    // also zero.
    if (getFragments().size() <= 0) {
      refreshSessions();
      return;
    }

    int currentIndex = getCurrentItem();
    if (currentIndex < 0) {
      return;
    }
    if (currentIndex >= getFragments().size()) {
      return;
    }

    TermFragment fragment = getCurrentFragment();

    if (fragment == null) {
      return;
    }

    ViewGroup popupLayout = PopupWindowHelper.createLayout(this);
    PopupWindow popup = new PopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    // One listener serves every item: it reads the option from the clicked view's tag, runs the
    // matching action, and dismisses the popup after any item.
    View.OnClickListener onListener =
        v -> {
          PopupWindowOption option = (PopupWindowOption) v.getTag();

          if (PopupWindowOption.REBOOT.equals(option)) {
            rebootAction();
          } else if (PopupWindowOption.CLOSE.equals(option)) {
            // Passing false also removes the session from the service, and closing the last tab
            // returns to the browser.
            removeFragment(this.getActiveFragment(), false);
          } else if (PopupWindowOption.DIAGNOSTIC.equals(option)) {
            diagnosticAction();
          } else if (PopupWindowOption.TOOLS.equals(option)) {
            toolsAction();
          } else if (PopupWindowOption.WORMHOLE.equals(option)) {
            wormholeAction();
          } else if (PopupWindowOption.CLOUD.equals(option)) {
            cloudAction();
          } else if (PopupWindowOption.LIVE_BUTTONS.equals(option)) {
            liveButtonsAction();
          } else if (PopupWindowOption.DELETE.equals(option)) {
            deleteAction();
          } else if (PopupWindowOption.RENAME.equals(option)) {
            renameAction();
          } else if (PopupWindowOption.TAGS.equals(option)) {
            tagsAction();
          } else if (PopupWindowOption.FONT_SIZE.equals(option)) {
            fontSizeAction();
          }
          popup.dismiss();
        };

    // This item appears only after checkCustomActions has marked the device's custom actions as
    // checked.
    if (fragment.getDevice() != null && fragment.getDevice().isCustomActionsChecked()) {
      popupLayout.addView(PopupWindowHelper.createItem(
          TerminalTabsActivity.this, PopupWindowOption.LIVE_BUTTONS, onListener));
    }

    popupLayout.addView(PopupWindowHelper.createItem(
        TerminalTabsActivity.this, PopupWindowOption.CLOUD, onListener));
    popupLayout.addView(PopupWindowHelper.createItem(
        TerminalTabsActivity.this, PopupWindowOption.DIAGNOSTIC, onListener));
    popupLayout.addView(PopupWindowHelper.createItem(
        TerminalTabsActivity.this, PopupWindowOption.REBOOT, onListener));
    popupLayout.addView(PopupWindowHelper.createItem(
        TerminalTabsActivity.this, PopupWindowOption.RENAME, onListener));

    RESTShellUser currentUser = prefs.getRESTShellUser();
    if (currentUser == null) {
      // Without a stored user, the popup is dropped and the activity finishes.
      finish();
      return;
    }

    // getProAccount returns a Boolean, so null is checked first and counts as not pro.
    if (currentUser.getProAccount() != null && currentUser.getProAccount()) {
      popupLayout.addView(PopupWindowHelper.createItem(
          TerminalTabsActivity.this, PopupWindowOption.TAGS, onListener));
    }

    popupLayout.addView(
        PopupWindowHelper.createItem(TerminalTabsActivity.this, PopupWindowOption.TOOLS, onListener));
    popupLayout.addView(PopupWindowHelper.createItem(
        TerminalTabsActivity.this, PopupWindowOption.WORMHOLE, onListener));
    popupLayout.addView(
        PopupWindowHelper.createItem(TerminalTabsActivity.this, PopupWindowOption.CLOSE, onListener));

    // A background drawable together with outside-touch handling lets a touch outside the popup
    // dismiss it.
    popup.setBackgroundDrawable(new BitmapDrawable());
    popup.setOutsideTouchable(true);

    try {
      popup.showAsDropDown(tabsSettings);
    } catch (WindowManager.BadTokenException e) {
      Log.e(this.getClass().getName(), e.toString());
    }
  }

  /**
   * Returns the first fragment in list order that isn't inactive; if every one is inactive, it
   * reactivates and returns lastActiveFragment, so calling it can change state. Null if there is
   * neither.
   */
  public TermFragment getActiveFragment() {
    for (TermFragment fragment : fragments) {
      if (!fragment.isInactive()) {
        return fragment;
      }
    }

    if (lastActiveFragment != null) {
      lastActiveFragment.setInactive(false);
      return lastActiveFragment;
    }

    return null;
  }

  private void toolsAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Permitted devices open ToolsActivity with the serialized device; otherwise the subscribe
    // screen opens for the tools feature.
    if (fragment.getDevice() != null && fragment.getDevice().isToolsPermitted()) {
      Intent intent = new Intent(this, ToolsActivity.class);
      intent.putExtra("serializedDevice", fragment.getDevice().serialize());
      startActivity(intent);
    } else {
      Intent subscribeIntent = new Intent(this, SubscribeActivity.class);
      subscribeIntent.putExtra("featureType", SubscribeActivity.FEATURE_TOOLS);
      startActivity(subscribeIntent);
    }
  }

  private void fontSizeAction() {
    FontDialog dialog = new FontDialog(this);
    // The size is read back from prefs only when the dialog is dismissed, and is then applied to
    // every fragment that has an emulator.
    dialog.setOnDismissListener(
        (dialogInterface) -> {
          FontSize fontSize = prefs.getFontSize();
          for (TermFragment fragment : fragments) {
            if (fragment.getEmulator() != null) {
              fragment.getEmulator().setTextSize(fontSize.getSizePixels());
            }
          }
        });
    dialog.show();
  }

  /**
   * Runs on every setDeviceName call and does nothing once the device is marked. The mark is set
   * only when buttons render; the other three outcomes close the handler without it, so the check
   * runs again on the next call.
   */
  private void checkCustomActions() {
    TermFragment frag = getActiveFragment();
    if (frag == null) {
      return;
    }

    if (frag.getDevice() == null) {
      return;
    }

    if (frag.getDevice().isCustomActionsChecked()) {
      return;
    }

    LiveButtonsCommandHandler buttonsHandler =
        LiveButtonsCommandHandler.create(null, this, frag.getDevice(), this.shellService);

    buttonsHandler.setListener(new LiveButtonsCommandHandler.LiveButtonsCommandHandlerListener() {
      @Override
      public void onButtonsRendered(List<LiveButtonsCommandHandler.ButtonScheme> list) {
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

  private void cloudAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Opens CloudActivity only when ViewUtils reports the feature available for this device;
    // otherwise a toast shows the minimum agent version.
    if (ViewUtils.checkIfCloudFeatureIsAvailable(fragment.getDevice())) {
      Intent cloudIntent = new Intent(this, CloudActivity.class);
      cloudIntent.putExtra("device", fragment.getDevice().serialize());
      startActivity(cloudIntent);
    } else {
      DTPToastUtil.dispatch("This feature requires installed agent version of at least 0.5.4",
          DTPToastUtil.DTPToastTheme.LIGTH, TerminalTabsActivity.this);
    }
  }

  private void wormholeAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Opens the wormhole settings for the active tab's device, passing it serialized under the
    // "device" key.
    Intent wormholeIntent = new Intent(this, WormholeSettingsActivity.class);
    wormholeIntent.putExtra("device", fragment.getDevice().serialize());
    startActivity(wormholeIntent);
  }

  private void liveButtonsAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // No permission check is made here; the popup only offers this item when custom actions are
    // marked.
    Intent liveButtons = new Intent(this, LiveButtonsActivity.class);
    liveButtons.putExtra("serializedDevice", fragment.getDevice().serialize());
    startActivity(liveButtons);
  }

  private void diagnosticAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Same pattern as toolsAction, using the diagnostics permission and the diagnostics subscribe
    // feature.
    if (fragment.getDevice() != null && fragment.getDevice().isDiagnosticsPermitted()) {
      Intent intent = new Intent(this, DeviceDiagnosticActivity.class);
      intent.putExtra("serializedDevice", fragment.getDevice().serialize());
      startActivity(intent);
    } else {
      Intent subscribeIntent = new Intent(this, SubscribeActivity.class);
      subscribeIntent.putExtra("featureType", SubscribeActivity.FEATURE_DIAGNOSTICS);
      startActivity(subscribeIntent);
    }
  }

  private void rebootAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // setFlags replaces any existing flags with the adjacent-launch flag only; the alert gets the
    // device's reboot URL and name.
    Intent intent = new Intent(this, RebootAlert.class);
    intent.putExtra("rebootUrl", fragment.getDevice().getRebootUrl());
    intent.putExtra("deviceName", fragment.getDevice().getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    startActivity(intent);
  }

  private void deleteAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Started for a result so that a confirmed delete (RESULT_OK) also closes this device's tab in
    // onActivityResult.
    Intent intent = new Intent(this, DeleteAlert.class);
    intent.putExtra("deleteUrl", fragment.getDevice().getUrl());
    intent.putExtra("deviceName", fragment.getDevice().getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    startActivityForResult(intent, REQUEST_DELETE);
  }

  private void renameAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Started for a result; on RESULT_OK the new name comes back in the "deviceName" extra.
    Intent intent = new Intent(this, RenameAlert.class);
    intent.putExtra("renameUrl", fragment.getDevice().getUrl());
    intent.putExtra("deviceName", fragment.getDevice().getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    startActivityForResult(intent, REQUEST_RENAME);
  }

  private void tagsAction() {
    TermFragment fragment = getActiveFragment();

    if (fragment == null) {
      return;
    }

    if (fragment.getDevice() == null) {
      return;
    }

    // Only offered for pro accounts; the device is passed serialized under the "serialized_device"
    // key.
    Intent intent = new Intent(this, TagsAlert.class);
    intent.putExtra("serialized_device", fragment.getDevice().serialize());
    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    startActivity(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_DELETE && resultCode == RESULT_OK) {
      // Results arrive before onResume, while onPause has left every fragment inactive, so
      // getActiveFragment here resolves through lastActiveFragment.
      removeFragment(this.getActiveFragment(), false);
    }

    if (requestCode == REQUEST_RENAME && resultCode == RESULT_OK) {
      // The returned name is written into the device model and the title; a result without the
      // extra is ignored.
      if (data != null && data.hasExtra("deviceName")) {
        TermFragment fragment = getActiveFragment();
        if (fragment == null) {
          return;
        }

        if (fragment.getDevice() == null) {
          return;
        }

        String deviceName = data.getStringExtra("deviceName");
        fragment.getDevice().setName(deviceName);
        setDeviceName(deviceName);
      }
    }
  }

  /**
   * shouldShow true marks every fragment inactive, hides them unless silentUpdate, swaps the
   * buttons, hides the keyboard and shows the deck with fresh display data. False only swaps
   * visibilities back: no fragment is re-shown here, so callers follow with setCurrentItem.
   */
  private void showUpdatedDeckView(boolean shouldShow, boolean silentUpdate) {
    deckViewVisible = shouldShow;
    if (shouldShow) {
      for (TermFragment frag : fragments) {
        frag.setInactive(true);
      }

      tabsButton.setVisibility(View.GONE);
      doneButton.setVisibility(View.VISIBLE);

      if (!silentUpdate) {
        for (TermFragment fragment : fragments) {
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.hide(fragment).commitAllowingStateLoss();
          fragment.setInactive(true);
        }
      }

      tabsSettings.setEnabled(false);
      tabsSettings.setVisibility(View.INVISIBLE);
      hideKeyboard();
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      logoImageView.setVisibility(View.VISIBLE);
      deviceNameView.setVisibility(View.GONE);
      fragmentHolder.setVisibility(View.GONE);

      deckview.setVisibility(View.VISIBLE);
      // The display data must be rebuilt before notifying, because the deck reads it through the
      // callback's getData.
      prepareFragentsDisplayData();
      deckview.notifyDataSetChanged();
    } else {
      tabsButton.setVisibility(View.VISIBLE);
      doneButton.setVisibility(View.GONE);
      tabsSettings.setEnabled(true);
      tabsSettings.setVisibility(View.VISIBLE);
      fragmentHolder.setVisibility(View.VISIBLE);

      deckview.setVisibility(View.GONE);
      logoImageView.setVisibility(View.GONE);
      deviceNameView.setVisibility(View.VISIBLE);
    }
  }

  public void setDeviceName(String deviceName) {
    deviceNameView.setText(deviceName);
    // Each tab selection passes through here, so checkCustomActions runs for the newly selected
    // device.
    checkCustomActions();
  }

  /**
   * A single list, cleared and refilled in place, that the deck callback hands to the DeckView.
   */
  ArrayList<TabFragmentData> displayData = new ArrayList<>();

  public void prepareFragentsDisplayData() {
    displayData.clear();

    int i = 0;

    for (TermFragment f : getFragments()) {
      TabFragmentData fragInfo = f.getDisplayData(true);
      // The card's position is its list index; onViewDismissed and onItemClick use it to map a
      // card back to a tab, so this list is rebuilt after every removal.
      fragInfo.position = i;

      displayData.add(fragInfo);
      i++;
    }
  }

  public List<TermFragment> getFragments() {
    return fragments;
  }

  public ArrayList<TabFragmentData> getFragentsDisplayData() {
    return displayData;
  }

  DeckView.Callback<TabFragmentData> deckViewCallback = new DeckView.Callback<TabFragmentData>() {
    @Override
    public void unloadViewData(TabFragmentData tabFragmentData) {}

    @Override
    public void onViewDismissed(TabFragmentData tabFragmentData) {
      if (tabFragmentData != null) {
        // Swiping a card away removes the tab and its service connection; dismissing the last card
        // leaves the screen.
        removeFragment(tabFragmentData.position, false);
      }
    }

    @Override
    public void onNoViewsToDeck() {}

    @Override
    public ArrayList<TabFragmentData> getData() {
      return getFragentsDisplayData();
    }

    @Override
    public void loadViewData(WeakReference<DeckChildView<TabFragmentData>> view, TabFragmentData data) {
      loadViewDataInternal(data, view);
    }

    @Override
    public void onItemClick(TabFragmentData data) {
      if (data == null) {
        return;
      }

      // Hiding the deck before selecting clears deckViewVisible, so setCurrentItem activates the
      // chosen tab.
      showUpdatedDeckView(false, false);

      if (getCurrentItem() == data.position) {
        TermFragment fragment = getCurrentFragment();
        if (fragment != null) {
          fragment.setInactive(false);
        }
      }

      setCurrentItem(data.position);
    }
  };

  /**
   * Ignores null lists and out-of-range indexes. Unless onlyRemoveUIData is set, the session is
   * also removed from the service, and emptying the list leaves the screen. Otherwise, ids are
   * renumbered and the same index, clamped, is selected.
   */
  public void removeFragment(int index, boolean onlyRemoveUIData) {
    if (fragments == null) {
      return;
    }
    if (index < 0 || index >= fragments.size()) {
      return;
    }

    TermFragment fragment = fragments.get(index);
    if (fragment == null) {
      return;
    }

    if (!onlyRemoveUIData && sessionService != null) {
      sessionService.removeConnection(fragment.getShellConnection());
    }

    // The list is updated before the fragment transaction, so the tab is gone from the list even
    // if the transaction throws below.
    this.fragments.remove(index);

    FragmentTransaction transaction;
    try {
      transaction = getSupportFragmentManager().beginTransaction();
      transaction.remove(fragment).commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      Log.e(this.getClass().getName(), e.toString());
    }

    prepareFragentsDisplayData();
    deckview.notifyDataSetChanged();
    tabsButton.setText(String.valueOf(this.fragments.size()));
    TabState.instance().setTabCount(fragments.size());

    if (this.fragments.size() <= 0) {
      if (!onlyRemoveUIData) {
        onBackPressed();
        finish();
      }
    } else {
      updateIds();
      int newIndexValue = index >= 0 ? index : 0;
      // Clamp to the new last tab: removing index 2 of 3 selects index 1, while removing index 0
      // selects the new index 0, which was formerly tab 1.
      newIndexValue = newIndexValue > this.fragments.size() - 1 ? this.fragments.size() - 1
                                                                : newIndexValue;
      setCurrentItem(newIndexValue);
    }
  }

  /**
   * Looks up the fragment by list position; a fragment not in the list, including null, is
   * ignored.
   */
  public void removeFragment(Fragment fragment, boolean onlyRemoveUIData) {
    int position = fragments.indexOf(fragment);

    if (position >= 0) {
      removeFragment(position, onlyRemoveUIData);
    }
  }

  /**
   * Renumbers connection ids to 0..n-1 in list order, so after a removal the ids match the tab
   * indexes again.
   */
  private void updateIds() {
    int id = 0;

    for (TermFragment fragment : fragments) {
      fragment.getShellConnection().setConnectionId(id);
      id++;
    }
  }

  /**
   * Empties only the list and the tab count; fragments stay in the fragment manager and sessions
   * stay in the service.
   */
  public void clear() {
    this.fragments.clear();
    TabState.instance().setTabCount(fragments.size());
  }

  /**
   * Indexes at or past the end are ignored. Every fragment is hidden and marked inactive in its
   * own transaction, then the chosen one is shown; it becomes active only when the deck is not
   * visible.
   */
  private void setCurrentItem(int index) {
    if (index >= fragments.size()) {
      return;
    }

    for (TermFragment fragment : fragments) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.hide(fragment).commitAllowingStateLoss();
      fragment.setInactive(true);
    }

    currentItemPosition = index;

    TermFragment fragment = fragments.get(index);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.show(fragment).commitAllowingStateLoss();

    if (!deckViewVisible) {
      fragment.setInactive(false);
    }

    if (fragment.getDevice() != null) {
      // Updates the title, which also triggers checkCustomActions for this device.
      setDeviceName(fragment.getDevice().getName());
    }
  }

  private int getCurrentItem() {
    return currentItemPosition;
  }

  @Override
  public void finish() {
    super.finish();
    // Called after super.finish so finishing this activity runs without a transition animation.
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onDestroy() {
    // Marks every terminal inactive before unbinding from the service.
    for (TermFragment fragment : fragments) {
      fragment.setInactive(true);
    }

    handleServiceLeave();

    try {
      hideKeyboard();
      // Only the list: the sessions and their tab count live on in the service.
      fragments.clear();
    } catch (Exception e) {
      Log.e(this.getClass().getName(), e.toString());
    }

    super.onDestroy();
  }

  void loadViewDataInternal(
      TabFragmentData tabFragmentData, WeakReference<DeckChildView<TabFragmentData>> view) {
    // Fills a card with the tab's image and its device name, or "" when there is no device, with
    // the title in white.
    view.get().onDataLoaded(tabFragmentData, tabFragmentData.image, null,
        tabFragmentData.device == null ? "" : tabFragmentData.device.getName(),
        ContextCompat.getColor(this, R.color.white));
  }

  @Override
  protected void onResume() {
    isPaused = false;
    super.onResume();

    // Rebinds if the service was not connected; a successful bind leads to another
    // restoreSessions.
    if (!serviceConnected) {
      handleServiceStart();
    }

    // getActiveFragment itself reactivates lastActiveFragment when all are inactive, so the second
    // call returns the fragment that is active by then.
    if (getActiveFragment() != null) {
      getActiveFragment().setInactive(false);
    }
  }

  @Override
  protected void onPause() {
    isPaused = true;
    // Saved before the loop below, because afterwards no fragment counts as active.
    lastActiveFragment = getActiveFragment();
    for (TermFragment fragment : fragments) {
      fragment.setInactive(true);
    }

    super.onPause();
  }

  /**
   * The binder is the service's local binder. On each connect, this stores the instance, registers
   * for notification callbacks and restores either the pending target or the current position;
   * restoreSessions rebuilds only when counts differ or a rebuild is forced.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      serviceConnected = true;

      TerminalSessionKeeperService.LocalBinder binder =
          (TerminalSessionKeeperService.LocalBinder) service;
      sessionService = binder.getServiceInstance();
      sessionService.setListener(TerminalTabsActivity.this);

      if (restoreOnServiceConnected) {
        restoreSessions(connectionToRestore);
      } else {
        restoreSessions(currentItemPosition);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; sessionService keeps its last value, and onResume rebinds when
      // it sees the flag is false.
      serviceConnected = false;
    }
  };

  @Override
  public void requestCloseFromNotification(ShellConnection shellConnection) {
    // Only sets the flag; the rebuild runs on the next refreshSessions or restoreSessions.
    recreateSessionAnyway = true;
  }

  @Override
  public void onRemovedConnectionFromNotification(ShellConnection shellConnection) {
    // Once the service has no connections left, a pending rebuild is replaced by a fresh start, so
    // the next focus gain clears the tabs and leaves.
    if (sessionService.getConnections().size() <= 0) {
      recreateSessionAnyway = false;
      startFresh = true;
    }
  }

  private void handleServiceStart() {
    Intent intent = new Intent(this, TerminalSessionKeeperService.class);
    try {
      // Starting the service as well as binding keeps it running after unbindService in onDestroy,
      // so the sessions outlive this activity. Failures are only logged.
      startService(intent);
      bindService(intent, mConnection, Context.BIND_IMPORTANT);
    } catch (Exception e) {
      Log.e(this.getClass().getName(), "error", e);
    }
  }

  private void handleServiceLeave() {
    // Pairs with the bind in handleServiceStart; called from onDestroy.
    unbindService(mConnection);
  }

  @Override
  protected int getContentViewResource() {
    return R.layout.activity_terminal_tabs;
  }
}
