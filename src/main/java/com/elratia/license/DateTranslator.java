package com.elratia.license;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.MissingResourceException;
import java.util.TimeZone;

/**
 * Overview
 *
 * This class provides a collection of static methods that can be used to convert
 * date/time timestamps between various formats. In addition, these date/time timestamps can
 * be formatted in a specified format as configured using the class or can be parsed using
 * the specified format.
 *
 * Design
 *
 * All formatting state is shared by the whole class.
 * The utility supports three separate formats:
 *
 *      MDY
 *      DMY
 *      YMD
 *      
 * When a config manager is set, the formatter state is stored in it.
 *
 */
public abstract class DateTranslator {

  /**
   * A time format where the time of day is represented as the hour followed by
   * minutes. Example: 1300 for 1:00 p.m.
   */
  public static final int TIME_FORMAT_HHMM   = 0x00;
  /**
   * A time format where the time of day is represented as the hour followed by
   * minutes following by seconds. Example: 130015 for 1:00:15 p.m.
   */
  public static final int TIME_FORMAT_HHMMSS = 0x01;
  
  /**
   * These are upper bounds for parsePiece. The lower bound there is 0, and month and day raise
   * theirs to 1.
   */
  private static final int MAX_YEAR = 9999;
  private static final int MAX_MONTH = 12;
  private static final int MAX_DAY = 31;

  private static final String YEAR_LABEL  = "Year";
  private static final String MONTH_LABEL = "Month";
  private static final String DAY_LABEL   = "Day";
  
  /**
   * Property name used in storing the static configuration for this class
   */
  public static final String DATE_SEPARATOR   = "DateSeparator";
  /**
   * Property name used in storing the static configuration for this class
   */
  public static final String TIME_SEPARATOR   = "TimeSeparator";
  /**
   * Property name used in storing the static configuration for this class
   */
  public static final String DATE_FORMAT_INDEX        = "DateFormatIndex";


  /* PATTERN NOTES
   *
   * A date format is expressed as a three letter code (yes bad form) which specifies the
   * order in which year, month, day should be interpreted (specified). The legal values for the
   * date pattern are:
   *
   * MDY  - United States style, example: 1/20/2005
   * DMY  - Europe style example: 20/1/2005
   * YMD  - Japanese/Chinese style example: 2005/1/20
   */

  /**
   * March, 5, 1994 pattern. United States date pattern. This value
   * may be used by other methods to determine which integer value
   * has been used to internally represent the date/time pattern.
   */
  public static final int MDY = 0x00;

  /**
   * June, 5, 1994 pattern. Europe date pattern. This value may
   * be used by other methods to determine which integer value has
   * been used to internally represent the date/time pattern.
   */
  public static final int DMY = 0x01;

  /**
   * September, 28, 1960 pattern. Japanese/Chinese date pattern. This
   * value may be used by other methods to determine which integer
   * value has been the used to internally represent the date/time pattern.
   */
  public static final int YMD = 0x02;
  
  //Date formats.
  private static SimpleDateFormat dateFormatYY;
  private static SimpleDateFormat dateFormatYYYY;
  private static SimpleDateFormat dateFormatNoDay;
  private static SimpleDateFormat dateFormatNoYear;
  
  private static SimpleDateFormat timeFormatHHMM;
  private static SimpleDateFormat timeFormatHHMMSS;
  private static SimpleDateFormat timeFormatHHMMSSms;

  //The lock object to use when we need to modify the state of the formatters.
  private static Object changeLock;

  //The patter to use for formatting dates. Default is same as MDY.
  private static int datePattern;
  private static char dateSeparator;
  private static char timeSeparator;

  // Formatter used to format time zone. We will make a new formatter rather than reuse one of than one
  // of the other (re-used) formatters so its time zone is never swapped by other callers
  // (can't have the time zone changing before we format it). It is still used under the lock, since
  // SimpleDateFormat is not thread-safe. This one will show short form.
  private static final DateFormat TZ_FORMAT = new SimpleDateFormat("z");
  
  private static IApplicationConfigManager configManager;

  /**
   * Static initialization block.
   */
  static {

    // Try to get the date format/separator. If anything goes wrong, default to MDY with '/'.
    StringBuilder sb = new StringBuilder(20);

    // This fallback strips to "MDY" with a '/' separator.
    String tempPattern = "M/DY";

    try {
      SimpleDateFormat tempFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
      tempPattern = tempFormat.toPattern();
    }
    catch(MissingResourceException e) {
      // default to MDY with '/'
    }

    // Strip out the date separator and the pattern.
    for (int i=0; i<tempPattern.length(); i++) {
      // Letters are uppercased and runs of the same letter collapse to one. So "M/d/yy" gives
      // "MDY", "dd.MM.yy" gives "DMY" and "yyyy-MM-dd" gives "YMD".
      char c = tempPattern.charAt(i);
      if (Character.isLetterOrDigit(c)) {
        c = Character.toUpperCase(c);
        if (sb.length() == 0) {
          sb.append(c);
        }
        else {
          if (sb.charAt(sb.length() - 1) != c)  {
            sb.append(c);
          }
        }
      }
      else {
        // dateSeparator still holds its default char 0 here, so only the first separator found in
        // the pattern is kept.
        if (DateTranslator.dateSeparator == 0) {
          DateTranslator.dateSeparator = c;
        }
      }
    }

    // Still having trouble? Default to '/'
    if (DateTranslator.dateSeparator == 0) {
      DateTranslator.dateSeparator = '/';
    }

    tempPattern = sb.toString();

    // Any other result, such as a pattern with extra fields, leaves datePattern at its default 0,
    // which is MDY.
    if("MDY".equals(tempPattern)) {
      DateTranslator.datePattern = MDY;
    }
    else if("DMY".equals(tempPattern)) {
      DateTranslator.datePattern = DMY;
    }
    else if("YMD".equals(tempPattern)) {
      DateTranslator.datePattern = YMD;
    }

    // Set the time separator and format.
    try {
      SimpleDateFormat tempFormat  = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
      tempPattern = tempFormat.toPattern();
    }
    catch(MissingResourceException ex) {
      tempPattern = "";
    }
    
    DateTranslator.timeSeparator = ':';

    // The first non-letter, non-digit character of the short time pattern becomes the time
    // separator. ':' is kept when there is none, including when the pattern could not be loaded.
    for(int i=0; i<tempPattern.length(); i++) {
      char c = tempPattern.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        DateTranslator.timeSeparator = c;
        break;
      }
    }
    
