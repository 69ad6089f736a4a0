/*
 * Stand-in (stubs/) for Google Maps' Projection: turns a point on the earth into a pixel of the map
 * view, by the Web Mercator projection of the camera at the time the projection was made (a world
 * 256dp wide at zoom 0, the camera's target in the middle of the view).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
	private final CameraPosition camera;
	private final int width, height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		worldSize = 256 * density * Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(width / 2.0 + x(location) - x(camera.target)),
				(int) Math.round(height / 2.0 + y(location) - y(camera.target)));
	}

	private double x(LatLng location) {
		return (location.longitude + 180) / 360 * worldSize;
	}

	private double y(LatLng location) {
		double sin = Math.sin(Math.toRadians(location.latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}
}
