/*
 * The replacement backend: a small working server (plain Java, JDK only) in place of the app's
 * own backend, which can't be had here. It serves User.php, Friends.php, Drop.php,
 * DropComment.php, Attachment.php and Activity.php as the app calls them: the field "c" holds
 * JSON with "action" and "api_key", sent by GET query (raw JSON too), form POST or multipart
 * with files. It keeps users, keys, friendships, drops with their receivers and each user's
 * seen/active state, comments, attachments and activities in memory, and answers
 * {"errorcode":N,"data":...}. It listens on 127.0.0.1 only.
 *
 * Alone: java -cp target/classes backendstub.BackendServer [port]
 */
package backendstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BackendServer {
	static final int OK = 0, NOT_FOUND = 3, EXISTS_OR_FB_FAILED = 5, PARAMETER_MISSING = 10,
			ALREADY_REQUESTED = 14, NO_FRIENDSHIP = 15, UNKNOWN_COMMAND = 2, JSON_DECODE_FAILED = 19,
			KEY_INVALID = 97, NOT_PERMITTED = 98, ACCESS_DENIED = 99;
	private static final long KEY_LIFETIME = 30L * 24 * 3600;

	static final class User {
		int uid;
		String email, password, firstName, lastName, birthday, gender, location, fbid, fbToken, pushToken;
		byte[] picture;
		final Set<String> accountTypes = new LinkedHashSet<String>();
	}

	static final class Attachment {
		int id, typeid;
		String filename, contentType;
		byte[] data;
	}

	static final class State {
		String seen;
		boolean active;
	}

	static final class Drop {
		int id, sender, radius, icon, pkg;
		double lat, lng;
		String text, hidden, purpose, validFrom, validTo, code, vendor, vendorInfo;
		List<Integer> receivers = new ArrayList<Integer>();
		final List<Attachment> attachments = new ArrayList<Attachment>();
		final Map<Integer, State> states = new HashMap<Integer, State>();
		final Set<Integer> removedFor = new HashSet<Integer>();
	}

	static final class Comment {
		int id, dropid, sender;
		String date, text;
	}

	static final class Activity {
		int uid, item;
		String date, object, action;
	}

	static final class Upload {
		String filename, contentType;
		byte[] data;
	}

	/** An answer: a JSON reply, or raw bytes (pictures, audio). */
	static final class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final ServerSocket socket;
	private Thread acceptThread;
	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> keys = new HashMap<String, Integer>();
	private final Map<String, Long> keyExpiry = new HashMap<String, Long>();
	private final Map<Integer, Set<Integer>> friends = new HashMap<Integer, Set<Integer>>();
	/** receiver -> the users who asked */
	private final Map<Integer, Set<Integer>> requests = new HashMap<Integer, Set<Integer>>();
	/** user -> the packages whose drops the user has loaded */
	private final Map<Integer, Set<Integer>> packages = new HashMap<Integer, Set<Integer>>();
	private final Map<Integer, Drop> drops = new LinkedHashMap<Integer, Drop>();
	private final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	private final List<Activity> activities = new ArrayList<Activity>();
	private int nextUser = 1, nextDrop = 1, nextAttachment = 1, nextComment = 1;

	private BackendServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static BackendServer start(int port) throws IOException {
		final BackendServer server = new BackendServer(port);
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				server.acceptLoop();
			}
		}, "backend");
		accept.setDaemon(true);
		accept.start();
		server.acceptThread = accept;
		return server;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The server base for the app's server setting, e.g. http://127.0.0.1:8080 */
	public String getBase() {
		return "http://127.0.0.1:" + getPort();
	}

	/**
	 * Closes the port. A blocked accept can still take a connection until its thread wakes, so
	 * this waits for that thread: a request made after stop() is refused.
	 */
	public void stop() throws IOException {
		socket.close();
		try {
			acceptThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The push token that the app registered for the user of this e-mail address, or null. */
	public synchronized String getPushToken(String email) {
		User u = byEmail(email);
		return u == null ? null : u.pushToken;
	}

	public static void main(String[] args) throws Exception {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Replacement backend on " + server.getBase());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, "backend-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				client.close();
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
			}
			byte[] body = new byte[0];
			// Only a body announced by Content-Length is read. A request sent with
			// Transfer-Encoding: chunked, which an HTTP/1.1 server has to accept, leaves body
			// empty here, so any c field it carried is lost. Such a request is then handled with
			// only the c of its query, or as {} when there is none.
			if (headers.containsKey("content-length")) {
				body = new byte[Integer.parseInt(headers.get("content-length"))];
				int read = 0;
				while (read < body.length) {
					int n = in.read(body, read, body.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			}
			// the target is split by hand: the app sends raw JSON in the query
			String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
			Answer answer = handle(target, headers.get("content-type"), body);
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.1 " + answer.status + (answer.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
					+ answer.contentType + "\r\nContent-Length: " + answer.body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(answer.body);
			out.flush();
			client.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				client.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	@SuppressWarnings("unchecked")
	Answer handle(String target, String contentType, byte[] body) {
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String c = null;
		List<Upload> files = new ArrayList<Upload>();
		if (target.contains("?")) {
			c = queryValue(target.substring(target.indexOf('?') + 1));
		}
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
			for (Upload part : parseMultipart(body, boundary)) {
				if (part.filename == null && "c".equals(part.contentType)) {
					c = new String(part.data, StandardCharsets.UTF_8);
				} else if (part.filename != null) {
					files.add(part);
				}
			}
		} else if (body.length > 0) {
			String text = new String(body, StandardCharsets.UTF_8);
			String form = queryValue(text);
			c = form != null ? form : text;
		}
		Map<String, Object> p;
		try {
			p = (Map<String, Object>) Json.parse(c == null ? "{}" : c);
		} catch (RuntimeException e) {
			return reply(JSON_DECODE_FAILED, null);
		}
		String action = str(p.get("action"));
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		synchronized (this) {
			if (endpoint.equals("User.php")) {
				return user(action, p, files);
			}
			Integer me = keys.get(str(p.get("api_key")));
			if (me == null || keyExpiry.get(str(p.get("api_key"))) < System.currentTimeMillis() / 1000) {
				return reply(KEY_INVALID, null);
			}
			if (endpoint.equals("Friends.php")) {
				return friends(me, action, p);
			} else if (endpoint.equals("Drop.php")) {
				return drop(me, action, p, files);
			} else if (endpoint.equals("DropComment.php")) {
				return comment(me, action, p);
			} else if (endpoint.equals("Attachment.php")) {
				return attachment(me, action, p, files);
			} else if (endpoint.equals("Activity.php") && "fetch".equals(action)) {
				return activities(me, p);
			}
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The value of c in a query or form body: URL-encoded, or raw JSON as the app's GET URLs carry it. */
	private static String queryValue(String query) {
		for (String pair : query.split("&(?=[a-zA-Z_]+=)")) {
			if (pair.startsWith("c=")) {
				String value = pair.substring(2);
				try {
					return value.startsWith("{") ? value : URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
					return value;
				}
			}
		}
		return null;
	}

	/** The parts of a multipart body; a form field has its name in contentType and no filename. */
	private static List<Upload> parseMultipart(byte[] body, String boundary) {
		List<Upload> parts = new ArrayList<Upload>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerStart = start + delimiter.length + 2;
			if (headerStart > body.length || body[start + delimiter.length] == '-') {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
			Upload part = new Upload();
			part.data = new byte[next - headerEnd - 4];
			System.arraycopy(body, headerEnd + 4, part.data, 0, part.data.length);
			for (String header : headers.split("\r\n")) {
				String lower = header.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition")) {
					part.filename = attribute(header, "filename");
					if (part.filename == null) {
						part.contentType = attribute(header, "name");
					}
				} else if (lower.startsWith("content-type") && part.filename != null) {
					part.contentType = header.substring(header.indexOf(':') + 1).trim();
				}
			}
			parts.add(part);
			start = next + 2;
		}
		return parts;
	}

	private static String attribute(String header, String name) {
		int i = header.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = header.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + name.length() + 3;
		return header.substring(from, header.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Answer reply(int errorcode, Object data) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("errorcode", errorcode);
		r.put("data", data);
		return new Answer(200, "application/json; charset=UTF-8", Json.write(r).getBytes(StandardCharsets.UTF_8));
	}

	private static Answer bytes(String contentType, byte[] data) {
		if (data == null) {
			return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		return new Answer(200, contentType == null ? "application/octet-stream" : contentType, data);
	}

	// ---------------------------------------------------------------- helpers

	private static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	private static boolean empty(Object o) {
		return o == null || String.valueOf(o).trim().isEmpty();
	}

	private static int intOf(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? 0 : (int) Double.parseDouble(String.valueOf(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double doubleOf(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}

	private String newKey(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder key = new StringBuilder();
		for (byte x : b) {
			key.append(String.format("%02x", x));
		}
		keys.put(key.toString(), u.uid);
		keyExpiry.put(key.toString(), System.currentTimeMillis() / 1000 + KEY_LIFETIME);
		return key.toString();
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private static String name(User u) {
		return (u.firstName + " " + u.lastName).trim();
	}

	private Map<String, Object> userJson(User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("uid", u.uid);
		m.put("name", name(u));
		m.put("first_name", u.firstName);
		m.put("last_name", u.lastName);
		m.put("email", u.email);
		m.put("fbid", u.fbid);
		m.put("location", u.location);
		m.put("birthday", u.birthday);
		m.put("gender", u.gender);
		m.put("profile_picture", u.picture != null ? "dropya" : null);
		return m;
	}

	/** The user with a new key and the account types, as login and register answer. */
	private Map<String, Object> loginJson(User u) {
		Map<String, Object> m = userJson(u);
		String key = newKey(u);
		m.put("api_key", key);
		m.put("api_expires", keyExpiry.get(key));
		m.put("account_type", new ArrayList<String>(u.accountTypes));
		return m;
	}

	private Set<Integer> set(Map<Integer, Set<Integer>> map, int uid) {
		Set<Integer> s = map.get(uid);
		if (s == null) {
			s = new LinkedHashSet<Integer>();
			map.put(uid, s);
		}
		return s;
	}

	private void activity(int uid, String action, int item) {
		Activity a = new Activity();
		a.uid = uid;
		a.date = now();
		a.object = "Friends";
		a.action = action;
		a.item = item;
		activities.add(a);
	}

	// ---------------------------------------------------------------- User.php

	private Answer user(String action, Map<String, Object> p, List<Upload> files) {
		if ("register".equals(action)) {
			if (empty(p.get("email")) || empty(p.get("password")) || empty(p.get("first_name")) || empty(p.get("last_name"))) {
				return reply(PARAMETER_MISSING, null);
			}
			if (byEmail(str(p.get("email"))) != null) {
				return reply(EXISTS_OR_FB_FAILED, null);
			}
			User u = new User();
			u.uid = nextUser++;
			u.email = str(p.get("email"));
			u.password = str(p.get("password"));
			u.firstName = str(p.get("first_name"));
			u.lastName = str(p.get("last_name"));
			u.birthday = str(p.get("birthday"));
			u.gender = str(p.get("gender"));
			u.location = str(p.get("location"));
			u.accountTypes.add("dropya");
			users.put(u.uid, u);
			return reply(OK, loginJson(u));
		}
		if ("login".equals(action)) {
			User u = byEmail(str(p.get("email")));
			if (u == null || u.password == null || !u.password.equals(str(p.get("password")))) {
				return reply(ACCESS_DENIED, null);
			}
			return reply(OK, loginJson(u));
		}
		if ("passwordlost".equals(action)) {
			User u = byEmail(str(p.get("email")));
			if (u == null) {
				return reply(NOT_FOUND, null);
			}
			u.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
			// no mail can be sent from here: the new password goes to the server's log
			System.out.println("Mail to " + u.email + ": your new password is " + u.password);
			return reply(OK, null);
		}
		String key = str(p.get("api_key"));
		User me = key == null ? null : users.get(keys.get(key));
		if ("login-fb".equals(action) || "loginFb".equals(action)) {
			String token = str(p.get("access_token"));
			if (empty(token)) {
				return reply(EXISTS_OR_FB_FAILED, null);
			}
			User owner = null;
			for (User u : users.values()) {
				if (token.equals(u.fbToken)) {
					owner = u;
				}
			}
			if (me != null) {
				// connect the Facebook account to the logged-in user
				if (owner != null && owner != me) {
					return reply(EXISTS_OR_FB_FAILED, null);
				}
				me.fbToken = token;
				me.fbid = String.valueOf(100000 + me.uid);
				me.accountTypes.add("facebook");
				return reply(OK, "loginFb".equals(action) ? null : loginJson(me));
			}
			if (key != null) {
				return reply(KEY_INVALID, null);
			}
			if (owner == null) {
				owner = new User();
				owner.uid = nextUser++;
				owner.fbToken = token;
				owner.fbid = String.valueOf(100000 + owner.uid);
				owner.email = empty(p.get("email")) ? "fb" + owner.fbid + "@facebook.example" : str(p.get("email"));
				owner.firstName = empty(p.get("first_name")) ? "Facebook" : str(p.get("first_name"));
				owner.lastName = empty(p.get("last_name")) ? "User " + owner.uid : str(p.get("last_name"));
				owner.accountTypes.add("facebook");
				users.put(owner.uid, owner);
			}
			return reply(OK, loginJson(owner));
		}
		if (me == null || keyExpiry.get(key) < System.currentTimeMillis() / 1000) {
			return reply(KEY_INVALID, null);
		}
		if ("renew".equals(action)) {
			keys.remove(key);
			keyExpiry.remove(key);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("uid", me.uid);
			String newKey = newKey(me);
			m.put("api_key", newKey);
			m.put("api_expires", keyExpiry.get(newKey));
			return reply(OK, m);
		}
		if ("push".equals(action)) {
			me.pushToken = str(p.get("push_token"));
			return reply(empty(me.pushToken) ? PARAMETER_MISSING : OK, null);
		}
		if ("passwordchange".equals(action)) {
			if (empty(p.get("newpassword"))) {
				return reply(PARAMETER_MISSING, null);
			}
			if (me.password != null && !me.password.equals(str(p.get("password")))) {
				return reply(ACCESS_DENIED, null);
			}
			me.password = str(p.get("newpassword"));
			me.accountTypes.add("dropya");
			return reply(OK, null);
		}
		if ("update".equals(action)) {
			if (p.containsKey("first_name")) {
				me.firstName = str(p.get("first_name"));
			}
			if (p.containsKey("last_name")) {
				me.lastName = str(p.get("last_name"));
			}
			if (p.containsKey("location")) {
				me.location = "null".equals(p.get("location")) ? null : str(p.get("location"));
			}
			if (p.containsKey("gender")) {
				me.gender = str(p.get("gender"));
			}
			if (p.containsKey("birthday")) {
				me.birthday = str(p.get("birthday"));
			}
			return reply(OK, null);
		}
		if ("delete".equals(action)) {
			users.remove(me.uid);
			keys.values().removeAll(Collections.singleton(me.uid));
			for (Set<Integer> s : friends.values()) {
				s.remove(me.uid);
			}
			for (Set<Integer> s : requests.values()) {
				s.remove(me.uid);
			}
			friends.remove(me.uid);
			requests.remove(me.uid);
			for (Drop d : new ArrayList<Drop>(drops.values())) {
				if (d.sender == me.uid) {
					drops.remove(d.id);
				}
			}
			return reply(OK, null);
		}
		if ("get".equals(action)) {
			User u = users.get(intOf(p.get("friend")));
			return u == null ? reply(NOT_FOUND, null) : reply(OK, userJson(u));
		}
		if ("setprofilepicture".equals(action)) {
			if (files.isEmpty()) {
				return reply(8, null);
			}
			me.picture = files.get(0).data;
			return reply(OK, null);
		}
		return reply(UNKNOWN_COMMAND, null);
	}

	// ---------------------------------------------------------------- Friends.php

	private Answer friends(int me, String action, Map<String, Object> p) {
		if ("fetch".equals(action)) {
			return reply(OK, usersJson(set(friends, me)));
		}
		if ("fetch-requests".equals(action)) {
			return reply(OK, usersJson(set(requests, me)));
		}
		if ("search".equals(action)) {
			String query = str(p.get("search"));
			List<Object> found = new ArrayList<Object>();
			if (!empty(query)) {
				for (User u : users.values()) {
					if (u.uid != me && name(u).toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) {
						found.add(userJson(u));
					}
				}
			}
			return reply(OK, found);
		}
		if ("getprofilepicture".equals(action)) {
			User u = users.get(intOf(p.get("userid")));
			return bytes("image/jpeg", u == null ? null : u.picture);
		}
		int other = intOf(p.get("friend"));
		if (!users.containsKey(other) || other == me) {
			return reply(NOT_FOUND, null);
		}
		if ("add".equals(action)) {
			if (set(friends, me).contains(other) || set(requests, other).contains(me)) {
				return reply(ALREADY_REQUESTED, null);
			}
			if (set(requests, me).remove(other)) {
				set(friends, me).add(other);
				set(friends, other).add(me);
				activity(me, "confirmed", other);
			} else {
				set(requests, other).add(me);
				activity(me, "request-sent", other);
			}
			return reply(OK, null);
		}
		if ("delete".equals(action)) {
			boolean had = set(friends, me).remove(other) | set(friends, other).remove(me)
					| set(requests, me).remove(other) | set(requests, other).remove(me);
			return reply(had ? OK : NO_FRIENDSHIP, null);
		}
		return reply(UNKNOWN_COMMAND, null);
	}

	private List<Object> usersJson(Set<Integer> uids) {
		List<Object> list = new ArrayList<Object>();
		for (int uid : uids) {
			if (users.containsKey(uid)) {
				list.add(userJson(users.get(uid)));
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- Drop.php

	private boolean visible(Drop d, int uid) {
		if (d.removedFor.contains(uid)) {
			return false;
		}
		if (d.sender == uid) {
			return true;
		}
		if (d.pkg > 0) {
			return set(packages, uid).contains(d.pkg);
		}
		return "private".equals(d.purpose) ? d.receivers.contains(uid) : set(friends, d.sender).contains(uid);
	}

	private State state(Drop d, int uid) {
		State s = d.states.get(uid);
		if (s == null) {
			s = new State();
			// the sender has seen his drop; to everyone else it is new and waits for its place
			s.seen = d.sender == uid ? d.validFrom : null;
			s.active = d.sender != uid;
			d.states.put(uid, s);
		}
		return s;
	}

	private Map<String, Object> dropJson(Drop d, int uid) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", d.id);
		m.put("text", d.text);
		Map<String, Object> sender = new LinkedHashMap<String, Object>();
		sender.put("uid", d.sender);
		sender.put("name", users.containsKey(d.sender) ? name(users.get(d.sender)) : "");
		m.put("sender", sender);
		m.put("lat", d.lat);
		m.put("lng", d.lng);
		m.put("radius", d.radius);
		m.put("icon", d.icon);
		m.put("hidden", d.hidden);
		m.put("purpose", d.purpose);
		m.put("package", d.pkg);
		m.put("vendor", d.vendor);
		m.put("vendor_info", d.vendorInfo);
		m.put("valid_from", d.validFrom);
		m.put("valid_to", d.validTo);
		State s = state(d, uid);
		m.put("seen", s.seen);
		m.put("active", s.active);
		List<Object> atts = new ArrayList<Object>();
		for (Attachment a : d.attachments) {
			Map<String, Object> am = new LinkedHashMap<String, Object>();
			am.put("attachmentid", a.id);
			am.put("typeid", a.typeid);
			am.put("filename_org", a.filename);
			atts.add(am);
		}
		m.put("attachments", atts);
		List<Object> receivers = new ArrayList<Object>();
		for (int r : d.receivers) {
			Map<String, Object> rm = new LinkedHashMap<String, Object>();
			rm.put("uid", r);
			receivers.add(rm);
		}
		m.put("receiver", receivers);
		return m;
	}

	private void readDrop(Drop d, Map<String, Object> p) {
		d.text = str(p.get("text"));
		d.lat = doubleOf(p.get("lat"));
		d.lng = doubleOf(p.get("lng"));
		d.radius = intOf(p.get("radius"));
		d.icon = intOf(p.get("icon"));
		d.hidden = p.containsKey("hidden") ? str(p.get("hidden")) : "visible";
		d.purpose = "public".equals(p.get("purpose")) ? "public" : "private";
		d.pkg = intOf(p.get("packageid"));
		d.vendor = str(p.get("vendor"));
		d.vendorInfo = str(p.get("vendor_info"));
		d.code = str(p.get("code"));
		d.validFrom = empty(p.get("validfrom")) ? (d.validFrom == null ? now() : d.validFrom) : str(p.get("validfrom"));
		d.validTo = empty(p.get("validto")) || "default".equals(p.get("validto")) ? null : str(p.get("validto"));
		d.receivers = new ArrayList<Integer>();
		if (p.get("receiver") instanceof List && "private".equals(d.purpose)) {
			for (Object r : (List<?>) p.get("receiver")) {
				d.receivers.add(intOf(r));
			}
		}
	}

	private static int typeOf(String contentType) {
		String type = contentType == null ? "" : contentType;
		return type.startsWith("image") ? 1 : type.startsWith("audio") ? 2 : type.startsWith("video") ? 3 : 4;
	}

	private Attachment attachmentOf(Upload upload) {
		Attachment a = new Attachment();
		a.id = nextAttachment++;
		a.typeid = typeOf(upload.contentType);
		a.filename = upload.filename;
		a.contentType = upload.contentType;
		a.data = upload.data;
		return a;
	}

	private Answer drop(int me, String action, Map<String, Object> p, List<Upload> files) {
		if ("create".equals(action)) {
			if (p.get("lat") == null || p.get("lng") == null) {
				return reply(PARAMETER_MISSING, null);
			}
			Drop d = new Drop();
			d.id = nextDrop++;
			d.sender = me;
			readDrop(d, p);
			for (Upload f : files) {
				d.attachments.add(attachmentOf(f));
			}
			drops.put(d.id, d);
			return reply(OK, dropJson(d, me));
		}
		if ("fetch".equals(action)) {
			List<Object> list = new ArrayList<Object>();
			for (Drop d : drops.values()) {
				if (visible(d, me) && (!p.containsKey("sender") || d.sender == intOf(p.get("sender")))) {
					list.add(dropJson(d, me));
				}
			}
			return reply(OK, list);
		}
		if ("fetchPackage".equals(action)) {
			set(packages, me).add(intOf(p.get("packageid")));
			List<Object> list = new ArrayList<Object>();
			for (Drop d : drops.values()) {
				if (d.pkg > 0 && d.pkg == intOf(p.get("packageid"))) {
					list.add(dropJson(d, me));
				}
			}
			return reply(OK, list);
		}
		Drop d = drops.get(intOf(p.get("dropid")));
		if (d == null || !visible(d, me)) {
			return reply(NOT_FOUND, null);
		}
		if ("get".equals(action)) {
			return reply(OK, dropJson(d, me));
		}
		if ("seen".equals(action)) {
			State s = state(d, me);
			s.seen = empty(p.get("timestamp")) ? now() : str(p.get("timestamp"));
			s.active = false;
			return reply(OK, null);
		}
		if ("reactivate".equals(action)) {
			state(d, me).active = true;
			return reply(OK, null);
		}
		if ("remove".equals(action)) {
			d.removedFor.add(me);
			return reply(OK, null);
		}
		if (d.sender != me) {
			return reply(NOT_PERMITTED, null);
		}
		if ("update".equals(action)) {
			readDrop(d, p);
			return reply(OK, null);
		}
		if ("delete".equals(action)) {
			drops.remove(d.id);
			return reply(OK, null);
		}
		return reply(UNKNOWN_COMMAND, null);
	}

	// ---------------------------------------------------------------- DropComment.php

	private Answer comment(int me, String action, Map<String, Object> p) {
		if ("delete".equals(action)) {
			Comment c = comments.get(intOf(p.get("commentid")));
			if (c == null) {
				return reply(NOT_FOUND, null);
			}
			if (c.sender != me) {
				return reply(NOT_PERMITTED, null);
			}
			comments.remove(c.id);
			return reply(OK, null);
		}
		Drop d = drops.get(intOf(p.get("dropid")));
		if (d == null || !visible(d, me)) {
			return reply(NOT_FOUND, null);
		}
		if ("create".equals(action)) {
			if (empty(p.get("comment"))) {
				return reply(PARAMETER_MISSING, null);
			}
			Comment c = new Comment();
			c.id = nextComment++;
			c.dropid = d.id;
			c.sender = me;
			c.date = now();
			c.text = str(p.get("comment"));
			comments.put(c.id, c);
			return reply(OK, null);
		}
		if ("fetch".equals(action)) {
			List<Object> list = new ArrayList<Object>();
			for (Comment c : comments.values()) {
				if (c.dropid == d.id) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("commentid", c.id);
					m.put("date", c.date);
					try {
						// the app reads comments URL-encoded in ISO-8859-1
						m.put("comment", URLEncoder.encode(c.text, "ISO-8859-1"));
					} catch (IOException e) {
						m.put("comment", c.text);
					}
					Map<String, Object> sender = new LinkedHashMap<String, Object>();
					sender.put("uid", c.sender);
					sender.put("name", users.containsKey(c.sender) ? name(users.get(c.sender)) : "");
					m.put("sender", sender);
					list.add(m);
				}
			}
			return reply(OK, list);
		}
		return reply(UNKNOWN_COMMAND, null);
	}

	// ---------------------------------------------------------------- Attachment.php

	private Answer attachment(int me, String action, Map<String, Object> p, List<Upload> files) {
		Drop d = drops.get(intOf(p.get("dropid")));
		if (d == null || !visible(d, me)) {
			return "get".equals(action) ? bytes(null, null) : reply(NOT_FOUND, null);
		}
		if ("get".equals(action)) {
			for (Attachment a : d.attachments) {
				if (a.id == intOf(p.get("attachmentid"))) {
					return bytes(a.contentType, a.data);
				}
			}
			return bytes(null, null);
		}
		if (d.sender != me) {
			return reply(NOT_PERMITTED, null);
		}
		if ("add".equals(action)) {
			if (files.isEmpty()) {
				return reply(8, null);
			}
			d.attachments.add(attachmentOf(files.get(0)));
			return reply(OK, null);
		}
		if ("delete".equals(action)) {
			for (Attachment a : d.attachments) {
				if (a.id == intOf(p.get("attachmentid"))) {
					d.attachments.remove(a);
					return reply(OK, null);
				}
			}
			return reply(11, null);
		}
		return reply(UNKNOWN_COMMAND, null);
	}

	// ---------------------------------------------------------------- Activity.php

	/** Without a limit the activities after the date, oldest first; with one the newest before it. */
	private Answer activities(int me, Map<String, Object> p) {
		String date = empty(p.get("date")) ? "" : str(p.get("date"));
		int limit = intOf(p.get("limit"));
		List<Object> list = new ArrayList<Object>();
		List<Activity> mine = new ArrayList<Activity>();
		for (Activity a : activities) {
			if (a.uid == me && (limit > 0 ? a.date.compareTo(date) < 0 : a.date.compareTo(date) > 0)) {
				mine.add(a);
			}
		}
		if (limit > 0) {
			Collections.reverse(mine);
			mine = mine.subList(0, Math.min(limit, mine.size()));
		}
		for (Activity a : mine) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("date", a.date);
			m.put("object", a.object);
			m.put("action", a.action);
			m.put("item", a.item);
			list.add(m);
		}
		return reply(OK, list);
	}
}
