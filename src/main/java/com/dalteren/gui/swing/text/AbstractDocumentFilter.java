package com.dalteren.gui.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Abstract base class for DocumentFilters which validate the text that a
 * Java Swing document would contain after a change. This will most often be
 * used with a JTextField.
 *
 * <p>This class overrides remove(), insertString(Bypass) and replace (Bypass).
 * These methods check the resulting text using the isValid() method before
 * making the call to the superclass. An invalid change throws a
 * BadLocationException.</p>
 */
public abstract class AbstractDocumentFilter extends DocumentFilter
{
  /**
   * Each edit is checked against the whole text the document would hold after it, not against the
   * inserted fragment alone.
   */
  @Override
  public void replace(DocumentFilter.FilterBypass fb, int offset, int removedLen, String str, AttributeSet attrs)
  throws BadLocationException
  {
    if (str != null) {
      Document doc = fb.getDocument();
      int docLength = doc.getLength();
      // The buffer is sized to the final length: a 10-character document, a 3-character str and 2
      // removed characters give 11.
      StringBuilder preview = new StringBuilder(docLength + str.length() - removedLen);
      preview.append(doc.getText(0, docLength));
      // Applying the same edit to a copy lets isValid judge the resulting value before the real
      // document is touched.
      preview.replace(offset, offset + removedLen, str);

      if (!isValid(preview.toString())) {
        // Throwing before super.replace leaves the document unchanged; the exception reaches
        // whoever made the edit.
        throw new BadLocationException("Invalid input.", offset);
      }
    }

    super.replace(fb, offset, removedLen, str, attrs);
  }

  @Override
  public void insertString(DocumentFilter.FilterBypass fb, int offset, String str, AttributeSet attrs)
  throws BadLocationException
  {
    // Null or empty insertions go to the superclass without a call to isValid.
    if (str != null && str.length() > 0) {
      Document doc = fb.getDocument();
      int docLength = doc.getLength();
      StringBuilder preview = new StringBuilder(docLength + str.length());
      preview.append(doc.getText(0, docLength));
      preview.insert(offset, str);

      if (!isValid(preview.toString())) {
        throw new BadLocationException("Invalid insertion.", offset);
      }
    }

    super.insertString(fb, offset, str, attrs);
  }

  /**
   * Being final, remove cannot be overridden, so every deletion in a subclass goes through
   * isValid.
   */
  @Override
  public final void remove(DocumentFilter.FilterBypass fb, int offset, int length)
  throws BadLocationException
  {
    Document doc = fb.getDocument();
    int docLength = doc.getLength();
    StringBuilder preview = new StringBuilder(docLength);
    preview.append(doc.getText(0, docLength));
    preview.delete(offset, offset + length);

    if (!isValid(preview.toString())) {
      throw new BadLocationException("Invalid insertion.", offset);
    }

    super.remove(fb, offset, length);
  }

  /**
   * Determines if an inserted, replaced or removed string results in a valid
   * field value.
   *
   * @param   newString     The value of the field after the changes proposed.
   * @return  true is the resulting string is a valid field value.
   */
  protected abstract boolean isValid(String newString);
}
