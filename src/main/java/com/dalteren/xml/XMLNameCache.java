package com.dalteren.xml;

/**
 * Provides constant time lookup of XMLName objects.
 * <p>Is not capable of keeping track of which key was last
 * put into the cache.
 */
public final class XMLNameCache {

    private static final boolean DEBUG = false;

    /**
     * 547 buckets. Names that collide are chained through XMLName.next.
     */
    private final XMLName[] data = new XMLName[547];
    private Number[] stats;
    private XMLString[] strings;
    private static XMLNameCache instance;

    private XMLNameCache() {
        stats = new Number[0];
        strings = new XMLString[0];
    }

    public final XMLName get(char[] buf) {
        return get(buf, 0, buf.length);
    }

    /**
     * @param buf characters for the key.
     * @param offset index of first char in <code>buf</code> to use.
     * @param len number of characters to use from <code>buf</code>.
     * @return XMLName from cache
     */
    public final XMLName get(char[] buf, int offset, int len) {
        XMLName cached;
        int end, hash, i;
        /*
         * Very popular hashing method for characters and strings.
         */
        end = len + offset;
        for (hash = 0, i = offset; i < end; i++) {
            // This is the same formula as String.hashCode, so get(char[]) and get(String) hash the
            // same text to the same bucket. For "ab": 31 * 97 + 98 = 3105, and 3105 % 547 = 370.
            hash = 31 * hash + buf[i];
        }

        /*
         * Modulo n to keep num in range. (The index to "data"). Note that
         * the sign bit is cleared first!
         */
        hash = (hash & 0x7FFFFFFF) % data.length;

        cached = get(null, buf, offset, len, hash);
        // Statistics are gathered only when DEBUG is true.
        if (DEBUG) {
            incrementStats(cached);
        }
        return cached;
    }

    public final XMLName get(String str) {
        XMLName cached;
        int hash;
        hash = str.hashCode();
        hash = (hash & 0x7FFFFFFF) % data.length;
        cached = get(str, null, 0, 0, hash);
        if (DEBUG) {
            incrementStats(cached);
        }
        return cached;
    }

    public synchronized void printStats() {
        int total = 0;
        int numNames = 0;
        // Entries are indexed by uniqueID, so the listing stops at the first ID that was never
        // counted.
        for (int i = 0; i < strings.length; i++) {
            XMLString name = strings[i];
            if (name == null) {
                break;
            }
            System.out.print(name);
            System.out.print('\t');
            System.out.print('=');
            System.out.print('\t');
            Number count = stats[i];
            if (count != null) {
                System.out.println(count);
                total += count.intValue();
            } else {
                System.out.println(0);
            }
            numNames = i + 1;
        }
        System.out.println("--------------------------");
        System.out.print("Misses = ");
        System.out.print(numNames);
        System.out.print('\t');
        // The first lookup of each name counts as a miss, and every later lookup as a hit. With no
        // lookups recorded, the ratio is 0f / 0f, which prints NaN.
        System.out.println(((float)numNames) / ((float)total));
        System.out.print("Hits = ");
        System.out.println(total - numNames);
        System.out.print("Total = ");
        System.out.println(total);
    }

    /**
	 *
	 * @param str must be equal to what "hash" represents
	 * @param buf holds a string to create a String from, or it uses "str" instead
	 * @param offset offset into <code>buf</code>
	 * @param len length of <code>buf</code>
	 * @param hash integer corresponding to <code>buf</code> and/or <code>str</code>
	 */
    private final synchronized XMLName get(String str, char[] buf, int offset, int len, int hash) {
        // Synchronized, so the lookup and the insert on a miss are atomic. New names are pushed to
        // the front of their bucket chain.
        XMLName name = data[hash];
        if (buf != null) {
            for (; name != null; name = name.next) {
                if (name.isEqualTo(buf, offset, len)) {
                    return name;
                }
            }
            // A miss creates a new XMLName, which also registers a new global ID.
            name = new XMLName(buf, offset, len);
        } else {
            for (; name != null; name = name.next) {
                if (name.isEqualTo(str)) {
                    return name;
                }
            }
            name = new XMLName(str);
        }
        name.next = data[hash];
        data[hash] = name;
        return name;
    }

    private synchronized void incrementStats(XMLName name) {
        int num, index = name.uniqueID;
        int newLen;
        if (index >= stats.length) {
            // IDs above 547 double the size, so ID 600 gives 1200 slots. Otherwise the arrays get
            // 547 slots.
            if (index > data.length) {
                /* Too huge, lets double what we had. */
                newLen = index * 2;
            } else {
                newLen = data.length;
            }
            Number[] tmp = new Number[newLen];
            System.arraycopy(stats, 0, tmp, 0, stats.length);
            stats = tmp;

            XMLString[] tmp2 = new XMLString[newLen];
            System.arraycopy(strings, 0, tmp2, 0, strings.length);
            strings = tmp2;
        }
        Number count = stats[index];
        if (count != null) {
            num  = count.intValue();
        } else {
            num = 0;
        }
        stats[index] = ++num;
        strings[index] = name;
    }

    public final static synchronized XMLNameCache getCache() {
        // The cache is created lazily. getCache is synchronized, so only one instance is ever
        // created.
        if (instance == null) {
            instance = new XMLNameCache();
        }
        return instance;
    }

    /**
     * Expensive operation: O(n)
     * @param u ID of a {@link XMLName}.
     * @return String associated with corresponding XMLName. null otherwise.
     */
    private String idToString(int u) {
        String result = null;
        for (XMLName name : data) {
            if (name != null) {
                if (name.uniqueID != u) {
                    // The q != name check stops the walk if a chain leads back to its head.
                    for (XMLName q = name.next; q != null && q != name; q = q.next) {
                        if (q.uniqueID == u) {
                            result = q.toString();
                            break;
                        }
                    }
                } else {
                    result = name.toString();
                }
                if (result != null) {
                    break;
                }
            }
        }
        return  result;
    }

    public final static String getString(int u) {
        // Gives null for an ID that is not in this cache.
        return getCache().idToString(u);
    }
}
