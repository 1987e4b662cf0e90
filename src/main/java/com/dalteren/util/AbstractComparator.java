package com.dalteren.util;

import java.util.Comparator;

/**
 * An abstract base class for implementations of Comparator
 *
 */
public abstract class AbstractComparator<T> implements Comparator<T>
{
  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null.
   */
  public boolean equals(T obj1, T obj2)
  {
    if (obj1 != null)
      return obj2 != null && obj1.equals(obj2);
    else
      return obj2 == null;
  }
  
  /**
   * A convenience function to call StringComparator.
   */
  public static int compareStrings(String s1, String s2)
  {
    return StringComparator.INSTANCE.compare(s1, s2);
  }

}
