// Stands in for the maker's server, which can't be had here: its JSON API (url-api), the chunked
// photo upload (url-photoupload), the image URLs it hands out and the share links (url-shortlink).
// One JDK HttpServer, all state in memory; the XMPP side is in SystemXmpp.
package ru.garvetor.mysender.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {

	/** Format of registration-dt, created and the like, to the microsecond (ConstsManager.INPUT_DATE_FORMAT). */
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS'000'Z";
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int FREE_SMS = 10;
	private static final int PIN_ATTEMPTS = 3;
	private static final int INVITE_LIMIT = 10;
	private static final String PAY_DATA = "stubs/server/ru/garvetor/mysender/server/paydata.json";

	private final HttpServer http;
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private final SystemXmpp xmpp;
	private final String xmppUrl;
	private final JSONObject payData;
	private String base;
	private final SecureRandom random = new SecureRandom();

	private long lastId;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
	private final Map<Long, Photo> photos = new LinkedHashMap<Long, Photo>();
	private final Map<Long, byte[]> images = new HashMap<Long, byte[]>();
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, List<Long>> shares = new HashMap<String, List<Long>>();
	private final Set<String> usedTickets = new HashSet<String>();

	private static class User {
		String phone, pin, auth, session;
		int pinAttempts, smsCount = FREE_SMS;
		long registered, unlimUntil, contactVersion;
		final Map<String, String> settings = new HashMap<String, String>();
		final Map<Long, JSONObject> contacts = new LinkedHashMap<Long, JSONObject>();
		final List<Status> statuses = new ArrayList<Status>();
		final List<Long> smsSent = new ArrayList<Long>();
		final List<JSONObject> purchases = new ArrayList<JSONObject>();
		final Set<String> invites = new HashSet<String>();
	}

	private static class Status {
		long id, sms;
		String key;
	}

	private static class Album {
		long id;
		String owner, name;
	}

	private static class Photo {
		long id, group, image;
		int allowed;
		String owner, name, created;
		final Set<String> likes = new HashSet<String>();
		final List<JSONObject> comments = new ArrayList<JSONObject>();
	}

	/** An error answer {"status":"error","errors":[code]}; code is an enums/Errors name. */
	private static class ApiError extends RuntimeException {
		ApiError(String code) {
			super(code);
		}
	}

	private ApiServer(int port, String xmppHost, int xmppPort, String systemPassword) throws IOException {
		try {
			payData = new JSONObject(readPayData());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		xmppUrl = "xmpp://" + xmppHost + ":" + xmppPort;
		xmpp = new SystemXmpp(xmppHost, xmppPort, systemPassword);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				api(exchange);
			}
		});
		http.createContext("/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				upload(exchange);
			}
		});
		http.createContext("/img/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				image(exchange);
			}
		});
		http.createContext("/s/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				share(exchange);
			}
		});
		http.setExecutor(workers);
	}

	public static ApiServer start(int port, String xmppHost, int xmppPort) throws IOException {
		return start(port, xmppHost, xmppPort, "system-secret");
	}

	public static ApiServer start(int port, String xmppHost, int xmppPort, String systemPassword) throws IOException {
		ApiServer server = new ApiServer(port, xmppHost, xmppPort, systemPassword);
		server.http.start();
		server.base = "http://127.0.0.1:" + server.getPort();
		server.xmpp.start();
		log("listening on " + server.base + "/ (XMPP " + server.xmppUrl + ")");
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		workers.shutdownNow();
		xmpp.stop();
	}

	/** The pin of the last register call for the phone, or null. */
	public synchronized String pinFor(String phone) {
		User user = users.get(phone);
		return user == null ? null : user.pin;
	}

	public static void main(String[] args) throws Exception {
		int port = 8080;
		String xmppHost = "localhost";
		int xmppPort = 5222;
		String systemPassword = "system-secret";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--xmpp-host")) {
				xmppHost = args[i + 1];
			} else if (args[i].equals("--xmpp-port")) {
				xmppPort = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--system-password")) {
				systemPassword = args[i + 1];
			}
		}
		start(port, xmppHost, xmppPort, systemPassword);
	}

	private static String readPayData() throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("paydata.json");
		byte[] bytes = in != null ? readAll(in) : Files.readAllBytes(Paths.get(PAY_DATA));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- HTTP

	private void api(HttpExchange exchange) throws IOException {
		List<Runnable> before = new ArrayList<Runnable>();
		List<Runnable> after = new ArrayList<Runnable>();
		String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String answer;
		try {
			JSONObject r;
			try {
				r = new JSONObject(request);
			} catch (JSONException e) {
				throw new ApiError("json_invalid");
			}
			synchronized (this) {
				answer = dispatch(r, before, after).toString();
			}
		} catch (ApiError e) {
			answer = "{\"status\":\"error\",\"errors\":[\"" + e.getMessage() + "\"]}";
		} catch (Exception e) {
			e.printStackTrace(System.out);
			answer = "{\"status\":\"error\",\"errors\":[\"server_error\"]}";
		}
		log("<- " + request);
		log("-> " + answer);
		for (Runnable task : before) {
			task.run();
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		for (Runnable task : after) {
			task.run();
		}
	}

	/** Chunks of one file share a Session-ID; X-Content-Range is "bytes start-end/total". */
	private void upload(HttpExchange exchange) throws IOException {
		byte[] chunk = readAll(exchange.getRequestBody());
		String session = exchange.getRequestHeaders().getFirst("Session-ID");
		String range = exchange.getRequestHeaders().getFirst("X-Content-Range");
		String answer = null;
		if (session != null && range != null && range.matches("bytes \\d+-\\d+/\\d+")) {
			String[] parts = range.substring(6).split("[-/]");
			long start = Long.parseLong(parts[0]);
			long end = Long.parseLong(parts[1]);
			long total = Long.parseLong(parts[2]);
			synchronized (this) {
				ByteArrayOutputStream file = uploads.get(session);
				if (file == null) {
					file = new ByteArrayOutputStream();
					uploads.put(session, file);
				}
				if (start == file.size() && chunk.length == Math.max(0, end - start + 1) && end < total) {
					file.write(chunk);
					if (file.size() == total) {
						uploads.remove(session);
						String fileSession = token();
						files.put(fileSession, file.toByteArray());
						answer = "{\"status\":\"uploaded\",\"filesessionid\":\"" + fileSession + "\"}";
					} else {
						answer = "{\"status\":\"response\"}";
					}
				}
			}
		}
		log("upload " + session + " " + range + " -> " + answer);
		if (answer == null) {
			send(exchange, 400, "text/plain", "bad chunk".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** GET /img/ID?... serves the stored bytes whatever the resize or crop parameters ask for. */
	private void image(HttpExchange exchange) throws IOException {
		byte[] bytes = null;
		try {
			long id = Long.parseLong(exchange.getRequestURI().getPath().substring("/img/".length()));
			synchronized (this) {
				bytes = images.get(id);
			}
		} catch (NumberFormatException e) {
			// not an image id
		}
		if (bytes == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "image/jpeg", bytes);
		}
	}

	/** GET /s/TOKEN: a page with the photos of a photo.addlink link. */
	private void share(HttpExchange exchange) throws IOException {
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
		synchronized (this) {
			List<Long> ids = shares.get(exchange.getRequestURI().getPath().substring("/s/".length()));
			if (ids == null) {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			for (long id : ids) {
				Photo photo = photos.get(id);
				if (photo != null) {
					page.append("<p><img src=\"/img/").append(photo.image).append("\" style=\"max-width:100%\"></p>");
				}
			}
		}
		page.append("</body></html>");
		send(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- API

	/** Runs under the lock; before runs after it and before the answer is sent, after runs once it is sent. */
	private Object dispatch(JSONObject r, List<Runnable> before, List<Runnable> after) throws JSONException {
		String action = r.optString("action");
		if (action.equals("register")) {
			return register(r);
		}
		if (action.equals("link")) {
			return link(r, before, after);
		}
		User u = check(r);
		switch (action) {
			case "clearpin":
				u.pin = null;
				return info(u, o("status", "cleared"));
			case "auth":
				u.session = token();
				return info(u, o("status", "ok", "session", u.session, "url-api", base + "/api/",
						"url-photoupload", base + "/upload", "url-shortlink", base + "/s/", "url-xmpp", xmppUrl));
			case "userinfo.get":
				return userinfoGet(u, r);
			case "userinfo.set":
				JSONObject fields = r.getJSONObject("fields");
				for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
					String key = keys.next();
					u.settings.put(key, fields.getString(key));
				}
				return o("status", "updated");
			case "contact.list":
				return contactList(u, r);
			case "contact.add":
			case "contact.set":
				return contactAddOrSet(u, r, action.equals("contact.add"), after);
			case "contact.del":
				return contactDel(u, r, after);
			case "sms":
				return sms(u, r, after);
			case "status.list":
				return statusList(u);
			case "status.received":
				long lastid = r.optLong("lastid");
				for (Iterator<Status> i = u.statuses.iterator(); i.hasNext(); ) {
					if (i.next().id <= lastid) {
						i.remove();
					}
				}
				return info(u, o("status", "response"));
			case "invite":
				return invite(u, r);
			case "gethistory":
				return history(u, r);
			case "pay.productlist":
				return productList();
			case "pay.paytypelist":
				return payTypeList(r);
			case "androidpurchase":
				return androidPurchase(u, r);
			case "photo.group.list":
				return albumList(u, r);
			case "photo.group.add":
			case "photo.group.set":
				return albumAddOrSet(u, r, action.equals("photo.group.add"));
			case "photo.group.del":
				return albumDel(u, r);
			case "photo.list":
				return photoList(u, r);
			case "photo.add":
				return photoAdd(u, r);
			case "photo.del":
			case "photo.move":
			case "photo.set.allowed":
				return photosChange(u, r, action);
			case "photo.set":
				ownPhoto(u, r.optLong("id")).name = r.optString("name");
				return o("status", "updated");
			case "photo.like.add":
			case "photo.like.del":
				return like(u, r, action.equals("photo.like.add"));
			case "photo.comment.list":
				return o("status", "found", "result", new JSONArray(visiblePhoto(u, r).comments));
			case "photo.comment.add":
				return commentAdd(u, r);
			case "photo.addlink":
				return addLink(u, r);
			default:
				throw new ApiError("action_invalid");
		}
	}

	private User check(JSONObject r) {
		User u = users.get(r.optString("phonenumber"));
		if (u == null || u.auth == null) {
			throw new ApiError("phonenumber_notregistred");
		}
		String auth = r.optString("auth");
		if (auth.length() == 0) {
			throw new ApiError("auth_notexist");
		}
		if (!auth.equals(u.auth)) {
			throw new ApiError("auth_invalid");
		}
		return u;
	}

	private JSONObject register(JSONObject r) throws JSONException {
		String phone = r.optString("phonenumber");
		if (!validPhone(phone)) {
			throw new ApiError("phonenumber_invalid");
		}
		User u = users.get(phone);
		if (u == null) {
			u = new User();
			u.phone = phone;
			users.put(phone, u);
		}
		u.pin = String.format("%04d", random.nextInt(10000));
		u.pinAttempts = 0;
		// The SMS can't be sent here; its text is the pin alone.
		log("SMS to " + phone + " from MySender: " + u.pin);
		return o("status", "sendpin");
	}

	private JSONObject link(JSONObject r, List<Runnable> before, List<Runnable> after) throws JSONException {
		final User u = users.get(r.optString("phonenumber"));
		if (u == null || u.pin == null) {
			throw new ApiError("pin_notexist");
		}
		if (!u.pin.equals(r.optString("pin").trim())) {
			if (++u.pinAttempts >= PIN_ATTEMPTS) {
				u.pin = null;
				throw new ApiError("attempts_expired");
			}
			throw new ApiError("pin_invalid");
		}
		final String oldAuth = u.auth;
		final String auth = token();
		u.auth = auth;
		before.add(new Runnable() {
			@Override
			public void run() {
				xmpp.account(u.phone, oldAuth, auth);
			}
		});
		if (oldAuth == null) {
			u.registered = System.currentTimeMillis();
			// Contacts of other users with this number now carry userphonenumber.
			for (User other : users.values()) {
				long version = other.contactVersion;
				for (JSONObject contact : other.contacts.values()) {
					if (other != u && hasPhone(contact, u.phone)) {
						contact.put("version", ++other.contactVersion);
						friends(after, other, u);
					}
				}
				if (version != other.contactVersion) {
					push(after, other.phone, o("action", "contact.list", "version", version));
				}
			}
		}
		return o("status", "ack", "auth", auth);
	}

	private JSONObject userinfoGet(User u, JSONObject r) throws JSONException {
		JSONObject answer = o("status", "found");
		JSONArray fields = r.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			String value = u.settings.get(fields.getString(i));
			answer.put(fields.getString(i), value == null ? "false" : value);
		}
		return answer;
	}

	// ---------------------------------------------------------------- contacts

	private JSONObject contactList(User u, JSONObject r) throws JSONException {
		long version = r.optLong("version");
		String show = r.optString("showfields", null);
		JSONArray result = new JSONArray();
		for (JSONObject contact : u.contacts.values()) {
			if (contact.getLong("version") > version) {
				JSONObject out = contactOut(contact);
				if (show != null) {
					JSONObject shown = new JSONObject();
					for (String field : show.split(",")) {
						if (out.has(field)) {
							shown.put(field, out.get(field));
						}
					}
					out = shown;
				}
				result.put(out);
			}
		}
		if (result.length() == 0) {
			return o("status", "not_found");
		}
		return o("status", "found", "result", result);
	}

	private JSONArray contactAddOrSet(User u, JSONObject r, boolean add, List<Runnable> after) throws JSONException {
		long version = u.contactVersion;
		JSONArray in = r.getJSONArray("contacts");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject c = in.getJSONObject(i);
			JSONObject contact;
			if (add) {
				contact = o("id", ++lastId);
				u.contacts.put(lastId, contact);
			} else {
				contact = u.contacts.get(c.optLong("id"));
				if (contact == null) {
					answer.put(o("status", "error", "errors", new JSONArray().put("contact_notexist")));
					continue;
				}
			}
			for (String key : new String[] {"name_last", "name_first", "name_middle", "name_nick", "name_oth"}) {
				contact.put(key, c.optString(key));
			}
			contact.put("phone", list(c, "phone"));
			contact.put("email", list(c, "email"));
			contact.put("chat", list(c, "chat"));
			// The app sends its addresses as "adresses" and reads them back as "address".
			contact.put("address", list(c, "adresses"));
			if (c.has("photo") || c.has("photo.del")) {
				images.remove(contact.optLong("photoid"));
				contact.remove("photoid");
			}
			if (c.has("photo")) {
				images.put(++lastId, Base64.getMimeDecoder().decode(c.getString("photo")));
				contact.put("photoid", lastId);
			}
			contact.put("version", ++u.contactVersion);
			JSONObject out = contactOut(contact);
			User linked = users.get(out.optString("userphonenumber"));
			if (linked != null && linked != u) {
				friends(after, u, linked);
			}
			JSONObject entry = o("status", add ? "added" : "updated", "id", contact.getLong("id"),
					"version", contact.getLong("version"));
			for (String key : new String[] {"userphonenumber", "photo", "photo_resize", "photo_crop"}) {
				entry.putOpt(key, out.opt(key));
			}
			answer.put(entry);
		}
		if (version != u.contactVersion) {
			push(after, u.phone, o("action", "contact.list", "version", version));
		}
		return answer;
	}

	private JSONArray contactDel(User u, JSONObject r, List<Runnable> after) throws JSONException {
		long version = u.contactVersion;
		JSONArray in = r.getJSONArray("contacts");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject contact = u.contacts.remove(in.getJSONObject(i).optLong("id"));
			if (contact == null) {
				answer.put(o("status", "error", "errors", new JSONArray().put("contact_notexist")));
			} else {
				images.remove(contact.optLong("photoid"));
				answer.put(o("status", "deleted", "id", contact.getLong("id"), "version", ++u.contactVersion));
			}
		}
		if (version != u.contactVersion) {
			push(after, u.phone, o("action", "contact.list", "version", version));
		}
		return answer;
	}

	/** The stored contact as contact.list shows it: image URLs and the number of a registered user. */
	private JSONObject contactOut(JSONObject contact) throws JSONException {
		JSONObject out = new JSONObject(contact.toString());
		out.remove("photoid");
		if (contact.has("photoid")) {
			String url = base + "/img/" + contact.getLong("photoid");
			out.put("photo", url);
			out.put("photo_resize", url + "?action=resize&width=[width]&height=[height]");
			out.put("photo_crop", url + "?action=crop&width=[width]&height=[height]");
		}
		for (User user : users.values()) {
			if (user.auth != null && hasPhone(contact, user.phone)) {
				out.put("userphonenumber", user.phone);
				break;
			}
		}
		return out;
	}

	/** Numbers are compared by their last 10 digits, so "8 916 123-45-67" matches 79161234567. */
	private static boolean hasPhone(JSONObject contact, String phone) throws JSONException {
		JSONArray phones = contact.getJSONArray("phone");
		for (int i = 0; i < phones.length(); i++) {
			JSONObject entry = phones.getJSONObject(i);
			for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
				String digits = entry.getString(keys.next()).replaceAll("\\D", "");
				if (digits.length() >= 10 && phone.endsWith(digits.substring(digits.length() - 10))) {
					return true;
				}
			}
		}
		return false;
	}

	private static JSONArray list(JSONObject c, String key) {
		JSONArray array = c.optJSONArray(key);
		return array == null ? new JSONArray() : array;
	}

	// ---------------------------------------------------------------- messages, invites, balance

	private JSONObject sms(User u, JSONObject r, List<Runnable> after) throws JSONException {
		JSONArray to = r.optJSONArray("to");
		if (to == null || to.length() == 0) {
			throw new ApiError("to_invalid");
		}
		if (r.optString("message").length() == 0) {
			throw new ApiError("message_invalid");
		}
		int valid = 0;
		for (int i = 0; i < to.length(); i++) {
			if (validPhone(to.getString(i))) {
				valid++;
			}
		}
		boolean unlimited = dayUnlim(u) > 0;
		if (!unlimited && valid > u.smsCount) {
			throw new ApiError("insufficient_sms");
		}
		JSONArray ids = new JSONArray();
		for (int i = 0; i < to.length(); i++) {
			long id = ++lastId;
			ids.put(id);
			boolean delivered = validPhone(to.getString(i));
			if (delivered) {
				u.smsSent.add(System.currentTimeMillis());
				if (!unlimited) {
					u.smsCount--;
				}
			}
			log("SMS " + id + " from " + u.phone + " to " + to.getString(i) + (delivered ? " delivered: " : " rejected: ")
					+ r.getString("message"));
			Status status = new Status();
			status.id = ++lastId;
			status.sms = id;
			status.key = delivered ? "smsdelivered" : "smsrejected";
			u.statuses.add(status);
		}
		// the delivery reports come once the SMS are delivered, a moment after the answer
		after.add(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		});
		push(after, u.phone, o("action", "status.list"));
		return info(u, o("status", "accepted", "id", ids));
	}

	private JSONObject statusList(User u) throws JSONException {
		JSONArray result = new JSONArray();
		long lastid = 0;
		for (Status status : u.statuses) {
			result.put(o(status.key, status.sms));
			lastid = Math.max(lastid, status.id);
		}
		return o("status", "found", "lastid", lastid, "result", result);
	}

	private JSONObject invite(User u, JSONObject r) throws JSONException {
		String phone = r.optString("invitephonenumber");
		if (!validPhone(phone)) {
			throw new ApiError("phonenumber_invalid");
		}
		User invited = users.get(phone);
		if (invited != null && invited.auth != null) {
			throw new ApiError("already_registered");
		}
		if (u.invites.contains(phone)) {
			throw new ApiError("already_invited");
		}
		if (u.invites.size() >= INVITE_LIMIT) {
			throw new ApiError("invite_limit");
		}
		u.invites.add(phone);
		log("SMS to " + phone + " from MySender: invitation from " + u.phone);
		return o("status", "invited");
	}

	private JSONObject history(User u, JSONObject r) throws JSONException {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setLenient(false);
		long start, end;
		try {
			start = day.parse(r.optString("start")).getTime();
		} catch (ParseException e) {
			throw new ApiError("start_invalid");
		}
		try {
			end = day.parse(r.optString("end")).getTime() + DAY;
		} catch (ParseException e) {
			throw new ApiError("end_invalid");
		}
		if (start >= end) {
			throw new ApiError("start_greater_end");
		}
		JSONArray history = new JSONArray();
		for (JSONObject purchase : u.purchases) {
			long time = purchase.getLong("time");
			if (time >= start && time < end) {
				history.put(o("operation", "purchase", "name", purchase.getString("name"),
						"processing-td", purchase.getString("processing-td"),
						"value_days", purchase.getInt("value_days"), "value", purchase.getInt("value")));
			}
		}
		int sent = 0;
		for (long time : u.smsSent) {
			if (time >= start && time < end) {
				sent++;
			}
		}
		return o("status", "found", "history", history, "info-smscount", u.smsCount, "info-smssended", sent,
				"info-dayunlimcount", dayUnlim(u), "registration-dt", new SimpleDateFormat(DATE_TIME).format(u.registered));
	}

	private JSONObject productList() throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray products = payData.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			result.put(o("id", p.getString("id"), "title", p.getString("title"), "price", p.getString("price"),
					"group", p.getLong("group")));
		}
		return o("status", "found", "result", result, "group", payData.getJSONArray("groups"));
	}

	private JSONObject payTypeList(JSONObject r) throws JSONException {
		JSONObject product = product("id", r.optString("product"));
		if (product == null) {
			throw new ApiError("not_found");
		}
		JSONArray result = new JSONArray();
		JSONArray types = payData.getJSONArray("paytypes");
		for (int i = 0; i < types.length(); i++) {
			JSONObject type = types.getJSONObject(i);
			JSONObject out = new JSONObject();
			for (Iterator<String> keys = type.keys(); keys.hasNext(); ) {
				String key = keys.next();
				out.put(key, type.getString(key).replace("[product]", product.getString("id"))
						.replace("[sku]", product.getString("sku")));
			}
			result.put(out);
		}
		return o("status", "found", "result", result);
	}

	/** inapp_signed_data is the store's purchase JSON (productId = SKU, purchaseState 0 = purchased). */
	private JSONObject androidPurchase(User u, JSONObject r) throws JSONException {
		JSONObject data;
		try {
			data = new JSONObject(r.optString("inapp_signed_data"));
		} catch (JSONException e) {
			throw new ApiError("ticket_invalid");
		}
		JSONObject product = product("sku", data.optString("productId"));
		if (product == null) {
			throw new ApiError("android_package_product_not_found");
		}
		String ticket = data.optString("purchaseToken", data.optString("orderId"));
		if (data.optInt("purchaseState", -1) != 0 || (ticket.length() > 0 && !usedTickets.add(ticket))) {
			throw new ApiError("ticket_invalid");
		}
		int days = product.optInt("volume_days");
		int sms = product.optInt("volume_sms");
		long now = System.currentTimeMillis();
		if (days > 0) {
			u.unlimUntil = Math.max(now, u.unlimUntil) + days * DAY;
		}
		u.smsCount += sms;
		u.purchases.add(o("time", now, "name", product.getString("title"),
				"processing-td", new SimpleDateFormat(DATE_TIME).format(now), "value_days", days, "value", sms));
		return o("status", "verified", "results", new JSONArray().put(o("status", "purchased", "volume_days", days)));
	}

	private JSONObject product(String key, String value) throws JSONException {
		JSONArray products = payData.getJSONArray("products");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getString(key).equals(value)) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- photos

	/** The owner named by userphonenumber (another registered user), else the caller. */
	private String owner(User u, JSONObject r) {
		String phone = r.optString("userphonenumber");
		if (phone.length() == 0 || phone.equals(u.phone)) {
			return u.phone;
		}
		User owner = users.get(phone);
		if (owner == null || owner.auth == null) {
			throw new ApiError("not_found");
		}
		return phone;
	}

	/** Others see photos open to anyone (allowed 0), or all of them if the owner has them as a contact. */
	private boolean visible(Photo photo, User viewer) throws JSONException {
		if (photo.owner.equals(viewer.phone) || photo.allowed == 0) {
			return true;
		}
		for (JSONObject contact : users.get(photo.owner).contacts.values()) {
			if (hasPhone(contact, viewer.phone)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject photoOut(Photo photo, User viewer) throws JSONException {
		String url = base + "/img/" + photo.image + "?session=[session]";
		JSONObject out = o("id", photo.id, "name", photo.name, "photo", url, "size", String.valueOf(images.get(photo.image).length),
				"content_type", "image/jpeg", "photo_resize", url + "&action=resize&width=[width]&height=[height]",
				"photo_crop", url + "&action=crop&width=[width]&height=[height]", "created", photo.created,
				"likecount", photo.likes.size(), "commentcount", photo.comments.size(), "group", photo.group,
				"userphonenumber", photo.owner, "allowed", photo.allowed);
		if (photo.likes.contains(viewer.phone)) {
			out.put("is_liked", 1);
		}
		return out;
	}

	private Photo ownPhoto(User u, long id) {
		Photo photo = photos.get(id);
		if (photo == null || !photo.owner.equals(u.phone)) {
			throw new ApiError("photo_notfound");
		}
		return photo;
	}

	private Photo visiblePhoto(User u, JSONObject r) throws JSONException {
		Photo photo = photos.get(r.optLong("id"));
		if (photo == null || !photo.owner.equals(owner(u, r)) || !visible(photo, u)) {
			throw new ApiError("photo_notfound");
		}
		return photo;
	}

	private void checkAlbum(User u, long id) {
		Album album = albums.get(id);
		if (id != 0 && (album == null || !album.owner.equals(u.phone))) {
			throw new ApiError("photogroup_notfound");
		}
	}

	private JSONObject albumList(User u, JSONObject r) throws JSONException {
		String owner = owner(u, r);
		JSONArray result = new JSONArray();
		for (Album album : albums.values()) {
			if (album.owner.equals(owner)) {
				JSONObject out = o("id", album.id, "name", album.name, "userphonenumber", owner);
				int count = 0;
				for (Photo photo : photos.values()) {
					if (photo.group == album.id && visible(photo, u)) {
						if (count++ == 0) {
							JSONObject cover = photoOut(photo, u);
							out.put("photo", cover.get("photo"));
							out.put("photo_resize", cover.get("photo_resize"));
							out.put("photo_crop", cover.get("photo_crop"));
						}
					}
				}
				out.put("photocount", count);
				result.put(out);
			}
		}
		return o("status", "found", "result", result);
	}

	private JSONObject albumAddOrSet(User u, JSONObject r, boolean add) throws JSONException {
		String name = r.optString("name");
		Album album;
		if (add) {
			if (name.length() == 0) {
				throw new ApiError("photogroup_notadded");
			}
			album = new Album();
			album.id = ++lastId;
			album.owner = u.phone;
			albums.put(album.id, album);
		} else {
			checkAlbum(u, r.optLong("id"));
			album = albums.get(r.optLong("id"));
			if (album == null || name.length() == 0) {
				throw new ApiError("photogroup_notupdated");
			}
		}
		album.name = name;
		return o("status", add ? "added" : "updated", "id", album.id, "name", album.name);
	}

	private JSONObject albumDel(User u, JSONObject r) throws JSONException {
		long id = r.optLong("id");
		checkAlbum(u, id);
		if (albums.remove(id) == null) {
			throw new ApiError("photogroup_notfound");
		}
		for (Iterator<Photo> i = photos.values().iterator(); i.hasNext(); ) {
			Photo photo = i.next();
			if (photo.group == id) {
				images.remove(photo.image);
				i.remove();
			}
		}
		return o("status", "deleted");
	}

	private JSONObject photoList(User u, JSONObject r) throws JSONException {
		String owner = owner(u, r);
		JSONArray result = new JSONArray();
		for (Photo photo : photos.values()) {
			if (photo.owner.equals(owner) && (!r.has("group") || photo.group == r.optLong("group")) && visible(photo, u)) {
				result.put(photoOut(photo, u));
			}
		}
		if (result.length() == 0) {
			throw new ApiError("not_found");
		}
		return o("status", "found", "result", result);
	}

	private JSONObject photoAdd(User u, JSONObject r) throws JSONException {
		long group = r.optLong("group");
		checkAlbum(u, group);
		byte[] file = files.remove(r.optString("filesessionid"));
		if (file == null) {
			throw new ApiError("not_found");
		}
		Photo photo = new Photo();
		photo.image = ++lastId;
		images.put(photo.image, file);
		photo.id = ++lastId;
		photo.owner = u.phone;
		photo.name = r.optString("name");
		photo.group = group;
		photo.created = new SimpleDateFormat(DATE_TIME).format(System.currentTimeMillis());
		photos.put(photo.id, photo);
		return photoOut(photo, u).put("status", "added");
	}

	/** photo.del, photo.move and photo.set.allowed answer one array entry per photos[] entry. */
	private JSONArray photosChange(User u, JSONObject r, String action) throws JSONException {
		if (action.equals("photo.move")) {
			checkAlbum(u, r.optLong("group"));
		}
		JSONArray in = r.getJSONArray("photos");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			long id = in.getJSONObject(i).optLong("id");
			Photo photo = photos.get(id);
			if (photo == null || !photo.owner.equals(u.phone)) {
				answer.put(o("status", "error", "errors", new JSONArray().put("photo_notfound")));
			} else if (action.equals("photo.del")) {
				photos.remove(id);
				images.remove(photo.image);
				answer.put(o("status", "deleted", "id", id));
			} else if (action.equals("photo.move")) {
				photo.group = r.optLong("group");
				answer.put(o("status", "moved", "id", id));
			} else {
				photo.allowed = r.optInt("allowed");
				answer.put(o("status", "updated", "id", id));
			}
		}
		return answer;
	}

	private JSONObject like(User u, JSONObject r, boolean add) throws JSONException {
		Photo photo = visiblePhoto(u, r);
		if (add) {
			photo.likes.add(u.phone);
		} else {
			photo.likes.remove(u.phone);
		}
		return o("status", add ? "liked" : "unliked");
	}

	private JSONObject commentAdd(User u, JSONObject r) throws JSONException {
		Photo photo = visiblePhoto(u, r);
		if (r.optString("text").trim().length() == 0) {
			throw new ApiError("message_invalid");
		}
		long id = ++lastId;
		photo.comments.add(o("id", id, "userphonenumber", u.phone,
				"created", new SimpleDateFormat(DATE_TIME).format(System.currentTimeMillis()), "text", r.getString("text")));
		return o("status", "commented", "id", id);
	}

	/** photos:[{id}] of the caller's own photos → a link to a page showing them. */
	private JSONObject addLink(User u, JSONObject r) throws JSONException {
		JSONArray in = r.getJSONArray("photos");
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < in.length(); i++) {
			ids.add(ownPhoto(u, in.getJSONObject(i).optLong("id")).id);
		}
		if (ids.isEmpty()) {
			throw new ApiError("photo_notfound");
		}
		String link = token();
		shares.put(link, ids);
		return o("status", "added", "link", base + "/s/" + link);
	}

	// ---------------------------------------------------------------- helpers

	private static boolean validPhone(String phone) {
		return phone.matches("\\d{10,15}");
	}

	private static int dayUnlim(User u) {
		long left = u.unlimUntil - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
	}

	private static JSONObject info(User u, JSONObject answer) throws JSONException {
		return answer.put("info-smscount", u.smsCount).put("info-dayunlimcount", dayUnlim(u));
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** After the answer, links the rosters of two users, one holding the other's number in his contacts. */
	private void friends(List<Runnable> after, User a, User b) {
		final String aPhone = a.phone, aAuth = a.auth, bPhone = b.phone, bAuth = b.auth;
		after.add(new Runnable() {
			@Override
			public void run() {
				xmpp.friends(aPhone, aAuth, bPhone, bAuth);
			}
		});
	}

	private void push(List<Runnable> after, final String phone, JSONObject message) {
		final String body = message.toString();
		after.add(new Runnable() {
			@Override
			public void run() {
				xmpp.send(phone, body);
			}
		});
	}

	private static JSONObject o(Object... keysAndValues) throws JSONException {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static void log(String text) {
		System.out.println("[api] " + text);
	}
}
