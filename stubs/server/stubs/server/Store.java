package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands for the field-reporting backend's database: everything the replacement server knows, in
 * memory, seeded from one XML file (data/backend-seed.xml) and changed by the app's uploads.
 * Callers synchronize on the Store.
 */
public class Store {
	public static final String SEED = "/backend-seed.xml";

	/** A user, report, activity or punch: its leaves by element name, plus repeated roles. */
	public static class Rec {
		public final Map<String, String> f = new LinkedHashMap<>();
		public final List<String> roles = new ArrayList<>();

		public String get(String k) {
			return f.get(k);
		}

		public void set(String k, String v) {
			if (v == null) f.remove(k); else f.put(k, v);
		}

		public String id() {
			return f.get("id");
		}
	}

	public static class Detail {
		public String detailType, value, selection, audioClip, refersTo;
		public final List<Detail> details = new ArrayList<>();
	}

	public static class Photo {
		public String id, detailTypeId, note, s3id;
	}

	public static class Report extends Rec {
		public List<Detail> details = new ArrayList<>();
		public final List<Photo> photos = new ArrayList<>();
	}

	public static class App {
		public String id, code, area;
		public Element startup, syncData;
	}

	public static class RType {
		public String id;
		public Element def;
		public int reportsVersion = 1;
		public final Map<String, Element> detailTypes = new HashMap<>();

		public String leaf(String name) {
			return text(def, name);
		}

		public boolean isTrue(String name) {
			return "true".equalsIgnoreCase(leaf(name));
		}
	}

	public final Map<String, App> apps = new LinkedHashMap<>();
	public final Map<String, Rec> users = new LinkedHashMap<>();
	public final Map<String, RType> reportTypes = new LinkedHashMap<>();
	public final Map<String, Report> reports = new LinkedHashMap<>();
	public final Map<String, Rec> activities = new LinkedHashMap<>();
	public final Map<String, String> uuids = new HashMap<>();
	public final Map<String, byte[]> media = new HashMap<>();
	public final List<Rec> punches = new ArrayList<>();
	public final List<String> outbox = new ArrayList<>();
	public Element punchClockStatuses, specialMapLocations;
	private long nextId = 1000;

	public static Store load(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
		Store s = new Store();
		for (Element a : children(root, "application")) {
			App app = new App();
			app.id = a.getAttribute("id");
			app.code = a.getAttribute("code");
			app.area = a.getAttribute("area");
			app.startup = child(a, "startup");
			app.syncData = child(a, "syncData");
			s.apps.put(app.id, app);
		}
		for (Element u : children(child(root, "users"), "user")) {
			Rec user = new Rec();
			s.readLeaves(u, user);
			s.users.put(user.id(), user);
		}
		for (Element t : children(child(root, "reportTypes"), "reportType")) {
			RType rt = new RType();
			rt.id = t.getAttribute("id");
			rt.def = t;
			s.track(rt.id);
			indexDetailTypes(child(t, "detailType"), rt.detailTypes);
			s.reportTypes.put(rt.id, rt);
		}
		for (Element r : children(child(root, "reports"), "report")) {
			Report report = new Report();
			s.readLeaves(r, report);
			report.details = readDetails(child(r, "details"));
			for (Element p : children(child(r, "photos"), "photo")) {
				Photo photo = new Photo();
				photo.id = p.getAttribute("id");
				photo.detailTypeId = text(p, "detailTypeId");
				photo.note = text(p, "note");
				s.track(photo.id);
				report.photos.add(photo);
			}
			for (Element d : children(r, "dateDetail")) {
				Rec act = new Rec();
				s.readLeaves(d, act);
				act.set("reportId", report.id());
				s.activities.put(act.id(), act);
			}
			if (report.get("uuid") != null) s.uuids.put(report.get("uuid"), report.id());
			s.reports.put(report.id(), report);
		}
		s.punchClockStatuses = child(root, "punchClockStatuses");
		s.specialMapLocations = child(root, "specialMapLocations");
		return s;
	}

	public static Store loadSeed() throws Exception {
		try (InputStream in = Store.class.getResourceAsStream(SEED)) {
			if (in == null) throw new IllegalStateException(SEED + " is not on the classpath");
			return load(in);
		}
	}

