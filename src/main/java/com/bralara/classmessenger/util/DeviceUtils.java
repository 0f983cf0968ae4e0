/*
 * Reports whether the device counts as a tablet by its screen size.
 */
package com.bralara.classmessenger.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {

	/**
	 * True on large and extra large screens.
	 */
	public static boolean isTablet(Context context) {
		// XLARGE's size value exceeds LARGE's, so both pass.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
