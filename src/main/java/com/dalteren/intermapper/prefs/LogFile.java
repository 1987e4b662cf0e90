/*
 * Holds one event log's preference settings: its name, rotation schedule, expiry, and deleted and
 * special flags. It also writes them out as a single XML element. A rotation schedule arrives as a
 * count-prefixed, comma-separated string, which setRotate parses into RotationTime objects.
 * setRotations then builds a readable summary from them. toXML writes the rotations back in the
 * same count-prefixed form, adding a ":day" suffix to weekly entries.
 */
package com.dalteren.intermapper.prefs;

/**
 * An event log file entry in the preference list.
 */
public class LogFile implements Comparable {

	public static final String DEFAULT_DESCRIPTION =
		"This event log is a user-defined log file.  You can choose" +
		" to divert events away from the default log file into this" +
		" log file."; 

	private final Object ID;
	private final boolean special;

	private String name;
	private boolean delete;
	private String rotationString;
	private RotationTime[] rotations;
	private boolean deleteFile;
	private int deleteAfter;
	private String description;

	public LogFile(String name) {
		this(null, false, false, name, "0", false, "");
	}

	public LogFile(Object logID, boolean delete, boolean special,
		       String name, String rotate, boolean deleteFile,
		       String deleteAfter) {

		ID = logID;
		this.special = special;
		this.delete = delete;
		setName(name);
		setRotate(rotate);
		int days;
		// A null, blank or unparsable value becomes -1. For example, "7" gives 7 and "x" gives -1.
		if (deleteAfter == null || deleteAfter.trim().length() <= 0) {
			days = -1;
		}
		else {
			try {
				days = Integer.parseInt(deleteAfter);
			}
			catch (NumberFormatException e) {
				days = -1;
			}
		}					
		// The two-argument form stores both values unchecked, so deleteFile can be true while the
		// day count is -1.
		setExpire(deleteFile, days);
	}

	public Object getID() {
		return ID;
	}
	
	public boolean isSpecial() {
		return special;
	}
	
	public boolean deleted() {
		return delete;
	}

