/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the stand-ins of stubs/ are always
 * there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services and Google Maps are replaced here by plain stand-ins.";
	}
}
