/*
 * Parses a received service advertisement that follows an SLP header. The body is three
 * length-prefixed UTF-8 strings in order (URL, scopes, attributes), then a one-byte authentication
 * block count. Each 2-byte big-endian length is checked against the buffer by checkRange before
 * its string is built. The offset then advances past the field so the next read starts in the
 * right place. A positive authentication count only logs a warning.
 */
package com.dalteren.slp;

import com.dalteren.CDebug;

import java.io.UnsupportedEncodingException;

/*
 * SAAdvert message received as a response to an SLP
 * multicast Service Request. It's sent out by Agents
 * in response to matching requests from User Agents looking
 * for a Service.
 */
public class SLPServiceAdvert extends SLPMessage {
	private final int url_len;
	private String url;

	private final int scopes_len;
	private String scopes;

	private final int attr_len;
	private String attr;

	/* Authentication Blocks are not parsed; only their count is read */
	private final byte auth_count;

	public SLPServiceAdvert(byte[] data) {
		this(new SLPHeader(data), data);
	}

	public SLPServiceAdvert(SLPHeader head, byte[] data) {
		header = head;
		// The body starts at the header table size returned by length(), not at any position taken
		// from the parsed header.
		int offset = header.length();

		/* URL */
		url_len = ((data[offset++] & 0x00FF) << 8) | (data[offset++] & 0x00FF);
		checkRange(data, offset, url_len);
		try {
			url = new String(data, offset, url_len, "UTF-8");
		} catch (UnsupportedEncodingException err) {
			CDebug.handleError("SLP", err);
			// After logging, the same bytes are decoded with the platform default charset instead.
			url = new String(data, offset, url_len);
		}
		offset += url_len;

		/* Scopes */
		scopes_len = ((data[offset++] & 0x00FF) << 8) | (data[offset++] & 0x00FF);
		checkRange(data, offset, scopes_len);
		try {
			scopes = new String(data, offset, scopes_len, "UTF-8");
		} catch (UnsupportedEncodingException err) {
			CDebug.handleError("SLP", err);
			scopes = new String(data, offset, scopes_len);
		}
		offset += scopes_len;

		/* Attributes */
		attr_len = ((data[offset++] & 0x00FF) << 8) | (data[offset++] & 0x00FF);
		checkRange(data, offset, attr_len);
		try {
			attr = new String(data, offset, attr_len, "UTF-8");
		} catch (UnsupportedEncodingException err) {
			CDebug.handleError("SLP", err);
			attr = new String(data, offset, attr_len);
		}
		offset += attr_len;
		auth_count = data[offset];
		/*
		 * Ignoring any Authentication Blocks
		 */
		if (auth_count > 0) {
			CDebug.warn("SLP", "Authentication Blocks ignored for ServiceAdvert!");
		}
	}

	/**
	 * Written as offset > data.length - len so that a large len cannot overflow offset + len; a
	 * 40-byte buffer with offset 20 and len 25 throws because 20 > 15.
	 */
	private static void checkRange(byte[] data, int offset, int len) {
		if (offset < 0 || len < 0 || offset > data.length - len) {
			throw new IndexOutOfBoundsException("SLP field length " + len
					+ " at offset " + offset + " exceeds packet size "
					+ data.length);
		}
	}

	/**
	 * auth_count is not included in the text.
	 */
	public String toString() {
		StringBuilder str = new StringBuilder("[header=").append(header);
		str.append(", url=").append(url);
		str.append(", scopes=[").append(scopes).append(']');
		str.append(", attributes=[").append(attr).append(']');
		str.append(" ]");
		return str.toString();
	}
}
