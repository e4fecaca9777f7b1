/*
 * Stores the application context and the screen size in pixels in static fields as the process
 * starts, so helpers without a Context can read them.
 */
package com.brinezo.gift;

import android.app.Application;
import android.util.DisplayMetrics;

import com.brinezo.gift.utils.ContextHelper;
import com.brinezo.gift.utils.DCConstants;

public class DCApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ContextHelper.sharedContext = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		DCConstants.SCREEN_WIDTH = metrics.widthPixels;
		DCConstants.SCREEN_HEIGHT = metrics.heightPixels;
	}
}