	/** Reads id attribute, leaf elements and repeated role elements of a seed record. */
	private void readLeaves(Element e, Rec rec) {
		rec.set("id", e.getAttribute("id"));
		track(rec.id());
		for (Element c : children(e, null)) {
			if (child(c, null) != null) continue;
			if (c.getTagName().equals("role")) rec.roles.add(c.getTextContent());
			else rec.set(c.getTagName(), c.getTextContent());
		}
	}

	private void track(String id) {
		try {
			nextId = Math.max(nextId, Long.parseLong(id) + 1);
		} catch (NumberFormatException e) {
			// not a number: no effect on new ids
		}
	}

	public synchronized String newId() {
		return Long.toString(nextId++);
	}

	/** Reads a tree of Detail elements, either the app's lower-case reply form or its upload form. */
	static List<Detail> readDetails(Element parent) {
		List<Detail> list = new ArrayList<>();
		if (parent == null) return list;
		for (Element e : children(parent, "detail")) {
			Detail d = new Detail();
			d.detailType = text(e, "detailType");
			d.value = text(e, "value");
			d.selection = text(e, "selection");
			d.audioClip = text(e, "audioClip");
			d.refersTo = text(e, "refersTo");
			d.details.addAll(readDetails(child(e, "details")));
			list.add(d);
		}
		return list;
	}

	static void indexDetailTypes(Element dt, Map<String, Element> index) {
		if (dt == null) return;
		index.put(dt.getAttribute("id"), dt);
		for (Element c : children(child(dt, "detailTypes"), "detailType")) indexDetailTypes(c, index);
	}

	// ---- queries used by the handlers

	public Rec findUser(String app, String name) {
		for (Rec u : users.values()) {
			if (name.equalsIgnoreCase(u.get("username")) && (app == null || app.equals(u.get("app")))) return u;
		}
		return null;
	}

	public boolean passwordOk(String userId, String... pwds) {
		Rec u = userId == null ? null : users.get(userId);
		if (u == null || u.get("token") != null) return false;
		for (String p : pwds) {
			if (p != null && p.equals(u.get("password") == null ? "" : u.get("password"))) return true;
		}
		return false;
	}

	public String userName(String id) {
		Rec u = id == null ? null : users.get(id);
		return u == null ? null : u.get("name");
	}

	public Report owner(Report r) {
		return r.get("owningReport") == null ? null : reports.get(r.get("owningReport"));
	}

	/** The first detail, depth first, of a detail type. */
	public static Detail find(List<Detail> details, String dt) {
		for (Detail d : details) {
			if (dt.equals(d.detailType)) return d;
			Detail c = find(d.details, dt);
			if (c != null) return c;
		}
		return null;
	}

	public static boolean anyValueContains(List<Detail> details, String text) {
		for (Detail d : details) {
			if (d.value != null && d.value.toLowerCase(Locale.ROOT).contains(text)) return true;
			if (anyValueContains(d.details, text)) return true;
		}
		return false;
	}

	public void bump(String rtId) {
		RType rt = reportTypes.get(rtId);
		if (rt != null) rt.reportsVersion++;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US).format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("M/d/yy", Locale.US).format(new Date());
	}

	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = Math.toRadians(lat2 - lat1) / 2, s = Math.toRadians(lon2 - lon1) / 2;
		double a = Math.sin(r) * Math.sin(r)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(s) * Math.sin(s);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** True when "lat,lon,meters" is blank or holds the point; false for a point outside it. */
	public static boolean inArea(String area, Double lat, Double lon) {
		if (area == null || area.isBlank() || lat == null || lon == null) return true;
		String[] p = area.split(",");
		return distance(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), lat, lon)
				<= Double.parseDouble(p[2].trim());
	}

	// ---- DOM helpers

	public static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	public static Element parse(String xml) throws Exception {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Direct child elements, all of them when name is null. */
	public static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<>();
		if (e == null) return list;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) list.add((Element) n);
		}
		return list;
	}

	public static Element child(Element e, String name) {
		List<Element> list = children(e, name);
		return list.isEmpty() ? null : list.get(0);
	}

	public static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? null : c.getTextContent();
	}
}
