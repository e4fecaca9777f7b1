/*
 * Keeps the screen size filled in at application start, and reads the MARKET entry from the app's
 * manifest meta-data through the shared context.
 */
package com.brinezo.gift.utils;

import android.content.pm.PackageManager;

public class DCConstants {
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	public static String getMarket() {
		try {
			return ContextHelper.sharedContext.getPackageManager().getApplicationInfo(ContextHelper.sharedContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("MARKET");
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup gives an empty market string instead of an exception.
			return "";
		}
	}
}
