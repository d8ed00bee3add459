/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper: keeps the activity's callback on the
 * active session, while resumed also on one that replaces it, and reopens a cached token on resume.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * The bundle is ignored here, while the SDK's helper restores a saved session from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (callback != null && !Session.followers.contains(callback)) {
			Session.followers.add(callback);
		}
		if (session != null) {
			if (callback != null) {
				session.addCallback(callback);
			}
			if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				session.openForRead(null);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onPause() {
		Session.followers.remove(callback);
	}

	public void onDestroy() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.removeCallback(callback);
		}
	}
}
