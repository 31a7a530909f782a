package com.selriria.library.utility;

import java.util.GregorianCalendar;

/**
 * A GregorianCalendar that gives the Julian Day Number of its date, so two dates can be
 * subtracted to get a day offset.
 */
public class GregorianCalendarPlus extends GregorianCalendar {

	public GregorianCalendarPlus() {
		super();
	}

	/** month is 0-based, as DatePicker gives it */
	public GregorianCalendarPlus(int year, int month, int day) {
		super(year, month, day);
	}

	/** The Julian Day Number of the year, month and day fields; the time is ignored. */
	public long getJulianDay() {
		long y = get(YEAR);
		long m = get(MONTH) + 1;
		long d = get(DAY_OF_MONTH);
		// a is 1 only for January and February, which count as months 10 and 11 of the year
		// before.
		long a = (14 - m) / 12;
		y = y + 4800 - a;
		m = m + 12 * a - 3;
		// For example, 2000-01-01 gives 2451545, and 2000-01-02 gives 2451546.
		return d + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}
}
