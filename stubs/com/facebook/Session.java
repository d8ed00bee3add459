/*
 * Stand-in for the Facebook SDK's Session, a plain sign-in with no network: opening succeeds with
 * the access token of the system property facebook.token and fails without one. The token is
 * cached in the app's preferences, as the SDK caches it, until closeAndClearTokenInformation.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static final String TOKEN_PROPERTY = "facebook.token";
	private static final String CACHE = "com.facebook.Session";
	private static final String CACHE_TOKEN = "token";
	private static Session activeSession;
	/** The callbacks of the UiLifecycleHelpers, which move on to each new active session. */
	static final List<StatusCallback> followers = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		/**
		 * The fragment is ignored here, while the SDK uses it to start its login screen.
		 */
		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private final SharedPreferences cache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;

	public Session(Context context) {
		cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		accessToken = cache.getString(CACHE_TOKEN, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		if (activeSession != null) {
			activeSession.callbacks.removeAll(followers);
		}
		activeSession = session;
		if (session != null) {
			for (StatusCallback callback : followers) {
				session.addCallback(callback);
			}
		}
	}

	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		Session session = new Session(context);
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	/**
	 * Stores nothing in the bundle, unlike the SDK, which saves the session's state there.
	 */
	public static void saveSession(Session session, Bundle bundle) {
	}

	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(fragment).setCallback(callback));
		}
		return session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final String getAccessToken() {
		return isOpened() ? accessToken : null;
	}

	public final void openForRead(OpenRequest request) {
		if (request != null && request.callback != null) {
			addCallback(request.callback);
		}
		if (accessToken == null) {
			accessToken = System.getProperty(TOKEN_PROPERTY);
		}
		// State changes reach the callbacks at once, inside this call, while the SDK may show a
		// login screen and report later.
		if (accessToken != null) {
			cache.edit().putString(CACHE_TOKEN, accessToken).commit();
			changeState(SessionState.OPENED, null);
		} else {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("no Facebook token set"));
		}
	}

	/**
	 * Always false here, as no login screen is started; the SDK takes its login result here.
	 */
	public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void close() {
		if (!isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	public final void closeAndClearTokenInformation() {
		cache.edit().remove(CACHE_TOKEN).commit();
		accessToken = null;
		close();
	}

	public final void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
