/*
 * Renders Boolean table cells with a TristateCheckBox and builds plain check-box editors for them.
 * A single component is reconfigured on every getTableCellRendererComponent call with the table's
 * colors, a state derived from the value and a border, then returned for painting. The shared
 * INSTANCE therefore always carries the setup of the cell rendered last.
 */
package com.dalteren.gui.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Draws Boolean cells as centred check boxes. A renderer that allows the indeterminate state shows
 * a null value, such as a state that differs across several selected items, as indeterminate.
 */
public class GenericBooleanTableCellRenderer extends TristateCheckBox implements TableCellRenderer
{
    /**
     * Shared by the tables that show null as unchecked.
     */
    public static final TableCellRenderer INSTANCE = new GenericBooleanTableCellRenderer();

    /**
     * One pixel of empty space on each side of an unfocused cell.
     */
    private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

    public GenericBooleanTableCellRenderer()
    {
        this(false);
    }

    public GenericBooleanTableCellRenderer(boolean allowsIndeterminate)
    {
        super();
        setHorizontalAlignment(CENTER);
        // Check boxes do not paint their border by default, so without this call the focus border
        // set below would never show.
        setBorderPainted(true);
        setAllowsIndeterminate(allowsIndeterminate);
    }

    /**
     * A new editor for Boolean cells, a centred check box; each table gets its own.
     */
    public static TableCellEditor getEditor()
    {
        TristateCheckBox checkBox = new TristateCheckBox();
        checkBox.setHorizontalAlignment(CENTER);
        checkBox.setAllowsIndeterminate(false);
        // DefaultCellEditor over a check box returns its selection as a Boolean, and this box
        // never takes the indeterminate state.
        return new DefaultCellEditor(checkBox);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column)
    {
        if (isSelected)
        {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        }
        else
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }

        // Example: null shows INDETERMINATE only when that state is allowed; otherwise null and
        // Boolean.FALSE both show UNSELECTED, and only Boolean.TRUE shows SELECTED.
        if (value == null && getAllowsIndeterminate())
            setState(State.INDETERMINATE);
        else
            setState(Boolean.TRUE.equals(value) ? State.SELECTED : State.UNSELECTED);

        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : NO_FOCUS_BORDER);

        return this;
    }
}
