/*
 * StubServer: a stand-in, not part of the app. One small in-memory HTTP server (JDK
 * com.sun.net.httpserver) that replaces the push SDK's three servers, which cannot be had here:
 * the inbox API, the in-app campaign API and the push API (device registration and click events).
 * It also serves raw files (content pages, images) that tests put in it. Every answer is computed
 * from what it holds. It listens on a free loopback port; point the SDK at url() through
 * PreferenceUtils (setInBoxApiURL, setInAppApiURL, setPushApiURL).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	/** Page size of GET /notification when the request gives none. */
	private static final int DEFAULT_PAGE_SIZE = 20;
	private static final String JSON = "application/json; charset=utf-8";

	private final HttpServer server;

	// inbox: notifications by sendingId (in insertion order), last access per external id, tokens
	private final Map<Integer, JSONObject> notifications = new LinkedHashMap<>();
	private final Map<String, String> lastAccess = new HashMap<>();
	private final List<String> issuedTokens = new ArrayList<>();
	// in-app: campaigns by schema code, recorded events
	private final Map<String, JSONObject> campaigns = new HashMap<>();
	private final List<JSONObject> inAppEvents = new ArrayList<>();
	// push: recorded registrations and clicks
	private final List<JSONObject> devices = new ArrayList<>();
	private final List<JSONObject> clicks = new ArrayList<>();
	// raw files by path
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, String> fileTypes = new HashMap<>();

	/** A reply: status, content type and body. */
	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, JSONObject json) {
			return new Reply(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// ── Filling and reading ─────────────────────────────────────────────────

	public synchronized void addNotification(JSONObject notification) throws JSONException {
		notifications.put(notification.getInt("sendingId"), notification);
	}

	public synchronized void setLastAccess(String externalId, String access) {
		lastAccess.put(externalId, access);
	}

	public synchronized JSONObject notification(int sendingId) {
		return notifications.get(sendingId);
	}

	/** Holds the campaign under its schema code, the tag of GET /campaign/{tag}. */
	public synchronized void addCampaign(JSONObject campaign) throws JSONException {
		campaigns.put(campaign.getJSONObject("schema").getString("code"), campaign);
	}

	public synchronized void addFile(String path, String contentType, byte[] content) {
		files.put(path, content);
		fileTypes.put(path, contentType);
	}

	public synchronized List<JSONObject> inAppEvents() {
		return new ArrayList<>(inAppEvents);
	}

	public synchronized List<JSONObject> devices() {
		return new ArrayList<>(devices);
	}

	public synchronized List<JSONObject> clicks() {
		return new ArrayList<>(clicks);
	}

	public synchronized List<String> issuedTokens() {
		return new ArrayList<>(issuedTokens);
	}

	// ── Dispatch ────────────────────────────────────────────────────────────

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = route(exchange);
		} catch (Exception e) {
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private synchronized Reply route(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String[] parts = path.substring(1).split("/");

		if (method.equals("GET") && files.containsKey(path)) {
			return new Reply(200, fileTypes.get(path), files.get(path));
		}
		if (parts[0].equals("notification") || parts[0].equals("counters")) {
			// Once it has issued a webhook token, the inbox answers only a request carrying one as Bearer
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (!issuedTokens.isEmpty()
					&& (auth == null || !auth.startsWith("Bearer ") || !issuedTokens.contains(auth.substring(7)))) {
				return Reply.json(401, new JSONObject().put("error", "unknown token"));
			}
		}
		// The id of /notification/{sendingId} and the tag of /campaign/{tag} match "*"
		boolean withId = parts.length == 2 && (parts[0].equals("notification") || parts[0].equals("campaign"));
		String route = method + (withId ? " /" + parts[0] + "/*" : " " + path);
		switch (route) {
			case "GET /notification":
				return Reply.json(200, listNotifications(query));
			case "GET /notification/*":
				JSONObject found = notifications.get(Integer.parseInt(parts[1]));
				return found != null ? Reply.json(200, found) : Reply.json(404, new JSONObject());
			case "PUT /notification/*":
				JSONObject edited = notifications.get(Integer.parseInt(parts[1]));
				if (edited == null) {
					return Reply.json(404, new JSONObject());
				}
				edited.put("status", body(exchange).getString("status"));
				return Reply.json(200, edited);
			case "PUT /notification":
				return Reply.json(200, editNotifications(body(exchange)));
			case "GET /counters":
				return Reply.json(200, counters(query.get("externalId")));
			case "POST /auth/webhook":
				String token = UUID.randomUUID().toString();
				issuedTokens.add(token);
				return Reply.json(200, new JSONObject().put("token", token));
			case "GET /campaign/*":
				JSONObject campaign = campaigns.get(parts[1]);
				return Reply.json(200, campaign != null ? campaign : new JSONObject());
			case "POST /event/inApp":
				inAppEvents.add(body(exchange));
				return Reply.json(200, new JSONObject());
			case "POST /event/click":
				clicks.add(body(exchange));
				return Reply.json(200, new JSONObject());
			case "POST /device":
				devices.add(body(exchange));
				return Reply.json(200, new JSONObject());
			default:
				return Reply.json(404, new JSONObject());
		}
	}

	// ── Inbox ───────────────────────────────────────────────────────────────

	private JSONObject listNotifications(Map<String, String> query) throws JSONException {
		String externalId = query.get("externalId");
		String status = query.getOrDefault("status", "");
		List<String> statuses = status.isEmpty() ? null : Arrays.asList(status.split(","));
		List<JSONObject> matching = new ArrayList<>();
		for (JSONObject notification : notifications.values()) {
			if ((externalId == null || externalId.equals(notification.optString("externalId")))
					&& (statuses == null || statuses.contains(notification.optString("status")))) {
				matching.add(notification);
			}
		}
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : DEFAULT_PAGE_SIZE;
		int from = Math.min((page - 1) * pageSize, matching.size());
		int to = Math.min(from + pageSize, matching.size());
		return new JSONObject()
				.put("lastAccess", externalId != null ? lastAccess.get(externalId) : null)
				.put("count", matching.size())
				.put("pageSize", pageSize)
				.put("page", page)
				.put("notifications", new JSONArray(matching.subList(from, to)));
	}

	private JSONObject editNotifications(JSONObject body) throws JSONException {
		JSONArray sendingIds = body.getJSONArray("sendingIds");
		int updated = 0;
		for (int i = 0; i < sendingIds.length(); i++) {
			JSONObject notification = notifications.get(sendingIds.getInt(i));
			if (notification != null) {
				notification.put("status", body.getString("status"));
				updated++;
			}
		}
		return new JSONObject().put("updated", updated);
	}

	/** Counts by status; unread are the sent ones not before the last access. */
	private JSONObject counters(String externalId) throws JSONException {
		String access = lastAccess.get(externalId);
		Map<String, Integer> byStatus = new HashMap<>();
		int unread = 0;
		for (JSONObject notification : notifications.values()) {
			if (notification.optString("externalId").equals(externalId)) {
				String status = notification.optString("status");
				byStatus.merge(status, 1, Integer::sum);
				if (status.equals("sent") && (access == null || notification.optString("sentAt").compareTo(access) >= 0)) {
					unread++;
				}
			}
		}
		return new JSONObject()
				.put("click", byStatus.getOrDefault("click", 0))
				.put("sent", byStatus.getOrDefault("sent", 0))
				.put("deleted", byStatus.getOrDefault("deleted", 0))
				.put("unread", new JSONObject().put("count", unread).put("lastAccess", access));
	}

	// ── Helpers ─────────────────────────────────────────────────────────────

	private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
