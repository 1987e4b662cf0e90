/*
 * Base for actions tied to a JTable's columns. It tracks the table's current TableColumnModel
 * through a "columnModel" property listener registered via a weak delegate, and builds a menu
 * label for a column. Subclasses override setColumnModel to move their own listeners, and call
 * this version first so columnModel holds the new model.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public abstract class TableColumnAction
    extends
        AbstractAction
    implements
        PropertyChangeListener
{

    protected final JTable table;
    /**
     * The table is given this weak delegate instead of the action, so its listener list does not
     * keep the action reachable.
     */
    protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
    
    protected TableColumnModel columnModel;


    protected TableColumnAction(final String name, final JTable t)
    {
        super(name);
        
        table = t;
        
        table.addPropertyChangeListener("columnModel", propertyChangeDelegate);
        // Calls any subclass override during construction, before the subclass's own fields are
        // initialized.
        setColumnModel(table.getColumnModel());
    }


    public void setColumnModel(final TableColumnModel newModel)
    {
        final TableColumnModel oldModel = columnModel;
        
        if (newModel == null ? oldModel != null : newModel != oldModel)
        {
            columnModel = newModel;
        }
    }
    

    //------------------------------------------------------------------------
    // PropertyChangeListener Implementation
    
    @Override
    public void propertyChange(final PropertyChangeEvent e)
    {
        if ("columnModel".equalsIgnoreCase(e.getPropertyName()))
        {
            setColumnModel(table.getColumnModel());
        }
    }
    
    
    /**
     * Falls back in order: the trimmed header value, then the trimmed identifier (with "Status"
     * replaced by its localized text when one exists), then a numbered pattern.
     */
    protected final String getMenuItemLabel(final TableColumn column)
    {
        final Object hdrValue = column.getHeaderValue();
        String label = (hdrValue != null ? hdrValue.toString().trim() : null);
        if (label == null || label.length() == 0)
        {
            final Object columnID = column.getIdentifier();
            if (columnID != null)
            {
                label = columnID.toString().trim();
				if (label != null && label.equalsIgnoreCase("Status"))
				{
					final String label2;
					if ((label2 = GUIResources.getText("column", "Status")) != null && !label2.isEmpty())
					{
						label = label2;
					}
				}
            }
        }
        if (label == null || label.length() == 0)
        {
            final String pattern = GUIResources.getText("label", "Column {0,number,integer}");
            // The number is the column's view position plus one, so model column 4 shown third
            // gives "Column 3".
            label = MessageFormat.format(pattern, Integer.valueOf(table.convertColumnIndexToView(column.getModelIndex()) + 1));
        }
        return label;
    }

} // end of class TableColumnAction
