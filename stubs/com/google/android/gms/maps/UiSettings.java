/*
 * Stand-in for Google Maps v2's UiSettings.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mZoomControls = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}
}
