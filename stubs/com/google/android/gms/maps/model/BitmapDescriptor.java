/*
 * Stand-in (stubs/) for Google Maps' BitmapDescriptor: the icon of a marker. The stand-in map draws
 * nothing, so an icon carries only the hue of a default marker (-1 for an image), for a test to read.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
