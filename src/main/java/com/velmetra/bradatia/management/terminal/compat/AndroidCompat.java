package com.velmetra.bradatia.management.terminal.compat;

import android.os.Build;

/**
 * SDK is computed once, when this class is first loaded.
 */
public class AndroidCompat {
	/**
	 * The SDK Api Level of the current device
	 */
	public static final int SDK = getSDK();
	/**
	 * True if the SDK Api Level is between 11 and 20 inclusive.
	 */
	public static final boolean V11ToV20 = SDK >= 11 && SDK <= 20;

	/**
	 * Get the SDK Api Level of the device
	 * 
	 * @return the SDK Api Level being used
	 */
	private static final int getSDK() {
		int sdk;
		try {
			// Fails with a VerifyError on API levels below 4
			sdk = AndroidLevel4PlusCompat.getSDKInt();
		} catch (VerifyError e) {
			// If it blew up, default to 1
			sdk = 1;
			// A non-numeric value leaves sdk at 1, which makes V11ToV20 false.
			try {
				// Build.VERSION.SDK may not be a number
				sdk = Integer.valueOf(Build.VERSION.SDK);
			} catch (NumberFormatException ex) {
				// Keep the default
			}
		}

		return sdk;
	}
}
