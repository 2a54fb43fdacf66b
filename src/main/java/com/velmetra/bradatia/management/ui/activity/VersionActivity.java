/*
 * Shows a modal screen with the installed version name and code that Back and outside taps are
 * flagged not to close. Tapping the update button or the version text opens the app's store page,
 * and the cancel button finishes the activity.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.controls.DTPButton;

public class VersionActivity extends ModalActivity {

    DTPButton updateView;
    DTPButton doneButton;
    TextView versionView;

    PackageInfo info;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_version;
    }

    @Override
    protected String getGAPageName() {
        return "VersionExpired";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_version_expired_page";
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Both inherited flags are set before the base setup continues, so only the cancel button
        // is wired to close the screen.
        preventQuitOnBackPressed = true;
        preventQuitOnOutsidePress = true;
    }

    @Override
    protected void prepareViews() {
        PackageManager manager = this.getPackageManager();

        try {
            // Flag 0 asks for basic package info only. If the call throws, the error is logged and
            // info stays null.
            info = manager.getPackageInfo(
                    this.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        updateView = findViewById(R.id.updateView);
        doneButton = findViewById(R.id.doneButton);
        versionView = findViewById(R.id.versionView);

        updateView.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setText(getString(R.string.dtp_update_now)).setTextSizeDP(14);
        doneButton.setColorVariant(DTPButton.ButtonColorVariant.GREY).setText(getString(R.string.dtp_cancel_btn)).setTextSizeDP(14);

        // For example, version name 2.1 with code 45 gives the localized label followed by " 2.1
        // (45)".
        String versionText = getString(R.string.dtp_current_ver) + " " + info.versionName + " (" +
                String.valueOf(info.versionCode) + ")";

        versionView.setText(versionText);

        updateView.setOnClickListener(v -> goToStore());
        versionView.setOnClickListener(v -> goToStore());
        doneButton.setOnClickListener(v -> finish());

    }

    private void goToStore() {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's market scheme first. If no activity handles it, falls back to
            // the store's web address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
