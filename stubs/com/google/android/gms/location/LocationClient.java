/*
 * Stand-in for Google Play services' LocationClient: hands on to Android's LocationManager, so
 * the fixes of its GPS and network providers reach the listeners.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final LocationManager mLocationManager;
	private final ConnectionCallbacks mCallbacks;
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;

	/**
	 * The failure listener is dropped here: Play services calls it when connecting fails, but this
	 * stub never reports a failure.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	public void connect() {
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mConnected) {
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		for (android.location.LocationListener l : mListeners.values()) {
			mLocationManager.removeUpdates(l);
		}
		mListeners.clear();
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * @return the newest last known fix of the providers, or null
	 */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : mLocationManager.getAllProviders()) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : PROVIDERS) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				// Priority and interval are ignored here: each provider is asked for fixes at most
				// every fastest interval, whereas Play services aims at the interval.
				mLocationManager.requestLocationUpdates(provider, request.fastestInterval, 0, forward,
						Looper.getMainLooper());
			}
		}
		mListeners.put(listener, forward);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}
}
