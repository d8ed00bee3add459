package de.tordevo.dropya.facebook;

import android.content.Context;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token in the preferences.
 */
public class SessionStore {
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString("access_token", session.getAccessToken()).commit();
	}

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
