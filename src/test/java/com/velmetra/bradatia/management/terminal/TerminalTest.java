package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.ShellHandler;
import com.bradatia.shell.core.messages.DimensionMessage;
import com.core.network.ws.ShellRESTService;
import com.core.network.ws.ShellRESTServiceImpl;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Terminal jobs on kitchen-pi, whose shell the stand-in backend runs on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest extends TerminalAppTest {

    @Test
    public void aTerminalOpenedFromTheDeviceListRunsWhatIsTyped() throws Exception {
        // The device list must hand the tabs activity kitchen-pi's serial, KITCHEN_PI, as its
        // device extra.
        Intent tabsIntent = openFromDeviceList("kitchen-pi");
        assertEquals(KITCHEN_PI, tabsIntent.getStringExtra(TerminalTabsActivity.EXTRA_DEVICE_SERIAL));
        TerminalTabsActivity tabs = openTabs(tabsIntent);

        typeLine(tabs, "echo hello");
        // Waits for a line that is exactly "hello"; the echoed command line "$ echo hello" also
        // contains the word, so a plain contains check could pass too early.
        waitForDrawn(tabs, () -> Arrays.asList(transcript(tabs).split("\n")).contains("hello"));
        // Then requires the command and its output as consecutive transcript lines.
        assertTrue(transcript(tabs).contains("$ echo hello\nhello\n"));
    }

    /** What the relay says, from ShellHandler's listener callbacks. */
    private static class Heard implements ShellHandler.ShellHandlerListener {
        /**
         * The fields are volatile so values the callbacks write can be seen by the waitFor lambdas
         * that poll them.
         */
        volatile String identity;
        volatile String opened;
        volatile boolean disconnected;
        /**
         * Collects every onRouteSet message in arrival order; the test matches prompts and command
         * output against this text.
         */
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

    /** The ports open on the relay, over all identities. */
    private static int openPorts() throws Exception {
        // "channels" maps each relay identity to an array of its open ports, so the count is the
        // sum of the array lengths; for example, {"a":[5],"b":[]} gives 1.
        JSONObject channels = state().getJSONObject("channels");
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
        ShellHandler handler = new ShellHandler(app, KITCHEN_PI, null);
        Heard heard = new Heard();
        handler.addListener(heard);
        // Joining the relay yields the identity through onIdentityRetrieved, and the port request
        // below needs it.
        handler.startGetDeviceIdentifier();
        waitFor(() -> heard.identity != null);

        Long port = ShellRESTServiceImpl.getInstance(app).callPorts(
                backendUrl() + "devices/" + KITCHEN_PI + "/ports/", heard.identity,
                ShellRESTService.M2MServiceType.TERMINAL).getExpectedResponse().getPort();
        // Waits both for the opened port to be this one and for output ending in the "$ " prompt,
        // so no input is sent before the shell is ready.
        waitFor(() -> port.toString().equals(heard.opened) && heard.output.toString().endsWith("$ "));
        DeviceConnection connection = new DeviceConnection(heard.identity, port);
        // A control message sets the terminal to 100 columns by 30 rows; "stty size" prints rows
        // then columns, so "30 100" in the output shows the size reached the shell.
        handler.sendMessage(new ShellCommand(connection, M2MCode.REQUEST_SEND_CONTROL,
                new DimensionMessage(100, 30).serialize()));
        handler.sendMessage(new ShellCommand(connection, M2MCode.REQUEST_SEND, "echo $((6*7)); stty size\n"));
        // 6*7 evaluates to 42; the shell's terminal ends lines with \r\n.
        waitFor(() -> heard.output.toString().contains("\n42\r\n30 100\r\n"));
        // the relay pinged on join and the connector answered
        assertFalse(state().getJSONArray("connections").getJSONObject(0).isNull("last_pong"));

        // Exactly this test's one port is open before close, and none after the disconnect
        // callback.
        assertEquals(1, openPorts());
        handler.close(connection);
        waitFor(() -> heard.disconnected);
        assertEquals(0, openPorts());
    }
}
