/*
 * Client for friendship and user profile calls. Each method builds a JSON payload, sends it
 * through a WebRequest bound to the api key to the friends or user endpoint, and reads the reply
 * with ErrorCode and JSONParser. Parsed friends are tagged with a FRIENDSHIP_ constant chosen by
 * the call that fetched them. Failures give null or false and never an AuthException, and only
 * addFriend records its error code, in a static field that getLastErrorString later turns into a
 * message. Profile pictures are loaded over the network, with local drawables as fallbacks.
 */
package de.tordevo.dropyalib.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.R;
import de.tordevo.dropyalib.pojo.Friend;
import de.tordevo.dropyalib.utils.ErrorCode;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequest {
	/**
	 * Friendship states handed to JSONParser to tag parsed friends: fetchFriends uses CONFIRMED,
	 * fetchFriendRequests REQUESTED, getFriend and search SEARCH; the other values are not used
	 * within this class.
	 */
	public static final int FRIENDSHIP_MYSELF = -1;
	public static final int FRIENDSHIP_REQUESTED = 0;
	public static final int FRIENDSHIP_CONFIRMED = 1;
	public static final int FRIENDSHIP_FACEBOOK = 2;
	public static final int FRIENDSHIP_SEARCH = 3;
	public static final int FRIENDSHIP_DELETED = 4;
	public static final int FRIENDSHIP_NFC = 5;
	
	public final String ACTION_FETCH = "fetch";
	public final String ACTION_FETCH_REQUESTS = "fetch-requests";
	public final String ACTION_ADD = "add";
	public final String ACTION_DELETE = "delete";
	public final String ACTION_SEARCH = "search";
	public final String ACTION_GET = "get";
	public final String ACTION_GET_PICTURE = "getprofilepicture";
	public final String ACTION_SET_PICTURE = "setprofilepicture";
	
	/**
	 * Static, so it is shared by every FriendRequest instance; only addFriend writes it, and until
	 * then it holds default_error.
	 */
	private static int last_error_code = ErrorCode.default_error;
	private String api_key;
	private WebRequest webRequest;
	public FriendRequest(String api_key)
	{
		this.api_key = api_key;
		webRequest = new WebRequest(api_key);
	}
	
	
	
	public List<Friend> fetchFriends() 
	{
		List<Friend> friends = null;
		JSONObject jsonObj= new JSONObject();
		String action = ACTION_FETCH;
		
		String response = webRequest.request("https://service.example/api/Friends.php", action, jsonObj);
		
		if (ErrorCode.checkSuccess(response))
			friends = JSONParser.parseFriends(response, FRIENDSHIP_CONFIRMED);
		
		return friends;
	}

	public List<Friend> fetchFriendRequests() 
	{
		List<Friend> friends = null;
		JSONObject jsonObj= new JSONObject();
		String action = ACTION_FETCH_REQUESTS;
		try {
			// Only the received direction is requested, and every result is tagged
			// FRIENDSHIP_REQUESTED.
			jsonObj.put("direction", "received");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String response = webRequest.request("https://service.example/api/Friends.php", action, jsonObj);
		
		if (ErrorCode.checkSuccess(response))
			friends = JSONParser.parseFriends(response, FRIENDSHIP_REQUESTED);
		
		return friends;
	}
	
	public Friend getFriend(int friendid) 
	{
		
		Friend friend = null;
		JSONObject jsonObj = new JSONObject();
		
		try {
			jsonObj.put("friend", friendid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String action = ACTION_GET;
		
		// User lookups go to the user endpoint, and the result is tagged FRIENDSHIP_SEARCH
		// whatever the actual relation.
		String response = webRequest.request("https://service.example/api/User.php", action, jsonObj);
		
		if (ErrorCode.checkSuccess(response))
			friend = JSONParser.parseFriend(response, FRIENDSHIP_SEARCH);
		
		return friend;
	}
	
	
	public boolean addFriend(Friend friend) 
	{
		JSONObject jsonObj;
		jsonObj = Obj2JSON.getJSONFriend(friend);
		String action = ACTION_ADD;
		String response = webRequest.request("https://service.example/api/Friends.php", action, jsonObj);
		
		// Stored so a caller can get a message for this request afterwards through
		// getLastErrorString.
		last_error_code= ErrorCode.eval(response);
		
		// error code 14 also counts as success
		return (last_error_code==ErrorCode.success || last_error_code==ErrorCode.friends_already_requested);
	}
	
	public boolean deleteFriend(Friend friend) 
	{
		String action = ACTION_DELETE;
		JSONObject jsonObj;
		
		jsonObj = Obj2JSON.getJSONFriend(friend);
		String response = webRequest.request("https://service.example/api/Friends.php", action, jsonObj);
		// Unlike addFriend, the code stays local and last_error_code is left unchanged.
		int errorcode = ErrorCode.eval(response);
		// error code 15 also counts as success
		return (errorcode==ErrorCode.success || errorcode==ErrorCode.friends_no_friendship);
	}

	public List<Friend> search(String searchString) {
		JSONObject jsonObj = Obj2JSON.getJSONSearch(searchString);
		List<Friend> result = null;
		String action = ACTION_SEARCH;
		String response = webRequest.request("https://service.example/api/Friends.php", action, jsonObj);
		// The reply is parsed without a success check, so the result for an error reply depends on
		// JSONParser.
		result=JSONParser.parseFriends(response, FRIENDSHIP_SEARCH);
		return result;
	}

	/*
	 * falls back to a default picture if loading fails
	 */
	public Bitmap getProfilePicture(Context cont, Friend friend, String size) 
	{
		Bitmap resultImg = null;
		URL resultUrl;
		
		// The PICTURE_DROPYA branch always returns from inside the switch, giving no_gender_friend
		// on any failure whatever the gender. Only a failed Facebook load and unknown picture
		// values reach the gender-based defaults below.
		switch (friend.picture)
		{
		case Friend.PICTURE_DROPYA:
			try {
				String imageURL = getProfilPictureURL(friend, size);
				resultUrl = new URL(DropYaConfig.serverUrl(imageURL));
				// getContent is cast to InputStream; a ClassCastException or I/O error lands in
				// the catch, and try-with-resources closes the stream either way.
				try (InputStream in = (InputStream)resultUrl.getContent()) {
					resultImg= BitmapFactory.decodeStream(in);
				}
			}
			catch (Exception e)
			{
				resultImg = BitmapFactory.decodeResource(cont.getResources(), R.drawable.no_gender_friend);
			}
			// an answer that is no image gets the same default
			if (resultImg == null)
				resultImg = BitmapFactory.decodeResource(cont.getResources(), R.drawable.no_gender_friend);
			return resultImg;
		case Friend.PICTURE_FACEBOOK:
			try {
				resultUrl = new URL("https://graph.facebook.com/"+friend.fbid+"/picture?type=large");
				try (InputStream in = (InputStream)resultUrl.getContent()) {
					resultImg= BitmapFactory.decodeStream(in);
				}
				// A null decode falls through to the break and on to the gender defaults, the same
				// as an exception.
				if (resultImg != null)
					return resultImg;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		
		// Example: a Facebook friend with GENDER_FEMALE whose picture fails to load gets
		// female_friend; any gender other than male or female gets no_gender_friend.
		switch(friend.gender)
		{
		case Friend.GENDER_MALE:
			resultImg = BitmapFactory.decodeResource(cont.getResources(), R.drawable.male_friend);
			break;
		case Friend.GENDER_FEMALE:
			resultImg = BitmapFactory.decodeResource(cont.getResources(), R.drawable.female_friend);
			break;
		default:
			resultImg = BitmapFactory.decodeResource(cont.getResources(), R.drawable.no_gender_friend);
		}
		
		return resultImg;
	}

	/**
	 * Uploads the file at PATH to the user endpoint with an empty JSON payload, so no user id is
	 * sent; true only on a success reply.
	 */
	public boolean setProfilePicture(String PATH)
	{
		JSONObject jsonObj= new JSONObject();
		
		String action = ACTION_SET_PICTURE;
		String response = webRequest.uploadFile("https://service.example/api/User.php", action, jsonObj, PATH);
		
		return ErrorCode.checkSuccess(response);
	}
	
	/**
	 * Builds a URL without any network call. For PICTURE_DROPYA the JSON, including the api key,
	 * is appended as the c parameter; for Facebook the public graph URL is used; any other picture
	 * value gives null.
	 */
	public String getProfilPictureURL(Friend friend, String size) 
	{
		
		String url = null;
		switch (friend.picture)
		{
		case Friend.PICTURE_DROPYA:
			JSONObject jsonObj = Obj2JSON.getJSONFriendImageURL(friend,ACTION_GET_PICTURE,size,api_key);
			
			url= "https://service.example/api/Friends.php" + "?c="+jsonObj.toString();
			break;
		case Friend.PICTURE_FACEBOOK:
			url="https://graph.facebook.com/"+friend.fbid+"/picture?type=large";
			break;
		default:
		}
		return url;
	}



	

	/**
	 * Reads the shared last_error_code, so it reflects the most recent addFriend from any
	 * instance, or default_error if none ran.
	 */
	public String getLastErrorString(Context context) {
		return ErrorCode.getErrorMessage(context,last_error_code);
	}
}
