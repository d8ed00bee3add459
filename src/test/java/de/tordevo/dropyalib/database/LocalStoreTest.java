/*
 * Exercises DropDAO and FriendDAO through the Robolectric application's content resolver. Drops
 * are stored with their receivers and attachments and filtered for the background service by
 * geohash cell, active state and receiver. Friends are split by status. setUp inserts user 7 as
 * the app user before each test, so the receiver filters and the app-user lookups rely on that
 * row.
 */
package de.tordevo.dropyalib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;

import org.robolectric.RuntimeEnvironment;

import de.tordevo.dropyalib.geohash.GeoHashUtils;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local store: DropDAO and FriendDAO through DropYaProvider as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	private static final int ME = 7;
	private Context context;
	private DropDAO drops;
	private FriendDAO friends;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		drops = new DropDAO(context);
		friends = new FriendDAO(context);
		// This static is reset before the app user is inserted, so an id left in it by an earlier
		// test does not stand in for the new row.
		FriendDAO.APP_USER_ID = -1;
		User me = new User("Anna", "Berg", "anna@example.org");
		me.iD = ME;
		me.name = "Anna Berg";
		me.birthday = "";
		me.location = "";
		me.picture = 1;
		friends.insertAppUser(me);
	}

	private static Drop drop(int id, int purpose, double lat, double lng, Long... receivers) {
		Drop d = new Drop();
		d.iD = id;
		d.text = "drop " + id;
		d.sender_id = 3;
		d.sender_name = "Ben";
		d.latitude = lat;
		d.longitude = lng;
		d.radius = 50;
		d.purpose = purpose;
		d.validFrom = System.currentTimeMillis() - 1000;
		// A call with no receivers stores null, not an empty list, as the public drop below does.
		d.addReceivers(receivers.length == 0 ? null : new ArrayList<Long>(Arrays.asList(receivers)));
		return d;
	}

	private static List<Integer> ids(List<Drop> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Drop d : list) {
			ids.add(d.iD);
		}
		return ids;
	}

	@Test
	public void dropIsStoredWithReceiversAndAttachments() {
		Drop d = drop(1, Drop.DROP_PRIVATE, 52.52, 13.40, (long) ME, 9L);
		d.addAttachment(new Attachment(11, "a.jpg", Attachment.FILE_TYPE_IMAGE, 1));
		d.addAttachment(new Attachment(12, "b.aac", Attachment.FILE_TYPE_AUDIO, 1));
		drops.insertDrop(d);

		Drop found = drops.findDrop(1);
		assertEquals("drop 1", found.text);
		assertEquals(Arrays.asList((long) ME, 9L), found.receiver);
		assertEquals(2, found.getAttachmentsCount());
		assertEquals(1, found.numberImageFiles);
		assertEquals(1, found.numberAudioFiles);

		drops.deleteDrop(found);
		assertNull(drops.findDrop(1));
	}

	@Test
	public void serviceFindsActiveDropsForMeInTheNineCellsOnly() {
		final boolean[] told = {false};
		// The observer has no handler, so onChange runs on the notifying thread and told is set
		// before insertDrops returns.
		context.getContentResolver().registerContentObserver(DropYaProvider.DROPS_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				told[0] = true;
			}
		});
		// Only 1 (private to me, at the centre) and 2 (public, a few metres off) should be found.
		// Drop 3 is for user 9, and drop 4 lies far outside the nine cells.
		drops.insertDrops(Arrays.asList(
				drop(1, Drop.DROP_PRIVATE, 52.52, 13.40, (long) ME),
				drop(2, Drop.DROP_PUBLIC, 52.5201, 13.4001),
				drop(3, Drop.DROP_PRIVATE, 52.52, 13.40, 9L),
				drop(4, Drop.DROP_PRIVATE, 48.13, 11.58, (long) ME)));
		assertTrue(told[0]);
		Drop fired = drop(5, Drop.DROP_PRIVATE, 52.52, 13.40, (long) ME);
		// This drop is inactive, so it must be left out even though it is private to me and sits
		// at the centre.
		fired.active = false;
		drops.insertDrop(fired);

		String cell = GeoHashUtils.encode(52.52, 13.40).substring(0, 6);
		List<String> nine = GeoHashUtils.getAllAdjacentAreasList(cell);
		List<Integer> found = ids(drops.fetchServiceDrops(nine.toArray(new String[9])));

		// The assertion compares the order as well as the members.
		assertEquals(Arrays.asList(1, 2), found);
	}

	@Test
	public void friendsAreKeptByStatus() {
		assertEquals(ME, friends.getAppUserId());
		Friend ben = new Friend();
		ben.iD = 3;
		ben.name = ben.first_name = "Ben";
		ben.last_name = ben.email = ben.birthday = ben.location = "";
		// Status 1 counts as confirmed and 0 as a pending request, as the two fetches below show.
		ben.status = 1;
		ben.picture = 1;
		friends.insertFriend(ben);
		Friend cleo = new Friend();
		cleo.iD = 4;
		cleo.name = cleo.first_name = "Cleo";
		cleo.last_name = cleo.email = cleo.birthday = cleo.location = "";
		cleo.status = 0;
		cleo.picture = 1;
		friends.insertFriend(cleo);

		assertEquals(1, friends.fetchConfirmedFriends().size());
		assertEquals("Cleo", friends.fetchFriendRequests().get(0).name);

		friends.updateStatus(4, 1);
		// An unknown id must change nothing and must not throw.
		friends.updateStatus(99, 1);
		assertEquals(2, friends.fetchConfirmedFriends().size());
		assertTrue(friends.fetchFriendRequests().isEmpty());
		assertEquals("Anna", friends.getAppUser().first_name);
	}
}
