/*
 * Holds a postal address and its coordinates, all as strings, and converts it to and from two text
 * forms: a flat `<address>` XML document and a "latitude,longitude[,street]" line. `factory`
 * chooses between these forms by prefix, and `setStreet` splits a street line into a number and a
 * name. `toXML` writes every field, and `getLatLng` turns the string coordinates into a map
 * `LatLng`. Street number and street name go through `removeUnprintableCharacters` on set, on get
 * and in `toXML`, so callers only see letters, digits, '&' and spaces in them.
 */
package com.selriria.library.domain;

import android.util.Log;

import com.selriria.library.xml.AddressParser;
import com.google.android.gms.maps.model.LatLng;

public class Address {
	private static final String TAG = Address.class.toString();
	private boolean intersection = false;
	private String streetNumber = "";
	private String streetName = "";
	private String city = "";
	private String state = "";
	private String zipCode = "";
	private String latitude = "";
	private String longitude = "";
	private String copyFrom = "";
	public boolean isIntersection() {
		return intersection;
	}
	public void setIntersection(boolean intersection) {
		this.intersection = intersection;
	}
	public String getStreetNumber() {
		// Assigns the cleaned value back to the field, so later reads and `toXML` see the cleaned
		// text too.
		streetNumber = removeUnprintableCharacters(streetNumber);
		return streetNumber;
	}
	public void setStreetNumber(String streetNumber) {
		this.streetNumber = removeUnprintableCharacters(streetNumber);
	}
	public String getStreetName() {
		streetName = removeUnprintableCharacters(streetName);
		return streetName;
	}
	public void setStreetName(String streetName) {
		this.streetName = removeUnprintableCharacters(streetName);
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getZipCode() {
		return zipCode;
	}
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getCopyFrom() {
		return copyFrom;
	}
	public void setCopyFrom(String copyFrom) {
		this.copyFrom = copyFrom;
	}
	
	/**
	 * A null input gives an empty Address. Input starting with "<address>" goes to
	 * `AddressParser`, and a null parse result is replaced by an empty Address, so callers never
	 * get null. Any other input is split on commas: "10.5,-20.25,12 Oak Lane" gives latitude
	 * "10.5", longitude "-20.25", street number "12" and street name "Oak Lane".
	 */
	public static Address factory(String string) {
		if (string != null) {
			// Escapes bare ampersands before parsing, leaving existing "&amp;" alone; "a & b"
			// becomes "a &amp; b".
			string = string.replaceAll("&(?!amp;)", "&amp;");
		}
		Log.d(TAG, "factory: xml: " + string);
		Address result = new Address();
		if (string != null) {
			if (string.startsWith("<address>")) {
				result = new AddressParser().getAddress(string);
				Log.d(TAG, "factory: ret: " + result);
				if (result == null) {
					result = new Address();
				}
			} else {

				// "latitude,longitude[,street]"
				String ary[] = string.split("\\,");

				// With fewer than two parts, for example "10.5", the result keeps empty
				// coordinates.
				if (ary.length < 2) {
					return result;
				}
				// The coordinates are stored unparsed; `getLatLng` deals with text that is not a
				// number.
				result.latitude = ary[0];
				result.longitude = ary[1];
				if (ary.length > 2) {
					result.setStreet(ary[2].trim());
				}
			}
		}
		return result;
	}

	/**
	 * Splits on runs of whitespace and keeps everything after the first word as the name. "12 Oak
	 * Lane" gives number "12" and name "Oak Lane". A one-word input such as "Main" leaves both
	 * fields unchanged.
	 */
	public void setStreet(String string) {
		String[] split = string.split("\\s+");
			if (split.length > 1) {
				setStreetNumber(split[0]);
				setStreetName(string.substring(split[0].length()).trim());
			}
	}
	
	/**
	 * Null is returned as null. Each other character is replaced one for one by a space, so the
	 * length stays the same: "St.#4" becomes "St  4".
	 */
	public static String removeUnprintableCharacters(String input) {
		if (input != null) {
			input = input.replaceAll("[^A-Za-z0-9& ]", " ");
		}

		return input;
	}

	/**
	 * Only the two street fields are cleaned here; the other values are inserted into the elements
	 * as they are.
	 */
	public String toXML() {
		streetName = removeUnprintableCharacters(streetName);
		streetNumber = removeUnprintableCharacters(streetNumber);
		StringBuilder b = new StringBuilder();
		b.append("<address>");
		b.append(String.format("<streetNumber>%s</streetNumber>", streetNumber));
		b.append(String.format("<streetName>%s</streetName>", streetName));
		b.append(String.format("<city>%s</city>", city));
		b.append(String.format("<state>%s</state>", state));
		b.append(String.format("<zipCode>%s</zipCode>", zipCode));
		b.append(String.format("<latitude>%s</latitude>", latitude));
		b.append(String.format("<longitude>%s</longitude>", longitude));
		b.append(String.format("<copyFrom>%s</copyFrom>", copyFrom));
		b.append("</address>");
		return b.toString();
	}
	
	/**
	 * Only street number, street name, city and zip code are checked, so an address with only
	 * coordinates or a state still counts as blank.
	 */
	public boolean blank() {
		if (false == streetNumber.equals("")) {
			return false;
		}
		if (false == streetName.equals("")) {
			return false;
		}
		if (false == city.equals("")) {
			return false;
		}
		if (false == zipCode.equals("")) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Callers must handle null, because a blank address has no text form.
		if (blank()) {
			return null;
		}
		// "12 Oak Lane, Reno, NV 89501" is a full result. Trimming only strips outer spaces, so
		// empty middle fields still leave their commas.
		return String.format("%s %s, %s, %s %s", getStreetNumber(), getStreetName(), getCity(), getState(), getZipCode()).trim();
	}
	
    public LatLng getLatLng() {
    	Double lat;
    	Double lng;
    	// Any parse failure lands in the catch: an empty string, non-numeric text, or a null field
    	// (which throws `NullPointerException`).
    	try {
    		lat = Double.parseDouble(getLatitude());
    		lng = Double.parseDouble(getLongitude());
    	} catch (Exception e) {
    		// fall back to a fixed default position
    		lat = Double.parseDouble("36.1449856");
    		lng = Double.parseDouble("-115.13950060000002");
    	}
		return new LatLng(lat, lng);
    }

}
