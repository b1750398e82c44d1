/*
 * Tests a call time against a range string: first the weekday flags or the date span, then an
 * optional daily window.
 */
package com.ibm.collaboration.realtime.telephony.sti.rules;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Met within a time range, in the layout of the endpoint conditions: '1' then seven weekday flags
 * from Monday ('X' excludes the day), or '2'/'3' then a start and end date (yyyyMMdd); either may
 * end in a daily start and end time (HHmmHHmm).
 */
public class MatchDateTimeCondition implements Condition {
	private final String _timeRange;

	public MatchDateTimeCondition(String timeRange) {
		_timeRange = timeRange;
	}
	public String getTimeRange() {
		return _timeRange;
	}
	public boolean matches(int presence, String callingNumber, long millis) {
		// A null or empty range never excludes a call.
		if (_timeRange == null || _timeRange.length() == 0) {
			return true;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		String day = new SimpleDateFormat("yyyyMMdd").format(cal.getTime()); //$NON-NLS-1$
		String hours = null;
		char type = _timeRange.charAt(0);
		if (type == '1' && _timeRange.length() >= 8) {
			// Calendar numbers Sunday 1 to Saturday 7, so (d + 5) % 7 gives Monday 0 and Sunday 6,
			// which are read at indexes 1 and 7.
			if (_timeRange.charAt(1 + (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) == 'X') {
				return false;
			}
			hours = _timeRange.length() >= 16 ? _timeRange.substring(8, 16) : null;
		} else if ((type == '2' || type == '3') && _timeRange.length() >= 17) {
			// Fixed-width yyyyMMdd strings order as their dates do; both ends are inclusive.
			if (day.compareTo(_timeRange.substring(1, 9)) < 0 || day.compareTo(_timeRange.substring(9, 17)) > 0) {
				return false;
			}
			hours = _timeRange.length() >= 25 ? _timeRange.substring(17, 25) : null;
		}
		if (hours != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm"); //$NON-NLS-1$
				// Hours 08001700 admit 08:00 up to 17:00:59, because the added 60000 ms counts the
				// end minute whole.
				return millis >= f.parse(day + hours.substring(0, 4)).getTime()
						&& millis < f.parse(day + hours.substring(4, 8)).getTime() + 60000L;
			} catch (ParseException e) {
				return false;
			}
		}
		// Also reached for an unknown type or a string too short for its type, which then matches.
		return true;
	}
	public String toString() {
		return "time=" + _timeRange; //$NON-NLS-1$
	}
}
