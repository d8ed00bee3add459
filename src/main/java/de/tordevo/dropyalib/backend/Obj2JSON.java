/*
 * Builds the JSON request bodies that the backend classes send, with one static method per kind of
 * payload. Each method fills a fresh JSONObject and returns null instead if org.json rejects a
 * value with a JSONException. Request keys differ in places from the response keys JSONParser
 * reads: "dropid" here versus "id" in a parsed drop, and "validfrom" versus "valid_from".
 */
package de.tordevo.dropyalib.backend;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.pojo.User;

import org.json.JSONException;
import org.json.JSONObject;

public class Obj2JSON {

	
	public static JSONObject getJSONDrop(Drop drop) {
		JSONObject obj = new JSONObject();
		try {
			
			obj.put("dropid", drop.iD);
			
			obj.put("vendor", drop.vendor);
			obj.put("vendor_info", drop.vendor_info);
			obj.put("text", drop.text);
			// The sender is sent as a bare id, whereas responses nest it in an object with uid and
			// name.
			obj.put("sender", drop.sender_id);
			obj.put("icon", drop.icon);
			obj.put("hidden", drop.getVisibility());
			// put with a NaN or infinite double throws JSONException, so such coordinates make
			// this method return null.
			obj.put("lat", drop.latitude);
			obj.put("lng", drop.longitude);
			obj.put("radius", drop.radius);
			
			
			obj.put("validfrom", drop.getValidFrom());
			obj.put("validto", drop.getValidTo());
			obj.put("purpose", drop.getPurpose());
			obj.put("receiver", drop.getReceivers());
			obj.put("packageid", drop.getPackageId());
			
			obj.put("code", drop.qrcode);
			
			// Logs the complete request body.
			DropYaConfig.Log("Drop c : " + obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	public static JSONObject getJSONFriend(Friend friend){
		JSONObject obj = new JSONObject();
		try {
			obj.put("friend", friend.iD);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	/**
	 * Unlike the other builders, this one puts the action and api_key inside the body itself.
	 */
	public static JSONObject getJSONFriendImageURL(Friend friend, String action, String size, String api_key){
		JSONObject obj = new JSONObject();
		try {
			obj.put("action", action);
			obj.put("userid", friend.iD);
			obj.put("size", size);
			obj.put("api_key", api_key);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	public static JSONObject getJSONSearch(String query){
		JSONObject obj = new JSONObject();
		try {
			obj.put("search", query);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	public static JSONObject getJSONUser(User user) {
		JSONObject obj = new JSONObject();
		// In org.json, put with a null value removes the key, so null fields such as an unset
		// password or token are simply left out of the body.
		try {
			obj.put("first_name", user.first_name);
			obj.put("last_name", user.last_name);
			obj.put("email", user.email);
			if (user.birthday != null)
				obj.put("birthday", user.birthday);
			// gender is sent only when it is neither 0 nor -1, and then in the form getGender
			// returns.
			if (user.gender != 0 && user.gender != -1)
				obj.put("gender", user.getGender());
			if (user.location != null)
				obj.put("location", user.location);
			obj.put("password", user.password);
			obj.put("newpassword", user.new_password); // used on password change
			obj.put("access_token", user.access_token);
			obj.put("device", user.device);
			obj.put("push_token", user.push_token);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	public static JSONObject getJSONAttachment(Attachment attachment){
		// Passing null means the body carries no size key.
		return getJSONAttachment(attachment, null);
	}
	
	public static JSONObject getJSONAttachment(Attachment attachment, String imageSize) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("attachmentid", attachment.id);
			obj.put("dropid", attachment.dropid);
			if (imageSize != null)
				obj.put("size", imageSize);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	public static JSONObject getJSONComment(int dropid, String comment) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("dropid", dropid);
			obj.put("comment", comment);
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
	
}
