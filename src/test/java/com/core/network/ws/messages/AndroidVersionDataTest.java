/*
 * Checks the app's version requirement against the installed build under Robolectric. The required
 * codes are derived from the running build's own number, so the test holds whatever that number
 * is: equal or one lower passes, and one higher fails. A null or non-numeric requirement gives the
 * fixed results asserted at the end.
 */
package com.core.network.ws.messages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidVersionDataTest {

    /**
     * Builds a requirement whose only set field is the version code.
     */
    private static AndroidVersionData required(String versionCode) {
        AndroidVersionData data = new AndroidVersionData();
        data.setVersionCode(versionCode);
        return data;
    }

    @Test
    public void theInstalledVersionPassesUpToItsOwnCode() {
        Context context = RuntimeEnvironment.getApplication();
        int current = AndroidVersionData.getCurrentVersion(context).getNumericVersion();

        assertTrue(AndroidVersionData.compareWithCurrentVersion(required(String.valueOf(current)), context));
        assertTrue(AndroidVersionData.compareWithCurrentVersion(required(String.valueOf(current - 1)), context));
        assertFalse(AndroidVersionData.compareWithCurrentVersion(required(String.valueOf(current + 1)), context));
        // no requirement, or one that is not a number, never expires the app
        assertFalse(AndroidVersionData.compareWithCurrentVersion(null, context));
        assertTrue(AndroidVersionData.compareWithCurrentVersion(required("soon"), context));
    }
}
