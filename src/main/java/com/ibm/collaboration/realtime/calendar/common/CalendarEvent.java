package com.ibm.collaboration.realtime.calendar.common;

/**
 * A change of a calendar entry, handed to CalendarServiceProvider.calendarEntryChanged.
 */
public class CalendarEvent {
}
