package de.tordevo.dropyalib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.FriendDAO;

/**
 * App-wide settings: the login state kept in the default preferences, the Facebook permissions
 * and the backend server.
 */
public class DropYaConfig {
	private static final String TAG = "DropYa";
	/** Id of the notification of a fired drop; 1-4 and 42 are taken by the other notifications. */
	public static final int DROP_NOTIFICATION = 5;
	public static final String[] APP_FACEBOOK_RIGHTS = {"email", "user_birthday", "user_location"};
	public static final String[] APP_FACEBOOK_RIGHTS_READ = {"email", "user_birthday", "user_location"};
	/** System property with the server base that replaces the backend hosts, e.g. http://127.0.0.1:8080 */
	public static final String SERVER_PROPERTY = "dropya.server";
	private static final String[] BACKEND_HOSTS = {"https://backend.example", "https://service.example"};

	public static void Log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static String getApiKey(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("app_api_key", null);
	}

	public static String getAccountType(Context context) {
		String type = PreferenceManager.getDefaultSharedPreferences(context).getString("account_type", null);
		return type == null ? "" : type;
	}

	/**
	 * @return the url with its backend host replaced by the server setting, if one is set
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server != null && url != null) {
			for (String host : BACKEND_HOSTS) {
				if (url.startsWith(host)) {
					return server + url.substring(host.length());
				}
			}
		}
		return url;
	}

	/**
	 * Forgets the login and the local data and tells the screens with the broadcast action_logout.
	 */
	public static void logout(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("flag_login_status", false)
				.remove("app_api_key")
				.remove("app_api_key_expires")
				.remove("account_type")
				.commit();
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(DropYaProvider.ATTACHMENTS_URI, null, null);
		resolver.delete(DropYaProvider.DROPS_FROM_RECEIVER_URI, null, null);
		resolver.delete(DropYaProvider.DROPS_URI, null, null);
		resolver.delete(DropYaProvider.FRIENDS_URI, null, null);
		resolver.delete(DropYaProvider.ACTIVITIES_URI, null, null);
		FriendDAO.APP_USER_ID = -1;
		context.sendBroadcast(new Intent("action_logout"));
	}
}
