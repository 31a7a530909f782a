/*
 * Holds one punch clock status that can be looked up by id through HasId and written back as a
 * <punchClockStatus> element. toString returns the name, so list widgets show the status name.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

/**
 * A punch clock status. color is RRGGBB without '#'; onTheClock is "true" or "false".
 */
public class PunchClockStatus implements HasId {
	private String id;
	private String name;
	private String color;
	private String onTheClock;

	@Override
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getColor() {
		return color;
	}
	public String getOnTheClock() {
		return onTheClock;
	}
	@Override
	public String toString() {
		return name;
	}
	public String toXML() {
		StringBuilder b = new StringBuilder();
		// String.format writes a null id as id='null'.
		b.append(String.format("<punchClockStatus id='%s'>", id));
		Utilities.makeElement(b, "name", name);
		Utilities.makeElement(b, "color", color);
		Utilities.makeElement(b, "onTheClock", onTheClock);
		b.append("</punchClockStatus>");
		return b.toString();
	}
}
