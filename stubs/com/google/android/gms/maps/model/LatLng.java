/*
 * Stand-in (stubs/) for Google Maps' LatLng: a point in degrees. toString() gives the same text for
 * the same point, which the screens use as a marker's key.
 */
package com.google.android.gms.maps.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
