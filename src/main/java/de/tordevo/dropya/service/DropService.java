package de.tordevo.dropya.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.DropNotificationActivity;
import de.tordevo.dropya.activities.MasterActivity;
import de.tordevo.dropya.iam.MessageSender;
import de.tordevo.dropya.util.DropUtils;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.DropYaLogger;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.location.DropYaLocationManagerV2;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.services.BackendService;
import de.tordevo.dropyalib.services.DropUploadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * DropService
 * 
 * runs in foreground if started 
 */

public class DropService extends Service implements DropYaLocationManagerV2.DropYaLocationCallback {

	/**
	 * Public Statics and public final Varibles
	 */
	public static final String ACTION_RESET_NOTIFICATION = "de.tordevo.dropya.service.DropService.action.RESET_NOTIFICATION";
	public static final String ACTION_ADD_DROP = "de.tordevo.dropya.service.DropService.action.ADDDROP";
	public static final String ACTION_ADD_IAMHEREDROP = "de.tordevo.dropya.service.DropService.action.ADDIAMHEREDROP";
	public static final String ACTION_REMOVE_DROP = "de.tordevo.dropya.service.DropService.action.REMOVEDROP";
	public static final String ACTION_STOP_SERVICE = "de.tordevo.dropya.service.DropService.action.STOP";
	public static final String ACTION_TOGGLE_GPS = "de.tordevo.dropya.service.DropService.action.TOGGLEGPS";
	
	/**
	 * Set in onCreate and cleared in onDestroy; C2DMReceiver reads it to decide whether to forward
	 * new or deleted drops here.
	 */
	public static boolean SERVICE_RUNNING = false;
	public static boolean IAMHERE_DROP = false;

	/**
	 * private Vars
	 */
	private NotificationManager mNotificationManager;
	
	private DropDAO mDropDAO;
	private FriendDAO mFriendDAO;
	
	private DropYaLocationManagerV2 mDropYaLocationManager;
	/**
	 * squareChanged replaces this list with a synchronized one; addDrop, removal and the firing
	 * loop lock on it.
	 */
	private List<Drop> drops; // List with relevant Drops, because of the same geohash
	private List<Drop> radiusDrops;
	
	private Notification notification;

	/**
	 * MIN_DISTANCE holds the smallest drop distance within one locationChanged pass and is reset
	 * to Float.MAX_VALUE after it; for distances 50, 20 and 80 it becomes 50, 20, 20.
	 */
	public float MAX_DISTANCE = Float.MAX_VALUE;
	public float MIN_DISTANCE = Float.MAX_VALUE;

	@Override
	public void onCreate() {
		super.onCreate();
		DropYaConfig.Log("Service Created");
		DropYaLogger.logV("Service started");
		// The notification must exist before startForeground; ACTION_RESET_NOTIFICATION later
		// overwrites id 1 with a copy without ticker.
		this.notification = getDropNotification(true);

		/**
		 * Start forground service
		 */
		startForeground(1, this.notification);
		SERVICE_RUNNING = true;

		/**
		 * Set the variables
		 */
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mDropDAO = new DropDAO(this);
		mFriendDAO = new FriendDAO(this);
		
		drops = new ArrayList<Drop>();
		radiusDrops = new ArrayList<Drop>(); // for action: I am here

		// The callback is set before connect so the first square and location reports reach this
		// service.
		mDropYaLocationManager = DropYaLocationManagerV2.getInstance(this);
		mDropYaLocationManager.setCallback(this);
		mDropYaLocationManager.connect();
	}
	
	
	/**
	 * Show a Notification
	 */
	public void showNotification(int icon, String title, String text, String ticker, Intent intent, boolean soundVibrate, Bitmap largeImage) {
		
		// With more than one drop in the notification list, the entry shows the count and opens
		// DropNotificationActivity instead of the single drop's intent.
		List<Drop> drops = mDropDAO.fetchLastNotificationDrops();
		DropYaConfig.Log("Drops List size: " + drops.size());
		int nID = DropYaConfig.DROP_NOTIFICATION;
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		nb.setSmallIcon(icon);
		nb.setContentTitle(title);
		nb.setContentText(text);
		nb.setWhen(System.currentTimeMillis());
		nb.setTicker(text);
		nb.setAutoCancel(true);
		
		if(drops.size() > 1) {
			nb.setNumber(drops.size());
			intent =  new Intent(this, DropNotificationActivity.class);
		} 
		intent.putExtra("extra_notification_id", nID);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The action is the same for every drop notification, so FLAG_UPDATE_CURRENT puts this
		// drop's extras into a PendingIntent still unsent; FLAG_ONE_SHOT lets it fire only once.
		intent.setAction(String.valueOf(nID));
		
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(pIntent);
		
		if(soundVibrate) {
			nb.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
		}
		if(largeImage != null){
			nb.setLargeIcon(largeImage);
		}
		// All drop notifications share DROP_NOTIFICATION, so a new fire replaces the previous
		// entry instead of stacking.
		mNotificationManager.notify(nID, nb.build());
	}
	
