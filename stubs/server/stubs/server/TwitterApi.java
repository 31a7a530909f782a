/*
 * Issues bearer tokens and searches tweets read from classpath data. Twitter keeps giving an app
 * the same token until it is invalidated, but here each token request mints a new one, and all
 * stay valid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands for the Twitter REST API 1.1 as twitter4j calls it with application-only auth:
 * POST /oauth2/token (Basic consumer key:secret, grant_type=client_credentials) and
 * GET /1.1/search/tweets.json (Bearer token). api.twitter.com reaches it through the JVM hosts file;
 * it answers on the backend's HTTPS server (Backend#https).
 * Apps and tweets come from classpath /tweets.txt.
 */
public class TwitterApi {
	private final Map<String, String> apps = new HashMap<>();
	private final List<String[]> tweets = new ArrayList<>();
	private final Set<String> tokens = new HashSet<>();

	public TwitterApi() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				TwitterApi.class.getResourceAsStream("/tweets.txt"), StandardCharsets.UTF_8))) {
			for (String l; (l = r.readLine()) != null; ) {
				if (l.isBlank() || l.startsWith("#")) continue;
				String[] f = l.split("\\|", -1);
				if (f[0].equals("app")) apps.put(f[1], f[2]);
				else tweets.add(0, f); // newest first
			}
		}
	}

	/** Adds the API's paths to the HTTPS server that answers the outside names (Backend#https). */
	public void register(HttpsServer server) {
		server.createContext("/oauth2/token", this::token);
		server.createContext("/1.1/search/tweets.json", this::search);
	}

	private synchronized void token(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String[] kv = null;
		if (auth != null && auth.startsWith("Basic ")) {
			kv = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		}
		if (!"POST".equals(x.getRequestMethod()) || !"client_credentials".equals(Geo.query(body).get("grant_type"))) {
			error(x, 403, 170, "Missing required parameter: grant_type");
		} else if (kv == null || kv.length < 2 || !decode(kv[1]).equals(apps.get(decode(kv[0])))) {
			error(x, 403, 99, "Unable to verify your credentials");
		} else {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			reply(x, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
		}
	}

	private synchronized void search(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
			error(x, 401, 89, "Invalid or expired token");
			return;
		}
		Map<String, String> q = Geo.query(x.getRequestURI().getRawQuery());
		String text = q.getOrDefault("q", "").toLowerCase(Locale.US);
		// No upper bound is applied to count, while the real search caps it at 100.
		int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 15;
		StringBuilder b = new StringBuilder("{\"statuses\":[");
		int n = 0;
		for (String[] t : tweets) {
			String all = (t[2] + " " + t[3] + " " + t[4]).toLowerCase(Locale.US);
			// A blank query gives an empty result here rather than Twitter's missing-query error.
			// Each term is a plain substring test, with no search operators.
			boolean match = !text.isBlank();
			for (String term : text.split("\\s+"))
				match &= all.contains(term);
			if (!match || n == count) continue;
			if (n++ > 0) b.append(',');
			String created = date(t[1]);
			b.append("{\"id\":").append(t[0]).append(",\"id_str\":\"").append(t[0]).append("\",\"created_at\":\"")
					.append(created).append("\",\"text\":").append(json(t[4]))
					.append(",\"source\":\"web\",\"user\":{\"id\":").append(Math.abs(t[2].hashCode()))
					.append(",\"screen_name\":").append(json(t[2])).append(",\"name\":").append(json(t[3]))
					.append(",\"profile_image_url\":\"http://pbs.twimg.com/profile_images/").append(t[2])
					.append("_normal.png\",\"created_at\":\"").append(created).append("\"}}");
		}
		// max_id, since_id and completed_in are fixed, not taken from the results.
		b.append("],\"search_metadata\":{\"completed_in\":0.01,\"max_id\":0,\"since_id\":0,\"count\":").append(count)
				.append(",\"query\":").append(json(q.getOrDefault("q", ""))).append("}}");
		reply(x, 200, b.toString());
	}

	private static String date(String utc) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm"), out = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
			in.setTimeZone(TimeZone.getTimeZone("UTC"));
			out.setTimeZone(TimeZone.getTimeZone("UTC"));
			return out.format(in.parse(utc));
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(utc, e);
		}
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}


	private static void error(HttpExchange x, int status, int code, String message) throws IOException {
		reply(x, status, "{\"errors\":[{\"code\":" + code + ",\"message\":" + json(message) + "}]}");
	}

	private static void reply(HttpExchange x, int status, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
