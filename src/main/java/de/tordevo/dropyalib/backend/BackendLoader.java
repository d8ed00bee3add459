package de.tordevo.dropyalib.backend;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.database.DropDAO;
import de.tordevo.dropyalib.database.DropYaProvider;
import de.tordevo.dropyalib.database.FriendDAO;
import de.tordevo.dropyalib.exceptions.AuthException;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.DropYaActivity;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.utils.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Fills the local store from the backend. Every method blocks, so call it off the UI thread.
 */
public class BackendLoader {

	/**
	 * Friends, friend requests, their pictures, drops and activities; ends with the broadcast
	 * action_dataset_changed (action 3).
	 */
	public static void loadAll(Context context, String api_key) {
		loadFriends(context, api_key, true);
		loadFriends(context, api_key, false);
		loadDrops(context, api_key);
		refreshActivities(context, api_key);
		datasetChanged(context);
	}

	/**
	 * Replaces the stored friends (confirmed) or friend requests with the server's.
	 */
	public static void loadFriends(Context context, String api_key, boolean confirmed) {
		FriendRequest request = new FriendRequest(api_key);
		List<Friend> friends = confirmed ? request.fetchFriends() : request.fetchFriendRequests();
		if (friends == null) {
			return;
		}
		int status = confirmed ? FriendRequest.FRIENDSHIP_CONFIRMED : FriendRequest.FRIENDSHIP_REQUESTED;
		context.getContentResolver().delete(DropYaProvider.FRIENDS_URI, "status=?",
				new String[] {String.valueOf(status)});
		FriendDAO friendDAO = new FriendDAO(context);
		for (Friend friend : friends) {
			friendDAO.insertFriend(friend);
			saveProfilePicture(api_key, friend, context);
		}
	}

	public static void loadDrops(Context context, String api_key) {
		try {
			storeDrops(context, new DropRequest(api_key).fetchDrops());
		} catch (AuthException e) {
			DropYaConfig.logout(context);
		}
	}

	public static void loadPackage(Context context, String api_key, int packageid) {
		try {
			storeDrops(context, new DropRequest(api_key).fetchPackageDrops(packageid));
			datasetChanged(context);
		} catch (AuthException e) {
			DropYaConfig.logout(context);
		}
	}

	public static void fetchDropsFromFriend(Context context, String api_key, int friendid) {
		try {
			storeDrops(context, new DropRequest(api_key).fetchDrops(friendid));
			datasetChanged(context);
		} catch (AuthException e) {
			DropYaConfig.logout(context);
		}
	}

	private static void storeDrops(Context context, List<Drop> drops) {
		if (drops == null) {
			return;
		}
		// drops that the parser could not read come as null
		while (drops.remove(null)) {
		}
		new DropDAO(context).insertDrops(drops);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("flag_dataset_dirty", true).commit();
	}

	/**
	 * Adds the activities newer than the newest stored one.
	 */
	public static void refreshActivities(Context context, String api_key) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(DropYaProvider.ACTIVITIES_URI, new String[] {"MAX(timestamp)"}, null, null, null);
		long timestamp = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		List<DropYaActivity> activities = new ActivityRequest(api_key).fetchEvents(DateUtils.getFormattedDate(timestamp));
		for (DropYaActivity a : activities) {
			a.setTimeStamp(a.date);
			ContentValues values = new ContentValues();
			values.put("object", a.object);
			values.put("action", a.action);
			values.put("item", a.item);
			values.put("timestamp", a.timeStamp);
			cr.insert(DropYaProvider.ACTIVITIES_URI, values);
		}
	}

	public static void saveProfilePicture(String api_key, User user, Context context) {
		Friend friend = new Friend();
		friend.iD = user.iD;
		friend.fbid = user.fbid;
		friend.gender = user.gender;
		friend.picture = user.picture;
		saveProfilePicture(api_key, friend, context);
	}

	/**
	 * Stores the friend's picture as cacheDir/&lt;id&gt;.jpg. A friend given by id alone is looked up
	 * in the store first. For the app user the picture field is stored too.
	 */
	public static void saveProfilePicture(String api_key, Friend friend, Context context) {
		if (friend.picture != Friend.PICTURE_DROPYA && friend.picture != Friend.PICTURE_FACEBOOK) {
			Friend stored = new FriendDAO(context).getFriend(friend.iD);
			if (stored != null) {
				friend = stored;
			}
		}
		Bitmap picture = new FriendRequest(api_key).getProfilePicture(context, friend, "medium");
		if (picture == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), friend.iD + ".jpg"));
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			FriendDAO friendDAO = new FriendDAO(context);
			if (friend.iD == friendDAO.getAppUserId()) {
				User me = friendDAO.getAppUser();
				me.picture = friend.picture;
				friendDAO.insertAppUser(me);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void datasetChanged(Context context) {
		Intent intent = new Intent("action_dataset_changed");
		intent.putExtra("action", 3);
		context.sendBroadcast(intent);
	}
}
