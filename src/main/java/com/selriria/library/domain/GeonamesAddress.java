/*
 * Public-field holder for one address lookup result, with every value kept as a string, and
 * `toString` joins them into one comma-separated line in a fixed order.
 */
package com.selriria.library.domain;

public class GeonamesAddress { 
	public String street;
	public String mtfcc;
	public String streetNumber;
	public String lat;
	public String lng;
	public String distance;
	public String postalcode;
	public String placename;
	public String adminName1;
	public String adminCode1;
	public String adminName2;
	public String adminCode2;
	public String countryCode;
	
	@Override
	public String toString() {
		// Writes 13 values separated by 12 commas with no quoting, so a null field appears as
		// "null" and a comma inside a value is not told apart from a separator.
		StringBuilder sb = new StringBuilder();
		sb.append(street).append(",");
		sb.append(mtfcc).append(",");
		sb.append(streetNumber).append(",");
		sb.append(lat).append(",");
		sb.append(lng).append(",");
		sb.append(distance).append(",");
		sb.append(postalcode).append(",");
		sb.append(placename).append(",");
		sb.append(adminName1).append(",");
		sb.append(adminCode1).append(",");
		sb.append(adminName2).append(",");
		sb.append(adminCode2).append(",");
		sb.append(countryCode);
		
		return sb.toString();
	}
	
}
