/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.brinezo.gift.utils;

import android.util.Log;

public class LogUtils {
	private static final String tag = "DCApiClient";

	public static void dLog(String message) {
		Log.d(tag, message);
	}
}
