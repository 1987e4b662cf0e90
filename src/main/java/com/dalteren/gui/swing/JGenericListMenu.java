package com.dalteren.gui.swing;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.intermapper.ListEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import javax.swing.JMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Swing implementation of the GenericListMenu interface
 *
 * Populates a sorted menu with GenericMenuItems for each item
 * of a list.
 *
 * A GenericMenuItemFactory creates the actual
 * instances of GenericMenuItem.
 *
 * @see GenericMenuItem
 * @see GenericMenuItemFactory
 */
@SuppressWarnings("unchecked")
public class JGenericListMenu extends JGenericSortedMenu implements GenericListMenu, ListDataListener
{
	/**
	 * The same delegate instance is used to add and to remove name listeners, so removal matches
	 * what was added.
	 */
	protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate( this );
	protected GenericMenuItemFactory menuItemFactory;
	protected ListModel listModel;

	/** Creates a JGenericListMenu with the given sort method */
	public JGenericListMenu( String label, Comparator<GenericMenuItem> comp )
	{
		super( label );
		setComparator( comp );
	}

	/**
	 * Creates a new JGenericListMenu wiht the default name comparator
	 */
	public JGenericListMenu( String label )
	{
		this( label, DEFAULT_COMPARATOR );
	}

	/**
	 * Remove all data and don't process changes anymore.
	 */
	public void dispose()
	{
		super.dispose();

		// Remove list then factory
		setListModel( null );
		setMenuItemFactory( null );
	}

	/**
	 * Set the menu item factory for use in this generic menu
	 */
	public void setMenuItemFactory( GenericMenuItemFactory factory )
	{
		menuItemFactory = factory;
	}

	/**
	 * Set the list that will be used to populate this generic menu
	 */
	public void setListModel( ListModel list )
	{
		// Setting the same list again does nothing and does not rebuild the menu.
		if ( list != listModel )
		{
			// Existing list items are removed before the listener moves to the new list and the
			// menu is repopulated.
			removeList();
			if ( listModel != null )
				listModel.removeListDataListener( this );

			listModel = list;

			if ( list != null )
			{
				list.addListDataListener( this );

				Object item;
				int len = list.getSize();
				for ( int i=0; i<len; ++i )
				{
					item = list.getElementAt( i );
					insertItem( item );
				}
			}
			checkEnabled();
		}
	}

	/**
	 * Gets the item with the given name, or null if nothing exists
	 */
	public GenericMenuItem getMenuItem( String name )
	{
		GenericMenuItem item;
		int numItems = getMenuItemCount();
		if ( name != null )
		{
			for ( int i = 0 ; i < numItems ; i++ )
			{
				item = getMenuItem( i );
				if ( name.equals( item.getLabel() ) )
					return item;
			}
		}
		else
		{
			for ( int i = 0 ; i < numItems ; i++ )
			{
				item = getMenuItem( i );
				if ( item.getLabel() == null )
					return item;
			}
		}
		// A null or blank name falls back to the item found under EMPTY_NAME.
		return ( name == null || name.trim().length() == 0 ) ? getMenuItem( EMPTY_NAME ) : null;
	}

	/**
	 * Overridden method that detects changes in the
	 * enabled/disabled state of items in this generic menu.
	 * This process updates whether or not the items are
	 * visible in the menu.
	 */
	public void propertyChange( PropertyChangeEvent e )
	{
		String type = e.getPropertyName();
		if ( "enabled".equals( type ) )
		{
			GenericMenuItem item = (GenericMenuItem)e.getSource();
			// Enabled changes on submenus are ignored.
			if ( !(item instanceof JMenu) )
			{
				int firstSortedIndex = getFirstSorted();
				int index = indexOf( item, firstSortedIndex );
				// Only items in the sorted part of the menu, at or after getFirstSorted, are shown
				// or hidden: enabling reinserts the item and disabling removes it. Other items go
				// to the superclass.
				if ( index >= firstSortedIndex )
				{
					if ( (Boolean)e.getNewValue() )
						insert( item );
					else
						remove( index );
				}
				else
					super.propertyChange( e );
			}
		}
		else if ( "name".equals( type ) )
		{
			Object oldValue = e.getOldValue();
			String oldName;
			if ( oldValue == null )
				oldName = null;
			else
				oldName = oldValue.toString();
			// The item is found by its old name. The new name must be non-null, since toString is
			// called on it.
			GenericMenuItem item = getMenuItem( oldName );
			if ( item != null )
			{
				item.setLabel( e.getNewValue().toString() );
			}
		}
	}

	/**
	 * Updates the menu for newly added items to the list
	 */
	public void intervalAdded( ListDataEvent e )
	{
		// List events must be DetailedListEvents, or the cast throws.
		Object[] entries = ((DetailedListEvent)e).getEntries();
		for ( int i = 0, numEntries = entries.length ; i < numEntries ; i++ )
			insertItem( entries[i] );

		checkEnabled();
	}

	/**
	 * Updates the menu for removed items from the list
	 */
	public void intervalRemoved( ListDataEvent e )
	{
		Object[] entries = ((DetailedListEvent)e).getEntries();
		for ( int i = 0, numEntries = entries.length ; i < numEntries ; i++ )
			removeItem( entries[i] );

		// An emptied menu is disabled only while it is displayable.
		if ( getMenuItemCount() > 0 )
			checkEnabled();
		else if ( isEnabled() && isDisplayable() )
		{
			setEnabled( false );
		}
	}

	/**
	 * Updates the menu for changed items in the list
	 */
	public void contentsChanged( ListDataEvent e )
	{
		Object[] entries = ((DetailedListEvent)e).getEntries();
		for ( int i = 0, numEntries = entries.length ; i < numEntries ; i++ )
		{
			Object item = entries[i];
			// Removing and then reinserting the entry puts it back in sorted position under its
			// current label.
			removeItem( item );
			insertItem( item );
		}
		checkEnabled();
	}

	/**
	 * Inserts the item defined by the menuItemFactory which uses the given model
	 */
	protected void insertItem( Object itemModel )
	{
		if ( itemModel instanceof ListEntry )
		{
			ListEntry entry = (ListEntry)itemModel;
			// The name listener is added even when there is no factory, so the matching removal in
			// removeItem still applies.
			entry.addPropertyChangeListener( "name", propertyChangeDelegate );
		}

		if ( menuItemFactory == null )
			return;
		GenericMenuItem m = menuItemFactory.createMenuItem( itemModel );

		// Insert sorted
		int index = insert( m );

		// A negative index means the item was not inserted, so the new item is disposed.
		if ( index < 0 )
			m.dispose();
	}

	/**
	 * Remove the menu entry for the given model item
	 */
	protected void removeItem( Object item )
	{
		GenericMenuItem m;
		if ( item instanceof ListEntry )
		{
			ListEntry entry = (ListEntry)item;
			entry.removePropertyChangeListener( "name", propertyChangeDelegate );
			// The menu item is looked up by the entry's current name.
			m = getMenuItem( entry.getName() );
		}
		else if ( item instanceof GenericMenuItem )
		{
			m = (GenericMenuItem)item;
		}
		else
		{
			m = getMenuItem( String.valueOf( item ) );
		}

		if( m != null )
			remove( m );
	}

	/**
	 * Removes all generic menu items
	 */
	protected void removeList()
	{
		// The tree lock is held so the count check and the removals see a stable component list.
		synchronized ( getTreeLock() )
		{
			int listStart = getFirstSorted();
			// Items before getFirstSorted are kept. Only the sorted list items are removed.
			while( getMenuItemCount() > listStart )
			{
				remove( listStart );
			}
		}
	}
}
