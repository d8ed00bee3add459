/*
 * Stand-in for Google Maps v1's MapView, only so that the first commit's unused Maps v1
 * overlays compile; nothing here shows a Maps v1 map.
 */
package com.google.android.maps;

public interface MapView {
	Projection getProjection();

	MapController getController();
}
