/*
 * Stand-in (stubs/) for Google Maps' MarkerOptions: what GoogleMap.addMarker makes a marker of. The
 * icon is not drawn.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position;
	String snippet;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
