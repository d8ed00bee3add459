/*
 * Stand-in for the old Facebook SDK's Facebook client: authorize succeeds with the access token
 * of the system property facebook.token (as the Session stand-in) and fails without one; no
 * network.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String token = System.getProperty(Session.TOKEN_PROPERTY);
		if (token == null) {
			listener.onFacebookError(new FacebookError("no Facebook token set"));
			return;
		}
		accessToken = token;
		Bundle values = new Bundle();
		values.putString("access_token", token);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}
}
