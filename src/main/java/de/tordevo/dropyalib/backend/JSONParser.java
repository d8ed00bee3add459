/*
 * Turns backend JSON responses into the library's model objects. Each public parse method reads
 * the top-level "data" member, which is either one object or an array, and passes each object to a
 * private parseJSON helper that copies fields using the key constants declared here. Most failures
 * are absorbed rather than thrown. Single-object methods return null, list methods return whatever
 * was parsed before the error, and a drop that fails any required field becomes a null list entry.
 * Every method is static and keeps no state, so call order does not matter.
 */
package de.tordevo.dropyalib.backend;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.DropComment;
import de.tordevo.dropyalib.pojo.DropYaActivity;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.FriendRequestObject;
import de.tordevo.dropyalib.pojo.User;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	public static final String DATA = "data";
	public static final String DROPID = "dropid";
	// DROP
	public static final String DROP_ID = "id";
	public static final String DROP_VENDOR = "vendor";
	public static final String DROP_VENDOR_INFO = "vendor_info";
	public static final String DROP_TEXT = "text";
	public static final String DROP_SENDER = "sender";
	public static final String DROP_LATITUDE = "lat";
	public static final String DROP_LONGITUDE = "lng";
	public static final String DROP_RADIUS = "radius";
	public static final String DROP_ACTIVE = "active";
	public static final String DROP_VALID_FROM = "valid_from";
	public static final String DROP_VALID_TO = "valid_to";
	public static final String DROP_RECEIVER = "receiver";
	public static final String DROP_ICON = "icon";
	public static final String DROP_ATTACHMENTS = "attachments";
	public static final String DROP_HIDDEN = "hidden";
	public static final String DROP_PURPOSE = "purpose";
	public static final String DROP_PACKAGE = "package";
	public static final String DROP_SEEN = "seen";
	public static final String DROP_READ = "read";
	
	/**
	 * These keys are read inside the nested sender and receiver objects, not on the drop itself,
	 * so they can reuse names that top-level keys also use.
	 */
	public static final String DROP_SENDER_ID = "uid";
	public static final String DROP_SENDER_NAME = "name";
	public static final String DROP_RECEIVER_ID = "uid";
	
	/**
	 * Read from each element of the drop's attachments array; all three are required by
	 * parseJSONDrop.
	 */
	public static final String ATTACHMENT_FILENAME = "filename_org";
	public static final String ATTACHMENT_ID = "attachmentid";
	public static final String ATTACHMENT_TYPE_ID = "typeid";
	
	// USER
	public static final String USER_UID = "uid";
	public static final String USER_FIRST_NAME = "first_name";
	public static final String USER_LAST_NAME = "last_name";
	public static final String USER_NAME = "name";
	public static final String USER_BIRTHDAY = "birthday";
	public static final String USER_GENDER = "gender";
	public static final String USER_EMAIL = "email";
	public static final String USER_LOCATION = "location";
	public static final String USER_PICTURE = "profile_picture";
	public static final String USER_FB_ID = "fbid";
	public static final String USER_STATUS = "status";
	/**
	 * Of these status values, only USER_STATUS_DELETED is compared in this class, in
	 * parseFriendRequest.
	 */
	public static final String USER_STATUS_FACEBOOK = "facebook";
	public static final String USER_STATUS_DELETED = "deleted";
	public static final String USER_STATUS_REQUESTED = "requested";
	public static final String USER_STATUS_CONFIRMED = "confirmed";
	public static final String USER_STATUS_NFC = "nfc";
	public static final String USER_API_KEY_EXPIRES = "api_expires";
	public static final String USER_API_KEY = "api_key";
	public static final String USER_USER_1 = "user1";
	public static final String USER_USER_2 = "user2";

	// COMMENT
	public static final String COMMENT = "comment";
	public static final String COMMENT_BUNDLE_ID = "packageid";
	public static final String COMMENT_DATE = "date";
	public static final String COMMENT_ID = "commentid";
	public static final String COMMENT_MODIFY_DATE = "modifyDate";
	public static final String COMMENT_RATE_COMMENT = "rateComment";
	public static final String COMMENT_RATE_GRADE = "rateGrade";
	public static final String COMMENT_RATINGS = "ratings";
	public static final String COMMENT_USER_ID = "userid";
	
	// PACKAGE
	public static final String BUNDLE_ID = "packageid";
	public static final String BUNDLE_CATEGORY_ID = "categoryid";
	public static final String BUNDLE_STARTDROP = "startdrop";
	public static final String BUNDLE_NAME = "name";
	public static final String BUNDLE_CATEGORY = "category";
	public static final String BUNDLE_RATING = "rating";
	public static final String BUNDLE_DESCRIPTION = "description";
	public static final String BUNDLE_PRICE = "price";
	public static final String BUNDLE_STATUS = "status";
	public static final String BUNDLE_COUNTER = "counter";
	
	// CATEGORY
	public static final String CATEGORY_ID = "categoryid";
	public static final String CATEGORY_NAME = "name";
	
	
	// DROP PARSING
	
	public static Drop parseDrop(String json){
		// Stays null when the response has no data object. parseJSONDrop then fails on its first
		// read, and its catch-all returns null, so this method returns null too.
		JSONObject drop = null;
	    try {
	    	drop = new JSONObject(json).getJSONObject(DATA);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		return parseJSONDrop(drop);
	}
	
	public static List<Drop> parseDrops(String json) {
		List<Drop> drops = new ArrayList<Drop>();
	    try {
			JSONArray drop_array = new JSONObject(json).getJSONArray(DATA);
			
			// A JSONException part way through, such as an element that is not an object, ends the
			// loop. The list below keeps the drops already added. Entries are null wherever
			// parseJSONDrop rejected an object.
			for (int i = 0; i < drop_array.length(); i++) {
				JSONObject dropObj = drop_array.getJSONObject(i);
				Drop drop = parseJSONDrop(dropObj);
				drops.add(drop);
			}
			return drops;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return drops;
	}

	/**
	 * Required keys are id, text, sender (with name and a numeric uid), lat, lng, radius and seen.
	 * A missing or unparsable required value makes the catch-all below discard the whole drop and
	 * return null.
	 */
	private static Drop parseJSONDrop(JSONObject dropObj) {
		Drop drop = null;
		try {
			drop = new Drop();
			drop.iD = dropObj.getInt(DROP_ID);
			drop.vendor = dropObj.optString(DROP_VENDOR);
			drop.vendor_info = dropObj.optString(DROP_VENDOR_INFO);
			drop.text = dropObj.getString(DROP_TEXT);
			JSONObject senderObj = dropObj.getJSONObject(DROP_SENDER);
			// The uid is read as a string and converted, so a missing uid yields "" and a
			// NumberFormatException that rejects the drop.
			drop.sender_id = Integer.valueOf(senderObj.optString(DROP_SENDER_ID));
			drop.sender_name = senderObj.getString(DROP_SENDER_NAME);
			
			drop.latitude = Double.valueOf(dropObj.getString(DROP_LATITUDE));
			drop.longitude = Double.valueOf(dropObj.getString(DROP_LONGITUDE));
			// Runs only after both coordinates are assigned, so it sees the parsed values.
			drop.initLocation();
			drop.radius = Integer.valueOf(dropObj.getString(DROP_RADIUS));
			drop.icon = dropObj.optInt(DROP_ICON);
			drop.setVisibility(dropObj.optString(DROP_HIDDEN));
			drop.setPurpose(dropObj.optString(DROP_PURPOSE));
			drop.packageid = dropObj.optInt(DROP_PACKAGE);
			
			// parse
			SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The pattern carries no zone, so SimpleDateFormat reads each timestamp in the JVM's
			// default time zone. The same string can therefore give different epoch milliseconds
			// on machines set to different zones.
			String validFrom = dropObj.optString(DROP_VALID_FROM);
			if (validFrom != null && !validFrom.equals("null")) {
				drop.validFrom = sdfToDate.parse(validFrom).getTime();
			}
			
			// optString gives "" for a missing key and "null" for a JSON null. The literal "null"
			// is skipped here and for valid_from. A missing key reaches parse and aborts the drop.
			String validTo = dropObj.optString(DROP_VALID_TO);
			if (validTo != null && !validTo.equals("null")) {
				Date validToDate = sdfToDate.parse(validTo);
				drop.validTo = validToDate.getTime();
			}
			// Unlike the validity dates, seen uses getString, so the key must be present. A JSON
			// null arrives as "null" and leaves drop.seen unset.
			String seenDate = dropObj.getString(DROP_SEEN);
			if (seenDate != null && !seenDate.equals("null")) {
				Date seenDateDate;
				seenDateDate = sdfToDate.parse(seenDate);
				drop.seen = seenDateDate.getTime();
			}
			
			// getString never returns null, so read ends up true whenever seen held anything other
			// than the literal "null".
			drop.read = (seenDate == null) || !seenDate.equals("null");
			drop.active = dropObj.optBoolean(DROP_ACTIVE);
			// optBoolean gives false for a missing or non-boolean active value, so such a drop
			// counts as reported.
			drop.reported = !drop.active;
			JSONArray attachments = dropObj.optJSONArray(DROP_ATTACHMENTS);
			if (attachments != null) {
				for (int j = 0; j < attachments.length(); j++) {
					JSONObject file = attachments.getJSONObject(j);
					// A single attachment missing one of these fields discards the whole drop.
					// Each Attachment is given drop.iD so it refers back to its drop.
					int attachmentid = file.getInt(ATTACHMENT_ID);
					int type = file.getInt(ATTACHMENT_TYPE_ID);
					String filename = file.getString(ATTACHMENT_FILENAME);
					Attachment attachment = new Attachment(attachmentid, filename, type, drop.iD);
					drop.addAttachment(attachment);
				}
			}
			
			JSONArray receiver = dropObj.optJSONArray(DROP_RECEIVER); 
			if (receiver != null) {
				for (int j = 0; j < receiver.length(); j++) {
					JSONObject rcv = receiver.getJSONObject(j);
					// Receivers arrive as objects carrying a uid, and only that id is kept, boxed
					// as a Long.
					int rcvid = rcv.getInt(DROP_RECEIVER_ID);
					Long friendId = new Long(rcvid);  
					drop.addReceiver(friendId);
				}
			}
		} catch (Exception e) {
			// Catches JSONException, ParseException, NumberFormatException and the
			// NullPointerException raised by a null dropObj alike.
			DropYaConfig.Log("JSONPARSER Crashed");
			drop = null;
		}
		return drop;
		
	}
	
	
	// FRIEND PARSING
	
	public static Friend parseFriend(String json, int friendship_status){
		JSONObject friend = null;
	    try {
	    	friend = new JSONObject(json).getJSONObject(DATA);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		return friend == null ? null : parseJSONFriend(friend, friendship_status);
	}
	
	public static List<Friend> parseFriends(String json, int friendship_status){
		List<Friend> friends = new ArrayList<Friend>();
	    try {
			JSONArray friends_array = new JSONObject(json).getJSONArray(DATA);
			
			for (int i = 0; i < friends_array.length(); i++) {
				JSONObject friendObj = friends_array.getJSONObject(i);
				Friend friend = parseJSONFriend(friendObj, friendship_status);
				friends.add(friend);
			}
			return friends;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return friends;
	}
	
	/**
	 * Every field is optional here: a missing uid gives 0 and missing strings give "". The status
	 * comes from the caller, not from the JSON.
	 */
	private static Friend parseJSONFriend(JSONObject jsonObj, int friendship_status){
		Friend friend = new Friend();

		friend.iD = jsonObj.optInt(USER_UID);
		friend.first_name = jsonObj.optString(USER_FIRST_NAME);
		friend.last_name = jsonObj.optString(USER_LAST_NAME);
		friend.name = jsonObj.optString(USER_NAME);
		friend.birthday = jsonObj.optString(USER_BIRTHDAY); 
		friend.setGender(jsonObj.optString(USER_GENDER));
		friend.email = jsonObj.optString(USER_EMAIL);
		friend.location = jsonObj.optString(USER_LOCATION);
		friend.fbid = jsonObj.optString(USER_FB_ID);
		friend.status = friendship_status;
		
		String picture = jsonObj.optString(USER_PICTURE);
		// For example, "" or "null" gives PICTURE_NONE, "dropya" gives PICTURE_DROPYA, and any
		// other value, such as an http URL, gives PICTURE_FACEBOOK.
		if (picture == null || picture.equals("null") || picture.isEmpty()) {
			friend.picture = Friend.PICTURE_NONE;
		} else { // picture = http oder "dropya"->send size to get path
			friend.picture = picture.equals("dropya") ? Friend.PICTURE_DROPYA : Friend.PICTURE_FACEBOOK;
		}
		
		return friend;
	}
	
	// member "status" can be "deleted", "requested" or "confirmed". if "deleted":
	//		user1 and user2 will just include the userid 
	public static FriendRequestObject parseFriendRequest(String json){
		FriendRequestObject frq = null;
		try {
			JSONObject users = new JSONObject(json).getJSONObject(DATA);
			String status = users.getString(USER_STATUS);
			Friend f1, f2;
			// Any status other than deleted, including unknown values, takes the full-object path.
			// Both friends then get status 0, while the request status itself is kept on the
			// FriendRequestObject.
			if (status.equals(USER_STATUS_DELETED)){
				int id1 = users.getInt(USER_USER_1);
				int id2 = users.getInt(USER_USER_2);
				f1 = new Friend();
				f1.iD = id1;
				f2 = new Friend();
				f2.iD = id2;
			} else {
				JSONObject user1 = users.getJSONObject(USER_USER_1);
				JSONObject user2 = users.getJSONObject(USER_USER_2);
				f1 = parseJSONFriend(user1, 0);
				f2 = parseJSONFriend(user2, 0);
			}
			frq = new FriendRequestObject(f1, f2, status);
		} catch (JSONException e) {
	        e.printStackTrace();
	    }
		// Null when data, status, user1 or user2 is missing or has the wrong type.
		return frq;
	}
	
	
	// PROFILE PARSING
	
	public static User parseUser(String json){
		// Only uid is required. Its absence, or a missing data object, replaces this fresh User
		// with null.
		User user = new User();
		try {
			JSONObject data = new JSONObject(json).getJSONObject(DATA);
			user.api_key = data.optString(USER_API_KEY);
			// optLong gives 0 when the expiry is absent.
			user.api_expires = data.optLong(USER_API_KEY_EXPIRES);

			user.iD = data.getInt(USER_UID);
			user.name = data.optString(USER_NAME);
			user.first_name = data.optString(USER_FIRST_NAME);
			user.last_name = data.optString(USER_LAST_NAME);
			user.fbid = data.optString(USER_FB_ID);
			user.email = data.optString(USER_EMAIL);
			user.location = data.optString(USER_LOCATION);
			user.birthday = data.optString(USER_BIRTHDAY);
			user.setGender(data.optString(USER_GENDER));
			String picture = data.optString(USER_PICTURE);
			
			// Uses the same mapping as parseJSONFriend and reuses the Friend picture constants for
			// User.
			if (picture == null || picture.equals("null") || picture.isEmpty())
				user.picture = Friend.PICTURE_NONE;
			else {
				user.picture = (picture.equals("dropya")) ? Friend.PICTURE_DROPYA : Friend.PICTURE_FACEBOOK;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		
		return user;
	}
	
	
	// COMMENT PARSING
	
	public static DropComment parseDropComment(String json){
		JSONObject comment = null;
	    try {
	    	comment = new JSONObject(json).getJSONObject(DATA);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		return comment == null ? null : parseJSONDropComment(comment);
	}
	
	public static List<DropComment> parseDropComments(String json) {
		List<DropComment> comments = new ArrayList<DropComment>();
	    try {
			JSONArray comment_array = new JSONObject(json).getJSONArray(DATA);
			// As in parseDrops, an error part way through leaves the comments already parsed in
			// the returned list.
			for (int i = 0; i < comment_array.length(); i++) {
				JSONObject dropObj = comment_array.getJSONObject(i);
				DropComment comment = parseJSONDropComment(dropObj);
				comments.add(comment);
			}
			return comments;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return comments;
	}

	/**
	 * Each comment must carry a sender object whose uid is a decimal string. Otherwise the
	 * NullPointerException or NumberFormatException thrown here passes out of both callers, since
	 * they catch only JSONException.
	 */
	private static DropComment parseJSONDropComment(JSONObject jsonObj) {
		DropComment comment = new DropComment();
		JSONObject senderObj = jsonObj.optJSONObject(DROP_SENDER);
		comment.userid = Integer.valueOf(senderObj.optString(DROP_SENDER_ID));
		comment.sender_name =senderObj.optString(DROP_SENDER_NAME);
		comment.commentid = jsonObj.optInt(COMMENT_ID);
		comment.date = jsonObj.optString(COMMENT_DATE);

		comment.comment = jsonObj.optString(COMMENT);
		try {
			// Decodes %XX escapes as Latin-1 bytes and '+' as a space, so "caf%E9+ok" becomes
			// "café ok". A lone "%" raises IllegalArgumentException, which is not caught here.
			comment.comment = URLDecoder.decode(comment.comment, "iso-8859-1");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return comment;
	}

	
	/**
	 * Reads a push payload. Here sender is a plain integer rather than an object, and the action
	 * uses the activity key. The data object must be present, because optJSONObject returns null
	 * and the next read would then throw a NullPointerException, which the JSONException handler
	 * does not catch.
	 */
	public static DropComment parsePushComment(String json) {
		DropComment comment = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			comment = new DropComment();
			JSONObject dataObj = jsonObj.optJSONObject(DATA);
			comment.dropid = dataObj.optInt(DROPID);
			comment.commentid = dataObj.optInt(COMMENT_ID);
			comment.action = dataObj.optString(ACTIVITY_ACTION);
			comment.userid = dataObj.optInt("sender");
		} catch (JSONException e) {
	        e.printStackTrace();
	    }
		return comment;
	}
	
	
	// ACTIVITY PARSING
	
	public static DropYaActivity parseActivity(String json){
		JSONObject activity = null;
	    try {
	    	activity = new JSONObject(json).getJSONObject(DATA);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		return activity == null ? null : parseJSONActivity(activity);
	}
	
	public static List<DropYaActivity> parseActivities(String json) {
		List<DropYaActivity> activities = new ArrayList<DropYaActivity>();
	    try {
			JSONArray event_array = new JSONObject(json).getJSONArray(DATA);
			for (int i = 0; i < event_array.length(); i++) {
				JSONObject eventObj = event_array.getJSONObject(i);
				DropYaActivity event = parseJSONActivity(eventObj);
				// Logs each parsed event's date as it is added.
				DropYaConfig.Log("event " + event.date);
				activities.add(event);
			}
			return activities;
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	    return activities;
	}

	/**
	 * All four fields are optional (missing ones give "" or 0), so this method never returns null.
	 */
	private static DropYaActivity parseJSONActivity(JSONObject jsonObj) {
		DropYaActivity event = new DropYaActivity();
		event.date = jsonObj.optString(ACTIVITY_DATE);
		event.item = jsonObj.optInt(ACTIVITY_ITEM);
		event.object = jsonObj.optString(ACTIVITY_OBJECT);
		event.action = jsonObj.optString(ACTIVITY_ACTION);
		return event;
	}


	/**
	 * These are compile-time constants, so declaring them after the methods that use them changes
	 * nothing.
	 */
	public static final String ACTIVITY_DATE = "date";
	public static final String ACTIVITY_ITEM = "item";
	public static final String ACTIVITY_OBJECT = "object";
	public static final String ACTIVITY_ACTION = "action";

}
