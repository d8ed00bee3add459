/*
 * Robolectric tests feed the app's push receiver with broadcasts shaped like C2DM ones and check
 * what lands in the local database, the notification manager and the started services, against a
 * backend Host runs for each test. Two users are registered in setUp, and the first is logged in.
 * Payloads are built from real backend replies through data(), so the handler sees the JSON a
 * server push would carry. Each delivery idles the main looper and then runs the services it
 * started through Host.runStartedServices, whose intents the tests inspect. The last test talks to
 * the car client's broadcast receiver instead of C2DM.
 */
package de.tordevo.dropya.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.activities.DropActivity;
import de.tordevo.dropya.activities.FriendsFragmentActivity;
import de.tordevo.dropya.activities.LoginActivity;
import de.tordevo.dropya.iam.MessageReceiver;
import de.tordevo.dropya.iam.MessageSender;
import de.tordevo.dropya.service.DropService;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.backend.WebRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.User;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration, push messages, and the car client's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;
	/**
	 * Both users exist in every test; only the first is logged in, and the second sends drops and
	 * friend data.
	 */
	private User anna, ben;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		ben = Host.register("Ben", "ben@example.org");
		Host.loginAs(anna);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/** What the push service broadcasts, with the app's category as C2DM addresses it. */
	private List<Intent> deliver(String action, String extra, String value) throws Exception {
		app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(extra, value));
		// Receivers run on the main looper, so it is drained before the services they started are
		// run and their intents returned.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return Host.runStartedServices();
	}

	private List<Intent> push(String json) throws Exception {
		// Push payloads travel as JSON text in the drop extra.
		return deliver("com.google.android.c2dm.intent.RECEIVE", "drop", json);
	}

	/** The data of a backend reply, as the backend puts it into a push message. */
	private static Object data(String key, String url, String action, JSONObject request) throws Exception {
		// Requests the backend with the given key and keeps only the reply's data field, or null
		// if the reply has none.
		return new JSONObject(new WebRequest(key).request(url, action, request)).opt("data");
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	private static String opens(PendingIntent intent) {
		// Class name of the component the pending intent would start.
		return shadowOf(intent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void theRegistrationIdReachesTheBackend() throws Exception {
		// Cleared preferences make the login screen start with no saved session.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(de.tordevo.dropya.R.id.et_email)).setText("anna@example.org");
		((android.widget.EditText) login.findViewById(de.tordevo.dropya.R.id.et_password)).setText("secret");
		login.findViewById(de.tordevo.dropya.R.id.bt_login).performClick();
		Host.waitFor(new java.util.concurrent.Callable<Boolean>() {
			@Override
			public Boolean call() {
				return login.isFinishing();
			}
		});
		Intent register = null;
		// Drains every started service and keeps the last C2DM REGISTER among them, skipping the
		// other services started by the login.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			register = "com.google.android.c2dm.intent.REGISTER".equals(started.getAction()) ? started : register;
		}
		// Registration is addressed to the gsf package and carries the app as a parcelable plus a
		// sender id.
		assertEquals("com.google.android.gsf", register.getPackage());
		assertNotNull(register.getParcelableExtra("app"));
		assertNotNull(register.getStringExtra("sender"));

		// The REGISTRATION reply stores the id in app_c2dm_key and forwards it to the backend.
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "registration-of-anna");
		assertEquals("registration-of-anna", PreferenceManager.getDefaultSharedPreferences(app).getString("app_c2dm_key", null));
		assertEquals("registration-of-anna", Host.backend.getPushToken("anna@example.org"));
	}

	@Test
	public void dropMessagesStoreAndRemoveDropsAndReachTheService() throws Exception {
		Host.befriend(anna, ben);
		Drop created = Host.drop(ben, "pushed", Drop.VISIBILITY_MAP_ONLY, 52.52, 13.40, (long) anna.iD);
		// With the service marked running, the push handler passes the stored drop to DropService
		// as ACTION_ADD_DROP, which the loop below picks out.
		DropService.SERVICE_RUNNING = true;
		JSONObject message = new JSONObject().put("object", "Drop").put("data",
				data(anna.api_key, "https://service.example/api/Drop.php", "get", new JSONObject().put("dropid", created.iD)));
		Intent add = null;
		// Keeps the last ACTION_ADD_DROP among the started services.
		for (Intent ran : push(message.toString())) {
			add = DropService.ACTION_ADD_DROP.equals(ran.getAction()) ? ran : add;
		}
		assertEquals("pushed", new DropDAO(app).findDrop(created.iD).text);
		assertEquals(created.iD, ((Drop) add.getParcelableExtra("extra_drop")).iD);

		// A delete message carries the word delete as its data and the drop id next to it; the
		// local row is removed.
		push(new JSONObject().put("object", "Drop").put("data", "delete").put("id", created.iD).toString());
		assertNull(new DropDAO(app).findDrop(created.iD));
	}

	@Test
	public void commentAndFriendMessagesNotify() throws Exception {
		Drop mine = Host.drop(anna, "mine", Drop.VISIBILITY_VISIBLE, 52.52, 13.40, (long) ben.iD);
		// Loading first puts the commented drop into the local database.
		BackendLoader.loadAll(app, anna.api_key);
		push(new JSONObject().put("object", "DropComment").put("data", new JSONObject().put("dropid", mine.iD)
				.put("commentid", 1).put("action", "create").put("sender", ben.iD)).toString());
		// The comment notification uses id 3 and opens the drop.
		assertEquals(DropActivity.class.getName(), opens(notification(3).contentIntent));

		JSONObject annaUser = (JSONObject) data(anna.api_key, "https://service.example/api/User.php", "get",
				new JSONObject().put("friend", anna.iD));
		JSONObject benUser = (JSONObject) data(anna.api_key, "https://service.example/api/User.php", "get",
				new JSONObject().put("friend", ben.iD));
		// The second user appears as user1 and the logged-in user as user2; the friend row for the
		// second user is stored with status 0 for requested.
		push(new JSONObject().put("object", "Friends").put("errorcode", 0).put("data", new JSONObject()
				.put("status", "requested").put("user1", benUser).put("user2", annaUser)).toString());
		assertEquals(0, new FriendDAO(app).getFriend(ben.iD).status);
		// The request notification, id 2, opens the friends screen on tab page 1.
		Intent requests = shadowOf(notification(2).contentIntent).getSavedIntent();
		assertEquals(FriendsFragmentActivity.class.getName(), requests.getComponent().getClassName());
		assertEquals(1, requests.getIntExtra("extra_tab_page", 0));

		push(new JSONObject().put("object", "Android-App-Update").put("data", "Version 2 is out").toString());
		// An update message shows its data text as the content of notification 4.
		assertEquals("Version 2 is out", shadowOf(notification(4)).getContentText());
	}

	@Test
	public void friendshipMessagesLoadFriendsAndTheirDrops() throws Exception {
		Host.befriend(anna, ben);
		Drop forAnna = Host.drop(ben, "now that we are friends", Drop.VISIBILITY_VISIBLE, 52.52, 13.40, (long) anna.iD);
		JSONObject annaUser = (JSONObject) data(anna.api_key, "https://service.example/api/User.php", "get",
				new JSONObject().put("friend", anna.iD));
		JSONObject benUser = (JSONObject) data(anna.api_key, "https://service.example/api/User.php", "get",
				new JSONObject().put("friend", ben.iD));
		// A confirmed status stores the friend with status 1 and pulls in the drops that friend
		// addressed to the logged-in user.
		push(new JSONObject().put("object", "Friends").put("errorcode", 0).put("data", new JSONObject()
				.put("status", "confirmed").put("user1", annaUser).put("user2", benUser)).toString());
		assertEquals(1, new FriendDAO(app).getFriend(ben.iD).status);
		assertEquals("now that we are friends", new DropDAO(app).findDrop(forAnna.iD).text);

		User cleo = Host.register("Cleo", "cleo@example.org");
		Host.befriend(anna, cleo);
		// A bare pleaseFetchFriends message reloads the whole list, which picks up the third user
		// for two confirmed friends.
		push(new JSONObject().put("object", "Friends").put("data", "pleaseFetchFriends").toString());
		assertEquals(2, new FriendDAO(app).fetchConfirmedFriends().size());

		Drop offer = new Drop();
		offer.text = "part of a package";
		offer.latitude = 48.1;
		offer.longitude = 11.5;
		offer.radius = 50;
		offer.packageid = 7;
		offer.purpose = Drop.DROP_PUBLIC;
		// A public drop in package 7 by the third user; the checkout message with id 7 loads it
		// locally with its package id.
		Drop packaged = new DropRequest(cleo.api_key).insertDrop(offer);
		push(new JSONObject().put("object", "UserPackage").put("id", 7).put("data", "checkout").toString());
		assertEquals(7, new DropDAO(app).findDrop(packaged.iD).packageid);
	}

	@Test
	public void theCarClientCreatesADropAndHearsOfFiredOnes() throws Exception {
		Intent create = new Intent(MessageReceiver.ACTION_CREATE_DROP).putExtra("text", "parked here")
				.putExtra("lat", 52.5).putExtra("lng", 13.4).putExtra("radius", 40);
		// The car client's create broadcast, sent while logged in, makes the app create the drop
		// for the logged-in user on the backend.
		app.sendBroadcast(create);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Host.runStartedServices();
		List<Drop> annas = new DropRequest(anna.api_key).fetchDrops();
		assertEquals(1, annas.size());
		// The car client's text ends up in vendor_info, not in text.
		assertEquals("parked here", annas.get(0).vendor_info);
		assertEquals(40, annas.get(0).radius);

		DropYaConfig.logout(app);
		// Clearing the recorded broadcasts leaves only those sent after logout to inspect.
		shadowOf(app).clearBroadcastIntents();
		app.sendBroadcast(create);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		boolean noUser = false;
		// Any one ACTION_NO_USER addressed to the car package passes; the |= keeps a match once
		// found.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			noUser |= MessageSender.ACTION_NO_USER.equals(sent.getAction())
					&& MessageSender.PACKAGE.equals(sent.getPackage());
		}
		assertTrue(noUser);
	}
}
