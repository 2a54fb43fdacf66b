/*
 * Checks that when the backend announces a newer version code, the intro screen starts the version
 * screen, which shows the app's current version. The reset body carrying the newer code is applied
 * once before the class (after starting the backend) and again before each test, in place of the
 * base class's per-test reset. After the class, a reset with an empty body brings back the default
 * announcement.
 */
package com.velmetra.bradatia.management.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.PresentationActivity;
import com.velmetra.bradatia.management.ui.activity.VersionActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app checks its version as it starts, before any test code runs: here the backend announces
 * a newer version code (2, the app has 1) from before the app starts until the class is done.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionTest extends AppTest {

    /**
     * Body for the backend's reset endpoint that makes it announce version code 2.
     */
    private static final String NEWER = "{\"version_code\": 2}";

    @BeforeClass
    public static void announceANewerVersion() throws Exception {
        startBackend();
        post("_reset", NEWER);
    }

    @Before
    @Override
    public void startBackendFromItsSeed() throws Exception {
        // This overrides the base class's per-test reset so each test still sees the newer version
        // rather than the plain seed.
        post("_reset", NEWER);
    }

    @AfterClass
    public static void announceTheAppsVersionAgain() throws Exception {
        // An empty body returns the backend to its default announcement, so later test classes are
        // not sent to the version screen.
        post("_reset", "{}");
    }

    @Test
    public void aNewerVersionOnTheBackendOpensTheVersionScreenOverTheVisibleOne() throws Exception {
        PresentationActivity intro = open(PresentationActivity.class, new Intent());
        Intent next = nextStarted(intro);
        assertEquals(VersionActivity.class.getName(), next.getComponent().getClassName());

        VersionActivity version = open(VersionActivity.class, next);
        // The screen shows the app's version name followed by its version code in brackets, as
        // "1.0 (1)".
        assertEquals(version.getString(R.string.dtp_current_ver) + " 1.0 (1)",
                ((TextView) version.findViewById(R.id.versionView)).getText().toString());
    }
}
