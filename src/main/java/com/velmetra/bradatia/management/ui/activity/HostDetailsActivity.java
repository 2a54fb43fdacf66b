/*
 * Shows one discovered host, parsed from a JSON "host" extra, and runs a remote install onto it
 * through a Connector. The first install press connects with null credentials (the default
 * attempt); a failure of that attempt, or a second press, opens a credentials dialog.
 * onCommandExit then drives a fixed chain: an OS check, a download of the installer whose URL
 * comes from the stored user's install command, running it with python while its output is parsed
 * into steps shown in a dialog, and removing the file, after which the browser screen opens with a
 * reload flag. A Wi-Fi receiver, registered only while the screen is resumed, hides the install
 * button and tears the connection down when Wi-Fi is lost.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.blurbehind.BlurBehind;
import com.core.common.ViewUtils;
import com.core.common.validation.RequiredValidator;
import com.core.common.validation.Validator;
import com.core.network.ws.restMessages.RESTShellUser;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.discovery.WifiStateReceiver;
import com.velmetra.bradatia.management.discovery.utils.HostBean;
import com.velmetra.bradatia.management.installer.Connector;
import com.velmetra.bradatia.management.installer.ConnectorCallbacks;
import com.velmetra.bradatia.management.installer.ConnectorCommand;
import com.velmetra.bradatia.management.installer.InstallationOutputParser;
import com.velmetra.bradatia.management.installer.InstallationStep;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.InstallerStepsControl;
import com.velmetra.bradatia.management.ui.controls.ShellMenuDetails;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostDetailsActivity extends AbstractRoboActivity
        implements ConnectorCallbacks, ShellMenuDetails.ShellMenuDetialsListener,
        WifiStateReceiver.WifiStateReceiverCallbacks {

    private static final String PAGE_NAME = "HostDetails";

    public static final String EXTRA_HOST = "host";
    public static final int REQUEST_INSTALL = 3;

    /**
     * Parsed in prepareViews from serializedHost, which onCreate reads before super.onCreate.
     */
    private HostBean host;
    private String serializedHost;

    private Validator requiredValidator = new RequiredValidator();

    /**
     * At most one Connector is live: connectToHost closes any previous one, and finish and Wi-Fi
     * loss close it and clear the field, so late callbacks that null-check it issue nothing.
     */
    private Connector connector;
    private Dialog installDialog;
    private ProgressDialog connectionProgress;
    private InstallerStepsControl stepsControl;

    private ScrollView installScroll;

    /**
     * One parser serves all script output; it gathers chunks until it returns a step and is then
     * reset.
     */
    private InstallationOutputParser outputParser = new InstallationOutputParser();

    private TextView deviceIpView;
    private TextView deviceMacView;

    private Button installButton;

    private View noNetworkView;

    private boolean detailsVisible;

    private WifiStateReceiver receiver;
    private SmoothProgressBar installationProgress;

    // Extracts the installer URL from the install command
    String PATTERN = "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)";

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            serializedHost = getIntent().getExtras().getString(EXTRA_HOST);
        }

        super.onCreate(savedInstanceState);

        // Created after super.onCreate; it is registered in onResume and unregistered in onPause.
        receiver = new WifiStateReceiver(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Registering here and unregistering in onPause keeps the calls paired; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void prepareViews() {
        host = HostBean.fromJsonString(serializedHost, HostBean.class);

        // Tapping outside the content card closes the screen.
        findViewById(R.id.root).setOnClickListener(view -> finish());
        // The empty listener makes the card consume its own taps, so they do not reach the root
        // and close the screen.
        findViewById(R.id.contentWrapperParent).setOnClickListener(v -> {});

        deviceMacView = findViewById(R.id.deviceMacView);
        deviceIpView = findViewById(R.id.deviceIpView);
        installButton = findViewById(R.id.installButton);
        noNetworkView = findViewById(R.id.noNetworkView);
        ((ShellMenuDetails) findViewById(R.id.shellMenu)).setListener(this);

        deviceMacView.setText("MAC: " + host.hardwareAddress);
        deviceIpView.setText("IP: " + host.ipAddress);

        installButton.setOnClickListener(view -> {
            // A first press marks the host as trying defaults and connects with null credentials.
            // While the flag stays set, later presses open the dialog; only a submitted dialog or
            // a Wi-Fi loss clears the flag.
            if (!host.isTryingDefaultCredentials()) {
                host.setTryingDefaultCredentials(true);
                connectToHost(host, null, null,null);
            } else {
                displayCredentialsDialog(host);
            }
        });

        BlurBehind.getInstance().setBackground(this);
        ViewUtils.applyFadeAnimation(true, findViewById(R.id.contentWrapper), 300);
    }

    private void displayCredentialsDialog(HostBean host) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.dtp_connection_access));

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.alert_credentials, null);

        final EditText usernameEdit = dialogView.findViewById(R.id.usernameView);
        final EditText passwordEdit = dialogView.findViewById(R.id.passwordView);
        final EditText rootPasswordEdit = dialogView.findViewById(R.id.rootPasswordView);
        final CheckBox checkBox = dialogView.findViewById(R.id.checkbox);

        // When checked, the root field is disabled and the login password is sent as the root
        // password below.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> rootPasswordEdit.setEnabled(!isChecked));

        builder.setView(dialogView);
        // The positive listener is attached in onShowListener instead of here, so the dialog stays
        // open when validation fails; a builder listener would dismiss it on every click.
        builder.setPositiveButton(getString(R.string.dtp_connect_btn), null);
        builder.setNegativeButton(getString(R.string.dtp_cancel_btn), (dialog1, id) -> dialog1.cancel());

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialog1 -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (requiredValidator.validate(usernameEdit, passwordEdit)) {

                    // The root password is required only when the checkbox is unchecked.
                    if (!checkBox.isChecked() && !requiredValidator.validate(rootPasswordEdit)) {
                        return;
                    }

                    String username = usernameEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    String root = checkBox.isChecked() ? password : rootPasswordEdit.getText().toString();

                    dialog.cancel();

                    // With the flag cleared, an error on this attempt shows the error dialog
                    // instead of reopening the credentials dialog directly.
                    host.setTryingDefaultCredentials(false);
                    connectToHost(host, username, password, root);
                }
            });
        });

        dialog.show();
    }

    private void dismissConnectionProgressDialog() {
        // Posts to the UI thread, so connector callbacks running elsewhere can call it; nothing is
        // dismissed once the activity is finishing.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }

            if (connectionProgress != null && connectionProgress.isShowing()) {
                connectionProgress.dismiss();
            }
        });
    }

    private void connectToHost(HostBean host, String username, String password, String root) {
        // Any earlier connection is closed first, so each attempt runs on a fresh connector with
        // the new credentials.
        if (connector != null) {
            connector.close();
        }

        connector = new Connector(this, host, username, password, root);
        connector.start();

        // OS_CHECK starts the command chain that onCommandExit continues.
        connector.issueCommand(ConnectorCommand.OS_CHECK);

        // The dialog stays up until the download finishes, or until an error or a Wi-Fi loss
        // dismisses it.
        connectionProgress = ViewUtils.showInderetminateProgressDialog(this, getString(R.string.dtp_connecting),
                ContextCompat.getColor(this, R.color.text_usual_color), false);
    }

    @Override
    public void onCommandResponse(ConnectorCommand command, String response) {
        // Only script output is parsed; responses to the other commands are ignored.
        if (command.getId() == ConnectorCommand.ID_EXECUTE_SCRIPT) {
            InstallationStep step = outputParser.consumeOutput(response);

            if (step != null) {
                // After a step is recognised the parser starts over for the next one; a null
                // result is still passed to the control below.
                outputParser.reset();
            }

            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }

                // stepsControl is assigned when the install dialog is built after the download,
                // before the script that produces this output is issued.
                stepsControl.setInstallerStep(step);
            });
        }
    }

    @Override
    public void onCommandExtOutput(ConnectorCommand command, String response) {
        Log.e("", response);
    }

    @Override
    public void onCommandError(ConnectorCommand command, Exception exception) {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }

            dismissConnectionProgressDialog();

            // installationProgress exists only once installDialog has been built, hence the null
            // check.
            if (installDialog != null && !isFinishing()) {
                installationProgress.setVisibility(View.INVISIBLE);
            }

            // While defaults are being tried, an error leads straight to the credentials dialog;
            // after user-entered credentials, the message is shown instead.
            if (host.isTryingDefaultCredentials()) {
                if (connector != null) {
                    displayCredentialsDialog(connector.getHost());
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("There was an error installing: \r\n" + exception.getMessage());
                // A refused login (no command ran yet) asks for the credentials again
                builder.setNegativeButton("OK", command == null ? (d, w) -> displayCredentialsDialog(host) : null);
                builder.show();
            }
        });
    }

    @Override
    public void onCommandExit(final ConnectorCommand command, final int response) {
        runOnUiThread(() -> {
            // The stored user supplies both the install command, from which the URL is taken, and
            // the install token used as the downloaded file's name.
            RESTShellUser user = prefs.getRESTShellUser();
            String installUrl = null;

            Pattern pattern = Pattern.compile(PATTERN);
            Matcher m = pattern.matcher(user.getInstallCommand());

            // group(0) is the whole match, so when the URL is not at the start of the command it
            // begins with the character matched by the leading (?:^|[\W]); with no match
            // installUrl stays null.
            if(m.find() && m.groupCount() >= 1) {
                installUrl = m.group(0);
            }

            // The exit code in response is not read, so any exit of a step moves the chain to the
            // next one.
            if (command.getId() == ConnectorCommand.ID_OS_CHECK) {
                ConnectorCommand wget = ConnectorCommand.WGET_SCRIPT;
                // Downloads the installer quietly into a file named by the install token.
                wget.setCommand("curl -s " + installUrl + " -o "+ user.getInstallToken(), true);

                if (connector != null) {
                    connector.issueCommand(wget);
                }
            } else if (command.getId() == ConnectorCommand.ID_WGET_SCRIPT) {
                // Download done: the connecting dialog gives way to a non-cancelable install
                // dialog that shows the parsed steps.
                dismissConnectionProgressDialog();

                ConnectorCommand exec = ConnectorCommand.EXECUTE_SCRIPT;

                exec.setCommand("python " + user.getInstallToken(), true);

                installDialog = new Dialog(this);
                installDialog.setCancelable(false);
                installDialog.setContentView(R.layout.alert_install);
                installDialog.setTitle(getString(R.string.dtp_installation_title));
                stepsControl = installDialog.findViewById(R.id.installControl);
                installScroll = installDialog.findViewById(R.id.scroll);
                installationProgress = installDialog.findViewById(R.id.installationProgress);

                // Checked before show, since showing a dialog for a finishing activity can fail;
                // in that case the script is not issued.
                if (isFinishing()) {
                    return;
                }

                installDialog.show();

                if (connector != null) {
                    connector.issueCommand(exec);
                }

                installationProgress.setVisibility(View.VISIBLE);
            } else if (command.getId() == ConnectorCommand.ID_EXECUTE_SCRIPT) {
                // Installation finished: a conversion event carrying this page's name is tracked
                // before cleanup.
                Bundle params = new Bundle();
                params.putString( "page", getGAPageName() );
                params.putString( "event_type", "android_agent_installed" );

                FirebaseHandler.getInstance(this).trackConversion("unlock_achievement", params);

                ConnectorCommand cleanup = ConnectorCommand.CLEANUP;
                // Removes the downloaded installer file.
                cleanup.setCommand("rm " + user.getInstallToken(), true);

                if (connector != null) {
                    connector.issueCommand(cleanup);
                }
            } else if (command.getId() == ConnectorCommand.ID_CLEANUP) {
                // Final step: the connection closes, the log scrolls to its end, RESULT_OK is set
                // for the caller, and the browser screen opens with reload set before this screen
                // finishes.
                if (connector != null) {
                    connector.close();
                }

                installationProgress.setVisibility(View.INVISIBLE);

                // Posted so the scroll runs after the final output has been laid out.
                installScroll.post(() -> installScroll.fullScroll(ScrollView.FOCUS_DOWN));

                setResult(RESULT_OK);

                Intent intent = new Intent(HostDetailsActivity.this, BrowserActivity.class);
                intent.putExtra("reload", true);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Closing here covers every exit, including the root tap and menu back; clearing the field
        // makes later callbacks skip issuing commands.
        if (connector != null) {
            connector.close();
            connector = null;
        }

        super.finish();
    }

    @Override
    public void menuOnBackPressed() {
        finish();
    }

    @Override
    public void onWiFiEnabled(boolean enabled) {
        noNetworkView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        installButton.setVisibility(enabled ? View.VISIBLE : View.GONE);

        if (!enabled) {
            // Reset so the next install press tries defaults again once Wi-Fi returns.
            host.setTryingDefaultCredentials(false);
            dismissConnectionProgressDialog();

            // The dialog and connector teardown run on the UI thread, like the other
            // connection-related UI work.
            runOnUiThread(() -> {
                if (installDialog != null && !isFinishing()) {
                    installDialog.dismiss();
                }

                if (connector != null) {
                    connector.close();
                    connector = null;
                }
            });
        }
    }

    @Override
    public void onNetworkEnabled(boolean enabled) {}

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_host_details;
    }

    @Override
    protected String getGAPageName() {
        return PAGE_NAME;
    }

    @Override
    protected String getTackingPageKey() {
        return "time_host_details_page";
    }

    @Override
    public void cancelTasks() {}
}
