package com.velmetra.bradatia.management.terminal.compat;

import android.os.Build;

/**
 * Kept in its own class so any VerifyError surfaces inside the caller's try block.
 */
class AndroidLevel4PlusCompat {
	/**
	 * This function should only be called in a try catch block as it could
	 * throw a VerifyError on devices with API level less than 4.
	 * 
	 * @return the SDK Int of the current android version
	 */
	static int getSDKInt() {
		return Build.VERSION.SDK_INT;
	}
}
