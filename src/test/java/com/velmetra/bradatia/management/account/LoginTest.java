/*
 * Runs the login screens end to end against the running backend. The email step checks the
 * address, the password step either signs in or shows the server's error, and two-factor accounts
 * pass through a code step before the device list. emailStep links the first two screens by
 * opening the password step from the Intent the email step started. info waits for an asynchronous
 * reply to appear in the info view. A sign-in counts as successful only if the next screen is the
 * device list and a token and profile are stored in shared preferences.
 */
package com.velmetra.bradatia.management.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.core.storage.shared.SharedPrefsStorage;
import com.velmetra.bradatia.management.AppTest;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.LoginAuthyActivity;
import com.velmetra.bradatia.management.ui.activity.LoginEmailActivity;
import com.velmetra.bradatia.management.ui.activity.LoginPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /** Types the address into the email step and returns the password step it opens. */
    private LoginPasswordActivity emailStep(String email) throws Exception {
        LoginEmailActivity emailStep = open(LoginEmailActivity.class, new Intent());
        type(emailStep, R.id.usernameView, email);
        emailStep.findViewById(R.id.nextButton).performClick();
        // The email step does not contact the server. It only passes the typed address along as an
        // extra, which is checked before the password step is built from that same Intent.
        Intent next = nextStarted(emailStep);
        assertEquals(email, next.getStringExtra(LoginPasswordActivity.EXTRA_EMAIL));
        return open(LoginPasswordActivity.class, next);
    }

    private static String info(android.app.Activity activity) throws Exception {
        TextView info = activity.findViewById(R.id.infoView);
        // The server's answer arrives asynchronously, so the text is read only after the view
        // becomes visible.
        waitFor(() -> info.getVisibility() == View.VISIBLE);
        return info.getText().toString();
    }

    @Test
    public void aMalformedAddressIsRefusedAtTheEmailStep() {
        LoginEmailActivity emailStep = open(LoginEmailActivity.class, new Intent());
        // An address whose domain has no dot keeps Next disabled.
        type(emailStep, R.id.usernameView, "demo@example");
        assertFalse(emailStep.findViewById(R.id.nextButton).isEnabled());
        // An address with a space passes the enable check, but tapping Next shows the
        // invalid-address text and starts nothing.
        type(emailStep, R.id.usernameView, "demo@exa mple.com");
        emailStep.findViewById(R.id.nextButton).performClick();
        assertEquals(emailStep.getString(R.string.dtp_invalid_email_addr),
                ((TextView) emailStep.findViewById(R.id.infoView)).getText().toString());
        assertNull(org.robolectric.Shadows.shadowOf(emailStep).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneOpensTheDeviceList() throws Exception {
        LoginPasswordActivity passwordStep = emailStep("demo@example.com");
        // with no network the step says so
        ConnectivityManager network = passwordStep.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        // Clearing the active network makes the step report no connection. The saved network info
        // is restored afterwards so that later requests reach the backend.
        shadowOf(network).setActiveNetworkInfo(null);
        type(passwordStep, R.id.usernameView, "secret123");
        passwordStep.findViewById(R.id.nextButton).performClick();
        assertEquals(passwordStep.getString(R.string.dc_no_connection), info(passwordStep));
        shadowOf(network).setActiveNetworkInfo(wifi);

        type(passwordStep, R.id.usernameView, "wrong");
        passwordStep.findViewById(R.id.nextButton).performClick();
        // The wrong-password message comes from the server's reply rather than app resources,
        // which is why it names the account.
        assertEquals("Wrong password for demo@example.com.", info(passwordStep));

        type(passwordStep, R.id.usernameView, "secret123");
        // The correct password is submitted with the keyboard action key rather than the button,
        // so both ways of submitting are covered.
        SignupTest.actionKey(passwordStep, R.id.usernameView);
        assertEquals(BrowserActivity.class.getName(), nextStarted(passwordStep).getComponent().getClassName());
        SharedPrefsStorage prefs = SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication());
        // A successful sign-in leaves both the token and the user's profile in shared preferences.
        assertNotNull(prefs.getAuthToken());
        assertEquals("demo@example.com", prefs.getRESTShellUser().getEmail());
    }

    @Test
    public void twoFactorAccountsGiveTheCodeOnTheirOwnStep() throws Exception {
        LoginPasswordActivity passwordStep = emailStep("twofa@example.com");
        type(passwordStep, R.id.usernameView, "secret123");
        passwordStep.findViewById(R.id.nextButton).performClick();
        // For a two-factor account the correct password does not finish sign-in. It opens the code
        // step instead of the device list.
        Intent codeIntent = nextStarted(passwordStep);
        assertEquals(LoginAuthyActivity.class.getName(), codeIntent.getComponent().getClassName());

        LoginAuthyActivity codeStep = open(LoginAuthyActivity.class, codeIntent);
        type(codeStep, R.id.usernameView, "111111");
        codeStep.findViewById(R.id.nextButton).performClick();
        // A wrong code only needs to produce some message in the info view, so its text is not
        // checked.
        info(codeStep);

        type(codeStep, R.id.usernameView, "246810");
        codeStep.findViewById(R.id.nextButton).performClick();
        assertEquals(BrowserActivity.class.getName(), nextStarted(codeStep).getComponent().getClassName());
        assertEquals("twofa@example.com",
                SharedPrefsStorage.getInstance(RuntimeEnvironment.getApplication()).getRESTShellUser().getEmail());
    }
}
