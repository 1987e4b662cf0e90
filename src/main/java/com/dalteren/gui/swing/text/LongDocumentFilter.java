package com.dalteren.gui.swing.text;

/**
 * DocumentFilter which verifies that an input string parses into a long
 * value in between maximum and minimum values. This will most often be used
 * with a JTextField.
 *
 * <p>This class overrides remove(), insertString(Bypass) and replace (Bypass).
 * These methods check the newString using the isValid() method before
 * making the call to the superclass.</p>
 *
 * <p>The following rules apply:</p>
 *
 * <ol>
 * <li>Empty fields are valid so that a field's value can be removed.</li>
 * <li>A lone minus sign is valid only if the minimum is negative.</li>
 * </ol>
 */
public class LongDocumentFilter extends AbstractDocumentFilter
{
  protected long minimum;
  protected long maximum;

  /**
   * Constructs the filter and sets the maximum and minimum values.
   * @param minimum Filter's lowest valid value.
   * @param maximum Filter's highest valid value.
   */
  public LongDocumentFilter(long minimum, long maximum)
  {
    setMinimum(minimum);
    setMaximum(maximum);
  }

  public final void setMaximum(long maximum)
  {
    this.maximum = maximum;
  }

  public long getMaximum()
  {
    return maximum;
  }

  public final void setMinimum(long minimum)
  {
    this.minimum = minimum;
  }

  public long getMinimum()
  {
    return minimum;
  }

  /**
   * Determines if the resulting text parses to a value within the bounds.
   *
   * @param   newString     The value of the field after the changes proposed.
   * @return  true is the resulting string is a valid field value.
   */
  @Override
  protected boolean isValid(String newString)
  {
    // Null marks unparsable text. A minimum - 1 sentinel could not be used here, because
    // Long.MIN_VALUE - 1 wraps around to Long.MAX_VALUE.
    Long newVal = null;

    try {
      // "", "-" and digits beyond the long range all throw NumberFormatException and leave newVal
      // null.
      newVal = new Long(newString);
    }
    catch (NumberFormatException nfe) {
      // unparsable text leaves newVal null
    }

    // The null check must come first, because the comparisons unbox newVal.
    return (newString.length() == 0)
           || ("-".equals(newString) && getMinimum() < 0)
           || (newVal != null && newVal >= getMinimum() && newVal <= getMaximum());
  }
}
