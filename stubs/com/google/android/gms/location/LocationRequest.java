/*
 * Stand-in (stubs/) for Google Play services' LocationRequest: how often a LocationClient delivers
 * updates, and from which providers of Android's LocationManager (high accuracy: GPS and network;
 * otherwise network).
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * Each client gets its own updates at its own interval, so none come faster than that.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	String[] providers() {
		return priority == PRIORITY_HIGH_ACCURACY ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
	}
}
