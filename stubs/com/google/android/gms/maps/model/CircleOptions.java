/*
 * Stand-in for Google Maps v2's CircleOptions.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	/**
	 * Stroke width starts at 0 here, not the real 10 pixels.
	 */
	float strokeWidth;
	int strokeColor;
	int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}
}
