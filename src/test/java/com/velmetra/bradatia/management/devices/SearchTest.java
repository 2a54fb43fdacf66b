/*
 * Checks the search screen started from the device list. Typed text and tag chips filter the
 * devices, matches are marked in the names, and the device picked there is returned to the list,
 * which opens it. chip finds a tag's name view in the tags table by its text. The picked device
 * travels back as the search activity's result intent, which the test delivers to the browser
 * against the original request.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.SearchActivity;
import com.velmetra.bradatia.management.ui.controls.QueryMarkSpan;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SearchTest extends DevicesTest {

    static TextView chip(Activity search, String name) {
        // Returns null when no chip shows the name; the clickable chip is the name view's parent.
        ViewGroup table = search.findViewById(R.id.tagsTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView tagName = table.getChildAt(i).findViewById(R.id.tagNameView);
            if (tagName.getText().toString().equals(name)) {
                return tagName;
            }
        }
        return null;
    }

    @Test
    public void typedTextAndPickedTagsFindDevicesAndThePickedOneOpensFromTheList() throws Exception {
        BrowserActivity browser = openList("demo@example.com");
        browser.findViewById(R.id.searchView).performClick();
        Intent request = nextStarted(browser);
        SearchActivity search = open(SearchActivity.class, request);
        assertNotNull(chip(search, "home"));

        type(search, R.id.searchField, "pi");
        // Moves the main looper's clock on 700 ms so work posted with a delay after typing runs
        // before the rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Both names contain "pi", so both rows must appear.
        waitFor(() -> row(search, "garage-pi") != null && row(search, "old-pi") != null);
        assertEquals(View.VISIBLE, search.findViewById(R.id.resultsView).getVisibility());
        Spanned name = (Spanned) ((TextView) row(search, "garage-pi").findViewById(R.id.deviceNameView)).getText();
        QueryMarkSpan[] marks = name.getSpans(0, name.length(), QueryMarkSpan.class);
        assertEquals(1, marks.length);
        assertEquals("pi", name.subSequence(name.getSpanStart(marks[0]), name.getSpanEnd(marks[0])).toString());

        ((ViewGroup) chip(search, "lab").getParent()).performClick();
        // Picking the lab tag keeps old-pi and drops garage-pi.
        waitFor(() -> row(search, "garage-pi") == null && row(search, "old-pi") != null);
        // the keyboard's search key: an unspecified action with no key event
        ((TextView) search.findViewById(R.id.searchField)).onEditorAction(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> row(search, "old-pi") != null);

        tap(row(search, "old-pi"));
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Bound before the result is delivered, because the list starts a device's terminal only
        // once the session service is bound.
        bindSessionService();
        // The search result is handed to the browser with the request it started; the browser then
        // opens the picked device's terminal with its serial.
        shadowOf(browser).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals(OLD, nextStarted(browser).getStringExtra("deviceSerial"));
    }
}
