/*
 * Stand-in for Google Maps v2's BitmapDescriptor: the drawable resource of a marker (0 for the default marker).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
