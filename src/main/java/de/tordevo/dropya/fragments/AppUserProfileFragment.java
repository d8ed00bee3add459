/*
 * Shows the stored app user's profile and lets the user change a password or link a Facebook login
 * to the account. onCreate loads the user once from FriendDAO, and onActivityCreated fills the
 * fields, hiding rows with no value and choosing buttons by Facebook id and by DropYaConfig's
 * account type. A Facebook session is restored or created in onCreateView. SessionStatusCallback
 * then calls updateView on state changes: once the session is open, its token goes to the backend
 * in a background task and the button is rewired to log out. A successful link stores "both" as
 * the account type and starts BackendService to reload.
 */
package de.tordevo.dropya.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.facebook.SessionState;

import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.WebRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.services.BackendService;
import de.tordevo.dropyalib.utils.DateUtils;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this class is to give a visual interface to change the user
 * profile
 * 
 */
public class AppUserProfileFragment extends SherlockFragment implements
		View.OnClickListener {
	/** View elements **/
	private LinearLayout ll_location;
	private LinearLayout ll_gender;
	private LinearLayout ll_birthdate;
	private TextView tv_email;
	private TextView tv_first_name;
	private TextView tv_last_name;
	private TextView tv_location;
	private TextView tv_gender;
	private TextView tv_birthday;
	private ImageView iv_profilepic;
	private Button bt_change_pw;
	private Button b_create_Pw;
	private Button buttonFBLoginLogout;

	/** Contains all necessary User information **/
	private User mUser;

	
	//Facebook
	private String fb_access_token;
	/**
	 * One shared callback instance, so that addCallback in onStart and removeCallback in onStop
	 * act on the same object and the open requests report to it too.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	public static final String ACTION_CONNECT_WITH_FB = "loginFb";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// receive UserInformation
		FriendDAO friendsDAO = new FriendDAO(getActivity());
		// Loaded once, and every later method reads mUser without a null check, so getAppUser must
		// return a user here.
		mUser = friendsDAO.getAppUser();
		
		//close an opened Session
		Session session = Session.getActiveSession();
		// close() keeps cached token information, unlike closeAndClearTokenInformation in
		// onDestroy and onClickLogout.
		if (session != null && session.isOpened()) {
		    session.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.app_user_profile_layout, container,
				false);
		// located linear_layouts to set/hide elements
		ll_location = (LinearLayout) v.findViewById(R.id.ll_user_location);
		ll_birthdate = (LinearLayout) v.findViewById(R.id.ll_user_birthdate);
		ll_gender = (LinearLayout) v.findViewById(R.id.ll_user_gender);

		// textviews and image
		tv_email = (TextView) v.findViewById(R.id.tv_email_adress);
		tv_first_name = (TextView) v.findViewById(R.id.tv_first_name);
		tv_last_name = (TextView) v.findViewById(R.id.tv_last_name);
		tv_birthday = (TextView) v.findViewById(R.id.tv_birthday);
		tv_location = (TextView) v.findViewById(R.id.tv_location);
		tv_gender = (TextView) v.findViewById(R.id.tv_gender);
		iv_profilepic = (ImageView) v.findViewById(R.id.iv_profilepic);

		bt_change_pw = (Button) v.findViewById(R.id.bt_change_pw);
		b_create_Pw = (Button) v.findViewById(R.id.edit_createPw_button);
		buttonFBLoginLogout = (Button) v
				.findViewById(R.id.buttonFBLoginLogout);

		// relative to FB login
		// start Facebook Login
		Session session = Session.getActiveSession();
		// A session is built only when none is active: first from saved state, then a fresh one,
		// which is made active either way.
		if (session == null) {

			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a cached token was found, so the session is opened right
			// away through the same callback.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			}
		}
		// Must run after the button lookup above, because updateView sets that button's listener.
		updateView();

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Assumes an active session exists; onCreateView sets one whenever none was active.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the Facebook login screen so the session started with
		// OpenRequest(this) can finish opening.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Session session = Session.getActiveSession();
		// Clearing the token here means a recreated screen finds no cached Facebook login to
		// reopen.
		if (session.isOpened()) {
		    session.closeAndClearTokenInformation();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//if it is a dropya account -> show button
		if(DropYaConfig.getAccountType(getActivity()).equals("dropya")) {			
			buttonFBLoginLogout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stores the session so that restoreSession in onCreateView can rebuild it after
		// recreation.
		Session.saveSession(session, outState);
	}

	// fills the ui with the user information
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A Facebook id of null or the string "null" counts as missing. This test is the exact
		// negation of the one before b_create_Pw, so exactly one of the two password buttons is
		// made visible.
		if (mUser.fbid == null || mUser.fbid.equals("null") || !DropYaConfig.getAccountType(getActivity()).equals("facebook")) {
			// show button if the user is no FB login/user
			bt_change_pw.setVisibility(View.VISIBLE);
			bt_change_pw.setOnClickListener(this);
		}

		tv_email.setText(mUser.email);
		tv_first_name.setText(mUser.first_name);
		tv_last_name.setText(mUser.last_name);

		// A birthday that is null, the string "null" or empty hides the whole row instead of
		// showing a blank field.
		if (mUser.birthday == null || mUser.birthday.equals("null")
				|| mUser.birthday.equals(""))
			ll_birthdate.setVisibility(View.GONE);
		else
			tv_birthday.setText(DateUtils.formatBirthdate(mUser.birthday));

		if (mUser.location == null || mUser.location.equals("null")
				|| mUser.location.equals(""))
			ll_location.setVisibility(View.GONE);
		else
			tv_location.setText(mUser.location);

		// gender: 2 = female, 1 = male
		if (mUser.gender == Friend.GENDER_FEMALE)
			tv_gender.setText(getString(R.string.female));
		else if (mUser.gender == Friend.GENDER_MALE)
			tv_gender.setText(getString(R.string.male));
		else
			ll_gender.setVisibility(View.GONE);

		setProfilePicIfAvailable();

		// only show button if it IS a facebook_user.
		if (!(mUser.fbid == null || mUser.fbid.equals("null")) && DropYaConfig.getAccountType(getActivity()).equals("facebook")) {
			b_create_Pw.setVisibility(View.VISIBLE);
			b_create_Pw.setOnClickListener(this);
		}
		
		// Hidden first so that any account type other than "dropya" ends with no Facebook button.
		buttonFBLoginLogout.setVisibility(View.GONE);
		if(DropYaConfig.getAccountType(getActivity()).equals("dropya")) {			
			buttonFBLoginLogout.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateView() {
	    Session session = Session.getActiveSession();
	    // When the session is open, the token is sent and the button logs out; in any other state,
	    // the button starts a login.
	    if (session.isOpened()) {
	        fb_access_token = Session.getActiveSession().getAccessToken();
	        //Connect to FB Account on Server
	        connectToFbAccount(fb_access_token);
	        buttonFBLoginLogout.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) { onClickLogout(); }
	        });
	    } else {
	        buttonFBLoginLogout.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) { onClickLogin(); }
	        });
	    }
	}
	
	private void onClickLogin() {
	    Session session = Session.getActiveSession();
	    // A session that is neither opened nor closed can still be opened. A closed one cannot, so
	    // openActiveSession creates a new active session, and true lets it show the login UI.
	    if (!session.isOpened() && !session.isClosed()) {
	        session.openForRead(new Session.OpenRequest(this)
	            .setCallback(statusCallback));
	    } else {
	        Session.openActiveSession(getActivity(), this, true, statusCallback);
	    }
	}

	private void onClickLogout() {
	    Session session = Session.getActiveSession();
	    // Closing fires statusCallback, so updateView switches the button back to login.
	    if (!session.isClosed()) {
	        session.closeAndClearTokenInformation();
	    }
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        updateView();
	    }
	}

	private void setProfilePicIfAvailable() {
		// The cached picture is named by the user's iD plus ".jpg". It is used only if the file
		// exists and the picture flag is not PICTURE_NONE. Otherwise a gender placeholder is
		// shown, and an unknown gender keeps the layout's default image.
		File file = new File(getActivity().getCacheDir(), mUser.iD + ".jpg");

		// picture == 1 means no image available
		if (file.exists() && mUser.picture != Friend.PICTURE_NONE) {
			Bitmap bmp = createThumbnail(file.getAbsolutePath());
			iv_profilepic.setImageBitmap(bmp);
		} else {
			// or picture if not available
			if (mUser.gender == Friend.GENDER_MALE) {
				iv_profilepic.setImageDrawable(getResources().getDrawable(
						R.drawable.male_friend));
			}
			if (mUser.gender == Friend.GENDER_FEMALE) {
				iv_profilepic.setImageDrawable(getResources().getDrawable(
						R.drawable.female_friend));
			}
		}
	}

	/**
	 * Reads the MediaStore DATA column of the first row. A null cursor falls back to the Uri's own
	 * path, and an empty cursor returns null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };

		@SuppressWarnings("deprecation")
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
		} else
			path = uri.getPath();
		return path;
	}

	/**
	 * This creates a thumbnail for the image at the given file path, scaled
	 * down to the size of the profile ImageView
	 */
	private Bitmap createThumbnail(String filePath) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// The first decode reads only the dimensions into outWidth and outHeight, without
		// allocating pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		iv_profilepic.measure(iv_profilepic.getMeasuredWidth(),
				iv_profilepic.getMeasuredHeight());
		// Before layout these can be 0, which the scale factor below treats as no scaling.
		int targetW = iv_profilepic.getMeasuredWidth();
		int targetH = iv_profilepic.getMeasuredHeight();

		// Determine how much to scale down the image
		// a view that has no size yet gets the picture unscaled
		int scaleFactor = targetW > 0 && targetH > 0 ? Math.min(photoW / targetW, photoH / targetH) : 1;

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		// Example: an 800x600 photo in a 200x200 view gives min(800/200, 600/200) = min(4, 3) = 3.
		// A photo smaller than the view gives 0, which the decoder treats as 1.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap toDisplay = BitmapFactory.decodeFile(filePath, bmOptions);

		return (toDisplay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the two password buttons are registered with this listener; the Facebook button
		// uses its own anonymous listeners.
		case R.id.bt_change_pw:
			// call method
			FragmentManager fm = getActivity().getSupportFragmentManager();
			ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment();
			passwordDialog.show(fm, "passwordDialog");
			break;

		// button "create password" for facebook users
		case R.id.edit_createPw_button:
			showCreatePwDialog();
			break;
		}
	}

	/**
	 * This function shows the password dialog when your user is
	 * a facebook user and want to change to a normal login
	 */
	private void showCreatePwDialog() {
		// call method
		FragmentManager fm = getActivity().getSupportFragmentManager();
		CreatePasswordDialogFragment passwordDialog = new CreatePasswordDialogFragment();
		passwordDialog.setViewToRemove(b_create_Pw);
		passwordDialog.show(fm, "createPasswordDialog");
	}
	

	/**
	 * Will connect DropYa account restored from preferences with this account
	 * and authenticate
	 * 
	 * @param fb_token
	 */
	private void connectToFbAccount(String fb_token) {
		// the screen may be left while the request runs
		final Context context = getActivity().getApplicationContext();
		// onPreExecute and onPostExecute run on the main thread, while doInBackground runs on a
		// worker thread, so the network call stays off the UI thread.
		new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected void onPreExecute() {
				Toast.makeText(context, R.string.fb_connecting,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			protected Boolean doInBackground(String... params) {
				// get old api_key
				String api_key = DropYaConfig.getApiKey(context);
				// params[0] is the Facebook token passed to execute.
				return connectToFb(api_key, params[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// connectToFb returns a primitive boolean, so result is never null here.
				if (result) {
					Toast.makeText(context, R.string.fb_connected,
							Toast.LENGTH_SHORT).show();
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(context);
					// commit() writes synchronously, so the new "account_type" is stored before
					// BackendService is started.
					sharedPreferences.edit()
							.putString("account_type", "both").commit();
					
					// make button invisible
					buttonFBLoginLogout.setVisibility(View.GONE);
					
					//notify service to reload as a new FB account was added
					context.startService(new Intent(BackendService.ACTION_LOAD_ALL));

				} else {
					Toast.makeText(context, R.string.error_occured,
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(fb_token);
	}

	/**
	 * Connect old dropya account with a new FB account and authenticate with
	 * both accounts
	 * 
	 * @param fb_token
	 */
	private boolean connectToFb(String api_key, String fb_token) {
		// The body holds only the access token. A JSONException is just printed, and the request
		// is still sent.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("access_token", fb_token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WebRequest webRequest = new WebRequest(api_key);
		// Sent with the stored api key and the ACTION_CONNECT_WITH_FB action.
		String result = webRequest.request("https://backend.example/api/User.php",
				ACTION_CONNECT_WITH_FB, jsonObj);
		// Success is decided only by ErrorCode.checkSuccess on the raw response string.
		return ErrorCode.checkSuccess(result);
	}
}
