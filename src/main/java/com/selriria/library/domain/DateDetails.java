/*
 * Wraps the list of dated tasks, which starts empty and is handed out as is.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class DateDetails {
	private List<DateDetail> dateDetails = new ArrayList<DateDetail>();

	public List<DateDetail> getDateDetails() {
		return dateDetails;
	}
}
