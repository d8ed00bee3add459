/*
 * Sign-in screen that either skips straight to MasterActivity when stored credentials are still
 * valid, or lets the user log in with email and password, register a new account, or log in
 * through a Facebook session. Button handlers check the form and call asyncLogin. asyncLogin reads
 * the fields on the UI thread and sends the request on a background thread. On success it stores
 * the API key and its expiry in default shared preferences, saves the user locally, schedules a
 * key refresh alarm and opens the main screen. The Facebook path runs through UiLifecycleHelper,
 * whose lifecycle calls are forwarded from this activity so the session callback can fire and pass
 * its access token to asyncLogin. The login flag, key expiry and last email are kept in shared
 * preferences and read here on the next start.
 */
package de.tordevo.dropya.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.RequestPasswordDialogFragment;
import de.tordevo.dropya.views.ButtonTabView;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.LoginRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.LoginResult;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.push.C2DMessaging;
import de.tordevo.dropyalib.services.BackendService;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.util.Arrays;

public class LoginActivity extends FragmentActivity
{
	/**
	 * The three login types are passed as the AsyncTask argument, chosen in the switch in
	 * doInBackground and copied back into LoginResult.loginType so onPostExecute can pick an error
	 * message by type; they work as case labels because each is a final int with a constant
	 * initializer.
	 */
	private final int LOGIN_TYPE_REGISTER = 0;
	private final int LOGIN_TYPE_LOGIN = 1;
	private final int LOGIN_TYPE_LOGIN_FB = 2;
	
	/**
	 * Set in onCreate; onResume, onPause, onActivityResult, onSaveInstanceState and onDestroy all
	 * forward to it.
	 */
	private UiLifecycleHelper uiHelper;
	
