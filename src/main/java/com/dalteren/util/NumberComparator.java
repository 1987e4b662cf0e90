/*
 * Orders numbers by their long values and puts nulls after every non-null number; fractions are
 * dropped first, so 1.2 and 1.9 compare equal.
 */
package com.dalteren.util;

import java.util.Comparator;

public class NumberComparator implements Comparator<Number> {

  public final static NumberComparator INSTANCE = new NumberComparator();

  public int compare( Number num1, Number num2 ) {

    if ( num1 == null ) {

      if ( num2 == null )
        return 0;

      else
        return 1;

    } else if ( num2 == null )
      return -1;

    long delta = num1.longValue() - num2.longValue();

    if ( delta > 0 )
      return 1;

    else if ( delta == 0 )
      return 0;

    else
      return -1;
  }
}
