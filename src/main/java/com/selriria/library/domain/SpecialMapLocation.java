package com.selriria.library.domain;

/**
 * A named place shown on the map (e.g. a bus stop) with the side of the street it is on.
 */
public class SpecialMapLocation {
	private String id;
	private String name;
	private String address;
	/**
	 * Coordinates are kept as the text that was read.
	 */
	private String latitude;
	private String longitude;
	private String side;

	public String getName() {
		return name;
	}
	public String getAddress() {
		return address;
	}
	public String getLatitude() {
		return latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getSide() {
		return side;
	}
}
