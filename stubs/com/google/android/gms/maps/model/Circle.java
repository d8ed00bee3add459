/*
 * Stand-in for Google Maps v2's Circle: a circle on the GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

public final class Circle {
	private LatLng mCenter;
	private double mRadius;

	/** Made by GoogleMap.addCircle. */
	public Circle(CircleOptions options) {
		mCenter = options.center;
		mRadius = options.radius;
	}

	public void setCenter(LatLng center) {
		mCenter = center;
	}

	public double getRadius() {
		return mRadius;
	}

	public void setRadius(double radius) {
		mRadius = radius;
	}
}
