/*
 * Stand-in for Google Maps v2's Projection: the visible region worked out from the camera and
 * the view's size, on the 256-pixel Web Mercator tiles that the real map uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion mRegion;

	Projection(CameraPosition camera, int width, int height) {
		// a view not yet laid out counts as a phone screen
		double w = width > 0 ? width : 480;
		double h = height > 0 ? height : 800;
		double worldSize = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * worldSize;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
		LatLng southwest = fromPixels(x - w / 2, y + h / 2, worldSize);
		LatLng northeast = fromPixels(x + w / 2, y - h / 2, worldSize);
		mRegion = new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	private static LatLng fromPixels(double x, double y, double worldSize) {
		double lng = x / worldSize * 360 - 180;
		double n = Math.PI - 2 * Math.PI * y / worldSize;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(lat, lng);
	}

	public VisibleRegion getVisibleRegion() {
		return mRegion;
	}
}
