/*
 * Exercises the main screen under Robolectric with a backend holding two befriended users and
 * three drops. One drop is readable from anywhere and one is locked to its place, both sent to the
 * logged-in user, and the third was sent by that user. setUp loads this data into the local
 * database and fixes the device location before any test opens the screen. open() then waits until
 * the map shows all three markers. Tests act through the map, the list tab, the menu and the left
 * drawer, and read results from markers, started activities and services, toasts, preferences and
 * the alarm manager.
 */
package de.tordevo.dropya.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.R;
import de.tordevo.dropya.service.DropService;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.LoginRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.services.DropDeleteService;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: map, list, filter, map type, drawer, tutorial, logout, expiry. */
@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private User anna, ben;
	private Drop visible, locked, own;
	private ActivityController<MasterActivity> controller;
	private MasterActivity master;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		ben = Host.register("Ben", "ben@example.org");
		// The drops below each name the other user as receiver, after the two are made friends on
		// the server.
		Host.befriend(anna, ben);
		visible = Host.drop(ben, "readable from anywhere", Drop.VISIBILITY_VISIBLE, 52.5200, 13.4000, (long) anna.iD);
		locked = Host.drop(ben, "read it at its place", Drop.VISIBILITY_MAP_ONLY, 52.5205, 13.4010, (long) anna.iD);
		own = Host.drop(anna, "my own", Drop.VISIBILITY_MAP_ONLY, 52.5195, 13.3990, (long) ben.iD);
		// The session belongs to the first user. BackendLoader.loadAll fills the local database
		// from the server with that user's key, which the expiry test relies on when it edits a
		// drop before opening the screen.
		Host.loginAs(anna);
		BackendLoader.loadAll(app, anna.api_key);
		// The location fix sits exactly on the coordinates of the readable drop.
		Host.fix(52.5200, 13.4000);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/**
	 * Builds and sets up the screen, then waits for exactly three markers, one per drop from
	 * setUp. A test that changes the drops before opening must keep that count, or this wait never
	 * passes.
	 */
	private void open() throws Exception {
		controller = Robolectric.buildActivity(MasterActivity.class).setup();
		master = controller.get();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map().getMarkers().size() == 3;
			}
		});
	}

	private GoogleMap map() {
		// The map comes from the fragment registered under the tag "map", cast to
		// SupportMapFragment.
		return ((SupportMapFragment) master.getSupportFragmentManager().findFragmentByTag("map")).getMap();
	}

	/**
	 * Markers carry the drop id as their title, so a drop is found by comparing its id as text.
	 * null means the drop has no marker, which the refresh and expiry tests use to detect arrival
	 * and removal.
	 */
	private Marker marker(Drop drop) {
		for (Marker m : map().getMarkers()) {
			if (String.valueOf(drop.iD).equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the class name of the next queued activity start, consuming it, or null when nothing
	 * was started.
	 */
	private String nextStarted() {
		Intent next = shadowOf(master).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void mapShowsTheDropsAndOpensTheReadableOnes() throws Exception {
		open();
		// The locked drop and the user's own drop are each drawn with their own icon, checked by
		// drawable resource id.
		assertEquals(R.drawable.drop_gesperrt, marker(locked).getIcon().getResourceId());
		assertEquals(R.drawable.drop_grau, marker(own).getIcon().getResourceId());
		// Clearing the queue removes starts made while opening, such as the tutorial, so the next
		// read belongs to the marker tap.
		shadowOf(master).clearNextStartedActivities();

		// Tapping the readable drop opens DropActivity with that drop as extra_drop and marks it
		// seen in the local database.
		map().clickMarker(marker(visible));
		Intent read = shadowOf(master).getNextStartedActivity();
		assertEquals(DropActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(visible.iD, ((Drop) read.getParcelableExtra("extra_drop")).iD);
		assertTrue(new DropDAO(app).findDrop(visible.iD).seen > 0);

		// A picture named after the sender id is written into the cache directory before the
		// locked drop is tapped; the tap opens nothing and shows the locked_drop toast.
		File sender = new File(app.getCacheDir(), locked.sender_id + ".jpg");
		FileOutputStream out = new FileOutputStream(sender);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		map().clickMarker(marker(locked));
		assertNull(nextStarted());
		assertEquals(app.getString(R.string.locked_drop), ShadowToast.getTextOfLatestToast());
		// the window, reused for a sender without a picture, shows the placeholder
		sender.delete();
		// clickMarker returns the info window view, whose badge falls back to the avatar drawable
		// once the sender picture is gone.
		ImageView badge = (ImageView) map().clickMarker(marker(locked)).findViewById(R.id.badge);
		assertEquals(R.drawable.avatar, shadowOf(badge.getDrawable()).getCreatedFromResId());

		// The user's own drop opens even though it is map-only.
		map().clickMarker(marker(own));
		assertEquals(DropActivity.class.getName(), nextStarted());

		// A long press on the map starts PlaceDropFActivity with the pressed point as
		// extra_location, so 52.53 comes back as its latitude.
		map().longClick(new LatLng(52.53, 13.41));
		Intent place = shadowOf(master).getNextStartedActivity();
		assertEquals(PlaceDropFActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(52.53, ((Location) place.getParcelableExtra("extra_location")).getLatitude(), 1e-9);
	}

	private ListView showList() throws Exception {
		// Selects the second tab, the list, and idles the main looper so the tab change runs. It
		// then waits until the adapter has at least one row.
		master.getSupportActionBar().selectTab(master.getSupportActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) master.findViewById(android.R.id.list);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	@Test
	public void listTabShowsTheDropsAndOpensOne() throws Exception {
		open();
		ListView list = showList();
		// the unread ones; the own drop, seen by its sender, is on the other page
		assertEquals(2, list.getAdapter().getCount());
		// Laying the list out at 480 by 800 and populating it creates the row views that the loop
		// reads its sender and text views from.
		list.layout(0, 0, 480, 800);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView sender = (TextView) list.getChildAt(i).findViewById(R.id.tv_sender);
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_text);
			// The locked drop's row hides its text behind not_exploded and shows the sender in
			// bold italic.
			if (list.getItemIdAtPosition(i) == locked.iD) {
				assertEquals(app.getString(R.string.not_exploded), text.getText().toString());
				assertEquals(Typeface.BOLD_ITALIC, sender.getTypeface().getStyle());
			}
		}
		shadowOf(master).clearNextStartedActivities();
		// row ends as the position of the readable drop, or stays -1 if that drop is not listed.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			row = list.getItemIdAtPosition(i) == visible.iD ? i : row;
		}
		shadowOf(list).performItemClick(row);
		assertEquals(DropActivity.class.getName(), nextStarted());
		// Opening from the list is checked through the drop's read flag, while the marker test
		// checks its seen time.
		assertTrue(new DropDAO(app).findDrop(visible.iD).read);
	}

	@Test
	public void listTabSurvivesRecreation() throws Exception {
		open();
		showList();
		Bundle state = new Bundle();
		// State is saved before the screen is torn down, then handed to a new controller that must
		// come back on the list tab at index 1.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(MasterActivity.class).setup(state);
		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void filterNarrowsTheMap() throws Exception {
		open();
		master.findViewById(R.id.bt_read).performClick();
		// bt_read starts DropFilterActivity for a result. That intent builds the filter screen
		// itself, whose choice is saved as radios = 2 and returned through receiveResult.
		Intent filter = shadowOf(master).getNextStartedActivityForResult().intent;
		assertEquals(DropFilterActivity.class.getName(), filter.getComponent().getClassName());

		DropFilterActivity filterActivity = Robolectric.buildActivity(DropFilterActivity.class, filter).setup().get();
		filterActivity.findViewById(R.id.rb_dropsfromme).performClick();
		shadowOf(filterActivity).clickMenuItem(R.id.menu_done);
		assertEquals(2, prefs.getInt("radios", -1));
		shadowOf(master).receiveResult(filter, android.app.Activity.RESULT_OK, shadowOf(filterActivity).getResultIntent());
		// Only the user's own drop passes the filter, leaving one marker.
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return map().getMarkers().size() == 1;
			}
		});
		assertNotNull(marker(own));
	}

	@Test
	public void mapTypeSwitchesAndIsKept() throws Exception {
		open();
		// Each action_map click switches between hybrid and normal; the hybrid choice is also
		// saved under pref_google_map_type.
		shadowOf(master).clickMenuItem(R.id.action_map);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, prefs.getInt("pref_google_map_type", -1));
		shadowOf(master).clickMenuItem(R.id.action_map);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
	}

	/**
	 * Clicks the left drawer row at the given position: 0 to 3 open screens, 4 switches the
	 * location service and 5 starts a full refresh.
	 */
	private void drawer(int position) {
		ListView drawer = (ListView) master.findViewById(R.id.left_drawer);
		shadowOf(drawer).performItemClick(position);
	}

	/**
	 * Reads the label of drawer row 4, the location switch.
	 */
	private CharSequence locationEntry() {
		ListView drawer = (ListView) master.findViewById(R.id.left_drawer);
		return (CharSequence) drawer.getAdapter().getItem(4);
	}

	@Test
	public void drawerOpensItsScreensAndSwitchesTheService() throws Exception {
		open();
		shadowOf(master).clearNextStartedActivities();
		String[] screens = {FriendsFragmentActivity.class.getName(), SettingsActivity.class.getName(),
				AppUserProfileActivity.class.getName(), AboutActivity.class.getName()};
		for (int i = 0; i < 4; i++) {
			drawer(i);
			assertEquals(screens[i], nextStarted());
		}

		// the main screen started the location service
		assertEquals(DropService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The row label follows the static DropService.SERVICE_RUNNING flag, which the test sets
		// by hand. While it is true the row shows location_off, and a click asks for confirmation
		// before DropService is stopped.
		DropService.SERVICE_RUNNING = true;
		assertEquals(app.getString(R.string.location_off), locationEntry());
		drawer(4);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DropService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// With the flag false the row offers location_on, and a click starts DropService without a
		// dialog and relabels the row. The flag is left false for later tests.
		DropService.SERVICE_RUNNING = false;
		assertEquals(app.getString(R.string.location_on), locationEntry());
		drawer(4);
		assertEquals(DropService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.location_off), locationEntry());
	}

	@Test
	public void drawerRefreshRunsTheFullSync() throws Exception {
		open();
		// A drop created on the server after the screen opened reaches the map only through the
		// refresh in drawer row 5. Its toast shows at once, while the service the refresh starts
		// is run by Host.runStartedServices.
		final Drop later = Host.drop(ben, "new after login", Drop.VISIBILITY_VISIBLE, 52.5210, 13.4020, (long) anna.iD);
		drawer(5);
		assertEquals(app.getString(R.string.refreshing_all_data), ShadowToast.getTextOfLatestToast());
		Host.runStartedServices();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return marker(later) != null;
			}
		});
	}

	@Test
	public void tutorialShowsOnceAndOnHelp() throws Exception {
		open();
		// The first open starts TutorialActivity, and a click on its main layout closes it.
		Intent tutorial = shadowOf(master).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		TutorialActivity shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		shown.findViewById(R.id.rl_main).performClick();
		assertTrue(shown.isFinishing());

		// A second main screen starts nothing, since the tutorial counts as shown, yet iv_help
		// still opens it.
		MasterActivity second = Robolectric.buildActivity(MasterActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
		second.findViewById(R.id.iv_help).performClick();
		assertEquals(TutorialActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedKeyBringsBackTheLoginForm() throws Exception {
		open();
		shadowOf(master).clearNextStartedActivities();
		// renewed elsewhere, the key that this device holds is refused
		new LoginRequest().renew(anna.api_key);
		drawer(5);
		Host.runStartedServices();
		// The refusal ends the main screen and starts LoginActivity with FLAG_ACTIVITY_CLEAR_TASK.
		// It also resets FriendDAO.APP_USER_ID to -1 and removes the local app user.
		assertTrue(master.isFinishing());
		Intent login = shadowOf(master).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(-1, FriendDAO.APP_USER_ID);
		assertNull(new FriendDAO(app).getAppUser());
	}

	@Test
	public void theNextDropToExpireIsRemovedAtItsEnd() throws Exception {
		// Before the screen opens, the readable drop is set to expire 60000 ms from now in the
		// local database, making it the next to expire. The alarm the screen sets must fire at
		// exactly that validTo.
		Drop expiring = new DropDAO(app).findDrop(visible.iD);
		expiring.validTo = System.currentTimeMillis() + 60000;
		new DropDAO(app).updateDrop(expiring);
		open();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		AlarmManagerAlarm alarm = new AlarmManagerAlarm(am);
		assertEquals(expiring.validTo, alarm.time);
		// The alarm carries an intent for DropDeleteService. Starting and running it deletes the
		// drop locally, and the map falls to two markers.
		Intent delete = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(DropDeleteService.class.getName(), delete.getComponent().getClassName());

		app.startService(delete);
		Host.runStartedServices();
		assertNull(new DropDAO(app).findDrop(visible.iD));
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return marker(visible) == null && map().getMarkers().size() == 2;
			}
		});
		// the alarm can outlive the drop
		app.startService(delete);
		// A second run for a drop already deleted leaves the screen open.
		Host.runStartedServices();
		assertFalse(master.isFinishing());
	}

	/** The alarm that the main screen set for DropDeleteService. */
	private static class AlarmManagerAlarm {
		final long time;
		final android.app.PendingIntent operation;

		/**
		 * Takes the first scheduled alarm whose saved intent names DropDeleteService, skipping
		 * intents without a component, and keeps its trigger time and PendingIntent. With no such
		 * alarm it throws AssertionError, and that throw is also what lets the final fields stay
		 * unassigned on that path.
		 */
		AlarmManagerAlarm(AlarmManager am) {
			for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
				Intent intent = shadowOf(a.operation).getSavedIntent();
				if (intent.getComponent() != null
						&& intent.getComponent().getClassName().equals(DropDeleteService.class.getName())) {
					time = a.triggerAtTime;
					operation = a.operation;
					return;
				}
			}
			throw new AssertionError("no alarm for DropDeleteService");
		}
	}
}
