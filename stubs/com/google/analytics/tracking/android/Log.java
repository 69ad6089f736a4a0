/*
 * Stand-in (stubs/) for the Google Analytics SDK's Log: writes to android.util.Log.
 */
package com.google.analytics.tracking.android;

public class Log {
	private static final String TAG = "Analytics";

	public static void e(Exception exception) {
		android.util.Log.e(TAG, String.valueOf(exception.getMessage()), exception);
	}
}
