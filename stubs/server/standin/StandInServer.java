// Stand-in for the Rensanor SDK's backend and the quanoro mod's panel, which can't be reached here.
// It runs in-process on a free local port; every answer is computed from the request and
// stand-in-data.txt beside this file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StandInServer {

	/** The events recorded, by device */
	public final Map<String, List<JSONObject>> events = new ConcurrentHashMap<String, List<JSONObject>>();

	private final Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();

	private final Map<String, String> availability = new HashMap<String, String>();

	private final HttpServer server;

	public StandInServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/server/standin/stand-in-data.txt"))) {
			String[] fields = line.trim().split("\\s+", 3);
			if (line.startsWith("#") || fields.length < 2) {
				continue;
			}
			if (fields.length == 3) {
				tables.computeIfAbsent(fields[0], k -> new ConcurrentHashMap<String, String>()).put(fields[1], fields[2]);
			} else {
				availability.put(fields[0], fields[1]);
			}
		}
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

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			answer = answer(exchange);
		} catch (Exception e) {
			answer = null;
		}
		byte[] body = (answer == null) ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders((answer == null) ? 404 : 200, (body.length == 0) ? -1 : body.length);
		try (OutputStream outputStream = exchange.getResponseBody()) {
			outputStream.write(body);
		}
	}

	private String answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String last = path.substring(path.lastIndexOf('/') + 1);
		if (path.equals("/build/")) {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			return table("build").getOrDefault(request.getString("app_url"), "NotFound");
		} else if (path.startsWith("/oapi/isAvailable/")) {
			JSONObject request = decode(last);
			String game = table("package").get(request.optString("packageName"));
			JSONObject answer = reply("oapi", "isAvailable", null).put("available", game != null)
					.put("game", (game == null) ? 0 : Long.parseLong(game)).put("originalJSON", request);
			for (Map.Entry<String, String> entry : availability.entrySet()) {
				String value = entry.getValue();
				answer.put(entry.getKey(), value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
			}
			return answer.toString();
		} else if (path.startsWith("/oapi/event/")) {
			JSONObject event = decode(last);
			events.computeIfAbsent(event.optString("device"), k -> new ArrayList<JSONObject>()).add(event);
			return reply("oapi", "event", "ok").toString();
		} else if (path.startsWith("/oapi/events/count/")) {
			return reply("oapi.events", "count", null).put("count", events.getOrDefault(last, new ArrayList<JSONObject>()).size()).toString();
		} else if (path.startsWith("/oapi/match/report")) {
			Map<String, String> query = new HashMap<String, String>();
			for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
				query.put(param.substring(0, param.indexOf('=')), URLDecoder.decode(param.substring(param.indexOf('=') + 1), "UTF-8"));
			}
			byte[] data = Base64.getUrlDecoder().decode(query.get("data"));
			JSONObject result = new JSONObject(new String(data, StandardCharsets.UTF_8));
			boolean valid = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))).equals(query.get("hash"));
			String matchId = "" + result.getLong("matchId");
			boolean reportResult = path.startsWith("/oapi/match/reportResult/");
			long replaysLeft = Long.parseLong(table("replays").getOrDefault(matchId, "0"));
			boolean ok = valid && (reportResult || replaysLeft > 0);
			JSONObject answer = reply("oapi.match", reportResult ? "reportResult" : "reportReplay", ok ? "ok" : "error")
					.put("match", result.getLong("matchId")).put("participant", result.getLong("participantId"));
			if (reportResult) {
				return answer.toString();
			} else if (ok) {
				table("replays").put(matchId, "" + (replaysLeft - 1));
				answer.put("playId", result.getLong("playId") + 1).put("replaySettings",
						new JSONObject().put("numReplaysAfforded", replaysLeft - 1).put("numReplaysLeft", replaysLeft - 1));
			} else {
				String message = valid ? "No replays left for match " + matchId : "Wrong hash";
				answer.put("message", message).put("localizedMessage", message);
			}
			return answer.toString();
		} else if (path.startsWith("/oapi/install/android/")) {
			return "";
		}
		return null;
	}

	private Map<String, String> table(String name) {
		return tables.computeIfAbsent(name, k -> new ConcurrentHashMap<String, String>());
	}

	private static JSONObject decode(String base64) throws Exception {
		return new JSONObject(new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8));
	}

	private static JSONObject reply(String module, String action, String status) throws Exception {
		return new JSONObject().put("module", module).put("action", action).put("status", status);
	}
}
