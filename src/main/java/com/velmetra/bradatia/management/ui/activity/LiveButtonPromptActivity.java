/*
 * Shows a prompt screen whose green button opens an in-app web page about live buttons, and whose
 * menu back button closes it. The page address depends on the stored developer-mode flag. The
 * screen's page name and a content tracking key travel along as extras for WebActivity.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPButton;

public class LiveButtonPromptActivity extends AbstractRoboActivity {

    private DTPButton actionButton;

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void prepareViews() {
        actionButton = findViewById(R.id.actionButton);
        actionButton.setColorVariant(DTPButton.ButtonColorVariant.GREEN)
                .setTextSizeDP(15)
                .setText(getString(R.string.lb_prompt_button));

        actionButton.setOnClickListener(view -> {
            // Without the system WebView feature nothing can render the page, so a toast is shown
            // and no activity starts.
            boolean webViewInstalled = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);

            if (!webViewInstalled) {
                DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, this);
                return;
            }

            Intent intent = new Intent(this, WebActivity.class);
            // Developer mode selects the staging page; otherwise the public documentation page is
            // used.
            if(prefs.getDevMode()) {
                intent.putExtra("url", "https://www.staging.example/custom-actions");
            }else{
                intent.putExtra("url", "http://docs.vendor.example/docs/intro-to-actions");
            }

            intent.putExtra("pageName", getGAPageName());
            // This key differs from the screen's own tracking key, so time spent in the opened
            // content is tracked apart from time on the prompt.
            intent.putExtra("trackingKey", "time_live_buttons_prompt_page_content");

            startActivity(intent);
        });

        // The menu back button closes the prompt and returns to the screen beneath it.
        findViewById(R.id.menuBackButton).setOnClickListener(view -> finish());
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_buttons_prompt;
    }

    @Override
    protected String getGAPageName() {
        return "LiveButtonsPrompt";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_live_buttons_prompt_page";
    }
}