	/**
	 * Create Default Notification 
	 * @param showTicker
	 * @return	the build Nofication
	 */
	public Notification getDropNotification(boolean showTicker) {
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		nb.setContentTitle(getString(R.string.app_name));
		nb.setContentText(getString(R.string.searching_drops));
		nb.setSmallIcon(R.drawable.drop_legen);
		nb.setWhen(System.currentTimeMillis());
		if(showTicker) {
			nb.setTicker(getText(R.string.service_runs));
		}
		Intent launchIntent = new Intent(this, MasterActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
		nb.setContentIntent(pendingIntent);

		return nb.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY the system may restart the service with a null intent; action then
		// stays null and nothing is done.
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}

		if (action != null) {
			if (action.equals(ACTION_ADD_DROP)) {
				Drop drop = intent.getParcelableExtra("extra_drop");
				addDrop(drop);
			} else if (action.equals(ACTION_REMOVE_DROP)) {
				if (drops != null) {
					// The removal key is a Drop holding only the id, with -1 when the extra is
					// missing.
					int drop_id = intent.getIntExtra("extra_drop_id", -1);
					Drop toRemove = new Drop();
					toRemove.iD = drop_id;
					if (drops.contains(toRemove)) {
						synchronized (drops) {
							drops.remove(toRemove);
						}
						DropYaConfig.Log("Drop " + drop_id + " removed!");
					}
				}
			} else if (action.equals(ACTION_RESET_NOTIFICATION)) {
				Notification n = getDropNotification(false);
				mNotificationManager.notify(1, n);
			} else if (action.equals(ACTION_ADD_IAMHEREDROP)) {
				Drop drop = intent.getParcelableExtra("extra_drop");
				// The drop is kept for radius checks and removed from drops if present.
				radiusDrops.add(drop);
				if (drops != null) {
					if (drops.contains(drop)) {
						synchronized (drops) {
							drops.remove(drop);
						}
						DropYaConfig.Log("Drop " + drop.iD + " removed!");
					}
					DropYaConfig.Log("IAH Drop added!");
				}
			} else if (action.equals(ACTION_STOP_SERVICE)) {
				// stopSelf leads to onDestroy, which deletes remaining radius drops and releases
				// location updates.
				stopDropService();
			} else if (action.equals(ACTION_TOGGLE_GPS)) { 
				// GPS toggling is not handled
			}
		}

		return START_STICKY;
	}
	
	/**
	 * Stop Service
	 */
	private void stopDropService() {
		stopSelf();
	}

	/**
	 * Add a new Drop to the List of nearby Drops
	 * 
	 * @param Drop
	 */
	private void addDrop(Drop drop) {
		// A drop held in radiusDrops is not added; otherwise any old copy is removed first so the
		// list holds the newest version once.
		if (drops != null) {
			if (radiusDrops.contains(drop)) {
				DropYaConfig.Log("don't add I am here drop");
			} else {
				// First remove it then Add
				if (drops.contains(drop)) {
					synchronized (drops) {
						drops.remove(drop);
					}
					DropYaConfig.Log("Remove Drop for Update");
				}

				synchronized (drops) {
					drops.add(drop);
				}
				DropYaConfig.Log("Drop added");
			
				
				// Update the min distance to the new drops
				Location lastKnownLoc = mDropYaLocationManager.getCurrentLocation();
				if(lastKnownLoc != null) {
					locationChanged(lastKnownLoc);
				}

			}
		}
	}

