/*
 * Drives the login screen under Robolectric against a backend that Host starts before each test
 * and stops after it. Each test builds a fresh LoginActivity and works its views by id. It checks
 * the outcome through shared preferences, the local user table, scheduled alarms, toasts and the
 * next started activity. Checks that depend on a server reply go through Host.waitFor with a
 * condition. Form refusals that happen before any request are asserted at once.
 */
package de.tordevo.dropya.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.R;
import de.tordevo.dropyalib.database.FriendDAO;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen: register, log in, Facebook, lost password, terms, a stored key. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private ActivityController<LoginActivity> screen;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		// These are the default shared preferences of the test application, the same store whose
		// login flag, key and account type the tests assert on.
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The backend comes up before the screen is built and set up. tearDown stops it only after
		// the screen is destroyed, so the screen runs without it only where a test stops it on
		// purpose.
		Host.startBackend();
		screen = Robolectric.buildActivity(LoginActivity.class).setup();
		login = screen.get();
	}

	@After
	public void tearDown() throws Exception {
		screen.pause().stop().destroy();
		Host.stopBackend();
	}

	/**
	 * Replaces the text of the EditText with the given id on the login screen; a view of another
	 * type makes the cast throw ClassCastException.
	 */
	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/**
	 * Switches to the registration form with bt_right and fills it. The first password is always
	 * "secret" and the second is the argument, so any other argument produces a mismatch. The
	 * terms box is clicked once per call, so a second call on the same screen clicks it back.
	 */
	private void fillRegisterForm(String email, String password2) {
		login.findViewById(R.id.bt_right).performClick();
		type(R.id.et_email, email);
		type(R.id.et_password, "secret");
		type(R.id.et_password_2, password2);
		type(R.id.et_first_name, "Anna");
		type(R.id.et_last_name, "Berg");
		login.findViewById(R.id.cb_terms).performClick();
	}

	/**
	 * Builds a condition for Host.waitFor that holds once the latest toast shows the given string
	 * resource; with no toast yet the shadow gives null, which never equals the string.
	 */
	private Callable<Boolean> toast(final int text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/**
	 * Passes only when the screen ends itself and its next queued start is MasterActivity, which
	 * is how each successful login path here is recognised.
	 */
	private void waitForMainScreen() throws Exception {
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(MasterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerStoresTheUserAndOpensTheMainScreen() throws Exception {
		fillRegisterForm("anna@example.org", "secret");
		login.findViewById(R.id.bt_login).performClick();
		waitForMainScreen();

		// A completed registration leaves the login flag set, an API key stored, the plain account
		// type recorded and the registered email as the local app user.
		assertTrue(prefs.getBoolean("flag_login_status", false));
		assertNotNull(prefs.getString("app_api_key", null));
		assertEquals("dropya", prefs.getString("account_type", null));
		assertEquals("anna@example.org", new FriendDAO(app).getAppUser().email);
		// An alarm is scheduled as well; the stored-key test starts its intent and sees the key
		// renewed.
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void registerFormErrors() throws Exception {
		// An empty registration form is refused before any request, so the incomplete toast is
		// asserted without waiting.
		login.findViewById(R.id.bt_right).performClick();
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(app.getString(R.string.incomplete), ShadowToast.getTextOfLatestToast());

		fillRegisterForm("anna@example.org", "other");
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(app.getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());

		// The form keeps its fields, so after the email is taken on the server only the second
		// password is corrected. The refusal then comes from the server and is waited for.
		Host.register("Other", "anna@example.org");
		type(R.id.et_password_2, "secret");
		login.findViewById(R.id.bt_login).performClick();
		Host.waitFor(toast(R.string.login_failed_email_exists));
	}

	@Test
	public void loginWithWrongPasswordOrWithoutServer() throws Exception {
		type(R.id.et_email, "nobody@example.org");
		type(R.id.et_password, "wrong");
		login.findViewById(R.id.bt_login).performClick();
		Host.waitFor(toast(R.string.pw_or_email_incorrect));

		// Stopping the backend with the form still filled turns the same click into a connection
		// error instead of a credentials error.
		Host.backend.stop();
		login.findViewById(R.id.bt_login).performClick();
		Host.waitFor(toast(R.string.no_connection_to_server));
	}

	@Test
	public void loginWithFacebook() throws Exception {
		// without a token the sign-in fails; a retry on the same screen logs in
		System.clearProperty("facebook.token");
		login.findViewById(R.id.bt_fb_login).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the failed sign-in run its course before the screen is
		// required to stay open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(login.isFinishing());
		// With the token property set, the same button and dialog complete the sign-in and record
		// the other account type.
		System.setProperty("facebook.token", "token-of-anna");
		login.findViewById(R.id.bt_fb_login).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMainScreen();
		assertEquals("facebook", prefs.getString("account_type", null));
	}

	@Test
	public void aStoredKeySkipsTheFormAndItsAlarmRenewsIt() throws Exception {
		fillRegisterForm("anna@example.org", "secret");
		login.findViewById(R.id.bt_login).performClick();
		waitForMainScreen();
		// The key from registration is kept so the renewal below can be shown to replace it.
		String key = prefs.getString("app_api_key", null);

		// A second login screen built while a key is stored finishes itself and starts
		// MasterActivity without the form being used.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().pause().get();
		assertTrue(again.isFinishing());
		assertEquals(MasterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent holds a service intent, which is started directly and run
		// through Host.runStartedServices instead of waiting for the trigger time.
		Intent renew = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		app.startService(renew);
		Host.runStartedServices();
		assertNotEquals(key, prefs.getString("app_api_key", null));
		// The expiry is compared with the current time in seconds, so the stored value is in epoch
		// seconds; 0 or a past time fails.
		assertTrue(prefs.getLong("app_api_key_expires", 0) > System.currentTimeMillis() / 1000);
	}

	@Test
	public void lostPasswordAndTerms() throws Exception {
		login.findViewById(R.id.tv_request_password).performClick();
		// Idling lets the lost-password dialog show before ShadowAlertDialog.getLatestDialog()
		// picks it up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming with an empty email gives request_email_empty, and the same dialog is used
		// again afterwards.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.request_email_empty), ShadowToast.getTextOfLatestToast());

		// Only an email the server knows gets the new_password_sent reply.
		Host.register("Anna", "anna@example.org");
		((EditText) dialog.findViewById(R.id.et_your_email)).setText("anna@example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(toast(R.string.new_password_sent));

		login.findViewById(R.id.tv_terms).performClick();
		// The terms link starts TermsOfUseActivity.
		assertEquals(TermsOfUseActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
