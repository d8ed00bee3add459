/*
 * Each test starts a fresh backend in which Ben sends Anna one drop with a picture and a voice
 * attachment, logs in as Anna, and loads the backend's data into the local database before opening
 * DropActivity. A test drives the activity's views, then checks the outcome three ways: on the
 * screen, in the local DropDAO, and on the server through fresh requests. Screens that fill in by
 * background work are checked through Host.waitFor conditions. The backend is stopped after every
 * test.
 */
package de.tordevo.dropya.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import de.tordevo.dropya.Host;
import de.tordevo.dropya.R;
import de.tordevo.dropya.service.DropReactivationService;
import de.tordevo.dropya.service.DropService;
import de.tordevo.dropya.util.DropUtils;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.Receiver;
import de.tordevo.dropyalib.pojo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Read a drop: content, receivers, pictures, audio, reactivation, comments, menu. */
@RunWith(RobolectricTestRunner.class)
public class DropActivityTest {
	private Application app;
	private User anna, ben;
	/**
	 * The drop as insertDrop returned it; tests look it up by its iD locally and on the server.
	 */
	private Drop drop;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.startBackend();
		anna = Host.register("Anna", "anna@example.org");
		ben = Host.register("Ben", "ben@example.org");
		Host.befriend(anna, ben);
		File face = picture("face.jpg", 200, 200);
		// Ben uploads a 200×200 picture; the first test expects it cached as "<Ben's id>.jpg"
		// after loadAll.
		assertTrue(new FriendRequest(ben.api_key).setProfilePicture(face.getPath()));

		Drop d = new Drop();
		d.text = "look at this";
		d.latitude = 52.52;
		d.longitude = 13.40;
		d.radius = 60;
		d.visibility = Drop.VISIBILITY_VISIBLE;
		// Anna is the only receiver, so the receiver dialog lists exactly one name.
		d.addReceivers(new ArrayList<Long>(Arrays.asList((long) anna.iD)));
		d.addAttachment(new Attachment(picture("view.jpg", 400, 300).getPath(), Attachment.FILE_TYPE_IMAGE, false, 0));
		File voice = new File(app.getCacheDir(), "voice.aac");
		FileOutputStream out = new FileOutputStream(voice);
		// A short file of fixed bytes is attached as the audio; the player test registers its own
		// media info for the stream's URL.
		out.write(new byte[] {0x21, 0x45, 0x00, 0x14, 0x50, 0x01});
		out.close();
		d.addAttachment(new Attachment(voice.getPath(), Attachment.FILE_TYPE_AUDIO, false, 0));
		drop = new DropRequest(ben.api_key).insertDrop(d);

