/*
 * Refers to a run of characters inside a larger char array without copying it. charAt and toString
 * index from offset, while getChars, getOffset and getLength hand the raw pieces back.
 */
package com.dalteren.xml;

/**
 * A view of <code>length</code> characters of a char array, starting at <code>offset</code>.
 * The array is shared, not copied.
 */
public class XMLString {

    protected final char[] array;
    protected final int offset;
    protected final int length;

    public XMLString(char[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    public char charAt(int index) {
        // The index is relative to offset and should lie in 0 to length-1; only the array's own
        // bounds are checked.
        return array[offset + index];
    }

    public int getLength() {
        return length;
    }

    /**
     * Returns the whole backing array, not just the run, so read it with getOffset and getLength.
     */
    public char[] getChars() {
        return array;
    }

    public int getOffset() {
        return offset;
    }

    public String toString() {
        return new String(array, offset, length);
    }
}
