/*
 * Stand-in for Google Maps v2's Marker: a marker on the GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mMap;
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private final boolean mDraggable;

	/** Made by GoogleMap.addMarker; the list is the map's markers. */
	public Marker(MarkerOptions options, List<Marker> map) {
		mMap = map;
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
		mIcon = options.icon;
		mDraggable = options.draggable;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public void remove() {
		mMap.remove(this);
	}
}
