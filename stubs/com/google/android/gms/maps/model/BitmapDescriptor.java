/*
 * Stand-in (stubs/) for Google Maps' BitmapDescriptor: the icon of a marker. The stand-in map draws
 * nothing, so an icon carries nothing.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
