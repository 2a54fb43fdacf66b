/*
 * Starts the installer's SSH connector against the local board and issues two commands right away,
 * then checks that each one's exit code and output are kept apart by command id. Responses are
 * appended per id with merge, so chunks of one command join in arrival order. An error records -1,
 * and an error with no command is stored under key 0, so any failure makes the exact map
 * comparison fail.
 */
package com.velmetra.bradatia.management.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmetra.bradatia.management.discovery.utils.HostBean;
import com.velmetra.bradatia.management.installer.Connector;
import com.velmetra.bradatia.management.installer.ConnectorCallbacks;
import com.velmetra.bradatia.management.installer.ConnectorCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The installer's SSH connector on the board of stubs/lan/start-board.sh, one SSH test a class. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest extends LanTest {

    @Test
    public void commandsIssuedWhileConnectingEachRunAndReadTheirOwnOutput() throws Exception {
        // Concurrent maps because the callbacks may arrive off the test thread.
        Map<Integer, String> output = new ConcurrentHashMap<>();
        Map<Integer, Integer> exits = new ConcurrentHashMap<>();
        HostBean board = new HostBean();
        board.ipAddress = "127.0.0.1";
        Connector connector = new Connector(new ConnectorCallbacks() {
            public void onCommandResponse(ConnectorCommand c, String s) { output.merge(c.getId(), s, String::concat); }
            public void onCommandError(ConnectorCommand c, Exception e) { exits.put(c == null ? 0 : c.getId(), -1); }
            public void onCommandExtOutput(ConnectorCommand c, String s) { }
            public void onCommandExit(ConnectorCommand c, int exitCode) { exits.put(c.getId(), exitCode); }
        }, board, "board", "lan-board-42", "lan-board-42");
        connector.start();
        // Both commands are issued right after start, while the connector is still connecting, and
        // both must still run.
        connector.issueCommand(ConnectorCommand.OS_CHECK);
        connector.issueCommand(ConnectorCommand.UNAME);
        // Waits for two entries, exits or errors, before closing.
        until(() -> exits.size() == 2);
        connector.close();
        assertEquals(Map.of(ConnectorCommand.ID_OS_CHECK, 0, ConnectorCommand.ID_UNAME, 0), exits);
        assertTrue(output.get(ConnectorCommand.ID_OS_CHECK).contains("NAME="));
        // uname output must carry none of the NAME= text of the OS check, showing the two outputs
        // did not mix.
        assertTrue(output.get(ConnectorCommand.ID_UNAME).startsWith("Linux ") && !output.get(ConnectorCommand.ID_UNAME).contains("NAME="));
    }
}
