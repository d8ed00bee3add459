/*
 * Maps Friend and User objects to rows behind the provider's friends URI and back, using
 * ContentValues for writes and cursors for reads. Friendship status sets the rows apart: the fetch
 * methods filter on a status code, and the app user is the row stored with FRIENDSHIP_MYSELF. The
 * app user's id is kept in a static field after the first lookup that finds it. Profile images are
 * read from cache files named after the friend id, with the bundled avatar as fallback.
 */
package de.tordevo.dropyalib.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.R;
import de.tordevo.dropyalib.backend.FriendRequest;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FriendDAO {
	
	private ContentResolver mContentResolver;
	private Context context;
	/**
	 * Static, so every instance shares it; -1 means the app user has not yet been found.
	 */
	public static int APP_USER_ID = -1;
	public FriendDAO(Context context) {
		this.context=context;
		mContentResolver = context.getContentResolver();
	}
	public long insertFriend(Friend friend) {
		Uri returnUri = mContentResolver.insert(DropYaProvider.FRIENDS_URI,
				getContentValues(friend));
		// The provider returns friends/<rowid>, so segment 1 is the new row id.
		String resault = returnUri.getPathSegments().get(1);
		long Id = Long
				.valueOf(resault);
		mContentResolver.notifyChange(returnUri, null);
		return Id;
	}
	
	public int deleteFriend(Friend friend) {
		// Deleting through friends/<id> makes the provider filter on user._id, removing only that
		// row.
		Uri uriDelet = ContentUris.withAppendedId(
				DropYaProvider.FRIENDS_URI, friend.iD);

		int resault = mContentResolver.delete(uriDelet, null,
				null);

		mContentResolver.notifyChange(uriDelet, null);

		return resault;
	}
	
	public int updateFriend(Friend friend) {
		Uri uriUpdate = ContentUris.withAppendedId(
				DropYaProvider.FRIENDS_URI, friend.iD);
		int resault = mContentResolver.update(uriUpdate,
				getContentValues(friend), null, null);
		mContentResolver.notifyChange(uriUpdate, null);
		return resault;
	}
	
	public List<Friend> fetchFacebookFriends() {
		return fetchFriends(FriendRequest.FRIENDSHIP_FACEBOOK);
	}
	
	public List<Friend> fetchFriendRequests() {
		return fetchFriends(FriendRequest.FRIENDSHIP_REQUESTED);
	}
	
	public List<Friend> fetchConfirmedFriends() {
		return fetchFriends(FriendRequest.FRIENDSHIP_CONFIRMED);
	}
	
	private List<Friend> fetchFriends(final int status)
	{
		List<Friend> friends = new ArrayList<Friend>();
		String selArg = String.valueOf(status);
		// The projection order sets the indices read below (0 _id, 1 name, 2 fbid, 3 picture), and
		// rows come back sorted by name.
		Cursor mCursor = mContentResolver.query(DropYaProvider.FRIENDS_URI,
				new String[] { "_id",
						"name",
						"fbid",
						"picture"
						}, "status=?",
				new String[] { selArg }, "name");
		while(mCursor.moveToNext()){
			Friend friend = new Friend();
			friend.iD = mCursor.getInt(0);
			friend.name = mCursor.getString(1);
			friend.fbid = mCursor.getString(2);
			friend.picture = mCursor.getInt(3);
			friends.add(friend);
		}
		mCursor.close();
		return friends;
		
	}
	public void updateStatus(int userID, int status)
	{
		// getFriend returns null for an unknown id, which has no row to update.
		Friend f = getFriend(userID);
		if (f == null)
			return;
		// The friend is read in full and written back, so only status changes and every other
		// column keeps its stored value.
		f.status = status;
		updateFriend(f);
	}
	public Friend getFriend(int userID)
	{
		Friend f = null;
		Uri data = ContentUris.withAppendedId(DropYaProvider.FRIENDS_URI, userID);
		// Columns are read by name below, so the order of ALL_COLUMNS does not matter here.
		Cursor c = mContentResolver.query(data, DatabaseTables.FriendsTbl.ALL_COLUMNS,null,null,null);
		
		if(c.moveToFirst())
		{
			f = new Friend();
			f.iD = c.getInt(c.getColumnIndex("_id"));
			f.first_name = c.getString(c.getColumnIndex("first_name"));
			f.last_name = c.getString(c.getColumnIndex("last_name"));
			f.name = c.getString(c.getColumnIndex("name"));
			f.birthday = c.getString(c.getColumnIndex("birthday"));
			f.email = c.getString(c.getColumnIndex("email"));
			f.gender = c.getInt(c.getColumnIndex("gender"));
			f.location = c.getString(c.getColumnIndex("location"));
			f.fbid = c.getString(c.getColumnIndex("fbid"));
			f.status = c.getInt(c.getColumnIndex("status"));
			f.picture = c.getInt(c.getColumnIndex("picture"));
			
		}
		c.close();
		return f;
	}
	
	public int insertAppUser(User user)
	{
		int returnValue = 0;
		ContentValues values = new ContentValues();
		
		values.put("_id", user.iD);
		values.put("first_name", user.first_name);
		values.put("last_name", user.last_name);
		values.put("name", user.name);
		values.put("email", user.email);
		values.put("birthday", user.birthday);
		values.put("gender", user.gender);
		values.put("location", user.location);
		values.put("fbid", user.fbid);
		// Status is forced to FRIENDSHIP_MYSELF whatever the user holds, which is how getAppUser
		// finds this row later.
		values.put("status", FriendRequest.FRIENDSHIP_MYSELF);
		values.put("picture", user.picture);
		
		
		mContentResolver.insert(DropYaProvider.FRIENDS_URI, values);
		DropYaConfig.Log(user.first_name+" "+user.iD+ " "+values.getAsString("status"));
		return returnValue;
	}
	
	public User getAppUser()
	{
		User user = null;
		String args[] = {String.valueOf(FriendRequest.FRIENDSHIP_MYSELF)};
		Cursor c = mContentResolver.query(DropYaProvider.FRIENDS_URI, DatabaseTables.FriendsTbl.ALL_COLUMNS,"status=?",args,null);
		
		
		// Only the first row with the app-user status is read if there are several.
		if(c.moveToFirst())
		{
			user = new User();
			user.iD = c.getInt(c.getColumnIndex("_id"));
			user.first_name = c.getString(c.getColumnIndex("first_name"));
			user.last_name = c.getString(c.getColumnIndex("last_name"));
			user.name = c.getString(c.getColumnIndex("name"));
			user.birthday = c.getString(c.getColumnIndex("birthday"));
			user.email = c.getString(c.getColumnIndex("email"));
			user.gender = c.getInt(c.getColumnIndex("gender"));
			user.location = c.getString(c.getColumnIndex("location"));
			user.fbid = c.getString(c.getColumnIndex("fbid"));
			user.picture = c.getInt(c.getColumnIndex("picture"));
			
		}
		c.close();
		return user;
	}
	
	public Bitmap getProfilImage(int id, Context context)
	{
		Bitmap bitmap = null;
		Friend d = getFriend(id);
		// An id with no row gets the bundled avatar.
		if(d == null)
		{
			Drawable drawable = context.getResources().getDrawable(R.drawable.avatar);
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}else
		{
			// picture types 2 and 3 have a cached image file
			switch(d.picture)
			{
			case Friend.PICTURE_DROPYA:
			case Friend.PICTURE_FACEBOOK:
				// The file is <id>.jpg in the app cache dir, the same name deleteProfilePicture
				// removes.
				File file = new File(context.getCacheDir(), d.iD+".jpg");
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				break;
			}
			// decodeFile returns null for a missing or undecodable file, and other picture types
			// leave bitmap unset; both fall back to the avatar.
			if(bitmap == null)
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.avatar);
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			}
		}
		return bitmap;
	}
	
	public void deleteProfilePicture(int friendID)
	{
		File f = new File(context.getCacheDir(), friendID+".jpg");
		if(f.exists())
		{
			f.delete();
		}
	}
	
	public int getAppUserId()
	{
		// A found id is kept for later calls; while no app-user row exists the value stays -1 and
		// the query runs again on each call.
		if(APP_USER_ID == -1)
		{
			User u = getAppUser();
			if(u!=null)
			{
				APP_USER_ID = u.iD;
			}
		}
		return APP_USER_ID;
	}
	/**
	 * 
	 * @param friend
	 * @return Die ContentValues des Freundes
	 */
	private ContentValues getContentValues(Friend friend) {
		// Includes _id and status, so an update through this map rewrites every column of the row.
		ContentValues cv = new ContentValues();
		cv.put("_id", friend.iD);
		cv.put("first_name", friend.first_name);
		cv.put("last_name", friend.last_name);
		cv.put("name", friend.name);
		cv.put("birthday", friend.birthday);
		cv.put("email", friend.email);
		cv.put("gender", friend.gender);
		cv.put("location", friend.location);
		cv.put("fbid", friend.fbid);
		cv.put("status", friend.status);
		cv.put("picture", friend.picture);
		return cv;
	}

}
