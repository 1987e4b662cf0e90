/*
 * A java.sql.Date that remembers the time zone it belongs to, defaulting to a shared, settable
 * local zone that starts as the JVM default. correctTime shifts an instant by the difference
 * between the JVM's zone and the date's zone, and toString formats in the date's own zone.
 */
package com.elratia.license;

import java.io.Serializable;
import java.sql.Date;
import java.util.TimeZone;

public class LocalizedDate extends java.sql.Date implements Serializable, TimeZoneWrapper
{
	private static final long	serialVersionUID	= 5547594811645163333L;

	/**
	 * Replaceable through setLocalTimeZone; constructors given a null zone fall back to it.
	 */
	static TimeZone				LOCAL_TIMEZONE	= TimeZone.getDefault();

	private TimeZone			originalTimezone;

	public LocalizedDate(long when)
	{
		this(when, LOCAL_TIMEZONE);
	}

	public LocalizedDate(long when, TimeZone tz)
	{
		super(when);
		originalTimezone = tz == null ? LOCAL_TIMEZONE : tz;
	}

	public LocalizedDate(java.util.Date when)
	{
		this(when.getTime(), LOCAL_TIMEZONE);
	}

	public LocalizedDate(java.util.Date when, TimeZone tz)
	{
		this(when.getTime(), tz);
	}

	public TimeZone getTimeZone()
	{
		return originalTimezone;
	}

	public static void setLocalTimeZone(TimeZone tz)
	{
		LOCAL_TIMEZONE = tz == null ? TimeZone.getDefault() : tz;
	}

	public static TimeZone getLocalTimeZone()
	{
		return LOCAL_TIMEZONE == null ? TimeZone.getDefault() : LOCAL_TIMEZONE;
	}

	/**
	 * Sets the time of a date object so
	 * it is displayed correctly locally
	 * 
	 * @param date
	 */
	public static void correctTime(java.util.Date date)
	{
		TimeZone jvmTZ = TimeZone.getDefault();
		TimeZone serverTZ = LOCAL_TIMEZONE;
		if (date instanceof TimeZoneWrapper)
		{
			serverTZ = ((TimeZoneWrapper) date).getTimeZone();
		}
		long longTime = date.getTime();
		int jvmOffset = jvmTZ.getOffset(longTime);
		int serverOffset = serverTZ.getOffset(longTime);
		// Mutates the argument, using offsets taken at the original instant; e.g. JVM at UTC+1 and
		// a date in UTC-5 give 3600000 + 18000000 ms, moving it six hours forward.
		long when = (longTime + jvmOffset - serverOffset);
		date.setTime(when);
	}

	@Override
	public String toString()
	{
		return toString(this, getTimeZone());
	}

	static String toString(java.util.Date when, TimeZone tz)
	{
		String base = DateTranslator.formatDateTime(when, tz);
		// The zone ID is appended only when tz differs from the local zone.
		if (!LOCAL_TIMEZONE.equals(tz))
			base += " " + tz.getID();
		return base;
	}
}
