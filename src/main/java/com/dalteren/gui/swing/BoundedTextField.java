/*
 * A text field whose document is a BoundedPlainDocument. All constructors funnel into one that
 * sets the length limit after the superclass builds the field.
 */
package com.dalteren.gui.swing;

import javax.swing.text.Document;

/**
 * A text field that accepts a limited number of characters.  See BoundedPlainDocument.
 */
public class BoundedTextField extends CGenericTextField
{
  public BoundedTextField()
  {
    this (null, 0, 0);
  }
  
  public BoundedTextField (int columns, int maxLength)
  {
    this (null, columns, maxLength);
  }
  
  public BoundedTextField (String text, int maxLength)
  {
    this (text, 0, maxLength);
  }

  public BoundedTextField(int maxLength)
  {
    this (null, 0, maxLength);
  }

  public BoundedTextField(String text, int columns, int maxLength)
  {
    super (null, text, columns);
    // Passing text with a max length of 0 bounds the field to that text, so "abc" gives a limit of
    // 3.
    if (text != null && maxLength == 0)
    {
      maxLength = text.length();
    }
    setMaxLength (maxLength);
  }

  public void setMaxLength(int maxLength)
  {
    ((BoundedPlainDocument)getDocument()).setMaxLength(maxLength);
  }

  public int getMaxLength()
  {
    return ((BoundedPlainDocument)getDocument()).getMaxLength();
  }

  protected Document createDefaultModel()
  {
    return new BoundedPlainDocument();
  }
}
