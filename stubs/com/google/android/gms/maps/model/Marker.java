/*
 * Stand-in (stubs/) for Google Maps' Marker: a marker a map keeps (GoogleMap.addMarker).
 */
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng position;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.position;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
