/*
 * Shows one web page in a WebView with JavaScript enabled and the action bar hidden. The page
 * address, the analytics page name and the tracking key all come from intent extras. A shell menu
 * takes the place of the action bar, and its back action finishes the activity.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.ShellMenuWeb;

public class WebActivity extends AbstractRoboActivity implements ShellMenuWeb.ShellMenuWebListener {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PAGE_NAME = "pageName";
    public static final String EXTRA_TRACKING_KEY = "trackingKey";

    private ShellMenuWeb shellMenu;
    private WebView webView;
    private String extraUrl;
    private String pageName;
    private String trackingKey;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Extras are read before super.onCreate. Without extras, all three fields stay null, and
        // the page-name and tracking-key getters return null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            extraUrl = getIntent().getExtras().getString(EXTRA_URL);
            pageName = getIntent().getExtras().getString(EXTRA_PAGE_NAME);
            trackingKey = getIntent().getExtras().getString(EXTRA_TRACKING_KEY);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_web;
    }

    @Override
    protected String getGAPageName() {
        return pageName;
    }

    @Override
    protected String getTackingPageKey() {
        return trackingKey;
    }

    @Override
    protected void prepareViews() {
        shellMenu = findViewById(R.id.shellMenu);
        shellMenu.setListener(this);
        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Overview mode together with a wide viewport shrinks desktop-width pages to fit the
        // screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(extraUrl);

    }

    /**
     * Closes the activity outright rather than stepping back through the WebView's history.
     */
    @Override
    public void menuOnBackPressed() {
        finish();
    }

}
