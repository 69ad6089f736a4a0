/*
 * Stand-in (stubs/) for Google Play services' GooglePlayServicesClient: the two callbacks of a
 * client's connection (see LocationClient).
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
