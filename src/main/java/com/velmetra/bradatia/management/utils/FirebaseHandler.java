/*
 * Holds one lazily created Firebase Analytics wrapper for the app. If the google_app_id string
 * resource is missing, properConfig is false and no Analytics instance is obtained. Every track
 * method then returns without logging anything.
 */
package com.velmetra.bradatia.management.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.StringResourceValueReader;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseHandler {

	private FirebaseAnalytics mFirebaseAnalytics;
	private boolean properConfig = true;
	private static FirebaseHandler _instance = null;

	private FirebaseHandler(Context context) {
		StringResourceValueReader stringResourceValueReader = new StringResourceValueReader(context);
		String googleAppId = stringResourceValueReader.getString("google_app_id");

		properConfig = googleAppId != null;

		if (properConfig == false) return;



		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * The first caller's context builds the instance; contexts passed on later calls are ignored.
	 */
	public static FirebaseHandler getInstance(Context context) {
		if (_instance == null) {
			_instance = new FirebaseHandler(context);
		}

		return _instance;
	}


	public void trackPage(String pageName, Activity activity)
	{
		if (!properConfig) return;

		mFirebaseAnalytics.setCurrentScreen(activity, pageName, null);
	}

	public void trackConversion(String conversionName, Bundle bundle) {
		if (!properConfig) return;

		mFirebaseAnalytics.logEvent(conversionName, bundle);
	}

	public void trackEvent(Bundle bundle) {
		if (!properConfig) return;
		// Every generic event is logged under SELECT_CONTENT, and the bundle is what tells the
		// events apart.
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}




}
