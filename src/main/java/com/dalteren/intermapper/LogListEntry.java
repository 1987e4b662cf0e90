package com.dalteren.intermapper;

/**
 * A list entry for a log file.
 */

public class LogListEntry extends DefaultListEntry {

	private int format = 0;
	private boolean special;

	public LogListEntry(Object id, String name) {
		super(id, name);
	}

	public LogListEntry(Object id, String name, int format) {
		this(id, name);
		setFormat(format);
	}


	/**
	 * Closes this log entry and calls the super's dispose() method,
	 * keeping the entry's name.
	 */

	@Override
	public void dispose() {
		setOpen(false);
		String n = name;
		super.dispose();
		name = n;
	}


	public void setFormat(int f) {
		format = f;
	}

	public int getFormat() {
		return format;
	}


	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean b) {
		special = b;
	}


	/**
	 * Adds the format code to the base entry's text.
	 */
	@Override
	public String paramString() {
		return super.toString() + " format: " + format;
	}

}
