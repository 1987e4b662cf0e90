/*
 * Adapts a ListModel into a one-column table model, in which each list element is both the row
 * object and the cell value. The model registers itself as a listener on the wrapped list and
 * turns the list's add, remove and change events into the matching table row events. Swapping
 * lists through setModel moves that listener from the old list to the new one. Row lookups,
 * lookups by column name and list copies all read through getValueAt or getRowObject.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;

import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 *
 * A class for easily adapting existing ListModels to
 * a TableModel.  This is especially useful for implementing
 * a sortable list using standard JList and JTable classes.
 */
public abstract class ListTableModel<E> extends AbstractTableModel implements ListDataListener {
    /**
     * Convenience constructor that attachs the watched list
     * at construction time.
     */
    public ListTableModel( ListModel<E> list ) {
        setModel( list );
    }

    public ListModel<E> getModel() {
        return model;
    }

    public void setModel( ListModel<E> list ) {
        // Identity check: setting the same list again does nothing, so the listener is not added
        // twice and no structure event is fired.
        if ( model != list ) {
            if ( null != model )
                model.removeListDataListener( this );

            model = list;

            if ( null != model )
                model.addListDataListener( this );

            // Fired even when the new list is null; views then see zero rows.
            fireTableStructureChanged();
        }
    }


    public int getRowCount() {
        return (model != null ? model.getSize() : 0 );
    }


    public int getColumnCount() {
        return 1;
    }
    
    /**
     * Returns -1 for a null argument or when nothing matches; otherwise returns the first equal
     * row, so for [a, b, a] a lookup of a gives 0.
     */
    public int getRowIndexOf( Object rowObject ) {
        if ( null == rowObject ) return -1;

        int index = -1;
        
        ListModel<E> listModel = getModel();
        if ( listModel instanceof DefaultListModel )
            index = ((DefaultListModel)listModel).indexOf( rowObject );
        else {
            // The index < 0 test ends the scan at the first match; each element is read through
            // getValueAt, which returns the element itself for column 0.
            for ( int i = 0 ; index < 0 && i < getRowCount() ; ++i )
                if ( rowObject.equals( getValueAt( i )))
                    index = i;
        }

        return index;
    }
    
    public E getRowObject( int rowIndex ) { return model.getElementAt( rowIndex ); }

    public Object getValueAt( int rowIndex, String columnName ) {
        Object value = null;

        // An out-of-range row or a null name gives null.
        if ( rowIndex >= 0 &&
             rowIndex < model.getSize() &&
             null != columnName ) {
            int colIndex = -1;
            int colCount = getColumnCount();
            // Names are compared ignoring case, and the first matching column wins.
            for ( int c = 0 ;
                  c < colCount && colIndex < 0;
                  ++c ) {
                String localColName = getColumnName( c );
                if ( null != localColName && columnName.equalsIgnoreCase( localColName ) )
                    colIndex = c;
            }
            if ( colIndex >= 0 )
                value = getValueAt( rowIndex, colIndex );
        }

        return value;
    }

    public Object getValueAt( int rowIndex ) {
        return getValueAt( rowIndex, 0 );
    }

    /**
     * Replaces the list's contents with the rows in order and returns the new size, or 0 for a
     * null list.
     */
    public int getContentAsList( List<E> list ) {
        if ( null != list ) {
            int rowCount = getRowCount();
            list.clear();
            for ( int i = 0 ; i < rowCount ; ++i ) {
                list.add( getRowObject( i ) );
            }
        }
        return ( null != list ? list.size() : 0 );
    }

    /**
     * The column index is ignored: every column yields the row's element.
     */
    public Object getValueAt( int rowIndex, int columnIndex ) {
        if ( model != null && rowIndex >= 0 && rowIndex < model.getSize() )
            return model.getElementAt( rowIndex );

        // Bad rows are logged rather than thrown, and the caller gets null.
        CDebug.error( "ListTableModel", "Cannot get value at " + rowIndex + ", " + columnIndex + ".  Model is " + model + (model != null ? "\n" + model.getSize() + " elements" : ""));

        return null;
    }

    /**
     * Delegates to the three-argument form, which AbstractTableModel leaves empty unless a
     * subclass overrides it.
     */
    public void setValueAt( Object aValue, int rowIndex ) {
        setValueAt( aValue, rowIndex, 0 );
    }

    public void fireTableRowUpdated( int row ) {
        // Out-of-range rows are logged, and exceptions thrown by table listeners are logged rather
        // than passed to the caller.
        if (row >= 0 && row < getRowCount())   { 
            try {
                super.fireTableRowsUpdated(row, row);
            }
            catch (Exception ex) { CDebug.debug(ListTableModel.class.getName(), ex.getMessage() + " - in fireTableRowUpdated(): row =" + row + ", total =" + getRowCount()); }
        }
        else
            CDebug.debug(ListTableModel.class.getName(), "Bad row index: " + row + ", total =" + getRowCount());
    }

    //functions from ListDataListener that we implement
    public void intervalAdded( ListDataEvent e ) {
        int index0 = e.getIndex0();
        int index1 = e.getIndex1();
        String msg = "intervalAdded(): index0= " + index0 + ", index1 =" + index1;
        try {
            // Negative or reversed intervals are logged instead of fired.
            if ((index0 < 0) || (index1 < 0) || (index1 < index0))
               CDebug.debug(ListTableModel.class.getName(), msg);
            else
               fireTableRowsInserted( index0, index1 );
        }
        catch (Exception ex) { CDebug.debug(ListTableModel.class.getName(), ex.getMessage()); }
    }

    public void intervalRemoved( ListDataEvent e ) {
        // Indices are forwarded unchecked.
        fireTableRowsDeleted( e.getIndex0(), e.getIndex1() );
    }

    public void contentsChanged( ListDataEvent e ) {
        int index0 = e.getIndex0();
        int index1 = e.getIndex1();
        boolean bDoNothing = false;

        // Both indices negative means nothing is updated.
        if (index0 < 0 && index1 < 0) bDoNothing = true;
        else {
           // A single negative index is clamped to 0, so index0 = -1 and index1 = 3 with 5 rows
           // fires an update for rows 0 to 3.
           if (index0 < 0) index0 = 0;
           if (index1 < 0) index1 = 0;
           int rowCount = getRowCount();
           // After clamping, an index at or past the row count, or a reversed range, fires
           // nothing; for example index1 = 5 with 5 rows.
           if (index0 < 0 || index0 >= rowCount || index1 < 0 || index1 >= rowCount || index0 > index1)
              bDoNothing = true;
           else {
              try { fireTableRowsUpdated( index0, index1 ); }
              catch (Exception ex) { if (ex != null) ex.printStackTrace(); }
           }
        }
    }

    /**
     * Set only through setModel so that listener registration stays paired with the current list.
     */
    protected ListModel<E> model;


}