    // The lock must exist before setFormatting runs, since that method synchronizes on it.
    DateTranslator.changeLock    = new Object();

    setFormatting(datePattern, dateSeparator, timeSeparator);
  }

  /**
   * Composes an 8-digit (or optionally, 9-digit century capable) packed date from the contents of the
   * input. The packed date is computed in the local timezone.
   *
   * @param date - The date object to pack.
   *
   * @return    - The packed date, as a String. The date will be local time and will never
   *              be less than 8 characters.
   */
  public static String packDate(Date date) {
    return packDate(date, null);
  }
  
  /**
   * Composes an 8-digit (or optionally, 9-digit century capable) packed date from the contents of the
   * input. The date is computed in the specified timezone. If the specified timezone is null, the local timezone will
   * be assumed. 
   *
   * @param date  - The date object to pack.
   * @param where - The timezone in which the calendar calculations will be done. If null, the local timezone will be assume.
   *  
   * @return      - The packed date, as a String. The date will be in the specified timezone and will never
   *                be less than 8 characters.
   */
  public static String packDate(Date date, TimeZone where) {
    StringBuilder sb = new StringBuilder(20);

    Calendar calendar = getCalendar(where);
    calendar.setTime(date);

    // Years are stored as an offset from 1900. 20 January 2005 gives 105 and packs as "1050120".
    // 31 December 1999 gives 99, which packs as "0991231" after the leading zero.
    int i = calendar.get(Calendar.YEAR) - 1900;

    if (i >= 100) {
      sb.append(i);
    }
    else {
      sb.append("0");
      sb.append(i);
    }

    i = calendar.get(Calendar.MONTH);
    i++;

    if (i < 10) {
      sb.append("0");
    }
    sb.append(i);

    i = calendar.get(Calendar.DATE);

    if (i < 10) {
      sb.append("0");
    }
    sb.append(i);

    return sb.toString();
  }
  
  /**
   * Private method to get/initialize a Calendar object that we'll use to perform our date calculations.
   * 
   * @param where - The timezone to use in our calendar calculations. If null, the default timezone will be assumed.
   * 
   * @return      - A Calendar object initialized to the supplied timezone or the default timezone if none is specified.
   */
  private static Calendar getCalendar(TimeZone where) {
    Calendar calendar = null;
    
    if (where != null) {
      calendar = Calendar.getInstance(where);
    }
    else {
      calendar = Calendar.getInstance();
    }
    
    return calendar;
  }
  

  /**
   * Converts the specified time to packed time format.
   *
   * @param time - The time object to pack.
   * @return     - The packed time. The time will be local time and will always be 4 characters.
   */
  public static String packTime(Date time) {
    return packTime(time, TIME_FORMAT_HHMM, null);
  }
  
  /**
   * Converts the specified time to packed time format.
   *
   * @param time  - The time object to pack.
   * @param where - The timezone in which the calendar calculations will be done. If null, the local timezone will be assume.
   * 
   * @return      - The packed time. The time will be local time and will always be 4 characters.
   */
  public static String packTime(Date time, TimeZone where) {
    return packTime(time, TIME_FORMAT_HHMM, where);
  }

  /**
   * Converts the specified time to the specified format for packed time.
   *
   * @param time - The time object to pack.
   * @param timeFormat - An integer representing the format the time should be packed into. The legal
   * values are TIME_FORMAT_HHMM (for hhmm) and TIME_FORMAT_HHMMSS (for hhmmss).
   *
   * @return     - The packed time. The time will be local time; the length will be 4 for TIME_FORMAT_HHMM
   * and 6 for TIME_FORMAT_HHMMSS.
   */
  public static String packTime(Date time, int timeFormat) {
    return packTime(time, timeFormat, null);
  }
  
  /**
   * Converts the specified time to the specified format for packed time.
   *
   * @param time      - The time object to pack.
   * @param timeFormat  - An integer representing the format the time should be packed into. The legal
   *                      values are TIME_FORMAT_HHMM (for hhmm) and TIME_FORMAT_HHMMSS (for hhmmss).
   * @param where     - The timezone in which the calendar calculations will be done. If null, the local timezone will be assume.
   * 
   * @return          - The packed time. The time will be local time; the length will be 4 for TIME_FORMAT_HHMM
   * and 6 for TIME_FORMAT_HHMMSS.
   */
  public static String packTime(Date time, int timeFormat, TimeZone where) {

    if ((timeFormat != TIME_FORMAT_HHMM) && (timeFormat != TIME_FORMAT_HHMMSS)) {
      throw(new IllegalArgumentException("Time Format is invalid."));
    }

    StringBuffer sb = new StringBuffer();
    Calendar calendar = getCalendar(where);
    calendar.setTime(time);

    //Hour
    int i = calendar.get(Calendar.HOUR_OF_DAY);
    // The hour is not zero-padded, so 09:05 packs as "905". unpackDate pads on the left and reads
    // it back as 09:05.
    sb.append(i);

    //Minute
    i = calendar.get(Calendar.MINUTE);
    if (i < 10) {
      sb.append("0");
    }
    sb.append(i);

    if (timeFormat == TIME_FORMAT_HHMMSS) {
      //Seconds
      i = calendar.get(Calendar.SECOND);
      if (i < 10) {
        sb.append("0");
      }
      sb.append(i);
    }

    return sb.toString();
  }

  /**
   * Converts the packed date/time timestamp to a Date for the
   * corresponding date and time.
   *
   * @return A <code>Date</code> object. A date type object, referred to
   * as the epoch date, is the date midnight January 1, 1970 represented by
   * an absolute day of 0 (zero). This form can be used throughout the Java
   * libraries.
   *
   * @param packedTimeStamp The 11 or 13 digit packed timestamp.
   */
  public static Date unpackDate(String packedTimeStamp) {

    // The first 7 characters are the packed date and the rest is the time. "10501201330" splits
    // into "1050120" and "1330".
    if(packedTimeStamp.length() == 11) {
      // Use hhmm format.
      String packedDate = packedTimeStamp.substring(0,7);
      String packedTime = packedTimeStamp.substring(7);
      return unpackDate(packedDate, packedTime, TIME_FORMAT_HHMM);
    }
    else if(packedTimeStamp.length() == 13) {
      // Use hhmmss format.
      String packedDate = packedTimeStamp.substring(0,7);
      String packedTime = packedTimeStamp.substring(7);
      return unpackDate(packedDate, packedTime, TIME_FORMAT_HHMMSS);
    }
    throw(new IllegalArgumentException("The packed timestamp " 
                                       + packedTimeStamp + " is not valid."));
  }

  /**
   * Converts the packed date and packed time to a Date for the
   * corresponding date and time, assuming a 4-digit packed time (hhmm).
   *
   * @return A <code>Date</code> object. A date type object, referred to
   * as the epoch date, is the date midnight January 1, 1970 represented by
   * an absolute day of 0 (zero). This form can be used throughout the Java
   * libraries.
   *
   * @param packedDate The 7 digit packed date.
   * @param packedTime The 4 digit packed time.
   */
  public static Date unpackDate(String packedDate, String packedTime) {
    return unpackDate(packedDate, packedTime, DateTranslator.TIME_FORMAT_HHMM);
  }

  /**
   * Converts the packed date and packed time to a Date for the
   * corresponding date and time, using the specified time format.
   *
   * @return A <code>Date</code> object. A date type object, referred to
   * as the epoch date, is the date midnight January 1, 1970 represented by
   * an absolute day of 0 (zero). This form can be used throughout the Java
   * libraries.
   *
   * @param packedDate The 7 digit packed date.
   * @param packedTime The 4 or 6 digit packed time.
   * @param timeFormat An integer representing the format of the packedTime.
   * The legal values are TIME_FORMAT_HHMM (if lentgh of packedTime is
   * 4) and TIME_FORMAT_HHMMSS (if length of packedTime is 6).
   */
  public static Date unpackDate(String packedDate, String packedTime,
                                        int timeFormat) {
    String localDate = packedDate;
    String localTime = packedTime;

    if((timeFormat != TIME_FORMAT_HHMM)
       && (timeFormat != TIME_FORMAT_HHMMSS)) {
      throw(new IllegalArgumentException("Time Format is invalid."));
    }

    // A null date is handled like the packed "0" below.
    if(localDate == null) {
      localDate = "0";
    }

    if(localTime == null) {
      localTime = "0";
    }

    /* Set Date */
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.clear();

    // Set a flag denoting whether we should correct for the
    // Y2K offset. Y2K correction should not occur if we are
    // trying to translate a date which has a packed representation
    // of "0".
    boolean doNotCorrectY2K = false;

    // A packed "0" means no date. It becomes 1900-01-01 with no century shift.
    if(localDate.equals("0")) {
      // Make sure we don't mess up unpacking.
      localDate = "0000101";
      doNotCorrectY2K = true;
    }

    // Add leading zeros to bring the date up to the
    // 7 character format if needed, so that Integer.parseInt()
    // below does not fail.

    if (localDate.length() < 7) {
      StringBuffer sb = new StringBuffer(localDate);

      // Left-padding keeps year, month and day at fixed offsets, so "50120" becomes "0050120".
      while (sb.length() < 7) {
        sb.insert(0, "0");
      }

      localDate = sb.toString();
    }
    // Extract and set year.
    int year = 1900 + Integer.parseInt(localDate.substring(0,3));

    // Years before 1980 move forward a century, so "079" and "179" both give 2079. Only the packed
    // "0" is exempt.
    if (year < 1980  && !doNotCorrectY2K) {
      // assume y2k
      year += 100;
    }
    calendar.set(Calendar.YEAR, year);

    // Extract and set month.
    int month = Integer.parseInt(localDate.substring(3,5));
    calendar.set(Calendar.MONTH, month - 1);

    // Extract and set day.
    int day = Integer.parseInt(localDate.substring(5,7));
    calendar.set(Calendar.DATE, day);

    // Set Time
    // Add zeros to make sure we have 6 characters
    if(localTime == null || localTime.length() == 0) {
      localTime = "000000";
    }

    // For hhmm, zero seconds are appended before the left padding. "930" becomes "93000" and then
    // "093000", read as 09:30:00. A null time, already "0", ends as "000000".
    if(timeFormat == TIME_FORMAT_HHMM) {
      // we must have incoming 4 digits looking like hhmm. We do not have
      // a seconds spot. Let's add two zeros:
      localTime += "00";
    }

    if(localTime.length() == 1) {
      localTime =  "00000" + localTime;
    }

    if(localTime.length() == 2) {
      localTime =   "0000" + localTime;
    }

    if(localTime.length() == 3) {
      localTime =    "000" + localTime;
    }

    if(localTime.length() == 4) {
      localTime =     "00" + localTime;
    }

    if(localTime.length() == 5) {
      localTime =      "0" + localTime;
    }

    int hour = Integer.parseInt(localTime.substring(0,2));
    calendar.set(Calendar.HOUR, hour);

    int minute = Integer.parseInt(localTime.substring(2,4));
    calendar.set(Calendar.MINUTE, minute);

    int second = Integer.parseInt(localTime.substring(4,6));
    calendar.set(Calendar.SECOND, second);

    // Now, instantiate a localized date object so that any corrections will occur, if
    // necessary.
    Date d = new LocalizedDate(calendar.getTime());
    LocalizedDate.correctTime(d);

    return(d);
  }

  /**
   * All formatting goes through the shared formatters. SimpleDateFormat instances are not
   * thread-safe, so each use holds changeLock, which also covers the temporary time zone swap. The
   * formatter's own zone is put back afterwards so callers without a zone see it unchanged.
   */
  private static String doFormat(DateFormat formatter, Date when, TimeZone where) {
    String result;
    
    synchronized(changeLock) {
      TimeZone oldTZ = null;
      
      // We're formatting in some timezone other than the default. We must change the default prior to formatting
      // and swap back in when we're done. 
      if (where != null) {
        oldTZ = formatter.getTimeZone();
        formatter.setTimeZone(where);
      }
      
      result = formatter.format(when);
      
      if (oldTZ != null) {
        // Set back to default to avoid exposing that default changed.
        formatter.setTimeZone(oldTZ);
      }
    }
    
    return result;
  }
  
  /**
   * Parses a time in the default time separator format
   * @param s The String time representation.
   * @return The Date object representing the time.
   */
  public static Date parseTime(String s) throws ParseException {
    return parseTime(s, null);
  }

  /**
   * Parses a time in the default time separator format, using the specified time zone
   * @param s The String time representation.
   * @param where The time zone to use for the translation
   * @return The Date object representing the time.
   */
  public static Date parseTime(String s, TimeZone where) throws ParseException {
  
    Date d;
    
    String timeString = s;
    // Trim the input string.
    if (timeString != null) {
      timeString = timeString.trim();
    }

    ValidationHelper.checkForNullAndBlank("Time", timeString);

    synchronized (changeLock) {
      // Separate the time into time pieces
      String separator = Character.toString(timeSeparator);
      if (timeSeparator == '.') {
        separator = "\\.";
      }
      String[] pieces = timeString.split(separator);

      // Missing minutes and seconds count as 0. Trailing empty pieces are dropped by split, so
      // "9::" yields one piece.
      int hour = parsePiece(pieces[0], "hour", 23);

      int minute = 0;
      if (pieces.length > 1) {
        minute = parsePiece(pieces[1], "minute", 59);
      }
      int second = 0;
      if (pieces.length > 2) {
        second = parsePiece(pieces[2], "second", 59);
      }

      // rebuild the time
      String timeToParse = Integer.toString(hour) + timeSeparator + minute + timeSeparator + second;

      TimeZone oldTZ = null;
      if (where != null) {
        oldTZ = timeFormatHHMMSS.getTimeZone();
        timeFormatHHMMSS.setTimeZone(where);
      }
    
      d = timeFormatHHMMSS.parse(timeToParse);

      if (oldTZ != null) {
        // Set back to default to avoid exposing that default changed.
        timeFormatHHMMSS.setTimeZone(oldTZ);
      }

    }

    return d;
  }

  /**
   * A null or empty piece counts as 0. Non-numbers and values outside 0..upperBound throw
   * ParseException with error offset 0.
   */
  private static int parsePiece(String s, String what, int upperBound) throws ParseException {
    if (s == null || s.length() == 0) {
      return 0;
    }
    
    int value = 0;
    
    try {
      value = Integer.parseInt(s);
    }
    catch (NumberFormatException ex) {
      throw new ParseException("Invalid value, " + what + " = " + s, 0);
    }
    
    if (value < 0 || value > upperBound) {
      throw new ParseException("Invalid value, " + what + " = " + s, 0);
    }   

    return value;
  }
  
  /**
   * Parses a date in the default formatting.
   * @param s The String date representation.
   * @return The Date object representing the date.
   */
  public static Date parseDate(String s) throws ParseException {
    return parseDate(s, null);
  }
  
  /**
   * Parses a date in the default formatting with a specified time zone.
   * @param s The String date representation.
   * @param where The time zone to use for the translation.
   * @return The Date object representing the date.
   */
  public static Date parseDate(String s, TimeZone where) throws ParseException {
    String dateString = s;
    Date d;
    
   // Trim the input string.
    if (dateString != null) {
      dateString = dateString.trim();
    }

    ValidationHelper.checkForNullAndBlank("Date", dateString);

    synchronized (changeLock) {
      // Separate the date into date pieces
      String separator = Character.toString(dateSeparator);
      if (dateSeparator == '.') {
        separator = "\\.";
      }
      String[] pieces = dateString.split(separator);

      // Pad to three pieces; missing pieces fall back to the defaults of the piece parsers.
      if (pieces.length < 3) {
        // The padded entries are null, so a missing month or day becomes 1 and a missing year
        // becomes 0.
        String[] array = new String[3];
        System.arraycopy(pieces, 0, array, 0, pieces.length);
        pieces = array;
      }

      StringBuffer sb = new StringBuffer();

      // Pieces after the third match no branch and are ignored.
      for (int i=0; i<pieces.length; i++) {
        String piece = pieces[i];

        // The rebuilt text always follows the current pattern and has a four-digit year. Under
        // MDY, "1/20/05" becomes "1/20/2005", which dateFormatYYYY then parses.
        switch(datePattern) {
          case MDY:
            if (i==0) {
              sb.append(parseMonth(piece));
              sb.append(dateSeparator);
            }
            else if (i==1) {
              sb.append(parseDay(piece));
              sb.append(dateSeparator);
            }
            else if (i==2) {
              sb.append(parseYear(piece));
            }
            break;
          case DMY:
            if (i==0) {
              sb.append(parseDay(piece));
              sb.append(dateSeparator);
            }
            else if (i==1) {
              sb.append(parseMonth(piece));
              sb.append(dateSeparator);
            }
            else if (i==2) {
              sb.append(parseYear(piece));
            }
            break;
          case YMD:
            if (i==0) {
              sb.append(parseYear(piece));
              sb.append(dateSeparator);
            }
            else if (i==1) {
              sb.append(parseMonth(piece));
              sb.append(dateSeparator);
            }
            else if (i==2) {
              sb.append(parseDay(piece));
            }
            break;
          default:
            throw new IllegalStateException("Unable to determine  the current date pattern.");
        } // switch
      } // for
      
      TimeZone oldTZ = null;
      if (where != null) {
        oldTZ = dateFormatYYYY.getTimeZone();
        dateFormatYYYY.setTimeZone(where);
      }
      
      d = dateFormatYYYY.parse(sb.toString());
      
      if (oldTZ != null) {
        // Set back to default to avoid exposing that default changed.
        dateFormatYYYY.setTimeZone(oldTZ);
      }
    }

    return d;
  }

  
  public static Date parseDateNoDay(String s) throws ParseException {
    return parseDateNoDay(s, null);
  }
  
  public static Date parseDateNoDay(String s, TimeZone where) throws ParseException {
    Date d = null;
    
    String dateString = s;
    
    // The lock is held across the rewrite and the nested parseDate call, which works because
    // monitors are reentrant. This keeps the pattern and separator used to insert the day the same
    // as the ones parseDate splits on.
    synchronized (changeLock) {
    
      // The date string holds two pieces, month/year or year/month. The first date separator
      // must be neither the first nor the last character.
      
      int index = dateString.indexOf(dateSeparator);
      
      if (index < 0) {
        throw new ParseException("Unable to find date separator " + dateSeparator + " in date " + dateString, 0);
      }
      
      if (index == 0 || index == dateString.length() - 1) {
        throw new ParseException("Invalid date format: " + dateString, 0);
      }
      
      switch (datePattern) {
      
        // Insert day 01 at the pattern's day position so parseDate() can be used.
        case MDY:
          String first = dateString.substring(0, index + 1);
          String last = dateString.substring(index + 1);
          
          dateString = first + "01" + dateSeparator + last;
          break;
          
        case DMY:
          dateString = "01" + dateSeparator + dateString;
          break;
          
        case YMD:
          dateString = dateString + dateSeparator + "01";
          break;
       } 
      
      d = parseDate(dateString, where);
    }
    
    return d;
  }
    

  private static int parseYear(String s) throws ParseException {
    // A missing year returns 0 and skips the two-digit mapping.
    if (s == null || s.length() == 0) {
      return 0;
    }
    
    int i = parsePiece(s, YEAR_LABEL, MAX_YEAR);

    // Two-digit years pivot at 70: 5 gives 2005, 69 gives 2069 and 70 gives 1970. Three- and
    // four-digit values are kept as given.
    if (i < 100) {
      // Two-digit years are taken as 1970-2069. So if the year is less than 70, we'll assume 2000-var
      // otherwise we'll assume 1900-var.
      if (i < 70) {
        i = 2000 + i;
      }
      else {
        i = 1900 + i;
      }
    }

    return i;
  }

  private static int parseMonth(String s) throws ParseException {
   if (s == null || s.length() == 0) {
      return 1;
    }
    
    int i = parsePiece(s, MONTH_LABEL, MAX_MONTH);
    
    // parsePiece accepts 0, so zero is rejected separately here.
    if (i < 1) {
      throw new ParseException("Invalid value, " + MONTH_LABEL + " = 0", 0);
    } 

    return i;
  }

  private static int parseDay(String s) throws ParseException {
     if (s == null || s.length() == 0) {
      return 1;
    }
    
    // The day is only bounded to 1..31 here. Whether it fits its month is left to the formatter's
    // parse.
    int i = parsePiece(s, DAY_LABEL, MAX_DAY);
    
    if (i < 1) {
      throw new ParseException("Invalid value, " + DAY_LABEL + " = 0", 0);
    }
    
    return i;
  }

  /**
   * Method used to format a date to a standard date representation.
   *
   * @param when - A Date object to be used to format a date.
   * @return A String - A date in a standardized form, using the
   * four digit representation of the year. For example
   * mm/dd/yyyy or dd.mm.yyyy (depending on the date format
   * pattern and separator).
   */
  public static String formatDate(Date when) {
    return formatDate(when, null);
  }
  
  /**
   * Method used to format a date to a standard date representation.
   *
   * @param when - A Date object to be used to format a date.
   * @param where - A TimeZone to be used to format the date.
   * 
   * @return A String - A date in a standardized form, using the
   * four digit representation of the year. For example
   * mm/dd/yyyy or dd.mm.yyyy (depending on the date format
   * pattern and separator).
   */
  public static String formatDate(Date when, TimeZone where) {
    return doFormat(dateFormatYYYY, when, where);
  }

  /**
   * Method used to format a date to a short date representation.
   *
   * @param when - A Date object to be used to format a date.
   *
   * @return A String - A date in a short form, example, mm/dd/yy or
   * dd.mm.yy (depending on the date format pattern and separator)
   * where mm is the month,
   *  dd is the day, and yy is the last two digits of the year.
   */
  public static String formatShortDate(Date when) {
    return formatShortDate(when, null);
  }

  /**
   * Method used to format a date to a short date representation.
   *
   * @param when - A Date object to be used to format a date.
   * @param where - A TimeZone to be used to format the date.
   *
   * @return A String - A date in a short form, example, mm/dd/yy or
   * dd.mm.yy (depending on the date format pattern and separator)
   * where mm is the month,
   *  dd is the day, and yy is the last two digits of the year.
   */
  public static String formatShortDate(Date when, TimeZone where) {
    return doFormat(dateFormatYY, when, where);
  }

  /**
   * Method used to format a date without a year in it.
   *
   * @param when - A java.util.Date object to be used to format a date.
   *
   * @return A String - A date without a year, example, 06/05 (depending
   * on the date format pattern).
   */
  public static String formatDateNoYear(Date when) {
    return formatDateNoYear(when, null);
  }

  /**
   * Method used to format a date without a year in it.
   *
   * @param when - A java.util.Date object to be used to format a date.
   * @param where - A TimeZone to be used to format the date.
   *
   * @return A String - A date without a year, example, 06/05 (depending
   * on the date format pattern).
   */
  public static String formatDateNoYear(Date when, TimeZone where) {
    return doFormat(dateFormatNoYear, when, where);
  }

  /**
   * Method used to format a date without a day in it.
   *
   * @param when - a java.util.Date object to be used to format a date.
   *
   * @return A String - A date without day, example, 05/2005 (depending
   * on the date format pattern).
   */
  public static String formatDateNoDay(Date when) {
    return formatDateNoDay(when,null);
  }

  /**
   * Method used to format a date without a day in it.
   *
   * @param when - a java.util.Date object to be used to format a date.
   * @param where - A TimeZone to be used to format the date.
   *
   * @return A String - A date without day, example, 05/2005 (depending
   * on the date format pattern).
   */
  public static String formatDateNoDay(Date when, TimeZone where) {
    return doFormat(dateFormatNoDay, when, where);
  }

  /**
   * Method used to format a time representation.
   *
   * @param when - A Date object to be used to format a time.
   *
   * @return A String - A time in a standardized form, example, 14:18:56.
   */
  public static String formatTime(Date when) {
    return formatTime(when, null);
  }

  /**
   * Method used to format a time representation.
   *
   * @param when - A Date object to be used to format a time.
   * @param where - A TimeZone to be used to format the time.
   *
   * @return A String - A time in a standardized form, example, 14:18:56.
   */
  public static String formatTime(Date when, TimeZone where) {
    return doFormat(timeFormatHHMMSS, when, where);
  }

  /**
   * Method used to format a time representation, using the short time format.
   *
   * @param when - A Date object to be used to format a time.
   *
   * @return A String - A time in a short form, example, 14:18.
   */
  public static String formatShortTime(Date when) {
    return formatShortTime(when, null);
  }

  /**
   * Method used to format a time representation, using the short time format.
   *
   * @param when - A Date object to be used to format a time.
   * @param where - A TimeZone to be used to format the time.
   *
   * @return A String - A time in a short form, example, 14:18.
   */
  public static String formatShortTime(Date when, TimeZone where) {
    return doFormat(timeFormatHHMM, when, where);
  }
  
  /**
   * Method used to format a date and time representation.
   *
   * @param when - A Date object to be used to format a date-time.
   *
   * @return A String - A date and time in a standardized form, example, 01/10/2000 10:35:00.
   */
  public static String formatDateTime(Date when) {
    return formatDateTime(when,null);
  }

  /**
   * Method used to format a date and time representation.
   *
   * @param when - A Date object to be used to format a date-time.
   * @param where - A TimeZone to be used to format the date time.
   *
   * @return A String - A date and time in a standardized form, example, 01/10/2000 10:35:00.
   */
  public static String formatDateTime(Date when, TimeZone where) {
    return formatDate(when, where) + " " + formatTime(when, where);
  }

  /**
   * Method used to format a date and time representation.
   *
   * @param when - A Date object to be used to format a date-time.
   *
   * @return A String - A date and time in a standardized form, example, 01/10/2000 10:35:00 EST.
   */
  public static String formatDateTimeWithTZ(Date when) {
    // The zone name comes from TZ_FORMAT in the default zone, formatted under the lock like the
    // shared formatters.
    return formatDateTime(when,null) + " " + doFormat(TZ_FORMAT, when, null);
  }
  
  /**
   * Method used to format a date and time representation.
   *
   * @param when - A Date object to be used to format a date-time.
   *
   * @return A String - A date and time in a standardized form, example, 01/10/2000 10:35:00.000.
   */
  public static String formatDateTimeWithMillis(Date when) {
    return formatDateTimeWithMillis(when, null);
  }
  
  /**
   * Method used to format a date and time representation.
   *
   * @param when - A Date object to be used to format a date-time.
   * @param where - A TimeZone to be used to format the date time.
   *
   * @return A String - A date and time in a standardized form, example, 01/10/2000 10:35:00.000.
   */
  public static String formatDateTimeWithMillis(Date when, TimeZone where) {
    return formatDate(when, where) + " " + doFormat(timeFormatHHMMSSms, when, where);
  }


  /**
   * Rebuilds every shared formatter from the pattern code (MDY, DMY or YMD) and the two
   * separators. It holds the lock so readers never see a mix of old and new formatters. Any other
   * pattern code throws IllegalArgumentException before any field changes. The settings are
   * written out only if a config manager is already set.
   */
  public static void setFormatting(int datePattern, char dateSeparator, char timeSeparator) {
    String dateFormat;

    synchronized(changeLock) {

      // Create the date format.

      switch(datePattern) {

        case MDY:
          dateFormat = "MDY";
          break;

        case DMY:
          dateFormat = "DMY";
          break;

        case YMD:
          dateFormat = "YMD";
          break;

        default:
          throw new IllegalArgumentException("Invald date pattern: " + datePattern);
      }


      // Adjust the formatters.

      DateTranslator.datePattern = datePattern;
      DateTranslator.dateSeparator = dateSeparator;
      DateTranslator.timeSeparator = timeSeparator;

      // Construct a month/year format based on "MDY", "DMY", or "YMD" and the date separator,
      // for example "MM/yyyy".
      String noDayFormat = dateFormat.replaceAll("D","");

      // The same widening is applied to the two letters left after removing D. "MDY" and "DMY"
      // both reduce to "MY" and end as "MM/yyyy". "YMD" reduces to "YM" and ends as "yyyy/MM".
      StringBuffer sb = new StringBuffer(noDayFormat);
      sb.insert(1,sb.charAt(0));
      // The separator goes into the pattern unquoted, so it must not be a letter, which would be
      // read as a pattern field.
      sb.insert(2,dateSeparator);
      sb.insert(4,sb.charAt(3));
      noDayFormat = sb.toString();

      noDayFormat = noDayFormat.replaceAll("Y","yy");
      dateFormatNoDay = new SimpleDateFormat(noDayFormat);

      String noYearFormat = dateFormat.replaceAll("Y","");

      // Without the year, "MDY" and "YMD" both give "MM/dd" and "DMY" gives "dd/MM".
      sb = new StringBuffer(noYearFormat);
      sb.insert(1,sb.charAt(0));
      sb.insert(2,dateSeparator);
      sb.insert(4,sb.charAt(3));
      noYearFormat = sb.toString();

      noYearFormat = noYearFormat.replaceAll("D","d");
      dateFormatNoYear = new SimpleDateFormat(noYearFormat);

      // Construct the full date format based on "MDY", "DMY", or "YMD" and the date separator,
      // for example "MM/dd/yy".

      sb = new StringBuffer(dateFormat);
      // Widens the three-letter code into a SimpleDateFormat pattern. For "MDY" with '/' the steps
      // give "MMDY", "MM/DY", "MM/DDY", then "MM/DD/Y" and "MM/DD/YY". For "YMD" they end in
      // "YY/MM/DD".
      sb.insert(1,sb.charAt(0));
      sb.insert(2,dateSeparator);
      sb.insert(4,sb.charAt(3));

      sb.insert(5,dateSeparator);
      sb.append(sb.charAt(6));

      dateFormat = sb.toString();
      // D and Y must be lowercased because in SimpleDateFormat uppercase D is day in year and
      // uppercase Y is week year. M stays uppercase as month, so "MM/DD/YY" becomes "MM/dd/yy".
      dateFormat = dateFormat.replaceAll("Y", "y");
      dateFormat = dateFormat.replaceAll("D", "d");

      dateFormatYY = new SimpleDateFormat(dateFormat);

      // Only the year run is widened, so "MM/dd/yy" becomes "MM/dd/yyyy" and "yy/MM/dd" becomes
      // "yyyy/MM/dd".
      dateFormat = dateFormat.replaceAll("yy","yyyy");
      dateFormatYYYY = new SimpleDateFormat(dateFormat);

      // With ':' these patterns are "HH:mm" and "HH:mm:ss", on a 24-hour clock.
      String timePattern = "HH" + timeSeparator + "mm";
      timeFormatHHMM   = new SimpleDateFormat(timePattern);

      timePattern = timePattern + timeSeparator + "ss";
      timeFormatHHMMSS   = new SimpleDateFormat(timePattern);

      // The millisecond part always uses '.', whatever the time separator, as in "14:18:56.123".
      timeFormatHHMMSSms = new SimpleDateFormat(timePattern + ".SSS");

      // Save the format and separators to the config manager.

      if(configManager != null) {
        // These keys hold the same strings as DATE_FORMAT_INDEX, DATE_SEPARATOR and
        // TIME_SEPARATOR, which setConfigManager reads back.
        configManager.setProperty("DateFormatIndex",Integer.toString(getDateFormat()));
        configManager.setProperty("DateSeparator", Character.toString(getDateSeparator()));
        configManager.setProperty("TimeSeparator", Character.toString(getTimeSeparator()));
      }
    }
  }

  public static int getDateFormat() {
    return datePattern;
  }

  public static char getTimeSeparator() {
    return timeSeparator;
  }

  public static char getDateSeparator() {
    return dateSeparator;
  }

  /**
   * Sets a config manager for this class in order to retrieve config values from it.
   * @param mgr
   */
  public static void setConfigManager(IApplicationConfigManager mgr) {

    if(mgr == configManager) {
      return; // Optimize for our own benefit
    }

    if(mgr == null) {
      configManager = null;
      return;
    }

    int newPattern = datePattern;
    char newDateSep = dateSeparator;
    char newTimeSep = timeSeparator;

    // OK, if there's a property in the config manager that specifies the
    // settings, then fetch it and update our formatting
    String prop = mgr.getProperty(DATE_FORMAT_INDEX);

    // A non-numeric index keeps the current pattern, and an empty or missing separator keeps the
    // current one. Only the first character of a separator value is used.
    if(prop != null) {

      try {
        newPattern = Integer.parseInt(prop);
      }
      catch (NumberFormatException e) {
        // Leave pattern unchanged on error
      }
    }

    prop = mgr.getProperty(DATE_SEPARATOR);

    if(prop != null && prop.length() > 0) {
      newDateSep = prop.charAt(0);
    }

    prop = mgr.getProperty(TIME_SEPARATOR);

    if(prop != null && prop.length() > 0) {
      newTimeSep = prop.charAt(0);
    }

    // Now that properties are set up (or not), set the formatting appropriately
    setFormatting(newPattern, newDateSep, newTimeSep);

    // configManager is assigned only after setFormatting, so that call writes the values to the
    // previously set manager, if any, not to mgr. An unknown DateFormatIndex makes setFormatting
    // throw, and mgr is then not stored.
    configManager = mgr;
  }


  /**
   * Format a number of milliseconds (a 'duration') to a String representation
   * of elapsed time (days, hours, minutes, seconds).  This method always displays
   * minutes and seconds, and conditionally may display hours if the elapsed time was >= 1 hour,
   * or may display days if the elapsed time >= 1440 minutes.  For example, a time of
   * 1560000 would be displayed as 26:00, and a time of 11160000 would be
   * displayed as 03:06:00; a time of 89760000 would be displayed as 1 day 00:56:00,
   * and a time of 115560000 would be displayed as 1 day 08:06:00.
   * @param howLong A number of milliseconds, the duration to convert
   * to elapsed time int the format expressed above.
   * @return A string representing the duration in the format expressed above.
   */
  public static String formatElapsedTime(long howLong) {

    // Break down the periods into seconds, mins, hours, days...
    boolean negative = howLong < 0;
    
    // Worked example for 89760000 ms: 89760 s, 1496 min, 24 h and 1 day. The remainders are 0 s,
    // 56 min and 0 h, printed as "1 day 00:56:00".
    long howLongSeconds = Math.abs(howLong) / 1000;
    long howLongMinutes = howLongSeconds / 60;
    long howLongHours = howLongMinutes / 60;
    long howLongDays = howLongHours / 24;

    // Use the modulo function to calculate the pieces that go on the right side of the clock.
    int seconds = (int) (howLongSeconds % 60);
    int minutes = (int) (howLongMinutes % 60);
    int hours   = (int) (howLongHours % 24);
    int days    = (int) howLongDays;

    StringBuffer sb = new StringBuffer();

    // The lock only keeps timeSeparator steady while the text is built.
    synchronized(changeLock) {

      // A negative duration is formatted from its absolute value with a leading "- ".
      if (negative) {
        sb.append("- ");
      }
      
      if(days > 0) {
        sb.append(days);
  
        if(days == 1) {
          sb.append(" day ");
        }
        else {
          sb.append(" days ");
        }
      }
  
      // Hours are printed whenever there are days, even at zero, so the clock part after a day
      // count is always h:m:s.
      if(days > 0 || hours > 0) {
        if(hours < 10) {
          sb.append("0");
        }
  
        sb.append(hours);
        sb.append(timeSeparator);
      }
  
      // Minutes are always present
      if(minutes < 10) {
        sb.append("0");
      }
  
      sb.append(minutes);
      sb.append(timeSeparator);
  
      // Seconds are always present
      if(seconds < 10) {
        sb.append("0");
      }
  
      sb.append(seconds);
    }
    return sb.toString();
  }

  /**
   * Given a number of days, return the time in milliseconds that
   * lies that many days before now.
   * @param daysOld The days old value to translate into a long date.
   * @return Milliseconds since the epoch for daysOld days before now.
   */
  public static long getDaysOldAsMilliseconds(long daysOld) {

    // 24 * 60 * 60 * 1000 is 86400000 and fits in an int. Multiplying by the long daysOld is done
    // in long, so 365 days gives 31536000000 ms.
    long daysOldMillis = 24 * 60 * 60 * 1000 * daysOld;
    return System.currentTimeMillis() - daysOldMillis;
  }

  /**
   * Pads 0..9 to two digits, so 5 gives "05".
   */
  private static String getFullString(int val) {
    if (val >= 10) {
      return Integer.toString(val);
    }
    StringBuffer sb = new StringBuffer("0");
    sb.append(val);
    return sb.toString();
  }

  public static BigDecimal getBigDecimalFromDate(long timeIn) {

    BigDecimal bigD = null;
    // The calendar uses the default time zone, so the digits are local wall-clock time. 1 May 2012
    // 11:15:23 gives 20120501111523. The year is not padded, so only four-digit years produce the
    // fourteen-digit layout getDateFromBigDecimal reads.
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.clear();
    calendar.setTimeInMillis(timeIn);

    StringBuffer sb = new StringBuffer();

    // Build YYYYMMDDhhmmss.
    sb.append(calendar.get(Calendar.YEAR));
    sb.append(getFullString(calendar.get(Calendar.MONTH) + 1));
    sb.append(getFullString(calendar.get(Calendar.DAY_OF_MONTH)));
    sb.append(getFullString(calendar.get(Calendar.HOUR_OF_DAY)));
    sb.append(getFullString(calendar.get(Calendar.MINUTE)));
    sb.append(getFullString(calendar.get(Calendar.SECOND)));

    bigD = new BigDecimal(sb.toString());

    return bigD;
  }

  public static Date getDateFromBigDecimal(BigDecimal bcTime) {

    // We expect to get a BigDecimal mostly of the format YYYYMMDDhhMMss
    String YYYY = "1970";
    String MM = "01";
    String DD = "01";
    String hh = "00";
    String mm = "00";
    String ss = "00";

    // Null, zero and negative values keep the defaults, 1970-01-01 00:00:00 in the default zone.
    // Longer values fill fields from the left and leave the rest at their defaults, so 20121221
    // gives 21 December 2012 at midnight.
    if (bcTime != null && bcTime.longValue() > 0) {
      String v = bcTime.toPlainString();
      int len = v.length();

      if (len >= 4) {
        YYYY = v.substring(0, 4);
      }
      if (len >= 6) {
        MM = v.substring(4, 6);
      }
      if (len >= 8) {
        DD = v.substring(6, 8);
      }
      if (len >= 10) {
        hh = v.substring(8, 10);
      }
      if (len >= 12) {
        mm = v.substring(10, 12);
      }
      if (len >= 14) {
        ss = v.substring(12, 14);
      }
    }

    GregorianCalendar calendar = new GregorianCalendar();
    // clear() resets every field, so fields not set below keep their cleared values rather than
    // the current time.
    calendar.clear();

    int year = Integer.parseInt(YYYY);
    calendar.set(Calendar.YEAR, year);

    int month = Integer.parseInt(MM);
    calendar.set(Calendar.MONTH, month - 1);

    int day = Integer.parseInt(DD);
    calendar.set(Calendar.DATE, day);

    int hour = Integer.parseInt(hh);
    calendar.set(Calendar.HOUR, hour);

    int minute = Integer.parseInt(mm);
    calendar.set(Calendar.MINUTE, minute);

    int second = Integer.parseInt(ss);
    calendar.set(Calendar.SECOND, second);

    // Now, instantiate a localized date object so that any corrections will occur, if
    // necessary.
    Date d = new LocalizedDate(calendar.getTime());
    LocalizedDate.correctTime(d);

    return(d);
  }

  /**
   * Demonstration only. It prints each format for pattern codes 0, 1 and 2 (MDY, DMY, YMD) and
   * leaves the class set to YMD with '-' and ','.
   */
  public static void main(String[] args) throws Exception {
    DateTranslator.setFormatting(DateTranslator.DMY, '.', '.');

    Date d = null;
    if (args.length > 0) {
      // A command-line date is parsed in DMY order with '.' as the separator, as set just above.
      d = parseDate(args[0]);
    }
    else {
      d = new Date();
    }
    for (int i=0; i<3; i++) {
      DateTranslator.setFormatting(i, '-', ',');
      System.out.println(formatDate(d));
      System.out.println(formatShortDate(d));
      System.out.println(formatDateNoYear(d));
      System.out.println(formatDateNoDay(d));
      System.out.println(formatTime(d));
      System.out.println();
    }

    System.out.println("Testing getDaysOldAsMilliseconds()");

    for(int i = 365; i > 0; i--) {
      System.out.println("Days old number: " + i + " Date: " + new Date(DateTranslator.getDaysOldAsMilliseconds(i)));
    }

    // Test Big Decimal input.
    BigDecimal bcTime = new BigDecimal(20120501111523L);
    System.out.println("BigDecimal times...");
    System.out.println("Plain String: " + bcTime.toPlainString());
    System.out.println("Converted: " + getDateFromBigDecimal(bcTime));

    long time = System.currentTimeMillis();
    System.out.println("Now is: " + new Date(time));
    BigDecimal bigD = getBigDecimalFromDate(time);
    System.out.println("Big D: " + bigD);
    System.out.println("Resolved back: " + getDateFromBigDecimal(bigD));
    System.out.println("Should be Inception: " + getDateFromBigDecimal(null));
    System.out.println("When I was born: " + getDateFromBigDecimal(new BigDecimal(19620928081532L)));
    System.out.println("End of Myan calendar date only: " + DateTranslator.getDateFromBigDecimal(new BigDecimal(20121221L)));
  }
}
