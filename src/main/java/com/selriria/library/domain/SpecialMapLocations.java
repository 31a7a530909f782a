/*
 * Wraps the list of special map locations, which starts empty and is handed out as is.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class SpecialMapLocations {
	private List<SpecialMapLocation> specialMapLocations = new ArrayList<SpecialMapLocation>();

	public List<SpecialMapLocation> getSpecialMapLocations() {
		return specialMapLocations;
	}
}
