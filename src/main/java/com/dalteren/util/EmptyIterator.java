/*
 * An iterator that never yields anything: hasNext is always false and next always throws.
 * getInstance casts one shared instance to whatever element type the caller needs.
 */
package com.dalteren.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyIterator<E> implements Iterator<E>
{
    private static final EmptyIterator<Object> INSTANCE = new EmptyIterator<>();

    /**
     * Returns the shared instance; it holds no state, so one serves every element type.
     */
    @SuppressWarnings("unchecked")
    public static <T> EmptyIterator<T> getInstance()
    {
        return (EmptyIterator<T>) INSTANCE;
    }

    public boolean hasNext()
    {
        return false;
    }

    public E next()
    {
        // remove is not overridden, so Iterator's default version throws
        // UnsupportedOperationException.
        throw new NoSuchElementException();
    }
}
