/*
 * Robolectric tests of the tags alert that the terminal tabs open for a device. Each test first
 * opens the device list for an account, which is what puts the device into the local store. It
 * then opens TagsAlert with that stored device serialized into the intent and drives the tag chips
 * and the input field. The results are checked both on screen and in the backend's record. Because
 * every change goes through a request that finishes later, each check polls with waitFor rather
 * than asserting at once.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.core.storage.database.DAO;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.TagsAlert;
import com.velmetra.bradatia.management.ui.controls.TagView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagsTest extends DevicesTest {

    /** Opens the tags alert as the terminal tabs do, with the device as the list cached it. */
    static TagsAlert tagsOf(String serial) {
        // openList must run first: the serial is looked up in the local DAO, so the device has to
        // be cached there before the alert can get it.
        return open(TagsAlert.class, new Intent().putExtra(TagsAlert.EXTRA_DEVICE_SERIALIZED,
                DAO.getInstance(RuntimeEnvironment.getApplication()).getRestShellDeviceDAO().getBySerial(serial).serialize()));
    }

    /**
     * Collects chip names in the table's child order; the tests compare whole lists, so a rename
     * must keep its chip's slot (home becomes shed and stays first).
     */
    static List<String> chips(TagsAlert alert) {
        List<String> names = new ArrayList<>();
        android.view.ViewGroup table = alert.findViewById(R.id.tagsTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((TextView) table.getChildAt(i).findViewById(R.id.tagNameView)).getText().toString());
        }
        return names;
    }

    static TagView chip(TagsAlert alert, String name) {
        android.view.ViewGroup table = alert.findViewById(R.id.tagsTable);
        // For a name that is not shown, indexOf gives -1 and ViewGroup.getChildAt returns null for
        // an out-of-range index, so the caller gets null.
        return (TagView) table.getChildAt(chips(alert).indexOf(name));
    }

    /** Types and presses Enter once the alert takes input again (it is off while a request runs). */
    static void enter(TagsAlert alert, String text) throws Exception {
        waitFor(() -> alert.findViewById(R.id.inputView).isEnabled());
        type(alert, R.id.inputView, text);
        // Only an ACTION_DOWN Enter event is dispatched, with no matching ACTION_UP, straight to
        // the input view.
        alert.findViewById(R.id.inputView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void aProAccountListsAddsRenamesAndDeletesADevicesTags() throws Exception {
        openList("demo@example.com");
        TagsAlert tags = tagsOf(GARAGE);
        waitFor(() -> chips(tags).equals(List.of("home")));

        // Typing "la" on GARAGE, whose only tag is home, must offer "lab" first; KITCHEN already
        // carries lab.
        type(tags, R.id.inputView, "la");
        AutoCompleteTextView input = tags.findViewById(R.id.inputView);
        assertEquals("lab", input.getAdapter().getItem(0).toString());
        // The click listener is called directly with a null parent and view, so only position 0
        // picks the suggestion, which is added as a new chip.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> chips(tags).equals(List.of("home", "lab")));

        enter(tags, "garden");
        waitFor(() -> chips(tags).equals(List.of("home", "lab", "garden")));

        // Tapping a chip's body loads its name into the input, so the next Enter renames that tag
        // instead of adding one.
        chip(tags, "home").findViewById(R.id.wrappingView).performClick();
        assertEquals("home", input.getText().toString());
        enter(tags, "shed");
        waitFor(() -> chips(tags).equals(List.of("shed", "lab", "garden")));

        chip(tags, "lab").findViewById(R.id.deleteButton).performClick();
        waitFor(() -> chips(tags).equals(List.of("shed", "garden")));
        // The backend record must hold the same two tags in the same order as the chips.
        org.json.JSONArray stored = backendDevice(GARAGE).getJSONArray("tags");
        assertEquals(2, stored.length());
        assertEquals("shed garden", stored.getJSONObject(0).getString("name") + " " + stored.getJSONObject(1).getString("name"));
    }

    @Test
    public void renamingToATagTheDeviceHasShowsTheServersRefusal() throws Exception {
        openList("demo@example.com");
        TagsAlert tags = tagsOf(KITCHEN);
        waitFor(() -> chips(tags).equals(List.of("lab", "home")));
        // Selecting lab and entering home asks to rename it to a tag KITCHEN already has; the
        // server refuses, its message is shown, and the chips stay as they were.
        chip(tags, "lab").findViewById(R.id.wrappingView).performClick();
        enter(tags, "home");
        waitFor(() -> tags.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals("kitchen-pi already has the tag 'home'.",
                ((TextView) tags.findViewById(R.id.errorView)).getText().toString());
        assertEquals(List.of("lab", "home"), chips(tags));
    }

    @Test
    public void otherAccountsAreTurnedAway() throws Exception {
        openList("plain@example.com");
        // The device JSON is written by hand with only serial and name; the alert must finish
        // during creation and show the tags_unpaid toast.
        TagsAlert tags = open(TagsAlert.class, new Intent().putExtra(TagsAlert.EXTRA_DEVICE_SERIALIZED,
                "{\"serial\": \"" + KITCHEN + "\", \"name\": \"kitchen-pi\"}"));
        assertTrue(tags.isFinishing());
        assertEquals(tags.getString(R.string.tags_unpaid), ShadowToast.getTextOfLatestToast());
    }
}
