/*
 * Handles push messages for the app: the registration callbacks pass the device key to
 * DeviceRegistrar, and onMessage reads a JSON string from the "drop" extra and dispatches on its
 * "object" field. Drop messages update DropDAO, reach DropService when it runs, and reach map
 * views through an "action_dataset_changed" broadcast. Friend messages update FriendDAO. Comment,
 * friend-request and update messages raise notifications through showNotification. Each handler
 * re-parses the full string itself, so onMessage reads only "object" and "data".
 */
package de.tordevo.dropya.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.tordevo.dropya.R;
import de.tordevo.dropya.activities.FriendsFragmentActivity;
import de.tordevo.dropya.service.DropService;
import de.tordevo.dropya.util.DropUtils;
import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.backend.BackendLoader;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.backend.JSONParser;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.DropComment;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.FriendRequestObject;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.push.C2DMBaseReceiver;
import de.tordevo.dropyalib.push.DeviceRegistrar;
import de.tordevo.dropyalib.services.BackendService;
import de.tordevo.dropyalib.utils.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	public C2DMReceiver() {
		super("YOUR_C2DM_SENDER_ID");
	}
	
	@Override
	public void onRegistrered(Context context, String c2dm_key) {
		DeviceRegistrar.registerWithServer(context, c2dm_key);
	}
	
	@Override
	public void onUnregistered(Context context){
		// Reads the key stored under "app_c2dm_key"; if none was stored, null is passed on to
		// unregisterWithServer.
		String deviceRegistrationID = PreferenceManager.getDefaultSharedPreferences(context).getString("app_c2dm_key", null);
		DeviceRegistrar.unregisterWithServer(context, deviceRegistrationID);
	}
	
	@Override
	public void onError(Context context, String errorId) {
		DropYaConfig.Log("C2MDReceiver Error " + errorId);
	}


	@Override
	public void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		DropYaConfig.Log("Message received!!");
		// Every kind of message arrives as one JSON string in this extra.
		String json_string = extras.getString("drop");
		
		DropYaConfig.Log("JSON " + json_string);
		
		try {
			JSONObject obj = new JSONObject(json_string);
			// getString throws JSONException when "object" is absent, which ends handling in the
			// catch below; an unknown value matches no branch and is ignored.
			String object = obj.getString("object");
			
			if(object.equals("Drop")) {
				// optString does not return null for an absent key, so only an explicit "delete"
				// takes the delete path and anything else is stored as an insert or update.
				String deleteData = obj.optString("data");
				DropYaConfig.Log("Drop: " + deleteData);
				if(deleteData != null && deleteData.equals("delete")){
					action_DeleteDrop(json_string);
				} else {
					action_InsertOrUpdateDrop(json_string);
				}
			} else if(object.equals("DropComment")) {
				DropYaConfig.Log("DropComment");
				showCommentNotification(json_string);
			} else if(object.equals("Friends")){
				String friendsData = obj.optString("data");
				DropYaConfig.Log("Friends : " + friendsData);
				if(friendsData != null && friendsData.equals("pleaseFetchFriends")) {
					startService(new Intent(BackendService.ACTION_LOAD_CONFIRMED_FRIENDS));
				} else {
					friendRequest(json_string);
				}
			} else if(object.equals("UserPackage")) {
				DropYaConfig.Log("UserPackage");
				fetchDropWorldBundle(json_string);
			} else if(object.equals("Android-App-Update")) {
				DropYaConfig.Log("Android-App-Update");
				updateAvailable(json_string);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts notification 4 with the text from "data", opening a view intent for the update page,
	 * and sets "flag_app_update_available"; commit writes the preference synchronously.
	 */
	private void updateAvailable(String json_string) {
		JSONObject updateData;
		try {
			updateData = new JSONObject(json_string);
			String nachricht = updateData.optString("data");
			Intent otaIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://updates.example/app/"));
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
			// refreshes its extras instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, otaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
			showNotification(4, R.drawable.ic_launcher, getString(R.string.app_name), nachricht, nachricht, pendingIntent, false);
			
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("flag_app_update_available", true).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attachments are deleted before the drop is reinserted, so an updated drop does not keep
	 * attachments from its older copy.
	 */
	private void action_InsertOrUpdateDrop(String json_string) {
		Drop drop = JSONParser.parseDrop(json_string);

		DropYaConfig.Log("drop.active=" + drop.active + " drop.hidden = " + drop.visibility);
		
		DropDAO dropDAO = new DropDAO(this);
		dropDAO.deleteDropAttachments(drop);
		dropDAO.insertDrop(drop);
		
		FriendDAO friendsDAO = new FriendDAO(this);
		User me = friendsDAO.getAppUser();
		
		// The drop is sent to the running service only when the app user is among its receivers;
		// the (long) cast boxes the id as Long, because a boxed Integer never equals a Long.
		if(DropService.SERVICE_RUNNING && drop.receiver != null && drop.receiver.contains((long)me.iD)) {
			Intent addIntent = new Intent(this, DropService.class);
			addIntent.setAction(DropService.ACTION_ADD_DROP);
			addIntent.putExtra("extra_drop", drop);
			startService(addIntent);
		}
		
		// VISIBILITY_NOMAP drops are stored but not broadcast; the action extra is 1 for insert or
		// update, 2 for delete and 3 for a drop fired in DropService.
		if(drop.visibility != Drop.VISIBILITY_NOMAP) {
			Intent mapIntent = new Intent("action_dataset_changed");
			mapIntent.putExtra("action", 1);
			mapIntent.putExtra("extra_drop", drop);
			sendBroadcast(mapIntent);
		}
	}

	private void action_DeleteDrop(String json_string) {
		JSONObject drop = null;
		try {
			drop = new JSONObject(json_string);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only the id is read, and it must be a numeric string or Integer.valueOf throws
		// NumberFormatException; a Drop carrying just that id serves deleteDrop and the service
		// removal.
		int id = Integer.valueOf(drop.optString("id"));
		Drop d = new Drop();
		d.iD = id;
		DropDAO dropDAO = new DropDAO(this);
		dropDAO.deleteDrop(d);
		if(DropService.SERVICE_RUNNING) {
			Intent addIntent = new Intent(this, DropService.class);
			addIntent.setAction(DropService.ACTION_REMOVE_DROP);
			addIntent.putExtra("extra_drop_id", id);
			startService(addIntent);
		}
		Intent mapIntent = new Intent("action_dataset_changed");
		mapIntent.putExtra("action", 2);
		mapIntent.putExtra("extra_drop_id", id);
		sendBroadcast(mapIntent);
	}
	
	/**
	 * Trigger Fetching of a Drop World
	 * @param json
	 */
	public void fetchDropWorldBundle(String json){
		try {
			JSONObject jsonObj = new JSONObject(json);
			// getInt and getString throw JSONException when "id" or "data" is missing; only
			// "checkout" loads the package, with the stored API key or null if none was saved.
			int id = jsonObj.getInt("id");
			String command = jsonObj.getString("data");
			if(command != null && command.equals("checkout")) {
				String api_key = PreferenceManager.getDefaultSharedPreferences(this).getString("app_api_key", null);
				BackendLoader.loadPackage(this, api_key, id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void friendRequest(String json) {
		if(ErrorCode.checkSuccess(json)) {
			FriendRequestObject frq = JSONParser.parseFriendRequest(json);
			FriendDAO friendsDAO = new FriendDAO(this);
			User me = friendsDAO.getAppUser();
			String api_key = DropYaConfig.getApiKey(this);
			/*
			 * Update the friends List
			 */
			switch (frq.status) {
			case FriendRequest.FRIENDSHIP_REQUESTED:
				// A request the app user sent is ignored; one from the other side stores the
				// friend, fetches the picture and posts notification 2, which opens the friends
				// screen on tab page 1.
				if(frq.requester.iD != me.iD) { // request from somebody other
					friendsDAO.insertFriend(frq.getOtherUser(me.iD));
					
					BackendLoader.saveProfilePicture(api_key, frq.getOtherUser(me.iD), this);
					
					//Create a Notification
					Intent fIntent = new Intent(this, FriendsFragmentActivity.class);
					fIntent.putExtra("extra_tab_page", 1);
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, fIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
					String title = getString(R.string.new_friend_request) + " " + frq.getOtherUser(me.iD).name;
										
					showNotification(2, R.drawable.w_freunde, getString(R.string.app_name), title, title, pendingIntent, false);
				}
				break;
			// Confirmed and Facebook friendships are both stored as CONFIRMED, then the friend's
			// picture and drops are loaded.
			case FriendRequest.FRIENDSHIP_CONFIRMED:
			case FriendRequest.FRIENDSHIP_FACEBOOK:
				Friend newFriend = frq.getOtherUser(me.iD);
				newFriend.status = FriendRequest.FRIENDSHIP_CONFIRMED;
				friendsDAO.insertFriend(newFriend);
                BackendLoader.saveProfilePicture(api_key, newFriend, this);
                BackendLoader.fetchDropsFromFriend(this, api_key, newFriend.iD);
				break;
			case FriendRequest.FRIENDSHIP_DELETED:
				Friend toDelete = frq.getOtherUser(me.iD);
				friendsDAO.deleteFriend(toDelete);
				// The deleted case falls through into default, which only breaks, so the missing break has
				// no effect.
				friendsDAO.deleteProfilePicture(toDelete.iD);
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows Push Notification for new Comments on drops
	 * @param json_string
	 */
	private void showCommentNotification(String json_string) {
		DropComment comment = JSONParser.parsePushComment(json_string);
		if(comment != null) {
			DropYaConfig.Log("SenderID = " + comment.userid);
			int appuserid = new FriendDAO(this).getAppUserId();
			// Only newly created comments written by someone other than the app user can notify.
			if(comment.action.equals("create") && appuserid != comment.userid) {
				DropDAO dropDAO = new DropDAO(this);
				Drop drop = dropDAO.findDrop(comment.dropid);
				if(drop != null) {
					// The drop must be known locally and either sent by the app user or have seen
					// other than -1; DropService writes the fire time into seen when a drop is
					// read.
					if(drop.sender_id == appuserid || drop.seen != -1) {
						Intent intent = DropUtils.explode(this, drop);
						PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
						
						showNotification(3, R.drawable.aktivitaeten, getString(R.string.new_comment), getString(R.string.someone_commented), getString(R.string.someone_commented), pendingIntent, true);
					} 
				}
			}
		}
	}	
	/**
	 * Shows a Notification
	 * 
	 * @param notificationId
	 * @param icon
	 * @param title
	 * @param text
	 * @param ticker
	 * @param pIntent
	 * @param soundVibrate
	 */
	public void showNotification(int notificationId, int icon, String title, String text, String ticker, PendingIntent pIntent, boolean soundVibrate) {
		// Notifications with the same id replace each other, so each kind keeps one entry; the
		// text doubles as the ticker, and the entry clears when tapped.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		nb.setSmallIcon(icon);
		nb.setContentTitle(title);
		nb.setContentText(text);
		nb.setWhen(System.currentTimeMillis());
		nb.setTicker(text);
		nb.setContentIntent(pIntent);
		
		if(soundVibrate) {
			nb.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
		}
		nb.setAutoCancel(true);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(notificationId, nb.build());
	}
}
