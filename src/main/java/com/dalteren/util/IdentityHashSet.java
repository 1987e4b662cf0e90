/*
 * Backs an AbstractSet with an IdentityHashMap, using each element as a key and Boolean.TRUE as
 * the value, so two equal but distinct objects are both kept.
 */
package com.dalteren.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set that compares its elements by identity (==) rather than equals.
 */
public class IdentityHashSet<E> extends AbstractSet<E>
{
    private final Map<E, Boolean> map = new IdentityHashMap<>();

    @Override
    public boolean add(E e)
    {
        // The value stored is never null, so a null return from put means the object was absent.
        // Adding the same object twice therefore returns false the second time.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o)
    {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o)
    {
        return map.containsKey(o);
    }

    @Override
    public void clear()
    {
        map.clear();
    }

    @Override
    public Iterator<E> iterator()
    {
        // The key-set iterator supports remove, which drops the element from the map.
        return map.keySet().iterator();
    }

    @Override
    public int size()
    {
        return map.size();
    }
}
