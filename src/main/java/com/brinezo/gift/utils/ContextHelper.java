/*
 * Static holder for the Application context, set in DCApplication.onCreate and null before that
 * runs.
 */
package com.brinezo.gift.utils;

import android.content.Context;

public class ContextHelper {
	public static Context sharedContext;
}
