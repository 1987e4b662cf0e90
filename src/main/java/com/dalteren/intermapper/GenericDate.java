package com.dalteren.intermapper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A subclass of <code>GregorianCalendar</code> with a 
 * few extensions.<p>
 *
 * @see GregorianCalendar
 */
public class GenericDate extends GregorianCalendar {

	// static constants
	private final static long kMillisPerDay = 24*3600*1000;



	/**
	 * Constructs an GenericDate using the current system time and the default
	 * <code>TimeZone</code>.
	 */
	public GenericDate() {
		super();
	}

	/**
	 * Sets the date of the GenericDate given year, month, day
	 * and the default <code>TimeZone</code>.<p>
	 * <em>month</em> is zero-based.
	 */
		public GenericDate(int year, int month, int date) {
			super(year, month, date);
		}



	/**
	 * Constructs an GenericDate using <em>millis</em> and the default
	 * <code>TimeZone</code>.
	 */
	public GenericDate(long millis) {
		// this() first sets the current time, and setTimeInMillis then replaces it, so the time
		// zone is the default one while the instant comes from millis.
		this();
		setTimeInMillis(millis);
	}

	/**
	 * Sets the <code>GenericDate</code> using <em>millis</em>.
	 */
	public void setTimeInMillis(long millis) {
		super.setTimeInMillis(millis);
	}

	/**
	 * Sets the <code>GenericDate</code> to the current system time
	 * in milliseconds.
	 */
	public void setCurrentTime() {
		time = System.currentTimeMillis();
	}

	/**
	 * Returns <code>true</code> if the <code>GenericDate</code> has valid date
	 * information, <code>false</code> otherwise.
	 */
	public boolean isValid() {
		// -1 in the raw time field is the marker written by setInvalid(); any other value counts
		// as valid.
		return time != -1;
	}

	/**
	 * Sets the <code>GenericDate</code> containing invalid date information.
	 */
	public void setInvalid() {
		time = -1;
	}

	/**
	 * Returns <code>true</code> if the difference between the time value of 
	 * this <code>GenericDate</code> and the current time is negative, 
	 * <code>false</code> otherwise.
	 */
	public boolean isPast() {
		long milThis = getTimeInMillis();
		long milCurrent = System.currentTimeMillis();
		// A time exactly equal to now is neither past nor future.
		return milThis < milCurrent;
	}

	/**
	 * Returns <code>true</code> if the difference between the time value of 
	 * this <code>GenericDate</code> and the current time is positive, 
	 * <code>false</code> otherwise.
	 */
	public boolean isFuture() {
		long milThis = getTimeInMillis();
		long milCurrent = System.currentTimeMillis();
		return milThis > milCurrent;
	}

	/**
	 * Gets the absolute difference in milliseconds between <em>dt</em> 
	 * and this <code>GenericDate</code>.
	 */
	public long differenceInMillis(GenericDate dt) {
		return differenceInMillis(dt.getTimeInMillis());
	}

	/**
	 * Gets the absolute difference in milliseconds between <em>otherTime</em> 
	 * and this <code>GenericDate</code>.
	 */
	public long differenceInMillis(long otherTime) {
		long deltaMS;
		
		long millis = getTimeInMillis();
		// The result is unsigned, so the argument order does not matter and equal times give 0.
		if(millis >= otherTime) {
			deltaMS = millis - otherTime;
		} else {
			deltaMS = otherTime - millis;
		}
		
		return deltaMS;
	}

	/**
	 * Gets the absolute difference in days between <em>date</em> 
	 * and this <code>GenericDate</code>.
	 */
	public int differenceInDays(GenericDate date) {
		long deltaMS = differenceInMillis(date);
		// Days are fixed spans of 86,400,000 ms and the division truncates. For example, 47 hours
		// apart gives 1, and a 23-hour calendar day across a daylight-saving change gives 0.
		return (int)(deltaMS/kMillisPerDay);
	}

	/**
	 * Gets this <code>GenericDate</code> time value.
	 */
	public long getTimeInMillis() {
		return super.getTimeInMillis();
	}

	/**
	 * Returns a new <code>GenericDate</code> set to the current time.
	 */
	static public GenericDate getCurrentTime() {
		return new GenericDate();
	}

	/**
	 * Compares this <code>GenericDate</code> to <em>cal</em>.
	 */
	public int compareTo(Calendar cal) {
		// Orders by instant alone, ignoring time zone and other calendar settings, and returns
		// only -1, 0 or 1.
		int result;
		long otherTime = cal.getTimeInMillis();
		long millis = getTimeInMillis();
		if(millis == otherTime) {
			result = 0;
		} else if(millis > otherTime) {
			result = 1;
		} else {
			result = -1;
		}
		return result;
	}

}
