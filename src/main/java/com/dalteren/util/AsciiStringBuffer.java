/*
 * Wraps one StringBuilder so callers can chain appends, empty it with reset, reuse its grown
 * capacity, and take the contents as a String or a char array.
 */
package com.dalteren.util;

/**
 * A reusable character buffer for building short strings: appends chain, and reset() empties it
 * for the next string.
 */
public final class AsciiStringBuffer
{
    private final StringBuilder buffer;

    public AsciiStringBuffer(int capacity)
    {
        buffer = new StringBuilder(capacity);
    }

    public AsciiStringBuffer append(String str)
    {
        buffer.append(str);
        return this;
    }

    public AsciiStringBuffer append(char c)
    {
        buffer.append(c);
        return this;
    }

    public void reset()
    {
        // setLength(0) keeps the allocated capacity for the next string.
        buffer.setLength(0);
    }

    public int length()
    {
        return buffer.length();
    }

    public char[] toCharArray()
    {
        // Returns a new copy on each call, so changing it never changes the buffer.
        final char[] chars = new char[buffer.length()];
        buffer.getChars(0, chars.length, chars, 0);
        return chars;
    }

    @Override
    public String toString()
    {
        return buffer.toString();
    }
}
