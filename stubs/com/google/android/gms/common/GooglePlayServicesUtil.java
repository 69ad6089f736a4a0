/*
 * Stand-in (stubs/) for Google Play services' GooglePlayServicesUtil: the stand-in services in
 * stubs/ (maps, location) are part of the app, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
