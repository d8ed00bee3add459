package de.tordevo.dropya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import backendstub.BackendServer;

import de.tordevo.dropya.service.DropService;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.backend.LoginRequest;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.location.DropYaLocationManagerV2;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.LoginResult;
import de.tordevo.dropyalib.pojo.User;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part in the tests: the replacement backend on a free loopback port, and the
 * services that the app starts, resolved through the manifest as the system would.
 */
public final class Host {
	public static BackendServer backend;

	public static BackendServer startBackend() throws Exception {
		// each test starts the app anew: no state of an earlier process
		Field instance = DropYaLocationManagerV2.class.getDeclaredField("locManager");
		instance.setAccessible(true);
		instance.set(null, null);
		DropService.SERVICE_RUNNING = false;
		FriendDAO.APP_USER_ID = -1;
		androidContentHandlers();
		backend = BackendServer.start(0);
		System.setProperty(DropYaConfig.SERVER_PROPERTY, backend.getBase());
		return backend;
	}

	/**
	 * On Android URL.getContent() gives the stream of a picture; the desktop JDK that runs the
	 * host gives an AWT image producer instead. Set once for the JVM.
	 */
	private static synchronized void androidContentHandlers() {
		if (System.getProperty("host.contentHandlers") == null) {
			System.setProperty("host.contentHandlers", "android");
			URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
				@Override
				public ContentHandler createContentHandler(String mimetype) {
					return new ContentHandler() {
						@Override
						public Object getContent(URLConnection connection) throws IOException {
							return connection.getInputStream();
						}
					};
				}
			});
		}
	}

	public static void stopBackend() throws IOException {
		System.clearProperty(DropYaConfig.SERVER_PROPERTY);
		System.clearProperty("facebook.token");
		if (backend != null) {
			backend.stop();
		}
	}

	/** A user registered on the backend, with password "secret". */
	public static User register(String firstName, String email) {
		User u = new User(firstName, "Test", email);
		u.password = "secret";
		return new LoginRequest().register(u, new LoginResult()).user;
	}

	/**
	 * The media scanner of the platform: an app targeting SDK 19 that hands a file:// URI to the
	 * camera gets it scanned by the media provider first. This one keeps the file's URI.
	 */
	public static class MediaScanner extends ContentProvider {
		public static void install() {
			Robolectric.setupContentProvider(MediaScanner.class, "media");
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// it has scanned no files of its own
			return new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The two users become friends on the backend: a asks, b accepts. */
	public static void befriend(User a, User b) throws Exception {
		Friend fb = new Friend();
		fb.iD = b.iD;
		Friend fa = new Friend();
		fa.iD = a.iD;
		if (!new FriendRequest(a.api_key).addFriend(fb) || !new FriendRequest(b.api_key).addFriend(fa)) {
			throw new AssertionError("no friendship");
		}
	}

	/** A drop that the sender places on the backend: private to the receivers, or public without. */
	public static Drop drop(User sender, String text, int visibility, double lat, double lng, Long... receivers)
			throws Exception {
		Drop d = new Drop();
		d.text = text;
		d.latitude = lat;
		d.longitude = lng;
		d.radius = 80;
		d.visibility = visibility;
		d.purpose = receivers.length == 0 ? Drop.DROP_PUBLIC : Drop.DROP_PRIVATE;
		d.addReceivers(new ArrayList<Long>(Arrays.asList(receivers)));
		return new DropRequest(sender.api_key).insertDrop(d);
	}

	/** The device is logged in as the user, as LoginActivity leaves it after a login. */
	public static void loginAs(User user) {
		Application app = RuntimeEnvironment.getApplication();
		FriendDAO.APP_USER_ID = -1;
		new FriendDAO(app).insertAppUser(user);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("flag_login_status", true)
				.putString("app_api_key", user.api_key).putLong("app_api_key_expires", user.api_expires)
				.putString("account_type", "dropya").commit();
	}

	/** A location fix of the GPS provider, as the device reports it a few seconds after the last. */
	public static Location fix(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	/**
	 * Lets the main looper and the app's background work run until the condition holds; fails
	 * after ten seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	/** Holds the app's background tasks until {@link #leave} lets them run. */
	public static PausedExecutorService holdBackgroundWork() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Closes the screen, then lets the held background tasks end and their answers arrive. */
	public static void leave(ActivityController<?> screen, PausedExecutorService background) {
		screen.pause().stop().destroy();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The component that the manifest gives an (explicit or implicit) service intent. */
	public static ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/**
	 * Runs the services that the app started, in order, until none is left: an IntentService
	 * handles its intent on this thread, any other service gets onStartCommand.
	 */
	@SuppressWarnings("unchecked")
	public static List<Intent> runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> ran = new ArrayList<Intent>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = resolve(intent);
			if (component == null) {
				continue;
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
			ran.add(intent);
			Service service = Robolectric.buildService(cls, intent).create().get();
			if (service instanceof IntentService) {
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} else {
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}
}
