/*
 * Shows a subscription prompt whose title and body text depend on an integer feature code from the
 * launching intent. When the button is tapped, it opens a checkout page inside the app's web
 * activity. onCreate reads the feature code before the base activity's creation steps run.
 * prepareViews picks the strings, styles the button and wires both click handlers.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.bradatia.shell.core.utils.DTPToastUtil;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.DTPButton;

public class SubscribeActivity extends AbstractRoboActivity {

    public static final String EXTRA_FEATURE_TYPE = "featureType";

    /**
     * Feature codes the caller passes under EXTRA_FEATURE_TYPE. FEATURE_DEFAULT needs no branch in
     * prepareViews, because any code other than 2 or 3 falls through to the default strings.
     */
    public static final int FEATURE_DEFAULT = 1,
            FEATURE_DIAGNOSTICS = 2,
            FEATURE_TOOLS = 3;

    int feature;

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_subscribe;
    }

    @Override
    protected String getGAPageName() {
        return "Subscribe";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_subscribe_page";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing extra yields 0, which matches no branch below, so the default title and
            // text are shown. If the intent has no extras at all, the field keeps its Java default
            // of 0 with the same result.
            feature = getIntent().getExtras().getInt(EXTRA_FEATURE_TYPE, 0);
        }
        // The feature code is stored before super.onCreate, so it is already set when the base
        // class's setup steps run.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Android only accepts window feature requests before content is added, which is why this
        // is done in the before-create hook.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if (getSupportActionBar() != null) {
            // The action bar requested above is hidden before the layout is set. The screen relies
            // on its own back button, wired at the end of prepareViews.
            getSupportActionBar().hide();
        }
    }

    private TextView promptView, titleView;

    private DTPButton subscribeButton;

    @Override
    protected void prepareViews() {
        this.promptView = findViewById(R.id.promptView);
        this.titleView = findViewById(R.id.titleView);

        int text = R.string.subs_prompt_text;
        int title = R.string.subs_prompt_title;

        // For example, featureType 3 selects the tools title and text, while 1 or 0 keep the
        // default pair set just above.
        if (feature == FEATURE_DIAGNOSTICS) {
            title = R.string.subs_prompt_title_diagno;
            text = R.string.subs_prompt_text_diagno;
        } else if (feature == FEATURE_TOOLS) {
            title = R.string.subs_prompt_title_tools;
            text = R.string.subs_prompt_text_tools;
        }

        titleView.setText(title);
        promptView.setText(text);

        subscribeButton = findViewById(R.id.subscribeButton);
        subscribeButton.setColorVariant(DTPButton.ButtonColorVariant.GREEN).setTextSizeDP(15).setText(getString(R.string.subs_prompt_button_text));
        subscribeButton.setOnClickListener(v -> {
            // Checks whether the device reports WebView support. Without it, a toast is shown and
            // no activity is started.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                DTPToastUtil.dispatch("No web browser installed", DTPToastUtil.DTPToastTheme.LIGTH, SubscribeActivity.this);
                return;
            }
            Intent i = new Intent(SubscribeActivity.this, WebActivity.class);
            // Developer mode sends the web page to the test environment's checkout URL instead of
            // the production one.
            if (prefs.getDevMode()) {
                i.putExtra("url", "https://www.test-env.example/subscriptions/checkout/");
            } else {
                i.putExtra("url", "https://www.shell-service.example/subscriptions/checkout/");
            }
            // Passes this screen's page name and a separate content tracking key along to the web
            // activity.
            i.putExtra("pageName", getGAPageName());
            i.putExtra("trackingKey", "time_subscribe_content");
            startActivity(i);
        });

        findViewById(R.id.menuBackButton).setOnClickListener(v -> finish());
    }
}
