/*
 * Runs one remote shell terminal tab. It opens a new ShellConnection or reattaches one passed in,
 * connects a TermSession to a TermView emulator, and drives the device handshake through a
 * ShellHandler. The handler's callbacks (identity retrieved, route set, disconnected, error) move
 * the fragment between an info overlay and the live terminal. An auxiliary key bar sends fixed
 * strings through the shell handler to the current device connection. A three-second main-thread
 * loop, network broadcasts and the flags connecting, routeSet, connectionLost and counting decide
 * when to show an offline message or run a countdown before reconnecting.
 */
package com.velmetra.bradatia.management.terminal.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.common.ui.MetricsProvider;
import com.core.network.ws.API;
import com.core.network.ws.APIImpl;
import com.core.network.ws.ShellRESTService;
import com.core.network.ws.ShellRESTServiceImpl;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTPortsResponse;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.receivers.ActivityReceiver;
import com.core.storage.database.DAO;
import com.core.storage.database.RESTShellDeviceDAO;
import com.core.storage.shared.SharedPrefsStorage;
import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.bradatia.shell.core.messages.DimensionMessage;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.discovery.WifiStateReceiver;
import com.velmetra.bradatia.management.terminal.SessionList;
import com.velmetra.bradatia.management.terminal.TermSettings;
import com.velmetra.bradatia.management.terminal.common.PopupWindowHelper;
import com.velmetra.bradatia.management.ui.AbstractRestorableRoboFragment;
import com.velmetra.bradatia.management.ui.TabFragmentData;
import com.velmetra.bradatia.management.ui.activity.TabletTerminalTabsActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;
import com.velmetra.bradatia.management.ui.controls.RateDialog;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

import jackpal.androidterm.emulatorview.EmulatorView;
import jackpal.androidterm.emulatorview.UpdateCallback;
import jackpal.androidterm.emulatorview.compat.AndroidCompat;
import jackpal.androidterm.emulatorview.compat.ClipboardManagerCompat;
import jackpal.androidterm.emulatorview.compat.ClipboardManagerCompatFactory;
import jackpal.androidterm.emulatorview.handlers.ShellConnection;
import jackpal.androidterm.emulatorview.handlers.TermSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the listener for the session list, the shell handler, the emulator view, shared
 * preferences and the network receiver, so most of its state changes arrive through the callback
 * methods further down.
 */
