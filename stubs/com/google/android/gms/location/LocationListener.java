/*
 * Stand-in (stubs/) for Google Play services' location LocationListener: receives the updates a
 * LocationClient delivers.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
