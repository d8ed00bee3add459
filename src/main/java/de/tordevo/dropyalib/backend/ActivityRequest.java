package de.tordevo.dropyalib.backend;

import de.tordevo.dropyalib.pojo.DropYaActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the activity feed endpoint Activity.php.
 */
public class ActivityRequest {
	public final String ACTION_FETCH = "fetch";

	private WebRequest webRequest;

	public ActivityRequest(String api_key) {
		webRequest = new WebRequest(api_key);
	}

	/**
	 * @param date "yyyy-MM-dd HH:mm:ss"
	 * @return the activities after the date, never null
	 */
	public List<DropYaActivity> fetchEvents(String date) {
		return fetchEvents(date, -1);
	}

	/**
	 * @return the newest activities before the date, at most limit of them, never null
	 */
	public List<DropYaActivity> fetchEvents(String date, int limit) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("date", date);
			if (limit > 0) {
				jsonObj.put("limit", limit);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String response = webRequest.request("https://service.example/api/Activity.php", ACTION_FETCH, jsonObj);
		return JSONParser.parseActivities(response);
	}
}
