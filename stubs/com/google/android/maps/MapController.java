/*
 * Stand-in for Google Maps v1's MapController, only so that the first commit's unused Maps v1
 * overlays compile.
 */
package com.google.android.maps;

public interface MapController {
	void animateTo(GeoPoint point);
}
