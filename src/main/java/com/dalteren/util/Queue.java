/*
 * Declares push, pop, clear and isEmpty for elements of type E.
 */
package com.dalteren.util;

public interface Queue<E> {

  public void push( E value );

  public E pop();

  public void clear();

  public boolean isEmpty();

}
