package com.dalteren.gui.swing.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * DocumentFilter which restricts the length of Java Swing JTextComponents.
 * It overrides insertString and replace to check the length of the resulting
 * document.
 *
 * <p>This class has a maximum length which it checks to verify that the number
 * of characters in the document after a modification does not exceed the maximum.
 * Text which is too long is truncated to the remaining capacity with a beep, or
 * rejected if there is no usable capacity.</p>
 */
public class BoundedDocumentFilter extends DocumentFilter
{
  /**
   * With the no-argument constructor this stays 0, so non-empty text is rejected until
   * setMaxLength is called; only a lone "\n" gets through.
   */
  protected int maxLength;

  public BoundedDocumentFilter()
  {
    this(0);
  }

  public BoundedDocumentFilter(int maxLength)
  {
    setMaxLength(maxLength);
  }

  public final void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  /**
   * @param fb     DocumentFilter.FillterBypass to restrict
   * @param offset Offset where the replacement begins
   * @param length Number of characters to be replaced
   * @param value  String to insert at offset
   * @param attr   AttributeSet in use
   */
  @Override
  public void replace(FilterBypass fb, int offset, int length, String value, AttributeSet attr)
  throws BadLocationException
  {
    if (value != null) {
      // Compare length to be added to length removed.

      int len = value.length();

      // A trailing '\n' is not counted toward the length.
      if (len > 0 && value.charAt(len - 1) == '\n') {
        len -= 1;
      }

      // For example, maxLength 10, a document of 8 and "abcdef" replacing 2 characters gives 12,
      // over the limit. Capacity is then 10 - 8 + 2 = 4, so "abcd" is kept.
      if (maxLength < fb.getDocument().getLength() + len - length) {
        int capacity = maxLength - fb.getDocument().getLength();
        capacity += length;
        // With no room left, the edit is refused and the document is unchanged, including the text
        // that would have been removed.
        if (capacity <= 0 || capacity > len) {
          throw new BadLocationException("Text too long.", len);
        }
        // Leading characters are kept, so a trailing '\n' is dropped by the truncation.
        value = value.substring(0, capacity);
        Toolkit.getDefaultToolkit().beep();
      }
    }

    super.replace(fb, offset, length, value, attr);
  }

  /**
   * @param fb     DocumentFilter.FillterBypass to restrict
   * @param offset Offset where the replacement begins
   * @param value  String to insert at offset
   * @param attr   AttributeSet in use
   */
  @Override
  public void insertString(FilterBypass fb, int offset, String value, AttributeSet attr)
    throws BadLocationException
  {
    if (value != null && value.length() > 0) {
      int len = value.length();

      // A trailing '\n' is not counted toward the length.
      if (len > 0 && value.charAt(len - 1) == '\n') {
        len -= 1;
      }

      // For example, maxLength 5, a document of 3 and "abcd" give 7. Capacity is 2, so "ab" is
      // inserted with a beep.
      if (maxLength < fb.getDocument().getLength() + len) {
        int capacity = maxLength - fb.getDocument().getLength();
        if (capacity <= 0 || capacity > value.length()) {
          throw new BadLocationException("Text too long.", len);
        }
        value = value.substring(0, capacity);
        Toolkit.getDefaultToolkit().beep();
      }
    }

    super.insertString(fb, offset, value, attr);
  }
}
