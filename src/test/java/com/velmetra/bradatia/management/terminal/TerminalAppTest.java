/*
 * Shared start for the terminal tests. openFromDeviceList signs in, binds the session service,
 * taps a device card and returns the started tabs intent, and openTabs builds the phone tabs
 * activity from it and waits for a settled shell. The built controllers stay in static fields so
 * later steps reach the same activities. waitForDrawn draws the shown terminals on every check,
 * and transcript and typeLine work on the first tab only.
 */
package com.velmetra.bradatia.management.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.terminal.ui.TermFragment;
import com.velmetra.bradatia.management.terminal.ui.TermView;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that open terminal tabs on the stand-in devices (the seed's demo user),
 * doing the host's part: binding the session service and drawing the shown terminal views.
 */
public abstract class TerminalAppTest extends AppTest {

    /**
     * The serial the tests use for kitchen-pi.
     */
    protected static final String KITCHEN_PI = "00000000a1b2c3d4";

    /** The controllers of the last device list and tabs activity built, for the host's later parts. */
    protected static ActivityController<BrowserActivity> browserController;
    protected static ActivityController<TerminalTabsActivity> tabsController;

    /**
     * Checks only the rows the list has laid out, and returns the card inside the row, which is
     * the view that takes the tap; returns null until a row with the name is bound.
     */
    protected static View deviceCard(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.deviceNameView)).getText().toString())) {
                return row.findViewById(R.id.contentCardView);
            }
        }
        return null;
    }

    /** Signs in, taps the device's card in the device list and returns the tabs intent it starts. */
    protected static Intent openFromDeviceList(String name) throws Exception {
        // Binds first, before any activity is built.
        bindSessionService();
        // The intent from signIn starts the device list, and setup runs it through to visible.
        browserController = Robolectric.buildActivity(BrowserActivity.class, signIn()).setup();
        BrowserActivity browser = browserController.get();
        RecyclerView list = browser.findViewById(R.id.deviceRecyclerView);
        // The card is waited for because the list may not have bound it yet.
        waitFor(() -> deviceCard(list, name) != null);
        deviceCard(list, name).performClick();
        return nextStarted(browser);
    }

    /**
     * A shell that has run the app's opening commands (its last "clear") and shows its prompt: a
     * tab left hidden takes its next output only once it is shown again.
     */
    protected static final String SETTLED = "(?s).*\\$ clear\n\\S+@\\S+:\\S*\\$ $";

    /** Starts the phone's tabs activity on the intent and waits for the shell's prompt. */
    protected static TerminalTabsActivity openTabs(Intent tabsIntent) throws Exception {
        // Android calls a connection back once however often it was bound (here in onCreate and
        // onResume); Robolectric calls back per bind, so the service connects before the resume.
        tabsController = Robolectric.buildActivity(TerminalTabsActivity.class, tabsIntent).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the rest of the lifecycle up to window focus, as a real launch would.
        TerminalTabsActivity tabs =
                tabsController.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
        waitForDrawn(tabs, () -> transcript(tabs).matches(SETTLED));
        return tabs;
    }

    /**
     * As waitFor, with the display's part: Android draws a shown view after it changed, and the
     * shell connection takes the next output only once the terminal view has drawn the last.
     */
    protected static void waitForDrawn(TerminalTabsActivity tabs, BooleanSupplier condition)
            throws InterruptedException {
        waitFor(() -> {
            for (TermFragment term : tabs.getFragments()) {
                TermView view = term.getEmulator();
                if (view != null && view.isShown()) {
                    // Drawing into an off-screen bitmap of the view's size counts as the frame.
                    view.draw(new Canvas(
                            Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            return condition.getAsBoolean();
        });
    }

    protected static String transcript(TerminalTabsActivity tabs) {
        // Reads the first tab only, and gives an empty string while there is no tab or session
        // yet, so matching SETTLED just fails.
        return tabs.getFragments().isEmpty() || tabs.getFragments().get(0).getCurrentTermSession() == null
                ? "" : tabs.getFragments().get(0).getCurrentTermSession().getTranscriptText();
    }

    /** Types the line into the first tab's view as the keyboard does, then Enter. */
    protected static void typeLine(TerminalTabsActivity tabs, String line) {
        TermView view = tabs.getFragments().get(0).getEmulator();
        // Commits the text as an input method does, placing the cursor after it.
        view.onCreateInputConnection(new EditorInfo()).commitText(line, 1);
        // Only the key down is sent for Enter.
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
}
