/*
 * Each test starts a fresh backend with four users, Anna, Ben, Cleo and Clemens, of whom Anna and
 * Ben are friends. Ben and Cleo get a red 200×200 picture and Anna is logged in. The friends
 * screen has three pager pages, friends, requests and search, which friendsScreen opens through
 * both the intent extra and the action bar. rows() waits for a page's list and makes its row
 * views. Results are checked on screen, in FriendDAO and on the server; the backend is stopped
 * after every test.
 */
package de.tordevo.dropya.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.R;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends: search, requests, the friends list, profiles and pictures. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private Application app;
	private User anna, ben, cleo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		ben = Host.register("Ben", "ben@example.org");
		cleo = Host.register("Cleo", "cleo@example.org");
		// Clemens has no picture; his name shares "cle" with Cleo, which the search test relies
		// on.
		Host.register("Clemens", "clemens@example.org");
		Host.befriend(anna, ben);
		File face = new File(app.getCacheDir(), "face.jpg");
		FileOutputStream out = new FileOutputStream(face);
		Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Red, so the friends list test can check a pixel of the shown picture.
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		assertTrue(new FriendRequest(ben.api_key).setProfilePicture(face.getPath()));
		assertTrue(new FriendRequest(cleo.api_key).setProfilePicture(face.getPath()));
		Host.loginAs(anna);
		BackendLoader.loadAll(app, anna.api_key);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	private FriendsFragmentActivity friendsScreen(int page) {
		FriendsFragmentActivity screen = Robolectric.buildActivity(FriendsFragmentActivity.class,
				new Intent(app, FriendsFragmentActivity.class).putExtra("extra_tab_page", page)).setup().get();
		// Selecting the tab as well as passing the extra puts the pager on that page.
		screen.getSupportActionBar().setSelectedNavigationItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The list of the page that shows, once it has the given number of rows. */
	private static ListView rows(View page, final int count) throws Exception {
		final ListView list = (ListView) page.findViewById(android.R.id.list);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count + list.getHeaderViewsCount();
			}
		});
		list.layout(0, 0, 480, 800);
		shadowOf(list).populateItems();
		return list;
	}

	private static View page(FriendsFragmentActivity screen, int page) {
		// A FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// which finds the page's fragment without its adapter.
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
	}

	@Test
	public void searchFindsUsersByPartOfTheirName() throws Exception {
		FriendsFragmentActivity screen = friendsScreen(2);
		final EditText query = (EditText) screen.findViewById(R.id.et_search_friend);
		final ListView results = (ListView) screen.findViewById(R.id.lv_friends);
		query.setText("cle");
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Typing alone searches; "cle" matches Cleo and Clemens regardless of case.
				return results.getAdapter() != null && results.getAdapter().getCount() == 2;
			}
		});

		query.setText("Cleo T");
		screen.findViewById(R.id.bt_search).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A search counts as finished when the field is enabled again, so each wait also
				// checks isEnabled.
				return results.getAdapter().getCount() == 1 && query.isEnabled();
			}
		});
		query.setText("Clemens");
		// The keyboard's search action searches like the button.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Clemens Test".equals(((Friend) results.getAdapter().getItem(0)).name) && query.isEnabled();
			}
		});
		query.setText("Zacharias");
		screen.findViewById(R.id.bt_search).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A name nobody has leaves the list empty.
				return results.getAdapter().getCount() == 0 && query.isEnabled();
			}
		});

		query.setText("Cleo T");
		screen.findViewById(R.id.bt_search).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter().getCount() == 1
						&& "Cleo Test".equals(((Friend) results.getAdapter().getItem(0)).name) && query.isEnabled();
			}
		});
		results.layout(0, 0, 480, 800);
		shadowOf(results).populateItems();
		final ImageView picture = (ImageView) results.getChildAt(0).findViewById(R.id.user_image);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The picture is the one Cleo uploaded, 200 px wide.
				return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 200;
			}
		});
		shadowOf(results).performItemClick(0);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		// Search results open the profile with the whole Friend as extra.
		assertEquals(cleo.iD, ((Friend) profile.getParcelableExtra("extra_friend")).iD);
	}

	@Test
	public void aFriendRequestReachesTheOtherUserAfterSync() throws Exception {
		Friend found = new FriendRequest(anna.api_key).search("Cleo").get(0);
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(app, UserProfileActivity.class).putExtra("extra_friend", found)).setup().get();
		// For someone who is not yet a friend, this button sends a friend request.
		profile.findViewById(R.id.bt_add_drop).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertTrue(profile.isFinishing());
		// The toast joins the friend's full name and the sent message.
		assertEquals("Cleo Test " + app.getString(R.string.friend_request_sent), ShadowToast.getTextOfLatestToast());

		DropYaConfig.logout(app);
		Host.loginAs(cleo);
		// Cleo's session, after sync, must hold Anna's request.
		BackendLoader.loadAll(app, cleo.api_key);
		ListView requests = rows(page(friendsScreen(1), 1), 1);
		// Child 1, because child 0 of the requests list is a header.
		assertEquals("Anna Test", ((TextView) requests.getChildAt(1).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void requestsAreAcceptedOrDenied() throws Exception {
		User dora = Host.register("Dora", "dora@example.org");
		User emil = Host.register("Emil", "emil@example.org");
		Friend fa = new Friend();
		fa.iD = anna.iD;
		new FriendRequest(dora.api_key).addFriend(fa);
		new FriendRequest(emil.api_key).addFriend(fa);
		BackendLoader.loadAll(app, anna.api_key);

		FriendsFragmentActivity screen = friendsScreen(1);
		ListView requests = rows(page(screen, 1), 2);
		for (int i = 1; i < requests.getChildCount(); i++) {
			View row = requests.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
			// Dora is accepted and Emil denied; the loop starts at 1 to skip the header.
			row.findViewById(name.startsWith("Dora") ? R.id.bt_accept : R.id.bt_deny).performClick();
		}
		// Waits until the requests page is empty.
		rows(page(screen, 1), 0);
		List<Friend> friends = new FriendRequest(anna.api_key).fetchFriends();
		// Ben and Dora remain as friends on the server.
		assertEquals(2, friends.size());
		assertTrue(new FriendRequest(anna.api_key).fetchFriendRequests().isEmpty());
		// Dora is stored locally with status 1; the denied Emil is not stored at all.
		assertEquals(1, new FriendDAO(app).getFriend(dora.iD).status);
		assertEquals(null, new FriendDAO(app).getFriend(emil.iD));
	}

	@Test
	public void theFriendsListOpensProfilesAndEndsFriendships() throws Exception {
		FriendsFragmentActivity screen = friendsScreen(0);
		ListView friends = rows(page(screen, 0), 1);
		final ImageView picture = (ImageView) friends.getChildAt(0).findViewById(R.id.user_image);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// JPEG compression shifts colour slightly, so red above 200 at (50, 50) is taken
				// as the uploaded picture.
				return picture.getDrawable() instanceof BitmapDrawable
						&& Color.red(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(50, 50)) > 200;
			}
		});

		shadowOf(friends).performItemClick(0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		// The friends list passes a long id, unlike the search's whole Friend.
		assertEquals(ben.iD, open.getLongExtra("extra_friend_id", 0));
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
		assertEquals("Ben Test", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
		assertTrue(profile.findViewById(R.id.tv_name).isShown());
		Button addDrop = (Button) profile.findViewById(R.id.bt_add_drop);
		// For a friend the button places a drop instead of sending a request.
		assertEquals(app.getString(R.string.place_drop), addDrop.getText().toString());
		addDrop.performClick();
		Intent place = shadowOf(profile).getNextStartedActivity();
		assertEquals(PlaceDropFActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(ben.iD, place.getLongExtra("extra_friend_id", 0));

		// The id passed to the long-click listener is Ben's, the friend to remove.
		friends.getOnItemLongClickListener().onItemLongClick(friends, friends.getChildAt(0), 0, ben.iD);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rows(page(screen, 0), 0);
		assertTrue(new FriendRequest(anna.api_key).fetchFriends().isEmpty());
		// Ending the friendship also deletes Ben's cached picture.
		assertFalse(new File(app.getCacheDir(), ben.iD + ".jpg").exists());
	}

	@Test
	public void aSendersProfileShowsAlsoWhenTheSenderIsNotStored() throws Exception {
		UserProfileActivity stored = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(app, UserProfileActivity.class).putExtra("extra_sender_id", ben.iD)).setup().get();
		// Ben is stored locally, so his name shows at once.
		assertEquals("Ben Test", ((TextView) stored.findViewById(R.id.tv_name)).getText().toString());

		final UserProfileActivity stranger = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(app, UserProfileActivity.class).putExtra("extra_sender_id", cleo.iD)).setup().get();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Cleo is not stored, so her picture comes from the server and the button offers
				// friendship.
				ImageView picture = (ImageView) stranger.findViewById(R.id.iv_profilepic);
				return picture.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 200;
			}
		});
		assertEquals(app.getString(R.string.add_friend), ((Button) stranger.findViewById(R.id.bt_add_drop)).getText().toString());
	}

	@Test
	public void leavingAScreenWhileItsRequestRunsKeepsTheAnswer() throws Exception {
		User dora = Host.register("Dora", "dora@example.org");
		Friend fa = new Friend();
		fa.iD = anna.iD;
		new FriendRequest(dora.api_key).addFriend(fa);
		BackendLoader.loadAll(app, anna.api_key);
		// From here every screen is left while its background work is held, and each assertion
		// checks the result still arrived.
		PausedExecutorService background = Host.holdBackgroundWork();

		ActivityController<FriendsFragmentActivity> requests = Robolectric.buildActivity(FriendsFragmentActivity.class,
				new Intent(app, FriendsFragmentActivity.class).putExtra("extra_tab_page", 1)).setup();
		requests.get().getSupportActionBar().setSelectedNavigationItem(1);
		rows(page(requests.get(), 1), 1).getChildAt(1).findViewById(R.id.bt_accept).performClick();
		Host.leave(requests, background);
		// Accepting Dora was stored although the screen was left.
		assertEquals(1, new FriendDAO(app).getFriend(dora.iD).status);

		ActivityController<FriendsFragmentActivity> friends = Robolectric.buildActivity(FriendsFragmentActivity.class).setup();
		ListView list = rows(page(friends.get(), 0), 2);
		// The list holds Ben and Dora in no fixed order, so Ben's row is found by its item id.
		int row = list.getItemIdAtPosition(0) == ben.iD ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, ben.iD);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click post its work before the screen is left.
		shadowOf(Looper.getMainLooper()).idle();
		Host.leave(friends, background);
		assertEquals(null, new FriendDAO(app).getFriend(ben.iD));

		ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(app, UserProfileActivity.class).putExtra("extra_friend", new FriendRequest(anna.api_key).search("Cleo").get(0))).setup();
		profile.get().findViewById(R.id.bt_add_drop).performClick();
		Host.leave(profile, background);
		assertEquals(1, new FriendRequest(cleo.api_key).fetchFriendRequests().size());

		ActivityController<FriendsFragmentActivity> search = Robolectric.buildActivity(FriendsFragmentActivity.class,
				new Intent(app, FriendsFragmentActivity.class).putExtra("extra_tab_page", 2)).setup();
		search.get().getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView results = (ListView) search.get().findViewById(R.id.lv_friends);
		((EditText) search.get().findViewById(R.id.et_search_friend)).setText("cle");
		Host.leave(search, background);
		// The search, started by typing, still fills the adapter after its screen is left.
		assertEquals(2, results.getAdapter().getCount());
	}
}
