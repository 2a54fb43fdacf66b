package com.velmetra.bradatia.management.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;

public class AboutActivity extends AbstractRoboActivity {

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Window features must be requested before any content is added, so this is done in the
        // pre-create hook. The bar is requested here and then hidden before the layout is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView() {
        super.onBeforeSetContentView();
        // getSupportActionBar() can return null, hence the check. The layout supplies its own back
        // button in place of the bar.
        if(getSupportActionBar() != null) getSupportActionBar().hide();
    }

    @Override
    protected String getGAPageName() {
        return "About";
    }

    @Override
    protected String getTackingPageKey() {
        return "time_about_page";
    }

    @Override
    protected void prepareViews()
    {
        // All license views share one listener. A new license entry needs its own line here and a
        // URL tag in the layout.
        findViewById(R.id.license1).setOnClickListener(licenseClickListener);
        findViewById(R.id.license2).setOnClickListener(licenseClickListener);
        findViewById(R.id.license3).setOnClickListener(licenseClickListener);
        findViewById(R.id.license4).setOnClickListener(licenseClickListener);
        findViewById(R.id.license5).setOnClickListener(licenseClickListener);
        findViewById(R.id.license6).setOnClickListener(licenseClickListener);
        findViewById(R.id.license7).setOnClickListener(licenseClickListener);
        findViewById(R.id.license8).setOnClickListener(licenseClickListener);
        findViewById(R.id.license9).setOnClickListener(licenseClickListener);
        findViewById(R.id.license10).setOnClickListener(licenseClickListener);
        findViewById(R.id.license11).setOnClickListener(licenseClickListener);
        findViewById(R.id.license12).setOnClickListener(licenseClickListener);
        findViewById(R.id.license13).setOnClickListener(licenseClickListener);
        findViewById(R.id.menuBackButton).setOnClickListener(view -> finish());
    }

    // Each license view carries its URL in its tag
    View.OnClickListener licenseClickListener = view -> {
        // The tag must be a String, or this cast throws ClassCastException.
        String source = (String)view.getTag();
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(source));
        startActivity(webIntent);
    };

    protected int getContentViewResource()
    {
        return R.layout.activity_about;
    }
}
