package com.velmetra.bradatia.management.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;

import com.core.storage.shared.FontSize;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.terminal.ui.TermView;
import com.velmetra.bradatia.management.ui.activity.SettingsActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import jackpal.androidterm.emulatorview.handlers.TermSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The aux key bar, the long-press menu, the size and the font of a terminal on kitchen-pi. */
@RunWith(RobolectricTestRunner.class)
public class TerminalKeysTest extends TerminalAppTest {

    private static void tapKeys(TerminalTabsActivity tabs, int... ids) {
        for (int id : ids) {
            tabs.getFragments().get(0).getView().findViewById(id).performClick();
        }
    }

    private static void typeText(TerminalTabsActivity tabs, String text) {
        tabs.getFragments().get(0).getEmulator().onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private static void touch(TermView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Long-presses the terminal and picks the menu's item at index. */
    private static void longPressMenu(TerminalTabsActivity tabs, int index) {
        TermView view = tabs.getFragments().get(0).getEmulator();
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    private static String clipboard() {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void theAuxKeysSendTheirSequences() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        typeLine(tabs, "cat -A");
        // the keys go to cat, not to the shell's line editor, once the shell has taken the line
        waitForDrawn(tabs, () -> transcript(tabs).endsWith("$ cat -A\n"));
        tapKeys(tabs, R.id.keyEsc, R.id.keyTab, R.id.keyLeft, R.id.keyRight, R.id.keyUp, R.id.keyDown,
                R.id.keyHome, R.id.keyEnd, R.id.keyPgUp, R.id.keyPgdn, R.id.keySlash, R.id.keyHyphen, R.id.keyPole,
                R.id.keySpecial, R.id.keyF1, R.id.keyF2, R.id.keyF3, R.id.keyF4, R.id.keyF5, R.id.keyF6,
                R.id.keyF7, R.id.keyF8, R.id.keyF9, R.id.keyF10, R.id.keyF11, R.id.keyF12);
        typeLine(tabs, "");
        // cat -A shows what the device received: ^[ for Esc, ^I for Tab, $ at the line's end
        waitForDrawn(tabs, () -> transcript(tabs).contains("\n^[^I^[OD^[OC^[OA^[OB^[OH^[OF^[[5~^[[6~/-|"
                + "^[OP^[OQ^[OR^[OS^[[15~^[[17~^[[18~^[[19~^[[20~^[[21~^[[23~^[[24~$\n"));
    }

    @Test
    public void ctrlModeInterruptsARunningCommandAndHelperKeysTypeWithoutEnter() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        typeLine(tabs, "sleep 100");
        waitForDrawn(tabs, () -> transcript(tabs).endsWith("$ sleep 100\n"));
        tapKeys(tabs, R.id.keyCtrl);
        typeText(tabs, "c");
        waitForDrawn(tabs, () -> transcript(tabs).matches("(?s).*\\$ sleep 100\n\\^C\n\\S+\\$ $"));

        tapKeys(tabs, R.id.keyCd);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewWithTag("cd /").performClick();
        waitForDrawn(tabs, () -> transcript(tabs).endsWith("$ cd /"));
        typeLine(tabs, "");
        waitForDrawn(tabs, () -> transcript(tabs).endsWith(":/$ "));
    }

    @Test
    public void theLongPressMenuCopiesAllSelectsAndPastes() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        typeLine(tabs, "echo $((6*7))x");
        waitForDrawn(tabs, () -> transcript(tabs).matches("(?s).*\n42x\n\\S+\\$ $"));
        longPressMenu(tabs, 0);
        assertEquals(transcript(tabs).trim(), clipboard());

        // Select text, then a drag over the row that shows 42x (drawn before the user sees it)
        waitForDrawn(tabs, () -> true);
        longPressMenu(tabs, 1);
        TermView view = tabs.getFragments().get(0).getEmulator();
        int row = Arrays.asList(transcript(tabs).split("\n")).indexOf("42x");
        float y = (row + 0.5f) * view.getHeight() / view.getVisibleRows();
        float cell = (float) view.getWidth() / view.getVisibleColumns();
        touch(view, MotionEvent.ACTION_DOWN, 0, y);
        touch(view, MotionEvent.ACTION_MOVE, cell, y);
        touch(view, MotionEvent.ACTION_UP, 2.5f * cell, y);
        assertEquals("42x", clipboard());

        typeText(tabs, "echo ");
        longPressMenu(tabs, 2);
        typeLine(tabs, "");
        waitForDrawn(tabs, () -> transcript(tabs).contains("$ echo 42x\n42x\n"));
    }

    @Test
    public void aSizeChangeReachesTheDevice() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        TermView view = tabs.getFragments().get(0).getEmulator();
        int columns = view.getVisibleColumns();
        // the device turns: Android tells the activity and resizes its window
        RuntimeEnvironment.setQualifiers("+land");
        tabs.onConfigurationChanged(tabs.getResources().getConfiguration());
        ((ShadowViewRootImpl) Shadow.extract(tabs.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
        shadowOf(Looper.getMainLooper()).idle();

        typeLine(tabs, "stty size");
        waitForDrawn(tabs, () -> transcript(tabs).contains("\n" + view.getVisibleRows() + " " + view.getVisibleColumns() + "\n"));
        assertNotEquals(columns, view.getVisibleColumns());
    }

    @Test
    public void theFontSizeChosenInSettingsIsTheTerminalsTextSize() throws Exception {
        Intent tabsIntent = openFromDeviceList("kitchen-pi");
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        ((SeekBar) settings.findViewById(R.id.sliderView)).setProgress(FontSize.LARGE.getSizeValue());
        settings.findViewById(R.id.menuSaveButton).performClick();

        // Android connects the service once, after the activity started: its tab comes after onStart
        ActivityController<TerminalTabsActivity> controller = Robolectric.buildActivity(TerminalTabsActivity.class, tabsIntent).create();
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), TerminalSessionKeeperService.class));
        TerminalTabsActivity tabs = controller.start().postCreate(null).resume().visible().get();
        waitForDrawn(tabs, () -> transcript(tabs).endsWith("$ "));

        TermView view = tabs.getFragments().get(0).getEmulator();
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        assertEquals(FontSize.LARGE.getSizePixels(), shadowOf(canvas).getDrawnTextEvent(0).paint.getTextSize(), 0);
    }

    @Test
    public void theTranscriptAppliesLineControlsAndSkipsEscapeSequences() {
        TermSession session = new TermSession();
        for (String output : new String[] {"abc\b \bd\r\n", "\u001b[1;32mgreen\u001b[0m\tx",
                "\u001b]0;title\u0007\rGR\n\u001b[", "2Jend"}) {
            session.onInput(output.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("abd\nGReen   x\nend", session.getTranscriptText());
    }
}