	public void delete() {
		if (!delete) {
			delete = true;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getRotateString() {
		return rotationString;
	}

	public void setRotate(String rotate) {
		RotationTime[] rotationTimes = null;
		int limit = 0;
		// The expected form is "count,entry,entry". For "2,8:30,20:00" the first comma is at 1, so
		// limit is 2 and parsing resumes at index 2. If there is no comma or the count is
		// unparsable, limit stays 0 and rotations become null.
		int index = rotate.indexOf(',',0);
		if (index >= 0) {
			try {
				// The post-increment takes the substring up to the comma, then moves index past
				// it.
				limit = Integer.parseInt(rotate.substring(0,index++));
			}
			catch (Throwable e) {
			}
		}
		if (limit > 0) {
			rotationTimes = new RotationTime[limit];
			int length = rotate.length();
			// The loop stops at the count or at the end of the string. Slots left unfilled stay
			// null.
			for (int i = 0; i < limit && index < length; i++) {
				// The last entry has no trailing comma, so a missing comma means the entry runs to
				// the end of the string.
				int nextIndex = rotate.indexOf(',',index);
				if (nextIndex < 0) {
					nextIndex = length;
				}
				rotationTimes[i] =
					new RotationTime(rotate.substring(index,
									nextIndex));
				index = nextIndex+1;
			}
		}
		setRotations(rotationTimes);
	}

	public RotationTime[] getRotations() {
		return rotations;
	}

	public void setRotations(RotationTime[] rotate) {
		rotations = rotate;
		// A null or empty array is summarized as "Never", which is what the single-name
		// constructor's "0" produces.
		int length = (rotate==null) ? 0 : rotate.length;
		if (length == 0) {
			rotationString = "Never";
		}
		else {
			StringBuffer buffer = new StringBuffer(50);
			RotationTime time = rotate[0];
			// If the first slot is null, the buffer stays empty and the summary is an empty
			// string.
			if (time != null) {
				// The first entry alone decides daily or weekly wording for the whole list. Its
				// day indexes DAYS_OF_WEEK.
				boolean daily = (time.day < 0);
				if (length == 1) {
					if (daily) {
						buffer.append("Daily ");
					}
					else {
						buffer.append("Weekly on ")
							.append(DAYS_OF_WEEK[time.day]).append(' ');
					}
					buffer.append("at ").append(time);
				}
				else {
					if (length == 2) {
						buffer.append("Twice ");
					}
					else {
						buffer.append(length).append("x ");
					}
					if (daily) {
						buffer.append("Daily at ");
					}
					else {
						buffer.append("Weekly: ");
					}
					// Entries are listed up to the first null slot. For example, two daily entries
					// "8:30" and "20:00" give "Twice Daily at 8:30,20:00".
					for (int i = 0; i < length && rotate[i] != null; i++) {
						time = rotate[i];
						if (!daily) {
							buffer.append(DAYS_OF_WEEK[time.day]).append(' ');
						}
						buffer.append(time)
							.append(',');
					}
					// Removes the comma left after the last entry.
					buffer.deleteCharAt(buffer.length()-1);
				}
			}
			rotationString = new String(buffer);
		}
	}

	public int getExpiration() {
		// Returns -1 whenever file deletion is off, whatever day count is stored.
		return (deleteFile ? deleteAfter : -1);
	}
	
	public void setExpire(int days) {
		// negative days means the file is never deleted
		deleteFile = (days >= 0); 
		// When deletion is off, the stored day count is reset to 0.
		deleteAfter = deleteFile ? days : 0;
	}
	
	public void setExpire(boolean deleteFile, int days) {
		this.deleteFile = deleteFile;
		this.deleteAfter = days;
	}

	public String getDescription() {
		return (description != null) ? description : DEFAULT_DESCRIPTION;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	/**
	 * Compares in a case-insensitive fashion.
	 */
	public int compareTo(Object o) {
		int value;
		// Objects of any other class, including subclasses, sort before this one. A null argument
		// throws NullPointerException.
		if (o.getClass() == getClass()) {
			value = getName().toLowerCase().compareTo(((LogFile)o)
								  .getName()
								  .toLowerCase());
		}
		else {
			value = -1;
		}
		return value;
	}

	/**
	 * Returns the preference entry in XML format.
	 */
	public String toXML() {
		// An unsaved entry that has been deleted produces no element at all.
		if (getID() == null && deleted()) {
			return "";
		}
		StringBuffer result = new StringBuffer(140);
		result.append("<logfile id='");
		// A null ID is written as an empty id attribute.
		if (getID() != null) {
			result.append(getID());
		}
		result.append("' name='").append(escapeAttribute(getName()));
		// A deleted entry carries only its id, name and delete flag.
		if (deleted()) {
			result.append("' delete='true");
		}
		else {
			if (isSpecial()) {
				result.append("' special='true");
			}
			String rotate;
			RotationTime[] rotationArray = getRotations();
			// Weekly entries store their text without the day, so the day is appended back. For
			// example, "9:00" with day 1 and "9:00" with day 3 give "2,9:00:1,9:00:3". A null
			// array is written as "0", which setRotate reads back as no rotations.
			if (rotationArray != null) {
				int length = rotationArray.length;
				StringBuffer buffer = new StringBuffer(2+length*7);
				buffer.append(length);
				if (length > 0) {
					buffer.append(',');
					for (int i = 0; i < length; i++) {
						buffer.append(rotationArray[i]);
						if (rotationArray[i] != null && !rotationArray[i].isDaily()) {
							buffer.append(':').append(rotationArray[i].day);
						}
						buffer.append(',');
					}
					buffer.deleteCharAt(buffer.length()-1);
				}
				rotate = new String(buffer);
			}
			else {
				rotate = "0";
			}
			if (rotate != null) {
				result.append("' rotate='").append(rotate);
			}
			if (deleteFile) {
				result.append("' deletefile='").append(deleteFile);
			}
			// This is written whenever the count is non-negative, even when deletefile is absent.
			if (deleteAfter >= 0) {
				result.append("' deletefileafter='")
					.append(deleteAfter);
			}
		}
		result.append("'/>");
		return new String(result);
	}

	/**
	 * Escapes characters that would break a quoted XML attribute value.
	 */
	private static String escapeAttribute(String value) {
		// Replaces ampersand, less-than and both quote characters with entity references, because
		// the value is written inside single quotes. A null value is returned unchanged.
		if (value == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			default:
				escaped.append(c);
				break;
			}
		}
		return new String(escaped);
	}

	public String toString() {
		return getName();
	}

	public static final String[] DAYS_OF_WEEK = {
		"Sun",
		"Mon",
		"Tue",
		"Wed",
		"Thu",
		"Fri",
		"Sat",
	};

	/**
	 * A single rotation time: hour, minute and day of week, where a negative day means daily.
	 * toString returns the time text without any day suffix.
	 */
	public static class RotationTime {

		public final int day;
		public final int hour;
		public final int minute;
		private String rotationString;

		public RotationTime(int day, int hour, int minute) {
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			// The text is built without zero-padding, so hour 8 and minute 5 give "8:5".
			rotationString = new StringBuffer().append(hour)
				.append(":").append(minute).toString();
		}

		/**
		 * Parses "H:M" or "H:M:D" text. Text with no colon gives 0:00 daily. Hour, minute and day
		 * are reduced modulo 24, 60 and 7, so an hour of "25" becomes 1.
		 */
		public RotationTime(String timeString) {
			rotationString = timeString;
			int end = timeString.length();
			int index = timeString.indexOf(':',0);
			int hour, min, day;
			day = -1;
			if (index >= 0) {
				try {
					hour = Integer.parseInt(timeString.substring(0,index));
					hour %= 24;
				}
				catch (NumberFormatException e) {
					hour = 0;
				}
				int start = index+1;
				int nextIndex = timeString.lastIndexOf(':',end);
				index = nextIndex;
				min = 0;
				// With only one colon, the last colon is the first one. In that case the minutes
				// run to the end of the string: "8:30" gives minute 30 and day -1. With a third
				// part, as in "20:15:3", the text keeps "20:15" and the day becomes 3.
				if (index < start) {
					rotationString = timeString;
					index = end;
				}
				else {
					rotationString = timeString.substring(0,index);
					try {
						day = Integer.parseInt(
									timeString.substring(index+1,end));
						day %= 7;
					}
					catch (NumberFormatException e) {
						day = -1;
					}
				}
				if (index >= 0) {
					try {
						min = Integer.parseInt(timeString.substring(start,index));
						min %= 60;
					}
					catch (NumberFormatException e) {
						min = 0;
					}
				}
			}
			else {
				hour = 0;
				min = 0;
			}
			this.hour = hour;
			this.minute = min;
			this.day = day;
		}

		public String toString() {
			return rotationString;
		}

		public boolean isDaily() {
			return (day < 0);
		}
	}
}
