/*
 * Covers writing, editing and deleting drops through PlaceDropFActivity and DropActivity under
 * Robolectric. The backend holds two befriended users; the first is logged in, with its data
 * loaded locally and its location fixed. Helper screens started for a result (friend picker, drop
 * settings, voice recorder) are built from the intent the screen queued, driven to a result and
 * fed back through answer(). placeAndUpload requires the screen to finish and runs the started
 * services. The tests then read the drop back from the server with a user's key and from the local
 * database.
 */
package de.tordevo.dropya.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.HostGeocoder;
import de.tordevo.dropya.R;
import de.tordevo.dropya.fragments.DropMapFragment;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Place, edit, delete and remove a drop. */
@RunWith(RobolectricTestRunner.class)
public class PlaceDropTest {
	private Application app;
	private User anna, ben;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		ben = Host.register("Ben", "ben@example.org");
		Host.befriend(anna, ben);
		Host.loginAs(anna);
		BackendLoader.loadAll(app, anna.api_key);
		Host.fix(52.5200, 13.4000);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	private static GoogleMap map(PlaceDropFActivity place) {
		// The place screen's map lives in the DropMapFragment held by fl_place_map.
		return ((DropMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.fl_place_map)).getMap();
	}

	/** The main screen's long press opens the place-drop screen there. */
	private PlaceDropFActivity openFromTheMap(LatLng point) throws Exception {
		// A long press on the main map queues PlaceDropFActivity among other starts; the loop
		// skips earlier ones, such as the tutorial, until it reaches that intent.
		MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
		((SupportMapFragment) master.getSupportFragmentManager().findFragmentByTag("map")).getMap().longClick(point);
		Intent place = shadowOf(master).getNextStartedActivity();
		while (!PlaceDropFActivity.class.getName().equals(place.getComponent().getClassName())) {
			place = shadowOf(master).getNextStartedActivity();
		}
		return open(place);
	}

