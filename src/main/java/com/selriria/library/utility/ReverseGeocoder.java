/*
 * Turns a latitude/longitude pair into Android Address objects using one of three back ends picked
 * from the current user's settings. getFromLocation reads the chosen service, falls back to the
 * auto-chosen one, and then calls either the platform Geocoder or the Yahoo or Geonames XML
 * parser. A parser's single result is copied field by field into an Address.
 */
package com.selriria.library.utility;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.GeonamesAddress;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.domain.YahooAddress;
import com.selriria.library.xml.GeonamesParser;
import com.selriria.library.xml.YahooAddressParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder {

	private static final String TAG = ReverseGeocoder.class.toString();
	Activity activity;

	public ReverseGeocoder(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Returns null rather than an empty list when neither the user setting nor the auto setting
	 * names a known service, for example when both are REV_GEO_AUTO. An IOException can come only
	 * from the Google path.
	 */
	public List<Address> getFromLocation(double lat, double lng, int maxResults) throws IOException {
		AppOrderApplication app = (AppOrderApplication) activity.getApplication();
		Log.i(TAG, String.format("%f,%f", lat, lng));
		int service = app.getSettings(app.getStartupData().getUser()).getReverseGeocoder();
		// 0 means no explicit choice, fall back to the automatically chosen service
		if (service == UserSettings.REV_GEO_AUTO) {
			service = app.getSettings(app.getStartupData().getUser()).getAutoReverseGeocoder();
		}
		switch (service) {
		case UserSettings.REV_GEO_AUTO:
		default:
			break;
		case UserSettings.REV_GEO_GOOGLE:
			Log.i(TAG, "Google");
			return getFromGoogle(lat, lng, maxResults);
		case UserSettings.REV_GEO_YAHOO:
			Log.i(TAG, "Yahoo");
			return getFromYahoo(lat, lng, maxResults);
		case UserSettings.REV_GEO_GEO_NAMES:
			Log.i(TAG, "GeoNames");
			return getFromGeonames(lat, lng, maxResults);
		}
		return null;
	}

	private List<Address> getFromGoogle(double lat, double lng, int maxResults) throws IOException {
		Geocoder geocoder;
		geocoder = new Geocoder(activity, Locale.getDefault());
		return geocoder.getFromLocation(lat, lng, maxResults);
	}

	/**
	 * Yields at most one Address, and an empty list when the parser returns null. Coordinates are
	 * passed as strings from Java's default double formatting, so 51.5 becomes "51.5".
	 */
	private List<Address> getFromYahoo(double lat, double lng, int maxResults) {
		ArrayList<Address> res = new ArrayList<Address>();
		YahooAddressParser parser = new YahooAddressParser();
		YahooAddress address = parser.getAddress(""+lat, ""+lng);
		if (address != null) {
			// Tagged Locale.US whatever the device locale, unlike the Google path, which uses the
			// default locale.
			Address a = new Address(Locale.US);
			a.setFeatureName(address.house);
			a.setThoroughfare(address.street);
			a.setLocality(address.city);
			a.setAdminArea(address.state);
			a.setPostalCode(address.postal);
			res.add(a);
		}
		return res;
	}

	/**
	 * Same mapping as the Yahoo path: street number, street, place name, first-level admin name
	 * and postal code go into the matching Address fields.
	 */
	private List<Address> getFromGeonames(double lat, double lng, int maxResults) {
		ArrayList<Address> res = new ArrayList<Address>();
		GeonamesParser parser = new GeonamesParser();
		GeonamesAddress address = parser.getAddress(""+lat, ""+lng);
		if (address != null) {
			Address a = new Address(Locale.US);
			a.setFeatureName(address.streetNumber);
			a.setThoroughfare(address.street);
			a.setLocality(address.placename);
			a.setAdminArea(address.adminName1);
			a.setPostalCode(address.postalcode);
			res.add(a);
		}
		return res;
	}

}
