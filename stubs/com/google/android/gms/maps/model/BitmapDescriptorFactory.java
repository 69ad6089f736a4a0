/*
 * Stand-in (stubs/) for Google Maps' BitmapDescriptorFactory: makes marker icons, which the
 * stand-in map does not draw.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
	public static final float HUE_RED = 0;
	public static final float HUE_GREEN = 120;
	public static final float HUE_VIOLET = 270;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(-1);
	}
}
