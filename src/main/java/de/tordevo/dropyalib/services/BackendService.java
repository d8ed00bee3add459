/*
 * Runs backend work on a worker thread, handling one queued intent at a time and choosing the job
 * by the intent's action string. The jobs load friends, friend requests, drops, packages,
 * activities and profile pictures through BackendLoader, report read drops, and renew the API key.
 * The API key is read once in onCreate and shared by every handler. Renewing the key and reporting
 * read drops schedule later runs of this same service through AlarmManager.
 */
package de.tordevo.dropyalib.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.R;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.DropRequest;
import de.tordevo.dropyalib.backend.LoginRequest;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.util.Calendar;
import java.util.List;

public class BackendService extends IntentService {
	/**
	 * Read from app_api_key in onCreate and may be null; a key renewed later reaches this field
	 * only when the service is next created.
	 */
	private String api_key;
	/**
	 * Prefix for every action string below; onHandleIntent compares each action with equals.
	 */
	public static final String BACKEND_SERVICE = DropUploadService.AUTHORITY + ".services.BackendService.";
	public static final String ACTION_LOAD_ALL = BACKEND_SERVICE + "action.loadall";
	public static final String ACTION_LOAD_CONFIRMED_FRIENDS = BACKEND_SERVICE + "action.loadfriends";
	public static final String ACTION_LOAD_FRIEND_REQUESTS = BACKEND_SERVICE + "action.loadfriendrequests";
	public static final String ACTION_CONFIRM_READ_DROPS = BACKEND_SERVICE + "action.confirmreaddrops";
	public static final String ACTION_FETCH_PACKAGE = BACKEND_SERVICE + "action.fetchpackage";
	public static final String ACTION_FETCH_DROPS = BACKEND_SERVICE + "action.fetchdrops";
	public static final String ACTION_REFRESH_ACTIVITIES = BACKEND_SERVICE + "action.refreshactivities";
	public static final String ACTION_REFRESH_API_KEY = BACKEND_SERVICE + "action.refreshapikey";
	public static final String ACTION_REFRESH_USER_PICTURE = BACKEND_SERVICE + "action.refreshuserpicture";

	@Override
	public void onCreate() {
		super.onCreate();
		api_key = PreferenceManager.getDefaultSharedPreferences(this).getString("app_api_key", null);
	}

	public BackendService() {
		super("BackendService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An action not listed below falls through all branches and does nothing.
		String action = intent.getAction();
		if(action.equals(ACTION_LOAD_CONFIRMED_FRIENDS)) {
			if(ErrorCode.isOnline(this)) BackendLoader.loadFriends(this, api_key, true);
		}
		else if(action.equals(ACTION_LOAD_FRIEND_REQUESTS)) {
			if(ErrorCode.isOnline(this)) BackendLoader.loadFriends(this, api_key, false);
		}
		else if(action.equals(ACTION_LOAD_ALL)) {
			// Only load-all tells the user when offline; the other online-checked actions return
			// silently.
			if(!ErrorCode.isOnline(this)) Toast.makeText(this, R.string.data_refresh_error, Toast.LENGTH_LONG).show();
			else BackendLoader.loadAll(this, api_key);
		}
		else if(action.equals(ACTION_CONFIRM_READ_DROPS)) {
			DropYaConfig.Log("confirming");
			confirmReadDropsSync();
		}
		else if(action.equals(ACTION_FETCH_DROPS)) {
			if(ErrorCode.isOnline(this))
			BackendLoader.loadDrops(this, api_key);
		}
		else if(action.equals(ACTION_FETCH_PACKAGE)) {
			if(ErrorCode.isOnline(this)) {
			// -1 marks a missing extra, so no package is loaded without an id.
			int packageid = intent.getIntExtra("extra_bundle_id", -1);
			if(packageid != -1) BackendLoader.loadPackage(this, api_key, packageid);
			}
		}
		else if(action.equals(ACTION_REFRESH_ACTIVITIES)) {
			BackendLoader.refreshActivities(this, api_key);
		}
		else if(action.equals(ACTION_REFRESH_USER_PICTURE)) {
			// Only the id is set on the Friend; it is -1 when the extra is missing.
			int userid = intent.getIntExtra("extra_friend_id", -1);
			Friend friend = new Friend();
			friend.iD = userid;
			BackendLoader.saveProfilePicture(api_key, friend, this);
		}
		else if(action.equals(ACTION_REFRESH_API_KEY)) {
			renewApiKey();
		}
	}


	private void renewApiKey() {
		LoginRequest loginrequest = new LoginRequest();
		// A null result leaves the stored key and any pending alarm as they are.
		User renewedUser = loginrequest.renew(api_key);
		if(renewedUser != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString("app_api_key", renewedUser.api_key);
			editor.putLong("app_api_key_expires", renewedUser.api_expires);
			editor.commit();
			// api_expires is in epoch seconds, so the alarm fires after 90% of the remaining
			// lifetime. For example, 1000 s left gives round(900) * 1000 = 900000 ms from now.
			long alarm_trigger = System.currentTimeMillis()+(1000*Math.round((renewedUser.api_expires-System.currentTimeMillis()/1000)*0.9));
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			// The same request code, intent and FLAG_UPDATE_CURRENT give the same PendingIntent,
			// so a new renewal alarm replaces any pending one.
			PendingIntent renewalIntent = PendingIntent.getService(this, 0, new Intent(ACTION_REFRESH_API_KEY), PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, alarm_trigger, renewalIntent);
		}
	}





	private void confirmReadDropsSync() {
		// When offline, the report is retried by scheduling this action five minutes later.
		// Because the PendingIntent is the same each time, repeated offline runs keep only one
		// alarm.
		if(!ErrorCode.isOnline(this)) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, 5);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(ACTION_CONFIRM_READ_DROPS), PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		} else {
			DropDAO dropDAO = new DropDAO(this);
			DropRequest request = new DropRequest(api_key);
			// Each drop is flagged as reported and saved only after the server accepts it, so
			// failed drops stay unreported for the next run.
			List<Drop> readDrops = dropDAO.fetchUnreportedDrops();
			for (Drop d : readDrops) {
				boolean reported  = request.markAsSeen(d);
				if(reported){
					d.reported = true;
					dropDAO.updateDrop(d);
				}
			}
		}
	}

}
