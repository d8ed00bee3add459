/*
 * Lets the app user link their account to Facebook. onCreate loads the stored app user; if it
 * already has an fbid, the button only shows a toast; otherwise a Facebook client is made and a
 * SessionListener is registered with SessionEvents. A button tap starts Facebook authorization,
 * LoginDialogListener reports the outcome to SessionEvents, and on success SessionListener saves
 * the session, copies the access token into appUser and runs asyncLogin. asyncLogin sends appUser
 * to LoginRequest.loginFb in the background, stores the returned user and stops listening.
 */
package de.tordevo.dropya.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import de.tordevo.dropya.R;
import de.tordevo.dropya.facebook.SessionEvents;
import de.tordevo.dropya.facebook.SessionStore;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.LoginRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.User;

public class ConnectSettingsFragment extends SherlockFragment implements
		View.OnClickListener {

	private User appUser;
	private FriendDAO fDAO;
	/**
	 * Once true, the connect button only shows a toast.
	 */
	private boolean fb_yet_connected = false;
	private ImageButton bt_fb_connect;
	private ProgressBar pg_bar;
	/**
	 * Created only in the not-connected branch of onCreate, the same case in which onClick uses
	 * it.
	 */
	private Facebook mFacebook;
	private SessionListener mSessionListener = new SessionListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fDAO = new FriendDAO(getActivity());
		appUser = fDAO.getAppUser();

		// An fbid holding the text "null" counts as not connected, the same as a Java null.
		if (appUser.fbid != null && !appUser.fbid.equals("null")) {
			fb_yet_connected = true;
		} else {
			appUser.device = null;
			appUser.api_key = DropYaConfig
					.getApiKey(getActivity());
			mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			SessionEvents.addAuthListener(mSessionListener);

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a closed screen must not hear the sign-in of a later one
		SessionEvents.removeAuthListener(mSessionListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.connect_settings_layout, container,
				false);

		bt_fb_connect = (ImageButton) v.findViewById(R.id.bt_fb_connect);
		bt_fb_connect.setOnClickListener(this);

		pg_bar = (ProgressBar) v.findViewById(R.id.pg_bar);
		
		return v;
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		
			case R.id.bt_fb_connect:
			
			if (fb_yet_connected) {
				Toast.makeText(getActivity(),
						R.string.you_are_already_connected_to_facebook,
						Toast.LENGTH_LONG).show();
			} else {
				// The authorization result arrives at LoginDialogListener, which forwards it to
				// SessionEvents.
				mFacebook.authorize(getActivity(),
						DropYaConfig.APP_FACEBOOK_RIGHTS,
						new LoginDialogListener());
			}
			break;
		}

	}

	private void asyncLogin() {
		// the screen may be left while the account is connected
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Integer, Boolean>() {

			public void onPreExecute() {
				bt_fb_connect.setEnabled(false);
				pg_bar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				LoginRequest loginRequest = new LoginRequest();

				// appUser carries the access token set in onAuthSucceed; a null result means the
				// login failed.
				User fbUser = loginRequest.loginFb(appUser);

				if (fbUser != null) {
					
					// The user returned by the backend is stored as the new app user.
					fDAO.insertAppUser(fbUser);
					return true;
					
				} else {
					
					return false;
				}

			}

			public void onPostExecute(Boolean result) {
				pg_bar.setVisibility(View.GONE);
				if (result) {
					Toast.makeText(context, "Connect successful!",
							Toast.LENGTH_LONG).show();
					fb_yet_connected = true;
					// Removing the listener stops another authorization from starting a second
					// login.
					SessionEvents.removeAuthListener(mSessionListener);
				} else {
					Toast.makeText(context, R.string.error_occured,
							Toast.LENGTH_LONG).show();
				}
				bt_fb_connect.setEnabled(true);
			}

		}.execute();
	}

	/**
	 * Turns each of the dialog's four outcomes into a SessionEvents call; a cancel is reported as
	 * a login error.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class SessionListener implements SessionEvents.AuthListener,
			SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			SessionStore.save(mFacebook, getActivity());

			// Must happen before asyncLogin, because loginFb sends appUser with this token.
			appUser.access_token = mFacebook.getAccessToken();

			asyncLogin();
		}

		public void onAuthFail(String error) {
			Toast.makeText(getActivity(), "AuthFail! " + error,
					Toast.LENGTH_SHORT).show();
		}

		public void onLogoutBegin() {

		}

		public void onLogoutFinish() {
			SessionStore.clear(getActivity());
		}

	}

}
