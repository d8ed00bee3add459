/*
 * Drives the request layer and BackendService's full sync against a backend that is started before
 * and stopped after every test, then checks the local store, the preferences and the broadcasts.
 * Host sets up the users, friendships and drops. The service takes its key from the default shared
 * preferences, so a test writes the key there before it starts the service.
 */
package de.tordevo.dropyalib.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import de.tordevo.dropya.Host;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.exceptions.AuthException;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.LoginResult;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.services.BackendService;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request layer against the replacement backend, and the full sync of BackendService. */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startBackend();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	@Test
	public void aDropForMeReachesMyStoreByTheFullSync() throws Exception {
		User anna = Host.register("Anna", "anna@example.org");
		User ben = Host.register("Ben", "ben@example.org");
		Host.befriend(anna, ben);
		Drop created = Host.drop(anna, "hello Ben", 1, 52.52, 13.40, (long) ben.iD);
		// This drop is addressed to Anna only, so Ben's fetch below must leave it out and the
		// count stays at one.
		Host.drop(anna, "for somebody else", 1, 52.52, 13.40, (long) anna.iD);

		List<Drop> bensDrops = new DropRequest(ben.api_key).fetchDrops();
		assertEquals(1, bensDrops.size());
		assertEquals("hello Ben", bensDrops.get(0).text);
		assertTrue(bensDrops.get(0).active);

		// commit() writes synchronously, so the key is in place before the service reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_api_key", ben.api_key).commit();
		app.startService(new Intent(BackendService.ACTION_LOAD_ALL));
		// Under Robolectric, startService only records the intent, so the sync has to run here
		// before anything is checked.
		Host.runStartedServices();

		Drop stored = new DropDAO(app).findDrop(created.iD);
		assertEquals("hello Ben", stored.text);
		assertEquals("Anna Test", stored.sender_name);
		assertEquals(Arrays.asList((long) ben.iD), stored.receiver);
		assertEquals("Anna Test", new FriendDAO(app).fetchConfirmedFriends().get(0).name);
		// The first row of the activity feed has to be the friendship confirmation, with Anna's id
		// as its item.
		Cursor feed = app.getContentResolver().query(DropYaProvider.ACTIVITIES_URI,
				new String[] {"object", "action", "item"}, null, null, null);
		assertTrue(feed.moveToFirst());
		assertEquals("Friends", feed.getString(0));
		assertEquals("confirmed", feed.getString(1));
		assertEquals(anna.iD, feed.getInt(2));
		feed.close();
		// Only the most recent broadcast is checked, so the dataset-changed notice must be the
		// last thing the sync sends.
		Intent changed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("action_dataset_changed", changed.getAction());
		assertEquals(3, changed.getIntExtra("action", -1));
	}

	@Test
	public void wrongPasswordAndTakenEmailAreRefused() {
		Host.register("Anna", "anna@example.org");
		User wrong = new User(null, null, "anna@example.org");
		wrong.password = "guess";
		LoginResult result = new LoginRequest().login(wrong, new LoginResult());
		// 99 is the backend's code for a refused login, and the result then carries no user.
		assertEquals(99, result.resultCode);
		assertNull(result.user);

		// Names and password are all set, so register's missing-parameter check passes and only
		// the taken e-mail address can refuse it, giving 5.
		User again = new User("Other", "Anna", "anna@example.org");
		again.password = "x";
		assertEquals(5, new LoginRequest().register(again, new LoginResult()).resultCode);
	}

	@Test
	public void aRefusedKeyLogsOut() throws Exception {
		try {
			// The backend knows no such key, so the request layer must throw AuthException instead
			// of returning a list.
			new DropRequest("not-a-key").fetchDrops();
			fail("a refused key must throw");
		} catch (AuthException expected) {
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flag_login_status", true)
				.putString("app_api_key", "not-a-key").commit();
		app.startService(new Intent(BackendService.ACTION_LOAD_ALL));
		Host.runStartedServices();

		// The default is true, so the assertion fails unless the service has actually written
		// false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("flag_login_status", true));
		boolean loggedOut = false;
		// Every broadcast is searched, since the logout notice need not be the last one sent.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			loggedOut |= "action_logout".equals(sent.getAction());
		}
		assertTrue(loggedOut);
	}

	@Test
	public void answersWithoutSomeFieldsAreReadAsFarAsTheyGo() {
		Drop drop = JSONParser.parseDrop("{\"data\":{\"id\":7,\"text\":\"hi\",\"sender\":{\"uid\":\"3\",\"name\":\"Anna\"},"
				+ "\"lat\":\"52.5\",\"lng\":\"13.4\",\"radius\":\"60\",\"valid_from\":null,"
				+ "\"valid_to\":\"2030-01-02 03:04:05\",\"seen\":null}}");
		assertEquals(7, drop.iD);
		assertEquals(new Drop().validFrom, drop.validFrom);
		assertTrue(drop.validTo > 0);

		String noData = "{\"errorcode\":0}";
		// With no data field, each parser must give null rather than throw.
		assertNull(JSONParser.parseFriend(noData, 0));
		assertNull(JSONParser.parseUser(noData));
		assertNull(JSONParser.parseDropComment(noData));
		assertNull(JSONParser.parseActivity(noData));
	}
}
