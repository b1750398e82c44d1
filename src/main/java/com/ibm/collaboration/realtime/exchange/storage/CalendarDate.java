/*
 * Holds one Date, fixed at construction, for handing to the mail store.
 */
package com.ibm.collaboration.realtime.exchange.storage;

import java.util.Date;

/**
 * A date handed to the native mail store.
 */
public class CalendarDate {

	private final Date date;

	public CalendarDate(Date date) {
		this.date = date;
	}
}
