/*
 * Stand-in (stubs/) for Google Play services' LocationClient (the pre-6.5 API): a plain stand-in of
 * the device's location. connect() connects on the main thread and calls onConnected there;
 * getLastLocation() is the newest last known location of Android's LocationManager (GPS or
 * network); requestLocationUpdates relays that manager's updates, starting with the current fix
 * when there is one. disconnect() ends the updates.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<LocationListener, android.location.LocationListener> relays = new HashMap<LocationListener, android.location.LocationListener>();
	private final Runnable connect;
	private boolean connected;

	public LocationClient(Context context, final GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		connect = () -> {
			connected = true;
			callbacks.onConnected(null);
		};
	}

	public void connect() {
		handler.removeCallbacks(connect);
		if (!connected) {
			handler.post(connect);
		}
	}

	public void disconnect() {
		handler.removeCallbacks(connect);
		for (android.location.LocationListener relay : relays.values()) {
			manager.removeUpdates(relay);
		}
		relays.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		final android.location.LocationListener relay = location -> listener.onLocationChanged(location);
		android.location.LocationListener old = relays.put(listener, relay);
		if (old != null) {
			manager.removeUpdates(old);
		}
		for (String provider : request.providers()) {
			manager.requestLocationUpdates(provider, request.interval, 0, relay, Looper.getMainLooper());
		}
		final Location current = getLastLocation();
		if (current != null) {
			handler.post(() -> {
				if (relays.get(listener) == relay) {
					listener.onLocationChanged(current);
				}
			});
		}
	}
}
