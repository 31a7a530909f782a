package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of search results; qty is the total number of matches and off the page offset.
 */
public class Search {
	private Reports reports;
	private Long qty;
	private Long off;
	/**
	 * Starts empty, not null.
	 */
	private List<Facet> facets = new ArrayList<Facet>();

	public Reports getReports() {
		return reports;
	}
	public Long getQty() {
		return qty;
	}
	public Long getOff() {
		return off;
	}
}
