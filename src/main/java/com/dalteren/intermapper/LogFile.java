/*
 * Holds one event log's settings: its name, rotation schedule, file expiration and syslog
 * forwarding. It also writes them out as a single logfile XML element. The full constructor takes
 * mostly string inputs: it parses the rotation spec through FileRotationPane and turns the
 * delete-after text into a day count. setRotations keeps the rotations array and the readable
 * rotationString in step, so rotation changes must go through it or setRotate. compareTo orders
 * instances of the same class by name.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.FileRotationPane;
import com.dalteren.util.StringComparator;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Encapsulates a log file.
 */

public class LogFile implements Comparable<LogFile> {

	/**
	 * Index order follows the standard syslog severity numbers, emergency being 0 and debug 7.
	 */
	public static final String[] SYSLOG_SEVERITIES = { "emergency", "alert", "critical", "error", "warning", "notice", "informational", "debug" };
	public static final String[] SYSLOG_FACILITIES = { "local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7" };
	/**
	 * Short weekday names in the default locale, with index 0 Sunday; setRotations indexes this
	 * array with RotationTime.day.
	 */
	public static final String[] DAYS_OF_WEEK;

	static {
		Calendar cal = Calendar.getInstance();
		DateFormat format = new SimpleDateFormat("EEE");
		// roll() wraps within the week, so the loop yields 7 names (max 7 - min 1 + 1) without
		// moving into the next week.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		DAYS_OF_WEEK = new String[cal.getMaximum(Calendar.DAY_OF_WEEK) - cal.getMinimum(Calendar.DAY_OF_WEEK) + 1];
		for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
			DAYS_OF_WEEK[i] = format.format(cal.getTime());
			cal.roll(Calendar.DAY_OF_WEEK, true);
		}
	}

	/**
	 * Returned by getDescription whenever no description has been set.
	 */
	private static final String DEFAULT_DESCRIPTION = GUIResources.getText("label", "This event log is a user-defined log file.  You can choose to divert events away from the default log file into this log file.");

	/**
	 * Null for logs built with the name-only constructor; toXML then writes an empty id, and emits
	 * nothing at all once such a log is deleted.
	 */
	private final Object ID;
	private final boolean special;
	private boolean delete;
	private String name;
	private boolean deleteFile;
	/**
	 * Day count; getExpiration reports it only while deleteFile is true.
	 */
	private int deleteAfter;
	private String description;
	private FileRotationPane.RotationTime[] rotations;
	/**
	 * Derived text, rebuilt by setRotations each time the rotations change.
	 */
	private String rotationString;
	private boolean useSyslog;
	private String syslogServer;
	private String syslogFacility;
	private String syslogSeverity;

	/**
	 * Used for new log files.
	 */

	public LogFile(String name) {
		// A new log has no ID and rotate "0". Its blank delete-after text becomes -1, and syslog
		// starts off with empty strings.
		this((Object)null, false, false, name, "0", false, "", false, "", "", "");
	}

	public LogFile(Object ID, boolean delete, boolean special, String name, String rotate, boolean deleteFile, String deleteAfter, boolean syslog, String slServer, String slFacility, String slSeverity) {
		this.ID = ID;
		this.special = special;
		this.delete = delete;
		setName(name);
		setRotate(rotate);
		int del;
		// Null, blank or non-numeric text gives -1, so "30" yields 30 and "abc" yields -1.
		if (deleteAfter == null || deleteAfter.trim().length() <= 0) {
			del = -1;
		} else {
			try {
				del = Integer.parseInt(deleteAfter);
			} catch (NumberFormatException n) {
				del = -1;
			}
		}
		// The two-argument setExpire keeps the caller's deleteFile flag even when del is -1,
		// unlike setExpire(int).
		setExpire(deleteFile, del);
		useSyslog = syslog;
		syslogServer = slServer;
		syslogFacility = slFacility;
		syslogSeverity = slSeverity;
	}

	/**
	 * Returns the log file's ID.
	 */

	public Object getID() {
		return ID;
	}

	/**
	 * Returns true if this is a special log file.
	 */

	public boolean isSpecial() {
		return special;
	}

	/**
	 * Returns true if the log file has been deleted.
	 */

	public boolean deleted() {
		return delete;
	}

	/**
	 * Marks the log file as deleted.
	 */

	public void delete() {
		// One-way: nothing in this class clears the flag again.
		if (!delete)
			delete = true;
	}

	/**
	 * Returns the name of this log file.
	 */

	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = n;
	}

	public String getRotateString() {
		return rotationString;
	}

	/**
	 * Delegates so that rotationString is rebuilt along with the array.
	 */
	public void setRotate(String rotate) {
		setRotations(FileRotationPane.parseRotations(rotate));
	}


	public FileRotationPane.RotationTime[] getRotations() {
		return rotations;
	}

	public void setRotations(FileRotationPane.RotationTime[] dates) {
		rotations = dates;
		// Null and zero-length arrays both count as no rotation and read "Never".
		int frequency = (dates == null) ? 0 : dates.length;
		if (frequency == 0 || dates == null)
			rotationString = GUIResources.getText("label", "Never");
		else {
			FileRotationPane.RotationTime rot = dates[0];
			String pattern;
			// A null first element yields an empty string rather than "Never".
			if (rot == null) {
				pattern = "";
			} else {
				// Only the first entry decides daily versus weekly for the whole schedule.
				boolean daily = (rot.day < 0);
				if (frequency == 1) {
					String day;
					if (daily) {
						pattern = GUIResources.getText("label", "Daily at {0}");
						day = "";
					} else {
						pattern = GUIResources.getText("label", "Weekly on {1} at {0}");
						day = DAYS_OF_WEEK[rot.day];
					}
					// MessageFormat renders the RotationTime through its toString; the day
					// argument is unused by the daily pattern.
					pattern = MessageFormat.format(pattern, rot, day);
				} else {
					StringBuilder str = new StringBuilder(50);
					if (frequency == 2) {
						if (daily)
							pattern = GUIResources.getText("label", "Twice Daily at {0}");
						else
							pattern = GUIResources.getText("label", "Twice Weekly: {0}");
					} else {
						if (daily)
							pattern = GUIResources.getText("label", "{1,number,integer}x Daily at {0}");
						else
							pattern = GUIResources.getText("label", "{1,number,integer}x Weekly: {0}");
					}
					// The loop stops at the first null element, yet the count shown still uses the
					// full array length. With weekly entries on day 1 and day 3, it builds "Mon
					// <time>,Wed <time>" for "Twice Weekly: {0}".
					for (int i = 0; i < frequency && dates[i] != null; i++) {
						rot = dates[i];
						if (!daily)
							str.append(DAYS_OF_WEEK[rot.day]).append(' ');
						str.append(rot).append(',');
					}
					// Drops the trailing comma; dates[0] is non-null here, so at least one entry
					// was appended.
					str.deleteCharAt(str.length() - 1);
					pattern = MessageFormat.format(pattern, new String(str), Integer.valueOf(frequency));
				}
			}
			rotationString = pattern;
		}
	}

	public int getExpiration() {
		return deleteFile ? deleteAfter : -1;
	}

	/**
	 * Convenience method to set the expiration and whether or not it is used
	 * based on an integer argument.  If the input is >= 0, then it is allowed
	 * with an expiration that many days.  Otherwise, deleting older log files
	 * is disabled.
	 */

	public void setExpire(int deleteAfter) {
		// Any negative value disables deletion and stores 0 days.
		deleteFile = (deleteAfter >= 0);
		this.deleteAfter = deleteFile ? deleteAfter : 0;
	}

	public void setExpire(boolean deleteFile, int deleteAfter) {
		this.deleteFile = deleteFile;
		this.deleteAfter = deleteAfter;
	}

	/**
	 * Returns a description of the log file, or a default.
	 */

	public String getDescription() {
		return (description != null) ? description : DEFAULT_DESCRIPTION;
	}

	public void setDescription(String d) {
		description = d;
	}


	public boolean useSyslog() {
		return useSyslog;
	}

	public void setUseSyslog(boolean b) {
		useSyslog = b;
	}

	public String getSyslogServer() {
		return syslogServer;
	}

	public void setSyslogServer(String n) {
		syslogServer = n;
	}

	public String getSyslogFacility() {
		return syslogFacility;
	}

	public void setSyslogFacility(String n) {
		syslogFacility = n;
	}

	public String getSyslogSeverity() {
		return syslogSeverity;
	}

	public void setSyslogSeverity(String n) {
		syslogSeverity = n;
	}


	@Override
	public int compareTo(LogFile other) {
		int compare;
		// Against any other runtime class this object always compares as smaller.
		if (other.getClass() == getClass())
			compare = StringComparator.INSTANCE.compare(getName(), other.getName());
		else
			compare = -1;
		return compare;
	}


	public String toXML() {
		// A log that was never stored and is already deleted has nothing to report.
		if (getID() == null && deleted())
			return "";

		StringBuilder xml = new StringBuilder(140);
		xml.append("<logfile id='");
		if (getID() != null)
			xml.append(getID());  // no escaping required here
		xml.append("' name='").append(CUtils.escapeXML(getName()));
		// Deleted entries carry only id, name and the delete flag.
		if (deleted()) {
			xml.append("' delete='true");
		} else {
			if (isSpecial())
				xml.append("' special='true");
			String rotate;
			FileRotationPane.RotationTime[] rotationArray = getRotations();
			if (rotationArray != null) {
				// Encoded as the count, then each entry as zero-padded hh:mm plus :day when
				// weekly, comma-separated. Example: 6:05 daily and 18:30 on day 2 give
				// "2,06:05,18:30:2".
				int frequency = rotationArray.length;
				StringBuilder rot = new StringBuilder(2 + frequency * 7);
				rot.append(frequency);
				if (frequency > 0) {
					rot.append(',');
					for (int i = 0; i < frequency; i++) {
						FileRotationPane.RotationTime rotation = rotationArray[i];
						int unit = rotation.hour;
						if (unit < 10)
							rot.append('0');
						rot.append(unit).append(':');  // no escaping required on any of these
						unit = rotation.minute;
						if (unit < 10)
							rot.append('0');
						rot.append(unit);
						if (!rotation.isDaily())
							rot.append(':').append(rotation.day);
						rot.append(',');
					}
					rot.deleteCharAt(rot.length() - 1);
				}
				rotate = new String(rot);
			} else {
				// A null array encodes as "0", the same as a zero-length array.
				rotate = "0";
			}
			xml.append("' rotate='").append(rotate);  // no escaping required
			if (deleteFile)
				xml.append("' deletefile='").append(deleteFile);  // boolean
			// This is written whenever the count is non-negative, independent of the deletefile
			// attribute.
			if (deleteAfter >= 0)
				xml.append("' deletefileafter='").append(deleteAfter);  // number
			xml.append("' usesyslog='").append(useSyslog());  // boolean
			String value = getSyslogServer();
			// Null syslog values are written as empty; only the server value goes through
			// escapeXML.
			if (value == null)
				value = "";
			xml.append("' syslogserver='").append(CUtils.escapeXML(value));
			value = getSyslogFacility();
			if (value == null)
				value = "";
			xml.append("' syslogfacility='").append(value);
			value = getSyslogSeverity();
			if (value == null)
				value = "";
			xml.append("' syslogseverity='").append(value);
		}
		xml.append("'/>");
		return new String(xml);
	}

	@Override
	public String toString() {
		return getName();
	}

}