	private PlaceDropFActivity open(Intent intent) {
		// Builds and sets up the screen from the intent, then idles the main looper so work posted
		// during creation runs before the test looks at it.
		PlaceDropFActivity place = Robolectric.buildActivity(PlaceDropFActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return place;
	}

	/** The result of the activity that the screen started last, as the system hands it back. */
	private static void answer(Activity activity, int resultCode, Intent data) {
		// Consumes the queued start-for-result, so it must follow the click that started the
		// helper screen. The result goes back under that same intent so the screen can match it to
		// its request.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
	}

	private void chooseBenInTheFriendsList(PlaceDropFActivity place) throws Exception {
		// bt_list starts SelectFriendsActivity; peeking leaves that start queued so answer() can
		// consume it once the picker has produced its result.
		place.findViewById(R.id.bt_list).performClick();
		Intent select = shadowOf(place).peekNextStartedActivityForResult().intent;
		final SelectFriendsActivity friends = Robolectric.buildActivity(SelectFriendsActivity.class, select).setup().get();
		final ListView list = (ListView) friends.findViewById(android.R.id.list);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// Only the row whose item id is the friend's id is clicked, ticking that one friend before
		// menu_done sets the picker's result.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == ben.iD) {
				shadowOf(list).performItemClick(i);
			}
		}
		shadowOf(friends).clickMenuItem(R.id.menu_done);
		answer(place, Activity.RESULT_OK, shadowOf(friends).getResultIntent());
	}

	private void placeAndUpload(PlaceDropFActivity place) throws Exception {
		// Placing finishes the screen at once. The drop reaches the server only after
		// Host.runStartedServices runs the service that placing started.
		place.findViewById(R.id.bt_place).performClick();
		assertTrue(place.isFinishing());
		Host.runStartedServices();
	}

	@Test
	public void placeADropForAFriend() throws Exception {
		// The point long-pressed on the main map becomes the drop's latitude of 52.53.
		PlaceDropFActivity place = openFromTheMap(new LatLng(52.5300, 13.4100));
		assertEquals(52.53, place.getDrop().latitude, 1e-9);
		GoogleMap map = map(place);
		// Dragging the marker moves the drop to 52.5310, the latitude the server copy must carry.
		map.dragMarker(map.getMarkers().get(0), new LatLng(52.5310, 13.4120));
		SeekBar radius = (SeekBar) place.findViewById(R.id.sb_radius);
		// setProgress does not end a touch, so onStopTrackingTouch is called by hand for the
		// screen to take the new radius; progress 130 must come out as a radius of 150.
		radius.setProgress(130);
		shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
		// bt_ok confirms the place and moves on to the tab at index 1.
		place.findViewById(R.id.bt_ok).performClick();
		assertEquals(1, place.getSupportActionBar().getSelectedNavigationIndex());

		((EditText) place.findViewById(R.id.et_message)).setText("meet me here");
		// With text but no receiver, placing is refused with no_receiver_chosen and the screen
		// stays open.
		place.findViewById(R.id.bt_place).performClick();
		assertEquals(app.getString(R.string.no_receiver_chosen), ShadowToast.getTextOfLatestToast());

		chooseBenInTheFriendsList(place);
		SeekBar lifetime = (SeekBar) place.findViewById(R.id.seekBar1);
		lifetime.setProgress(1);
		// The listener is called with fromUser true; progress 1 must give a lifetime of 24 hours,
		// checked below within 1000 ms.
		shadowOf(lifetime).getOnSeekBarChangeListener().onProgressChanged(lifetime, 1, true);
		// The hidden option picked on the settings screen must end as VISIBILITY_NOMAP on the
		// placed drop.
		shadowOf(place).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(place).peekNextStartedActivityForResult().intent;
		DropSettingsActivity settingsScreen = Robolectric.buildActivity(DropSettingsActivity.class, settings).setup().get();
		settingsScreen.findViewById(R.id.rb_hidden_drop).performClick();
		shadowOf(settingsScreen).clickMenuItem(R.id.menu_done);
		answer(place, Activity.RESULT_OK, shadowOf(settingsScreen).getResultIntent());
		placeAndUpload(place);

		// The friend's key fetches exactly one drop, whose fields and single receiver match the
		// choices above; the local database holds the same text.
		List<Drop> bens = new DropRequest(ben.api_key).fetchDrops();
		assertEquals(1, bens.size());
		Drop placed = bens.get(0);
		assertEquals("meet me here", placed.text);
		assertEquals(52.5310, placed.latitude, 1e-9);
		assertEquals(150, placed.radius);
		assertEquals(Drop.VISIBILITY_NOMAP, placed.visibility);
		assertEquals(Arrays.asList((long) ben.iD), placed.receiver);
		assertEquals(24 * 3600 * 1000L, placed.validTo - placed.validFrom, 1000);
		assertEquals("meet me here", new DropDAO(app).findDrop(placed.iD).text);
	}

	private static void writePicture(File file) throws Exception {
		// Writes a 120 by 90 JPEG, creating missing parent folders so the camera's output path can
		// be used as given.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static void attach(PlaceDropFActivity place, int item) {
		// Opens the attachment menu and idles so its dialog shows, then picks an item. The tests
		// use item 0 for the camera, 1 for the gallery and 2 for the voice recorder.
		shadowOf(place).clickMenuItem(R.id.menu_add_attachment);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void photoGalleryAndVoiceAttachments() throws Exception {
		Host.MediaScanner.install();
		Intent write = new Intent(app, PlaceDropFActivity.class);
		// extra_friend_id opens the screen with that friend already as receiver, so no friend
		// picker is used.
		write.putExtra("extra_friend_id", Long.valueOf(ben.iD));
		PlaceDropFActivity place = open(write);

		attach(place, 0);
		// The camera intent names an output Uri; the picture is written there before RESULT_OK is
		// returned with no data.
		Intent camera = shadowOf(place).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		answer(place, Activity.RESULT_OK, null);

		attach(place, 1);
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writePicture(picked);
		// A gallery pick returning a file Uri is read. A content Uri that nothing resolves ends in
		// the error_occured toast and adds no thumbnail.
		answer(place, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		attach(place, 1);
		answer(place, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
		assertEquals(app.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());

		attach(place, 2);
		Intent recorder = shadowOf(place).peekNextStartedActivityForResult().intent;
		VoiceRecorderActivity voice = Robolectric.buildActivity(VoiceRecorderActivity.class, recorder).setup().get();
		// Two bt_rec clicks start and stop a recording before bt_ok returns it.
		voice.findViewById(R.id.bt_rec).performClick();
		voice.findViewById(R.id.bt_rec).performClick();
		voice.findViewById(R.id.bt_ok).performClick();
		answer(place, Activity.RESULT_OK, shadowOf(voice).getResultIntent());

		LinearLayout thumbnails = (LinearLayout) place.findViewById(R.id.ll_attachments);
		// The three thumbnails are the camera picture, the file pick and the recording. Tapping
		// the second removes it, leaving two attachments that upload as one image, one audio file
		// and empty text.
		assertEquals(3, thumbnails.getChildCount());
		thumbnails.getChildAt(1).performClick();
		assertEquals(2, place.getDrop().getAttachmentsCount());
		placeAndUpload(place);

		Drop placed = new DropRequest(ben.api_key).fetchDrops().get(0);
		assertEquals(1, placed.numberImageFiles);
		assertEquals(1, placed.numberAudioFiles);
		assertEquals("", placed.text);
	}

	@Test
	public void editOwnDrop() throws Exception {
		// The drop is first placed with text and one gallery picture.
		PlaceDropFActivity place = open(new Intent(app, PlaceDropFActivity.class).putExtra("extra_friend_id", Long.valueOf(ben.iD)));
		((EditText) place.findViewById(R.id.et_message)).setText("first words");
		attach(place, 1);
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writePicture(picked);
		answer(place, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		placeAndUpload(place);
		Drop placed = new DropRequest(anna.api_key).fetchDrops().get(0);

		// Reopening with the local copy as extra_drop brings its attachment back, and the test
		// waits until its one thumbnail appears.
		PlaceDropFActivity edit = open(new Intent(app, PlaceDropFActivity.class).putExtra("extra_drop", new DropDAO(app).findDrop(placed.iD)));
		final LinearLayout thumbnails = (LinearLayout) edit.findViewById(R.id.ll_attachments);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return thumbnails.getChildCount() == 1;
			}
		});
		assertEquals("first words", ((EditText) edit.findViewById(R.id.et_message)).getText().toString());
		// Tapping that thumbnail removes the picture before a recording is added.
		thumbnails.getChildAt(0).performClick();
		attach(edit, 2);
		Intent recorder = shadowOf(edit).peekNextStartedActivityForResult().intent;
		VoiceRecorderActivity voice = Robolectric.buildActivity(VoiceRecorderActivity.class, recorder).setup().get();
		// Only one bt_rec click comes before bt_ok, so bt_ok itself must leave the recorder out of
		// the recording state. The recorder is read from the field recBot and must use a bit rate
		// of 16000.
		voice.findViewById(R.id.bt_rec).performClick();
		voice.findViewById(R.id.bt_ok).performClick();
		ShadowMediaRecorder recording = shadowOf((MediaRecorder) ReflectionHelpers.getField(voice, "recBot"));
		assertEquals(16000, recording.getAudioEncodingBitRate());
		assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		answer(edit, Activity.RESULT_OK, shadowOf(voice).getResultIntent());
		((EditText) edit.findViewById(R.id.et_message)).setText("better words");
		placeAndUpload(edit);

		// The friend's copy and the local copy both show the new text, no image and one audio
		// file.
		Drop changed = new DropRequest(ben.api_key).fetchDrops().get(0);
		assertEquals("better words", changed.text);
		assertEquals(0, changed.numberImageFiles);
		assertEquals(1, changed.numberAudioFiles);
		Drop stored = new DropDAO(app).findDrop(placed.iD);
		assertEquals("better words", stored.text);
		assertEquals(1, stored.numberAudioFiles);
		assertEquals(0, stored.numberImageFiles);

		// A drop made through Host.drop is loaded and opened for editing. The screen must label it
		// valid for an unlimited time and keep its validFrom.
		Drop unlimited = Host.drop(anna, "always", Drop.VISIBILITY_VISIBLE, 52.52, 13.40, (long) ben.iD);
		BackendLoader.loadAll(app, anna.api_key);
		PlaceDropFActivity always = open(new Intent(app, PlaceDropFActivity.class).putExtra("extra_drop", new DropDAO(app).findDrop(unlimited.iD)));
		assertEquals("Valid for: unlimited", ((TextView) always.findViewById(R.id.textView1)).getText().toString());
		assertEquals(new DropDAO(app).findDrop(unlimited.iD).validFrom, always.getDrop().validFrom);

		// opened for editing and left while its attachments load
		PausedExecutorService background = Host.holdBackgroundWork();
		// The PausedExecutorService runs its tasks only when told to. Host.leave receives it
		// together with the set-up screen, so the screen is left while that work is still held.
		Host.leave(Robolectric.buildActivity(PlaceDropFActivity.class, new Intent(app, PlaceDropFActivity.class)
				.putExtra("extra_drop", new DropDAO(app).findDrop(placed.iD))).setup(), background);
	}

	@Test
	public void deleteOwnDropAndRemoveAReceivedOne() throws Exception {
		// One drop sent by the user and one received by the user are loaded locally. Each is then
		// deleted from its own DropActivity through menu_delete and a confirmed dialog.
		Drop mine = Host.drop(anna, "mine", Drop.VISIBILITY_VISIBLE, 52.52, 13.40, (long) ben.iD);
		Drop received = Host.drop(ben, "for Anna", Drop.VISIBILITY_VISIBLE, 52.52, 13.40, (long) anna.iD);
		BackendLoader.loadAll(app, anna.api_key);

		for (Drop d : new Drop[] {mine, received}) {
			DropActivity read = Robolectric.buildActivity(DropActivity.class,
					new Intent(app, DropActivity.class).putExtra("extra_drop", d)).setup().get();
			shadowOf(read).clickMenuItem(R.id.menu_delete);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(read.isFinishing());
			// The deletion runs in a started service and must leave no local copy.
			Host.runStartedServices();
			assertNull(new DropDAO(app).findDrop(d.iD));
		}
		// Deleting the own drop removes it for its receiver, while removing the received drop
		// clears it only for this user. The friend still has their own drop, and this user's fetch
		// is empty.
		List<Drop> bens = new DropRequest(ben.api_key).fetchDrops();
		assertEquals(1, bens.size());
		assertEquals("for Anna", bens.get(0).text);
		assertTrue(new DropRequest(anna.api_key).fetchDrops().isEmpty());
	}

	@Test
	@Config(shadows = HostGeocoder.class)
	public void anAddressPickedInThePlaceSearchMovesTheDrop() throws Exception {
		// HostGeocoder, installed through the Config shadows, answers searches from its gazetteer,
		// which is given this one address.
		Address berlin = new Address(Locale.GERMANY);
		berlin.setAddressLine(0, "Alexanderplatz 1");
		berlin.setAddressLine(1, "10178 Berlin");
		berlin.setLatitude(52.5219);
		berlin.setLongitude(13.4132);
		HostGeocoder.gazetteer.add(berlin);
		PlaceDropFActivity place = open(new Intent(app, PlaceDropFActivity.class));
		final android.widget.AutoCompleteTextView search = (android.widget.AutoCompleteTextView) place.findViewById(R.id.actv_find_place);
		// Typing fills the search field's adapter with suggestions, which the test waits for
		// before choosing one.
		search.setText("Alexanderplatz");
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return search.getAdapter().getCount() > 0;
			}
		});
		// a tap on the first suggestion
		ListView suggestions = new ListView(app);
		// The item click listener is called with a ListView carrying the search adapter, so
		// position 0 is the first suggestion.
		suggestions.setAdapter(search.getAdapter());
		search.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
		// The chosen address moves both the drop and the map marker to its coordinates.
		assertEquals(52.5219, place.getDrop().latitude, 1e-9);
		Marker marker = map(place).getMarkers().get(0);
		assertEquals(13.4132, marker.getPosition().longitude, 1e-9);
	}
}
