/*
 * Stand-in (stubs/) for Google Maps' UiSettings: the map's own controls. The stand-in map draws no
 * controls, so there is nothing to switch.
 */
package com.google.android.gms.maps;

public class UiSettings {

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
