/*
 * Runs ping, DNS lookup and traceroute against a remote device and shows each run's output at the
 * top of a content list. The device arrives as a serialized string extra. prepareViews restores
 * the device, wires the input and buttons, and creates two ToolsPortHandler instances whose ports
 * open on background tasks. goAction sets a command on the handler for the selected tool and
 * refreshes it, and onPortHandlerUpdate builds an output view once per run from flags that
 * goAction arms. Each ping run instead gets its own PingCommandHandler and chart view, and every
 * handler is closed in onDestroy.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.core.common.SpannablePart;
import com.core.common.ViewUtils;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.threading.FastAsyncTask;
import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.diagnostics.PingCommandHandler;
import com.velmetra.bradatia.management.tools.ToolsPortHandler;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.ToolPingView;
import com.velmetra.bradatia.management.ui.controls.ToolSimpleOutputView;
import com.velmetra.bradatia.management.ui.fragment.ConnectionCreator;
import com.velmetra.bradatia.management.ui.fragment.PortHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens for connection failure, port completion and streamed port output. These callbacks may
 * arrive off the main thread, so each one that touches views posts its work through runOnUiThread.
 */
public class ToolsActivity extends AbstractRoboActivity implements ConnectionCreator.ConnectionCreatorListener,
        PortHandler.PortHandlerListener, ToolsPortHandler.ToolsPortHandlerListener {

    /**
     * Unlike the trace and DNS prefixes, this one has no trailing space, because createChartFor
     * adds the space and options itself. The other two prefixes are joined straight to the typed
     * address.
     */
    private static final String CMD_PING = "ping";
    private static final String CMD_TRACE = "traceroute ";
    private static final String CMD_DNS = "host -a ";
    public static final String EXTRA_SERIALIZED_DEVICE = "serializedDevice";

    private static final String TOOL_PING = "Ping";
    private static final String TOOL_DNS = "DNS Lookup";
    private static final String TOOL_TRACE = "Traceroute";

    private View menuBackButton;
    private TextView deviceNameView;
    private TextView selectToolButton;
    private String selectedTool;
    /**
     * The selection dialog lists the tools in this order, and openSelectionDialog maps the clicked
     * index back through this array.
     */
    private String[] tools = {TOOL_PING, TOOL_DNS, TOOL_TRACE};
    private EditText inputField;
    private View goButton;
    private View contentHolder;
    private View loadingView;
    private String serializedDevice;
    private RESTShellDevice device;
    private View updateInfoView;
    private TextView upgradeLink;
    /**
     * Only the back button sets this flag, so onFail can tell a requested exit from a lost
     * connection and skip the failure toast.
     */
    private boolean requestedExit;

    private ToolsPortHandler portHandlerDNS;
    private ToolsPortHandler portHandlerTraceroute;

    private LinearLayout contentView;
    /**
     * Holds one handler per ping run; all of them stay open until onDestroy calls
     * closePingHandlers.
     */
    private List<PingCommandHandler> pingHandlers = new ArrayList<>();
    /**
     * goAction sets this flag and the first DNS update clears it, so each lookup run creates one
     * output view.
     */
    private boolean allowCreateViewForDNS;
    /**
     * Later DNS updates write into this view. The first update of the next run replaces the
     * reference, and the older view stays in the list.
     */
    private ToolSimpleOutputView currentOutputForDNS;
    private String addressDNS;
    private String addressTrace;
    /**
     * Works the same way as the DNS flag, for traceroute runs.
     */
    private boolean allowCreateViewForTrace;
    private ToolSimpleOutputView currentOutputForTrace;
    private AlertDialog dialog;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // When the intent carries no extras, serializedDevice stays null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            serializedDevice = getIntent().getExtras().getString(EXTRA_SERIALIZED_DEVICE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // The platform requires requestFeature to run before any content view is attached.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the case where prepareViews returned early after the device failed
        // to deserialize, before either port handler was created.
        closePingHandlers();
        if (portHandlerDNS != null)
            portHandlerDNS.close();
        if (portHandlerTraceroute != null)
            portHandlerTraceroute.close();
        super.onDestroy();
    }

    private void close() {
        finish();
    }

    private void closePingHandlers() {
        if (pingHandlers == null)
            return;

        for (PingCommandHandler handler : pingHandlers) {
            handler.close();
        }
        // Clearing the list drops the closed handlers, so a second call closes nothing.
        pingHandlers.clear();
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_tools;
    }

    @Override
    protected String getGAPageName() {
        return "Tools";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_tools_page";
    }

    @Override
    protected void prepareViews() {

        device = RESTShellDevice.fromJsonString(serializedDevice, RESTShellDevice.class);

        // If deserialization fails, setup stops: a toast is shown and the activity finishes before
        // any view is bound or any handler is created.
        if (device == null) {
            DTPToastUtil.dispatch("Failed to deserialize device", DTPToastUtil.DTPToastTheme.LIGTH, this);
            close();
            return;
        }

        menuBackButton = findViewById(R.id.menuBackButton);
        deviceNameView = findViewById(R.id.deviceNameView);
        loadingView = findViewById(R.id.loadingView);
        updateInfoView = findViewById(R.id.updateInfoView);
        upgradeLink = findViewById(R.id.upgradeLink);
        contentView = findViewById(R.id.contentView);
        contentHolder = findViewById(R.id.contentHolder);
        selectToolButton = findViewById(R.id.selectToolButton);
        inputField = findViewById(R.id.inputField);
        goButton = findViewById(R.id.goButton);

        menuBackButton.setOnClickListener(v -> close());

        // The Go button starts dimmed and disabled. Its tag is still null at this point, so the
        // first validate call always animates it.
        goButton.setAlpha(0.4f);
        goButton.setEnabled(false);

        deviceNameView.setText(device.getName());

        inputField.setOnEditorActionListener((v, actionId, event) -> {
            // Fires on the keyboard Done action, or on a hardware Enter key-down, which arrives as
            // IME_NULL with a KeyEvent. Returning false lets the default editor handling continue.
            if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                goAction();
            }
            return false;
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        };
        inputField.addTextChangedListener(textWatcher);
        selectToolButton.setOnClickListener(v -> openSelectionDialog());
        goButton.setOnClickListener(v -> goAction());

        // Makes part of the upgrade message tappable. A tap opens the upgrade page in WebActivity,
        // but only if the device has the WebView feature; otherwise it shows a toast.
        ViewUtils.linkifyView(true, upgradeLink,
                new SpannablePart(Color.parseColor("#3366BB"), getString(R.string.lb_update_agent_message_2),
                        () -> {
                            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                                DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, ToolsActivity.this);
                                return;
                            }
                            Intent intent = new Intent(ToolsActivity.this, WebActivity.class);
                            intent.putExtra(WebActivity.EXTRA_URL, "http://docs.example/docs/upgrade");
                            intent.putExtra(WebActivity.EXTRA_PAGE_NAME, "Upgrade");
                            intent.putExtra(WebActivity.EXTRA_TRACKING_KEY, "time_upgrade_content");
                            startActivity(intent);

                        }
                ));


        // The upgrade notice appears only when the device carries upgrade-agent data.
        if (device.getUpgradeAgent() != null)
            updateInfoView.setVisibility(View.VISIBLE);

        // This listener replaces the one set above, so a back tap also sets requestedExit before
        // closing.
        menuBackButton.setOnClickListener(v -> {
            requestedExit = true;
            close();
        });

        // Traceroute is preselected, so Go works without opening the dialog.
        onToolSelected(TOOL_TRACE);

        loadingView.setVisibility(View.GONE);
        contentHolder.setVisibility(View.VISIBLE);

        // Both handlers stream partial output and report back to this activity. goAction replaces
        // the command given here through setCommand before every refresh.
        portHandlerDNS = new ToolsPortHandler(this, this, shellService, device, CMD_DNS);
        portHandlerDNS.setGetRealtimeOutput(true);
        portHandlerDNS.setToolsPortHandlerListener(this);

        portHandlerTraceroute = new ToolsPortHandler(this, this, shellService, device, CMD_DNS);
        portHandlerTraceroute.setGetRealtimeOutput(true);
        portHandlerTraceroute.setToolsPortHandlerListener(this);

        openPorts();
    }

    private void onToolSelected(String tool) {

        selectedTool = tool;
        selectToolButton.setText(tool);

    }

    private void openSelectionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ToolsActivity.this, R.style.AlertDialogTheme);
        builder.setTitle("Select a tool");
        builder.setItems(tools, (dialog, which) -> onToolSelected(tools[which]));
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // Each call overwrites the reference to the previous dialog.
        dialog = builder.show();

    }

    private boolean validate() {

        // Any non-empty text enables Go, including whitespace alone.
        boolean isGoButtonActive = inputField.getText().toString().length() > 0;

        // The tag holds the previous state, and the fade runs only when the state changes. Typing
        // the first character fades 0.4 to 1 over 400 ms; later characters find the tag already
        // true and skip the fade.
        if (goButton.getTag() == null || ((boolean) goButton.getTag() != isGoButtonActive)) {
            ViewUtils.applyAlphaAnimation(goButton, isGoButtonActive ? 0.4f : 1, isGoButtonActive ? 1 : 0.4f, 400);
        }

        goButton.setTag(isGoButtonActive);
        goButton.setEnabled(isGoButtonActive);

        return isGoButtonActive;

    }

    private void goAction() {

        // validate runs again here, so pressing Enter on an empty field does nothing.
        if (!validate())
            return;

        // Ping creates a new chart on every run. DNS and traceroute reuse their single handler:
        // goAction arms the view-creation flag first, then refreshes with the new command.
        if (TOOL_PING.equals(selectedTool)) {
            createChartFor(inputField.getText().toString());
        } else if (TOOL_DNS.equals(selectedTool)) {
            if (portHandlerDNS != null) {
                allowCreateViewForDNS = true;
                portHandlerDNS.setCommand(CMD_DNS + inputField.getText().toString());
                // onPortHandlerUpdate uses the saved address in the title of the view it creates.
                addressDNS = inputField.getText().toString();
                portHandlerDNS.refresh();
            }
        } else if (TOOL_TRACE.equals(selectedTool)) {
            if (portHandlerTraceroute != null) {
                allowCreateViewForTrace = true;
                portHandlerTraceroute.setCommand(CMD_TRACE + inputField.getText().toString());
                addressTrace = inputField.getText().toString();
                portHandlerTraceroute.refresh();
            }
        }

    }

    private void createChartFor(String address) {

        ToolPingView v = new ToolPingView(this);
        v.createCharts();
        v.setTitle("Pinging " + address);

        PingCommandHandler handler = new PingCommandHandler(this, device, shellService, v.getPingGraphView(), v.getPingChartHolder());
        pingHandlers.add(handler);
        handler.setErrorView(v.getErrorView());
        handler.setPingCommand(CMD_PING + " -n -W3 " + address + " \r\n");

        // The view is added first, so alignViews then moves it to the top.
        contentView.addView(v);
        alignViews();

        // Posting to the main looper delays the start until the current UI pass ends. openPort
        // then runs in a background task, off the UI thread.
        Handler start = new Handler(Looper.getMainLooper());
        start.post(() -> {
            new FastAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    handler.openPort();
                    return null;
                }
            }.execute();
        });

    }

    @Override
    public void onFail(ConnectionCreator connectionCreator) {

        // close runs before the requestedExit check, so the activity finishes on any failure. The
        // toast appears only when the user did not ask to leave.
        runOnUiThread(() -> {
            close();
            if (requestedExit)
                return;
            DTPToastUtil.dispatch(getString(R.string.failed_to_connect), DTPToastUtil.DTPToastTheme.LIGTH, ToolsActivity.this);
        });

    }

    @Override
    public void onConnected(ConnectionCreator connectionCreator) {

    }

    private void openPorts() {

        // Both ports open in parallel on separate background tasks, posted so they start after
        // prepareViews returns.
        Handler start = new Handler(Looper.getMainLooper());
        start.post(() -> {
            new FastAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    portHandlerDNS.openPort();
                    return null;
                }
            }.execute();

            new FastAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    portHandlerTraceroute.openPort();
                    return null;
                }
            }.execute();
        });

    }

    @Override
    public void onPortHandlerFinished(PortHandler portHandler) {
        // Every simple output view in the list is marked finished, including views from earlier
        // runs and from the other tool, whichever handler reported.
        runOnUiThread(() -> {
            for (int i = 0; i < contentView.getChildCount(); i++) {
                View v = contentView.getChildAt(i);
                if (v instanceof ToolSimpleOutputView) {
                    ((ToolSimpleOutputView) v).onFinished();
                }
            }
        });

    }

    @Override
    public void onPortHandlerFail(PortHandler portHandler) {

    }

    @Override
    public void onPortHandlerUpdate(PortHandler portHandler, String content) {
        // The first update after goAction creates and titles the output view; every update of the
        // run then shows the response so far. Updates from a handler without a current view are
        // dropped.
        runOnUiThread(() -> {
            // The two handlers are told apart by reference identity against their fields.
            if (portHandler == portHandlerDNS) {
                if (allowCreateViewForDNS) {
                    allowCreateViewForDNS = false;
                    currentOutputForDNS = new ToolSimpleOutputView(ToolsActivity.this);
                    currentOutputForDNS.setTitle("DNS lookup for " + addressDNS);
                    contentView.addView(currentOutputForDNS);
                    alignViews();
                }
                if (currentOutputForDNS != null) {
                    currentOutputForDNS.updateOutput(content);
                }
            } else if (portHandler == portHandlerTraceroute) {
                if (allowCreateViewForTrace) {
                    allowCreateViewForTrace = false;
                    currentOutputForTrace = new ToolSimpleOutputView(ToolsActivity.this);
                    currentOutputForTrace.setTitle("Traceroute for " + addressTrace);
                    contentView.addView(currentOutputForTrace);
                    alignViews();
                }
                if (currentOutputForTrace != null) {
                    currentOutputForTrace.updateOutput(content);
                }
            }
        });

    }

    // Moves the most recently added view to the top; only the first view has no separator.
    private void alignViews() {

        // Callers always add a view just before calling this. For example, children [A, B, C] with
        // C just added become [C, A, B]: C gets no separator, and A and B each get one.
        int lastIndex = contentView.getChildCount() - 1;
        LinkedList<View> views = new LinkedList<>();

        // Collects every child except the last, in their existing order.
        for (int i = 0; i <= lastIndex; i++) {
            if (i == lastIndex)
                continue;
            views.add(contentView.getChildAt(i));
        }
        views.addFirst(contentView.getChildAt(lastIndex));

        // All children are removed and added back in the new order. Only the two output view types
        // have their separator updated.
        contentView.removeAllViews();

        int i = 0;
        for (View v : views) {
            if (v instanceof ToolSimpleOutputView) {
                boolean hasSeparator = i == 0 ? false : true;
                ((ToolSimpleOutputView) v).setSeparatorVisible(hasSeparator);
            }
            if (v instanceof ToolPingView) {
                boolean hasSeparator = i == 0 ? false : true;
                ((ToolPingView) v).setSeparatorVisible(hasSeparator);
            }
            contentView.addView(v);
            i++;
        }

    }

}
