package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.intermapper.ListEntry;

import java.awt.MenuItem;
import java.beans.PropertyChangeEvent;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * <p>
 * A component for representing a set of log file menu items.
 * </p>
 * 
 */

public class LogMenu
    extends CGenericMenu
    implements ListDataListener
{
    /**
     * One stateless comparator is shared by all instances, so entries stay sorted by label.
     */
    private static final Comparator LOG_COMPARATOR = new LogMenuItemComparator();

    /**
     * The action given to every inserted menu item.
     */

    private Action logMenuAction;

    /**
     * The model currently represented by this menu.
     */

    private ListModel listModel;

    /**
     * <p>
     * Creates a new <code>LogMenu</code> component with the given title.
     * </p>
     */

    public LogMenu( String title , boolean tearOff )
    {
        super( title , tearOff );

        setComparator( LOG_COMPARATOR );
    }

    /**
     * <p>
     * Creates a new <code>LogMenu</code> with the given title.
     * </p>
     * 
     * @param title
     *            the menu's label
     */

    public LogMenu( String title )
    {
        this( title , true );
    }

    /**
     * <p>
     * Creates a new <code>LogMenu</code> labeled "Logs".
     * </p>
     */

    public LogMenu()
    {
        this( "Logs" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalteren.gui.CGenericMenu#removeNotify()
     */

    public void removeNotify()
    {
        super.removeNotify();
        // Later inserts get a null action until setAction is called again.
        logMenuAction = null;
    }

    /**
     * Sets the action given to menu items inserted afterwards.
     */

    public void setAction( Action action )
    {
        logMenuAction = action;
    }

    public void insert( String label , Object actionCommand )
    {
        // actionCommand is not used; the item gets whatever action is current when it is inserted.
        CGenericMenuItem item = new CGenericMenuItem( label , logMenuAction );

        insert( item );

        // If insert left the item without a parent, it is disposed so it holds no references.
        if (item.getParent() == null)
            ( (ActionMenuItem)item ).dispose();
    }

    /**
     * <p>
     * Sets the <code>ListModel</code> that provides the displayed list which this component represents.
     * </p>
     * <p>
     * This method simply adds a <code>ListDataListener</code> to the <code>ListModel</code> and queries the contents of the
     * model in order to insert all <code>ListEntry</code> elements into the menu.
     * </p>
     * 
     * @param model
     *            the <code>ListModel</code> that provides the displayed list
     */

    public void setModel( ListModel model )
    {
        // Existing items are disposed before the new model is read, so entries never mix between
        // models.
        disposeAll();

        if (listModel != null)
        {
            listModel.removeListDataListener( this );

            for (int i = 0 , size = listModel.getSize(); i < size; i++ )
                ( (ListEntry)listModel.getElementAt( i ) ).removePropertyChangeListener( "name" , this );
        }

        listModel = model;

        if (model != null)
        {
            model.addListDataListener( this );

            ListEntry entry;

            for (int i = 0 , size = model.getSize(); i < size; i++ )
            {
                // Every model element must be a ListEntry, or this cast throws ClassCastException.
                entry = (ListEntry)model.getElementAt( i );

                // Listening to "name" lets a rename relabel the matching item in propertyChange.
                entry.addPropertyChangeListener( "name" , this );

                insert( entry.getName() , entry.getID() );
            }
        }

        checkEnabled();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalteren.gui.CGenericMenu#removeBoundItem(com.dalteren.BoundPropertyChanges)
     */

    protected void removeBoundItem( BoundPropertyChanges item )
    {
        super.removeBoundItem( item );

        if (item instanceof ActionMenuItem)
            ( (ActionMenuItem)item ).setDisposeOnRemoval( false );
    }

    /**
     * <p>
     * Returns the first menu item with the given name.
     * </p>
     * 
     * @param name
     *            the menu items label
     * @return the first menu item with matching <code>name</code>
     */

    public MenuItem getItem( String name )
    {
        MenuItem item;

        for (int i = 0 , count = getItemCount(); i < count; i++ )
        {
            item = getItem( i );

            // name must be non-null. With duplicate labels only the first match is ever found.
            if (name.equals( item.getLabel() ))
                return item;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */

    public void propertyChange( PropertyChangeEvent event )
    {
        // Items that raise "enabled" are shown or hidden by inserting or removing them.
        if (event.getPropertyName().equals( "enabled" ))
        {
            if (( (Boolean)event.getNewValue() ).booleanValue())
            {
                insert( (MenuItem)event.getSource() );
            }
            else
            {
                remove( (MenuItem)event.getSource() );
            }
        }
        else if (event.getSource() instanceof ListEntry && event.getPropertyName() == "name")
        {
            // The item is found by its old label. If none carries it, the rename is ignored.
            MenuItem menuItem = getItem( event.getOldValue().toString() );

            if (menuItem != null)
                menuItem.setLabel( event.getNewValue().toString() );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent)
     */

    public void contentsChanged( ListDataEvent event )
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent)
     */

    public void intervalAdded( ListDataEvent event )
    {
        // The event must be a DetailedListEvent whose entries are ListEntry objects; other events
        // fail these casts.
        Object[] added = ( (DetailedListEvent)event ).getEntries();

        ListEntry entry;

        for (int i = 0; i < added.length; i++ )
        {
            entry = (ListEntry)added[i];

            entry.addPropertyChangeListener( "name" , this );

            insert( entry.getName() , entry.getID() );
        }

        checkEnabled();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent)
     */

    public void intervalRemoved( ListDataEvent event )
    {
        Object[] removed = ( (DetailedListEvent)event ).getEntries();

        ListEntry entry;
        MenuItem item;

        for (int i = 0; i < removed.length; i++ )
        {
            entry = (ListEntry)removed[i];
            entry.removePropertyChangeListener( "name" , this );

            // The item is matched by the entry's current name, so the first item with that label
            // is the one removed.
            item = getItem( entry.getName() );

            if (item != null)
                remove( item );
        }

        checkEnabled();
    }

    /**
     * <p>
     * Compares two <code>MenuItem</code> elements by their labels using the
     * <code>Comparable</code> interface <code>compareTo</code> method.
     * </p>
     */

    private static class LogMenuItemComparator
        implements Comparator
    {
        public int compare( Object item1 , Object item2 )
        {
            // Labels must be non-null. String.compareTo orders by character value, so "Zeta" sorts
            // before "alpha".
            return ( (MenuItem)item1 ).getLabel().compareTo( ( (MenuItem)item2 ).getLabel() );
        }
    }
}
