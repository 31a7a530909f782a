/*
 * Fetches the special map locations for a user near a latitude and longitude from the
 * xmlMapSpecial endpoint and returns them as a SpecialMapLocations object.
 */
package com.selriria.library.xml;

import android.content.Context;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.SpecialMapLocation;
import com.selriria.library.domain.SpecialMapLocations;

public class SpecialMapLocationsParser extends Parser {

	public SpecialMapLocationsParser() {
		super(new String[] { "detailTypes","constraints" }, new String[][] {{ "constraints", "constraints_" }});
		elementToClass.put("specialMapLocations", SpecialMapLocations.class);
		elementToClass.put("specialMapLocation", SpecialMapLocation.class);
	}
	
	public SpecialMapLocations getData(Context context, String uid, String lat, String lon) {
		// lat and lon arrive as already formatted strings and are inserted into the query without
		// encoding.
		String url = String.format("%sapplication/xmlMapSpecial?userId=%s&lat=%s&lon=%s", 
				context.getString(R.string.app_order_url),uid,lat,lon);
		return (SpecialMapLocations)getObjectFromUrl(url);
	}
	
}