	private EditText et_email, et_first_name, et_last_name, et_password, et_password_2;
	private Button bt_login, bt_fb_login;
	private ButtonTabView buttonTabView;
	private ImageView iv_conti_logi_in_sv, iv_conti_logo;
	private CheckBox cb_terms;
	private TextView tv_email, tv_password, tv_terms, tv_request_password;
	private LinearLayout ll_password_2;
	/**
	 * Null until a Facebook session opens; collectNewUsersData copies it into every outgoing User,
	 * including email logins and registrations.
	 */
	private String fb_access_token;
	/**
	 * Holds flag_login_status, app_api_key, app_api_key_expires, email and account_type, all
	 * written by asyncLogin.
	 */
	private SharedPreferences sharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);


		// Expiry is stored in seconds, so it is compared with the current time divided by 1000; a
		// missing expiry reads as -1 and fails the check. A stored expiry of 1,000,500 at a
		// current time of 1,000,000,000 ms (1,000,000 s) passes. finish() does not end onCreate,
		// so the views and the Facebook helper below are still set up.
		if(sharedPreferences.getBoolean("flag_login_status", false) && (sharedPreferences.getLong("app_api_key_expires", -1))  >= (System.currentTimeMillis()/1000) )
		{
			Intent launcher = new Intent(this, MasterActivity.class);
			startActivity(launcher);
			finish();
		}
 		
		// This Facebook LoginButton is clicked from code in loginWithFacebook, so its read
		// permissions are set here before any click can open a session.
		mLoginButton = (LoginButton) findViewById(R.id.login);
	    mLoginButton.setReadPermissions(Arrays.asList(DropYaConfig.APP_FACEBOOK_RIGHTS_READ));
	    
		initViews();
		
		// The helper receives callback, so session state changes reach onSessionStateChange.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	
	public void loginWithFacebook(View v)
	{
		boolean login = false;
		if(!login)
		{
		    LayoutInflater factory = LayoutInflater.from(this);
		    View layout = factory.inflate(R.layout.fb_login_dialog, null);
		    TextView tv_fb_terms = (TextView) layout.findViewById(R.id.fb_tv_terms);
		    tv_fb_terms.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					Intent goToTerms = new Intent(LoginActivity.this, TermsOfUseActivity.class);
					startActivity(goToTerms);
				}
			});
		    
		    // Confirming the dialog clicks mLoginButton, which starts the Facebook login; the
		    // cancel button only closes the dialog, and no login starts.
		    AlertDialog fb_info = new AlertDialog.Builder(LoginActivity.this)
	        .setTitle(R.string.fb_alert_title)
	        .setView(layout)
	        .setCancelable(true)
	        .setPositiveButton(R.string.fb_alert_button, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							mLoginButton.performClick();
						}
					})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).create();
			fb_info.show();
		}
		else
		{
			 mLoginButton.performClick();
		}
	}
	
	
	
	public void login(View target)
	{
		// Register mode is taken when buttonTabView reports state 1, matching setLayout, which
		// shows the second password field for any non-zero state.
		if(buttonTabView.getState() == 1)
		{
			// The checks run in order, so one message is shown per tap. With all fields filled but
			// different passwords the user sees passwords_dont_match; with matching passwords but
			// the terms box unchecked, the last branch shows the generic incomplete message.
			if(et_password.getText().toString().equals(et_password_2.getText().toString()) 
				&& cb_terms.isChecked() && !anyFieldEmpty())
			{
				asyncLogin(LOGIN_TYPE_REGISTER);
			}
			else if(anyFieldEmpty())
			{
				Toast.makeText(LoginActivity.this, R.string.incomplete, Toast.LENGTH_LONG).show();
			}
			else if(!et_password.getText().toString().equals(et_password_2.getText().toString()))
			{
				Toast.makeText(this, R.string.passwords_dont_match, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(LoginActivity.this, R.string.incomplete, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Login mode only needs email and password; the name fields may be empty and are sent
			// as empty strings.
			if(!TextUtils.isEmpty(et_email.getText().toString()) && 
				!TextUtils.isEmpty(et_password.getText().toString()))
			{
				asyncLogin(LOGIN_TYPE_LOGIN);
			}
			else
			{
				Toast.makeText(LoginActivity.this, R.string.incomplete, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * TextUtils.isEmpty is true for null or zero length only, so a field holding just spaces
	 * counts as filled.
	 */
	private boolean anyFieldEmpty()
	{
		return (TextUtils.isEmpty(et_email.getText().toString()) ||
			TextUtils.isEmpty(et_first_name.getText().toString()) || 
			TextUtils.isEmpty(et_last_name.getText().toString()) || 
			TextUtils.isEmpty(et_password.getText().toString()) ||
			TextUtils.isEmpty(et_password_2.getText().toString())) ? true: false;
	}
	
	
	private void shakeUi()
	{
		// One Animation instance is started on all five fields, so they shake together; it runs
		// after a failed request in onPostExecute.
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		et_password_2.startAnimation(shake);
		et_password.startAnimation(shake);
		et_email.startAnimation(shake);
		et_first_name.startAnimation(shake);
		et_last_name.startAnimation(shake);
	}
	
	public void setLayout(View v)
	{
		// The tab state is only read here, not changed, so the layout follows whatever state
		// buttonTabView already holds.
		boolean isChecked = (buttonTabView.getState() == 0)? false: true;
			
			getWindow().setSoftInputMode
			(
				isChecked? (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ): 
					(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
			);
			tv_email.setText(isChecked? getString(R.string._email): getString(R.string.email_adress));
			tv_password.setText(isChecked? getString(R.string._choose_password) : getString(R.string.password));
			ll_password_2.setVisibility(isChecked? View.VISIBLE: View.GONE);
			// The Facebook button is made INVISIBLE rather than GONE in register mode, so it keeps
			// its space in the layout.
			bt_fb_login.setVisibility(isChecked? View.INVISIBLE: View.VISIBLE);
			bt_login.setText(isChecked? getString(R.string.register):getString(R.string.login));
			tv_request_password.setVisibility(isChecked? View.GONE: View.VISIBLE);
			iv_conti_logo.setVisibility(isChecked? View.GONE: View.VISIBLE);
			iv_conti_logi_in_sv.setVisibility(isChecked? View.VISIBLE: View.GONE);
	}
	
	
	private void initViews()
	{
		buttonTabView = (ButtonTabView) findViewById(R.id.buttonTabView);
		buttonTabView.setLeftText(R.string.login);
		buttonTabView.setRightText(R.string.register);
		et_password_2 = (EditText) findViewById(R.id.et_password_2);
		ll_password_2 = (LinearLayout) findViewById(R.id.ll_passwort_2);
		ll_password_2.setVisibility(View.GONE);
		tv_password = (TextView) findViewById(R.id.tv_password);
		et_password = (EditText) findViewById(R.id.et_password);
		tv_email = (TextView)  findViewById(R.id.tv_email);
		et_email = (EditText)  findViewById(R.id.et_email);
		// Prefills the address saved by asyncLogin on the last email login or registration
		// attempt, whether it succeeded or not.
		String mail = sharedPreferences.getString("email", null);
		if(mail != null)
		{
			et_email.setText(mail);
		}
		et_first_name = (EditText) findViewById(R.id.et_first_name);
		et_last_name = (EditText)  findViewById(R.id.et_last_name);
		cb_terms	= (CheckBox) findViewById(R.id.cb_terms);
		tv_terms = (TextView) findViewById(R.id.tv_terms);
		tv_terms.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent goToTerms = new Intent(LoginActivity.this, TermsOfUseActivity.class);
				startActivity(goToTerms);
			}
		});
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_fb_login = (Button) findViewById(R.id.bt_fb_login);
		iv_conti_logi_in_sv = (ImageView) findViewById(R.id.iv_logo_conti_in_sv);
		iv_conti_logo = (ImageView) findViewById(R.id.iv_logo_conti);
		tv_request_password = (TextView) findViewById(R.id.tv_request_password);
		initPasswordRequest();
	}
	
	
	private void initPasswordRequest()
	{
		tv_request_password.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				FragmentManager fm = getSupportFragmentManager();
			    // A new dialog fragment is created on each tap and shown under a fixed tag.
			    RequestPasswordDialogFragment requestPasswordDialog = new RequestPasswordDialogFragment();
			    requestPasswordDialog.show(fm, "requestPasswordDialog");
			}
		});
	}
	
	private void setProgress(boolean on)
	{
		// The wheel is looked up on every call; it is shown in onPreExecute and hidden in
		// onPostExecute whatever the outcome.
		ProgressBar iv_pg_wheel = (ProgressBar) findViewById(R.id.pg_login);
		if(on)
			iv_pg_wheel.setVisibility(View.VISIBLE);
		else
			iv_pg_wheel.setVisibility(View.GONE);
	}
	
	/**
	 * Only the form fields are toggled; asyncLogin keeps the buttons from being tapped again by
	 * hiding rl_buttons instead.
	 */
	private void setViewsEnabled(boolean isEnabled)
	{
		et_email.setEnabled(isEnabled);
		et_password.setEnabled(isEnabled);
		et_password_2.setEnabled(isEnabled);
		et_first_name.setEnabled(isEnabled);
		et_last_name.setEnabled(isEnabled);
		cb_terms.setEnabled(isEnabled);
	}

	private LoginButton mLoginButton;
	
	/**
	 * Built at field initialization, so it exists before onCreate hands it to uiHelper.
	 */
	private Session.StatusCallback callback =  new Session.StatusCallback() 
	{
	    public void call(Session session, SessionState state, Exception exception) 
	    {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Only an opened state starts a backend login, using the session's token; a closed state
	    // is only logged.
	    if (state.isOpened()) 
	    {
	    	fb_access_token = session.getAccessToken();
	    	asyncLogin(LOGIN_TYPE_LOGIN_FB);
	    } 
	    else if (state.isClosed()) 
	    {
	        DropYaConfig.Log("Facebook logged out");
	    }
	}
	
	public void asyncLogin(final int loginType)
	{
		new AsyncTask<Integer, Void, LoginResult>()
		{
			private User userToSend;
			private User userResponse = null;
			// Runs on the UI thread, so the form is read into userToSend here before
			// doInBackground, which does not touch the views.
			protected void onPreExecute()
			{
				setProgress(true);
				userToSend = collectNewUsersData();	
				setViewsEnabled(false);
				findViewById(R.id.rl_buttons).setVisibility(View.GONE);
			};
			protected LoginResult doInBackground(Integer ... logintype)
			{
				// Starts as a failure; each request method receives and returns this object, and
				// result is set to true below only when a user came back.
				LoginResult loginResult = new LoginResult();
				loginResult.result = false;
				LoginRequest loginRequest = new LoginRequest();
				
				switch (logintype[0]) 
				{
					case LOGIN_TYPE_REGISTER:
						loginResult = loginRequest.register(userToSend, loginResult);
						userResponse = loginResult.user;
						// The email is saved right after the request for both register and login,
						// whether it succeeded or not; a Facebook login leaves the saved address
						// unchanged.
						sharedPreferences.edit().putString("email", userToSend.email).commit();
						break;
						
					case LOGIN_TYPE_LOGIN:
						loginResult = loginRequest.login(userToSend, loginResult);
						userResponse = loginResult.user;
						sharedPreferences.edit().putString("email", userToSend.email).commit();
						break;
			
					case LOGIN_TYPE_LOGIN_FB:
						loginResult = loginRequest.loginFb(userToSend, loginResult);
						userResponse = loginResult.user;
						break;
				}
				
				if(userResponse != null && !userResponse.equals("null"))
				{					
					// Everything in this block runs on the background thread, so the database
					// insert, preference commits and backend loads block only the worker.
					FriendDAO friendsDAO = new FriendDAO(LoginActivity.this);
					friendsDAO.insertAppUser(userResponse);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("flag_login_status", true);
					editor.putString("app_api_key", userResponse.api_key);
					editor.putLong("app_api_key_expires", userResponse.api_expires);
					// commit writes synchronously, so the key and expiry are stored before the
					// refresh alarm is set and before MasterActivity starts.
					editor.commit();
					
					// refresh the api key once 90% of its remaining lifetime has passed
					long alarm_trigger = System.currentTimeMillis() + 1000*Math.round((userResponse.api_expires -(System.currentTimeMillis()/1000))*0.9);
					// With an expiry 10,000 s ahead, the rounded product is 9,000 s, giving a
					// trigger 9,000,000 ms from now; RTC_WAKEUP fires at that wall-clock time even
					// while the device sleeps.
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
					// AlarmManager.set replaces any alarm already set for an equal one, so
					// repeated logins leave a single refresh alarm.
					PendingIntent raki = PendingIntent.getService(LoginActivity.this, 0, new Intent(BackendService.ACTION_REFRESH_API_KEY), PendingIntent.FLAG_UPDATE_CURRENT);
					am.set(AlarmManager.RTC_WAKEUP, alarm_trigger, raki);
					
					BackendLoader.saveProfilePicture(userResponse.api_key, userResponse, LoginActivity.this);
					
					C2DMessaging.register(LoginActivity.this, "YOUR_GCM_SENDER_ID");
					
					//Komplettimport
					BackendLoader.loadAll(LoginActivity.this, userResponse.api_key);

					loginResult.result = true;
				}
				// loginType is set on every path, including failure, because onPostExecute uses it
				// to tell Facebook and register errors apart.
				loginResult.loginType = logintype[0];
				return loginResult;
			}
			
			@Override
			protected void onPostExecute(LoginResult loginSuccess)
			{
				// Runs on the UI thread after the worker finishes, so views and toasts can be used
				// here.
				setProgress(false);
				if(loginSuccess.result)
				{
					// accType comes from the request result and is stored only on success, just
					// before the main screen replaces this one.
					sharedPreferences.edit().putString("account_type", loginSuccess.accType).commit();
					Intent launcher = new Intent(LoginActivity.this, MasterActivity.class);
					startActivity(launcher);
					finish();
				}
				else
				{	
					// access_denied means wrong credentials and 0 means the server could not be reached.
					// database_command_failed depends on the login type, and any other code gets the generic
					// message.
					if(loginSuccess.resultCode == ErrorCode.access_denied)
					{
						Toast.makeText(LoginActivity.this, getString(R.string.pw_or_email_incorrect), Toast.LENGTH_LONG).show();
					}
					else if(loginSuccess.resultCode == ErrorCode.database_command_failed && loginSuccess.loginType == LOGIN_TYPE_LOGIN_FB)
					{
						Toast.makeText(LoginActivity.this, getString(R.string.fb_login_fail), Toast.LENGTH_LONG).show();
						// Closing the session and clearing its token ends the failed Facebook
						// login, so a later tap on the Facebook button starts a new one.
						Session session = Session.getActiveSession();
		                if (session != null) {
		                    session.closeAndClearTokenInformation();
		                }
					}
					else if(loginSuccess.resultCode == ErrorCode.database_command_failed && loginSuccess.loginType == LOGIN_TYPE_REGISTER)
					{
						Toast.makeText(LoginActivity.this, getString(R.string.login_failed_email_exists), Toast.LENGTH_LONG).show();
					}
					else if(loginSuccess.resultCode == 0)
					{
						Toast.makeText(LoginActivity.this, getString(R.string.no_connection_to_server), Toast.LENGTH_LONG).show();
					}
					//Aller restlichen Fehler
					else
					{
						Toast.makeText(LoginActivity.this, getString(R.string.login_failed), Toast.LENGTH_LONG).show();
					}
					// Every failure path ends here: the fields shake, the buttons hidden in
					// onPreExecute come back and the fields are enabled again.
					shakeUi();
					findViewById(R.id.rl_buttons).setVisibility(View.VISIBLE);
					setViewsEnabled(true);
				}
			};
			
			
		}.execute(loginType);
	}
	
	/**
	 * Shows a dialog whose text view opens TermsOfUseActivity; its only button closes it.
	 */
	public void showBirthdayInfo(View v)
	{
		LayoutInflater factory = LayoutInflater.from(this);
	    View layout = factory.inflate(R.layout.birthday_info, null);
	    TextView tv_fb_terms = (TextView) layout.findViewById(R.id.tv_birthday_info);
	    tv_fb_terms.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent goToTerms = new Intent(LoginActivity.this, TermsOfUseActivity.class);
				startActivity(goToTerms);
			}
		});
	    
	    AlertDialog birthday_info = new AlertDialog.Builder(LoginActivity.this)
        .setTitle(R.string._birthday_info_title)
        .setView(layout)
        .setCancelable(true)
        .setPositiveButton(R.string._birthday_info_button, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		birthday_info.show();
	}
	
	@Override
	public void onResume() {
	    // These overrides each forward a lifecycle event to uiHelper after the superclass call;
	    // onActivityResult carries the result of the Facebook login screen back to the session.
	    super.onResume();
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
	    super.onSaveInstanceState(out);
	    uiHelper.onSaveInstanceState(out);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	private User collectNewUsersData()
	{
		// Reads all form fields whatever the mode, so a login sends empty names, and any token in
		// fb_access_token goes along with every request; device comes from a string resource.
		User userToSend = new User();
		userToSend.first_name = et_first_name.getText().toString();
		userToSend.last_name = et_last_name.getText().toString();
		userToSend.password = et_password.getText().toString();
		userToSend.email = et_email.getText().toString();
		userToSend.access_token = fb_access_token;
		userToSend.device = getString(R.string.device);
		
		return userToSend;
	}
	
}
