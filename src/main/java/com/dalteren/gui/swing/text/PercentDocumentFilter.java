package com.dalteren.gui.swing.text;

import com.dalteren.util.Percent;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * DocumentFilter which verifies that an input string parses into a percent
 * value in between maximum and minimum values.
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
 * <li>Text entered at the start of the field has leading zeros removed, and a
 *   leading '.' gets a '0' in front of it.</li>
 * </ol>
 */
public class PercentDocumentFilter extends AbstractDocumentFilter
{
  protected float minimum;
  protected float maximum;

  /**
   * Constructs the filter and sets the maximum and minimum values.
   */
  public PercentDocumentFilter(float minimum, float maximum)
  {
    setMinimum(minimum);
    setMaximum(maximum);
  }

  public final void setMaximum(float maximum)
  {
    this.maximum = maximum;
  }

  public float getMaximum()
  {
    return maximum;
  }

  public final void setMinimum(float minimum)
  {
    this.minimum = minimum;
  }

  public float getMinimum()
  {
    return minimum;
  }

  @Override
  public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String str, AttributeSet attr)
  throws BadLocationException
  {
    //
    // At the start of the field, prefix a leading '.' with '0' and strip
    // leading zeros; text of only zeros is rejected with a beep.
    //

    if (str != null && str.length() > 0 && offset == 0) {
      // The rewrite applies only at offset 0, so ".5" becomes "0.5" there but is left as it is
      // anywhere else.
      if (str.charAt(0) == '.') {
        StringBuilder buf = new StringBuilder(str.length() + 2);
        str = new String(buf.append('0').append(str));
      }
      else if (str.charAt(0) == '0') {
        // This counts the leading zeros: "007" gives i = 2 and becomes "7". Because the '.' check
        // came first, "0.5" becomes ".5".
        int i = 0;
        for (; i < str.length() && str.charAt(i) == '0'; ++i) {
          ;
        }
        if (i >= str.length()) {
          Toolkit.getDefaultToolkit().beep();
          // A string of only zeros, a single "0" included, is dropped without calling super. In
          // that case the selected text is not replaced either.
          return;
        }
        str = str.substring(i);
      }
    }

    // This goes through AbstractDocumentFilter.replace, which validates the rewritten str with
    // isValid.
    super.replace(fb, offset, length, str, attr);
  }

  @Override
  public void insertString(DocumentFilter.FilterBypass fb, int offset, String str, AttributeSet attr)
  throws BadLocationException
  {
    //
    // At the start of the field, prefix a leading '.' with '0' and strip
    // leading zeros; text of only zeros is rejected with a beep.
    //

    if (str != null && str.length() > 0) {
      // The same offset-0 rules as in replace. "000" beeps and inserts nothing; "007" inserts "7".
      if (offset == 0) {
        if (str.charAt(0) == '.') {
          StringBuilder buf = new StringBuilder(str.length() + 2);
          str = new String(buf.append('0').append(str));
        }
        else if (str.charAt(0) == '0') {
          int i = 0;
          for (; i < str.length() && str.charAt(i) == '0'; ++i) {
            ;
          }
          if (i >= str.length()) {
            Toolkit.getDefaultToolkit().beep();
            return;
          }
          str = str.substring(i);
        }
      }
    }

    // This goes through AbstractDocumentFilter.insertString, so the rewritten text is still
    // validated.
    super.insertString(fb, offset, str, attr);
  }

  /**
   * Determines if the document and newString are valid for the filter.
   *
   * @param   newString     The value of the field after the changes proposed.
   * @return  true is the resulting string is a valid field value.
   */
  @Override
  protected boolean isValid(String newString)
  {
    // Empty text keeps -1; unparsable text becomes NaN, which always fails the range check.
    float newVal = -1.0f;
    // Empty text is not parsed, since it is accepted outright below.
    if (newString.length() > 0) {
      try {
        newVal = Percent.parsePercent(newString);
      }
      catch (NumberFormatException nfe) {
        newVal = Float.NaN;
      }
    }

    return (newString.length() == 0) || ("-".equals(newString) && getMinimum() < 0)
           || (newVal >= getMinimum() && newVal <= getMaximum());
  }
}
