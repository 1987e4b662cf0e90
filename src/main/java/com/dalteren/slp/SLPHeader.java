/*
 * Holds the fixed-size header of an SLP message in two forms: the parsed fields and the BYTES
 * table sent on the wire. The (type, len) constructor builds an outgoing header, writing type,
 * total length, version, flags and a sequential transaction ID into BYTES. The byte[] constructor
 * and setData parse a received header into the fields only and leave BYTES unchanged. Message
 * classes use length(), the table size, as the offset where their body starts.
 */
package com.dalteren.slp;

import com.dalteren.CDebug;

import java.io.UnsupportedEncodingException;

/*
 * Class representing the header portion of an SLP message
 */
public class SLPHeader {
	public static final byte ILP_PACKET = (byte) 0xFF; // All bits set
	public static final byte SrvRqst = 0x01;
	public static final byte SrvRply = 0x02;
	public static final byte SAAdvert = 0x0B;
	/**
	 * Shared by all instances; each outgoing header takes the current value and advances it.
	 */
	private static int msgID = 0; // sequential value assigned to each message
									// sent

	private byte version;
	private byte function;
	private int length; /* total length for the message */
	private byte flags;
	private byte reserved; /* used internally to mark ILP_PACKET messages */
	private int nextExtOffset; /* 3 bytes big-endian */
	private int XID; /* transaction ID assigned to some message types */
	private String language; /* two chars language tag -- eg "en" */

	private final byte[] BYTES = { 0x02, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00,
			0x00, 0x00, 0x00, 0x12, 0x34, 0x00, 0x02, 0x65, 0x6e };

	/*
	 * Constructors
	 */

	public SLPHeader() {
	}

	public SLPHeader(byte type, int len) {
		BYTES[1] = function = type;
		// length counts header plus body: a body of 10 bytes gives 26, stored big-endian in bytes
		// 2 to 4 as 0, 0, 26.
		length = len + BYTES.length;
		BYTES[2] = (byte) ((length >>> 16) & 0xFF);
		BYTES[3] = (byte) ((length >>> 8) & 0xFF);
		BYTES[4] = (byte) (length & 0xFF);

		BYTES[0] = version = 2; /* specifies SLPv2 */
		BYTES[5] = flags = 0x20; /* specifies multicast */
		language = "en";
		XID = msgID++;
		// Only the low 16 bits are sent, so a msgID of 65536 goes out as 0, 0 while the XID field
		// keeps 65536.
		BYTES[10] = (byte) ((XID >>> 8) & 0xFF); /* XID -- 2 bytes, big-endian */
		BYTES[11] = (byte) (XID & 0xFF);
	}

	public SLPHeader(byte[] buff) {
		setData(buff);
	}

	public int length() {
		return BYTES.length;
	}

	public byte[] getData() {
		return BYTES;
	}

	public int getLength() {
		return this.length;
	}

	public int getType() {
		return this.function;
	}

	public boolean isILPResponse() {
		return (this.reserved == ILP_PACKET);
	}

	public void setData(byte[] buff) {
		version = buff[0];
		function = buff[1];
		// Masking after each shift stops sign extension of bytes above 0x7F; bytes 0x00, 0x01,
		// 0x80 give 384 rather than a negative value.
		length = (((buff[2] << 16) & 0x00FF0000) | ((buff[3] << 8) & 0x0000FF00) | (buff[4] & 0x000000FF));
		flags = buff[5];
		reserved = buff[6];
		nextExtOffset = (((buff[7] << 16) & 0x00FF0000)
				| ((buff[8] << 8) & 0x0000FF00) | (buff[9] & 0x000000FF));
		XID = (((buff[10] << 8) & 0xFF00) | (buff[11] & 0x00FF));

		char len = (char) (((buff[12] << 8) & 0xFF00) | (buff[13] & 0x00FF));
		// Bytes 12 and 13 give the language tag length, and this check keeps the String read
		// inside buff.
		if (len > buff.length - 14) {
			throw new IndexOutOfBoundsException("SLP language tag length "
					+ (int) len + " exceeds packet size " + buff.length);
		}
		try {
			language = new String(buff, 14, len, "UTF-8");
		} catch (UnsupportedEncodingException err) {
			CDebug.handleError("SLP", err);
			language = new String(buff, 14, len);
		}
	}

	public String toString() {
		StringBuilder str = (new StringBuilder("[version=")).append(version);
		str.append(", function=").append(function);
		str.append(", length=").append(length);
		str.append(", reserved=").append(reserved);
		str.append(", 'Next Extension Offset'=").append(nextExtOffset);
		str.append(", XID=").append(XID);
		str.append(", language=").append(language);
		str.append(']');
		return str.toString();
	}

}
