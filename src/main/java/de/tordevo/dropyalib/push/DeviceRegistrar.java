/*
 * Keeps the push registration id in the default shared preferences and passes it to the backend.
 * Registering stores the id under app_c2dm_key and sends it together with the stored API key.
 * Unregistering only removes the stored entry.
 */
package de.tordevo.dropyalib.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.LoginRequest;

public class DeviceRegistrar {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final int REGISTERED_STATUS = 1;
	public static final int AUTH_ERROR_STATUS = 2;
	public static final int UNREGISTERED_STATUS = 3;
	public static final int ERROR_STATUS = 4;
	public static final String STATUS_EXTRA = "Status";

	public static void registerWithServer(Context context, String deviceRegistrationID) {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("app_c2dm_key", deviceRegistrationID);
		editor.commit();
		LoginRequest request = new LoginRequest();
		// The API key is read from app_api_key; if none is stored, null is passed to
		// registerPushToken.
		request.registerPushToken(deviceRegistrationID, settings.getString("app_api_key", null));
		DropYaConfig.Log(" ... Registered ... " + deviceRegistrationID);
	}

	public static void unregisterWithServer(Context context, String deviceRegistrationID) {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Only the local entry is removed; no request goes to the backend here.
		editor.remove("app_c2dm_key");
		editor.commit();
	}
}
