/*
 * Stand-in (stubs/) for Google Play services' ConnectionResult: only the SUCCESS code, since the
 * stand-in services here are always available.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
