/*
 * Base fragment for diagnostic screens that sends shell commands to a device and pulls each
 * command's output out of a shared text buffer. sendCommand posts a REQUEST_SEND ShellCommand
 * through the given handler, while extractCommand scans the output buffer for the echoed command
 * followed by the finish marker. readArguments and requestReload do nothing here.
 */
package com.velmetra.bradatia.management.ui.fragment;

import android.os.Bundle;
import android.util.Log;

import com.bradatia.shell.core.DeviceConnection;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.bradatia.shell.core.SingleSocketShellHandler;
import com.velmetra.bradatia.management.ui.AbstractRestorableRoboFragment;
import com.velmetra.bradatia.management.ui.activity.DeviceDiagnosticActivity;

public class AbstractDiagnosticFragment extends AbstractRestorableRoboFragment {

    protected StringBuilder output = new StringBuilder();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void readArguments(Bundle args) {

    }

    public void requestReload(boolean forRestore) {

    }

    protected void sendCommand(String command, SingleSocketShellHandler handler, DeviceConnection conn) {
        // Commands are dropped, not queued, while the fragment has no activity.
        if (!isActivityThere()) {
            return;
        }

        handler.sendMessage(new ShellCommand(conn, M2MCode.REQUEST_SEND, command));
    }

    // Returns the text between the echoed command and the finish marker, then clears the buffer.
    protected synchronized String extractCommand(String command) {
        // An empty buffer returns null at once, before any logging or searching.
        if (output.length() <= 0) {
            return null;
        }

        Log.e("", "extracting command " + command);

        String rawOutput = output.toString();
        String startMarker = command;
        String finishMarker = DeviceDiagnosticActivity.MARKER_FINISH;

        int startIndex = rawOutput.indexOf(startMarker);
        // The finish marker is looked for after the echo, so one left from earlier output is passed.
        int finishInidex = rawOutput.indexOf(finishMarker, startIndex + startMarker.length());

        // Either marker missing means the output is incomplete; the buffer is kept so a later call
        // can find it once more text arrives.
        if (startIndex < 0 || finishInidex < 0) {
            return null;
        }

        String outRaw = rawOutput.substring(startIndex + startMarker.length(), finishInidex);

        // The text after the last carriage return is dropped, e.g. buffer "ls\r\nfoo\r\n" then the
        // finish marker gives outRaw "\r\nfoo\r\n", endVal 5, substring "\r\nfoo", trimmed to
        // "foo".
        int endVal = outRaw.lastIndexOf("\r");

        if (endVal < 0) {
            return null;
        }

        String realOutput = outRaw.substring(0, endVal);
        String result = realOutput.trim();
        // The buffer is cleared only on success, so output from a command that returned null stays
        // available.
        output = new StringBuilder();
        return result;
    }

}
