/*
 * Robolectric tests run DropService against drops that setUp places on the backend and copies into
 * the local database, then feed it location fixes through Host.fix. They check which drops fire,
 * which notification or screen follows, and how the seen report reaches the backend. Each test
 * creates the service through start(), which keeps its controller so tearDown can destroy it while
 * it is still marked running. Firing is read back through the local active flag, the drop
 * notification, and the intents the app starts or broadcasts.
 */
package de.tordevo.dropya.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.DropActivity;
import de.tordevo.dropya.activities.DropNotificationActivity;
import de.tordevo.dropya.iam.MessageSender;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The location service that fires the drops near the user. */
@RunWith(RobolectricTestRunner.class)
public class DropServiceTest {
	private Application app;
	private User anna, ben;
	/**
	 * Three drops: one addressed to the logged-in user, one without receivers about 320 m north of
	 * it, and one addressed to the user whose validity ended a day ago, placed slightly east of
	 * the first.
	 */
	private Drop mine, everyone, expired;
	private ServiceController<DropService> service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		ben = Host.register("Ben", "ben@example.org");
		Host.befriend(anna, ben);
		mine = Host.drop(ben, "for you", Drop.VISIBILITY_MAP_ONLY, 52.5200, 13.4000, (long) anna.iD);
		everyone = Host.drop(ben, "for all", Drop.VISIBILITY_MAP_ONLY, 52.5230, 13.4000);
		Drop old = new Drop();
		old.text = "too late";
		old.latitude = 52.5200;
		old.longitude = 13.4005;
		old.radius = 80;
		// 86400000 ms is one day, so the drop was valid from two days ago until one day ago.
		old.validFrom = System.currentTimeMillis() - 2 * 86400000L;
		old.validTo = System.currentTimeMillis() - 86400000L;
		old.addReceivers(new ArrayList<Long>(Arrays.asList((long) anna.iD)));
		expired = new DropRequest(ben.api_key).insertDrop(old);
		Host.loginAs(anna);
		// Copies the user's drops from the backend into the local database, which the tests read
		// through DropDAO.
		BackendLoader.loadAll(app, anna.api_key);
	}

	@After
	public void tearDown() throws Exception {
		// Destroys only a service this test created and that is still marked running.
		if (service != null && DropService.SERVICE_RUNNING) {
			service.destroy();
		}
		Host.stopBackend();
	}

	private DropService start() {
		// Only onCreate runs; no start command is delivered unless a test sends one.
		service = Robolectric.buildService(DropService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	private Notification dropNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(DropYaConfig.DROP_NOTIFICATION);
	}

	private Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private boolean active(Drop d) {
		// The local active flag turns false once the drop has fired.
		return new DropDAO(app).findDrop(d.iD).active;
	}

	@Test
	public void mainScreenStartsItInTheForeground() throws Exception {
		Robolectric.buildActivity(de.tordevo.dropya.activities.MasterActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DropService.class.getName(), started.getComponent().getClassName());
		DropService running = start();
		assertTrue(DropService.SERVICE_RUNNING);
		Notification foreground = shadowOf(running).getLastForegroundNotification();
		assertEquals(app.getString(R.string.searching_drops), shadowOf(foreground).getContentText());
	}

	@Test
	public void fixesNearADropFireIt() throws Exception {
		start();
		// This fix is about 3.4 km east of every drop, so nothing fires.
		Host.fix(52.5300, 13.4500);
		assertNull(dropNotification());

		// About 15 m from the first drop: it fires and gets a seen time, while the ended drop and
		// the one about 320 m north stay active.
		Host.fix(52.5201, 13.4001);
		assertFalse(active(mine));
		assertTrue(new DropDAO(app).findDrop(mine.iD).seen > 0);
		assertTrue(active(expired));
		assertTrue(active(everyone));
		// With one fired drop, the notification opens that drop directly.
		Intent open = opens(dropNotification());
		assertEquals(DropActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(mine.iD, ((Drop) open.getParcelableExtra("extra_drop")).iD);

		// Running the started services sends the seen report, so the drop is marked reported
		// locally and inactive on the backend.
		Host.runStartedServices();
		assertTrue(new DropDAO(app).findDrop(mine.iD).reported);
		assertFalse(new DropRequest(anna.api_key).getDrop(mine.iD).active);

		// This fix is next to the second drop; with two fired drops, the notification opens the
		// list screen instead.
		Host.fix(52.5229, 13.4001);
		assertFalse(active(everyone));
		Intent list = opens(dropNotification());
		assertEquals(DropNotificationActivity.class.getName(), list.getComponent().getClassName());
		ActivityController<DropNotificationActivity> recent = Robolectric.buildActivity(DropNotificationActivity.class, list).setup();
		final ListView drops = (ListView) recent.get().findViewById(android.R.id.list);
		// The list fills asynchronously, so the wait polls until both drops are shown.
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return drops.getAdapter() != null && drops.getAdapter().getCount() == 2;
			}
		});
		Bundle state = new Bundle();
		recent.saveInstanceState(state).pause().stop().destroy();
		// Restoring from saved state must not add a second fragment.
		DropNotificationActivity again = Robolectric.buildActivity(DropNotificationActivity.class, list).setup(state).get();
		assertEquals(1, again.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void carModeOpensAFiredDropAtOnce() throws Exception {
		// Car mode is set before the service starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_car_mode", true).commit();
		start();
		Host.fix(52.5201, 13.4001);
		// In car mode the drop screen opens at once, and the car client gets a triggered broadcast
		// carrying the drop id.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(DropActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(mine.iD, ((Drop) opened.getParcelableExtra("extra_drop")).iD);
		Intent toTheCar = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			toTheCar = MessageSender.ACTION_DROP_TRIGGERED.equals(sent.getAction()) ? sent : toTheCar;
		}
		assertEquals(MessageSender.PACKAGE, toTheCar.getPackage());
		assertEquals(mine.iD, toTheCar.getIntExtra("dropid", -1));

		// the opened drop is read; the next one's notification opens that one
		Drop read = new DropDAO(app).findDrop(mine.iD);
		read.read = true;
		new DropDAO(app).updateDrop(read);
		Host.fix(52.5229, 13.4001);
		assertEquals(everyone.iD, ((Drop) opens(dropNotification()).getParcelableExtra("extra_drop")).iD);
	}

	@Test
	public void addAndRemoveDropIntentsChangeTheWatchedDrops() throws Exception {
		start();
		// A first fix about 1.1 km south of the first drop gives the service a position without
		// firing anything.
		Host.fix(52.5100, 13.4000);
		Drop later = Host.drop(ben, "pushed", Drop.VISIBILITY_MAP_ONLY, 52.5100, 13.4001, (long) anna.iD);
		BackendLoader.loadAll(app, anna.api_key);
		Intent add = new Intent(app, DropService.class).setAction(DropService.ACTION_ADD_DROP)
				.putExtra("extra_drop", new DropDAO(app).findDrop(later.iD));
		// The added drop lies next to the last fix and fires when it arrives, with no new fix;
		// each start command uses a new start id.
		service.withIntent(add).startCommand(0, 2);
		assertFalse(active(later));

		Host.fix(52.5150, 13.4000);
		// After removal the first drop is no longer watched, so a fix right on it leaves it
		// active.
		service.withIntent(new Intent(app, DropService.class).setAction(DropService.ACTION_REMOVE_DROP)
				.putExtra("extra_drop_id", mine.iD)).startCommand(0, 3);
		Host.fix(52.5201, 13.4001);
		assertTrue(active(mine));
	}

	@Test
	public void offlineTheSeenReportWaitsForItsAlarm() throws Exception {
		start();
		Host.fix(52.5201, 13.4001);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network is cut after the drop fires but before the report service runs, so the
		// report stays unsent.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.runStartedServices();
		assertFalse(new DropDAO(app).findDrop(mine.iD).reported);
		assertTrue(new DropRequest(anna.api_key).getDrop(mine.iD).active);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent retry = null;
		// Finds the retry among the scheduled alarms by the backend service's confirm action.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent saved = shadowOf(alarm.operation).getSavedIntent();
			retry = "de.tordevo.dropyalib.services.BackendService.action.confirmreaddrops".equals(saved.getAction()) ? saved : retry;
		}
		assertNotNull(retry);
		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, starting the saved retry intent sends the report.
		app.startService(retry);
		Host.runStartedServices();
		assertTrue(new DropDAO(app).findDrop(mine.iD).reported);
		assertFalse(new DropRequest(anna.api_key).getDrop(mine.iD).active);
	}
}
