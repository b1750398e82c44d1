/*
 * Calendar reads from storage: upcoming appointments, and free time for a contact over a date
 * range.
 */
package com.ibm.collaboration.realtime.exchange.storage;

import java.util.Date;
import java.util.Vector;

public interface CalendarStorage
{
    Appointment[] getAppointments( Date now, int daysAhead, boolean clean);
    Vector getFreeTime( String id, Object contact, Date startDate, Date endDate, boolean merge);
}
