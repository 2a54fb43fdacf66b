/*
 * Checks where the splash screen sends the user, based on whether an "authToken" preference is
 * stored. With no token it goes to PresentationActivity, whose log-in button opens
 * LoginEmailActivity. With a token it goes to BrowserActivity with firstLaunched set.
 * routeFromSplash builds the splash, then moves the main looper clock forward one second. Any
 * start the splash posts with a delay of up to a second therefore runs before the next started
 * activity is read.
 */
package com.velmetra.bradatia.management.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velmetra.bradatia.management.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Intent routeFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutATokenTheStartLandsOnTheIntroWhoseLogInOpensTheEmailStep() {
        Intent intro = routeFromSplash();
        assertEquals(PresentationActivity.class.getName(), intro.getComponent().getClassName());

        PresentationActivity presentation = Robolectric.buildActivity(PresentationActivity.class, intro).setup().get();
        presentation.findViewById(R.id.loginButton).performClick();
        assertEquals(LoginEmailActivity.class.getName(),
                shadowOf(presentation).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredTokenOpensTheDeviceList() {
        // commit writes synchronously, so the token is stored before the splash reads the default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("authToken", "stored-token").commit();

        Intent next = routeFromSplash();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // The extra's default is false, so this passes only if the splash sets firstLaunched to
        // true.
        assertTrue(next.getBooleanExtra("firstLaunched", false));
    }
}
