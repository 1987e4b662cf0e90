package com.dalteren.util;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A (synchronized) queue utility class.
 *
 * This class is intended for quick pushing and popping of objects
 * and objects are assumed to not be null w/ the exception that null
 * is returned when the queue is empty. This means null objects should
 * not be used if coded to know that null means empty.
 *
 */
public class SynchronizedQueue<T> {

    private final boolean debug;
    private final LinkedList<T> queue = new LinkedList<T>();

	/**
	 * Constructor.
	 */
    public SynchronizedQueue() {
        this(false);
    }

	/**
	 * Constructor.
	 */
	public SynchronizedQueue(boolean debug) {
		this.debug = debug;
	}

    /**
     * Synchronized. Pops an object off the top of the queue and removes it.
     * Will return null if this queue is empty.
     */
    public synchronized T pop() {
        // Null also means empty, so a null that was pushed cannot be told apart from an empty
        // queue.
        T obj = null;
        if (!queue.isEmpty()) {
            try {
                obj = queue.removeFirst();
            } catch (NoSuchElementException err) {
                if (debug) {
                    System.out.println("EMPTY QUEUE: " + queue.size() + "\t" + queue);
                }
            }
        }
        return obj;
    }

    /**
     * Synchronized. Pushes an object onto the end of the queue.
     */
    public synchronized void push(T newItem) {
        // FIFO order: push appends at the end and pop removes from the front.
        queue.addLast(newItem);
    }

    /**
     * Synchronized. Quick access.
     */
    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }
	
	/**
	 * Synchronized. Returns current size.
	 */
	public synchronized int size() {
		return queue.size();
	}
}
