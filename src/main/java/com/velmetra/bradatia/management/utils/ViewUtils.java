package com.velmetra.bradatia.management.utils;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.core.network.ws.restMessages.RESTShellDevice;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

	/**
	 * While loading, the view spins around its centre and is disabled. Clearing the animation
	 * stops it and re-enables the view.
	 */
	public static void setLoadingForButton(View button, boolean loading)
	{
		if (loading) {
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(800);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatMode(Animation.INFINITE);
			// Stops by itself after 1001 turns of 800 ms, about 13 minutes.
			rotate.setRepeatCount(1000);

			button.startAnimation(rotate);
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
			button.clearAnimation();
		}
	}

	/**
	 * Twenty clearly distinct colours, meant to be assigned by index.
	 */
	public static final int[] KELLY_COLORS = {
			Color.parseColor("#FFB300"),     // Vivid Yellow
			Color.parseColor("#803E75"),     // Strong Purple
			Color.parseColor("#FF6800"),     // Vivid Orange
			Color.parseColor("#A6BDD7"),     // Very Light Blue
			Color.parseColor("#C10020"),     // Vivid Red
			Color.parseColor("#CEA262"),     // Grayish Yellow
			Color.parseColor("#817066"),     // Medium Gray

			Color.parseColor("#007D34"),     // Vivid Green
			Color.parseColor("#F6768E"),     // Strong Purplish Pink
			Color.parseColor("#00538A"),     // Strong Blue
			Color.parseColor("#FF7A5C"),     // Strong Yellowish Pink
			Color.parseColor("#53377A"),     // Strong Violet
			Color.parseColor("#FF8E00"),     // Vivid Orange Yellow
			Color.parseColor("#B32851"),     // Strong Purplish Red
			Color.parseColor("#F4C800"),     // Vivid Greenish Yellow
			Color.parseColor("#7F180D"),     // Strong Reddish Brown
			Color.parseColor("#93AA00"),     // Vivid Yellowish Green
			Color.parseColor("#593315"),     // Deep Yellowish Brown
			Color.parseColor("#F13A13"),     // Vivid Reddish Orange
			Color.parseColor("#232C16"),     // Dark Olive Green
	};

	/**
	 * True when the agent version is at least 0.4.23, compared numerically part by part. Examples:
	 * "0.5" is true, "0.4.9" is false, "0.4" is true because the shared prefix is equal. Any
	 * non-numeric part gives false, and so does a null version.
	 */
	public static boolean checkVersion(RESTShellDevice device) {
		if (device.getAgentVersion() == null) {
			return false;
		}
		String[] deviceParts = device.getAgentVersion().split("\\.");
		final List<Integer> realVersion = new ArrayList<>();
		final List<Integer> appVersion = new ArrayList<>();
		appVersion.add(0);
		appVersion.add(4);
		appVersion.add(23);

		for (String part : deviceParts) {
			try {
				Integer partNum = Integer.parseInt(part);

				realVersion.add(partNum);
			} catch (NumberFormatException e) {
				Log.e(ViewUtils.class.getName(), e.toString());

				return false;
			}
		}

		if (deviceParts.length != realVersion.size()) {
			return false;
		}

		int size = Math.min(appVersion.size(), realVersion.size());

		// the first differing part decides
		for (int i=0; i <size; i++) {
			if (realVersion.get(i) > appVersion.get(i)) {
				return true;
			}
			if (realVersion.get(i) < appVersion.get(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same comparison against 0.5.4: "0.5.3" is false, "0.6" and "0.5" are true. A null version
	 * counts as available. A part that fails to parse is logged and leaves result true.
	 */
	public static boolean checkIfCloudFeatureIsAvailable(RESTShellDevice device)
	{
		boolean result = true;

		try {

			if (device.getAgentVersion() != null) {
				String[] deviceParts = device.getAgentVersion().split("\\.");
				final Integer[] appVersion = {0, 5, 4};

				int size = Math.min(appVersion.length, deviceParts.length);

				// the first differing part decides
				for (int i=0; i <size; i++) {
					Integer partNum = Integer.parseInt(deviceParts[i]);

					if (partNum > appVersion[i]) {
						break;
					}
					if (partNum < appVersion[i]) {
						result = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.e("checkIfCloudFeatureIsAvailable", "error", e);
		}


		return result;
	}


}
