package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands for Amazon S3 as the app's AWS SDK (aws-android-sdk-s3) calls it, virtual-host style
 * (https://bucket.s3.amazonaws.com/key; path style on s3.amazonaws.com too). PUT (signed) keeps the
 * object in memory and answers with its MD5 as ETag, which the SDK checks; GET serves an object only
 * through a presigned address (AWSAccessKeyId, Signature, Expires not passed), honouring
 * response-content-type. Signatures themselves are not verified. The hosts file points the names
 * here; it answers on the backend's HTTPS server (Backend#https).
 */
public class S3 {
	public static class Obj {
		public final byte[] data;
		public final String type;

		Obj(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	/** bucket.s3.amazonaws.com, bucket.s3-region.amazonaws.com (the SDK asks there where a bucket lives), s3.amazonaws.com. */
	private static final Pattern HOST = Pattern.compile("(?:(.+)\\.)?s3(?:[.-][a-z0-9-]+)?\\.amazonaws\\.com(?::\\d+)?");
	/** Stored objects by "bucket/key". */
	public final Map<String, Obj> objects = new ConcurrentHashMap<>();
	/** Every request served, as "METHOD bucket/key status", oldest first. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/** Adds the bucket addresses to the HTTPS server that answers the outside names (Backend#https). */
	public void register(HttpsServer server) {
		server.createContext("/", this::handle);
	}

	private void handle(HttpExchange x) throws IOException {
		Matcher host = HOST.matcher(String.valueOf(x.getRequestHeaders().getFirst("Host")));
		String path = URLDecoder.decode(x.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
		String name = !host.matches() ? null : host.group(1) == null ? path : host.group(1) + "/" + path;
		if (name == null) {
			error(x, 404, "NoSuchBucket");
			return;
		}
		try {
			serve(x, name);
		} finally {
			requests.add(x.getRequestMethod() + " " + name + " " + x.getResponseCode());
		}
	}

	private void serve(HttpExchange x, String name) throws IOException {
		// Every bucket answers 200 in us-east-1, whereas real S3 reports each bucket's own region.
		if (name.indexOf('/') < 0 || name.endsWith("/")) { // the bucket itself: the SDK asks where it lives
			x.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
			x.sendResponseHeaders(200, -1);
			x.close();
			return;
		}
		if (x.getRequestMethod().equals("PUT")) {
			byte[] body = x.getRequestBody().readAllBytes();
			if (x.getRequestHeaders().getFirst("Authorization") == null) {
				error(x, 403, "AccessDenied");
				return;
			}
			objects.put(name, new Obj(body, x.getRequestHeaders().getFirst("Content-Type")));
			x.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			x.sendResponseHeaders(200, -1);
			x.close();
			return;
		}
		Map<String, String> q = Geo.query(x.getRequestURI().getRawQuery());
		Obj o = objects.get(name);
		// Only presence and expiry are checked here, whereas real S3 verifies the signature and
		// also serves GETs signed by header.
		if (!q.containsKey("AWSAccessKeyId") || !q.containsKey("Signature") || !q.getOrDefault("Expires", "").matches("\\d+")
				|| Long.parseLong(q.get("Expires")) * 1000 < System.currentTimeMillis()) {
			error(x, 403, "AccessDenied");
		} else if (o == null) {
			error(x, 404, "NoSuchKey");
		} else {
			x.getResponseHeaders().set("Content-Type", q.getOrDefault("response-content-type", o.type));
			x.getResponseHeaders().set("ETag", "\"" + md5(o.data) + "\"");
			x.sendResponseHeaders(200, o.data.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(o.data);
			}
		}
	}

	private static String md5(byte[] b) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void error(HttpExchange x, int status, String code) throws IOException {
		byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
				+ "</Message></Error>").getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/xml");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}
}
