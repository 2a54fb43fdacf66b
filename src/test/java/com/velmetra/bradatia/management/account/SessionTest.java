/*
 * Checks how a session ends. Signing out from the browser's overflow menu and a token the backend
 * has already revoked both return the app to the intro with no one signed in. A third test checks
 * that a backend announcement equal to the app's own version is accepted. Each test signs in
 * first, and status() and signedIn() compare the backend's view with the app's.
 */
package com.velmetra.bradatia.management.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.core.network.ws.APIImpl;
import com.core.network.ws.ShellRESTServiceImpl;
import com.core.network.ws.messages.AndroidVersionData;
import com.core.storage.database.DAO;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.MenuOption;
import com.velmetra.bradatia.management.ui.activity.AboutActivity;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.PresentationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountTestBase {

    private static boolean signedIn() {
        // Reads the signed-in flag as the app's own API layer sees it.
        return APIImpl.getInstance(RuntimeEnvironment.getApplication(), prefs()).isUserSignedIn();
    }

    @Test
    public void signingOutFromTheMenuRevokesTheTokenClearsTheAppAndShowsTheIntro() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn();
        String token = prefs().getAuthToken();
        BrowserActivity browser = open(BrowserActivity.class, new Intent());
        DAO dao = DAO.getInstance(app);
        // The test waits until the device list is cached, so the later empty check proves that
        // sign-out cleared the cache rather than that it was never filled.
        waitFor(() -> !dao.getRestShellDeviceDAO().getAll().isEmpty());
        // A second screen is opened so the test can show that sign-out finishes every open
        // activity, not only the one whose menu was used.
        AboutActivity about = open(AboutActivity.class, new Intent());

        browser.findViewById(R.id.optionMore).performClick();
        // The overflow menu is a popup window, and its logout entry is found by its MenuOption
        // tag.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewWithTag(MenuOption.LOGOUT).performClick();

        assertEquals(PresentationActivity.class.getName(), nextStarted(browser).getComponent().getClassName());
        // A 401 for the old token shows that sign-out revoked the token on the backend, not only
        // in local storage.
        assertEquals(401, status("GET", "profile/", token));
        assertFalse(signedIn());
        assertNull(prefs().getRESTShellUser());
        assertTrue(dao.getRestShellDeviceDAO().getAll().isEmpty());
        assertTrue(browser.isFinishing());
        assertTrue(about.isFinishing());
        // the app's next request goes out without the old token
        assertEquals("Authentication credentials were not provided.",
                ShellRESTServiceImpl.getInstance(app).getProfile().getError().getMessage());
    }

    @Test
    public void aTokenRevokedOnTheBackendSendsTheScreenBackToTheIntro() throws Exception {
        signIn();
        // Deleting the token directly on the backend leaves the app's stored copy in place. The
        // app only learns of it when the browser's request is refused.
        assertEquals(204, status("DELETE", "auth/", prefs().getAuthToken()));

        BrowserActivity browser = open(BrowserActivity.class, new Intent());
        assertEquals(PresentationActivity.class.getName(), nextStarted(browser).getComponent().getClassName());
        assertTrue(browser.isFinishing());
        assertFalse(signedIn());
    }

    @Test
    public void anAnnouncedVersionEqualToTheAppsOwnIsInForce() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidVersionData announced = ShellRESTServiceImpl.getInstance(app).getVersionRequirements("bradatia");
        assertEquals(1, announced.getNumericVersion());
        // The backend announces version code 1, the same as the app's, so
        // compareWithCurrentVersion returns true.
        assertTrue(AndroidVersionData.compareWithCurrentVersion(announced, app));
    }
}
