/*
 * Stand-in for Google Maps v2's BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0.0f;

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}

	/**
	 * The hue is ignored, unlike the real tinted marker.
	 */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0);
	}
}
