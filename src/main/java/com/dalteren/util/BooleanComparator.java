package com.dalteren.util;

import java.util.Comparator;

/**
 * A {@link Comparator} for {@link Boolean} values or for String 
 * representations of boolean values.
 * 
 */
public class BooleanComparator implements Comparator<Object> {
  public static final BooleanComparator INSTANCE = new BooleanComparator();

  @Override
  public int compare(Object obj1, Object obj2) {
    if (obj1 != null) {
      // Boolean.valueOf(String) is true only for "true" in any case, so every other string counts
      // as false.
      boolean bool1 = Boolean.valueOf(obj1.toString());
      if (obj2 != null) {
        boolean bool2 = Boolean.valueOf(obj2.toString());
        if (bool1 == bool2)
          return 0;
        // the "larger" Boolean is "less", i.e. "true" before "false"
        else if (bool2)
          return 1;
      }
      // Reached when obj2 is null or when obj1 is true and obj2 is false; nulls sort after all
      // non-null values.
      return -1;
    } else if (obj2 != null)
      return 1;
    else
      return 0;
  }
}
