/*
 * Reverse-geocodes a latitude and longitude by querying a remote findlocation service and parsing
 * the ResultSet element into a YahooAddress.
 */
package com.selriria.library.xml;

import android.util.Log;

import com.selriria.library.domain.YahooAddress;

public class YahooAddressParser extends Parser {
	private static final String TAG = GeonamesParser.class.toString();

	public YahooAddressParser() {
		super(new String[] { "Result" },
				new String[][] { { "ResultSet", "yahooAddress" } });
		elementToClass.put("ResultSet", YahooAddress.class);
	}

	/**
	 * Coordinates are inserted without encoding; the method returns null when the fetch or parse
	 * throws, after logging the exception message.
	 */
	public YahooAddress getAddress(String lat, String lon) {

		String url = String
				.format("http://gws2.maps.yahoo.com/findlocation?q=%s,%s&gflags=R&appid=YOUR_YAHOO_APP_ID",
						lat, lon);

		YahooAddress result = null;
		try {
			result = (YahooAddress) getObjectFromUrl(url);

			if (result != null) {
				Log.d(TAG, result.toString());
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}
		return result;
	}
}
