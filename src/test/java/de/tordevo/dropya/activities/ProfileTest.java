/*
 * Robolectric tests drive the user's own profile screen, its edit screen, and the settings and
 * about screens against a backend that Host starts before each test and stops after it. Each test
 * begins logged in as a freshly registered user. Helpers build a profile activity, step from it to
 * the edit screen through the menu, and save by waiting until the edit screen finishes. Results
 * are checked on screen and also by logging in again or fetching from the backend, so each test
 * covers the round trip and not only the views. Host.waitFor polls for work that completes
 * asynchronously.
 */
package de.tordevo.dropya.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.backend.LoginRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.LoginResult;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.views.DropYaDatePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.janmuller.android.simplecropimage.CropImage;

/** The own profile, its editing, the account, the settings and about. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * User registered and logged in by setUp; its iD and api_key address the backend requests the
	 * tests make directly.
	 */
	private User anna;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The backend must be running before register and loginAs, which both talk to it.
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		// Every test starts from this logged-in state; tests that switch users log out and log in
		// again themselves.
		Host.loginAs(anna);
	}

	@After
	public void tearDown() throws Exception {
		// Each setUp registers the same user again, so the backend is stopped after every test.
		Host.stopBackend();
	}

	/**
	 * Builds the profile through its full start-up, then drains the main looper so work posted
	 * during creation has run before the caller reads any view.
	 */
	private AppUserProfileActivity profile() {
		AppUserProfileActivity profile = Robolectric.buildActivity(AppUserProfileActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return profile;
	}

	/**
	 * Reads a TextView's text as a String; a ClassCastException follows if the id names another
	 * kind of view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The edit menu item closes the profile and starts the edit screen; the recorded intent is
	 * replayed into a new edit activity, so it keeps whatever extras the profile put into it.
	 */
	private AppUserEditActivity edit(AppUserProfileActivity profile) {
		shadowOf(profile).clickMenuItem(R.id.appuser_menu_edit);
		assertTrue(profile.isFinishing());
		Intent edit = shadowOf(profile).getNextStartedActivity();
		AppUserEditActivity screen = Robolectric.buildActivity(AppUserEditActivity.class, edit).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Saves the edit form and waits until the screen closes. */
	private static void save(final AppUserEditActivity screen) throws Exception {
		screen.findViewById(R.id.edit_save_button).performClick();
		// The save completes asynchronously, so the wait polls isFinishing as its signal that the
		// screen is done.
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	@Test
	public void editChangesTheProfile() throws Exception {
		AppUserProfileActivity profile = profile();
		assertEquals("Anna", text(profile, R.id.tv_first_name));
		assertEquals("anna@example.org", text(profile, R.id.tv_email_adress));
		// The location row stays hidden while the user has no location.
		assertEquals(View.GONE, profile.findViewById(R.id.ll_user_location).getVisibility());

		AppUserEditActivity screen = edit(profile);
		((EditText) screen.findViewById(R.id.edit_et_first_name)).setText("");
		// An empty first name is refused with the incomplete toast and the screen stays open, so
		// the same screen is reused below.
		screen.findViewById(R.id.edit_save_button).performClick();
		assertEquals(app.getString(R.string.incomplete), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.edit_et_first_name)).setText("Annika");
		((EditText) screen.findViewById(R.id.edit_et_location)).setText("Berlin");
		((RadioButton) screen.findViewById(R.id.edit_rb_female)).setChecked(true);
		screen.findViewById(R.id.edit_tv_set_birthday).performClick();
		((DropYaDatePicker) screen.findViewById(R.id.edit_dp_birthday)).updateDate(1990, 4, 17);
		// Month index 4 on the picker comes back as month 05 in the backend's birthday string, so
		// the picker counts months from zero.
		save(screen);
		assertEquals(app.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
		// Logging in again returns the user as the backend holds it, independent of any local
		// copy.
		User server = new LoginRequest().login(login(), new LoginResult()).user;
		assertEquals("Annika", server.first_name);
		assertEquals("Berlin", server.location);
		assertEquals("1990-05-17", server.birthday);
		// The female radio button is stored as gender 2.
		assertEquals(2, server.gender);

		// After saving, the edit screen starts the profile again; building from that intent shows
		// the saved values.
		Intent back = shadowOf(screen).getNextStartedActivity();
		AppUserProfileActivity shown = Robolectric.buildActivity(AppUserProfileActivity.class, back).setup().get();
		assertEquals("Annika", text(shown, R.id.tv_first_name));
		assertEquals("Berlin", text(shown, R.id.tv_location));
		assertEquals(app.getString(R.string.female), text(shown, R.id.tv_gender));
	}

	/**
	 * Credentials of the user from setUp; a null user in the login result means they no longer log
	 * in.
	 */
	private User login() {
		User u = new User(null, null, "anna@example.org");
		u.password = "secret";
		return u;
	}

	@Test
	public void aPictureIsCroppedUploadedAndShown() throws Exception {
		AppUserEditActivity screen = edit(profile());
		screen.findViewById(R.id.edit_iv_profilepic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second entry of the picture-source dialog is chosen; the lines below answer its
		// request with an image Uri, as a gallery would.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		File picked = new File(app.getCacheDir(), "wide.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		// A 300x200 blue JPEG, wider than tall, so a square crop has to cut it.
		Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLUE);
		wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		// Handing back the chosen file makes the edit screen start the cropper for a result.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The cropper runs for real, writes its crop to the path in the image-path extra and
		// reports RESULT_OK; its result is then passed to the edit screen by hand, since the two
		// activities are not linked.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Bitmap cropped = BitmapFactory.decodeFile(crop.getStringExtra("image-path"));
		// The 300x200 input comes out square.
		assertEquals(cropped.getWidth(), cropped.getHeight());
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, null);
		// The upload finishes in the background and ends with the upload toast.
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.upload_succesful).equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// A friend record pointing at the user itself and flagged as a DropYa picture lets the
		// friend picture request fetch the uploaded image in medium size.
		Friend me = new Friend();
		me.iD = anna.iD;
		me.picture = Friend.PICTURE_DROPYA;
		Bitmap stored = new FriendRequest(anna.api_key).getProfilePicture(app, me, "medium");
		// The medium picture on the backend is 200x200.
		assertEquals(200, stored.getWidth());
		assertEquals(200, stored.getHeight());
		// The picture flag is set both on the backend and in the local app-user row.
		assertEquals(Friend.PICTURE_DROPYA, new FriendRequest(anna.api_key).getFriend(anna.iD).picture);
		assertEquals(Friend.PICTURE_DROPYA, new FriendDAO(app).getAppUser().picture);
		assertBlue((ImageView) screen.findViewById(R.id.edit_iv_profilepic));

		// After saving, a newly built profile shows the same blue picture.
		save(screen);
		assertBlue((ImageView) profile().findViewById(R.id.iv_profilepic));
	}

	/**
	 * Samples the centre pixel against thresholds rather than an exact colour, since JPEG encoding
	 * shifts colours slightly; a drawable that is not a BitmapDrawable causes a
	 * ClassCastException.
	 */
	private static void assertBlue(ImageView view) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
	}

	@Test
	public void deletingTheAccountLogsOut() throws Exception {
		// The main screen is built first so that its shadow records the login screen started on
		// logout.
		MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
		AppUserEditActivity screen = edit(profile());
		screen.findViewById(R.id.edit_delete_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The default of true means a missing flag does not count as logged out; the wait ends
		// only once the flag is written false.
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !prefs.getBoolean("flag_login_status", true);
			}
		});
		// Drains the main looper so the logout reaches the main screen before its started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(master).getNextStartedActivity().getComponent().getClassName());
		// The account is gone on the backend and the local app user is removed.
		assertNull(new LoginRequest().login(login(), new LoginResult()).user);
		assertNull(new FriendDAO(app).getAppUser());
	}

	@Test
	public void passwordChangeAndCreation() throws Exception {
		AppUserProfileActivity profile = profile();
		profile.findViewById(R.id.bt_change_pw).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_old_pw)).setText("wrong");
		((EditText) dialog.findViewById(R.id.et_new_pw)).setText("new1");
		((EditText) dialog.findViewById(R.id.et_new_pw_c)).setText("new2");
		// Mismatched new passwords are caught at once, with the error set on the first
		// new-password field.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.passwords_dont_match), ((EditText) dialog.findViewById(R.id.et_new_pw)).getError());
		((EditText) dialog.findViewById(R.id.et_new_pw_c)).setText("new1");
		// With matching new passwords the old one is checked by the backend, so its error arrives
		// asynchronously and is waited for.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final EditText old = (EditText) dialog.findViewById(R.id.et_old_pw);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return old.getError() != null;
			}
		});
		assertEquals(app.getString(R.string.password_is_not_correct), old.getError().toString());
		old.setText("secret");
		// With the correct old password the change goes through; success shows only as a toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getString(R.string.your_password_has_changed).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// A login with the new password proves the backend changed it.
		User renewed = login();
		renewed.password = "new1";
		assertNotNull(new LoginRequest().login(renewed, new LoginResult()).user);

		// a Facebook account gets a password of its own
		User fb = new User();
		fb.access_token = "token-of-ben";
		// A Facebook login with this token yields a second user.
		User ben = new LoginRequest().loginFb(fb, new LoginResult()).user;
		DropYaConfig.logout(app);
		Host.loginAs(ben);
		// Marking the account type facebook makes the profile treat this user as having no
		// password of its own.
		prefs.edit().putString("account_type", "facebook").commit();
		AppUserProfileActivity fbProfile = profile();
		// A Facebook-only account has no password to change, so that button is hidden.
		assertEquals(View.GONE, fbProfile.findViewById(R.id.bt_change_pw).getVisibility());
		fbProfile.findViewById(R.id.edit_createPw_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.cpw_et_new_pw)).setText("own");
		((EditText) create.findViewById(R.id.cpw_et_repeat_new_password)).setText("own");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Creating a password turns the account type into both; the create button then hides.
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "both".equals(prefs.getString("account_type", null));
			}
		});
		assertEquals(View.GONE, fbProfile.findViewById(R.id.edit_createPw_button).getVisibility());
		// The Facebook user can now log in by email with the new password.
		User byMail = new User(null, null, ben.email);
		byMail.password = "own";
		assertNotNull(new LoginRequest().login(byMail, new LoginResult()).user);
	}

	@Test
	public void facebookIsConnectedFromTheProfileAndFromTheSettings() throws Exception {
		// The token set here is the one the connect flow links; the loginFb check below uses the
		// same value.
		System.setProperty("facebook.token", "token-of-anna");
		AppUserProfileActivity profile = profile();
		View connect = profile.findViewById(R.id.buttonFBLoginLogout);
		assertEquals(View.VISIBLE, connect.getVisibility());
		connect.performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "both".equals(prefs.getString("account_type", null));
			}
		});
		// Once linked, the connect button hides on the same screen instance.
		assertEquals(View.GONE, connect.getVisibility());
		User byFacebook = new User();
		byFacebook.access_token = "token-of-anna";
		// Logging in with that token returns the same user id, so the account and the token are
		// linked.
		assertEquals(anna.iD, new LoginRequest().loginFb(byFacebook, new LoginResult()).user.iD);

		// A second user repeats the connect, this time from the settings screen.
		User cleo = Host.register("Cleo", "cleo@example.org");
		DropYaConfig.logout(app);
		Host.loginAs(cleo);
		System.setProperty("facebook.token", "token-of-cleo");
		// opened, left and opened again
		Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
		// Connecting must still work on a second settings instance after the first one was
		// destroyed.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.bt_fb_connect).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only a real fbid ends the wait: not null, not empty and not the literal string
				// null.
				return new FriendDAO(app).getAppUser().fbid != null && !new FriendDAO(app).getAppUser().fbid.isEmpty()
						&& !"null".equals(new FriendDAO(app).getAppUser().fbid);
			}
		});
		User cleoByFacebook = new User();
		cleoByFacebook.access_token = "token-of-cleo";
		assertEquals(cleo.iD, new LoginRequest().loginFb(cleoByFacebook, new LoginResult()).user.iD);
	}

	@Test
	public void leavingTheProfileWhileARequestRunsKeepsTheAnswer() throws Exception {
		// Background work is held in a paused executor, so the request started below cannot finish
		// before the screen is left.
		PausedExecutorService background = Host.holdBackgroundWork();
		ActivityController<AppUserProfileActivity> profile = Robolectric.buildActivity(AppUserProfileActivity.class).setup();
		profile.get().findViewById(R.id.bt_change_pw).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_old_pw)).setText("secret");
		((EditText) dialog.findViewById(R.id.et_new_pw)).setText("new1");
		((EditText) dialog.findViewById(R.id.et_new_pw_c)).setText("new1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Host.leave gets the screen and the held work; the toast checked next must still appear
		// although the profile was left while its password request was pending.
		Host.leave(profile, background);
		assertEquals(app.getString(R.string.your_password_has_changed), ShadowToast.getTextOfLatestToast());

		System.setProperty("facebook.token", "token-of-anna");
		// A new profile instance runs the Facebook connect, again left while the request is held.
		profile = Robolectric.buildActivity(AppUserProfileActivity.class).setup();
		profile.get().findViewById(R.id.buttonFBLoginLogout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.leave(profile, background);
		// The account type still reached both although the profile did not stay open.
		assertEquals("both", prefs.getString("account_type", null));

		User cleo = Host.register("Cleo", "cleo@example.org");
		DropYaConfig.logout(app);
		Host.loginAs(cleo);
		System.setProperty("facebook.token", "token-of-cleo");
		// The same check for the settings connect as the second user; its result toast must appear
		// after leaving.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(R.id.bt_fb_connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.leave(settings, background);
		assertEquals("Connect successful!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carModeSwitch() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBox carMode = (CheckBox) settings.findViewById(R.id.cb_car_mode);
		assertFalse(carMode.isChecked());
		// Each click writes pref_car_mode at once; each read uses the opposite default, so an
		// unwritten key fails the check.
		carMode.performClick();
		assertTrue(prefs.getBoolean("pref_car_mode", false));
		carMode.performClick();
		assertFalse(prefs.getBoolean("pref_car_mode", true));
	}

	@Test
	public void aboutShowsVersionImprintAndLicences() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		StringBuilder texts = new StringBuilder();
		// Gathers the text of every TextView in the window, so the asserts do not depend on view
		// ids.
		collect(about.getWindow().getDecorView(), texts);
		// The version line is the app_version label, a space, then 1.0.
		assertTrue(texts.toString().contains(app.getString(R.string.app_version) + " 1.0"));
		assertTrue(texts.toString().contains(app.getString(R.string.app_impressum)));
		assertTrue(texts.toString().contains("stand-ins"));
	}

	/**
	 * Depth-first walk over the view tree that appends each TextView's text followed by a newline.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
