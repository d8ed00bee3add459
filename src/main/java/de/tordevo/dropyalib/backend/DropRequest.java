/*
 * Client for the drop service endpoint. Each public method builds a small JSON payload, either
 * from a Drop via Obj2JSON or from a single id field, sends it with one action string through a
 * WebRequest bound to the api key, and judges the reply with ErrorCode. The fetch, get, create,
 * update, remove, delete and comment methods turn a rejected api key into AuthException and any
 * other failure into null or false, while the read, seen, trigger, reactivate and attachment
 * add/delete calls only report a boolean. Comments and attachments go to their own endpoints
 * through the same WebRequest. Attachment images are not fetched directly: URLs carrying the api
 * key are built first, and the images are then decoded from them one by one.
 */
package de.tordevo.dropyalib.backend;

import android.graphics.Bitmap;

import de.tordevo.dropyalib.exceptions.AuthException;
import de.tordevo.dropyalib.pojo.Attachment;
import de.tordevo.dropyalib.pojo.Drop;
import de.tordevo.dropyalib.pojo.DropComment;
import de.tordevo.dropyalib.utils.ErrorCode;
import de.tordevo.dropyalib.utils.ImageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropRequest {

    /**
     * The action names are passed as the action argument of each WebRequest call and select the
     * operation on the endpoint; names such as create, fetch and delete are reused across the
     * drop, comment and attachment endpoints.
     */
    public static final String ACTION_ADD = "add";
	public final String ACTION_FETCH = "fetch";
	public final String ACTION_FETCH_PACKAGE = "fetchPackage";
	public final String ACTION_GET = "get";
	public final String ACTION_GET_QRDROP = "getqrdrop";
	public final String ACTION_CREATE = "create";
	public final String ACTION_REMOVE = "remove";
	public final String ACTION_DELETE = "delete";
	public final String ACTION_UPDATE = "update";
	public final String ACTION_SEEN = "seen";
	public final String ACTION_READ = "read";
	public final String ACTION_REACTIVATE = "reactivate";
	
	/**
	 * Kept beside the WebRequest because requestAttachmentURLs writes the key into each download
	 * URL itself.
	 */
	private String api_key;
	private WebRequest webRequest;
	/**
	 * The key and the WebRequest are fixed at construction, so one DropRequest always speaks with
	 * a single api key.
	 */
	public DropRequest(String api_key){
		this.api_key = api_key;
		webRequest = new WebRequest(api_key);
	}
	/**
	 * Serializes the whole drop and sends it together with its attachments in one upload under the
	 * create action; on success it returns a new Drop parsed from the reply, not the argument.
	 */
	public Drop insertDrop(Drop drop) throws AuthException{
		JSONObject jsonObj;
		jsonObj = Obj2JSON.getJSONDrop(drop);
		Drop response = null;
		String resp;
		
		try {
			// A failed put is only logged, so the upload still goes out without the response tag.
			jsonObj.put("response", "Drop");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resp = webRequest.uploadAttachments("https://service.example/api/Drop.php", ACTION_CREATE, jsonObj, drop.attachments, true);
		// Failure handling shared by the throwing methods: ErrorCode.eval tells a rejected api
		// key, which becomes AuthException, from every other error, which yields null here.
		if (!ErrorCode.checkSuccess(resp)){
			
			if (ErrorCode.eval(resp)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return null;
		}
		response = JSONParser.parseDrop(resp);
		
		return response;
	}
	/**
	 * @param drop drop that is removed
	 * @return success
	 */
	public boolean removeDrop(Drop drop) throws AuthException{
		JSONObject jsonObj;
		jsonObj = Obj2JSON.getJSONDrop(drop);
		String resp;
		
		
		// Remove and delete send the same serialized drop and differ only in the action name.
		resp = webRequest.request("https://service.example/api/Drop.php", ACTION_REMOVE, jsonObj);
		if (!ErrorCode.checkSuccess(resp)){
			if (ErrorCode.eval(resp)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return false;
		}
			
		
		return true;
	}
	public boolean deleteDrop(Drop drop) throws AuthException{
		JSONObject jsonObj;
		jsonObj = Obj2JSON.getJSONDrop(drop);
		String resp;
		
		
		resp = webRequest.request("https://service.example/api/Drop.php", ACTION_DELETE, jsonObj);

		if (!ErrorCode.checkSuccess(resp))
		{	
			if (ErrorCode.eval(resp)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return false;
		}
		return true;
	}
	/**
	 * Sends the complete serialized drop under the update action; success gives true and nothing
	 * is parsed from the reply.
	 */
	public boolean updateDrop(Drop drop) throws AuthException{
		JSONObject jsonObj;
		jsonObj = Obj2JSON.getJSONDrop(drop);
		String resp;
		
		
		resp = webRequest.request("https://service.example/api/Drop.php", ACTION_UPDATE, jsonObj);

		if (!ErrorCode.checkSuccess(resp))
		{
			if (ErrorCode.eval(resp)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return false;
		}
		return true;
	}
	
	/**
	 * Looks a drop up by id alone; if the put fails the payload stays empty, but the request still
	 * goes out.
	 */
	public Drop getDrop(int dropID) throws AuthException {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("dropid", dropID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resp;
		Drop result;
		
		resp = webRequest.request("https://service.example/api/Drop.php", ACTION_GET, jsonObj);
		
		if (!ErrorCode.checkSuccess(resp)){
			if (ErrorCode.eval(resp)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return null;
		}
		result = JSONParser.parseDrop(resp);	
		
		return result;
	}

	/**
	 * Without a sender filter the fetch action gets an empty object; the overload below adds a
	 * sender field to the same action.
	 */
	public List<Drop> fetchDrops() throws AuthException {
		JSONObject jsonObj = new JSONObject();
		List<Drop> result;
		String response = webRequest.request("https://service.example/api/Drop.php", ACTION_FETCH, jsonObj);
	
		if (!ErrorCode.checkSuccess(response)){
			if (ErrorCode.eval(response)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return null;
		}
		result = JSONParser.parseDrops(response);
		return result;
	}
	/**
	 * Here the request sits inside the try, so a failed put skips the network call and null is
	 * returned; AuthException is not a JSONException and passes straight out of the try.
	 */
	public List<Drop> fetchDrops(int friendID) throws AuthException {
		JSONObject jsonObj = new JSONObject();
		List<Drop> result = null;
		try {
			jsonObj.put("sender", friendID);
		

			String response = webRequest.request("https://service.example/api/Drop.php", ACTION_FETCH, jsonObj);
		
			if (!ErrorCode.checkSuccess(response)){
				if (ErrorCode.eval(response)==ErrorCode.api_key_invalid)
					throw new AuthException();
				return null;
			}
			result = JSONParser.parseDrops(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Unlike the fetch methods, a rejected api key is not told apart here and comes back as false
	 * like any other error.
	 */
	public boolean markAsRead(Drop drop)
	{
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("dropid", drop.iD);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String action = ACTION_READ;
		
		String response = webRequest.request("https://service.example/api/Drop.php", action, jsonObj);
		return ErrorCode.checkSuccess(response);
	}
	
	public boolean markAsSeen(Drop drop)
	{
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("dropid", drop.iD);
			// The timestamp comes from drop.getSeenDate(), so the drop has to hold the seen time
			// before this call.
			jsonObj.put("timestamp", drop.getSeenDate());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String action = ACTION_SEEN;
		
		String response = webRequest.request("https://service.example/api/Drop.php", action, jsonObj);
		return ErrorCode.checkSuccess(response);
	}
	
	/**
	 * Sends only the drop id, with the same action constant as markAsSeen but no timestamp; a
	 * rejected key also gives false.
	 */
	public boolean triggerDrop(Drop drop)
	{
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("dropid", drop.iD);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String action = ACTION_SEEN;
		
		String response = webRequest.request("https://service.example/api/Drop.php", action, jsonObj);
		return ErrorCode.checkSuccess(response);
	}
	public boolean reactivate(Drop drop){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("dropid", drop.iD);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String action = ACTION_REACTIVATE;
		
		String response = webRequest.request("https://service.example/api/Drop.php", action, jsonObj);
		// The code stays -1 when the reply is not JSON or lacks errorcode, so only a parsed
		// notfound_in_db short-circuits; every other reply is judged by checkSuccess.
		int erroCode = -1;
		try {
			erroCode=new JSONObject(response).getInt("errorcode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// error code 3 also counts as success
		return (erroCode==ErrorCode.notfound_in_db)?true:ErrorCode.checkSuccess(response);
	}
	
	
	/**
	 * A failed put is only logged, so the fetchPackage request is then sent without packageid.
	 */
	public List<Drop> fetchPackageDrops(int packageid) throws AuthException {
		JSONObject jsonObj = new JSONObject();
		List<Drop> result = null;
		try {
		jsonObj.put("packageid", packageid);
	} catch (JSONException e) {
		e.printStackTrace();
	}

		String response = webRequest.request("https://service.example/api/Drop.php", ACTION_FETCH_PACKAGE, jsonObj);
	
		if (!ErrorCode.checkSuccess(response)){
			if (ErrorCode.eval(response)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return null;
		}
		result = JSONParser.parseDrops(response);
		return result;
	}
	
	/**
	 * Resolves a drop from a code string with the getqrdrop action; parsing and failure handling
	 * match getDrop.
	 */
	public Drop getQRDrop(String code) throws AuthException {
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String resp;
		Drop result;
		resp = webRequest.request("https://service.example/api/Drop.php", ACTION_GET_QRDROP, jsonObj);
		
		if (!ErrorCode.checkSuccess(resp)){
			if (ErrorCode.eval(resp)==ErrorCode.api_key_invalid)
				throw new AuthException();
			return null;
		}
		result = JSONParser.parseDrop(resp);	
		return result;
	}
	
/**
 * Checks for a rejected key before checking success, the reverse of the drop methods' order; the
 * outcome is the same, AuthException first and otherwise the success flag.
 */
public boolean createComment(int dropid, String comment) throws AuthException{
		
		JSONObject jsonObj= Obj2JSON.getJSONComment(dropid, comment);
		
		
		
		String action = ACTION_CREATE;
		String response = webRequest.request("https://service.example/api/DropComment.php", action, jsonObj);
		if (ErrorCode.eval(response)==ErrorCode.api_key_invalid)
			throw new AuthException();
		return ErrorCode.checkSuccess(response);
	}
	
	/**
	 * Targets a single comment by its id on the comment endpoint, independent of any drop.
	 */
	public boolean deleteComment(int commentid) throws AuthException{
		JSONObject jsonObj= new JSONObject();
		try {
			jsonObj.put("commentid", commentid);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String action = ACTION_DELETE;
		String response = webRequest.request("https://service.example/api/DropComment.php", action, jsonObj);
		if (ErrorCode.eval(response)==ErrorCode.api_key_invalid)
			throw new AuthException();
		return ErrorCode.checkSuccess(response);
	}

	public List<DropComment> fetchComments(int dropid) throws AuthException {
		
		// Reuses the createComment payload builder with a null text, so only the drop id selects
		// the comments.
		JSONObject jsonObj = Obj2JSON.getJSONComment(dropid, null);
		
		List<DropComment> comments = null;
		
		String action = ACTION_FETCH;
		String response = webRequest.request("https://service.example/api/DropComment.php", action, jsonObj);

		if (ErrorCode.checkSuccess(response))
			comments = JSONParser.parseDropComments(response);
		else{
			if (ErrorCode.eval(response)==ErrorCode.api_key_invalid)
				throw new AuthException();
		}
			
		
		// Null when the fetch failed for any reason other than a rejected key, otherwise the
		// parsed list.
		return comments;
	}
	

	/**
	 * The single attachment is wrapped in a one-element list because uploadAttachments takes a
	 * list; metadata and file travel in the same upload to the attachment endpoint.
	 */
	public boolean addAttachment(Attachment attachment)
	{
		JSONObject jsonObj = Obj2JSON.getJSONAttachment(attachment);
		
		
		List<Attachment> attachments = new ArrayList<>();
		attachments.add(attachment);
		String action = ACTION_ADD;
		String response = webRequest.uploadAttachments("https://service.example/api/Attachment.php", action, jsonObj, attachments, true);
		return ErrorCode.checkSuccess(response);
	}
	
	
	/**
	 * Sends only the attachment's JSON and no file; a rejected key is reported as false.
	 */
	public boolean deleteAttachment(Attachment attachment)
	{
		JSONObject jsonObj = Obj2JSON.getJSONAttachment(attachment);
		
		
		String action = ACTION_DELETE;
		String response = webRequest.request("https://service.example/api/Attachment.php", action, jsonObj);
		return ErrorCode.checkSuccess(response);
	}

	/**
	 * Builds the image attachment-URLs of a Drop for later downloads.
	 * It will return absolute URLs that share the api key for downloads.
	 * @param drop
	 * @param imagesize
	 * @return list of absolute api-site URLs
	 */
	public List<String> requestImageAttachmentURLs(Drop drop, String imagesize) 
	{
		return requestAttachmentURLs(drop, Attachment.FILE_TYPE_IMAGE, imagesize);
	}
	
	/**
	 * Builds the audio attachment-URLs of a Drop for later downloads.
	 * It will return absolute URLs that share the api key for downloads.
	 * @param drop
	 * @return list of absolute api-site URLs
	 */
	public List<String> requestAudioAttachmentURLs(Drop drop) 
	{
		return requestAttachmentURLs(drop, Attachment.FILE_TYPE_AUDIO, null);
	}
	
	/**
	 * Iterates drop.attachments, so that list must not be null. Each attachment of the given type
	 * yields one URL, in attachment order, and no network call happens here. An attachment whose
	 * JSON or encoding fails is logged and left out, so the list can be shorter than the matches.
	 * Example: a drop with two images and one audio gives two URLs for FILE_TYPE_IMAGE and one for
	 * FILE_TYPE_AUDIO.
	 */
	private List<String> requestAttachmentURLs(Drop drop, int filetype , String imagesize) 
	{
		List<String> imageURLs = new ArrayList<>();
		for (Attachment att : drop.attachments)
		{
			if (att.type==filetype)
			{
				// imagesize is passed through as given; for audio it is null.
				JSONObject jsonObj = Obj2JSON.getJSONAttachment(att, imagesize);
				
				try {
					// Action and key go into the JSON itself because these URLs are later fetched
					// without WebRequest, so the payload has to carry both on its own.
					jsonObj.put("action", "get");
					jsonObj.put("api_key", api_key);
				
					// The JSON is URL-encoded into the query string, and it carries the api key,
					// so every returned URL exposes the key to whoever gets it.
					String appendURL = "?c="+URLEncoder.encode(jsonObj.toString(), "UTF-8");
					
					imageURLs.add("https://service.example/api/Attachment.php" +appendURL);
				} catch (JSONException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return imageURLs;
	}

	
	/**
	 * Slow method that downloads the images of the drop's image attachments.
	 * @param drop
	 * @param imagesize
	 * @return list of bitmaps
	 */
	public List<Bitmap> requestAttachmentImages(Drop drop, String imagesize) 
	{
		
		// Downloads run one after another on the calling thread, one per image URL, so the call
		// lasts as long as all downloads together; the bitmaps keep attachment order.
		List<Bitmap> images = new ArrayList<>();
		List<String> imageURLs = requestImageAttachmentURLs(drop,imagesize);
		
		for (String url:imageURLs)
		{
			images.add(ImageUtils.decodeWebImage(url));
		}
		
		return images;
		
	}
	
	
}
