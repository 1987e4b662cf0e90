package com.dalteren.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * This class should be used along-side the {@link XMLNameCache} class to provide
 * a lookup mechanism so that unique ID's can be associated with strings.
 * The ID's will be lazily assigned upon the arrival of strings
 * that have not been previously identified.
 */
public final class XMLName extends XMLString {

    /**
     * This is a global registry, and each ID is an index into it. Entries are never removed, so
     * every name stays reachable and IDs run from 0 to n - 1.
     */
    private static final List<XMLName> INSTANCES = new ArrayList<>(500);
    public final int uniqueID;
    public final String value;
    /**
     * Next name in the same hash bucket of {@link XMLNameCache}.
     */
    protected XMLName next;

    XMLName(char[] buf, int bufOffset, int len) {
        this(buf, bufOffset, len, null);
    }

    XMLName(String str) {
        this(str.toCharArray(), 0, str.length(), str);
    }

    private XMLName(char[] buf, int bufOffset, int len, String str) {
        super(new char[len == 0 ? str.length():len], 0, len == 0 ? str.length():len);
        synchronized (INSTANCES) {
            // Taking the lock gives each new name a distinct, consecutive ID, even when names are
            // built concurrently.
            uniqueID = INSTANCES.size();
            INSTANCES.add(this);
        }

        if (buf != null) {
            System.arraycopy(buf, bufOffset, array, 0, length);
            if (str == null) {
                str = new String(array, 0, length);
            }
        } else {
            str.getChars(0, length, array, 0);
        }
        value = str;
    }

    public boolean isEqualTo(char[] buf, int bufOffset, int len) {
        boolean matches = false;
        // Names match only if their lengths are equal. Chars are then compared exactly,
        // in line with the case-sensitive hash used by the cache.
        if (len == array.length) {
            matches = true;
            for (int i = bufOffset, j = 0; (j < len) && matches;j++) {
                char ch1 = array[j];
                char ch2 = buf[i];
                matches = (ch1 == ch2);
                i++;
            }
        }
        return matches;
    }

    public boolean isEqualTo(String str) {
        return value.equals(str);
    }

    public String toString() {
        return value;
    }

    public int getID() {
        return uniqueID;
    }

    public static XMLName getInstance(int uniqueID) {
        XMLName name;
        synchronized (INSTANCES) {
            // An out-of-range ID gives null rather than an exception.
            if ((uniqueID >= 0) && (uniqueID < INSTANCES.size())) {
                name = INSTANCES.get(uniqueID);
            } else {
                name = null;
            }
        }
        return name;
    }

}
