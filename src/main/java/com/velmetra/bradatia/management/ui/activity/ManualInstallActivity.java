/*
 * Shows the install command stored with the user's profile and copies it to the clipboard when its
 * card is tapped. Each onResume first fills the text from the profile cached in prefs. It also
 * starts GetInstallScriptTask, which fetches the profile again, stores it when valid, logs an
 * analytics event and fills the text once more from prefs when it finishes. The ShellMenuManual
 * back action closes the screen.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.core.common.ErrorDisplayer;
import com.core.common.ViewUtils;
import com.core.network.ws.WsHTTPResponse;
import com.core.network.ws.restMessages.RESTShellUser;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.velmetra.bradatia.management.R;
import com.velmetra.bradatia.management.ui.AbstractRoboActivity;
import com.velmetra.bradatia.management.ui.controls.ShellMenuManual;
import com.velmetra.bradatia.management.utils.FirebaseHandler;

public class ManualInstallActivity extends AbstractRoboActivity implements ShellMenuManual.ShellMenuManualListener {

	private TextView infoScriptCommandView;
    private View scriptWrapper;
    private ErrorDisplayer errorDisplayer;

    /**
     * Returned as the analytics page name and sent with the install-script event.
     */
    private static final String PAGE_NAME = "ManualInstall";

    @Override
    protected int getContentViewResource() {
        return R.layout.activity_manual_install;
    }

    @Override
    protected String getGAPageName() {
        return PAGE_NAME;
    }

    @Override
    protected String getTackingPageKey() {
        return "time_manual_install_page";
    }

    @Override
    protected void onBeforeCreate() {
        super.onBeforeCreate();
        // Requested here, before the content view is set, as window features require.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    }

    @Override
    protected void onBeforeSetContentView(){
        super.onBeforeSetContentView();
        if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void prepareViews() {
        errorDisplayer = ErrorDisplayer.getInstance();

        ShellMenuManual shellMenu = findViewById(R.id.shellMenu);
        shellMenu.setListener(this);

        scriptWrapper = findViewById(R.id.scriptWrapper);
        ViewCompat.setElevation(scriptWrapper, 30);
        infoScriptCommandView = findViewById(R.id.infoScriptCommandView);
        // Copies whatever the text view shows at tap time, which is the error string if no profile
        // is cached.
        scriptWrapper.setOnClickListener(v -> {
            ViewUtils.copyToClipboard(infoScriptCommandView.getText().toString(), ManualInstallActivity.this);
            Toast.makeText(ManualInstallActivity.this, getString(R.string.dtp_copied_to_clip), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void menuOnBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The task runs asynchronously, so the fill below shows the cached command at once and
        // onPostExecute replaces it after the fetch.
        new GetInstallScriptTask(this, null).execute();
        fillScriptViews();
    }

    /**
     * Reads the profile from prefs on every call. A null profile shows the error string instead of
     * a command.
     */
    private void fillScriptViews(){
        // Install script attached to the current user
        RESTShellUser shellinfo = prefs.getRESTShellUser();
        if(shellinfo!=null){
            infoScriptCommandView.setText(shellinfo.getInstallCommand());
        } else {
            infoScriptCommandView.setText(R.string.dtp_error_getting_script);
        }
    }

    private class GetInstallScriptTask extends ProgressAwareTask<Void, Void, Void> {
        WsHTTPResponse<RESTShellUser> response;
        RESTShellUser scriptInfo;

        public GetInstallScriptTask(Activity activity, ProgressAware listener) {
            super(activity, listener);
            setBroadcastingProgress(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = shellService.getProfile();
            // A new profile is stored only when the response is valid and not null. Otherwise
            // prefs keep the previous profile, and the refill shows the old command.
            if (response.isValid()) {
                if ((scriptInfo = response.getExpectedResponse()) != null) {
                    prefs.setRESTShellUser(scriptInfo);
                }

                Bundle bundle = new Bundle();
                bundle.putString("page", getGAPageName());
                bundle.putString("event_type", "android_get_install_script");
                FirebaseHandler.getInstance(ManualInstallActivity.this).trackEvent(bundle);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Refills from prefs after every fetch, whether it succeeded or not.
            fillScriptViews();
        }
    }
}
