/*
 * Base activity that sets up shared services, the action bar and a broadcast receiver for app-wide
 * activity events. onCreate calls the hooks in a fixed order: onBeforeCreate, super.onCreate,
 * onBeforeSetContentView, setContentView, prepareViews and onAfterCreate. Each resume checks the
 * session and sends the user to the presentation screen when it has expired. Broadcast event codes
 * go through onEvent to handler methods that subclasses may override. Sign-out runs as a
 * background task, resets stored data and broadcasts a code that makes the other activities close.
 */
package com.velmetra.bradatia.management.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.core.common.BitmapUtils;
import com.core.common.CoreApplication;
import com.core.common.ViewUtils;
import com.core.network.ws.API;
import com.core.network.ws.APIImpl;
import com.core.network.ws.AbstractService;
import com.core.network.ws.ShellRESTService;
import com.core.network.ws.ShellRESTServiceImpl;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.receivers.ActivityReceiver;
import com.core.receivers.ActivityReceiverCoreDef;
import com.core.storage.database.DAO;
import com.core.storage.shared.SharedPrefsStorage;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ShellApplication;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.PresentationActivity;
import com.velmetra.bradatia.management.ui.activity.SettingsActivity;
import com.velmetra.bradatia.management.ui.activity.VersionActivity;
import com.velmetra.bradatia.management.ui.activity.WebActivity;
import com.velmetra.bradatia.management.utils.CredentialsConnectionCallback;
import com.velmetra.bradatia.management.utils.CredentialsHandler;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

