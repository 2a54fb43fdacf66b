/*
 * Tests the signed-in settings and the screens reached from it against the backend: saving a name
 * and font size, deleting the account behind a password prompt, the about screen and its licence
 * links, and the subscription prompt's checkout page. openSettings signs in before opening the
 * screen, so each test starts from the seeded demo account. Results are checked on the backend
 * through account() and locally through prefs(), toasts and the Intent each screen starts next.
 */
package com.velmetra.bradatia.management.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.core.storage.shared.FontSize;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.activity.AboutActivity;
import com.velmetra.bradatia.management.ui.activity.DeleteAccountAlert;
import com.velmetra.bradatia.management.ui.activity.PresentationActivity;
import com.velmetra.bradatia.management.ui.activity.SettingsActivity;
import com.velmetra.bradatia.management.ui.activity.SubscribeActivity;
import com.velmetra.bradatia.management.ui.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AccountTestBase {

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static SettingsActivity openSettings() throws Exception {
        signIn();
        return open(SettingsActivity.class, new Intent());
    }

    @Test
    public void savingSettingsStoresTheNameInTheProfileAndKeepsTheFontSize() throws Exception {
        SettingsActivity settings = openSettings();
        // The name field starts with the seeded profile's name, which shows the profile was loaded
        // before editing.
        assertEquals("Demo User", text(settings, R.id.nameView));
        type(settings, R.id.nameView, "Ada Lovelace");
        ((SeekBar) settings.findViewById(R.id.sliderView)).setProgress(FontSize.LARGE.getSizeValue());
        assertEquals(settings.getString(R.string.font_dialog_font_large), text(settings, R.id.fontSizeLabel));
        settings.findViewById(R.id.menuSaveButton).performClick();

        // Saving is asynchronous and the screen finishes only once it is done, so the toast, the
        // backend name and the stored font size are checked after that.
        waitFor(settings::isFinishing);
        assertEquals(settings.getString(R.string.dtp_settings_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Ada Lovelace", account("demo@example.com").getString("name"));
        assertEquals(FontSize.LARGE, prefs().getFontSize());
    }

    @Test
    public void withNoStoredProfileSavingStillSendsTheName() throws Exception {
        SettingsActivity settings = openSettings();
        // The stored profile is removed after the screen has loaded, to show that the typed name
        // still reaches the backend with no local profile.
        prefs().setRESTShellUser(null);
        type(settings, R.id.nameView, "Ada Lovelace");
        settings.findViewById(R.id.menuSaveButton).performClick();

        waitFor(settings::isFinishing);
        assertEquals("Ada Lovelace", account("demo@example.com").getString("name"));
    }

    @Test
    public void deletingTheAccountTakesItsPasswordAndEndsOnTheIntro() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.deleteAccountButton);
        // The delete prompt is its own activity, built here from the Intent the settings screen
        // started.
        DeleteAccountAlert alert = open(DeleteAccountAlert.class, nextStarted(settings));

        type(alert, R.id.inputView, "wrong");
        tap(alert, R.id.buttonDelete);
        View error = alert.findViewById(R.id.errorView);
        // The backend's refusal arrives asynchronously, so the error view must become visible
        // before its text is compared.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong password: the account was not deleted.", text(alert, R.id.errorView));

        type(alert, R.id.inputView, "secret123");
        tap(alert, R.id.buttonDelete);
        // The done layer appears once deletion has finished, after which account() returns null
        // because the backend no longer has the account.
        waitFor(() -> alert.findViewById(R.id.doneLayer).getVisibility() == View.VISIBLE);
        assertNull(account("demo@example.com"));

        tap(alert, R.id.buttonDone);
        // After Done on the alert, the intro is started from the settings screen, which then
        // finishes itself.
        assertEquals(PresentationActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theVersionLineOpensAboutWhoseLicenceRowsOpenTheirPages() throws Exception {
        SettingsActivity settings = openSettings();
        TextView version = settings.findViewById(R.id.sideMenuVersionView);
        Spanned link = (Spanned) version.getText();
        // The version line is a spanned text, and calling its first ClickableSpan does what
        // tapping the link does.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(version);

        AboutActivity about = open(AboutActivity.class, nextStarted(settings));
        // Rows license1 to license13 are looked up by resource name, so the upper bound must match
        // the number of rows in the layout. Each row's tag holds the address its tap opens.
        for (int i = 1; i <= 13; i++) {
            TextView row = about.findViewById(about.getResources().getIdentifier("license" + i, "id", about.getPackageName()));
            assertTrue(row.isShown());
            row.performClick();
            Intent page = nextStarted(about);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(row.getTag(), page.getDataString());
        }
    }

    @Test
    public void subscribeShowsTheFeaturesTextsAndOpensTheCheckoutPage() throws Exception {
        signIn();
        SubscribeActivity subscribe = open(SubscribeActivity.class,
                new Intent().putExtra(SubscribeActivity.EXTRA_FEATURE_TYPE, SubscribeActivity.FEATURE_DIAGNOSTICS));
        assertEquals(subscribe.getString(R.string.subs_prompt_title_diagno), text(subscribe, R.id.titleView));
        assertEquals(subscribe.getString(R.string.subs_prompt_text_diagno), text(subscribe, R.id.promptView));

        // The WebView feature is declared present so that tapping Subscribe leads to the in-app
        // web screen checked below.
        shadowOf(subscribe.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        tap(subscribe, R.id.subscribeButton);
        WebActivity page = open(WebActivity.class, nextStarted(subscribe));
        assertEquals("https://www.shell-service.example/subscriptions/checkout/",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
