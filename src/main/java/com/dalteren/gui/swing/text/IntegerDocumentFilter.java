package com.dalteren.gui.swing.text;

/**
 * DocumentFilter which verifies that an input string parses into an integer
 * value in between maximum and minimum values. This will most often be used
 * with a JTextField.
 *
 * <p>This class overrides remove(), insertString(Bypass) and replace(Bypass).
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
public class IntegerDocumentFilter extends AbstractDocumentFilter
{
  protected int minimum;
  protected int maximum;

  /**
   * Constructs the filter and sets the maximum and minimum values.
   */
  public IntegerDocumentFilter(int minimum, int maximum)
  {
    setMinimum(minimum);
    setMaximum(maximum);
  }

  public final void setMaximum(int maximum)
  {
    this.maximum = maximum;
  }

  public int getMaximum()
  {
    return maximum;
  }

  public final void setMinimum(int minimum)
  {
    this.minimum = minimum;
  }

  public int getMinimum()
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
    // The default lies below the minimum, so text that fails to parse fails the range check.
    // Computing it in long keeps Integer.MIN_VALUE - 1 from wrapping around to a large positive
    // int.
    long newVal = getMinimum() - 1L;

    try {
      // parseLong accepts digits beyond the int range; the comparison with the int bounds then
      // rejects them. "" and "-" throw and keep the default.
      newVal = Long.parseLong(newString);
    }
    catch (NumberFormatException nfe) {
      // unparsable text keeps the out-of-range default
    }

    // Empty text lets the user clear the field. A lone "-" lets typing of a negative number begin,
    // but only when negatives are allowed.
    return (newString.length() == 0) || ("-".equals(newString) && getMinimum() < 0)
           || (newVal >= getMinimum() && newVal <= getMaximum());
  }
}
