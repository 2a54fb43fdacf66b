package com.core.common.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bradatia.shell.core.R;

public class MetricsProvider {

	private int windowHeight;
	private int windowWidth;
	Resources resources;
	public static Integer POPUP_VERTICAL_PADDINGS = 100; 
	private Integer popupHorizontalPaddings;
	
	public MetricsProvider(Context ctx) {
		resources = ctx.getResources();
	    DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		// store the dimensions as seen in portrait orientation
		if(resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			windowHeight = metrics.widthPixels;
			windowWidth = metrics.heightPixels;
		} else {
			windowHeight = metrics.heightPixels;
			windowWidth = metrics.widthPixels;			
		}
		
	}
	
	public int getOrientation() {
		return resources.getConfiguration().orientation;
	}
	
	public Integer getPopupHorizontalPaddings(Context context, MetricsProvider metrics) {
		// Computed once per instance, in the orientation current then: an activity makes its own
		// instance when it is created.
		if (popupHorizontalPaddings == null) {
			// percent
			float viewWidthPercent = isTablet() ? 0.32f : 0.23f;
			// For example, a phone with a current width of 1080 px gets 1080 * 0.23 = 248 px.
			popupHorizontalPaddings = (int) (getWindowWidth(true) * viewWidthPercent);
		}
		return popupHorizontalPaddings;
	}

	/**
	 * currently it is implement by a value in integers.xml in the corrisponding folder
	 */
	public boolean isTablet()
	{
		try {
			int ret = resources.getInteger(R.integer.tablet);
			return ret==1;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Currently it is implemented by a value in integers.xml in the corrisponding folder
	 */
	public boolean isLargeTablet()
	{
		try {
			int ret = resources.getInteger(R.integer.large_tablet);
			return ret==1;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public int getWindowHeight(boolean updateForCurrentOrientation) {
		if(updateForCurrentOrientation) {
			// if we are now on the reverse orientation, return the result reversed
			if(resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return windowWidth;
			} else {
				return windowHeight;
			}
		} else {
			// With false, the portrait value is always returned.
			return windowHeight;
		}
	}
	
	public int getWindowWidth(boolean updateForCurrentOrientation) {
		if(updateForCurrentOrientation) {
			// if we are now on the reverse orientation, return the result reversed
			if(resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return windowHeight;
			} else {
				return windowWidth  ;
			}
		} else {
			return windowWidth;
		}
	}
	
}