	/**
	 * When the location changed
	 */
	private void locationChanged(Location location) {
		DropYaLogger.logV("locationChanged # " + location.getAccuracy() + " # " + location.getProvider());
		float accuracy = location.getAccuracy();
		synchronized (drops) {
			Iterator<Drop> iterator = drops.iterator();
			while(iterator.hasNext()) {
				Drop drop = iterator.next();
				if(drop != null) {
					float distance = drop.location.distanceTo(location);
					// If the distance is smaller then the last min distance
					// adjust the vars
					if (MIN_DISTANCE < distance) {
						distance = MIN_DISTANCE;
					}
					MIN_DISTANCE = distance;

					/*
					 * Blow Drop if location is in accuracy radius
					 */
					if (drop.isInRadius(location, accuracy) && drop.active) { // Drop
																				// is
																				// in
																				// radius
						drop.active = false;
						// A drop fires once: active becomes false and seen gets the current time
						// before updateDrop saves it.
						drop.seen = System.currentTimeMillis();
						Intent explosionIntent = DropUtils.explode(this, drop);
						
						// Get sender name
						Friend friend = mFriendDAO.getFriend(drop.sender_id);
						// When the sender is not a stored friend, the generic new-drop text
						// becomes the title.
						String name = "";
						if(friend == null) {
							name = getString(R.string.new_drop);
						} else {
							name = friend.name;
						}
						
						// Get profile Picture
						Bitmap userImage = mFriendDAO.getProfilImage(drop.sender_id, this);
						
						//Auto Open if Car Mode is active
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						// In car mode the drop opens at once and is also sent through
						// MessageSender, besides the notification below.
						if(prefs.getBoolean("pref_car_mode", false)) {
							startActivity(explosionIntent);
							MessageSender.sendDropBroadcast(this, drop);
						}
						
						DropYaLogger.logV("Drop " + drop.iD + " was fired" );
						
						// Update the drop
						mDropDAO.updateDrop(drop);
						
						//Send Notification
						showNotification(R.drawable.drop_legen_o, name, getString(R.string.read_drop), "", explosionIntent, true, userImage);
						 
						// Confirm drops
						startService(new Intent(BackendService.ACTION_CONFIRM_READ_DROPS));
						
						/*
						 * Remove it from list when it was fired
						 */
						iterator.remove();
						// Removing through the iterator keeps the loop valid; the map then gets an
						// action 3 broadcast to refresh.
						sendUpdateBroadcastToMap();
					}
				}
			}
		}
		// Radius drops are checked after the firing loop, and MIN_DISTANCE is cleared for the next
		// fix.
		checkRadiusDrops(location, accuracy);
		MIN_DISTANCE = Float.MAX_VALUE;
	}
	
	private void sendUpdateBroadcastToMap() {
		Intent showOnMap = new Intent("action_dataset_changed");
		showOnMap.putExtra("action", 3);
		sendBroadcast(showOnMap);
	}
	
	/**
	 * Check if user is still in drop radius 
	 * if not delete drop
	 * @param location
	 * @param accuracy
	 */
	private void checkRadiusDrops(Location location, float accuracy) {
		Iterator<Drop> radiusIterator = radiusDrops.iterator();
		while(radiusIterator.hasNext()) {
			Drop d = radiusIterator.next();
			// A radius drop the user has left is deleted via DropUploadService and removed from
			// the list; one still in range stays.
			if(!d.isInRadius(location, accuracy)){
				//Delete Drop
				Intent deleteIntent = new Intent(DropUploadService.ACTION_DELETE_DROP);
				deleteIntent.putExtra("extra_drop", d);
				startService(deleteIntent);
				radiusIterator.remove();
			}
		}
	}

	@Override
	public void onDestroy() {
		DropYaLogger.logV("Service destroyed");		
		// Radius drops still held are deleted when the service ends, so none outlive it.
		for(Drop drop : radiusDrops) {
			//Delete Drop
			Intent deleteIntent = new Intent(DropUploadService.ACTION_DELETE_DROP);
			deleteIntent.putExtra("extra_drop", drop);
			startService(deleteIntent);
		}
		stopForeground(true);
		SERVICE_RUNNING = false;
		mDropYaLocationManager.stopLocationUpdate();
		mDropYaLocationManager.disconnect();
		mDropYaLocationManager = null;
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location loc) {
		locationChanged(loc);
	}

	@Override
	public void squareChanged(List<String> geohashes) {
		// Load the Drop List;
    	String[] hashArray = geohashes.toArray(new String[geohashes.size()]);
		
		// Each square change replaces the whole list, so drops added earlier by ACTION_ADD_DROP
		// are discarded unless fetchServiceDrops returns them again.
		drops = Collections.synchronizedList( mDropDAO.fetchServiceDrops(hashArray));
		DropYaConfig.Log("fetched nearby Drops " + drops.size());
		DropYaLogger.logV("fetched nearby Drops " + drops.size());
	}
}