		Host.loginAs(anna);
		// Logging in and loading come last, so the drop already exists on the server when Anna's
		// data is loaded.
		BackendLoader.loadAll(app, anna.api_key);
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBackend();
	}

	/**
	 * A blank JPEG of the given size in the cache directory; tests check sizes such as 400 wide,
	 * never content.
	 */
	private File picture(String name, int w, int h) throws Exception {
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Opened as the map, the list and the notifications open it. */
	private DropActivity read(Drop d) {
		// setup runs create, start and resume; DropUtils.explode builds the intent from the drop.
		DropActivity activity = Robolectric.buildActivity(DropActivity.class, DropUtils.explode(app, d)).setup().get();
		// Runs whatever the activity posted to the main looper while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void openShowsSenderTextPictureAndMapAndMarksItRead() throws Exception {
		assertTrue(new File(app.getCacheDir(), ben.iD + ".jpg").exists());
		final DropActivity activity = read(drop);
		assertEquals("Ben Test", ((TextView) activity.findViewById(R.id.tv_sender)).getText().toString());
		assertEquals("look at this", ((TextView) activity.findViewById(R.id.tv_nachricht)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.iv_profilbild)).getDrawable());
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.md_map)).getMap();
		// One marker and one circle, whose radius is the 60 set in setUp.
		assertEquals(1, map.getMarkers().size());
		assertEquals(60, map.getCircles().get(0).getRadius(), 0);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new DropDAO(app).findDrop(drop.iD).read;
			}
		});

		// Tapping the sender's picture starts the profile with the sender's int id.
		activity.findViewById(R.id.iv_profilbild).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ben.iD, profile.getIntExtra("extra_sender_id", -1));
	}

	@Test
	public void receiversAreListedByNameOrAsAllFriends() throws Exception {
		DropActivity activity = read(drop);
		activity.findViewById(R.id.bt_receiver).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView names = (ListView) dialog.findViewById(R.id.lv_list);
		// Only Anna is listed, shown with the name the backend gives her, "Anna Test".
		assertEquals("Anna Test", ((Receiver) names.getAdapter().getItem(0)).name);

		// A drop made without receivers; the dialog then shows the all-friends line with the
		// sender's name instead of a list.
		Drop everyone = Host.drop(ben, "for all", Drop.VISIBILITY_VISIBLE, 52.52, 13.40);
		BackendLoader.loadAll(app, anna.api_key);
		read(everyone).findViewById(R.id.bt_receiver).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView all = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_allreceivers);
		// trim removes surrounding whitespace from the shown text before it is compared.
		assertEquals(app.getString(R.string.receiver_dialog_all, "Ben Test"), all.getText().toString().trim());
	}

	@Test
	public void picturesShowAsThumbnailsAndInTheGallery() throws Exception {
		DropActivity activity = read(drop);
		final LinearLayout strip = (LinearLayout) activity.findViewById(R.id.ll_img_attachments);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two children: the picture thumbnail and the audio button.
				return strip.getChildCount() == 2;
			}
		});
		ImageView thumbnail = null;
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Keeps the last child tagged with an Integer, which is the picture; the audio child
			// is tagged with the String "audioTag".
			thumbnail = strip.getChildAt(i).getTag() instanceof Integer ? (ImageView) strip.getChildAt(i) : thumbnail;
		}
		// Thumbnails are 80 dp high, so at density 1.5 the expected height is 120 px, within 1 px.
		assertEquals(80 * app.getResources().getDisplayMetrics().density, thumbnail.getDrawable().getIntrinsicHeight(), 1);
		thumbnail.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());

		ImageDetailActivity gallery = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.pager);
		// One page only: the audio attachment does not enter the gallery.
		assertEquals(1, pager.getAdapter().getCount());
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pager.getChildCount() == 1 && ((ImageView) pager.getChildAt(0)).getDrawable() != null;
			}
		});
		// Full size, unlike the thumbnail: the 400 px width from setUp.
		assertEquals(400, ((ImageView) pager.getChildAt(0)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void audioPlaysInThePlayer() throws Exception {
		// the host's media player knows the stream that the server answers for the attachment
		String url = DropYaConfig.serverUrl(new DropRequest(anna.api_key)
				.requestAudioAttachmentURLs(new DropDAO(app).findDrop(drop.iD)).get(0));
		HttpURLConnection stream = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, stream.getResponseCode());
		assertEquals("audio/aac", stream.getContentType());
		// A duration of 3000 ms and a preparation delay of 0 let the shadow player prepare this
		// URL at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		DropActivity activity = read(drop);
		final LinearLayout strip = (LinearLayout) activity.findViewById(R.id.ll_img_attachments);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return strip.findViewWithTag("audioTag") != null;
			}
		});
		strip.findViewWithTag("audioTag").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog player = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ImageButton play = (ImageButton) player.findViewById(R.id.bt_play_pause);
		assertTrue(play.isEnabled());
		// "1 / 1" because the drop has one audio attachment.
		assertEquals("1 / 1", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
		SeekBar progress = (SeekBar) player.findViewById(R.id.sb_progress);
		// The seek bar's maximum is the 3000 ms duration registered above.
		assertEquals(3000, progress.getMax());

		play.performClick();
		// After 1.1 s of playing, progress has moved; after a pause and another 1.1 s it must not
		// have.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(progress.getProgress() > 0);
		play.performClick();
		int paused = progress.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(paused, progress.getProgress());
	}

	@Test
	public void aFiredDropIsReactivated() throws Exception {
		Drop fired = new DropDAO(app).findDrop(drop.iD);
		fired.active = false;
		fired.seen = System.currentTimeMillis();
		// The drop is stored locally as fired (inactive, seen now) and triggered on the server, so
		// the screen offers reactivation.
		new DropDAO(app).updateDrop(fired);
		assertTrue(new DropRequest(anna.api_key).triggerDrop(fired));

		DropActivity activity = read(fired);
		activity.findViewById(R.id.bt_activate).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new DropDAO(app).findDrop(drop.iD).active;
			}
		});
		assertTrue(new DropRequest(anna.api_key).getDrop(drop.iD).active);
		// The button hides once reactivation succeeds.
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.bt_activate).getVisibility());

		Intent reactivation = shadowOf(app).getNextStartedService();
		assertEquals(DropReactivationService.class.getName(), reactivation.getComponent().getClassName());
		DropReactivationService waiting = Robolectric.buildService(DropReactivationService.class, reactivation).create().get();
		// The service is driven by hand: start id 1 for the original drop, then, 10 s later, start
		// id 2 for a copy whose iD is one higher.
		waiting.onStartCommand(reactivation, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Drop another = new DropDAO(app).findDrop(drop.iD);
		another.iD = drop.iD + 1;
		waiting.onStartCommand(new Intent(reactivation).putExtra("extra_drop", another), 0, 2);
		// After 40 s in all, both drops must have been handed back to DropService as add actions.
		// They are started in command order, the original first, as the two getNextStartedService
		// calls below check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Intent add = shadowOf(app).getNextStartedService();
		assertEquals(DropService.class.getName(), add.getComponent().getClassName());
		assertEquals(DropService.ACTION_ADD_DROP, add.getAction());
		assertEquals(drop.iD, ((Drop) add.getParcelableExtra("extra_drop")).iD);
		assertEquals(another.iD, ((Drop) shadowOf(app).getNextStartedService().getParcelableExtra("extra_drop")).iD);
	}

	@Test
	public void commentsLoadAreWrittenAndDeleted() throws Exception {
		assertTrue(new DropRequest(ben.api_key).createComment(drop.iD, "schön, oder?"));
		DropActivity activity = read(drop);
		final ListView comments = (ListView) activity.findViewById(R.id.list_container).findViewById(android.R.id.list);
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter holds Ben's comment once loading ends.
				return comments.getAdapter().getCount() == 1;
			}
		});
		// Laying out and populating the list creates row views, which a ListView in a test does
		// not make by itself.
		comments.layout(0, 0, 480, 600);
		shadowOf(comments).populateItems();
		assertEquals("schön, oder?", ((TextView) comments.getChildAt(0).findViewById(R.id.tv_comment)).getText().toString());

		// Sending with an empty field must not create a comment, so the server still has one.
		activity.findViewById(R.id.bt_send).performClick();
		assertEquals(1, new DropRequest(anna.api_key).fetchComments(drop.iD).size());

		((EditText) activity.findViewById(R.id.et_comment)).setText("yes");
		activity.findViewById(R.id.bt_send).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return comments.getAdapter().getCount() == 2;
			}
		});
		// The field is cleared once the comment is sent.
		assertEquals("", ((EditText) activity.findViewById(R.id.et_comment)).getText().toString());
		// a row reused for a commenter without a cached picture shows none
		picture(ben.iD + ".jpg", 40, 40);
		new File(app.getCacheDir(), anna.iD + ".jpg").delete();
		// Row 0's view is passed as the convertView for row 1, so the adapter must clear the
		// picture it reuses.
		View reused = comments.getAdapter().getView(1, comments.getAdapter().getView(0, null, comments), comments);
		assertNull(((ImageView) reused.findViewById(R.id.user_image)).getDrawable());

		comments.layout(0, 0, 480, 600);
		shadowOf(comments).populateItems();
		// A long click on row 1, Anna's own comment, asks for confirmation; the positive button
		// deletes it.
		comments.getOnItemLongClickListener().onItemLongClick(comments, comments.getChildAt(1), 1, 1);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("löschen"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return comments.getAdapter().getCount() == 1;
			}
		});
		// The comment left on the server is Ben's first one.
		assertEquals("schön, oder?", new DropRequest(anna.api_key).fetchComments(drop.iD).get(0).comment);

		// sent, and the screen left at once
		PausedExecutorService background = Host.holdBackgroundWork();
		ActivityController<DropActivity> left = Robolectric.buildActivity(DropActivity.class, DropUtils.explode(app, drop)).setup();
		((EditText) left.get().findViewById(R.id.et_comment)).setText("bye");
		left.get().findViewById(R.id.bt_send).performClick();
		// The sent comment must reach the server even though the screen is left while the send is
		// held back, giving two comments.
		Host.leave(left, background);
		assertEquals(2, new DropRequest(anna.api_key).fetchComments(drop.iD).size());
	}

	@Test
	public void menuEditsOwnDrops() throws Exception {
		// A drop of Anna's own, sent to Ben, so the activity offers editing.
		Drop mine = Host.drop(anna, "mine", Drop.VISIBILITY_VISIBLE, 52.52, 13.40, (long) ben.iD);
		BackendLoader.loadAll(app, anna.api_key);
		DropActivity activity = read(mine);
		shadowOf(activity).clickMenuItem(R.id.menu_edit);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlaceDropFActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(mine.iD, ((Drop) edit.getParcelableExtra("extra_drop")).iD);
		// Editing hands the drop to PlaceDropFActivity and finishes this screen.
		assertTrue(activity.isFinishing());
	}
}
