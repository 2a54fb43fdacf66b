/*
 * Runs a shell command on a device connection and reports the result to a listener. The command is
 * first checked against a list of banned characters. The first response on the connection's port
 * triggers a change to the home directory, and the next one marks the route as set. After that,
 * responses build up in the inherited output buffer. Text wrapped in triple square brackets is
 * reported as the new path, and a "no such file" line directly after the echoed command is
 * reported as a wrong path. A 10-second timeout posted on the main looper reports onTimeout unless
 * a result arrives first.
 */
package com.velmetra.bradatia.management.liveButtons;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.core.network.ws.ShellRESTService;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.bradatia.shell.core.M2MCode;
import com.bradatia.shell.core.ShellCommand;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.ui.fragment.PortHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveButtonsPortHandler extends PortHandler{

    /**
     * When false, bracketed results are cleared from output without being reported. When true, the
     * response that marks the route as set also calls refresh().
     */
    private boolean catchFromTheBegginning;

    /**
     * Set on the first matching response, so the home-directory change is sent once before any
     * output is collected.
     */
    private boolean pwdSet;

    /**
     * Cleared by deactivateTimeout, so a timeout callback that is already dispatched does nothing.
     */
    boolean timeoutActive;

    /**
     * If the command contains any of these substrings, refresh() reports onInvalidCharacterInPath
     * and does not run it.
     */
    private String[] bannedChars = {"?", "%", "#", ";", "@", "\\", "$", "^", "<", ">", "{", "}", ":", "(", ")", "*", "&", "|", "'"};

    private LiveButtonsPortHandlerListener lbListener;

    /**
     * Posted 10000 ms after each valid refresh(); reports onTimeout only while timeoutActive is
     * still true.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!timeoutActive) {
                return;
            }
            if (lbListener != null) {
                lbListener.onTimeout(LiveButtonsPortHandler.this);
            }
        }
    };
    /**
     * Uses the main looper, so onTimeout is delivered on the UI thread.
     */
    private Handler viewHandler = new Handler(Looper.getMainLooper());

    public LiveButtonsPortHandler(LiveButtonsPortHandlerListener listener, Context context, ShellRESTService service, RESTShellDevice device, String command) {
        // Passes null as the base listener; results are delivered only through lbListener.
        super(null, context, service, device, command);
        lbListener = listener;
    }

    public interface LiveButtonsPortHandlerListener {
        void onPortHandlerUpdate(LiveButtonsPortHandler handler, String newPath);

        void onPortHandlerFail(LiveButtonsPortHandler handler);

        void onInvalidCharacterInPath(LiveButtonsPortHandler handler);

        void onTimeout(LiveButtonsPortHandler handler);

        void onWrongPath(LiveButtonsPortHandler handler);
    }

    @Override
    public void refresh() {
        boolean isValid = true;
        // A null command counts as valid. For example, "cd /tmp" passes, while "ls;rm" fails on
        // ";".
        if(command != null) {
            for (String c : bannedChars) {
                if (command.contains(c)) {
                    isValid = false;
                    break;
                }
            }
        }
        if (!isValid) {
            if (lbListener != null) {
                lbListener.onInvalidCharacterInPath(LiveButtonsPortHandler.this);
            }
        } else {
            super.refresh();
            timeoutActive = true;
            viewHandler.postDelayed(timeoutRunnable, 10000);
        }
    }

    private void deactivateTimeout() {
        timeoutActive = false;
        viewHandler.removeCallbacks(timeoutRunnable);
    }

    public void setStartCatching(boolean c) {
        catchFromTheBegginning = c;
    }

    @Override
    public void onRouteSet(Long port, String response) {
        // Ignores responses from other ports and any response that arrives while no connection is
        // set.
        if (currentDeviceConnection == null || !port.equals(currentDeviceConnection.getConnectionPort())) {
            return;
        }
        if (!pwdSet) {
            pwdSet = true;
            // first response: switch the shell to the bradatia home directory
            shellHandler.sendMessage(new ShellCommand(currentDeviceConnection, M2MCode.REQUEST_SEND, "cd ~bradatia\r\n"));
            return;
        }
        // Responses build up across calls, so a bracketed result split over several chunks is
        // matched once it is complete.
        output.append(response);
        if (!routeSet) {
            routeSet = true;
            if (catchFromTheBegginning) {
                refresh();
            }
        } else {
            // result is expected wrapped in [[[ ... ]]]
            Pattern p = Pattern.compile("(\\[\\[\\[.+\\]\\]\\])");
            // The greedy .+ without DOTALL spans from the first [[[ to the last ]]] on one line.
            // For example, "x [[[/a]]] y" gives "[[[/a]]]", with the brackets kept.
            Matcher m = p.matcher(output.toString());
            boolean isFine = false;
            while (m.find()) {
                waitingForEndSign = false;
                String currentPath = m.group(0);
                // The matcher scans a String snapshot, so clearing output does not stop find()
                // from reaching later matches in that snapshot.
                clearOutput();
                // Without catching, the result is dropped and the timeout stays posted.
                if (!catchFromTheBegginning) {
                    return;
                }
                if (lbListener != null && !Strings.isNullOrEmpty(currentPath)) {
                    // The timeout is cancelled before the listener runs, so a match and a timeout
                    // are not both reported.
                    deactivateTimeout();
                    lbListener.onPortHandlerUpdate(LiveButtonsPortHandler.this, currentPath);
                } else if (lbListener != null) {
                    deactivateTimeout();
                    lbListener.onPortHandlerFail(LiveButtonsPortHandler.this);
                    timeoutActive = false;
                }
                isFine = true;
            }
            // Checked only when no bracketed result was found and the echoed command appears in
            // the output.
            if(!isFine && output.toString().toLowerCase().contains("no such file") && output.toString().contains(command)) {
                int i = 0;
                String[] parts = output.toString().split("\n");
                // -2 until the command line is seen, so no line before it counts
                int idx = -2;
                // a "no such file" line right after the command line means a wrong path, told once
                for(String part : parts) {
                    // idx equals i-1 when the previous line held the command. For example, for
                    // lines ["cd /x", "no such file"], idx becomes 0 at i=0, and i=1 then reports
                    // onWrongPath.
                    if(idx == i-1 && part.toLowerCase().contains("no such file")) {
                        if (lbListener != null) {
                            deactivateTimeout();
                            lbListener.onWrongPath(LiveButtonsPortHandler.this);
                            // Output is cleared only when a listener is set.
                            clearOutput();
                        }
                        break;
                    } else if(part.contains(command)) {
                        idx = i;
                    }
                    i++;
                }

            }
        }
    }}
