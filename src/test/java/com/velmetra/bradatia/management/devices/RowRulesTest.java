/*
 * Checks the rows the adapter is built from, with no running backend. It covers how
 * makeBundlesWithLimits orders devices within the plan, a single marker row and the devices over
 * the plan, and how the adapter marks the typed query in a name and hides a missing description.
 * device builds a RESTShellDevice from JSON that carries only a serial and a name.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;

import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.ui.adapter.RESTShellDeviceBundle;
import com.velmetra.bradatia.management.ui.adapter.RestDeviceRecyclerAdapter;
import com.velmetra.bradatia.management.ui.controls.QueryMarkSpan;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RowRulesTest extends AppTest {

    /** A device as the backend sends it; one sent without a description has none. */
    static RESTShellDevice device(String name) {
        // The same string serves as serial and name, and no description key is sent.
        return (RESTShellDevice) RESTShellDevice.fromJsonString("{\"serial\": \"" + name + "\", \"name\": \"" + name + "\"}",
                RESTShellDevice.class);
    }

    @Test
    public void devicesOverThePlanComeAfterOneMarkerRowAndAreUnavailable() {
        RESTShellDevice a = device("a"), b = device("b"), c = device("c");
        // Two devices within the plan and one over it, with query "pi".
        List<RESTShellDeviceBundle> rows = RESTShellDeviceBundle.makeBundlesWithLimits(List.of(a, b), List.of(c),
                new RESTShellUser(), "pi");
        // Two available rows, one marker row with no device, then the over-plan device: four rows
        // in all.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).getDevice() == a && rows.get(0).isAvailable() && "pi".equals(rows.get(0).getQuery()));
        assertTrue(rows.get(1).getDevice() == b && rows.get(1).isAvailable());
        assertTrue(rows.get(2).isOversubscribed());
        assertNull(rows.get(2).getDevice());
        assertTrue(rows.get(3).getDevice() == c && !rows.get(3).isAvailable() && !rows.get(3).isOversubscribed());

        // With nothing over the plan no marker row is added, and a null query is accepted.
        rows = RESTShellDeviceBundle.makeBundlesWithLimits(List.of(a), List.of(), new RESTShellUser(), null);
        assertEquals(1, rows.size());
        assertFalse(rows.get(0).isOversubscribed());
    }

    @Test
    public void theTypedTextIsMarkedAsTypedAndADeviceWithoutDescriptionIsListed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RestDeviceRecyclerAdapter adapter = new RestDeviceRecyclerAdapter(activity, SharedPrefsStorage.getInstance(activity));
        // "." and "(" each occur once in "kitchen.pi(2)". A single mark covering exactly that
        // character shows the query is matched as plain text: as a regular expression, "." would
        // mark "k" and "(" would not compile.
        for (String query : new String[] {".", "("}) {
            adapter.setItems(RESTShellDeviceBundle.makeBundlesWithLimits(List.of(device("kitchen.pi(2)")), List.of(),
                    new RESTShellUser(), query));
            RestDeviceRecyclerAdapter.ViewHolder row = (RestDeviceRecyclerAdapter.ViewHolder)
                    adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(row, 0);
            Spanned name = (Spanned) row.deviceNameView.getText();
            QueryMarkSpan[] marks = name.getSpans(0, name.length(), QueryMarkSpan.class);
            assertEquals(1, marks.length);
            assertEquals(query, name.subSequence(name.getSpanStart(marks[0]), name.getSpanEnd(marks[0])).toString());
            assertEquals(View.GONE, row.deviceDescriptionView.getVisibility());
        }
    }
}
