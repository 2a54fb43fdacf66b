package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.bradatia.shell.core.messages.DimensionMessage;
import com.core.network.ws.ShellRESTService;
import com.core.network.ws.ShellRESTServiceImpl;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.terminal.ui.TermView;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.LoginPasswordActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Terminal jobs on kitchen-pi, whose shell the stand-in backend runs on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest extends AppTest {

    private static final String SERIAL = "00000000a1b2c3d4";

    /** Signs in as demo@example.com at the password step; returns the device list's intent. */
    private static Intent signIn() throws Exception {
        LoginPasswordActivity passwordStep = open(LoginPasswordActivity.class,
                new Intent().putExtra(LoginPasswordActivity.EXTRA_EMAIL, "demo@example.com"));
        type(passwordStep, R.id.usernameView, "secret123");
        passwordStep.findViewById(R.id.nextButton).performClick();
        return nextStarted(passwordStep);
    }

    private static View deviceCard(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.deviceNameView)).getText().toString())) {
                return row.findViewById(R.id.contentCardView);
            }
        }
        return null;
    }

    /**
     * As waitFor, with the display's part: Android draws a shown view after it changed, and the
     * shell connection takes the next output only once the terminal view has drawn the last.
     */
    private static void waitForDrawn(TerminalTabsActivity tabs, BooleanSupplier condition)
            throws InterruptedException {
        waitFor(() -> {
            for (TermFragment term : tabs.getFragments()) {
                TermView view = term.getEmulator();
                if (view != null && view.isShown()) {
                    view.draw(new Canvas(
                            Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            return condition.getAsBoolean();
        });
    }

    private static String transcript(TerminalTabsActivity tabs) {
        return tabs.getFragments().isEmpty() || tabs.getFragments().get(0).getCurrentTermSession() == null
                ? "" : tabs.getFragments().get(0).getCurrentTermSession().getTranscriptText();
    }

    @Test
    public void aTerminalOpenedFromTheDeviceListRunsWhatIsTyped() throws Exception {
        // The host's part of binding: the session service as Android creates it.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, TerminalSessionKeeperService.class),
                Robolectric.buildService(TerminalSessionKeeperService.class).create().get().onBind(null));
        BrowserActivity browser = open(BrowserActivity.class, signIn());
        RecyclerView list = browser.findViewById(R.id.deviceRecyclerView);
        waitFor(() -> deviceCard(list, "kitchen-pi") != null);
        deviceCard(list, "kitchen-pi").performClick();
        Intent tabsIntent = nextStarted(browser);
        assertEquals(SERIAL, tabsIntent.getStringExtra(TerminalTabsActivity.EXTRA_DEVICE_SERIAL));

        // Android calls a connection back once however often it was bound (here in onCreate and
        // onResume); Robolectric calls back per bind, so the service connects before the resume.
        ActivityController<TerminalTabsActivity> controller =
                Robolectric.buildActivity(TerminalTabsActivity.class, tabsIntent).create();
        shadowOf(Looper.getMainLooper()).idle();
        TerminalTabsActivity tabs =
                controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        waitForDrawn(tabs, () -> transcript(tabs).matches("(?s).*\\S+@\\S+:\\S*\\$ $"));

        TermView view = tabs.getFragments().get(0).getEmulator();
        view.onCreateInputConnection(new EditorInfo()).commitText("echo hello", 1);
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForDrawn(tabs, () -> Arrays.asList(transcript(tabs).split("\n")).contains("hello"));
        assertTrue(transcript(tabs).contains("$ echo hello\nhello\n"));
    }

    /** What the relay says, from ShellHandler's listener callbacks. */
    private static class Heard implements ShellHandler.ShellHandlerListener {
        volatile String identity;
        volatile String opened;
        volatile boolean disconnected;
        final StringBuffer output = new StringBuffer();

        @Override
        public void onIdentityRetrieved(String id) {
            identity = id;
        }

        @Override
        public void onPortOpened(String port) {
            opened = port;
        }

        @Override
        public void onRouteSet(Long port, String message) {
            output.append(message);
        }

        @Override
        public void onDisconnected(int error, String reason) {
            disconnected = true;
        }

        @Override
        public void onControl(Long port, String message) {
        }

        @Override
        public void onTextMessage(String message) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    private static JSONObject backendState() throws Exception {
        byte[] state = new URL(backendUrl() + "_state").openStream().readAllBytes();
        return new JSONObject(new String(state, StandardCharsets.UTF_8));
    }

    /** The ports open on the relay, over all identities. */
    private static int openPorts() throws Exception {
        JSONObject channels = backendState().getJSONObject("channels");
        int count = 0;
        for (Iterator<String> identities = channels.keys(); identities.hasNext(); ) {
            count += channels.getJSONArray(identities.next()).length();
        }
        return count;
    }

    @Test
    public void theShellHandlerJoinsOpensAPortTalksAnswersPingsAndCloses() throws Exception {
        signIn();
        Context app = RuntimeEnvironment.getApplication();
        ShellHandler handler = new ShellHandler(app, SERIAL, null);
        Heard heard = new Heard();
        handler.addListener(heard);
        handler.startGetDeviceIdentifier();
        waitFor(() -> heard.identity != null);

        Long port = ShellRESTServiceImpl.getInstance(app).callPorts(
                backendUrl() + "devices/" + SERIAL + "/ports/", heard.identity,
                ShellRESTService.M2MServiceType.TERMINAL).getExpectedResponse().getPort();
        waitFor(() -> port.toString().equals(heard.opened) && heard.output.toString().endsWith("$ "));
        DeviceConnection connection = new DeviceConnection(heard.identity, port);
        handler.sendMessage(new ShellCommand(connection, M2MCode.REQUEST_SEND_CONTROL,
                new DimensionMessage(100, 30).serialize()));
        handler.sendMessage(new ShellCommand(connection, M2MCode.REQUEST_SEND, "echo $((6*7)); stty size\n"));
        waitFor(() -> heard.output.toString().contains("\n42\r\n30 100\r\n"));
        // the relay pinged on join and the connector answered
        assertFalse(backendState().getJSONArray("connections").getJSONObject(0).isNull("last_pong"));

        assertEquals(1, openPorts());
        handler.close(connection);
        waitFor(() -> heard.disconnected);
        assertEquals(0, openPorts());
    }
}
