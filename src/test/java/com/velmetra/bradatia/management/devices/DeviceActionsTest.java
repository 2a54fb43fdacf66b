/*
 * Drives the rename, reboot and delete actions from a row's long-press menu and checks the outcome
 * both on screen and in the backend's state. fromMenu opens the alert activity that the menu
 * starts. The test then types and taps in it, and returnResult hands the alert's result back to
 * the browser, which is what lets the list refresh after a rename or delete. Reboot needs no
 * result: its test watches the backend until the device is online again under a new session. Input
 * that is empty or is not the confirmation word leaves the alert open and the backend unchanged.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.DeleteAlert;
import com.velmetra.bradatia.management.ui.activity.RebootAlert;
import com.velmetra.bradatia.management.ui.activity.RenameAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DeviceActionsTest extends DevicesTest {

    /** Long-presses the device's row, picks the entry of the context menu and opens the alert. */
    static <T extends Activity> T fromMenu(BrowserActivity browser, String name, int entry, Class<T> alert) throws Exception {
        row(browser, name).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(entry).performClick();
        // The entry's click both dismisses the menu and starts the alert; the dismissal is checked
        // before the started intent is read.
        assertFalse(menu.isShowing());
        Intent intent = nextStarted(browser);
        assertEquals(alert.getName(), intent.getComponent().getClassName());
        return open(alert, intent);
    }

    /** Hands the alert's result back to the list, as Android does when the alert closes. */
    static void returnResult(BrowserActivity browser, Activity alert) throws Exception {
        // The alert's result code and intent are final only once it has called finish, so they are
        // read after that.
        waitFor(alert::isFinishing);
        // The browser started the alert for a result, and receiveResult has to be given that same
        // request intent, so it is taken from the shadow's started-for-result queue rather than
        // rebuilt.
        Intent request = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(request, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
    }

    @Test
    public void renameSendsTheNewNameAndTheListShowsIt() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        RenameAlert rename = fromMenu(browser, "kitchen-pi", R.id.menuRename, RenameAlert.class);
        type(rename, R.id.inputView, "kitchen-display");
        // The rename alert's confirm button carries the id buttonDelete, the same id the delete
        // alert uses.
        tap(rename.findViewById(R.id.buttonDelete));
        returnResult(browser, rename);
        // Rows are looked up by their shown name, so this row appears only after the list has
        // reloaded with the new name.
        waitFor(() -> row(browser, "kitchen-display") != null);
        assertEquals("kitchen-display", backendDevice(KITCHEN).getString("name"));
    }

    @Test
    public void rebootPostsToTheRebootUrlAndTheDeviceComesBack() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        // The session before the reboot; it is compared later to tell a fresh connection from the
        // old one that is still reported online.
        String session = backendDevice(GARAGE).getString("session");
        RebootAlert reboot = fromMenu(browser, "garage-pi", R.id.menuReboot, RebootAlert.class);
        tap(reboot.findViewById(R.id.buttonReboot));
        waitFor(reboot::isFinishing);
        // Back online after going offline: the device has a new session.
        waitFor(() -> backendDevice(GARAGE).optBoolean("online") && !session.equals(backendDevice(GARAGE).optString("session")));
    }

    @Test
    public void deleteTakesTheTypedWordAndTheRowIsGone() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        DeleteAlert delete = fromMenu(browser, "old-pi", R.id.menuDelete, DeleteAlert.class);
        type(delete, R.id.inputView, "delete");
        tap(delete.findViewById(R.id.buttonDelete));
        returnResult(browser, delete);
        waitFor(() -> row(browser, "old-pi") == null);
        assertNull(backendDevice(OLD));
    }

    @Test
    public void emptyOrWrongInputIsRefused() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        DeleteAlert delete = fromMenu(browser, "old-pi", R.id.menuDelete, DeleteAlert.class);
        // The empty string and a near miss of the word must both give the same warning, and the
        // alert stays on screen between tries, so one alert serves both.
        for (String input : new String[] {"", "delet"}) {
            type(delete, R.id.inputView, input);
            tap(delete.findViewById(R.id.buttonDelete));
            assertEquals(delete.getString(R.string.term_delete_confirmation_warning), error(delete));
        }
        // The delete alert is finished by hand because no result goes back to the list.
        delete.finish();

        RenameAlert rename = fromMenu(browser, "kitchen-pi", R.id.menuRename, RenameAlert.class);
        type(rename, R.id.inputView, "");
        tap(rename.findViewById(R.id.buttonDelete));
        // Unlike the delete warning, the rename error is waited for before its text is read.
        waitFor(() -> rename.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals(rename.getString(R.string.term_rename_error), error(rename));
        assertFalse(rename.isFinishing());
        // Neither refused action reached the backend: the old device still exists and the kitchen
        // device keeps its name.
        assertNotNull(backendDevice(OLD));
        assertEquals("kitchen-pi", backendDevice(KITCHEN).getString("name"));
    }

    /**
     * Text of the alert's error view; callers compare it with string resources, not literals.
     */
    static String error(Activity alert) {
        return ((TextView) alert.findViewById(R.id.errorView)).getText().toString();
    }
}
