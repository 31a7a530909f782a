// Host part: the device's geocoder provider, which Android's Geocoder hands its work to. Like a
// phone's, it asks Google's geocoding API (maps.googleapis.com, answered here by stubs.server.Geo
// through the hosts file) and throws IOException when that service can't be had or when the host
// has no provider (setPresent(false)). Named by shadows= in robolectric.properties.
package stubs.host;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers Geocoder lookups by fetching geocoding JSON over HTTP and turning at most maxResults
 * results into Address objects.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    private static boolean present = true;

    public static void setPresent(boolean p) {
        present = p;
    }

    /**
     * Unlike Android's Geocoder, which throws IllegalArgumentException for latitude outside
     * -90..90 or longitude outside -180..180, no range is checked here.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocode("latlng=" + latitude + "," + longitude, maxResults);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return geocode("address=" + URLEncoder.encode(locationName, StandardCharsets.UTF_8), maxResults);
    }

    private static List<Address> geocode(String query, int maxResults) throws IOException {
        if (!present) throw new IOException("Service not Available");
        List<Address> list = new ArrayList<>();
        try (InputStream in = new URL("http://maps.googleapis.com/maps/api/geocode/json?" + query).openStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!reply.getString("status").matches("OK|ZERO_RESULTS")) throw new IOException(reply.getString("status"));
            JSONArray results = reply.getJSONArray("results");
            for (int i = 0; i < results.length() && i < maxResults; i++) {
                JSONObject r = results.getJSONObject(i);
                // Addresses take the default locale here, whereas Android's Geocoder uses the
                // locale it was built with.
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, r.getString("formatted_address"));
                JSONArray parts = r.getJSONArray("address_components");
                for (int j = 0; j < parts.length(); j++) {
                    String name = parts.getJSONObject(j).getString("long_name");
                    switch (parts.getJSONObject(j).getJSONArray("types").getString(0)) {
                        case "street_number": a.setFeatureName(name); break;
                        case "route": a.setThoroughfare(name); break;
                        case "locality": a.setLocality(name); break;
                        case "administrative_area_level_1": a.setAdminArea(name); break;
                        case "postal_code": a.setPostalCode(name); break;
                    }
                }
                JSONObject at = r.getJSONObject("geometry").getJSONObject("location");
                a.setLatitude(at.getDouble("lat"));
                a.setLongitude(at.getDouble("lng"));
                list.add(a);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return list;
    }
}
