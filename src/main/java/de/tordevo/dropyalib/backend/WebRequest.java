/*
 * Builds backend requests and posts them over HttpURLConnection. request() URL-encodes the JSON
 * envelope into the form field c. uploadAttachments and uploadFile collect (path, MIME type) pairs
 * and hand them to upload, which builds a multipart body in memory. Each request gets its JSON
 * from envelope, which adds action and api_key, and is sent by post. The api key is the only
 * state, read anew for every request, so setApiKey takes effect on the next call.
 */
package de.tordevo.dropyalib.backend;

import de.tordevo.dropyalib.DropYaConfig;
import de.tordevo.dropyalib.pojo.Attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one backend action: the JSON body with "action" and "api_key" added goes in the form
 * field "c", and files go with it as a multipart upload. The reply body is returned, or "" when
 * the server can't be reached; never null.
 */
public class WebRequest {
	/**
	 * Every part opens with CRLF-less or CRLF-led "--" plus this boundary, and the body ends with
	 * "--" + boundary + "--"; the boundary must not occur in the JSON or file bytes.
	 */
	private static final String BOUNDARY = "----DropYaBoundary7MA4YWxkTrZu0gW";
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	private String api_key;

	public WebRequest(String api_key) {
		this.api_key = api_key;
	}

	public void setApiKey(String api_key) {
		this.api_key = api_key;
	}

	public String request(String url, String action, JSONObject data) {
		try {
			// The whole JSON is URL-encoded so its braces, quotes and ampersands survive form
			// decoding, e.g. {"a":1} becomes c=%7B%22a%22%3A1%7D.
			byte[] body = ("c=" + URLEncoder.encode(envelope(action, data), "UTF-8")).getBytes("UTF-8");
			return post(url, "application/x-www-form-urlencoded", body);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * @param withFiles whether the attachments' files go with the request
	 */
	public String uploadAttachments(String url, String action, JSONObject data, List<Attachment> attachments,
			boolean withFiles) {
		List<String[]> files = new ArrayList<String[]>();
		if (withFiles && attachments != null) {
			for (Attachment att : attachments) {
				// Removed attachments, those without a path and paths that are not regular files
				// are left out, so the file fields are numbered only over the kept ones.
				if (att.path != null && att.state != Attachment.STATE_REMOVED && new File(att.path).isFile()) {
					files.add(new String[] {att.path, att.getFileType()});
				}
			}
		}
		return upload(url, action, data, files);
	}

	public String uploadFile(String url, String action, JSONObject data, String path) {
		List<String[]> files = new ArrayList<String[]>();
		// The one file is always declared as image/jpeg, whatever its content.
		files.add(new String[] {path, "image/jpeg"});
		return upload(url, action, data, files);
	}

	private String upload(String url, String action, JSONObject data, List<String[]> files) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The JSON part comes first; body is still empty here, so writePart puts no CRLF
			// before its boundary.
			writePart(body, "Content-Disposition: form-data; name=\"c\"\r\n"
					+ "Content-Type: application/json; charset=UTF-8\r\n\r\n");
			body.write(envelope(action, data).getBytes("UTF-8"));
			for (int i = 0; i < files.size(); i++) {
				File file = new File(files.get(i)[0]);
				// A null type from the caller falls back to the generic binary type.
				String type = files.get(i)[1] == null ? "application/octet-stream" : files.get(i)[1];
				writePart(body, "Content-Disposition: form-data; name=\"file" + i + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n");
				// The whole file is read into the in-memory body before anything is sent.
				InputStream in = new FileInputStream(file);
				copy(in, body);
				in.close();
			}
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static void writePart(ByteArrayOutputStream body, String headers) throws IOException {
		// The CRLF before a boundary belongs to the delimiter, so it is written only when a part
		// already precedes.
		body.write(((body.size() > 0 ? "\r\n" : "") + "--" + BOUNDARY + "\r\n" + headers).getBytes("UTF-8"));
	}

	private String envelope(String action, JSONObject data) throws IOException {
		try {
			// Parsing data's string form gives a new object, so the put calls below leave the
			// caller's object untouched; null data becomes an empty object, and any action or
			// api_key key in data is overwritten.
			JSONObject c = new JSONObject(data == null ? "{}" : data.toString());
			c.put("action", action);
			// With a null key the field is left out entirely.
			if (api_key != null) {
				c.put("api_key", api_key);
			}
			return c.toString();
		} catch (JSONException e) {
			// Wrapped so callers handle one exception type; request and upload turn it into "".
			throw new IOException(e);
		}
	}

	private String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(DropYaConfig.serverUrl(url)).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			// Sends a Content-Length of exactly the body size and streams without buffering the
			// request again.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			// From status 400 upward the error stream is read, so the server's error body is
			// returned too; a null stream gives "".
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null) {
				copy(in, reply);
				in.close();
			}
			return reply.toString("UTF-8");
		} finally {
			// Runs on both success and exception.
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
