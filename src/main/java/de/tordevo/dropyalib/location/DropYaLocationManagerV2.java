/*
 * Tracks the device position through a Play services location client and turns each fix into speed
 * figures and a geohash cell for a single registered callback. Once connect succeeds, onConnected
 * requests high-accuracy updates, and each fix flows through onLocationChanged. That method
 * updates the speed and a smoothed average, cuts the geohash to GEOHASH_PROXIMITY characters and
 * reports the neighbouring cells when the cell or the prefix length changes. The singleton, the
 * static proximity and the stored fixes persist between calls until reset clears them. It can also
 * reverse-geocode a fix in the background and show the result as a toast.
 */
package de.tordevo.dropyalib.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.DropYaLogger;
import de.tordevo.dropyalib.R;
import de.tordevo.dropyalib.geohash.GeoHashUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DropYaLocationManagerV2 implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Number of geohash characters that define the current cell; being static, it outlives an
	 * instance until reset, and onLocationChanged switches it between 6 and 5 with the average
	 * speed.
	 */
	public static int GEOHASH_PROXIMITY = 6;
	
	/**
	 * Receives every fix that passes the 5 metre filter, and the adjacent-cell list whenever the
	 * cut cell or its length changes.
	 */
	public static interface DropYaLocationCallback {
		public void onLocationChanged(Location location);
		public void squareChanged(List<String> geoHashes);
	}

	/*
	 * Define an object that holds accuracy and frequency parameters
	 */

	private LocationRequest mLocRequest;

	private boolean locClientConnected;
	private LocationClient mLocClient;
	private Context mContext;
	/**
	 * Reference for the 5 metre movement filter, replaced only by the first fix or by a fix at
	 * least 5 metres away.
	 */
	private Location mLastCheckLoc = null;
	/**
	 * Last accepted fix, used as the base for the time-and-distance speed fallback.
	 */
	private Location mLastKnownLoc = null;
	private static DropYaLocationManagerV2 locManager = null;
	
	/**
	 * Both in km/h; the average is an exponential moving average.
	 */
	private double mSpeed = 0.0, mAverageSpeed = 0.0;
	
	/**
	 * mLastGeoHash null means the next accepted fix always reports its neighbours.
	 */
	private String mCurrentGeoHash = null, mLastGeoHash = null;

	/**
	 * Forces one square-change report after the prefix length switches, even if the cut hashes
	 * match.
	 */
	private boolean mProximityChanged = false;
	
	private List<String> mGeoHashNeighbours;
	
	private DropYaLocationCallback locCall = null;

	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = 1200L;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = 500L;

	private DropYaLocationManagerV2(Context context) {
		this.mContext = context;
		// The client reports connection events to this object, so onConnected is what starts
		// updates.
		mLocClient = new LocationClient(context, this, this);
		locClientConnected = false;

		initLocationRequest();
	}

	/**
	 * Lazily created and unsynchronized, so call from one thread. Later calls ignore their
	 * Context; after reset a new instance is built.
	 */
	public static DropYaLocationManagerV2 getInstance(Context c) {
		if (locManager == null) {
			locManager = new DropYaLocationManagerV2(c);
		}
		return locManager;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (connectionResult.hasResolution()) {
		} else {
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		locClientConnected = true;
		// Updates start only after the client reports a connection, so calling connect is enough
		// to begin receiving fixes.
		startLocationUpdate();
	}

	@Override
	public void onDisconnected() {
		locClientConnected = false;
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (loc != null) {
			if (mLastCheckLoc!= null) {
				DropYaConfig.Log("Distance : " + mLastCheckLoc.distanceTo(loc));
				DropYaLogger.logV("Distance : " + mLastCheckLoc.distanceTo(loc));
				// getSpeed is in metres per second; times 3.6 gives km/h, so 10 m/s becomes 36
				// km/h.
				mSpeed = loc.getSpeed() * 3.6;
				// Fallback when the fix reports no speed: distance over elapsed seconds since the
				// last accepted fix, used only for gaps under 120 s; 50 m in 10 s gives 5 m/s, 18
				// km/h.
				if(mSpeed == 0 && mLastKnownLoc != null){
					// Integer division gives whole seconds, so a gap under one second yields 0 and
					// an infinite or NaN speed, which the average guard below resets.
					long timeDiff = (loc.getTime() - mLastKnownLoc.getTime()) / 1000;
					
					if(timeDiff < 120) {
						float locDiff = loc.distanceTo(mLastKnownLoc);
						
						mSpeed = locDiff / timeDiff;
						mSpeed = mSpeed *3.6;
					}
				}
				
				// Smoothing factor 0.15: from an average of 20 and a speed of 40, the average
				// becomes 20 + 0.15 * 20 = 23.
				mAverageSpeed += 0.15 * (mSpeed - mAverageSpeed);
				// A non-finite average would stay non-finite under every later update, so it
				// restarts at 0.
				if(Double.isNaN(mAverageSpeed) || mAverageSpeed == Double.POSITIVE_INFINITY || mAverageSpeed == Double.NEGATIVE_INFINITY){
					mAverageSpeed = 0;
					DropYaConfig.Log("NaN in Speed calculation!");
				}
				
				DropYaConfig.Log("average_speed: " + this.mAverageSpeed + " # speed: " + this.mSpeed);
				
				// only re calculate the geohash when the distance is at least 5 meters
				if (mLastCheckLoc.distanceTo(loc) < 5) {
					// Small moves keep the old reference and skip the geohash work and both
					// callbacks, though the speed figures above are already updated.
					return;
				}
				
			} 
			
			mLastCheckLoc = loc;
			
			// Above 30 km/h the prefix shrinks to 5 characters, giving larger cells; below 30 it
			// returns to 6, and at exactly 30 neither branch runs.
			if(mAverageSpeed > 30 && GEOHASH_PROXIMITY == 6) {
				// rasterverkleinerung
				GEOHASH_PROXIMITY = 5;
				mProximityChanged = true;
				// With no last hash, this fix takes the first-fix branch, which reports the new
				// neighbours.
				mLastGeoHash= null;
			} else if(mAverageSpeed < 30 && GEOHASH_PROXIMITY == 5) {
				// zurück auf 6
				GEOHASH_PROXIMITY = 6;
				mProximityChanged = true;
			}
			
			mCurrentGeoHash = GeoHashUtils.encode(loc.getLatitude(), loc.getLongitude());
			
			// Encode must return at least GEOHASH_PROXIMITY characters, or substring throws.
			String currentGeoHashProx = mCurrentGeoHash.substring(0, GEOHASH_PROXIMITY);
			if(mLastGeoHash != null) {
				String lastGeoHashProx = mLastGeoHash.substring(0, GEOHASH_PROXIMITY);
				
				// When the length grows from 5 to 6 both hashes are cut to 6, so the flag is what
				// makes an equal cell still get reported.
				if(!currentGeoHashProx.equals(lastGeoHashProx) || mProximityChanged ) {
					mProximityChanged = false;
					mGeoHashNeighbours = GeoHashUtils.getAllAdjacentAreasList(currentGeoHashProx);
					
					if (locCall != null) {
						locCall.squareChanged(mGeoHashNeighbours);
					}
					
					DropYaLogger.logV("Square changed " + lastGeoHashProx + " -> " + currentGeoHashProx);
				}
			} else {
				mProximityChanged = false;
				mGeoHashNeighbours = GeoHashUtils.getAllAdjacentAreasList(currentGeoHashProx);
				if (locCall != null) {
					locCall.squareChanged(mGeoHashNeighbours);
				}
			}
			
			// Stored only for accepted fixes, so the next comparison and the speed fallback use
			// this fix.
			mLastGeoHash = mCurrentGeoHash;
			mLastKnownLoc = loc;
			if (locCall != null) {
				locCall.onLocationChanged(loc);
			}
		}
	}

	public void setCallback(DropYaLocationCallback l) {
		this.locCall = l;
	}

	public void connect() {
		mLocClient.connect();
	}

	public void disconnect() {
		mLocClient.disconnect();
	}

	/**
	 * Leaves this instance's client null and clears the singleton, so the next getInstance builds a
	 * new instance with a client.
	 */
	public void reset() {
		if (mLocClient.isConnected()) {
			disconnect();
		}
		mLocClient = null;
		mLocRequest = null;
		locCall = null;
		// Restores the static proximity, which the next instance would otherwise inherit.
		GEOHASH_PROXIMITY = 6;
		locManager = null;
	}

	public Location getCurrentLocation() {
		// Asks the client for its last fix instead of returning mLastKnownLoc, so the result can
		// differ from the last callback.
		return mLocClient.getLastLocation();
	}
	
	public String getCurrentGeoHash() {
		return mCurrentGeoHash;
	}
	
	public double getCurrentSpeed() {
		return mSpeed;
	}
	
	public double getAverageSpeed() {
		return mAverageSpeed;
	}

	public void startLocationUpdate() {
		// Registers this object as listener, so fixes arrive in onLocationChanged.
		mLocClient.requestLocationUpdates(mLocRequest, this);
	}

	public void stopLocationUpdate() {
		mLocClient.removeLocationUpdates(this);
	}

	private void initLocationRequest() {
		mLocRequest = LocationRequest.create();
		// Use high accuracy
		mLocRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Set the update interval
		mLocRequest.setInterval(UPDATE_INTERVAL);

		/* Set the fastest update interval */
		mLocRequest.setFastestInterval(FASTEST_INTERVAL);
	}

	public boolean isConnected() {
		// Reflects the connection callbacks rather than querying the client.
		return locClientConnected;
	}

	private boolean isGPSProviderEnabled(LocationManager mLocationManager) {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean isWifiProviderEnabled(LocationManager mLocationManager) {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isAnyProviderEnabled() {
		boolean result = false;
		// True when either GPS or the network provider is switched on in the system settings.
		LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (isGPSProviderEnabled(locManager) || isWifiProviderEnabled(locManager)) {
			result = true;
		}
		return result;
	}

	public void slowDownLocationUpdates() {
	}

	public void speedUpLocationUpdates() {
	}

	public void getBestAddress(Location loc) {
		AsyncTask<Location, String, Boolean> getAddressAsync = new AsyncTask<Location, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Location... locations) {
				// Runs on a worker thread and asks for one result; an IO or argument error ends
				// the task with false, which shows the error toast.
				Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
				Location loc = locations[0];
				List<Address> addresses = null;
				try {
					addresses = geocoder.getFromLocation(loc.getLatitude(),
							loc.getLongitude(), 1);
				} catch (IOException ioException) {
					ioException.printStackTrace();
					return false;
				} catch (IllegalArgumentException illegalArgumentException) {
					illegalArgumentException.printStackTrace();
					return false;
				}
				// Handle case where no address was found.
				if (addresses == null || addresses.size() <= 0) {
					// publishProgress hands the text to onProgressUpdate, which runs on the UI
					// thread.
					publishProgress(mContext.getString(R.string.no_address_available));
				} else {
					Address address = addresses.get(0);
					// Street line, locality and country joined by newlines and commas; a null part
					// is formatted as the text null.
					String addressName = String.format("%s\n, %s\n, %s\n",
							// If there's a street address, add it
							address.getMaxAddressLineIndex() >= 0 ? address
									.getAddressLine(0) : "",
							// Locality is usually a city
							address.getLocality(),
							// The country of the address
							address.getCountryName());
					String result = mContext
							.getString(R.string.calculate_address);
					publishProgress(result + addressName);
				}
				return true;
			}

			// the toasts show on the UI thread
			protected void onProgressUpdate(String... text) {
				Toast.makeText(mContext, text[0], Toast.LENGTH_SHORT).show();
			}

			protected void onPostExecute(Boolean result) {
				// Only failure needs a toast here, since success already showed its text as
				// progress.
				if (!result) {
					Toast.makeText(mContext, R.string.error_occured,
							Toast.LENGTH_LONG).show();
				}
			}
		};
		getAddressAsync.execute(loc);
	}

}
