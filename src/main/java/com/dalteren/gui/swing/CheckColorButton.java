/*
 * Adds a checkbox in front of the color button. The checkbox decides whether a color is reported
 * at all. A null color shows black but starts unchecked. The starting check state is kept so
 * selectedChanged can report a user edit.
 */
package com.dalteren.gui.swing;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CheckColorButton  extends ColorButton
{
    protected final JCheckBox checkbox;
    protected boolean originallySelected;


    public CheckColorButton(String labelStr, Color color)
    {
        super(labelStr, (color == null ? Color.black : color));
        checkbox = new JCheckBox("");
        checkbox.setOpaque(false);

        // Inserting at 1 and 2 puts the checkbox and a 2-pixel gap after the leading glue, before
        // the label and swatch.
        add(checkbox, 1);
        add(Box.createHorizontalStrut(2), 2);

        setSelected(color != null);
        setOriginallySelected(isSelected());
    }


    public void setOriginallySelected(boolean b)  {  originallySelected = b;  }

    public void setSelected(boolean b)  {  checkbox.setSelected(b);  }

    public boolean isSelected()  {  return checkbox.isSelected();  }

    public boolean selectedChanged()  {  return (isSelected() != originallySelected);  }

    public JComponent getFrontComponent()  {  return checkbox;  }

    public Color getColor()
    {
        // The super constructor calls getColor before checkbox is assigned, so a null checkbox
        // falls through to the swatch color.
        return (checkbox != null && !checkbox.isSelected()) ? null : super.getColor();
    }
}
