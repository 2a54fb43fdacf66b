/*
 * Drives LiveButtonsActivity end to end against the test devices, and unit-tests the config and
 * reply parsing of LiveButtonsCommandHandler.ButtonScheme. Screens come either from the tabs menu
 * or from a serialized device. They are recorded in SCREENS and torn down after each test, and are
 * read back through the wrapper's rows by title. Scripts' effects are checked through files under
 * HOME, which tests also write to set state or replace the config. Waits either advance the paused
 * main looper's clock (pollUntil, idleFor) or hold it still (stillUntil), so poll periods can be
 * timed exactly.
 */
package com.velmetra.bradatia.management.liveButtons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.core.network.ws.ShellRESTServiceImpl;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler.ButtonScheme;
import com.velmetra.bradatia.management.liveButtons.LiveButtonsCommandHandler.LiveButtonType;
import com.velmetra.bradatia.management.terminal.TerminalAppTest;
import com.velmetra.bradatia.management.terminal.TerminalTabsTest;
import com.velmetra.bradatia.management.terminal.common.PopupWindowOption;
import com.velmetra.bradatia.management.ui.activity.LiveButtonPromptActivity;
import com.velmetra.bradatia.management.ui.activity.LiveButtonsActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;
import com.velmetra.bradatia.management.ui.controls.LiveButtonAbstract;
import com.velmetra.bradatia.management.ui.controls.LiveButtonsLogDialog;
import com.velmetra.bradatia.management.ui.controls.NegativeSeekBar;
import com.velmetra.bradatia.management.ui.fragment.PortHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Live buttons on the stand-in devices: kitchen-pi and old-pi carry the seed's actions config
 * (stubs/backend/bradatia-home, in user bradatia's home on this machine), garage-pi none. Each
 * button runs its script there over its own shell; the scripts keep their state in state/.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveButtonsTest extends TerminalAppTest {

    private static final Path HOME = Paths.get("/home/bradatia");
    /**
     * Each title is followed by a bar, as titles() builds them, so the last one ends in '|' too.
     */
    private static final String DRAWN = "Kitchen|Lamp|Volume|Set volume|Oven|Make coffee|Robot|Drive|Position|";

    /** The screens a test opened, left after it (their buttons' shells poll until then). */
    private static final List<ActivityController<LiveButtonsActivity>> SCREENS = new ArrayList<>();

    /**
     * setup() runs create, start, resume and visible; the controller is kept so leaveTheScreens
     * can end the screen's lifecycle.
     */
    private static LiveButtonsActivity screen(Intent intent) {
        SCREENS.add(Robolectric.buildActivity(LiveButtonsActivity.class, intent).setup());
        return SCREENS.get(SCREENS.size() - 1).get();
    }

    @After
    public void leaveTheScreens() {
        for (ActivityController<LiveButtonsActivity> screen : SCREENS) {
            // Pause, stop and destroy run in that order; the port count check in the leaving test
            // shows that the buttons' shells are closed once this has run.
            screen.pause().stop().destroy();
        }
        // Cleared because one test calls this itself, and the @After run must then not end those
        // screens a second time.
        SCREENS.clear();
    }

    /** Waits for the tabs' live buttons check, then taps Live buttons in the tabs menu. */
    private static LiveButtonsActivity fromMenu(TerminalTabsActivity tabs) throws Exception {
        // The menu can only reflect whether the device has a config once the device's check is
        // done; without a config the item is missing.
        waitFor(() -> tabs.getActiveFragment().getDevice().isCustomActionsChecked());
        menuItem(tabs, PopupWindowOption.LIVE_BUTTONS).performClick();
        // The tap starts an intent rather than a screen; building it here and waiting for rows
        // gives a drawn screen.
        return drawn(screen(nextStarted(tabs)));
    }

    private static View menuItem(TerminalTabsActivity tabs, PopupWindowOption option) {
        tabs.findViewById(R.id.tabsSettings).performClick();
        // findViewWithTag returns null when no row carries the option's tag, which is how an
        // absent menu item shows.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(option);
    }

    /** Signs in and opens the device's live buttons with the device as the tabs pass it. */
    private static LiveButtonsActivity liveButtons(String serial) throws Exception {
        signIn();
        RESTShellDevice device = ShellRESTServiceImpl.getInstance(RuntimeEnvironment.getApplication())
                .getDevice(serial).getExpectedResponse();
        // Skips the device list and the terminal tabs entirely; only the serialized device reaches
        // the screen.
        return drawn(screen(
                new Intent().putExtra(LiveButtonsActivity.EXTRA_SERIALIZED_DEVICE, device.serialize())));
    }

    private static LiveButtonsActivity drawn(LiveButtonsActivity screen) throws Exception {
        // Waits for at least one row; the caller checks which rows came.
        waitFor(() -> wrapper(screen).getChildCount() > 0);
        return screen;
    }

    private static ViewGroup wrapper(Activity screen) {
        return screen.findViewById(R.id.buttonsWrapper);
    }

    /** The titles of the drawn sections and buttons, in order. */
    private static String titles(Activity screen) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < wrapper(screen).getChildCount(); i++) {
            View row = wrapper(screen).getChildAt(i);
            // Button rows carry titleView and section rows carry sectionTitle; the lookup picks
            // whichever one the row has.
            TextView title = row.findViewById(row.findViewById(R.id.titleView) != null ? R.id.titleView : R.id.sectionTitle);
            titles.append(title.getText()).append('|');
        }
        return titles.toString();
    }

    private static View button(Activity screen, String title) {
        for (int i = 0; i < wrapper(screen).getChildCount(); i++) {
            TextView titleView = wrapper(screen).getChildAt(i).findViewById(R.id.titleView);
            // contentEquals compares against any CharSequence the view holds, such as a Spannable,
            // where String.equals would fail; section rows have no titleView and are skipped.
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return wrapper(screen).getChildAt(i);
            }
        }
        // Failing here with the title names the missing button, rather than leaving a null to fail
        // later.
        throw new AssertionError("no button " + title);
    }

    private static String text(View button, int viewId) {
        return ((TextView) button.findViewById(viewId)).getText().toString();
    }

    private static boolean shown(View button, int viewId) {
        return button.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** A file in bradatia's home on the device (this machine), e.g. a script's state. */
    private static String deviceFile(String name) {
        try {
            // trim drops the newline that writeDeviceFile and echo add, so "0" compares equal.
            return new String(Files.readAllBytes(HOME.resolve(name))).trim();
        } catch (Exception e) {
            // Returns null for a missing or unreadable file, so equality checks inside waits
            // simply keep waiting.
            return null;
        }
    }

    private static void writeDeviceFile(String name, String text) throws Exception {
        // Files.write truncates an existing file, so this replaces the state or config outright.
        Files.write(HOME.resolve(name), (text + "\n").getBytes());
    }

    /** Lets the device's time pass in steps of the polls' 2 s until the condition holds. */
    private static void pollUntil(BooleanSupplier condition) throws Exception {
        waitFor(() -> {
            // Each check advances the paused main clock by 2 s, running any poll that falls due,
            // and then looks at the result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return condition.getAsBoolean();
        });
    }

    /** Waits, as a user waits for the screen to settle, until the button's shell takes commands. */
    private static void waitReady(View button) throws Exception {
        // Reaches private fields: first the button's scheme, then its PortHandler's routeSet flag,
        // which this treats as the shell being ready for commands.
        Field scheme = LiveButtonAbstract.class.getDeclaredField("scheme");
        Field routeSet = PortHandler.class.getDeclaredField("routeSet");
        scheme.setAccessible(true);
        routeSet.setAccessible(true);
        PortHandler handler = ((ButtonScheme) scheme.get(button)).getPortHandler();
        waitFor(() -> {
            try {
                return routeSet.getBoolean(handler);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so a failure to read the field
                // becomes an assertion failure.
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper with its clock standing still until the condition holds or the time is up. */
    private static boolean stillUntil(BooleanSupplier condition, long millis) throws Exception {
        // Loops until the condition holds or millis of real time pass. idle() runs only the tasks
        // due now, so delayed polls never fire, and the sleep gives the shell threads time to
        // answer.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Rechecked so a caller can assert either outcome; expecting false costs the full millis.
        return condition.getAsBoolean();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the touch lands at (1, 1) with no meta state;
        // the view's own handling decides what the action means.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void kitchenPiOffersLiveButtonsDrawnInTheOrderOfItsConfigSentInPieces() throws Exception {
        LiveButtonsActivity screen = fromMenu(openTabs(openFromDeviceList("kitchen-pi")));
        // the stand-in sends the file in 256-character pieces: two here, split in a line of Oven
        assertEquals(DRAWN, titles(screen));
    }

    @Test
    public void oldPiBelowAgent0_4_23ReadsItsConfigThroughItsShell() throws Exception {
        // The titles match kitchen-pi's exactly, so the order holds whichever way the config is
        // read.
        LiveButtonsActivity screen = fromMenu(openTabs(openFromDeviceList("old-pi")));
        assertEquals(DRAWN, titles(screen));
    }

    @Test
    public void leavingTheScreenClosesItsShellsAndTheEndOfTheSessionClosesTheScreen() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("kitchen-pi"));
        // Only the terminal's own shell is open at the start, so the count after leaving the
        // screen can show that the buttons' shells are gone.
        waitFor(() -> TerminalTabsTest.terminalPorts(KITCHEN_PI) == 1);
        LiveButtonsActivity screen = fromMenu(tabs);
        for (int i = 0; i < wrapper(screen).getChildCount(); i++) {
            if (wrapper(screen).getChildAt(i) instanceof LiveButtonAbstract) {
                // Every button must have its shell open before leaving; otherwise the count below
                // could be 1 without any shell having been closed.
                waitReady(wrapper(screen).getChildAt(i));
            }
        }
        leaveTheScreens();
        waitFor(() -> TerminalTabsTest.terminalPorts(KITCHEN_PI) == 1);

        LiveButtonsActivity again = fromMenu(tabs);
        // Closing the tab ends the session while the screen is still open.
        TerminalTabsTest.menu(tabs, PopupWindowOption.CLOSE);
        // isFinishing turns true once the screen reacts to the session's end.
        waitFor(again::isFinishing);
    }

    @Test
    public void withoutAConfigTheMenuHasNoLiveButtonsAndTheScreenOpensThePrompt() throws Exception {
        TerminalTabsActivity tabs = openTabs(openFromDeviceList("garage-pi"));
        // Built straight from garage-pi's serialized device, so the screen itself finds that the
        // config is missing.
        Activity screen = screen(new Intent().putExtra(
                LiveButtonsActivity.EXTRA_SERIALIZED_DEVICE, tabs.getActiveFragment().getDevice().serialize()));
        assertEquals(LiveButtonPromptActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The screen finishes after starting the prompt.
        assertTrue(screen.isFinishing());
        assertNull(menuItem(tabs, PopupWindowOption.LIVE_BUTTONS));
    }

    @Test
    public void onOffShowsTheLampsStateAndSwitchesItOff() throws Exception {
        View lamp = button(liveButtons(KITCHEN_PI), "Lamp");
        CompoundButton onOff = lamp.findViewById(R.id.switchView);
        // The switch turns checked once the lamp's state has been read from the device.
        waitFor(onOff::isChecked);
        lamp.findViewById(R.id.tappableContent).performClick();
        // The tap runs the script, which leaves 0 in state/lamp; the switch then follows the
        // reply.
        waitFor(() -> "0".equals(deviceFile("state/lamp")));
        assertFalse(onOff.isChecked());
    }

    @Test
    public void percentageShowsTheVolumeAndPollsIt() throws Exception {
        View volume = button(liveButtons(KITCHEN_PI), "Volume");
        // The level is shown followed by a space and a percent sign.
        waitFor(() -> "43 %".equals(text(volume, R.id.percentTextView)));
        // twice: the first change may already be read by the read that follows the first answer
        for (String level : new String[]{"57", "61"}) {
            writeDeviceFile("state/volume", level);
            // Only polls pick up the new level, and polls need the clock to move.
            pollUntil(() -> (level + " %").equals(text(volume, R.id.percentTextView)));
        }
    }

    @Test
    public void textfieldShowsTheRobotsPositionAndPollsIt() throws Exception {
        View position = button(liveButtons(KITCHEN_PI), "Position");
        // The robot's "x y" pair is shown with labels, so "2 3" appears as "x 2 y 3", the form the
        // replace below builds.
        waitFor(() -> "x 0 y 0".equals(text(position, R.id.valueView)));
        for (String at : new String[]{"2 3", "4 5"}) {
            writeDeviceFile("state/robot", at);
            pollUntil(() -> ("x " + at.replace(" ", " y ")).equals(text(position, R.id.valueView)));
        }
    }

    @Test
    public void sliderSetsTheVolumeOnRelease() throws Exception {
        View slider = button(liveButtons(KITCHEN_PI), "Set volume");
        waitFor(() -> "43".equals(text(slider, R.id.valueTextView)));
        NegativeSeekBar bar = slider.findViewById(R.id.seekBar);
        // Moves the bar without a release; the volume is set only on release.
        bar.setInScaleProgress(70);
        // Calls the bar's listener as a finger lift would, which is what sets the volume.
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The loading view hides once the set's reply is in, so the file can be checked then.
        waitFor(() -> !shown(slider, R.id.loadingView));
        assertEquals("70", deviceFile("state/volume"));
        assertEquals("70", text(slider, R.id.valueTextView));
    }

    @Test
    public void optionReadsTheOvenModeOffersTheChoiceSetsItAndReadsItAgain() throws Exception {
        View oven = button(liveButtons(KITCHEN_PI), "Oven");
        waitFor(() -> "Off".equals(text(oven, R.id.selectedOptionView)));
        oven.findViewById(R.id.tappableContent).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Off, the mode read at first, is the checked choice at position 0.
        assertEquals(0, choice.getListView().getCheckedItemPosition());
        // Picks position 2, which is Grill.
        choice.getListView().performItemClick(null, 2, 2);
        // Waits for both the dialog closing and the re-read mode, since the choice is set and then
        // read back.
        waitFor(() -> !choice.isShowing() && "Grill".equals(text(oven, R.id.selectedOptionView)));
        assertEquals("Grill", deviceFile("state/oven"));
    }

    @Test
    public void keypadDrivesTheRobotRepeatingWhileAKeyIsHeld() throws Exception {
        View drive = button(liveButtons(KITCHEN_PI), "Drive");
        // The presses are counted in state/robot, so the shell must take commands before the first
        // touch.
        waitReady(drive);
        View up = drive.findViewById(R.id.keypadTopWrapper);
        touch(up, MotionEvent.ACTION_DOWN);
        // The clock moves 1000 ms with the key held down, so the repetition runs on the main
        // looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(up, MotionEvent.ACTION_UP);
        // sent on the press and twice more, 500 ms apart
        waitFor(() -> "0 3".equals(deviceFile("state/robot")));
        // a cancelled press ends like a release, and pressing again starts one repetition: 1 + 3
        touch(up, MotionEvent.ACTION_DOWN);
        touch(up, MotionEvent.ACTION_CANCEL);
        touch(up, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(up, MotionEvent.ACTION_UP);
        View right = drive.findViewById(R.id.keypadRight);
        touch(right, MotionEvent.ACTION_DOWN);
        touch(right, MotionEvent.ACTION_UP);
        // Up adds 3 + 1 + 3 = 7 and the one tap right makes x 1, so the file reads "1 7".
        waitFor(() -> "1 7".equals(deviceFile("state/robot")));
    }

    @Test
    public void actionMakesCoffeeShowingItsLogAndTheResult() throws Exception {
        View coffee = button(liveButtons(KITCHEN_PI), "Make coffee");
        waitReady(coffee);
        coffee.findViewById(R.id.tappableContent).performClick();
        // The success image shows after the script's final reply.
        waitFor(() -> shown(coffee, R.id.resultImageSuccess));
        assertEquals("1", deviceFile("state/coffee"));
        // The tap opened the log dialog, and it is still the latest dialog.
        Dialog log = ShadowDialog.getLatestDialog();
        assertTrue(log instanceof LiveButtonsLogDialog);
        // Each log line is followed by a blank line, and both end in CRLF.
        assertEquals("Grinding beans\r\n\r\nBrewing\r\n\r\n", ((TextView) log.findViewById(R.id.contentTextView)).getText().toString());
        assertEquals(View.VISIBLE, log.findViewById(R.id.resultImageSuccess).getVisibility());
    }

    @Test
    public void aPollPeriodKeepsItsFraction() throws Exception {
        // Starts the counter at 0; the script below adds one per run and answers with the new
        // count.
        writeDeviceFile("state/ticks", "0");
        writeDeviceFile("actions/tick.sh", "n=$(($(cat state/ticks) + 1)); echo $n > state/ticks; echo \"[[[ReturnOK:$n]]]\"");
        // Replaces the whole config with one polled textfield, so this is the only button.
        writeDeviceFile("bradatia.actions.conf", "[textfield : Ticks]\nget:actions/tick.sh\npoll:1.5\n");
        View ticks = button(liveButtons(KITCHEN_PI), "Ticks");
        // the first read and the one that starts the polls; then 1.2 s, and 1.5 s, on the clock
        assertTrue(stillUntil(() -> "2".equals(text(ticks, R.id.valueView)), 15000));
        // 1.2 s have now passed since the last read; a period cut down to 1 s would already have
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // Two real seconds with the clock held still show that no read was due.
        assertFalse(stillUntil(() -> "3".equals(text(ticks, R.id.valueView)), 2000));
        // This brings the total to 1.5 s; a period rounded up to 2 s would still be waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(stillUntil(() -> "3".equals(text(ticks, R.id.valueView)), 15000));
    }

    @Test
    public void anOfflineDeviceShowsTheLoadingError() throws Exception {
        signIn();
        RESTShellDevice device = ShellRESTServiceImpl.getInstance(RuntimeEnvironment.getApplication())
                .getDevice("00000000feed0002").getExpectedResponse();
        Activity screen = screen(new Intent().putExtra(LiveButtonsActivity.EXTRA_SERIALIZED_DEVICE, device.serialize()));
        // The error sits outside the buttons, so it is looked up from the window's decor view.
        View window = screen.getWindow().getDecorView();
        waitFor(() -> shown(window, R.id.errorView));
        assertEquals(screen.getString(R.string.lb_error_loading), text(window, R.id.errorView));
    }

    @Test
    public void errorsAreShownAsWorded() throws Exception {
        // Five buttons, each made to fail one way: a script that does not exist, a path with a
        // redirect, a script that prints nothing, and options containing brackets or double
        // quotes.
        writeDeviceFile("bradatia.actions.conf", "[action : Missing]\ndo:actions/missing.sh\n"
                + "[action : Wrong chars]\ndo:actions/coffee.sh > out\n[action : Silent]\ndo:/dev/null\n"
                + "[option : Door]\nget:actions/oven.sh get\noptions:Open,Half(way)\n"
                + "[option : Pizza]\nget:actions/oven.sh get\noptions:10\" thin,12\" deep\n");
        Activity screen = liveButtons(KITCHEN_PI);
        for (String[] error : new String[][]{
                {"Missing", "The script was not found where the button points."},
                {"Wrong chars", "The script path has characters that are not allowed."},
                {"Door", "This option has characters that are not allowed."},
                {"Pizza", "This option has characters that are not allowed."},
                {"Silent", "The device did not answer in time."}}) {
            View button = button(screen, error[0]);
            // Each button's shell must be ready, so that the error comes from running it.
            waitReady(button);
            button.findViewById(R.id.tappableContent).performClick();
            if (error[0].equals("Silent")) {
                // The clock moves 10 s so that the wait for an answer can run out.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            }
            waitFor(() -> error[1].equals(text(button, R.id.errorView)));
        }
        // The Door and Pizza taps were rejected before any choice dialog was offered.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static ButtonScheme scheme(String... lines) {
        // Only the serial is set; parsing needs no more of the device.
        RESTShellDevice device = RESTShellDevice.fromJsonString("{\"serial\": \"" + KITCHEN_PI + "\"}", RESTShellDevice.class);
        // ButtonScheme is an inner class, so it is created through a handler instance.
        return new LiveButtonsCommandHandler(RuntimeEnvironment.getApplication(), device).new ButtonScheme(Arrays.asList(lines));
    }

    @Test
    public void aHeaderGivesTypeAndTitleAndOnlyExactKeyLinesCount() {
        // Spaces around the header's type and title, and after a key's colon, are dropped; "get :"
        // with a space before the colon is not a key.
        ButtonScheme slider = scheme("[ slider:Dim ]", "set:dim.sh set", "min:-10", "max:10", "get :dim.sh", "poll: 2.5");
        assertEquals(LiveButtonType.SLIDER, slider.getType());
        assertEquals("Dim", slider.getTitle());
        assertEquals("dim.sh set", slider.getPwdSet());
        assertEquals(Integer.valueOf(-10), slider.getMin());
        assertEquals(Integer.valueOf(10), slider.getMax());
        assertNull(slider.getPwdGet());
        assertEquals(Double.valueOf(2.5), slider.getPoll());

        // Option values are split on commas and trimmed.
        ButtonScheme option = scheme("[option : Oven]", "options:Off, Bake ,Grill", "min: 5", "set:a:b");
        assertEquals(Arrays.asList("Off", "Bake", "Grill"), option.getOptions());
        // "min: 5" gives no min on an option, and "set:a:b", a value with a second colon, is not
        // taken.
        assertNull(option.getMin());
        assertNull(option.getPwdSet());
        // Without a poll line the period is 3 s.
        assertEquals(Double.valueOf(3), option.getPoll());

        // A section takes no key lines.
        assertNull(scheme("[section : Lights]", "get:a.sh").getPwdGet());
        assertEquals(LiveButtonType.UNKNOWN, scheme("[radio : Tuner]").getType());
        // An unknown type parses as UNKNOWN and renders no view.
        assertNull(scheme("[radio : Tuner]").render(RuntimeEnvironment.getApplication()));
        // A header without a colon has no title.
        assertNull(scheme("[lamp]").getTitle());
    }

    private static ButtonScheme.ButtonResponse reply(String text, LiveButtonType type) {
        ButtonScheme.ButtonResponse response = scheme("[action : A]").new ButtonResponse();
        // Returns null when peelResponse rejects the text, so tests assert a rejection with
        // assertNull.
        return response.peelResponse(text, type) ? response : null;
    }

    @Test
    public void repliesAreReadFromTheirBrackets() {
        // Surrounding spaces and the carriage return are stripped, and a percentage's value is
        // read as a number.
        ButtonScheme.ButtonResponse ok = reply(" [[[ReturnOK: 42.5 ]]]\r", LiveButtonType.PERCENT);
        assertTrue(ok.isSuccess);
        assertEquals(Double.valueOf(42.5), ok.value);
        // A slider needs a number, so text is rejected.
        assertNull(reply("[[[ReturnOK:high]]]", LiveButtonType.SLIDER));
        assertEquals("Bake", reply("[[[ReturnOK:Bake]]]", LiveButtonType.OPTION).message);
        // An action's OK carries no message, unlike an option's.
        assertNull(reply("[[[ReturnOK:Bake]]]", LiveButtonType.ACTION).message);

        ButtonScheme.ButtonResponse error = reply("[[[ReturnError:Door stuck]]]", LiveButtonType.ON_OFF);
        assertFalse(error.isSuccess);
        assertEquals("Door stuck", error.message);
        ButtonScheme.ButtonResponse log = reply("[[[LogMessage:Brewing]]]", LiveButtonType.ACTION);
        assertTrue(log.isLog);
        assertEquals("Brewing", log.message);

        // A second colon in the value is rejected, so "12:30" cannot be a textfield reply.
        assertNull(reply("[[[ReturnOK:12:30]]]", LiveButtonType.TEXTFIELD));
        // Text outside the triple brackets is not a reply.
        assertNull(reply("ReturnOK:1", LiveButtonType.ON_OFF));
        ButtonScheme.ButtonResponse other = reply("[[[Done]]]", LiveButtonType.ACTION);
        // An unknown tag in brackets is accepted, but it is neither a success nor a log.
        assertFalse(other.isSuccess || other.isLog);
    }
}
