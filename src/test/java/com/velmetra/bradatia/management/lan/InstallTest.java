/*
 * Runs the agent install from the host details screen against the local SSH board, through a wrong
 * and then an incomplete login to a finished install, and then checks that the backend lists the
 * new device and the browser screen shows it. boardDetails signs in, sets the loopback network and
 * opens the details with a serialized host that has port 22 open. dialog polls until the newest
 * showing dialog matches a predicate and then lets its show listener run; credentials fills the
 * login dialog and confirms it. shows walks the view tree for an exact text match.
 */
package com.velmetra.bradatia.management.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.discovery.utils.HostBean;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.HostDetailsActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Agent install over SSH on the board of stubs/lan/start-board.sh (login board / lan-board-42;
 * pi / raspberry does not exist there), from a signed-in start, as the discovery hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends LanTest {

    /**
     * The installer's current step pulses without end, and Robolectric runs a view's animation
     * even once its window is gone: frames are drawn only as the waits let the clock run on.
     */
    @Before
    public void framesOnlyAsTimePasses() {
        ShadowChoreographer.setPaused(true);
    }

    private static SharedPrefsStorage prefs() {
        return SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
    }

    private static HostDetailsActivity boardDetails() throws Exception {
        signIn("plain@example.com");
        phoneOnLoopbackWifi(30);
        HostBean board = new HostBean();
        board.ipAddress = "127.0.0.1";
        board.hostname = "localhost";
        // Port 22 is SSH's port; the host is handed over as discovery would list it.
        board.portsOpen.add(22);
        return open(HostDetailsActivity.class, new Intent().putExtra(HostDetailsActivity.EXTRA_HOST, board.serialize()));
    }

    private static Dialog dialog(Predicate<Dialog> which) throws Exception {
        Dialog[] shown = new Dialog[1];
        // The assignment inside the condition keeps the matched dialog in shown[0], since a lambda
        // cannot assign a local variable.
        until(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing() && which.test(shown[0]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // its show listener
        return shown[0];
    }

    /** Waits for the credentials dialog and types the login into it. */
    private static AlertDialog credentials(String user, String password, boolean sameRootPassword) throws Exception {
        // The credentials dialog is recognised by its username field.
        AlertDialog dialog = (AlertDialog) dialog(d -> d.findViewById(R.id.usernameView) != null);
        ((TextView) dialog.findViewById(R.id.usernameView)).setText(user);
        ((TextView) dialog.findViewById(R.id.passwordView)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(sameRootPassword);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Only whole text counts, not substrings.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // The loop condition checks ViewGroup on each pass, so a leaf view skips the loop without
        // a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anInstallAsksForTheLoginUntilItIsRightAndEndsWithTheNewDeviceListed() throws Exception {
        HostDetailsActivity details = boardDetails();
        details.findViewById(R.id.installButton).performClick();
        // pi / raspberry is refused first: the login is asked for; a wrong one shows the error and asks again
        AlertDialog wrong = credentials("board", "wrong", true);
        // The error dialog is any other AlertDialog, found by excluding the one just confirmed.
        AlertDialog error = (AlertDialog) dialog(d -> d instanceof AlertDialog && d != wrong);
        // The message keeps the raw CRLF ahead of the auth failure text.
        assertTrue(text(error, android.R.id.message).startsWith("There was an error installing: \r\nAuth"));
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Without "same password" the root password is required: the dialog stays
        AlertDialog again = credentials("board", "lan-board-42", false);
        // again is a new dialog instance, not the first one reused.
        assertTrue(again != wrong && again.isShowing());
        ((CheckBox) again.findViewById(R.id.checkbox)).setChecked(true);
        // Ticking the box and confirming the same dialog lets the install go ahead.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The install dialog is the one holding installControl.
        Dialog install = dialog(d -> d.findViewById(R.id.installControl) != null);
        // Confirming has already started BrowserActivity with the reload flag and finished the
        // details screen, while the install dialog keeps showing.
        Intent next = started(details);
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(BrowserActivity.EXTRA_RELOAD, false));
        assertTrue(details.isFinishing());

        assertEquals(" Registering the device with your account", text(install, R.id.titleView));
        // Three step rows sit in the scroll area while registration is the current step.
        assertEquals(3, ((ViewGroup) install.findViewById(R.id.stepsScrollContent)).getChildCount());
        Button detailsButton = install.findViewById(R.id.detailsButton);
        // The details button toggles the script output; after one click it reads Hide details.
        detailsButton.performClick();
        assertEquals("Hide details", detailsButton.getText().toString());
        assertEquals(View.VISIBLE, install.findViewById(R.id.scriptOutputScroll).getVisibility());
        assertTrue(text(install, R.id.scriptOutput).contains("The agent is installed"));
        // The install token file must not be left in the board user's home after the install.
        assertFalse(new File("/home/board", prefs().getRESTShellUser().getInstallToken()).exists());

        // Asks the backend directly for the account's devices with the auth token and takes the
        // first device's name.
        HttpURLConnection devices = (HttpURLConnection) new URL(backendUrl() + "devices/").openConnection();
        devices.setRequestProperty("Authorization", "Token " + prefs().getAuthToken());
        String name = new JSONObject(new String(devices.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("devices").getJSONObject(0).getString("name");
        BrowserActivity browser = open(BrowserActivity.class, next);
        // The browser, opened with the same intent, must show that name somewhere in its views.
        until(() -> shows(browser.getWindow().getDecorView(), name));
    }
}
