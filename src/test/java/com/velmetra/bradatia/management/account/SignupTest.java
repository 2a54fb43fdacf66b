/*
 * Covers creating an account and resetting a forgotten password. Signup checks the address, sends
 * a likely misspelt mail domain to a confirmation screen that returns a result, and on success
 * signs in and opens the device list. The reset path carries the address typed at login through to
 * the reset and confirmation screens. assertSignedUpAs checks the backend's token table and the
 * stored profile together, and actionKey is also used by LoginTest.
 */
package com.velmetra.bradatia.management.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.BrowserActivity;
import com.velmetra.bradatia.management.ui.activity.ForgotDoneActivity;
import com.velmetra.bradatia.management.ui.activity.LoginEmailActivity;
import com.velmetra.bradatia.management.ui.activity.LoginForgotPassword;
import com.velmetra.bradatia.management.ui.activity.LoginPasswordActivity;
import com.velmetra.bradatia.management.ui.activity.SignupEmailActivity;
import com.velmetra.bradatia.management.ui.activity.SignupEmailTypoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AccountTestBase {

    private static String text(android.app.Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Presses the keyboard's labelled action key ("Next") on the field. */
    static void actionKey(android.app.Activity activity, int viewId) {
        ((TextView) activity.findViewById(viewId)).onEditorAction(KeyEvent.KEYCODE_ENTER);
    }

    /** The new account exists on the backend, the stored token is its own and its profile is stored. */
    private static void assertSignedUpAs(String email) throws Exception {
        // The backend's tokens object maps each token to its owner's email, so looking up the
        // stored token proves the token belongs to the new account.
        assertEquals(email, state().getJSONObject("tokens").getString(prefs().getAuthToken()));
        assertEquals(email, prefs().getRESTShellUser().getEmail());
    }

    @Test
    public void signingUpCreatesTheAccountAndOpensTheDeviceList() throws Exception {
        SignupEmailActivity signup = open(SignupEmailActivity.class, new Intent());
        View next = signup.findViewById(R.id.nextButton);
        type(signup, R.id.usernameView, "new.user@gmail");
        // As on the login step, a domain with no dot keeps Next disabled.
        assertFalse(next.isEnabled());
        type(signup, R.id.usernameView, "new.user@gmail.com");
        // A valid address with an ordinary domain signs up at once with no confirmation screen.
        actionKey(signup, R.id.usernameView);

        assertEquals(BrowserActivity.class.getName(), nextStarted(signup).getComponent().getClassName());
        assertSignedUpAs("new.user@gmail.com");
    }

    @Test
    public void misspeltMailDomainsAreConfirmedBeforeTheAccountIsMade() throws Exception {
        SignupEmailActivity signup = open(SignupEmailActivity.class, new Intent());
        Intent check = null;
        // Each domain must open the confirmation screen, and only the last Intent is kept. The
        // last address is in capitals, so the check must also catch the domain regardless of case.
        for (String email : new String[]{"a@gmaol.com", "a@icould.com", "a@outlock.com", "a@GAMIL.com"}) {
            type(signup, R.id.usernameView, email);
            signup.findViewById(R.id.nextButton).performClick();
            check = nextStarted(signup);
            assertEquals(SignupEmailTypoActivity.class.getName(), check.getComponent().getClassName());
        }
        // No account exists before confirmation. The lookup is in lowercase because that is how
        // the account is stored once created.
        assertNull(account("a@gamil.com"));

        SignupEmailTypoActivity typo = open(SignupEmailTypoActivity.class, check);
        // The confirmation screen shows the address exactly as typed, capitals included.
        assertEquals("a@GAMIL.com", text(typo, R.id.emailView));
        typo.findViewById(R.id.nextButton).performClick();
        // Robolectric does not pass results between activities on its own, so the confirmation
        // screen's result is handed to the signup screen by hand.
        shadowOf(signup).receiveResult(check, shadowOf(typo).getResultCode(), shadowOf(typo).getResultIntent());

        assertEquals(BrowserActivity.class.getName(), nextStarted(signup).getComponent().getClassName());
        // The account is created under the lowercased address even though it was typed in
        // capitals.
        assertSignedUpAs("a@gamil.com");
    }

    @Test
    public void forgottenPasswordIsResetForTheAddressTypedAtLogIn() throws Exception {
        LoginEmailActivity emailStep = open(LoginEmailActivity.class, new Intent());
        type(emailStep, R.id.usernameView, "demo@example.com");
        actionKey(emailStep, R.id.usernameView);
        LoginPasswordActivity passwordStep = open(LoginPasswordActivity.class, nextStarted(emailStep));
        passwordStep.findViewById(R.id.forgotButton).performClick();

        Intent forgotIntent = nextStarted(passwordStep);
        LoginForgotPassword forgot = open(LoginForgotPassword.class, forgotIntent);
        // The reset screen is already filled with the address typed at the login step.
        assertEquals("demo@example.com", text(forgot, R.id.usernameView));
        actionKey(forgot, R.id.usernameView);

        Intent doneIntent = nextStarted(forgot);
        ForgotDoneActivity done = open(ForgotDoneActivity.class, doneIntent);
        assertEquals(done.getString(R.string.dtp_email_sent_to) + "demo@example.com", text(done, R.id.emailInfoView));
        // The backend records a reset request by setting password_reset_requested_at, so a
        // non-null value shows the request was sent.
        assertFalse(account("demo@example.com").isNull("password_reset_requested_at"));

        done.findViewById(R.id.reenterButton).performClick();
        // Re-enter returns to the reset screen and closes the done screen.
        assertEquals(forgotIntent.getComponent(), nextStarted(done).getComponent());
        assertTrue(done.isFinishing());
        done = open(ForgotDoneActivity.class, doneIntent);
        done.findViewById(R.id.loginButton).performClick();
        assertTrue(done.isFinishing());
        // Login only finishes the done screen and starts nothing, leaving whatever screen lies
        // underneath.
        assertNull(shadowOf(done).getNextStartedActivity());
    }
}