import io.intercom.android.sdk.Intercom;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractRoboActivity extends AppCompatActivity implements
        ActivityReceiver.ActivityReceiverListener, ShellMenuListener {

    private static final String GR_FILEMANE = "gravatar";

    /**
     * Intent extra read in onCreate. Sign-out and session expiry set it to true when they launch
     * the presentation screen.
     */
    public static final String EXTRA_FIRST_ON_ACTIVITY_STACK = "firstLaunched";

    API api;

    protected ShellRESTService shellService;

    protected DAO dao;

    private boolean visible;

    private ActivityReceiver receiver;

    /**
     * Static, so it is shared by all activities. The sign-out task sets it once it has broadcast
     * the logout.
     */
    protected static boolean loggedOut;

    protected boolean isFirstLaunchedActivity() {
        return firstOnStack;
    }

    /**
     * Controls two things: a back press on this activity broadcasts a shutdown, and it is the only
     * kind of activity that acts on open-activity requests.
     */
    private boolean firstOnStack;

    /**
     * Caller hashes of loading broadcasts that have not yet had a matching loaded broadcast. While
     * the set is non-empty, the title-bar spinner stays on.
     */
    private Set<Integer> loadingTasks = new HashSet<Integer>();

    protected SharedPrefsStorage prefs;

    protected abstract int getContentViewResource();

    protected abstract void prepareViews();

    protected abstract String getGAPageName();

    protected abstract String getTackingPageKey();

    /**
     * When true, onNoSessionOrExpired leaves the activity open even when no user is signed in.
     */
    private boolean doesNotRequireLogin;

    /**
     * Set by onNewIntent when the activity is brought forward with FLAG_ACTIVITY_REORDER_TO_FRONT.
     * finish reads it.
     */
    private boolean mIsRestoredToTop;

    public void setDoesNotRequireLogin(boolean doesNotRequireLogin) {
        this.doesNotRequireLogin = doesNotRequireLogin;
    }

    protected void onBeforeCreate() {
    }

    protected void onBeforeSetContentView() {
    }

    protected void onAfterCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Runs before super.onCreate and before prefs, api, shellService and dao are assigned, so
        // subclasses cannot use those fields here.
        onBeforeCreate();

        super.onCreate(savedInstanceState);

        // When the intent has no extras, firstOnStack stays false.
        if (getIntent() != null && getIntent().getExtras() != null)
            firstOnStack = getIntent().getExtras().getBoolean(EXTRA_FIRST_ON_ACTIVITY_STACK, false);

        // The shared services are fetched before setContentView, so prepareViews and onAfterCreate
        // can use them.
        prefs = SharedPrefsStorage.getInstance(this);

        api = APIImpl.getInstance(this, prefs);

        shellService = ShellRESTServiceImpl.getInstance(this);

        // init dao
        dao = DAO.getInstance(AbstractRoboActivity.this);

        onBeforeSetContentView();
        setContentView(getContentViewResource());

        // The action bar can be null for themes without one, in which case styling is skipped.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_USE_LOGO);
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF225881")));
        }

        // The spinner starts hidden and is turned on only by loading broadcasts.
        setProgressBarIndeterminateVisibility(false);
        setUpReceivers();
        prepareViews();

        onAfterCreate(savedInstanceState);
    }

    // ============================ Common View Actions ==============================/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected String getUserName() {
        RESTShellUser currentUser = prefs.getRESTShellUser();
        return currentUser != null ? currentUser.getEmail() : null;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Keeps only the REORDER_TO_FRONT bit. Any nonzero result means an existing instance was
        // brought forward.
        int flags = intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        if (flags > 0) {
            mIsRestoredToTop = true;
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // After a reordered activity that is not the task root finishes, its task is moved to
            // the front again, so that task stays on top when the activity closes.
            if (!isTaskRoot() && mIsRestoredToTop) {
                final ActivityManager activtyManager = (ActivityManager) this
                        .getSystemService(ACTIVITY_SERVICE);
                activtyManager.moveTaskToFront(getTaskId(),
                        ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setUpReceivers, which onCreate calls.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // ==============================================================================//

    private class SignoutTask extends ProgressAwareTask<Void, Void, Void> {

        ProgressDialog progress;

        /**
         * Time the sign-out started, so the background step can keep the progress dialog up for at
         * least two seconds.
         */
        Date timeStarted;

        /**
         * True when the sign-out also swaps between the development and production targets, which
         * changes the dialog text, the target service and the final toast.
         */
        boolean switchDevMode;

        public SignoutTask(Activity parentActivity, ProgressAware progressAware,
                boolean switchDevMode) {
            super(parentActivity, progressAware);
            this.switchDevMode = switchDevMode;
        }

        @Override
        protected void onPreExecute() {
            timeStarted = new Date();
            super.onPreExecute();
            // The terminal session keeper service is stopped before logging out, so nothing keeps
            // using the old session.
            Intent intent = new Intent(AbstractRoboActivity.this,
                    TerminalSessionKeeperService.class);
            stopService(intent);
            progress = ViewUtils.showInderetminateProgressDialog(AbstractRoboActivity.this, switchDevMode ? "Switching mode..." : getString(R.string.common_logging_out), 
            		ContextCompat.getColor(AbstractRoboActivity.this, R.color.text_usual_color), false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Order: server logout, credential sign-out (errors are only logged), analytics event,
            // cache clear, notification cancel, temp-dir cleanup, and last the reset of stored
            // user data.
            shellService.logout();
            try {
                CredentialsHandler credMngr = new CredentialsHandler(AbstractRoboActivity.this,
                        new CredentialsConnectionCallback() {
                            @Override
                            public void onFail() {
                            }
                        });
                credMngr.signOutAsync();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }
            Bundle bundle = new Bundle();
            bundle.putString("page", getGAPageName());
            bundle.putString("event_type", "android_logout");
            FirebaseHandler.getInstance(AbstractRoboActivity.this).trackEvent(bundle);
            dao.clearCache();
            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancelAll();

            BitmapUtils.cleanTempDir(ShellApplication.getInstance(), null);

            if (switchDevMode) {
                // Dev mode is read before clearUserData and written back after it, so the stored
                // mode ends up as the inverted value here and as the unchanged value in the else
                // branch.
                boolean devMode = !prefs.getDevMode();
                prefs.clearUserData();
                
                shellService.setTargetService(devMode ? AbstractService.TargetService.REST_SHELL_DEV
                        : AbstractService.TargetService.REST_SHELL);
                prefs.setDevMode(devMode);

            } else {
                boolean devMode = prefs.getDevMode();
                prefs.clearUserData();
                prefs.setDevMode(devMode);
            }
            // Pads the task to two seconds. If the work took 500 ms, it sleeps 1500 ms. If it took
            // 2500 ms, delay is negative and it does not sleep.
            long delay = 2000 - (new Date().getTime() - timeStarted.getTime());
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Log.e(getClass().getName(), e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // BroadcastReceiver logout
            Intent inLogout = new Intent(ActivityReceiver.ACTION_ACTIVITY);
            // Each activity built on this class registers a receiver for this action, and onEvent
            // routes code 7 to onSignOut, which closes every such activity except the presentation
            // screen.
            inLogout.putExtra("eventType", 7);
            ShellApplication.getInstance().sendBroadcast(inLogout);

            try {
                Intercom.client().reset();
            } catch (Exception e) {
                Log.e(getClass().getName(), e.toString());
            }

            // Set before the finishing check, so it is recorded even when the rest of the UI work
            // is skipped.
            loggedOut = true;

            if (isFinishing())
                return;

            if (progress != null && progress.isShowing())
                progress.dismiss();

            // The presentation screen is marked first on stack, so a back press there broadcasts a
            // shutdown instead of returning to a closed screen.
            AbstractRoboActivity.this.startActivity(new Intent(AbstractRoboActivity.this,
                    PresentationActivity.class).putExtra(
                    AbstractRoboActivity.EXTRA_FIRST_ON_ACTIVITY_STACK, true));

            if (switchDevMode) {
                // prefs now holds the mode the task switched to, so the toast names the new mode.
                Toast.makeText(AbstractRoboActivity.this,
                        prefs.getDevMode() ? getString(R.string.dtp_app_dev_mode) 
                        		: getString(R.string.dtp_app_prod_mode), Toast.LENGTH_LONG).show();
            }
            AbstractRoboActivity.this.finish();
        }
    }

    protected void actionSettings() {
        Intent intent = new Intent(AbstractRoboActivity.this, SettingsActivity.class);
        // Brings an existing settings screen forward instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    protected void actionDocs() {
        // Documentation needs the platform WebView feature. Without it, only a toast is shown.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", "https://docs.vendor.example/");
            intent.putExtra("pageName", "Documentation");
            intent.putExtra("trackingKey", "time_docs_content");
            startActivity(intent);
        } else {
            DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, this);
        }
    }

    protected void actionSignout(boolean switchDevMode) {
        // No ProgressAware is passed. The task shows its own progress dialog.
        new SignoutTask(this, null, switchDevMode).execute();
    }

    /**
     * Registers the receiver for activity events
     */
    private void setUpReceivers() {

        IntentFilter intentFilter = new IntentFilter(ActivityReceiver.ACTION_ACTIVITY);
        receiver = new ActivityReceiver(this);
        registerReceiver(receiver, intentFilter);

    }

    @Override
    protected void onResume() {
        // The task is registered as visible before the session check, and that check may redirect
        // to the presentation screen and finish this activity.
        CoreApplication.registerSelfAsVisibleTask(true, getTaskId());
        super.onResume();
        // Checked on every resume, so a session that expired while the activity was in the
        // background is caught when it returns.
        if (!api.isUserSignedIn())
            onNoSessionOrExpired();
        if (getGAPageName() != null)
            FirebaseHandler.getInstance(this).trackPage(getGAPageName(), this);
        visible = true;
    }

    @Override
    protected void onPause() {
        // Undoes onResume in reverse order: clears the visible flag, then unregisters the task.
        visible = false;
        super.onPause();
        ShellApplication.registerSelfAsVisibleTask(false, getTaskId());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        Intent intentBack = null;
        // From the first activity on the stack, back broadcasts EVENT_SHUTDOWN, and onShutDown
        // finishes each receiving activity instead of moving back one screen.
        if (!isFirstLaunchedActivity()) {
            super.onBackPressed();
        } else {
            intentBack = new Intent(ActivityReceiver.ACTION_ACTIVITY);
            intentBack.putExtra("eventType", ActivityReceiverCoreDef.EVENT_SHUTDOWN);
            sendBroadcast(intentBack);
        }
    }

    @Override
    public void onEvent(int eventType, Object... params) {
        Bundle args = null;
        Integer receiverHash = null;
        // Only a Bundle as the first parameter supplies the caller hash and the arguments. Codes 9
        // and 13 are ignored without one.
        if (params.length > 0 && params[0] instanceof Bundle) {
            args = (Bundle) params[0];
            // The caller hash pairs each loading broadcast with its later loaded broadcast in
            // loadingTasks.
            receiverHash = args.getInt(ActivityReceiverCoreDef.EXTRA_CALLER_HASH);
        }

        if (eventType == ActivityReceiverCoreDef.EVENT_OFFLINE)
            onOffline();
        else if (eventType == ActivityReceiverCoreDef.EVENT_ONLINE)
            onOnline();
        else if (eventType == ActivityReceiverCoreDef.EVENT_LOADING)
            onBroadcastLoading(true, receiverHash);
        else if (eventType == ActivityReceiverCoreDef.EVENT_LOADED)
            onBroadcastLoading(false, receiverHash);
        else if (eventType == ActivityReceiverCoreDef.EVENT_SHUTDOWN)
            onShutDown();
        else if (eventType == 7)
            onSignOut();
        else if (eventType == 8)
            onHomeRequested();
        else if (eventType == ActivityReceiverCoreDef.EVENT_SESSION_EXPIRED)
            onNoSessionOrExpired();
        else if (eventType == 10)
            onVersionExpired();
        else if (eventType == 11)
            onLoginDone();
        else if (eventType == 12)
            onCloseSingleTasks();
        else if (eventType == 9 && args != null) {
            onOpenActivity((Class) args.getSerializable("openActivity"));
        } else if (eventType == 13 && args != null) {
            requestCloseActivities((Class[]) args
                    .getSerializable("activitiesToClose"));
        }

    }


    public void requestCloseActivities(Class... classes) {
        for (Class c : classes) {
            // Compares exact runtime classes, so listing a superclass does not close its
            // subclasses.
            if (AbstractRoboActivity.this.getClass() == c)
                finish();
        }
    }

    public void onLoginDone() {
    }

    public void onCloseSingleTasks() {
    }

    public void onOpenActivity(Class activity) {
        // Only an activity that was launched first on its stack starts the requested activity, in
        // a new task. Others ignore the request.
        if (firstOnStack) {
            Intent intent = new Intent(this, activity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public void onHomeRequested() {
        finish();
    }

    protected boolean isVisible() {
        return visible;
    }

    public void onOffline() {
    }

    public void onOnline() {
    }

    public void onVersionExpired() {
        Intent intent = new Intent(AbstractRoboActivity.this, VersionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void onNoSessionOrExpired() {
        // Stops the session keeper, opens the presentation screen as first on stack with
        // CLEAR_TOP, then finishes this activity.
        if (!doesNotRequireLogin) {
            stopService(new Intent(this, TerminalSessionKeeperService.class));
            Intent intent = new Intent(this, PresentationActivity.class);
            intent.putExtra(EXTRA_FIRST_ON_ACTIVITY_STACK, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    public void onBroadcastLoading(final boolean started, final int receiverHash) {
        // The options menu is rebuilt on every loading change, before the set is updated.
        invalidateOptionsMenu();

        // Example: hashes 11 and 22 start loading and 11 finishes, leaving {22}, so the spinner
        // stays on. A repeated start from one hash is stored once, so one loaded broadcast clears
        // it.
        if (started) {
            loadingTasks.add(receiverHash);
        } else {
            loadingTasks.remove(receiverHash);
        }

        setProgressBarIndeterminateVisibility(loadingTasks.size() > 0 || started);
    }

    public void onShutDown() {
        finish();
    }

    public void onSignOut() {
        if (!(this instanceof PresentationActivity)) // to supress conflict with
                                                     // onNoSessionOrExpired on
                                                     // Login page
            finish();
    }

    @Override
    public void onTabsPressed() {
    }

    @Override
    public void onSearchPressed() {
    }

    @Override
    public void onButtonPressed() {
    }

    /**
     * Errors from the support messaging client are logged, not thrown.
     */
    private void actionSupport() {
        try {
            Intercom.client().displayMessageComposer();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

	@Override
	public void onMenuOpened() {
	}

	@Override
	public void onMenuItemSelected(MenuOption optionSelected) {
		// LOGOUT signs out without switching mode. An option not handled here does nothing.
		if (MenuOption.SETTINGS.equals(optionSelected)) {
            actionSettings();
        } else if (MenuOption.DOCS.equals(optionSelected)) {
            actionDocs();
        } else if (MenuOption.LOGOUT.equals(optionSelected)) {
            actionSignout(false);
        } else if (MenuOption.SUPPORT.equals(optionSelected)) {
            actionSupport();
        } else if (MenuOption.DEVICES.equals(optionSelected)) {
        	startActivity(new Intent(this, BrowserActivity.class));
        }
	}

}
