/*
 * A sorted AWT menu whose items from getFirstSorted onward are generated from a ListModel.
 * setListModel disposes the old generated items, listens to the new model and turns each element
 * into an item through the factory, inserting it in comparator order. The list data callbacks cast
 * events to DetailedListEvent and work from its entries rather than index ranges, finding items by
 * label to remove them and re-adding changed ones. ListEntry elements are also watched for "name"
 * changes, which relabel the matching item. Items that become disabled are taken out of the sorted
 * part and re-inserted when enabled.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.intermapper.ListEntry;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.MenuItem;
import java.beans.PropertyChangeEvent;
import java.util.Comparator;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class AWTGenericListMenu extends AWTGenericMenu
	implements GenericListMenu, ListDataListener
{
	/**
	 * With no factory, insertItem only registers the name listener and adds no item.
	 */
	protected GenericMenuItemFactory menuItemFactory;
	
	private ListModel listModel;
	
	public AWTGenericListMenu(String label, boolean tearoff, Comparator comparator)
	{
		super(label,tearoff);
		
		setComparator(comparator);
	}
	
	public AWTGenericListMenu(String label, boolean tearoff)
	{
		this(label,tearoff,GenericListMenu.DEFAULT_COMPARATOR);
	}
	
	public AWTGenericListMenu(String label)
	{
		this(label,true);
	}
	
	public void removeNotify()
	{
		super.removeNotify();
		
		// After removal no items are generated until setMenuItemFactory is called again.
		this.menuItemFactory = null;
	}
	
	public void setMenuItemFactory(GenericMenuItemFactory menuItemFactory)
	{
		this.menuItemFactory = menuItemFactory;
	}
	
	// ** use 1.6 notation?
	public void setListModel(ListModel model)
	{
		// Removes only the generated items; the fixed items before firstSorted stay.
		disposeList();
		
		if (listModel!=null)
			listModel.removeListDataListener(this);
		listModel = model;
		
		if (model!=null)
		{
			model.addListDataListener(this);
			
			// Each element goes through insertItem, so it is sorted and duplicates are dropped as
			// insert decides.
			for (int i=0,count=model.getSize(); i<count; i++)
				insertItem(model.getElementAt(i));
		}
		
		checkEnabled();
	}
	
	public GenericMenuItem getMenuItem(String name)
	{
		// Returns the first item whose label equals name; name must be non-null.
		for (int i=0,count=getMenuItemCount(); i<count; i++)
		{
			GenericMenuItem item = getMenuItem(i);
			if (name.equals(item.getLabel()))
				return item;
		}
		
		// the label '<untitled>' indicates no label was specified
		if (name.trim().length()==0)
			return (getMenuItem("<untitled>"));
		
		return null;
	}
	
	public void propertyChange(PropertyChangeEvent e)
	{
		final String property= e.getPropertyName();
		
		if ("enabled".equals(property))
		{
			// was PC fired by item...
			if (!(e.getSource() instanceof GenericMenuItem))
			{
				super.propertyChange(e);
				return;
			}
			GenericMenuItem source = (GenericMenuItem)e.getSource();
			if (source instanceof GenericMenu)
			{
				// cannot handle sorted menus correctly from here...
			}
			else
			{
				int first = getFirstSorted();
				// Searches only the sorted part, so a fixed item gives a negative index and falls
				// through to the base handling.
				int index = indexOf(source,first);
				
				// For sorted items, enabling reinserts in order and disabling takes the item out.
				// removeBoundItem then stops it being disposed when its peer goes, and the menu
				// keeps listening to it, so enabling it again finds it outside the menu.
				if (index >= first || ((MenuItem)source).getParent()==null)
				{
					// Enabling re-inserts the item at its sorted position; disabling removes it,
					// which also drops its listener, so the listener is added back to hear a later
					// enable.
					if (((Boolean)e.getNewValue()).booleanValue())
						insert(source);
					else
					{
						remove(index);
						addBoundItem((BoundPropertyChanges)source);
					}
				}
				else super.propertyChange(e);
			}
		}
		else if ("name".equals(property))
		{
			// @todo Simplify!
			GenericMenuItem item = getMenuItem(e.getOldValue().toString());
			// The old name finds the item, which is then relabeled.
			if (item!=null) item.setLabel(e.getNewValue().toString());
		}
	}
	
	public void intervalAdded(ListDataEvent e)
	{
		// These callbacks require a DetailedListEvent; any other ListDataEvent fails the cast.
		Object[] entries = ((DetailedListEvent)e).getEntries();
		
		for (int i=0,l=entries.length; i<l; i++) {
			insertItem(entries[i]);
		}
		
		checkEnabled();
	}
	
	public void intervalRemoved(ListDataEvent e)
	{
		Object[] entries = ((DetailedListEvent)e).getEntries();
		
		for (int i=0,l=entries.length; i<l; i++) {
			removeItem(entries[i]);
		}
		
		// Once empty, the menu is disabled only while its window is displayable; otherwise the
		// flag is left as it is.
		if (getMenuItemCount()>0) {
			checkEnabled();
		} else if (isEnabled() && isDisplayable()) {
			setEnabled(false);
		}
	}
	
	public void contentsChanged(ListDataEvent e)
	{
		Object[] entries = ((DetailedListEvent)e).getEntries();
		
		// Each changed entry is removed by its current name and inserted again, so it moves to its
		// new sorted position.
		for (int i=0,l=entries.length; i<l; i++)
		{
			// remove
			removeItem(entries[i]);
			
			// add
			insertItem(entries[i]);
		}
		
		checkEnabled();
	}
	
	protected void insertItem(Object entry)
	{
		if (entry instanceof ListEntry)
			((ListEntry)entry).addPropertyChangeListener("name",this);
		
		if (null==menuItemFactory)
			return;
		
		GenericMenuItem item = menuItemFactory.createMenuItem(entry);
		// A negative result means no slot was found, for example an equal item already present
		// without duplicates, so the new item is disposed.
		if (insert(item)<0) item.dispose();
	}
	
	protected void removeItem(Object entry)
	{
		GenericMenuItem menuItem = null;
		
		if (entry instanceof ListEntry)
		{
			ListEntry e = (ListEntry)entry;
			e.removePropertyChangeListener("name",this);
			menuItem = getMenuItem(e.getName());
		}
		else if (entry instanceof GenericMenuItem)
		{
			menuItem = (GenericMenuItem)entry;
		}
		else
		{
			// Plain entries are matched by their String.valueOf text.
			menuItem = getMenuItem(String.valueOf(entry));
		}
		
		if (menuItem!=null) remove(menuItem);
	}
	
	protected void removeBoundItem(BoundPropertyChanges item)
	{
		// Keeps a disabled item alive when it is removed, so a later enable can re-insert it.
		super.removeBoundItem(item);
		((GenericMenuItem)item).setDisposeOnRemoval(false);
	}
	
	/** Whether the menu is in a window that is displayable, as its peer exists only then. */
	private boolean isDisplayable()
	{
		MenuContainer parent = getParent();
		// Climbs through the menu parents to the owning Component, such as the frame holding the
		// menu bar.
		while (parent instanceof MenuComponent)
			parent = ((MenuComponent)parent).getParent();
		return parent instanceof Component && ((Component)parent).isDisplayable();
	}
	
	protected void disposeList()
	{
		synchronized (getTreeLock()) {
			// Disposing at a fixed index works because each removal shifts the later items down.
			int first = getFirstSorted();
			while (getMenuItemCount()>first) dispose(first);
		}
	}
}
