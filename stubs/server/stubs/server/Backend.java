package stubs.server;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import static stubs.server.Store.child;
import static stubs.server.Store.children;
import static stubs.server.Store.text;

/**
 * Stands for the app's field-reporting backend (the server behind R.string.app_order_url and
 * R.string.nsd_url): a loopback HTTP server answering every call the app makes to it from the
 * data in {@link Store}. Replies are always HTTP 200 (404 only for missing media),
 * text replies carry no surrounding whitespace. Start it with {@link #start(int)} from a test, or
 * run main [port] [seed file] standalone.
 */
public class Backend {
	public static final int PORT = 8765;
	private static final String BASE = "/AppOrder/";
	private static final String NSD = "/nsd/";
	private static final int[] PHOTO_SIZES = {90, 128, 640};

	private final Store store;
	private HttpServer server;
	private Geo geo;
	private HttpsServer https;
	private ExecutorService executor;
	/** Every request served, as path?query (raw), oldest first. */
	public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
	/** YouTube uploads and product look-ups on the HTTPS server (when it runs). */
	public final GoogleApis google = new GoogleApis();
	/** The S3 bucket the app's AWS SDK puts photos into, on the HTTPS server (when it runs). */
	public final S3 s3 = new S3();

	public Backend() throws Exception {
		this(Store.loadSeed());
	}

	public Backend(Store store) {
		this.store = store;
	}

	public Store store() {
		return store;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		if (System.getProperty("jdk.net.hosts.file") != null) { // the outside services' names point here
			try {
				geo = new Geo();
				geo.start(Integer.getInteger("geo.port", 80));
			} catch (IOException e) {
				System.err.println("Geo not started (port 80 needs root or a private network namespace): " + e);
				geo = null;
			}
			try {
				https = https(Integer.getInteger("https.port", 443));
				new TwitterApi().register(https);
				google.register(https);
				s3.register(https);
				https.start();
			} catch (Exception e) {
				System.err.println("HTTPS services not started: " + e);
				https = null;
			}
		}
	}

