/*
 * Stand-in for Google Maps v1's Projection, only so that the first commit's unused Maps v1
 * overlays compile.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	float metersToEquatorPixels(float meters);

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
