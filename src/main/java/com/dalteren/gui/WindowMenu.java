package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToFrontAction;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.MenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * <p>
 * This menu contains the window menu items.
 * </p>
 * 
 */

public class WindowMenu
	extends CGenericMenu
	implements ItemListener
{
	/**
	 * The component this menu is embedded in.
	 */

	private Component parentComponent;

	/**
	 * <p>
	 * Creates a new <code>WindowMenu</code> component with the given title.
	 * </p>
	 */
	public WindowMenu( String title )
	{
		super( title );
		// Window entries are kept sorted by the default comparator.
		setComparator( DEFAULT_COMPARATOR );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalteren.gui.CGenericMenu#addNotify()
	 */

	public void addNotify()
	{
		/*
		 * First, find an embedded component so we can tell if the ToFrontAction affects us.
		 */

		MenuContainer container = getParent();

		// Climbs through menu and menu bar parents to the first non-menu container, which is the
		// window holding this menu.
		while (container instanceof MenuComponent)
			container = ( (MenuComponent)container ).getParent();

		if (container instanceof Component)
			parentComponent = (Component)container;

		// A separator divides the fixed entries from the window list that WindowManager fills in.
		addSeparator();
		WindowManager.fillMenu( this );

		super.addNotify();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalteren.gui.CGenericMenu#removeNotify()
	 */

	public void removeNotify()
	{
		// Deregisters before the peer goes away. parentComponent is cleared last so a later
		// addNotify finds it again.
		WindowManager.menuRemoved( this );

		super.removeNotify();

		parentComponent = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalteren.gui.CGenericMenu#insert(javax.swing.Action)
	 */

	public void insert( Action action )
	{
		// Only the ToFrontAction for the window that holds this menu becomes a checkbox; all
		// others are plain items.
		MenuItem item = null;

		/*
		 * This is a check box menu item if this menu is within this window, ie: It should be selected.
		 */

		if (action instanceof ToFrontAction && ( (ToFrontAction)action ).getWindow() == parentComponent)
			item = new CGenericCheckboxMenuItem( action );

		if (item == null)
			item = new CGenericMenuItem( action );

		insert( item );

		// An item that did not get a parent is disposed. An attached checkbox item is checked to
		// mark the current window.
		if (item.getParent() == null)
		{
			if (item instanceof ActionMenuItem)
				( (ActionMenuItem)item ).dispose();
		}
		else if (item.getClass() == CGenericCheckboxMenuItem.class)
		{
			( (CGenericCheckboxMenuItem)item ).setState( true );
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */

	public void itemStateChanged( ItemEvent event )
	{
		( (CGenericCheckboxMenuItem)event.getSource() ).setState( true );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */

	public void propertyChange( PropertyChangeEvent event )
	{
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
	}

	protected int getFirstSorted()
	{
		return 4;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalteren.gui.CGenericMenu#addBoundItem(com.dalteren.BoundPropertyChanges)
	 */

	protected void addBoundItem( BoundPropertyChanges item )
	{
		super.addBoundItem( item );

		// The exact class check excludes subclasses. The current window's entry is checked and
		// listened to; itemStateChanged re-checks it whenever a click unchecks it.
		if (item.getClass() == CGenericCheckboxMenuItem.class)
		{
			( (CGenericCheckboxMenuItem)item ).setState( true );
			( (CGenericCheckboxMenuItem)item ).addItemListener( this );
		}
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
		{
			( (ActionMenuItem)item ).setDisposeOnRemoval( false );

			// Same exact class test as addBoundItem, so only listeners added there are removed.
			if (item.getClass() == CGenericCheckboxMenuItem.class)
			{
				( (CGenericCheckboxMenuItem)item ).removeItemListener( this );
			}
		}
	}
}
