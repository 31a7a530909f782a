/*
 * Serves YouTube resumable uploads and the Shopping product feed from memory. Unlike Google's
 * servers, it accepts any non-blank Bearer token without checking it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stands for the two Google APIs on www.googleapis.com the app calls: YouTube Data API v3
 * videos.insert as google-api-client's MediaHttpUploader sends it (resumable upload: POST
 * /upload/youtube/v3/videos?uploadType=resumable with the Video JSON, answered with a session
 * Location; then PUT chunks with Content-Range, 308 until complete, then the Video JSON with a new
 * id; Bearer token required), and the Shopping Search API's product feed by GTIN (Atom, from
 * classpath /products.txt; an empty feed for unknown codes). It answers on Backend#https.
 */
public class GoogleApis {
	private static final String UPLOAD = "/upload/youtube/v3/videos";

	/** A video received: the snippet from the insert request, the bearer token and the bytes. */
	public record Video(String id, String title, String description, String token, byte[] bytes) {
	}

	private record Session(String title, String description, String token, long total, ByteArrayOutputStream bytes) {
	}

	/** Uploaded videos by id. */
	public final Map<String, Video> videos = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String[]> products = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	public GoogleApis() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				GoogleApis.class.getResourceAsStream("/products.txt"), StandardCharsets.UTF_8))) {
			for (String l; (l = r.readLine()) != null; ) {
				if (l.isBlank() || l.startsWith("#")) continue;
				String[] f = l.split("\\|", -1);
				products.put(f[0], f);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Adds the APIs' paths to the HTTPS server that answers the outside names (Backend#https). */
	public void register(HttpsServer server) {
		server.createContext(UPLOAD, this::upload);
		server.createContext("/shopping/search/v1/public/products", this::products);
	}

	private synchronized void upload(HttpExchange x) throws IOException {
		Map<String, String> q = Geo.query(x.getRequestURI().getRawQuery());
		String auth = x.getRequestHeaders().getFirst("Authorization");
		byte[] body = x.getRequestBody().readAllBytes();
		if ("gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding")))
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		// Any non-blank Bearer value passes here, while Google answers 401 to tokens it did not
		// issue.
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
			error(x, 401, "authError", "Login Required");
		} else if (!"resumable".equals(q.get("uploadType"))) {
			error(x, 400, "invalidParameter", "uploadType must be resumable");
		} else if ("POST".equals(x.getRequestMethod())) { // start of a session: the Video resource
			String json = new String(body, StandardCharsets.UTF_8), sid = newId(16);
			String total = x.getRequestHeaders().getFirst("X-Upload-Content-Length");
			sessions.put(sid, new Session(field(json, "title"), field(json, "description"), auth.substring(7),
					total == null ? -1 : Long.parseLong(total), new ByteArrayOutputStream()));
			x.getResponseHeaders().set("Location", "https://www.googleapis.com" + UPLOAD + "?uploadType=resumable&upload_id=" + sid);
			reply(x, 200, "application/json; charset=UTF-8", "");
		} else {
			Session s = sessions.get(q.get("upload_id"));
			Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Range")));
			if (s == null || !"PUT".equals(x.getRequestMethod())) {
				error(x, 404, "notFound", "Unknown upload session");
				return;
			}
			if (m.matches() && Long.parseLong(m.group(1)) == s.bytes.size()) s.bytes.write(body);
			long total = m.matches() && !m.group(3).equals("*") ? Long.parseLong(m.group(3)) : s.total;
			if (s.bytes.size() < total || total < 0) { // more to come: tell how far we are
				if (s.bytes.size() > 0) x.getResponseHeaders().set("Range", "bytes=0-" + (s.bytes.size() - 1));
				reply(x, 308, null, null);
				return;
			}
			sessions.remove(q.get("upload_id"));
			Video v = new Video(newId(8), s.title, s.description, s.token, s.bytes.toByteArray());
			videos.put(v.id, v);
			// The returned Video resource carries only kind, id, snippet title and description,
			// and uploadStatus, far fewer parts than YouTube sends.
			reply(x, 200, "application/json; charset=UTF-8", "{\"kind\":\"youtube#video\",\"id\":\"" + v.id + "\",\"snippet\":{\"title\":"
					+ json(v.title) + ",\"description\":" + json(v.description) + "},\"status\":{\"uploadStatus\":\"uploaded\"}}");
		}
	}

	private void products(HttpExchange x) throws IOException {
		String restrict = Geo.query(x.getRequestURI().getRawQuery()).getOrDefault("restrictBy", "");
		String[] p = restrict.startsWith("gtin:") ? products.get(restrict.substring(5)) : null;
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:s=\"http://www.google.com/shopping/api/schemas/2010\">");
		if (p != null)
			b.append("<entry><s:product><s:title>").append(Backend.esc(p[1])).append("</s:title><s:description>")
					.append(Backend.esc(p[4])).append("</s:description><s:brand>").append(Backend.esc(p[2]))
					.append("</s:brand><s:inventories><s:inventory channel=\"online\"><s:price currency=\"USD\">").append(p[3])
					.append("</s:price></s:inventory></s:inventories></s:product></entry>");
		reply(x, 200, "application/atom+xml; charset=UTF-8", b.append("</feed>").toString());
	}

	private String newId(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** A string member of the request's JSON (the snippet's title or description), unescaped. */
	private static String field(String json, String name) {
		// Takes the first matching member anywhere in the body, not specifically the one inside
		// snippet as YouTube does.
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) return null;
		StringBuilder b = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') b.append(c);
			else switch (c = s.charAt(++i)) {
				case 'n' -> b.append('\n');
				case 't' -> b.append('\t');
				case 'r' -> b.append('\r');
				case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
				default -> b.append(c);
			}
		}
		return b.toString();
	}

	private static String json(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}


	private static void error(HttpExchange x, int status, String reason, String message) throws IOException {
		reply(x, status, "application/json; charset=UTF-8", "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason
				+ "\",\"message\":" + json(message) + "}],\"code\":" + status + ",\"message\":" + json(message) + "}}");
	}

	private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
