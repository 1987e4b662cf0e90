/*
 * Reads a byte range of a decoded dataset as a sequence of unsigned big-endian 8, 16 and 32-bit
 * values, with a cursor that advances over the range given to setData.
 */
package com.dalteren.kali;

/**
 * The decoded bytes of one &lt;data name="..."&gt; element of a reply (a chart dataset), read in
 * order as unsigned big-endian values of 8, 16 and 32 bits.
 */
public class BinaryData {

	private final String name;
	private byte[] bytes = new byte[0];
	private int pos;
	private int end;

	public BinaryData(String datasetName) {
		name = datasetName;
	}

	/** The dataset's name, from the element's name attribute. */
	public String getName() {
		return name;
	}

	public void setData(byte[] data, int offset, int length) {
		bytes = data;
		pos = offset;
		// end is exclusive. The getters do not check it, so callers test hasNext and must know how
		// many bytes each value takes.
		end = offset + length;
	}

	public boolean hasNext() {
		return pos < end;
	}

	public int getNextUnsignedByte() {
		return bytes[pos++] & 0xFF;
	}

	public int getNextUnsignedChar() {
		// High byte first: bytes 0x12 and 0x34 give 0x1234 (4660). Java evaluates the left call
		// first, which fixes the order.
		return (getNextUnsignedByte() << 8) | getNextUnsignedByte();
	}

	public long getNextUnsignedInt() {
		// Returned as a long so that values with the top bit set stay positive; 0xFF 0xFF 0xFF
		// 0xFF gives 4294967295.
		return ((long) getNextUnsignedChar() << 16) | getNextUnsignedChar();
	}
}
