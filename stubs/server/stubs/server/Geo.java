package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for the reverse geocoders the app calls by host name: GeoNames
 * (api.geonames.org/findNearestAddress) and Yahoo PlaceFinder (gws2.maps.yahoo.com/findlocation),
 * and for Google's geocoding API (maps.googleapis.com/maps/api/geocode/json, latlng= or address=),
 * which the host's Geocoder (stubs.host.HostGeocoder) asks as a device's geocoder would.
 * Those names reach it through the JVM hosts file (-Djdk.net.hosts.file=stubs/server/data/hosts);
 * it answers on port 80 (property geo.port) with the nearest address of its own table
 * (classpath /geo-places.txt: lat|lon|house|street|city|state|zip|state code), within about 1 km; an
 * address is found by its house number and street. Each service gives the state as it does: GeoNames
 * its code and name, Yahoo its name and code, Google its long (name) and short (code) forms.
 */
public class Geo {
	/**
	 * Distance here is degrees squared with no scaling for longitude, and the limit of 0.01
	 * degrees stands for the rough 1 km the services search within.
	 */
	public static final double MAX_DEG = 0.01;

	private final List<String[]> places = new ArrayList<>();
	private HttpServer server;

	public Geo() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				Geo.class.getResourceAsStream("/geo-places.txt"), StandardCharsets.UTF_8))) {
			for (String l; (l = r.readLine()) != null; )
				if (!l.isBlank() && !l.startsWith("#")) places.add(l.split("\\|", -1));
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/findNearestAddress", x -> reply(x, geonames(query(x.getRequestURI().getRawQuery()))));
		server.createContext("/findlocation", x -> reply(x, yahoo(query(x.getRequestURI().getRawQuery()))));
		server.createContext("/maps/api/geocode/json", x -> reply(x, google(query(x.getRequestURI().getRawQuery()))));
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The nearest place to lat,lon within MAX_DEG, or null. */
	public String[] nearest(double lat, double lon) {
		String[] best = null;
		double bd = MAX_DEG * MAX_DEG;
		for (String[] p : places) {
			double dy = Double.parseDouble(p[0]) - lat, dx = Double.parseDouble(p[1]) - lon;
			if (dy * dy + dx * dx <= bd) {
				bd = dy * dy + dx * dx;
				best = p;
			}
		}
		return best;
	}

	private String geonames(Map<String, String> q) {
		String[] p = find(q.get("lat"), q.get("lng"));
		if (p == null) return "<geonames></geonames>";
		// Distance is always 0.01 and mtfcc always S1400 here, whereas GeoNames reports the actual
		// distance to the address it found.
		return "<geonames><address><street>" + p[3] + "</street><mtfcc>S1400</mtfcc><streetNumber>" + p[2]
				+ "</streetNumber><lat>" + p[0] + "</lat><lng>" + p[1] + "</lng><distance>0.01</distance><postalcode>"
				+ p[6] + "</postalcode><placename>" + p[4] + "</placename><adminCode1>" + p[7] + "</adminCode1><adminName1>"
				+ p[5] + "</adminName1><countryCode>US</countryCode></address></geonames>";
	}

	private String yahoo(Map<String, String> q) {
		String[] ll = q.getOrDefault("q", "").split(",");
		String[] p = ll.length == 2 ? find(ll[0], ll[1]) : null;
		String head = "<ResultSet version=\"1.0\"><Error>0</Error><ErrorMessage>No error</ErrorMessage><Locale>us_US</Locale>";
		if (p == null) return head + "<Found>0</Found></ResultSet>";
		// Quality is fixed at 87 and the country at United States, whereas PlaceFinder rates each
		// match.
		return head + "<Found>1</Found><Result><quality>87</quality><latitude>" + p[0] + "</latitude><longitude>" + p[1]
				+ "</longitude><house>" + p[2] + "</house><street>" + p[3] + "</street><postal>" + p[6] + "</postal><city>"
				+ p[4] + "</city><state>" + p[5] + "</state><statecode>" + p[7] + "</statecode><country>United States</country></Result></ResultSet>";
	}

	private String google(Map<String, String> q) {
		String[] p = null;
		if (q.containsKey("latlng")) {
			String[] ll = q.get("latlng").split(",");
			p = ll.length == 2 ? find(ll[0], ll[1]) : null;
		} else {
			// An address matches only when it contains a table entry's house number and street,
			// and the last such entry wins; Google's geocoder resolves free-form addresses.
			String text = q.getOrDefault("address", "").toLowerCase();
			for (String[] place : places)
				if (text.contains((place[2] + " " + place[3]).toLowerCase())) p = place;
		}
		if (p == null) return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + p[2] + " " + p[3] + ", " + p[4] + ", " + p[7] + " "
				+ p[6] + ", USA\",\"address_components\":[" + component(p[2], p[2], "street_number") + "," + component(p[3], p[3], "route")
				+ "," + component(p[4], p[4], "locality") + "," + component(p[5], p[7], "administrative_area_level_1") + ","
				+ component(p[6], p[6], "postal_code") + "],\"geometry\":{\"location\":{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}}}]}";
	}

	private static String component(String name, String shortName, String type) {
		return "{\"long_name\":\"" + name + "\",\"short_name\":\"" + shortName + "\",\"types\":[\"" + type + "\"]}";
	}

	private String[] find(String lat, String lon) {
		try {
			return nearest(Double.parseDouble(lat.trim()), Double.parseDouble(lon.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The decoded parameters of a raw query or form body (also used by the HTTPS services). */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void reply(HttpExchange x, String xml) throws IOException {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", (xml.startsWith("{") ? "application/json" : "text/xml") + "; charset=UTF-8");
		x.sendResponseHeaders(200, b.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
