/*
 * Stand-in (stubs/) for Google Maps' GoogleMap (the old API with getMap()): a plain stand-in of the
 * map renderer. It keeps its markers, camera and listeners and draws nothing. Camera moves tell the
 * camera-change listener once they have settled (once, later on the main thread), and a tap
 * on the map's view that hits a marker goes to the marker-click listener.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/**
	 * How near (in dp) a tap must be to a marker's point to hit it.
	 */
	private static final float TOUCH_SLOP_DP = 24;

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable cameraSettled = () -> {
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	};
	View view;

	/**
	 * The stand-in draws no location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		handler.removeCallbacks(cameraSettled);
		handler.post(cameraSettled);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** The markers the map shows, for a test to read. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	/**
	 * A tap on the map's view at (x, y): the nearest marker within reach gets clicked.
	 */
	void tap(float x, float y) {
		Projection projection = getProjection();
		double best = TOUCH_SLOP_DP * view.getResources().getDisplayMetrics().density;
		Marker hit = null;
		for (Marker marker : markers) {
			Point point = projection.toScreenLocation(marker.getPosition());
			double distance = Math.hypot(point.x - x, point.y - y);
			if (distance <= best) {
				best = distance;
				hit = marker;
			}
		}
		if (hit != null && onMarkerClickListener != null) {
			onMarkerClickListener.onMarkerClick(hit);
		}
	}
}