public class TermFragment extends AbstractRestorableRoboFragment implements UpdateCallback,
        ActivityReceiver.ActivityReceiverListener, SharedPreferences.OnSharedPreferenceChangeListener, ShellHandler.ShellHandlerListener, EmulatorView.EmulatorViewListener, WifiStateReceiver.WifiStateReceiverCallbacks {
    public static final String ARG_CONNECTION_HASH = "connectionHash";

    /**
     * Bundle key under which newInstance stores the device serial; onCreateView reads it back to
     * pick the new-session path.
     */
    public static final String ARG_DEVICE_SERIAL = "deviceSerial";
    /**
     * Holds the view built for the last session added; with the single session these lists hold,
     * that is the view for session 0.
     */
    private TermView emulator;
    private TermSettings mSettings;

    private LinearLayout viewContent;
    boolean auxKeysAnimating;

    ViewGroup infoView;
    Button infoViewReconnectButton;
    TextView infoTextView;

    private ImageView infoViewImageHolder;
    ViewGroup keyPopupView;
    LinearLayout keyPopupCenterView;

    private ImageView keyPopupViewImageHolder;
    SharedPrefsStorage prefs;
    API api;
    /**
     * Target of every ShellCommand sent from this fragment. It is built from the identity and port
     * in onIdentityRetrieved, or copied from a restored ShellConnection; while it is null,
     * dimension messages are dropped.
     */
    DeviceConnection currentDeviceConnection;
    ShellHandler shellHandler;
    private SessionList mTermSessions;
    /**
     * A non-null value marks the session as running for isSessionRunning. onIdentityRetrieved sets
     * it only once per handshake, and onDisconnected and onError clear it on the main thread.
     */
    String currentDeviceIdentity;
    private WifiStateReceiver networkReceiver;
    /**
     * Passed to the ShellConnection as its connection id when createTermSession builds a new one.
     */
    private int position;
    /**
     * While true, showInfoView ignores every call, so the overlay keeps its current text.
     * onRouteSet, onDisconnected and onError clear it; onCreateView and reconnect set it.
     */
    private boolean connecting;

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    View shellView;

    /**
     * Removes this fragment from the hosting activity's support fragment manager; onEvent calls
     * it, and it does nothing once the activity is gone.
     */
    public void onCloseSingleTasks(){
        if(getLifecycleActivity() != null) {
            getLifecycleActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void cancelTasks() {
    }

    View keysRegularPane;
    View keysFunctionPane;
    private View auxKeysToggle;
    /**
     * Starts true, so a fragment does not show the keyboard or check the network until
     * setInactive(false) marks it as the active tab.
     */
    private boolean isInactive = true;
    ImageButton keyKeyboardToggle1;
    ImageButton keyBackFromFunction;
    Button keyEsc;
    Button keyHome;
    Button keyEnd;
    Button keyTab;
    Button keyLeft;
    Button keyRight;
    Button keyUp;
    Button keyDown;
    Button keyPgUp;
    Button keyPgDn;
    Button keyF1;
    Button keyF2;
    Button keyF3;
    Button keyF4;
    Button keyF5;
    Button keyF6;
    Button keyF7;
    Button keyF8;
    Button keyF9;
    Button keyF10;
    Button keyF11;
    Button keyF12;
    Button keySlash;
    Button keyCd;
    Button keyHyphen;
    Button keyPole;
    Button keyLess;
    Button keyLs;
    Button keySudo;
    Button keyCtrl;
    Button keySpecial;

    LinearLayout auxScrollContentView;
    private View buttonsPane;
    private View rootView;
    private String serial;
    /**
     * Only ever compared against zero and reset to -1 in this class.
     */
    private int onResumeSelectWindow = -1;

    /**
     * When true, onDisconnected appends the inactivity text to its message; each new handshake in
     * getDeviceConnection resets it to false.
     */
    private boolean disconnectedDueToInactivity;

    public String getSerial() {
        return serial;
    }

    public RESTShellDevice getDevice() {
        return device;
    }

    private RESTShellDevice device;

    ShellRESTService shellService;
    ShellConnection shellConnection;
    /**
     * Set in onDestroy; loopCheckForNetwork checks it both before scheduling and inside the posted
     * task, so the three-second loop ends with the fragment.
     */
    boolean isDestroyed;

    private boolean viewDestroyed;

    public boolean isInactive() {
        return isInactive;
    }

    /**
     * Passes the state on to the emulator. Becoming active shows the keyboard only once a route is
     * set, and runs checkDisconnectedState at once instead of waiting up to three seconds for the
     * loop.
     */
    public void setInactive(boolean inactive) {
        isInactive = inactive;
        if(emulator!=null){
            emulator.setInactive(inactive);
        }
        if(!inactive && routeSet) {
            doShowSoftKeyboard();
        }
        if (!inactive)
        {
            checkDisconnectedState();
        }
    }

    @Override
    protected void readArguments(Bundle arguments) {

    }

    /**
     * Only the serial goes into the arguments; position is set on the instance itself.
     */
    public static TermFragment newInstance(String serial, int position) {
        TermFragment fragment = new TermFragment();
        fragment.setPosition(position);
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_SERIAL, serial);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the arguments unset, so onCreateView finds no serial and takes the reattach branch
     * using the given connection.
     */
    public static TermFragment newInstanceWithSession(ShellConnection shellConn, int position){
        TermFragment fragment = new TermFragment();
        fragment.setPosition(position);
        fragment.shellConnection = shellConn;
        return fragment;
    }

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewDestroyed = true;
    }

    public TermFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(getArguments()!=null) {
            serial = getArguments().getString(ARG_DEVICE_SERIAL);
        }

        if(serial!=null){
            // The device record is looked up by serial; a null device lets the view build, but the
            // later getDeviceConnection reports an error.
            device = dao.getBySerial(serial);
            viewDestroyed = false;
            if (getLifecycleActivity() != null && getLifecycleActivity() instanceof TerminalTabsActivity && device != null) {
                ((TerminalTabsActivity) getLifecycleActivity()).setDeviceName(device.getName());
            }
            if (getLifecycleActivity() != null && getLifecycleActivity() instanceof TabletTerminalTabsActivity && device != null) {
                ((TabletTerminalTabsActivity)getLifecycleActivity()).onActiveFragmentInstalled();
            }
            rootView = inflater.inflate(R.layout.fragment_term, container, false);
            bindViews(rootView);
            connecting = true;
            showInfoView(true, false, getString(R.string.term_loading));
            // Creates the session and emulator; the handshake it starts completes later through
            // onIdentityRetrieved and onRouteSet.
            populateSession();
        }else if(shellConnection!=null){
            device = shellConnection.getDevice();
            viewDestroyed = false;
            if (getLifecycleActivity() != null && getLifecycleActivity() instanceof TerminalTabsActivity && device != null && !isInactive) {
                ((TerminalTabsActivity) getLifecycleActivity()).setDeviceName(device.getName());
            }
            if (getLifecycleActivity() != null && getLifecycleActivity() instanceof TabletTerminalTabsActivity && device != null) {
                ((TabletTerminalTabsActivity)getLifecycleActivity()).onActiveFragmentInstalled();
            }
            rootView = inflater.inflate(R.layout.fragment_term, container, false);
            bindViews(rootView);
            restoreSession();
        }

        return rootView;
    }

    /**
     * The tab preview image comes from the drawing cache of viewContent, enabled and rebuilt on
     * each call that asks for an image; the device is always included.
     */
    public TabFragmentData getDisplayData(boolean includeImage){
        TabFragmentData tabFragmentData = new TabFragmentData();

        if (includeImage && viewContent!=null){
            viewContent.setDrawingCacheEnabled(true);
            viewContent.buildDrawingCache();

            tabFragmentData.image = viewContent.getDrawingCache();
        }
        tabFragmentData.device = device;
        return tabFragmentData;
    }

    /**
     * Reattaches to a live ShellConnection instead of opening a new one: it reuses its session,
     * handler and device connection, so no identity or ports request is made.
     */
    private void restoreSession() {
        // this is reconnect of existing session

        mTermSessions = new SessionList();

        mTermSessions.add(shellConnection.getSession());

        mTermSessions.addCallback(this);

        shellHandler = shellConnection.getShellHandler();
        // With no handler there is nothing to listen to, so the error overlay is shown with a
        // reconnect button, but only while the activity exists.
        if (shellHandler == null) {
            if(!isActivityThere()){
                return;
            }

            showInfoView(true, true, getString(R.string.term_couldnt_connect));
            return;
        }
        shellHandler.addListener(this);
        currentDeviceConnection = shellConnection.getConnection();
        currentDeviceIdentity = currentDeviceConnection.getDeviceIdentity();
        // The restored list holds the one session taken from the connection, so this adds exactly
        // one emulator view.
        for (TermSession session : mTermSessions) {
            emulator = createEmulatorView(session);
            viewContent.addView(emulator);
        }

        emulator.setFocusable(true);
        emulator.setFocusableInTouchMode(true);

        if (onResumeSelectWindow >= 0) {
            onResumeSelectWindow = -1;
        }

        // A connection that is still up is treated as routed: the overlay is hidden and routeSet
        // is set, so setInactive will show the keyboard.
        if (shellConnection.isConnected()) {
            // show terminal view
            if(infoView.getVisibility()!=View.GONE) {
                showInfoView(false, false, null);
                routeSet = true;
            }

            if (!isInactive) {
                // After a one-second delay the current isInactive value is applied again, which
                // also triggers the keyboard and the disconnect check once the new view has
                // settled.
                emulator.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // after delay re-apply the inactive state
                        setInactive(isInactive);
                    }
                }, 1000);


            }
        } else {
            if(!isActivityThere()){
                return;
            }
            showInfoView(true, true, getString(R.string.term_couldnt_connect));
        }

    }

    /**
     * Creates a session only when the list is empty. When creation throws IOException, the list
     * stays empty and a toast reports it; the callback is then never added.
     */
    private void prepareNewSession() {
        if (mTermSessions == null) {
            mTermSessions = new SessionList();
        }

        if (mTermSessions.size() == 0) {
            try {
                TermSession session = createTermSession();
                mTermSessions.add(session);
            } catch (IOException e) {
                if(!isActivityThere()){
                    return;
                }
                DTPToastUtil.dispatch(getString(R.string.term_failed_to_start), DTPToastUtil.DTPToastTheme.LIGTH, getLifecycleActivity());
                return;
            }
        }

        mTermSessions.addCallback(this);
    }

    /**
     * Builds one emulator per session; when preparation failed, the loop adds nothing and the
     * method stops before touching emulator.
     */
    private void populateSession() {
        prepareNewSession();

        for (TermSession session : mTermSessions) {
            emulator = createEmulatorView(session);
            viewContent.addView(emulator);
        }

        // No session when creating it failed: the toast has said so and there is no view to set up.
        if (mTermSessions.size() == 0) {
            return;
        }

        // Registering the content view just for the call and unregistering afterwards means the
        // context menu opens only on an emulator long press, not on a plain long press of
        // viewContent.
        emulator.setOnLongPressAction(new Runnable() {
            @Override
            public void run() {
                registerForContextMenu(viewContent);
                viewContent.showContextMenu();
                unregisterForContextMenu(viewContent);
            }
        });

        // A single tap on the terminal goes to toggleAuxKeyboard, which does nothing unless the
        // shell connection is connected.
        emulator.setonSingleTapAction(new Runnable() {
            @Override
            public void run() {
                toggleAuxKeyboard();
            }
        });

        if (onResumeSelectWindow >= 0) {
            onResumeSelectWindow = -1;
        }
    }

    // APIS
    RESTShellDeviceDAO dao;
    MetricsProvider metricsProvider;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Database, storage, API and shell service singletons are all obtained from the activity
        // here, so they exist before onCreateView uses dao and prefs.
        dao = DAO.getInstance(getLifecycleActivity()).getRestShellDeviceDAO();
        prefs = SharedPrefsStorage.getInstance(getLifecycleActivity());
        api = APIImpl.getInstance(getLifecycleActivity(), prefs);
        shellService = ShellRESTServiceImpl.getInstance(getLifecycleActivity());
        metricsProvider = new MetricsProvider(getLifecycleActivity());
        // Terminal settings come from the default SharedPreferences, not the app's own storage;
        // the listener registered on them is removed in onDestroy.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity());
        mSettings = new TermSettings(getResources(), prefs);

        prefs.registerOnSharedPreferenceChangeListener(this);

        // The network check loop starts before any view exists; checkDisconnectedState returns
        // early while the fragment is not visible.
        loopCheckForNetwork();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        mSettings.readPrefs(sharedPreferences);
    }

    boolean controlKeyOn;
    /**
     * Helper keys open a popup listing command strings for the pressed key; choosing one sends it
     * to the shell and closes the popup. keyPopupView is shown while the popup is open and hidden
     * on pick or dismissal.
     */
    private View.OnClickListener helperKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            keyPopupView.setVisibility(View.VISIBLE);


            final View layout = PopupWindowHelper.createLayout(getLifecycleActivity(), R.layout.popup_terminal_key_layout);

            final ViewGroup holder = layout.findViewById(R.id.holder);

            final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // each item carries its command as the view tag
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View item) {
                    // The item's tag holds the exact string sent, so changing the item text alone
                    // does not change what is sent.
                    String key = (String) item.getTag();

                    // Sending is skipped when no session list exists; shellHandler and
                    // currentDeviceConnection are used as they are at that moment.
                    if (getCurrentTermSession() != null) {
                        shellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, key));
                    }

                    popup.dismiss();
                    keyPopupView.setVisibility(View.GONE);
                }
            };


            // Tracks the last item added so its separator can be hidden; a view other than the
            // four helper keys leaves the popup empty.
            View lastItem = null;


            if (v == keyCd) {
                holder.addView(PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_CD_1, KEY_COMMAND_CD_1, R.layout.popup_terminal_key_item, listener));
                holder.addView(PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_CD_2, KEY_COMMAND_CD_2, R.layout.popup_terminal_key_item, listener));
                lastItem = PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_CD_3, KEY_COMMAND_CD_3, R.layout.popup_terminal_key_item, listener);
                holder.addView(lastItem);
            } else if (v == keyLs) {
                holder.addView(PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_LS_1, KEY_COMMAND_LS_1, R.layout.popup_terminal_key_item, listener));
                lastItem = PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_LS_2, KEY_COMMAND_LS_2, R.layout.popup_terminal_key_item, listener);
                holder.addView(lastItem);
            } else if(v == keyLess) {
                holder.addView(PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_LESS_1, KEY_COMMAND_LESS_1, R.layout.popup_terminal_key_item, listener));
                holder.addView(PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_LESS_2, KEY_COMMAND_LESS_2, R.layout.popup_terminal_key_item, listener));
                lastItem = PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_LESS_3, KEY_COMMAND_LESS_3, R.layout.popup_terminal_key_item, listener);
                holder.addView(lastItem);
            } else if(v == keySudo) {
                holder.addView(PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_SUDO_1, KEY_COMMAND_SUDO_1, R.layout.popup_terminal_key_item, listener));
                lastItem = PopupWindowHelper.createItem(getLifecycleActivity(), KEY_COMMAND_SUDO_2, KEY_COMMAND_SUDO_2, R.layout.popup_terminal_key_item, listener);
                holder.addView(lastItem);
            }

            if (lastItem != null) {

                lastItem.findViewById(R.id.separator).setVisibility(View.GONE);
            }


            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                    keyPopupView.setVisibility(View.GONE);
                }
            });

            // A background drawable plus outside touch lets a tap outside the popup dismiss it,
            // which in turn runs the dismiss listener that hides keyPopupView.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);

            try {

                // The width is 80% of the terminal content width, truncated: for example, 1001 px
                // measured gives 800 px.
                popup.setWidth((int) (viewContent.getMeasuredWidth() * 0.8d));
                popup.showAtLocation(keyPopupCenterView, Gravity.CENTER, 0, 0);
            }catch(WindowManager.BadTokenException e){
                Log.e(getClass().getName(), e.toString());
            }
        }
    };


    /**
     * Command strings offered by the helper popups; each one is both displayed and sent unchanged.
     */
    private final String KEY_COMMAND_CD_1 = "cd /";
    private final String KEY_COMMAND_CD_2 = "cd ~/";
    private final String KEY_COMMAND_CD_3 = "cd /root/";
    private final String KEY_COMMAND_SUDO_1 = "sudo su";
    private final String KEY_COMMAND_SUDO_2 = "sudo reboot";
    private final String KEY_COMMAND_LS_1 = "ls -l";
    private final String KEY_COMMAND_LS_2 = "ls -lart";
    private final String KEY_COMMAND_LESS_1 = "less /var/log/bradatia.log";
    private final String KEY_COMMAND_LESS_2 = "less /var/log/syslog";
    private final String KEY_COMMAND_LESS_3 = "less /var/log/messages";

    /**
     * Quick keys send their tag as text with REQUEST_SEND; a key with no tag would send the text
     * "null", because String.valueOf(null) returns it.
     */
    private View.OnClickListener quickKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getCurrentTermSession() != null) {
                shellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, String.valueOf(v.getTag())));
            }
        }
    };



    /**
     * Safe to call from handler callbacks on any thread, because the view changes are posted to
     * the main looper. Calls are dropped when detached, without an activity, or while connecting.
     * A null or empty infoText keeps the previous text.
     */
    private void showInfoView(boolean show, boolean showReconnecButton, String infoText){
        if(isDetached () ){
        return;
        }
        if (getLifecycleActivity() == null) {
            return;
        }
        if(connecting){
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Showing the overlay also hides the soft keyboard, so typing does not go to a
                // terminal that is hidden.
                if (show) {

                    hideKeyboard();
                    setAuxKeyboardOpen(false);
                }
                infoView.setVisibility(show ? View.VISIBLE : View.GONE);

                if (!Strings.isNullOrEmpty(infoText)) {
                    infoTextView.setText(infoText);
                }

                infoViewReconnectButton.setVisibility(showReconnecButton ? View.VISIBLE : View.GONE);
            }
        });


    }


    /**
     * True while the reconnect countdown runs; checkDisconnectedState checks it, so repeated
     * checks every three seconds do not start parallel countdowns.
     */
    boolean counting;
    private boolean isSessionRunning() {
        return currentDeviceIdentity != null;
    }

    /**
     * When nothing has focus, a new unattached view supplies the window token passed to the input
     * method manager.
     */
    private void hideKeyboard() {
        if(getLifecycleActivity()==null){
            return;
        }

        InputMethodManager imm = (InputMethodManager)
                getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getLifecycleActivity().getCurrentFocus();
        if ( v == null ) {
            v = new View(getLifecycleActivity());
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Collects leaf views only: groups are walked but never included. For a pane holding a row
     * with two buttons, the result is those two buttons; a non-group argument returns a list of
     * itself.
     */
    private List<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            List<View> viewArrayList = getAllChildren(child);

            result.addAll(viewArrayList);
        }
        return result;
    }

    public ShellConnection getShellConnection() {
        return shellConnection;
    }

    /**
     * Looks up every view, sets each key's tag and click handler, and tints the buttons. It must
     * run before any session or info overlay code, because those use the fields set here.
     */
    private void bindViews(final View root){
        viewContent = root.findViewById(R.id.viewContent);
        // Measuring with UNSPECIFIED gives each view its natural size before layout; the posted
        // task below compares these widths.
        viewContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        infoView =  root.findViewById(R.id.infoView);
        infoViewImageHolder = root.findViewById(R.id.infoViewImageHolder);
        infoTextView = root.findViewById(R.id.infoTextView);
        infoViewReconnectButton =  root.findViewById(R.id.infoViewReconnectButton);



        shellView =  root.findViewById(R.id.shellView);
        buttonsPane =  root.findViewById(R.id.buttonsPane);
        auxKeysToggle = root.findViewById(R.id.auxKeysToggle);
        auxScrollContentView = root.findViewById(R.id.auxScrollContentView);
        keyPopupView =  root.findViewById(R.id.keyPopupView);
        keyPopupViewImageHolder = root.findViewById(R.id.keyPopupViewImageHolder);
        keyPopupCenterView = root.findViewById(R.id.keyPopupCenterView);

        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        auxScrollContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        auxScrollContentView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams =  (FrameLayout.LayoutParams) auxScrollContentView.getLayoutParams();

                // The key strip is centered when it is narrower than the root; otherwise it is
                // left-aligned so it starts at its first key. Example: root 1080 px, strip 900 px
                // gives center.
                if(root.getMeasuredWidth() > auxScrollContentView.getMeasuredWidth()){
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                }else{
                    layoutParams.gravity = Gravity.LEFT;
                }

                auxScrollContentView.setLayoutParams(layoutParams);
            }
        });


        // Created here but registered only in onResume and unregistered in onPause, so network
        // events arrive only while the fragment is resumed.
        networkReceiver = new WifiStateReceiver(this, getLifecycleActivity());

        final float density = getResources().getDisplayMetrics().density;


        keyCd = root.findViewById(R.id.keyCd);
        keySudo = root.findViewById(R.id.keySudo);
        keyLs = root.findViewById(R.id.keyLs);
        keyLess = root.findViewById(R.id.keyLess);
        keyPole = root.findViewById(R.id.keyPole);
        keyHyphen = root.findViewById(R.id.keyHyphen);
        keysRegularPane = root.findViewById(R.id.keysRegularPane);
        keysFunctionPane = root.findViewById(R.id.keysFunctionPane);
        keySpecial = root.findViewById(R.id.keySpecial);
        keyCtrl = root.findViewById(R.id.keyCtrl);
        keyEnd = root.findViewById(R.id.keyEnd);
        keyEsc = root.findViewById(R.id.keyEsc);
        keyHome = root.findViewById(R.id.keyHome);
        keyPgDn = root.findViewById(R.id.keyPgdn);
        keyPgUp = root.findViewById(R.id.keyPgUp);
        keyTab = root.findViewById(R.id.keyTab);
        keyLeft = root.findViewById(R.id.keyLeft);
        keyRight = root.findViewById(R.id.keyRight);
        keyUp = root.findViewById(R.id.keyUp);

        keyDown = root.findViewById(R.id.keyDown);
        keyKeyboardToggle1 = root.findViewById(R.id.keyKeyboardToggle1);
        keyF1 = root.findViewById(R.id.keyF1);
        keyF2 = root.findViewById(R.id.keyF2);
        keyF3 = root.findViewById(R.id.keyF3);
        keyF4 = root.findViewById(R.id.keyF4);
        keyF5 = root.findViewById(R.id.keyF5);
        keyF6 = root.findViewById(R.id.keyF6);
        keyF7 = root.findViewById(R.id.keyF7);
        keyF8 = root.findViewById(R.id.keyF8);
        keyF9 = root.findViewById(R.id.keyF9);
        keyF10 = root.findViewById(R.id.keyF10);
        keyF11 = root.findViewById(R.id.keyF11);
        keyF12 = root.findViewById(R.id.keyF12);
        keySlash = root.findViewById(R.id.keySlash);
        keyBackFromFunction = root.findViewById(R.id.keyBackFromFunction);


        // Each tag is the literal string quickKeyClickListener sends to the remote shell; the
        // function key tags below follow the same scheme.
        keyEsc.setTag("\u001B");
        keyHome.setTag("\u001BOH");
        keyEnd.setTag("\u001BOF");
        keyTab.setTag("\t");
        keyLeft.setTag("\u001BOD");
        keyRight.setTag("\u001BOC");
        keyUp.setTag("\u001BOA");
        keyDown.setTag("\u001BOB");
        keyPgUp.setTag("\u001B[5~");
        keyPgDn.setTag("\u001B[6~");
        keySlash.setTag("/");
        keyHyphen.setTag("-");
        keyPole.setTag("|");

        keyF1.setTag("\u001BOP");
        keyF2.setTag("\u001BOQ");
        keyF3.setTag("\u001BOR");
        keyF4.setTag("\u001BOS");
        keyF5.setTag("\u001B[15~");
        keyF6.setTag("\u001B[17~");
        keyF7.setTag("\u001B[18~");
        keyF8.setTag("\u001B[19~");
        keyF9.setTag("\u001B[20~");
        keyF10.setTag("\u001B[21~");
        keyF11.setTag("\u001B[23~");
        keyF12.setTag("\u001B[24~");





        keyF1.setOnClickListener(quickKeyClickListener);
        keyF2.setOnClickListener(quickKeyClickListener);
        keyF3.setOnClickListener(quickKeyClickListener);
        keyF4.setOnClickListener(quickKeyClickListener);
        keyF5.setOnClickListener(quickKeyClickListener);
        keyF6.setOnClickListener(quickKeyClickListener);
        keyF7.setOnClickListener(quickKeyClickListener);
        keyF8.setOnClickListener(quickKeyClickListener);
        keyF9.setOnClickListener(quickKeyClickListener);
        keyF10.setOnClickListener(quickKeyClickListener);
        keyF11.setOnClickListener(quickKeyClickListener);
        keyF12.setOnClickListener(quickKeyClickListener);

        keySlash.setOnClickListener(quickKeyClickListener);
        keyEsc.setOnClickListener(quickKeyClickListener);
        keyHome.setOnClickListener(quickKeyClickListener);
        keyEnd.setOnClickListener(quickKeyClickListener);
        keyTab.setOnClickListener(quickKeyClickListener);
        keyLeft.setOnClickListener(quickKeyClickListener);
        keyRight.setOnClickListener(quickKeyClickListener);
        keyUp.setOnClickListener(quickKeyClickListener);
        keyDown.setOnClickListener(quickKeyClickListener);
        keyPgUp.setOnClickListener(quickKeyClickListener);
        keyPgDn.setOnClickListener(quickKeyClickListener);
        keyPole.setOnClickListener(quickKeyClickListener);
        keyHyphen.setOnClickListener(quickKeyClickListener);

        // These four open a popup of command choices instead of sending a single tag.
        keyCd.setOnClickListener(helperKeyListener);
        keyLess.setOnClickListener(helperKeyListener);
        keyLs.setOnClickListener(helperKeyListener);
        keySudo.setOnClickListener(helperKeyListener);


        // controlKeyOn is kept in sync through onControlStatusChanged, so a second press clears
        // the pending control state instead of arming it again.
        keyCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSessionRunning()) {
                    if(controlKeyOn) {
                        emulator.clearSpecialKeyStatus();
                    }else{
                        emulator.sendControlKey();
                    }
                }
            }
        });

        keyKeyboardToggle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSessionRunning()) {
                    doToggleSoftKeyboard();
                }
            }
        });

        // Swaps the regular key pane for the function key pane; backFromFunction reverses all
        // three visibility changes.
        keySpecial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keysRegularPane.setVisibility(View.GONE);
                keysFunctionPane.setVisibility(View.VISIBLE);
                keyBackFromFunction.setVisibility(View.VISIBLE);
            }
        });

        keyBackFromFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFromFunction();
            }
        });

        infoViewReconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reconnect();
            }
        });




        // Every Button and ImageButton in the key bar gets the same multiply tint on its
        // background; Buttons also lose their text transformation, so labels show as written.
        for (View view : getAllChildren(root.findViewById(R.id.buttonsPane))) {

            if (view instanceof Button) {
                Button b = (Button) view;
                b.getBackground().setColorFilter( 0xAA555555, PorterDuff.Mode.MULTIPLY );
                b.setTransformationMethod(null);
            }
            if (view instanceof ImageButton) {
                ImageButton b = (ImageButton) view;
                b.getBackground().setColorFilter( 0xAA555555, PorterDuff.Mode.MULTIPLY );
            }
        }

        infoViewReconnectButton.getBackground().setColorFilter( 0xAA555555, PorterDuff.Mode.MULTIPLY );

        keySpecial.getBackground().setColorFilter( 0x990000AA, PorterDuff.Mode.MULTIPLY );
        keyBackFromFunction.getBackground().setColorFilter( 0x990000AA, PorterDuff.Mode.MULTIPLY );


        auxKeysToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAuxKeyboard();
            }
        });


    }

    public TermView getEmulator() {
        return emulator;
    }

    /**
     * Reuses the existing ShellConnection and first session: it releases the connection, reloads
     * it, rebinds the session's streams and starts a new handshake. It expects a non-null
     * shellConnection and a non-empty session list.
     */
    private void reconnect() {
        if (shellConnection != null) {
            shellConnection.release(false);
        }
        // The loading text is shown before connecting is set, because showInfoView drops calls
        // while connecting is true.
        showInfoView(true, false, getString(R.string.term_loading));
        connecting = true;
        TermSession firstSession = mTermSessions.get(0);
        // Old listeners are cleared before the streams are replaced, so the new streams do not
        // feed listeners registered for the released connection.
        firstSession.clearListeners();

        shellConnection.load();

        firstSession.setTermIn(shellConnection.getInputStream());
        firstSession.setTermOut(shellConnection.getOutputStream());

        shellConnection.setSession(firstSession);
        getDeviceConnection();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        getLifecycleActivity().getMenuInflater().inflate(R.menu.terminal_context_menu, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Each known item also toggles the aux keys. Every path, including unknown items, returns
     * true, so the selection is always reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.terminal_context_copy_all) {
            if (isSessionRunning()) {
                doCopyAll();
                DTPToastUtil.dispatch(getString(R.string.term_all_copied), DTPToastUtil.DTPToastTheme.LIGTH, getLifecycleActivity());
            }
            toggleAuxKeyboard();
            return true;
        } else if (item.getItemId() == R.id.terminal_context_select) {
            if (isSessionRunning()) {
                DTPToastUtil.dispatch(getString(R.string.term_swipe_and_select), DTPToastUtil.DTPToastTheme.LIGTH, getLifecycleActivity());
                emulator.toggleSelectingText();
            }
            toggleAuxKeyboard();
            return true;
        } else if (item.getItemId() == R.id.terminal_context_paste) {
            if (isSessionRunning()) {
                doPaste();
            }
            toggleAuxKeyboard();
            return true;
        }

        return true;
    }

    private void backFromFunction() {
        keysFunctionPane.setVisibility(View.GONE);
        keysRegularPane.setVisibility(View.VISIBLE);
        keyBackFromFunction.setVisibility(View.GONE);
    }

    private void setAuxKeyboardOpen(boolean open) {
        return;
    }

    /**
     * Acts only while the shell connection exists and is connected; the open flag asked for is the
     * inverse of the key bar's current visibility.
     */
    private void toggleAuxKeyboard() {
        if (shellConnection == null) {
            return;
        }
        if (!shellConnection.isConnected()) {
            return;
        }
        setAuxKeyboardOpen(buttonsPane.getVisibility()==View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Marks the fragment destroyed first so a pending network loop task stops. It then unregisters
     * the preference listener and removes itself from the handler, but only when a device
     * connection was established.
     */
    @Override
    public void onDestroy() {
        isDestroyed = true;

        if (shellConnection != null) {
            shellConnection.onDrawn();
        }

        if (getLifecycleActivity() != null)
        {
            PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }
        if (shellHandler!=null && currentDeviceConnection != null) {
            shellHandler.removeListener(this);
        }

        super.onDestroy();

    }

    /**
     * Every call builds a new ShellHandler and starts identity retrieval, whose result arrives in
     * onIdentityRetrieved. Without a device or activity, the flow goes straight to onError.
     */
    private void getDeviceConnection(){
        if(device==null || getLifecycleActivity()==null){
            onError(new RuntimeException("Error"));
            return;
        }

        shellHandler = new ShellHandler(getLifecycleActivity(), device.getSerial(), null);
        shellHandler.addListener(this);
        shellHandler.startGetDeviceIdentifier();
        disconnectedDueToInactivity = false;
    }

    /**
     * The connection must be loaded before its streams are read; the session is bound both ways to
     * the connection before the handshake starts, so output that arrives early has a session to go
     * to.
     */
    protected TermSession createTermSession(Context context) throws IOException {

        shellConnection = new ShellConnection();
        shellConnection.setConnectionId(position);
        shellConnection.load();


        TermSession session = new TermSession();
        session.setTermIn(shellConnection.getInputStream());
        session.setTermOut(shellConnection.getOutputStream());

        shellConnection.setSession(session);

        getDeviceConnection();

        return session;
    }

    private TermSession createTermSession() throws IOException {
        return createTermSession(getLifecycleActivity());
    }

    /**
     * The view gets an empty DisplayMetrics and its text size from stored preferences; the session
     * keeps a reference to the view, and this fragment receives its events.
     */
    private TermView createEmulatorView(TermSession session) {
        DisplayMetrics metrics = new DisplayMetrics();

        TermView emulatorView = new TermView(getLifecycleActivity(), session, metrics);
        emulatorView.setTextSize(prefs.getFontSize().getSizePixels());

        session.setTerminalView(emulatorView);

        emulatorView.setListener(this);


        emulatorView.setFocusable(true);

        return emulatorView;
    }


    /**
     * Always returns the first session, because these lists hold one; null only before a list was
     * created.
     */
    public  TermSession getCurrentTermSession() {
        if (mTermSessions == null){
            return null;
        }else{
            return mTermSessions.get(0);
        }
    }


    /**
     * Listens for connectivity, Wi-Fi network state and supplicant state changes; the matching
     * unregister is in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        getLifecycleActivity().registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException; that
        // case is only logged.
        try {
            if(getLifecycleActivity() != null && networkReceiver != null) {
                getLifecycleActivity().unregisterReceiver(networkReceiver);
            }
        }catch(IllegalArgumentException e){
            Log.e(getClass().getName(), e.toString());
        }

        int sdk = AndroidCompat.SDK;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * On rotation or resize, the session buffers are cleared and the emulator recomputes its size
     * to match the new screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (shellConnection != null) {
            shellConnection.getSession().clearBuffers();
        }
        if (emulator != null) {
            emulator.updateSize(true);
        }
    }

    private boolean canPaste() {
        if (ClipboardManagerCompatFactory.getManager(getLifecycleActivity().getApplicationContext()).hasText())
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the whole transcript with leading and trailing whitespace trimmed; it expects a
     * current session.
     */
    private void doCopyAll() {
        ClipboardManagerCompat clip = ClipboardManagerCompatFactory
                .getManager(getLifecycleActivity().getApplicationContext());
        clip.setText(getCurrentTermSession().getTranscriptText().trim());
    }

    /**
     * Writes the clipboard text into the session as if typed, then updates the emulator size; it
     * returns early when the clipboard has no text.
     */
    private void doPaste() {
        if (!canPaste()) {
            return;
        }
        ClipboardManagerCompat clip = ClipboardManagerCompatFactory
                .getManager(getLifecycleActivity().getApplicationContext());
        CharSequence paste = clip.getText();
        TermSession currentSession = getCurrentTermSession();
        if (paste != null && currentSession != null) {
            currentSession.write(paste.toString());
            emulator.updateSize(true);
        }
    }

    private void doToggleSoftKeyboard() {
        if(getLifecycleActivity() == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        if (shellConnection != null) {
            shellConnection.getSession().clearBuffers();
        }
    }

    /**
     * Focus is requested first and the input method call is posted, so it runs after the focus
     * change is handled. Inactive tabs never raise the keyboard.
     */
    private void doShowSoftKeyboard () {
        if(getLifecycleActivity() == null){
            return;
        }
        if (isInactive) {
            return;
        }


        if (emulator != null) {
            emulator.requestFocus();
            emulator.post(new Runnable() {
                @Override
                public void run() {

                    if (getLifecycleActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(emulator, 0);
                        }
                    }
                }
            });

        }

        if (shellConnection != null) {
            shellConnection.getSession().clearBuffers();
        }
    }

    /**
     * Set when the network goes down and cleared on route set; checkDisconnectedState only acts
     * while it is true.
     */
    boolean connectionLost;

    /**
     * Handles only the first identity per handshake. The ports request is made only when an auth
     * token is stored; a valid reply yields the device connection from identity and port, and an
     * invalid one reports an error and force-closes the handler.
     */
    @Override
    public void onIdentityRetrieved(String identifier) {

        if (currentDeviceIdentity != null) {
            return;
        }
        Log.i("retrieved device id", identifier);
        String cookie = prefs.getAuthToken();

        currentDeviceIdentity = identifier;

        if (!Strings.isNullOrEmpty(cookie)) {

            // The ports call returns its response directly, so it runs on whatever thread delivers
            // this callback.
            WsHTTPResponse<RESTPortsResponse> portsResponse = shellService.callPorts(device.getPortsUrl(), identifier, ShellRESTService.M2MServiceType.TERMINAL);
            if (portsResponse.isValid()) {
                RESTPortsResponse expectedResponse = portsResponse.getExpectedResponse();
                // A valid reply without a body leaves currentDeviceConnection as it was.
                if (expectedResponse != null) {
                    currentDeviceConnection = new DeviceConnection(currentDeviceIdentity, expectedResponse.getPort());
                }
            } else {
                onError(new Exception());
                shellHandler.forceClose();
            }

            // The open event is tracked after a ports call even when that call failed.
            Bundle params = new Bundle();
            params.putString("event_type", "android_terminal_opened");
            params.putString("device_serial", device.getSerial());
            FirebaseHandler.getInstance(getLifecycleActivity()).trackEvent(params);
        }




    }

    /**
     * Flags are reset on the calling thread, so checkDisconnectedState can act at once. The
     * identity is cleared on the main thread, and the overlay offers reconnect, mentioning
     * inactivity when that flag is set.
     */
    @Override
    public void onDisconnected(int code, String reason) {
        routeSet = false;
        connecting = false;
        if(!isActivityThere()){
            return;
        }
        routeSet = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentDeviceIdentity = null;
                if(!isActivityThere()){
                    return;
                }

                String message;

                message = getString(R.string.term_disconnected_from_device);

                if (disconnectedDueToInactivity) {
                    message += " " + getString(R.string.term_because_inactivity);
                }

                showInfoView(true, true, message);
            }
        });

    }

    /**
     * Mirrors onDisconnected but always shows the generic connection failure text with a reconnect
     * button.
     */
    @Override
    public void onError(Exception ex) {
        routeSet = false;
        connecting = false;
        if(!isActivityThere()){
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                currentDeviceIdentity = null;
                if(!isActivityThere()){
                    return;
                }
                showInfoView(true, true, getString(R.string.term_couldnt_connect));
            }
        });

    }

    @Override
    public void onTeminalWrite() {
    }

    /**
     * Note the argument order: rows and columns arrive in that order but DimensionMessage takes
     * columns first, so 24 rows by 80 columns becomes DimensionMessage(80, 24). Nothing is sent
     * before a device connection exists.
     */
    private void sendDimensionMessage(int rows, int columns){
        if (currentDeviceConnection == null) {
            return;
        }

        DimensionMessage dimensionMessage = new DimensionMessage(columns, rows);
        shellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND_CONTROL, dimensionMessage.serialize()));
    }

    /**
     * Stores handler, device and device connection on the ShellConnection, so restoreSession can
     * rebuild a tab from it later. The terminal size is sent before the initial message, then the
     * connection is registered with the hosting activity's session service.
     */
    private void prepareConnection(){
        shellConnection.setShellHandler(shellHandler);
        shellConnection.setDevice(device);
        shellConnection.setConnection(currentDeviceConnection);

        if(emulator != null){
            sendDimensionMessage(emulator.getVisibleRows(), emulator.getVisibleColumns());
        }

        shellHandler.sendInitialMessage(currentDeviceConnection);

        if (getLifecycleActivity() instanceof TerminalTabsActivity) {
            ((TerminalTabsActivity)getLifecycleActivity()).getSessionService().addConnection(shellConnection);
        } else if (getLifecycleActivity() instanceof TabletTerminalTabsActivity) {
            ((TabletTerminalTabsActivity)getLifecycleActivity()).getSessionService().addConnection(shellConnection);
        }
    }

    boolean routeSet;



    /**
     * The overlay update runs on the main thread. Connection setup, rating and keyboard run once
     * per route, because routeSet stays true until a disconnect or error resets it.
     */
    @Override
    public void onRouteSet(Long deviceId, String identifier) {



        connectionLost = false;
        connecting = false;
        if(!isActivityThere()){
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {


                if(infoView.getVisibility()!=View.GONE) {
                    showInfoView(false, false, null);

                    if (!isInactive) {
                        doShowSoftKeyboard();
                    }
                }
            }
        });


        if(!routeSet) {

            routeSet = true;

            prepareConnection();

            rateAction();


            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doShowSoftKeyboard();
                }
            });
        }

    }

    /**
     * The count moves up by one per route until it reaches 2. At 2, the rate dialog is shown and 3
     * is stored; from 3 on, nothing happens. With a stored count of 0, the third route shows the
     * dialog.
     */
    private void rateAction(){
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
            int freshTerminalAccessCount = prefs.getFreshTerminalAccessCount();

            if (freshTerminalAccessCount == 2) {
                final RateDialog rateDialog;
                rateDialog = new RateDialog(getLifecycleActivity());
                rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                rateDialog.setCanceledOnTouchOutside(false);


                rateDialog.show();

                int count = freshTerminalAccessCount + 1;
                prefs.setFreshTerminalAccessCount(count);
            } else if (freshTerminalAccessCount < 2) {
                int count = freshTerminalAccessCount + 1;
                prefs.setFreshTerminalAccessCount(count);
            }

                }
            });
        }
    }

    /**
     * Each emulator resize is passed to the device as a dimension control message.
     */
    @Override
    public void onSizeChanged(Integer newRows, Integer newColumns) {
        sendDimensionMessage(newRows, newColumns);
    }

    @Override
    public void onTextMessage(String message) {

    }

    @Override
    public void onExitRequested() {

    }

    @Override
    public void onPortOpened(String identifier) {

    }

    @Override
    public void onControl(Long port, String message) {

    }




                    /**
                     * Countdown step run once per second: it shows the current count, then
                     * decrements it. Starting at 5, it shows 5 down to 0, and on the sixth step
                     * the count reaches -1 and reconnect runs. The countdown stops early once a
                     * route is set.
                     */
                    final Runnable reconnectCounter  = new Runnable() {
                        public void run() {
                            // if device connection is here stop countdown
                            if(routeSet) {
                                return;
                            }

                            if (getLifecycleActivity() != null && !getLifecycleActivity().isFinishing()) {
                                showInfoView(true, false, getString(R.string.term_device_offline_reconnecting_countdown) + " " + cnt.get());

                                cnt.decrementAndGet();
                                if (cnt.get() < 0) {
                                    reconnect();
                                    counting = false;
                                }else{
                                    // This step runs on the main thread, since
                                    // checkDisconnectedState posts it through runOnUiThread, so
                                    // the Handler created here binds to the main looper.
                                    new Handler().postDelayed(this, 1000);

                                }
                            }

                        }
                    };

    /**
     * Remaining countdown seconds; checkDisconnectedState sets it to 5 before starting
     * reconnectCounter.
     */
    AtomicInteger cnt = new AtomicInteger();

    @Override
    public void onUpdate() {

    }

    /**
     * Reschedules itself every three seconds on the main looper until isDestroyed is set, running
     * checkDisconnectedState each time.
     */
    private void loopCheckForNetwork() {
        if (isDestroyed) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }

                checkDisconnectedState();
                loopCheckForNetwork();
            }
        }, 3000);
    }

    /**
     * Acts only for a visible fragment that is not routed, not connecting and has a live activity,
     * and only after connectionLost. When a network is active it starts the countdown once;
     * otherwise it shows the offline text with a reconnect button.
     */
    private void checkDisconnectedState() {
        if (!isVisible()) {
            return;
        }

        if (routeSet) {
            return;
        }
        if (connecting) {
            return;
        }

        if (getLifecycleActivity() == null) {
            return;
        }

        if (getLifecycleActivity().isFinishing()) {
            return;
        }


        if (connectionLost) {

            final ConnectivityManager connectivityManager = (ConnectivityManager) getLifecycleActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            final boolean isOnline = ni != null && ni.isConnected();

            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOnline) {
                        if (!counting) {
                            if (!routeSet) {
                                counting = true;
                                cnt.set(5);
                                reconnectCounter.run();
                            }
                        }
                    } else {
                        showInfoView(true, true, getString(R.string.term_device_offline_reconnect));
                    }
                }
            });
        }
    }

    @Override
    public void onWiFiEnabled(boolean enabled) {

    }

    /**
     * Only a lost network is handled here; when the network comes back, the three-second loop
     * notices it through connectionLost and the active network check.
     */
    @Override
    public void onNetworkEnabled(boolean enabled) {
        if (!enabled) {
            connectionLost = true;
            checkDisconnectedState();
        }
    }

    /**
     * Records the emulator's control state for the ctrl key and onPaste, and colors the ctrl label
     * to show it.
     */
    @Override
    public void onControlStatusChanged(boolean status) {
        controlKeyOn = status;
        if (status) {
            keyCtrl.setTextColor(Color.parseColor("#2F7093"));
        } else {
            keyCtrl.setTextColor(Color.WHITE);
        }

    }

    /**
     * Returns whether the clipboard has text while a session runs. The paste itself happens here
     * only while the control key is active, and that state is cleared first.
     */
    @Override
    public boolean onPaste() {
        if (isSessionRunning()) {
            boolean canPaste = canPaste();

            if (canPaste) {
                if (controlKeyOn) {
                    emulator.clearSpecialKeyStatus();
                    doPaste();
                }
            }

            return canPaste;
        }
        return false;
    }

    @Override
    public void onEvent(int type, Object... object) {

        // Only this event type is handled; it removes the fragment, and other types are ignored.
        if(type == 12){
            onCloseSingleTasks();
        }

    }
}
