package com.rensanor.sdk.webapp;

import android.app.Activity;

/**
 * Keeps the open web-app screen and when its page last changed
 */
class WebAppTracker {

	private static Activity activity;

	private static long lastUpdate;

	public static void attach(Activity webAppActivity) {
		activity = webAppActivity;
		lastUpdate = System.currentTimeMillis();
	}

	public static void update() {
		lastUpdate = System.currentTimeMillis();
	}
}
