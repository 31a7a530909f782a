package com.selriria.library.domain;

import android.graphics.Bitmap;

/**
 * A product found by its barcode in the Google shopping feed; image_link comes from the link
 * attribute of <s:image>.
 */
public class Product {
	private String title;
	private String description;
	private String brand;
	private String price;
	private String image_link;
	private Bitmap bmImg;

	public String getImage_link() {
		return image_link;
	}
	public void setBmImg(Bitmap bmImg) {
		this.bmImg = bmImg;
	}
	/** The attribute of that name (title, description, brand or price, in any case), or null. */
	public String get(String name) {
		// Locale.US keeps lowercasing free of the device locale, as with the Turkish dotless i, so
		// "TITLE" still matches.
		switch (name.toLowerCase(java.util.Locale.US)) {
		case "title": return title;
		case "description": return description;
		case "brand": return brand;
		case "price": return price;
		default: return null;
		}
	}
	@Override
	public String toString() {
		// Fields are comma-joined in fixed order, and null fields print as "null".
		return String.format("%s,%s,%s,%s,%s", title, description, brand, price, image_link);
	}
}
