/*
 * Sends account requests (register, login, Facebook login, logout, push-token registration, key
 * renewal and password change) to the backend user endpoint through one WebRequest held per
 * instance. Each call serializes a User with Obj2JSON.getJSONUser and sends it with an action
 * name. Where the reply is used, it becomes a User only if ErrorCode.checkSuccess accepts it, via
 * JSONParser.parseUser. The LoginResult methods fill in and return the object the caller passes.
 * Every request method except register and login calls setApiKey on the shared WebRequest before
 * sending.
 */
package de.tordevo.dropyalib.backend;

import de.tordevo.dropyalib.pojo.LoginResult;
import de.tordevo.dropyalib.pojo.User;
import de.tordevo.dropyalib.utils.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_LOGIN_FB = "login-fb";
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_REGISTER = "register";
	public static final String ACTION_PW_CHANGE = "passwordchange";
	public static final String ACTION_API_KEY_RENEW = "renew";
	public static final String ACTION_PUSH = "push";
	
	public static final String TAG = "UserDAO";
	
	/**
	 * A single instance serves every method, so each setApiKey call is made on this same object.
	 */
	private WebRequest webRequest;
	
	public LoginRequest() {
		this.webRequest = new WebRequest(null);
	}
	
	public LoginResult register(User user, LoginResult loginResult){
		JSONObject obj = Obj2JSON.getJSONUser(user);
		String result = webRequest.request("https://backend.example/api/User.php", ACTION_REGISTER, obj);		
		try {
			// resultCode and accType are set only when the reply parses. On a JSONException they
			// keep whatever the caller put in loginResult, and the user lookup below still runs.
			loginResult.resultCode = new JSONObject(result).getInt("errorcode");
			// register labels the account "dropya" directly rather than reading account_type.
			loginResult.accType = "dropya";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loginResult.user = getUser(result);
		return loginResult;
	}
	
	
	public LoginResult login(User user, LoginResult loginResult) {
		JSONObject obj = Obj2JSON.getJSONUser(user);
		
		String result = webRequest.request("https://backend.example/api/User.php", ACTION_LOGIN, obj);	
		try {
			JSONObject jsonResult = new JSONObject(result);
			loginResult.resultCode = jsonResult.getInt("errorcode");
			loginResult.accType = getAndSaveAccountType(jsonResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loginResult.user = getUser(result);
		return loginResult;
	}
	
	public LoginResult loginFb(User user, LoginResult loginResult) {
		JSONObject obj = Obj2JSON.getJSONUser(user);
		
		webRequest.setApiKey(user.api_key);
		String result = webRequest.request("https://backend.example/api/User.php", ACTION_LOGIN_FB, obj);
		try {
			  JSONObject jsonResult = new JSONObject(result);
			  loginResult.resultCode = jsonResult.getInt("errorcode");
			  loginResult.accType = getAndSaveAccountType(jsonResult);
		} catch (JSONException e) {
			  e.printStackTrace();
		}
		loginResult.user = getUser(result);
		return loginResult;
		
	}
	
	/**
	 * Reduces account_type by dropping two characters at each end. For example,
	 * ["dropya","facebook"] becomes dropya","facebook, which contains a comma and so yields
	 * "both", while ["facebook"] becomes facebook and yields "facebook".
	 */
	private String getAndSaveAccountType(JSONObject jsonResult) throws JSONException{
		JSONObject accData = new JSONObject(jsonResult.getString("data"));
		String accType = accData.getString("account_type");

		// Needs at least four characters. A shorter value throws StringIndexOutOfBoundsException,
		// which the callers' JSONException handlers do not catch.
		accType = (String) accType.subSequence(2, accType.length()-2);
		
		if (!(accType.indexOf(",") == -1)){
			accType = "both";
		} else {
			// A trimmed value without a comma that starts with neither d nor f is returned as it
			// is.
			if (accType.startsWith("d"))
				accType = "dropya";
			if (accType.startsWith("f"))
				accType = "facebook";
		}
		
		return accType;
	}
	
	/**
	 * Unlike the overload above, this one reads neither the error code nor the account type, only
	 * the user.
	 */
	public User loginFb(User user) {
		JSONObject obj = Obj2JSON.getJSONUser(user);
		
		webRequest.setApiKey(user.api_key);
		
		String result = webRequest.request("https://backend.example/api/User.php", ACTION_LOGIN_FB, obj);
		
		return getUser(result);
		
	}
	
	public void logout(User user){
		JSONObject obj = Obj2JSON.getJSONUser(user);
		webRequest.setApiKey(user.api_key);
		// The reply is ignored, so the caller gets no indication of whether logout succeeded.
		webRequest.request("https://backend.example/api/User.php", ACTION_LOGOUT, obj);
	}
	
	public void registerPushToken(String push_token, String api_key){
		// A fresh User means only the push token is set here. Obj2JSON drops null fields from the
		// body.
		User user = new User();
		user.push_token = push_token;

		JSONObject obj = Obj2JSON.getJSONUser(user);
		webRequest.setApiKey(api_key);
		
		webRequest.request("https://backend.example/api/User.php", LoginRequest.ACTION_PUSH, obj);
	}
	
	public User renew(String api_key) {

		webRequest.setApiKey(api_key);
		// Sends an empty body, so the request depends only on the key set just above.
		String json_user = webRequest.request("https://backend.example/api/User.php", LoginRequest.ACTION_API_KEY_RENEW, new JSONObject());
		
		User user = null;
		// Returns null when the reply is not a success. getUser repeats the same check before
		// parsing.
		if (ErrorCode.checkSuccess(json_user)){
			user = getUser(json_user);
		} 
		
		return user;
	}
	
	
	private User getUser(String result){
		User user = null;
		if (ErrorCode.checkSuccess(result)){
			user = JSONParser.parseUser(result);
		}
		return user;
	}
	

	public boolean changePassword(String oldPassword, String newPassword,
			String api_key) {
		
		User user = new User();
		user.password = oldPassword;
		user.new_password = newPassword;
		
		JSONObject obj = Obj2JSON.getJSONUser(user);
		
		webRequest.setApiKey(api_key);
		
		String result = webRequest.request("https://backend.example/api/User.php", ACTION_PW_CHANGE, obj);
		// A false result does not say whether the old password, the key or the request failed.
		return ErrorCode.checkSuccess(result);
	}

}
