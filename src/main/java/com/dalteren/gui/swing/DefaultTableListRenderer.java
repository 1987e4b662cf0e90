/*
 * Adds nothing to DefaultTableCellRenderer but one background setter; all painting comes from the
 * Swing base class.
 */
package com.dalteren.gui.swing;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The default cell renderer of JTableList and the base of the program's table cell renderers.
 */
public class DefaultTableListRenderer extends DefaultTableCellRenderer
{
    public DefaultTableListRenderer()
    {
        super();
    }

    /**
     * Sets the background that unselected cells are drawn with.
     */
    public void setMainBackrgoundColor(Color c)
    {
        // DefaultTableCellRenderer overrides setBackground to store the unselected background,
        // which is what makes this setter work.
        setBackground(c);
    }
}
