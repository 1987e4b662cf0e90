/*
 * Adapts an Iterator to Enumeration by forwarding each call to it. The iterator is shared, so
 * advancing either one advances both.
 */
package com.dalteren.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over the elements an Iterator gives.
 */
public class IteratorEnumeration<E> implements Enumeration<E>
{
    private final Iterator<? extends E> iterator;

    public IteratorEnumeration(Iterator<? extends E> iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public E nextElement()
    {
        return iterator.next();
    }
}