	/**
	 * The loopback HTTPS server for the outside services whose names the hosts file points here, with
	 * the self-signed key in classpath /https.p12 (password changeit, a name for each service), which
	 * the JVM trusts through -Djavax.net.ssl.trustStore.
	 */
	static HttpsServer https(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Backend.class.getResourceAsStream("/https.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return server;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (geo != null) geo.stop();
		geo = null;
		if (https != null) https.stop(0);
		https = null;
		if (executor != null) executor.shutdownNow();
		server = null;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		Store store;
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				store = Store.load(in);
			}
		} else {
			store = Store.loadSeed();
		}
		Backend backend = new Backend(store);
		backend.start(port);
		System.out.println("Backend listening on http://localhost:" + backend.port() + BASE);
	}

	// ---- transport

	private record Reply(int status, String type, byte[] body) {
	}

	private static Reply plain(String s) {
		return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply xml(CharSequence s) {
		return new Reply(200, "text/xml; charset=UTF-8", s.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply html(String s) {
		return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = new HashMap<>();
			Map<String, String> raw = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			requests.add(path + (query == null ? "" : "?" + query));
			if (query != null) {
				for (String pair : query.split("&")) {
					if (pair.isEmpty()) continue;
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
					raw.put(k, v);
					q.put(k, decode(v));
				}
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (store) {
				if (path.startsWith(NSD)) {
					reply = nsd(ex);
				} else if ((path.startsWith("/feeds/") || path.startsWith("/samples/")) && Backend.class.getResource(path) != null) {
					// RSS feeds and sample photos (classpath /feeds, /samples)
					reply = new Reply(200, path.endsWith(".jpg") ? "image/jpeg" : "application/rss+xml; charset=UTF-8",
							Backend.class.getResourceAsStream(path).readAllBytes());
				} else if (path.startsWith(BASE)) {
					reply = route(path.substring(BASE.length()), q, raw, body, ex.getRequestHeaders().getFirst("Content-Type"));
				} else {
					reply = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = plain("failed:" + e);
		}
		if (reply == null) reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
		ex.close();
	}

	private static String decode(String v) {
		try {
			return URLDecoder.decode(v, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	private Reply route(String p, Map<String, String> q, Map<String, String> raw, byte[] body, String ctype) throws Exception {
		if (p.startsWith("r/")) {
			byte[] data = store.media.get(p.substring(2));
			String type = p.endsWith(".jpg") ? "image/jpeg" : p.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
			return data == null ? null : new Reply(200, type, data);
		}
		switch (p) {
		case "application/xmlCreateUser": return createUser(q);
		case "application/xmlUnRegisteredUser": return unregisteredUser(q);
		case "application/getUserId": return getUserId(q);
		case "application/getUserDescription": return getUserDescription(q);
		case "pendingUser/register": return register(q);
		case "pendingUser/register2": return register2(q);
		case "pendingUser/confirm": return confirm(q);
		case "pendingUser/forgot_password": return forgotPassword(q);
		case "user/wsUpdatePnId": return updatePnId(q, raw);
		case "user/wsUpdate": return updateUser(q, raw);
		case "application/xmlUserStartup":
		case "application/xmlUserSync": return startup(q);
		case "application/xmlUserFastSync": return fastSync(q);
		case "reportType/userLocationIsOutOfServiceArea": return serviceArea(q);
		case "userLocation/checkin": return checkin(q);
		case "reportType/xmlShow": return showReportType(q);
		case "reportType/xmlShowTaskTypes": return showTaskTypes(q);
		case "report/getXmlList":
		case "report/getXmlListPlus": return xml(list(select(q.get("reportTypeId"), q.get("userid"), q), q, false));
		case "report/getXmlListAtLocation": return listAtLocation(q);
		case "report/getXmlSearch": return search(q);
		case "report/getXmlRecords": return records(q);
		case "report/getXml": return oneReport(q.get("id"));
		case "report/getXmlForCopyFrom": return copyFrom(q.get("selId"), q.get("dtId"));
		case "ws/publicReports": return publicReports(q);
		case "ws/myReports": return myReports(q, raw);
		case "ws/deleteReport": return deleteReport(q, raw);
		case "report/getXmlAllActivities": return allActivities(q);
		case "report/getXmlListByDate": return activitiesByDate(q);
		case "detail_edit/autoComplete": return autoComplete(q);
		case "application/xmlMapSpecial": return mapSpecial();
		case "application/xmlAppUsers": return appUsers(q);
		case "phone/report": return uploadReport(q, filePart(body, ctype));
		case "phone/audio": return uploadAudio(q, filePart(body, ctype));
		case "phone/photo": return uploadPhoto(q, filePart(body, ctype));
		case "task/xmlEdit": return uploadTask(filePart(body, ctype));
		case "userPunch/xmlCreate": return uploadPunch(filePart(body, ctype));
		default: return null;
		}
	}

	/** The file part ("some_data") of the app's multipart body; its boundary holds '*', so split literally. */
	static byte[] filePart(byte[] body, String ctype) {
		int at = ctype == null ? -1 : ctype.indexOf("boundary=");
		if (at < 0) return body;
		byte[] delim = ("--" + ctype.substring(at + 9).trim().replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> marks = new ArrayList<>();
		for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) marks.add(i);
		byte[] last = null;
		for (int m = 0; m + 1 < marks.size(); m++) {
			int start = marks.get(m) + delim.length + 2, end = marks.get(m + 1) - 2;
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (split < 0 || split > end) continue;
			String headers = new String(body, start, split - start, StandardCharsets.ISO_8859_1);
			byte[] content = java.util.Arrays.copyOfRange(body, split + 4, Math.max(split + 4, end));
			if (headers.contains("filename=")) return content;
			last = content;
		}
		return last == null ? new byte[0] : last;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- XML writing

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void el(StringBuilder b, String name, Object v) {
		if (v != null) b.append('<').append(name).append('>').append(esc(v.toString())).append("</").append(name).append('>');
	}

	/** Writes a seed element compactly: whitespace between elements is dropped. */
	static void write(StringBuilder b, Element e) {
		b.append('<').append(e.getTagName());
		if (e.hasAttribute("id")) b.append(" id=\"").append(esc(e.getAttribute("id"))).append('"');
		b.append('>');
		boolean leaf = child(e, null) == null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) write(b, (Element) n);
			else if (leaf && n.getNodeType() != Node.COMMENT_NODE) b.append(esc(n.getNodeValue()));
		}
		b.append("</").append(e.getTagName()).append('>');
	}

	private void writeReport(StringBuilder b, Store.Report r, boolean full) {
		b.append("<report id=\"").append(esc(r.id())).append("\">");
		for (Map.Entry<String, String> e : r.f.entrySet()) {
			if (!e.getKey().equals("id") && !e.getKey().equals("dateModified")) el(b, e.getKey(), e.getValue());
		}
		Store.RType rt = store.reportTypes.get(r.get("reportType"));
		if (rt != null && r.get("type") == null) el(b, "type", rt.leaf("name"));
		if (rt != null && r.get("typeId") == null) el(b, "typeId", rt.id);
		Store.Report owner = store.owner(r);
		if (owner != null && r.get("parentId") == null) {
			el(b, "parentId", owner.id());
			Store.RType ort = store.reportTypes.get(owner.get("reportType"));
			el(b, "parentType", ort == null ? owner.get("reportType") : ort.leaf("name"));
			el(b, "parentName", owner.get("counter"));
		}
		if (r.get("mainPhoto") == null && !r.photos.isEmpty() && r.photos.get(0).s3id == null) el(b, "mainPhoto", r.photos.get(0).id);
		int n = 1;
		for (int i = 1; i < r.details.size() && n <= 4; i++) {
			String shown = shown(rt, r.details.get(i));
			if (shown != null && r.get("detail" + n) == null) el(b, "detail" + n++, shown);
		}
		if (full) writeDetails(b, r.details);
		if (!r.photos.isEmpty()) {
			b.append("<photos>");
			for (Store.Photo p : r.photos) {
				b.append("<photo id=\"").append(esc(p.id)).append("\">");
				el(b, "detailTypeId", p.detailTypeId);
				el(b, "note", p.note);
				el(b, "s3id", p.s3id);
				b.append("</photo>");
			}
			b.append("</photos>");
		}
		if (full) {
			for (Store.Rec a : store.activities.values()) {
				if (r.id().equals(a.get("reportId")) && !"true".equals(a.get("completed"))) writeActivity(b, a, false);
			}
		}
		b.append("</report>");
	}

	/** The text a list row shows for a top-level detail: its value, or the chosen item's name. */
	private static String shown(Store.RType rt, Store.Detail d) {
		if (d.value != null && !d.value.isBlank() && !d.value.startsWith("<")) return d.value;
		Element item = rt == null || d.selection == null ? null : rt.detailTypes.get(d.selection);
		return item == null ? null : text(item, "name");
	}

	private static void writeDetails(StringBuilder b, List<Store.Detail> details) {
		if (details.isEmpty()) return;
		b.append("<details>");
		for (Store.Detail d : details) {
			b.append("<detail>");
			el(b, "detailType", d.detailType);
			el(b, "value", d.value);
			el(b, "selection", d.selection);
			el(b, "audioClip", d.audioClip);
			el(b, "refersTo", d.refersTo);
			writeDetails(b, d.details);
			b.append("</detail>");
		}
		b.append("</details>");
	}

	private void writeActivity(StringBuilder b, Store.Rec a, boolean withReport) {
		b.append("<dateDetail id=\"").append(esc(a.id())).append("\">");
		el(b, "name", a.get("name"));
		el(b, "date", a.get("date"));
		el(b, "user", a.get("assignedToId") != null ? store.userName(a.get("assignedToId")) : a.get("user"));
		el(b, "note", a.get("note"));
		el(b, "completed", "true".equals(a.get("completed")) ? "true" : "false");
		el(b, "dateCompleted", a.get("dateCompleted"));
		Store.Report r = store.reports.get(a.get("reportId"));
		if (withReport && r != null) {
			b.append("<report id=\"").append(esc(r.id())).append("\">");
			Store.RType rt = store.reportTypes.get(r.get("reportType"));
			for (String k : new String[] {"reportType", "counter", "address", "latitude", "longitude", "status"}) el(b, k, r.get(k));
			if (rt != null) el(b, "type", rt.leaf("name"));
			el(b, "mainPhoto", r.get("mainPhoto") != null ? r.get("mainPhoto") : r.photos.isEmpty() ? null : r.photos.get(0).id);
			b.append("</report>");
		}
		b.append("</dateDetail>");
	}

	private StringBuilder list(List<Store.Report> all, Map<String, String> q, boolean full) {
		int off = num(q.get("off"), 0), qty = num(q.get("qty"), Integer.MAX_VALUE);
		StringBuilder b = new StringBuilder("<reports>");
		el(b, "qty", all.size());
		el(b, "off", off);
		el(b, "reportTypeId", q.get("reportTypeId") != null ? q.get("reportTypeId") : q.get("rid"));
		for (int i = off; i < all.size() && i - off < qty; i++) writeReport(b, all.get(i), full);
		return b.append("</reports>");
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private static Double dbl(String s) {
		try {
			return Double.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	// ---- users

	private static String udid(String u) {
		return u != null && u.startsWith("android:") ? u.substring(8) : u;
	}

	private Store.Rec newUser(String app, String username, String password, String name) {
		Store.Rec u = new Store.Rec();
		u.set("id", store.newId());
		u.set("app", app);
		u.set("username", username);
		u.set("password", password);
		u.set("name", name);
		store.users.put(u.id(), u);
		return u;
	}

	private Reply createUser(Map<String, String> q) {
		if (!store.apps.containsKey(q.get("appId"))) return plain("failed:Unknown application");
		String udid = udid(q.get("udid"));
		Store.Rec u = null;
		for (Store.Rec c : store.users.values()) {
			if ("true".equals(c.get("citizen")) && q.get("appId").equals(c.get("app")) && udid != null && udid.equals(c.get("udid"))) u = c;
		}
		if (u == null) {
			u = newUser(q.get("appId"), null, UUID.randomUUID().toString().substring(0, 8), "Citizen");
			u.set("username", "device-" + u.id());
			u.set("citizen", "true");
			u.set("udid", udid);
		}
		if (q.get("pnId") != null && !q.get("pnId").equals("null")) u.set("pnId", q.get("pnId"));
		return plain("success:" + u.id() + "," + u.get("password"));
	}

	private Reply unregisteredUser(Map<String, String> q) {
		Store.Rec u = store.users.get(q.get("userId"));
		if (u == null) {
			for (Store.Rec c : store.users.values()) if (udid(q.get("udid")) != null && udid(q.get("udid")).equals(c.get("udid"))) u = c;
		}
		return plain("user:" + (u == null ? "-1" : u.id()));
	}

	/** "prefix:name": a prefix naming an application limits the search to its users. */
	private Store.Rec byLogin(String username) {
		String app = null, name = username;
		int colon = username.indexOf(':');
		if (colon >= 0) {
			app = store.apps.containsKey(username.substring(0, colon)) ? username.substring(0, colon) : null;
			name = username.substring(colon + 1);
		}
		return store.findUser(app, name);
	}

	private Reply getUserId(Map<String, String> q) {
		Store.Rec u = q.get("username") == null ? null : byLogin(q.get("username"));
		boolean ok = u != null && store.passwordOk(u.id(), q.get("password"));
		return plain("<userid>" + (ok ? u.id() : "-1") + "</userid>");
	}

	private Reply getUserDescription(Map<String, String> q) {
		Store.Rec u = store.users.get(q.get("id"));
		String d = u == null || u.get("userDescription") == null ? "" : u.get("userDescription");
		return plain("<userDescription>" + d + "</userDescription>");
	}

	private Reply register(Map<String, String> q) {
		String app = store.apps.containsKey(q.get("p1")) ? q.get("p1") : store.apps.containsKey(q.get("p7")) ? q.get("p7") : null;
		if (app == null && q.get("code") != null) {
			for (Store.App a : store.apps.values()) if (a.code.equalsIgnoreCase(q.get("code"))) app = a.id;
		}
		if (app == null) return plain("<invalidCode/>");
		String login = q.getOrDefault("p4", "");
		String email = login.substring(login.indexOf(':') + 1);
		if (email.isBlank()) return plain("<failed/>");
		if (store.findUser(app, email) != null) return plain("<nameInUse/>");
		Store.Rec u = newUser(app, email, q.getOrDefault("p5", ""), email);
		u.set("email", email);
		u.set("udid", udid(q.get("p6")));
		u.set("token", UUID.randomUUID().toString());
		String link = "http://localhost:" + port() + BASE + "pendingUser/confirm?token=" + u.get("token");
		store.outbox.add("To: " + email + "\nConfirm your registration: " + link);
		System.out.println("Backend mail to " + email + ": " + link);
		return plain("<success/>");
	}

	private Reply register2(Map<String, String> q) {
		String app = null;
		if ("-1".equals(q.get("p8"))) {
			for (Store.App a : store.apps.values()) if (a.code.equalsIgnoreCase(q.getOrDefault("p1", ""))) app = a.id;
		} else if (store.apps.containsKey(q.get("p8"))) {
			app = q.get("p8");
		}
		if (app == null) return plain("<invalidCode/>");
		String username = q.getOrDefault("p2", "");
		if (username.isBlank() || store.findUser(app, username) != null) return plain("<nameInUse/>");
		Store.Rec u = newUser(app, username, q.getOrDefault("p3", ""), q.get("p4"));
		u.set("email", q.get("p5"));
		u.set("userType", q.get("p6"));
		u.set("phone", q.get("p9"));
		u.set("acceptsNotifications", q.get("p10"));
		if (q.get("p7") != null && !q.get("p7").isBlank()) u.roles.add(q.get("p7"));
		return plain("<success>" + u.id() + "</success>");
	}

	private Reply confirm(Map<String, String> q) {
		for (Store.Rec u : store.users.values()) {
			if (q.get("token") != null && q.get("token").equals(u.get("token"))) {
				u.set("token", null);
				return html("<html><body><p>Your account " + esc(u.get("username")) + " is active. You may sign in now.</p></body></html>");
			}
		}
		return html("<html><body><p>This link is not valid.</p></body></html>");
	}

	private Reply forgotPassword(Map<String, String> q) {
		String email = q.get("email");
		if (email == null) {
			return html("<html><body><form method=\"get\" action=\"forgot_password\"><p>E-mail address:</p>"
					+ "<input name=\"email\" type=\"email\"/><input type=\"submit\" value=\"Send\"/></form></body></html>");
		}
		for (Store.Rec u : store.users.values()) {
			if (email.equalsIgnoreCase(u.get("email"))) store.outbox.add("To: " + email + "\nYour password is: " + u.get("password"));
		}
		return html("<html><body><p>If this address is known, a message has been sent to it.</p></body></html>");
	}

	private Reply updatePnId(Map<String, String> q, Map<String, String> raw) {
		if (!store.passwordOk(q.get("id"), q.get("pwd"), raw.get("pwd"))) return plain("failed:Invalid user name or password");
		store.users.get(q.get("id")).set("pnId", q.get("pnId"));
		store.users.get(q.get("id")).set("device", q.get("device"));
		return plain("success");
	}

	private Reply updateUser(Map<String, String> q, Map<String, String> raw) {
		if (!store.passwordOk(q.get("id"), q.get("pwd"), raw.get("pwd"))) return plain("failed:Invalid user name or password");
		Store.Rec u = store.users.get(q.get("id"));
		for (String k : new String[] {"name", "email", "phone"}) if (q.get(k) != null) u.set(k, q.get(k));
		return plain("success");
	}

	// ---- startup and sync

	private Reply startup(Map<String, String> q) {
		Store.Rec u = store.users.get(q.get("userId"));
		if (u == null || (q.get("appId") != null && !q.get("appId").equals(u.get("app")))) return plain("");
		Store.App app = store.apps.get(u.get("app"));
		u.set("udid", udid(q.get("udid")));
		u.set("appVersion", q.get("appVersion"));
		StringBuilder b = new StringBuilder("<startup>");
		for (Element e : children(app.startup, null)) write(b, e);
		el(b, "user", u.id());
		el(b, "userRealName", u.get("name"));
		el(b, "userDescription", u.get("userDescription"));
		el(b, "userType", u.get("userType"));
		el(b, "userTypeId", u.get("userTypeId"));
		el(b, "appId", app.id);
		el(b, "registered", !"true".equals(u.get("citizen")));
		el(b, "status", u.get("statusId"));
		el(b, "jobId", u.get("jobId"));
		el(b, "taskId", u.get("taskId"));
		for (String k : new String[] {"privacyPolicy", "privacyPolicyVersion", "termsConditions", "termsConditionsVersion", "appStartupMessage"})
			if (u.get(k) != null) el(b, k, u.get(k));
		b.append("<reportTypes>");
		for (Store.RType rt : store.reportTypes.values()) {
			b.append("<reportType id=\"").append(rt.id).append("\">");
			for (Element e : children(rt.def, null)) if (child(e, null) == null) write(b, e);
			b.append("</reportType>");
		}
		b.append("</reportTypes>");
		if (store.punchClockStatuses != null) write(b, store.punchClockStatuses);
		return xml(b.append("</startup>"));
	}

	private Reply fastSync(Map<String, String> q) {
		Store.Rec u = store.users.get(q.get("userId"));
		if (u == null) return plain("");
		Store.App app = store.apps.get(u.get("app"));
		u.set("device", udid(q.get("udid")));
		u.set("package", q.get("package"));
		u.set("version", q.get("version"));
		StringBuilder b = new StringBuilder("<syncData>");
		el(b, "userId", u.id());
		el(b, "userDeviceIdentifier", u.get("device"));
		for (Element e : children(app.syncData, null)) write(b, e);
		for (String k : new String[] {"dontRun", "newVersion", "newVersionURL"}) // this user's stop or update
			if (u.get(k) != null) el(b, k, u.get(k));
		boolean in = Store.inArea(app.area, dbl(q.get("lat")), dbl(q.get("lon")));
		el(b, "outOfServiceArea", !in);
		if (!in) el(b, "outOfServiceAreaMessage", "You are outside the service area.");
		b.append("<syncReportTypes>");
		for (Store.RType rt : store.reportTypes.values()) {
			b.append("<syncReportType id=\"").append(rt.id).append("\">");
			el(b, "reportTypeVersion", rt.leaf("reportVersion"));
			el(b, "reportsVersion", "record".equals(rt.leaf("type")) ? String.valueOf(rt.reportsVersion) : "-1");
			b.append("</syncReportType>");
		}
		return xml(b.append("</syncReportTypes></syncData>"));
	}

	private Reply serviceArea(Map<String, String> q) {
		Store.RType rt = store.reportTypes.get(q.get("id"));
		Store.Rec u = store.users.get(q.get("userId"));
		String area = rt != null && rt.isTrue("hasPlaceRestriction") ? rt.leaf("place")
				: u != null ? store.apps.get(u.get("app")).area : null;
		boolean in = Store.inArea(area, dbl(q.get("lat")), dbl(q.get("lon")));
		StringBuilder b = new StringBuilder("<syncData>");
		el(b, "outOfServiceArea", !in);
		el(b, "outOfServiceAreaMessage", in ? "" : "This report cannot be created here.");
		return xml(b.append("</syncData>"));
	}

	private Reply checkin(Map<String, String> q) {
		Store.Rec u = store.users.get(q.get("userId"));
		if (u == null) return plain("failed:Unknown user");
		u.set("latitude", q.get("lat"));
		u.set("longitude", q.get("lon"));
		u.set("accuracy", q.get("acc"));
		return plain("OK");
	}

	// ---- report and task types

	private void writeUsers(StringBuilder b, String app) {
		b.append("<users>");
		for (Store.Rec u : store.users.values()) {
			if (u.get("token") != null || "true".equals(u.get("citizen")) || (app != null && !app.equals(u.get("app")))) continue;
			b.append("<user id=\"").append(esc(u.id())).append("\">");
			for (String k : new String[] {"name", "statusId", "jobId", "taskId"}) el(b, k, u.get(k));
			for (String role : u.roles) el(b, "role", role);
			b.append("</user>");
		}
		b.append("</users>");
	}

	private Reply showReportType(Map<String, String> q) {
		Store.RType rt = store.reportTypes.get(q.get("id"));
		if (rt == null) return plain("");
		Store.Rec u = store.users.get(q.get("user") != null ? q.get("user") : q.get("ruser"));
		String app = u != null ? u.get("app") : store.apps.containsKey(q.get("app")) ? q.get("app") : null;
		StringBuilder b = new StringBuilder("<reportType id=\"").append(rt.id).append("\">");
		for (Element e : children(rt.def, null)) if (!e.getTagName().equals("users")) write(b, e);
		writeUsers(b, app);
		return xml(b.append("</reportType>"));
	}

	private Reply showTaskTypes(Map<String, String> q) {
		Store.RType rt = store.reportTypes.get(q.get("id"));
		StringBuilder b = new StringBuilder("<activityTypes>");
		if (rt != null) for (Element t : children(child(rt.def, "taskTypes"), "taskType")) write(b, t);
		return xml(b.append("</activityTypes>"));
	}

	// ---- reports

	private static boolean open(Store.Report r) {
		return !"Closed".equalsIgnoreCase(r.get("status"));
	}

	private List<Store.Report> select(String rtId, String userId, Map<String, String> q) {
		List<Store.Report> out = new ArrayList<>();
		Store.RType rt = store.reportTypes.get(rtId);
		String search = q.get("search") == null ? null : q.get("search").toLowerCase(Locale.ROOT).trim();
		String scope = q.getOrDefault("scope", "2");
		String owner = null;
		if (q.get("op") != null && !q.get("op").isBlank()) {
			String op = q.get("op");
			owner = op.substring(op.lastIndexOf('/') + 1);
			if (owner.startsWith("UUID:")) owner = store.uuids.getOrDefault(owner.substring(5), "none");
		}
		String zoneDt = null;
		if (q.get("zone") != null && rt != null && rt.leaf("zoneRecordTypeId") != null) {
			for (Element dt : rt.detailTypes.values()) if (rt.leaf("zoneRecordTypeId").equals(text(dt, "refersTo"))) zoneDt = dt.getAttribute("id");
		}
		for (Store.Report r : store.reports.values()) {
			if (rtId != null && !rtId.equals(r.get("reportType"))) continue;
			boolean mine = userId != null && (userId.equals(r.get("createdById")) || userId.equals(r.get("assignedToId")));
			if (scope.equals("0") && !(mine && open(r)) || scope.equals("1") && !open(r)) continue;
			if (search != null && !search.isEmpty() && !matches(r, search)) continue;
			if (owner != null && !owner.equals(r.get("owningReport"))) continue;
			if (q.get("zone") != null && zoneDt != null) {
				Store.Detail z = Store.find(r.details, zoneDt);
				if (z == null || !q.get("zone").equals(z.value)) continue;
			}
			out.add(r);
		}
		sort(out, q);
		return out;
	}

	private static boolean matches(Store.Report r, String search) {
		for (String k : new String[] {"counter", "address"}) {
			if (r.get(k) != null && r.get(k).toLowerCase(Locale.ROOT).contains(search)) return true;
		}
		return Store.anyValueContains(r.details, search);
	}

	private static void sort(List<Store.Report> list, Map<String, String> q) {
		Double lat = dbl(q.get("lat")), lon = dbl(q.get("lon"));
		Comparator<Store.Report> byId = Comparator.comparingLong(r -> num(r.id(), 0));
		Comparator<Store.Report> newest = Comparator.comparing((Store.Report r) -> r.get("dateCreated") == null ? "" : r.get("dateCreated")).thenComparing(byId).reversed();
		Comparator<Store.Report> c;
		String sort = q.getOrDefault("sort", "Newest");
		if (lat != null && lon != null) {
			c = Comparator.comparingDouble(r -> {
				Double a = dbl(r.get("latitude")), b = dbl(r.get("longitude"));
				return a == null || b == null ? Double.MAX_VALUE : Store.distance(lat, lon, a, b);
			});
		} else if (sort.equals("Oldest")) {
			c = newest.reversed();
		} else if (sort.startsWith("Name")) {
			c = Comparator.comparing((Store.Report r) -> r.get("counter") == null ? "" : r.get("counter").toLowerCase(Locale.ROOT));
			if (sort.contains("desc")) c = c.reversed();
		} else if (sort.equals("Priority")) {
			List<String> order = List.of("urgent", "high", "medium", "normal", "low");
			c = Comparator.comparingInt((Store.Report r) -> {
				int i = r.get("priority") == null ? -1 : order.indexOf(r.get("priority").toLowerCase(Locale.ROOT));
				return i < 0 ? order.size() : i;
			}).thenComparing(newest);
		} else if (sort.equals("Modified_Date")) {
			c = Comparator.comparing((Store.Report r) -> r.get("dateModified") != null ? r.get("dateModified")
					: r.get("dateCreated") == null ? "" : r.get("dateCreated")).thenComparing(byId);
			if (!"asc".equalsIgnoreCase(q.get("order"))) c = c.reversed();
		} else {
			c = newest;
		}
		list.sort(c);
	}

	private Reply listAtLocation(Map<String, String> q) {
		String[] loc = q.getOrDefault("loc", "").split(",");
		Map<String, String> sq = new HashMap<>(q);
		sq.put("reportTypeId", q.get("rtId"));
		if (loc.length < 3) return xml(list(new ArrayList<>(), sq, false));
		sq.put("lat", loc[0]);
		sq.put("lon", loc[1]);
		List<Store.Report> all = select(q.get("rtId"), null, sq);
		double meters = dbl(loc[2]) == null ? 0 : dbl(loc[2]);
		all.removeIf(r -> dbl(r.get("latitude")) == null || dbl(r.get("longitude")) == null
				|| Store.distance(dbl(loc[0]), dbl(loc[1]), dbl(r.get("latitude")), dbl(r.get("longitude"))) > meters);
		return xml(list(all, sq, false));
	}

	private Reply search(Map<String, String> q) {
		List<Store.Report> all = select(q.get("reportTypeId"), q.get("userid"), q);
		int off = num(q.get("off"), 0), qty = num(q.get("qty"), Integer.MAX_VALUE);
		StringBuilder b = new StringBuilder("<search>");
		el(b, "qty", all.size());
		el(b, "off", off);
		b.append("<reports>");
		for (int i = off; i < all.size() && i - off < qty; i++) writeReport(b, all.get(i), false);
		return xml(b.append("</reports></search>"));
	}

	private Reply records(Map<String, String> q) {
		StringBuilder b = list(select(q.get("reportTypeId"), null, Map.of("sort", "Name(asc)")), q, true);
		b.insert(b.length() - "</reports>".length(), "<timestamp>" + System.currentTimeMillis() + "</timestamp>");
		return xml(b);
	}

	private Reply oneReport(String id) {
		Store.Report r = id == null ? null : store.reports.get(id);
		if (r == null) return plain("");
		StringBuilder b = new StringBuilder();
		writeReport(b, r, true);
		return xml(b);
	}

	/** The record to copy from, its address (its own location detail's value) under the asking detail type. */
	private Reply copyFrom(String id, String dtId) {
		Store.Report r = id == null ? null : store.reports.get(id);
		if (r == null) return plain("");
		Store.Report copy = new Store.Report();
		copy.f.putAll(r.f);
		for (Store.Detail d : r.details) {
			if (d.value != null && d.value.startsWith("<address>")) {
				Store.Detail address = new Store.Detail();
				address.detailType = dtId;
				address.value = d.value;
				copy.details.add(address);
				break;
			}
		}
		StringBuilder b = new StringBuilder();
		writeReport(b, copy, true);
		return xml(b);
	}

	private Reply publicReports(Map<String, String> q) {
		Map<String, String> terms = new HashMap<>();
		for (String t : q.getOrDefault("filter", "").split("#")) {
			int colon = t.indexOf(':');
			if (colon > 0) terms.put(t.substring(0, colon).trim(), t.substring(colon + 1).trim().replace("\"", ""));
		}
		Map<String, String> sq = new HashMap<>(q);
		sq.put("reportTypeId", q.get("rid"));
		if (terms.containsKey("search")) sq.put("search", terms.remove("search"));
		List<Store.Report> all = select(q.get("rid"), null, sq);
		all.removeIf(r -> terms.entrySet().stream().anyMatch(t -> !t.getValue().equals(r.get(t.getKey()))));
		return xml(list(all, sq, "true".equals(q.get("full"))));
	}

	private Reply myReports(Map<String, String> q, Map<String, String> raw) {
		Map<String, String> sq = new HashMap<>(q);
		sq.put("reportTypeId", q.get("rid"));
		if (!store.passwordOk(q.get("uid"), q.get("pwd"), raw.get("pwd"))) return xml(list(new ArrayList<>(), sq, false));
		List<Store.Report> all = select(q.get("rid"), null, sq);
		all.removeIf(r -> !q.get("uid").equals(r.get("createdById")));
		return xml(list(all, sq, false));
	}

	private Reply deleteReport(Map<String, String> q, Map<String, String> raw) {
		String uid = q.get("uid");
		if (!store.passwordOk(uid, q.get("pwd"), raw.get("pwd"))) return plain("Not deleted:Invalid user name or password.");
		Store.Report r = store.reports.get(q.get("reportId"));
		if (r == null) return plain("Not deleted:The report no longer exists.");
		Store.RType rt = store.reportTypes.get(r.get("reportType"));
		if (rt == null || !rt.isTrue("enableMobileRecordDeletion")) return plain("Not deleted:Deleting is not enabled for this type.");
		Store.Rec u = store.users.get(uid);
		if (!uid.equals(r.get("createdById")) && !u.roles.contains("ROLE_ADMIN") && !u.roles.contains("ROLE_SUPERVISOR")) {
			return plain("Not deleted:You may only delete your own reports.");
		}
		store.reports.remove(r.id());
		store.activities.values().removeIf(a -> r.id().equals(a.get("reportId")));
		store.bump(rt.id);
		return plain("OK");
	}

	// ---- activities

	private Reply allActivities(Map<String, String> q) {
		StringBuilder b = new StringBuilder("<dateDetails>");
		for (Store.Rec a : store.activities.values()) if (a.get("reportId").equals(q.get("id"))) writeActivity(b, a, false);
		return xml(b.append("</dateDetails>"));
	}

	private static String day(String date) {
		SimpleDateFormat f = new SimpleDateFormat("M/d/yy", Locale.US);
		try {
			return f.format(f.parse(date.trim()));
		} catch (Exception e) {
			return date;
		}
	}

	private Reply activitiesByDate(Map<String, String> q) {
		String day = q.get("date") == null ? Store.today() : day(q.get("date"));
		String uid = q.get("userid");
		StringBuilder b = new StringBuilder("<dateDetails>");
		for (Store.Rec a : store.activities.values()) {
			Store.Report r = store.reports.get(a.get("reportId"));
			if (r == null || a.get("date") == null || !day.equals(day(a.get("date")))) continue;
			if (q.get("reportTypeId") != null && !q.get("reportTypeId").equals(r.get("reportType"))) continue;
			String who = a.get("assignedToId") != null ? a.get("assignedToId") : r.get("assignedToId") != null ? r.get("assignedToId") : r.get("createdById");
			if (uid != null && !uid.equals(who)) continue;
			writeActivity(b, a, true);
		}
		return xml(b.append("</dateDetails>"));
	}

	// ---- autocomplete, special map locations, the app's users

	private Reply autoComplete(Map<String, String> q) {
		String typed = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
		Set<String> names = new LinkedHashSet<>();
		for (Store.Report r : store.reports.values()) {
			if (!r.get("reportType").equals(q.get("rid"))) continue;
			Store.Detail d = Store.find(r.details, q.getOrDefault("id", ""));
			if (d != null && d.value != null && !d.value.isBlank() && d.value.toLowerCase(Locale.ROOT).contains(typed)) names.add(d.value);
		}
		StringBuilder b = new StringBuilder("<names>");
		names.stream().limit(20).forEach(n -> el(b, "name", n));
		return xml(b.append("</names>"));
	}

	private Reply mapSpecial() {
		StringBuilder b = new StringBuilder();
		if (store.specialMapLocations != null) write(b, store.specialMapLocations);
		else b.append("<specialMapLocations></specialMapLocations>");
		return xml(b);
	}

	private Reply appUsers(Map<String, String> q) {
		Store.Rec u = store.users.get(q.get("userId"));
		if (u == null) return plain("");
		StringBuilder b = new StringBuilder();
		writeUsers(b, u.get("app"));
		return xml(b);
	}

	// ---- uploads

	private Reply uploadReport(Map<String, String> q, byte[] file) {
		StringBuilder b = new StringBuilder("<response>");
		try {
			Element root = Store.parse(file);
			if (!store.users.containsKey(q.get("userid"))) throw new IllegalArgumentException("Unknown user " + q.get("userid"));
			Store.Report r = saveReport(root, q.get("userid"));
			el(b, "Status", "1");
			el(b, "ReportId", r.id());
			el(b, "message", "Report #" + r.id() + " received");
			el(b, "uuid", r.get("uuid"));
		} catch (Exception e) {
			el(b, "Status", "0");
			el(b, "message", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return xml(b.append("</response>"));
	}

	private Store.Report saveReport(Element e, String userId) {
		String rtId = e.getAttribute("reportType");
		Store.RType rt = store.reportTypes.get(rtId);
		if (rt == null) throw new IllegalArgumentException("Unknown report type " + rtId);
		Map<String, Store.Report> refs = new HashMap<>();
		for (Element sub : children(e, "Report")) {
			Store.Report made = saveReport(sub, userId);
			if (text(sub, "refersToFieldId") != null) refs.put(text(sub, "refersToFieldId").trim(), made);
		}
		Store.Report r = store.reports.get(e.getAttribute("reportId"));
		boolean created = r == null;
		if (created) {
			r = new Store.Report();
			r.set("id", store.newId());
			r.set("reportType", rtId);
			r.set("createdById", userId);
			r.set("dateCreated", Store.now());
		}
		r.details = uploadDetails(e);
		for (Map.Entry<String, Store.Report> ref : refs.entrySet()) {
			Store.Detail d = Store.find(r.details, ref.getKey());
			if (d == null) {
				d = new Store.Detail();
				d.detailType = ref.getKey();
				r.details.add(d);
			}
			d.refersTo = ref.getValue().id();
			if (d.value == null || d.value.isBlank()) d.value = ref.getValue().get("counter");
		}
		String path = text(e, "owningReportPath"), owner = text(e, "parent");
		if (path != null) owner = path.substring(path.lastIndexOf('/') + 1);
		if (owner != null && owner.startsWith("UUID:")) owner = store.uuids.get(owner.substring(5));
		if (owner != null && !owner.isBlank()) r.set("owningReport", owner.trim());
		if (text(e, "uuid") != null) {
			r.set("uuid", text(e, "uuid"));
			store.uuids.put(text(e, "uuid"), r.id());
		}
		if (created && rt.isTrue("numbered")) {
			r.set("counter", String.valueOf(store.reports.values().stream().filter(o -> rtId.equals(o.get("reportType"))).count() + 1));
		} else if (!rt.isTrue("numbered")) {
			String first = r.details.isEmpty() ? null : shown(rt, r.details.get(0));
			r.set("counter", first != null ? first : r.get("counter") != null ? r.get("counter") : "#" + r.id());
		}
		locate(r, rt, text(e, "location"));
		for (Element dt : rt.detailTypes.values()) {
			Store.Detail d = "userOutline".equals(text(dt, "type")) ? Store.find(r.details, dt.getAttribute("id")) : null;
			if (d == null) continue;
			for (Store.Detail c : d.details) {
				Element ct = rt.detailTypes.get(c.detailType);
				String sub = ct == null ? null : text(ct, "subType");
				if ("userName".equals(sub)) r.set("reporterName", c.value);
				if ("userEmail".equals(sub)) r.set("reporterEmail", c.value);
				if ("userPhone".equals(sub)) r.set("reporterPhone", c.value);
			}
		}
		if ("true".equals(text(e, "close"))) r.set("status", "Closed");
		else if (r.get("status") == null || r.get("status").equals("Closed")) r.set("status", "Open");
		r.set("dateModified", Store.now());
		for (Element a : children(child(e, "CompletedActivities"), null)) {
			Store.Rec act = store.activities.get(a.getAttribute("id"));
			if (act == null) continue;
			if (a.getTagName().equals("Activity")) {
				act.set("completed", "true");
				act.set("dateCompleted", Store.today());
			} else if (a.getTagName().equals("Reschedule")) {
				act.set("date", a.getAttribute("date"));
			}
		}
		store.reports.put(r.id(), r);
		for (Element task : children(e, "Task")) applyTask(task, r);
		s3Photos(child(e, "photos"), r);
		store.bump(rtId);
		return r;
	}

	/** The upload form: Detail elements with a detailType (and selection) attribute and the value as text. */
	private static List<Store.Detail> uploadDetails(Element parent) {
		List<Store.Detail> list = new ArrayList<>();
		for (Element e : children(parent, "Detail")) {
			Store.Detail d = new Store.Detail();
			d.detailType = e.getAttribute("detailType");
			StringBuilder v = new StringBuilder();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) v.append(n.getNodeValue());
			}
			d.value = v.toString().isBlank() ? null : v.toString();
			String sel = e.getAttribute("selection");
			d.selection = sel.isEmpty() || sel.equals("-1") ? null : sel;
			d.details.addAll(uploadDetails(e));
			list.add(d);
		}
		return list;
	}

	/** Address, city, state and position from the location detail's address XML, else the device position. */
	private static void locate(Store.Report r, Store.RType rt, String device) {
		for (Element dt : rt.detailTypes.values()) {
			if (!"location".equals(text(dt, "type"))) continue;
			Store.Detail d = Store.find(r.details, dt.getAttribute("id"));
			if (d == null || d.value == null || !d.value.trim().startsWith("<address")) continue;
			try {
				Element a = Store.parse(d.value.trim());
				String street = join(" ", text(a, "streetNumber"), text(a, "streetName"));
				String zip = join(" ", text(a, "state"), text(a, "zipCode"));
				r.set("address", join(", ", street, text(a, "city"), zip));
				r.set("city", clean(text(a, "city")));
				r.set("state", clean(text(a, "state")));
				if (dbl(text(a, "latitude")) != null && dbl(text(a, "longitude")) != null) {
					r.set("latitude", text(a, "latitude").trim());
					r.set("longitude", text(a, "longitude").trim());
					return;
				}
			} catch (Exception ex) {
				// not an address: fall back to the device position
			}
		}
		String[] p = device == null ? new String[0] : device.split(",");
		if (p.length == 2 && dbl(p[0]) != null && dbl(p[1]) != null && r.get("latitude") == null) {
			r.set("latitude", p[0].trim());
			r.set("longitude", p[1].trim());
		}
	}

	private static String clean(String s) {
		return s == null || s.isBlank() || s.equals("null") ? null : s.trim();
	}

	private static String join(String sep, String... parts) {
		StringBuilder b = new StringBuilder();
		for (String p : parts) {
			if (clean(p) == null) continue;
			if (b.length() > 0) b.append(sep);
			b.append(clean(p));
		}
		return b.length() == 0 ? null : b.toString();
	}

	/** Photo entries spliced in after S3 uploads: the image itself lives in S3 under its s3id. */
	private void s3Photos(Element photos, Store.Report r) {
		for (Element p : children(photos, "photo")) {
			Store.Photo photo = new Store.Photo();
			photo.id = store.newId();
			photo.detailTypeId = text(p, "detailTypeId");
			photo.note = text(p, "description");
			photo.s3id = text(p, "s3id");
			r.photos.add(photo);
			if (r.get("mainPhotoS3") == null) r.set("mainPhotoS3", photo.s3id);
		}
	}

	private Reply uploadAudio(Map<String, String> q, byte[] file) {
		Store.Report r = store.reports.get(q.get("reportId"));
		if (r == null) return plain("failed:Unknown report");
		String clip = store.newId();
		store.media.put("audio/" + clip + ".caf", file);
		Store.Detail d = Store.find(r.details, q.getOrDefault("detailId", ""));
		if (d == null) {
			d = new Store.Detail();
			d.detailType = q.get("detailId");
			r.details.add(d);
		}
		d.audioClip = clip;
		store.bump(r.get("reportType"));
		return plain("<success/>");
	}

	private Reply uploadPhoto(Map<String, String> q, byte[] file) {
		Store.Report r = store.reports.get(q.get("reportId"));
		if (r == null) return plain("failed:Unknown report");
		Store.Photo p = new Store.Photo();
		p.id = store.newId();
		p.detailTypeId = q.get("detailId");
		p.note = q.get("note");
		store.media.put("documents/" + p.id + ".jpg", file);
		for (int size : PHOTO_SIZES) store.media.put("documents/" + p.id + "." + size + ".jpg", scaled(file, size));
		r.photos.add(p);
		if (r.get("mainPhoto") == null) r.set("mainPhoto", p.id);
		store.bump(r.get("reportType"));
		if ("true".equals(q.get("last"))) System.out.println("Backend: report " + r.id() + " complete with " + r.photos.size() + " photo(s)");
		return plain("<success/>");
	}

	/** A JPEG copy the given number of pixels wide; the original when it can't be read as an image. */
	static byte[] scaled(byte[] jpeg, int width) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
			if (img == null) return jpeg;
			int height = Math.max(1, img.getHeight() * width / img.getWidth());
			BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(img, 0, 0, width, height, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", bytes);
			return bytes.toByteArray();
		} catch (Exception | Error e) {
			return jpeg;
		}
	}

	private Reply uploadTask(byte[] file) throws Exception {
		Element root = Store.parse(file);
		Store.Report r = store.reports.get(text(root, "ReportId"));
		if (r == null) return plain("<failed>Unknown report</failed>");
		if (root.getTagName().equals("Task")) applyTask(root, r);
		else s3Photos(child(root, "photos"), r);
		store.bump(r.get("reportType"));
		return plain("<success reportStatus='" + r.get("status") + "'/>");
	}

	/** Creates or updates an activity of a report from the app's Task XML (Utilities.makeTaskXml). */
	private void applyTask(Element t, Store.Report r) {
		Store.Rec act = text(t, "TaskId") == null ? null : store.activities.get(text(t, "TaskId"));
		if (act == null) {
			act = new Store.Rec();
			act.set("id", store.newId());
			act.set("reportId", r.id());
			act.set("name", "Task");
			Store.RType rt = store.reportTypes.get(r.get("reportType"));
			for (Element tt : rt == null ? List.<Element>of() : children(child(rt.def, "taskTypes"), "taskType")) {
				if (tt.getAttribute("id").equals(text(t, "TaskTypeId"))) act.set("name", text(tt, "name"));
			}
			store.activities.put(act.id(), act);
		}
		String[][] fields = {{"AssignedToId", "assignedToId"}, {"DueDate", "date"}, {"Note", "note"},
				{"EstimatedMinutes", "estimatedMinutes"}, {"Started", "started"}, {"UserId", "updatedById"}};
		for (String[] f : fields) if (text(t, f[0]) != null) act.set(f[1], text(t, f[0]));
		if ("true".equals(text(t, "Completed"))) {
			act.set("completed", "true");
			act.set("dateCompleted", text(t, "CompletedDate") != null ? text(t, "CompletedDate") : Store.today());
		}
		Store.Rec to = store.users.get(act.get("assignedToId"));
		if (to != null && "true".equals(text(t, "EmailNotify"))) store.outbox.add("To: " + to.get("email") + "\nTask " + act.get("name") + " on " + r.get("counter") + ", due " + act.get("date"));
		if (to != null && "true".equals(text(t, "TextNotify"))) store.outbox.add("Text to: " + to.get("phone") + "\nTask " + act.get("name") + " on " + r.get("counter"));
		s3Photos(child(t, "photos"), r);
	}

	private Reply uploadPunch(byte[] file) throws Exception {
		Element p = Store.parse(file);
		Store.Rec u = store.users.get(text(p, "userId"));
		if (u == null) return plain("failed:Unknown user");
		Store.Rec punch = new Store.Rec();
		for (Element c : children(p, null)) punch.set(c.getTagName(), c.getTextContent());
		store.punches.add(punch);
		u.set("statusId", punch.get("statusId"));
		u.set("jobId", punch.get("jobId"));
		u.set("taskId", punch.get("taskId"));
		if (punch.get("latitude") != null) {
			u.set("latitude", punch.get("latitude"));
			u.set("longitude", punch.get("longitude"));
		}
		String status = null;
		for (Element s : children(store.punchClockStatuses, "punchClockStatus")) {
			if (s.getAttribute("id").equals(punch.get("statusId"))) status = text(s, "name");
		}
		Store.Report item = punch.get("taskId") == null ? null : store.reports.get(punch.get("taskId"));
		if (item != null && ("Out".equals(status) || "In".equals(status))) {
			item.set("status", status);
			item.set("assignedToId", "Out".equals(status) ? u.id() : null);
			item.set("usage", punch.get("usage"));
			store.bump(item.get("reportType"));
		}
		return plain("Punch received");
	}

	// ---- the NSD location service (JSON, parameters in headers)

	private Reply nsd(HttpExchange ex) {
		if (!ex.getRequestURI().getPath().equals(NSD + "location")) return null;
		com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
		Double lat = dbl(h.getFirst("latitude")), lon = dbl(h.getFirst("longitude"));
		String address = h.getFirst("address") == null ? "" : h.getFirst("address");
		Store.Report near = null;
		double best = 50;
		for (Store.Report r : store.reports.values()) {
			Double a = dbl(r.get("latitude")), b = dbl(r.get("longitude"));
			if (lat == null || lon == null || a == null || b == null) continue;
			double d = Store.distance(lat, lon, a, b);
			if (d <= best) {
				best = d;
				near = r;
			}
		}
		String json = String.format("{\"statusMessage\":\"%s\",\"statusPresent\":%b,\"returnedAddress\":\"%s\",\"partyApproval\":\"na\","
				+ "\"StreetInt\":\"%s\",\"permissionGiverName\":\"\",\"permissionGiverPhone\":\"\",\"permissionGiverDate\":\"\"}",
				lat == null || lon == null ? "No location given" : "OK", near != null,
				json(near != null && near.get("address") != null ? near.get("address") : address),
				json(h.getFirst("intersection") == null ? "" : h.getFirst("intersection")));
		return new Reply(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static String json(String s) {
		Matcher m = Pattern.compile("[\"\\\\\\p{Cntrl}]").matcher(s);
		StringBuilder b = new StringBuilder();
		while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(String.format("\\u%04x", (int) m.group().charAt(0))));
		return m.appendTail(b).toString();
	}
}
