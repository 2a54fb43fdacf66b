/*
 * Checks that tapping a listed device opens its terminal. The list first starts the
 * session-keeping service, then starts the phone or tablet tabs activity with the device's serial
 * as deviceSerial. openRow binds the service before the tap and checks the started service before
 * it reads the started activity. The tabs button shows the count held in TabState.
 */
package com.velmetra.bradatia.management.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.ui.TabState;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.TabletTerminalTabsActivity;
import com.velmetra.bradatia.management.ui.activity.TerminalTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OpenDeviceTest extends DevicesTest {

    /** Taps the row and returns the terminal activity the list starts once the session service is bound. */
    static Intent openRow(BrowserActivity browser, String name) throws Exception {
        bindSessionService();
        tap(row(browser, name));
        // The started service and the started activity are read from separate queues; the service
        // is checked first.
        assertEquals(TerminalSessionKeeperService.class.getName(),
                shadowOf(browser).getNextStartedService().getComponent().getClassName());
        return nextStarted(browser);
    }

    @Test
    public void aDeviceOpensInThePhoneTabsAndTheTabsButtonCountsTheOpenSessions() throws Exception {
        // Set before the list opens, so the tabs button shows 2 as soon as the list is created.
        TabState.instance().setTabCount(2);
        BrowserActivity browser = openList("demo@example.com");
        TextView tabs = browser.findViewById(R.id.tabsButton);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("2", tabs.getText().toString());

        Intent terminal = openRow(browser, "kitchen-pi");
        assertEquals(TerminalTabsActivity.class.getName(), terminal.getComponent().getClassName());
        assertEquals(KITCHEN, terminal.getStringExtra("deviceSerial"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onATabletTheTabletTabsOpen() throws Exception {
        Intent terminal = openRow(openList("demo@example.com"), "garage-pi");
        assertEquals(TabletTerminalTabsActivity.class.getName(), terminal.getComponent().getClassName());
        assertEquals(GARAGE, terminal.getStringExtra("deviceSerial"));
    }
}
