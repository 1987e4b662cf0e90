package com.dalteren.util;

/**
 * The value is a fraction, so 1.0F is 100% and 0.5F is 50%.
 */
public class Percent extends Number {

  /** The constant 1.0F wrapped in a <code>Percent</code> class. */
  public static final Percent ONE_HUNDRED = new Percent( 1F );

  /**
   * A constant holding the largest positive finite value of type
   * <code>float</code>, (2-2<sup>-23</sup>)&middot;2<sup>127</sup>.
   * It is equal to the hexadecimal floating-point literal
   * <code>0x1.fffffeP+127f</code> and also equal to
   * <code>Float.intBitsToFloat( 0x7f7fffff )</code>.
   */
  public static final float MAX_VALUE = Float.MAX_VALUE;

  /**
   * A constant holding the smallest positive nonzero value of type
   * <code>float</code>, 2<sup>-149</sup>. It is equal to
   * <code>Float.intBitsToFloat( 0x1 )</code>.
   */
  public final static float MIN_VALUE = Float.MIN_VALUE;

  private final float value;

  public Percent( Float f ) {
    value = f;
  }

  public Percent( float f ) {
    value = f;
  }

  public int intValue() {
    // The fraction is truncated, so 0.5F (50%) gives 0.
    return (int)value;
  }

  public long longValue() {
    return (long)value;
  }

  public float floatValue() {
    return value;
  }

  public double doubleValue() {
    return value;
  }

  /**
   * Returns a new float initialized to the value represented by the
   * specified <code>String</code>. A trailing <code>%</code> divides the
   * parsed value by 100.
   *
   * @param  s the string to be parsed.
   * @return the newly created float value.
   * @exception NumberFormatException  if the string does not contain a
   *               parsable float.
   */
  public static float parsePercent( String s )
          throws NumberFormatException {

    int end = s.length() - 1;
    // The '\0' sentinel lets an empty string reach the length test below and be rejected.
    char lastChar = ( end >= 0 ) ? s.charAt( end ) : '\0';

    // This rejects forms Float.parseFloat would take: a leading '+', a type suffix and exponent
    // notation.
    if ( s.length() == 0
            || s.charAt( 0 ) == '+'
            || lastChar == 'f'
            || lastChar == 'F'
            || lastChar == 'd'
            || lastChar == 'D'
            || s.indexOf( 'E', 1 ) > 0
            || s.indexOf( 'e', 1 ) > 0 )

      throw new NumberFormatException( s );


    boolean percent = ( lastChar == '%' );

    // The text before '%' is trimmed, so "50 %" parses like "50%".
    if ( percent )
      s = s.substring( 0, end ).trim();

    // ".5" becomes "0.5".
    if ( s.startsWith( "." ) )
      s = "0" + s;

    float p = Float.parseFloat( s );

    // "50%" gives 0.5F, while "0.5" without '%' stays 0.5F.
    if ( percent )
      p *= 0.01F;

    return p;
  }

  /**
   * Hashing by bit pattern matches equals, so NaN equals NaN while 0.0F and -0.0F differ.
   */
  public int hashCode() {
    return Float.floatToIntBits( floatValue() );
  }

  public boolean equals( Object o ) {

    if ( o instanceof Percent )
      return ( Float.floatToIntBits( ( (Number)o ).floatValue() ) // Percent case
               == Float.floatToIntBits( floatValue() ) );

    else
      return false;
  }

  public String toString() {

    // The value is scaled and floored, so 0.125F prints "12%" and -0.001F prints "-1%".
    String s = String.valueOf( (int)Math.floor( value * 100F ) );

    if ( s.endsWith( ".0" ) )
      s = s.substring( 0, s.length() - ".0".length() );

    return s + '%';
  }
}
