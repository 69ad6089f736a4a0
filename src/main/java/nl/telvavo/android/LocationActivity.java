package nl.telvavo.android;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Base activity that keeps the latest location reported by Play Services location updates.
 * Subclasses read it through getLastLocation().
 */
public class LocationActivity extends BaseActivity implements LocationListener,GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener 
{

	private LocationClient locationClient;
	private Location location;

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (locationClient == null)
		{
			// Creating the client does not connect it. onConnected, and with it the update
			// request, runs only after connect() is called.
			locationClient = new LocationClient(this, this, this);
		}
		locationClient.connect();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		locationClient.disconnect();
	}

	protected Location getLastLocation()
	{
		// Returns null until the client has connected with a known location or the first update
		// arrives.
		return location;
	}


	/*
	 * Called by Location Services when the request to connect the
	 * client finishes successfully. At this point, you can
	 * request the current location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) 
	{
		// Register Location Listener 
		location = locationClient.getLastLocation();
		locationClient.requestLocationUpdates(getLocationRequest(), this);
	}

	/*
	 * Called by Location Services if the connection to the
	 * location client drops because of an error.
	 */
	@Override
	public void onDisconnected() 
	{
	}

	/*
	 * Called by Location Services if the attempt to
	 * Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Called by Location Services when the update of Location is change
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		if (locationClient != null)
		{
			if (locationClient.isConnected())
			{
				if (location != null)
				{
					this.location = location;
				} else {
					// A null update falls back to the client's last known location.
					this.location = locationClient.getLastLocation();
				}
			}
		}
	}

	private LocationRequest getLocationRequest()
	{
		// Updates are requested every 3000 ms, accepted as often as every 16 ms, at balanced power
		// accuracy.
		return LocationRequest.create().setInterval(3000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	}
}
