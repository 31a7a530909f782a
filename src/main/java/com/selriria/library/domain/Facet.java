package com.selriria.library.domain;

/**
 * A search facet: the number of matches with this value of name.
 */
public class Facet {
	private String name;
	private String value;
	/**
	 * A Long, so a missing count stays null.
	 */
	private Long count;
}
