/*
 * Base class for tests of screens opened from the terminal tabs menu, built on TerminalAppTest.
 * fromMenu clicks the tabs settings button and takes the most recent popup window from the
 * application's Robolectric shadow. It then clicks the menu child tagged with the wanted option
 * and returns the intent that started next. waitForClock polls like waitFor but moves the main
 * looper's clock a second per round, and run reads a local command's output. openPorts sums the
 * relay's open channels across all identities from state().
 */
package com.velmetra.bradatia.management.diagnostics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.TerminalAppTest;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests of the screens that the terminal tabs menu opens for the tab's device. */
public abstract class DeviceMenuAppTest extends TerminalAppTest {

    /** Taps the tabs menu, then its item for the option; returns the intent that starts. */
    protected static Intent fromMenu(TerminalTabsActivity tabs, PopupWindowOption option) throws Exception {
        tabs.findViewById(R.id.tabsSettings).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Tags are compared by reference, so the child must be tagged with this same option
            // object; if none matches, nothing is clicked.
            if (menu.getChildAt(i).getTag() == option) {
                menu.getChildAt(i).performClick();
            }
        }
        return nextStarted(tabs);
    }

    /** As waitFor, moving the main looper's clock a second on each round (the app's delayed posts). */
    protected static void waitForClock(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll advances the looper's clock by one second, so a post delayed by N seconds
            // runs after about N rounds, whatever the real time taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** Runs a command on this machine, the stand-in device, and returns what it prints. */
    protected static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        // Standard output is read to its end before waitFor, so the process cannot stall on a full
        // pipe; stderr is not read and the exit code is ignored.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    /** The ports open on the relay, over all identities. */
    protected static int openPorts() {
        try {
            // "channels" maps each identity to an array of its ports; for example
            // {"a":[1,2],"b":[3]} counts 3.
            JSONObject channels = state().getJSONObject("channels");
            int count = 0;
            for (Iterator<String> identities = channels.keys(); identities.hasNext(); ) {
                count += channels.getJSONArray(identities.next()).length();
            }
            return count;
        } catch (Exception e) {
            // Any failure, such as a missing key, becomes an unchecked AssertionError, so
            // openPorts can be called inside waitFor's BooleanSupplier.
            throw new AssertionError(e);
        }
    }
}
