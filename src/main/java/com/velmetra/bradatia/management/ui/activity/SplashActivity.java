/*
 * Launch screen that waits one second, then routes by stored login state. With no auth token it
 * opens PresentationActivity. Otherwise it registers a stored user that has an email with Intercom
 * and opens BrowserActivity. An activity class passed in EXTRA_ADDITIONAL_ACTIVITY is then started
 * too, if the platform marks it exported. In parallel, StartupTask calls the
 * runStartupInBackground hook and then sleeps for a second.
 */
package com.velmetra.bradatia.management.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.assist.AssistContent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.core.network.ws.restMessages.RESTShellUser;
import com.core.storage.shared.SharedPrefsStorage;
import com.core.threading.ProgressAware;
import com.core.threading.ProgressAwareTask;
import com.google.common.base.Strings;
import com.velmetra.bradatia.management.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class SplashActivity extends FragmentActivity
{

	public static final String EXTRA_ADDITIONAL_ACTIVITY = "additionalActivity";

	@Override
	public void onProvideAssistContent(AssistContent outContent)
	{
		super.onProvideAssistContent(outContent);
		Toast.makeText(this, "onProvideAssistContent", Toast.LENGTH_SHORT).show();
	}

	private Class additionalActivityClass;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		if ((getIntent() != null) && (getIntent().getExtras() != null))
		{
			// The extra arrives as a Serializable and is cast to a Class; it stays null when the
			// intent has no extras.
			additionalActivityClass = (Class) getIntent().getExtras().getSerializable(EXTRA_ADDITIONAL_ACTIVITY);
		}

		new StartupTask(SplashActivity.this, null).execute();
		// Show splash screen for 1 second; a splash left or replaced meanwhile routes nowhere.
		new Handler().postDelayed(() ->
		{
			if (!isFinishing() && !isDestroyed()) startNextActivity();
		}, 1000);
	}

	protected void startNextActivity()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The token is read straight from default shared preferences into the static
		// SharedPrefsStorage.AUTH_TOKEN, so other code that reads that field sees it. A null or
		// empty token counts as logged out.
		SharedPrefsStorage.AUTH_TOKEN = prefs.getString("authToken", null);
		if (Strings.isNullOrEmpty(SharedPrefsStorage.AUTH_TOKEN))
		{
			showIntro();
		}
		else
		{
			String user = prefs.getString("restShellUser", null);
			if (!Strings.isNullOrEmpty(user))
			{
				RESTShellUser currentUser = RESTShellUser.fromJsonString(user, RESTShellUser.class);
				// The stored profile is JSON; only a user with a non-empty email is registered,
				// and any registration error is just logged.
				if (!Strings.isNullOrEmpty(currentUser.getEmail()))
				{
					try
					{
						Registration registration = new Registration().withUserId(currentUser.getUid());
						Intercom.client().registerIdentifiedUser(registration);
					}
					catch (Exception e)
					{
						Log.e(this.getClass().getName(), e.toString());
					}
				}
			}

			Intent intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("firstLaunched", true);
			startActivity(intent);
			finish();
		}
		// Runs after either branch, so the extra activity starts after the main one. It is cleared
		// so it is started only once. Only an activity that other apps may start themselves is
		// started, since any app can launch this screen with the extra.
		if ((additionalActivityClass != null) && isExported(additionalActivityClass))
		{
			startActivity(new Intent(this, additionalActivityClass));
			additionalActivityClass = null;
		}
	}

	private boolean isExported(Class activityClass)
	{
		try
		{
			// Reads the exported flag declared in the manifest. A class not declared as an
			// activity in this package raises NameNotFoundException and counts as not exported.
			return getPackageManager().getActivityInfo(new ComponentName(this, activityClass), 0).exported;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private void showIntro()
	{
		Intent intent = new Intent(this, PresentationActivity.class);
		intent.putExtra("firstLaunched", true);
		startActivity(intent);
		finish();
	}

	private class StartupTask extends ProgressAwareTask<Void, Void, Void>
	{

		public StartupTask(Activity activity, ProgressAware progressAware)
		{
			super(activity, progressAware);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// The hook runs on the worker thread, and subclasses may override it.
			runStartupInBackground(getApplication());
			// Sleep a bit
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				Log.e(this.getClass().getName(), e.toString());
			}
			return null;
		}
	}

	protected void runStartupInBackground(Application context)
	{
		launchStartupAsyncTasks(context);
	}

	private void launchStartupAsyncTasks(final Application context)
	{
	}
}
