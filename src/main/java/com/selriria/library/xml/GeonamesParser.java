/*
 * Asks the geonames findNearestAddress service for the street address nearest to a latitude and
 * longitude, and parses the reply into one GeonamesAddress.
 */
package com.selriria.library.xml;

import android.util.Log;

import com.selriria.library.domain.GeonamesAddress;

public class GeonamesParser extends Parser {
    final static private String TAG = GeonamesParser.class.toString();

    public GeonamesParser() {
        // Only geonames is mapped, so the children of address set fields on the GeonamesAddress.
        // The end tag of address itself is not passed on.
        super(new String[] {"address"},
                new String[][] {{"geonames","geonamesAddress"}});
        elementToClass.put("geonames", GeonamesAddress.class);
    }

    public GeonamesAddress getAddress(String lat, String lng) {
        final String url = String.format("http://api.geonames.org/findNearestAddress?lat=%s&lng=%s&username=GEONAMES_USERNAME",
                lat, lng);
        // Stays null when the request or the parse fails; failures are logged, not thrown.
        GeonamesAddress adr = null;
        try {
            adr=(GeonamesAddress)getObjectFromUrl(url);
            if (adr != null) {
                Log.d(TAG, adr.toString());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,e.getMessage());
        }

        return adr;
    }
}
