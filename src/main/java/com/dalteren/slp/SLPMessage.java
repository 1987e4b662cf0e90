package com.dalteren.slp;

import com.dalteren.CUtils;

/*
 * Base class represents an SLP Message
 */
public abstract class SLPMessage {
	protected SLPHeader header;

	public SLPHeader getHeader() {
		return header;
	}

	/*
	 * Reserved characters ( "(), \, !, <, =, >, ~, ;, *, +" ) and all control
	 * characters are escaped as '\' + 2 character hexadecimal value.
	 */
	private final static String RESERVED = "(),\\!<=>~;*+";

	/**
	 * Each reserved or control char becomes '\' plus two hex digits, so it grows by two chars; for
	 * example "a(b" becomes "a\28b". Because i ends on the inserted digits, they are not scanned
	 * again. s must not be null.
	 */
	public static StringBuilder escapeString(String s) {
		StringBuilder str = new StringBuilder(s.length() + 32).append(s);
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (RESERVED.indexOf(ch, 0) >= 0 || Character.isISOControl(ch)) {
				str.setCharAt(i++, '\\');
				str.insert(i++, CUtils.HEX[(ch >>> 4) & 0xF]);
				str.insert(i, CUtils.HEX[ch & 0xF]);
			}
		}
		return str;
	}

}
