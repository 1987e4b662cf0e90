package com.dalteren.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that automatically maintains a limited number of elements. When the limit is exceeded, the oldest
 * mapping is removed.
 *
 *
 */
public class LimitedSizeHashMap<K, V> extends LinkedHashMap<K, V>
{
    private int sizeLimit;

    public LimitedSizeHashMap(int sizeLimit)
    {
        super();
        setSizeLimit(sizeLimit);
    }

    public LimitedSizeHashMap(int startSize, int sizeLimit)
    {
        super(startSize);
        setSizeLimit(sizeLimit);
    }

    public void setSizeLimit(int limit)
    {
        // Lowering the limit does not trim the map now. Each later put removes at most one eldest
        // entry.
        this.sizeLimit = limit;
    }

    public int getSizeLimit()
    {
        return sizeLimit;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        // A limit of 0 or less means unbounded. The map keeps insertion order, so with limit 3,
        // putting a, b, c, d removes a.
        return sizeLimit > 0 && size() > sizeLimit;
    }
}
