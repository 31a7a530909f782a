/*
 * Holds an address result in public fields.
 */
package com.selriria.library.domain;

public class YahooAddress {
	public String house;
	public String street;
	public String city;
	public String state;
	public String postal;
	public String latitude;
	public String longitude;
	public String country;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(house).append(",");
		sb.append(street).append(",");
		sb.append(city).append(",");
		sb.append(state).append(",");
		sb.append(postal).append(",");
		sb.append(latitude).append(",");
		sb.append(longitude).append(",");
		sb.append(country);
		return sb.toString();
	}
}
