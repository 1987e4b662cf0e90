/*
 * An AWT Menu keeping a fixed prefix of items below firstSorted, followed by items held in
 * comparator order and found by binary search. insert(GenericMenuItem) finds a slot with indexOf,
 * which returns -(insertion point)-1 when absent, and it and remove(int) add or drop a disabled
 * "-" separator in front of the sorted part as that part gains its first or loses its last item.
 * Each BoundPropertyChanges child gets this menu as its listener, and a child's "enabled" change
 * makes checkEnabled enable the menu when a non-separator item is enabled. The menu reports its
 * own "enabled", "text" and "disposed" changes to one listener and disposes its items on
 * removeNotify unless told not to.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;

import java.awt.Menu;
import java.awt.MenuContainer;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class AWTGenericMenu extends Menu
	implements GenericSortedMenu, BoundPropertyChanges, PropertyChangeListener
{
	/**
	 * When null, indexOf searches linearly over the whole range.
	 */
	protected Comparator comparator;
	/**
	 * Index of the first sorted item; when a separator is used it sits just below this index.
	 */
	protected int firstSorted;
	protected Action action;
	private PropertyChangeListener listener;
	private boolean allowDuplicates;
	private boolean addSeparatorBeforeSortedItems;
	private boolean disposeOnRemoval = true;
	/**
	 * AWT's Menu.insert shifts later items by calling remove and add; this flag stops remove from
	 * dropping the separator during that shuffle.
	 */
	private boolean inserting;
	
	public AWTGenericMenu(String label)
	{
		this(label,false);
	}
	
	public AWTGenericMenu(String label, boolean tearoff)
	{
		super(label,tearoff);
	}
	
	public void setComparator(Comparator comparator)
	{
		this.comparator = comparator;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.listener = listener;
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (this.listener==listener)
			this.listener = null;
	}
	
	public void enable(boolean enabled)
	{
		final boolean requestedState = enabled;
		final boolean enableChanges;
		
		// As in the checkbox item: the change is re-read after super.enable, and the listener is
		// told outside the monitor only if it really changed.
		synchronized (this) {
			boolean wasEnabled = this.isEnabled();
			if (enabled!=wasEnabled)
			{
				super.enable(requestedState);
				
				// ** overrides don't always set enabled!!!
				enableChanges = (isEnabled() != wasEnabled);
			}
			else
			{
				enableChanges = false;
			}
		}
		
		if (listener!=null && enableChanges)
		{
			if (requestedState) {
				listener.propertyChange(new PropertyChangeEvent(
					this,"enabled",Boolean.FALSE,Boolean.TRUE));
			} else {
				listener.propertyChange(new PropertyChangeEvent(
					this,"enabled",Boolean.TRUE,Boolean.FALSE));
			}
		}
	}
	
	public void setLabel(String label)
	{
		String oldLabel = null;
		String newLabel = label;
		
		try {
			synchronized (this)
			{
				oldLabel = getLabel();
				super.setLabel(label);
				newLabel = getLabel();
			}
		} catch (NullPointerException npe) {
			// ** ignored; the finally block still runs
		} finally {
			// The name always follows the requested label; a "text" event fires when old and new
			// labels differ.
			setName(label);
			
			// @todo Clean up - use hashCode
			if (listener!=null && oldLabel!=newLabel &&
				(null==oldLabel || !oldLabel.equals(newLabel)))
			{
				listener.propertyChange(new PropertyChangeEvent(
					this,"text",oldLabel,newLabel));
			}
		}
	}
	
	public void removeNotify()
	{
		// Items are disposed before super.removeNotify, while the menu still has its peer.
		if (disposeOnRemoval)
			dispose();
		
		synchronized (getTreeLock())
		{
			try {
				// If AWT's removeNotify fails on an index, the items' removeNotify is called
				// directly, from the last item down.
				super.removeNotify();
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				// ** clean up menu
				for (int i=getItemCount()-1; i>0; i--)
					getItem(i).removeNotify();
			}
		}
	}
	
	public GenericMenuItem getMenuItem(int index)
	{
		// Every item in this menu must implement GenericMenuItem, or this cast fails.
		return (GenericMenuItem)getItem(index);
	}
	
	public int getMenuItemCount()
	{
		return getItemCount();
	}
	
	public void setDisposeOnRemoval(boolean disposeOnRemoval)
	{
		this.disposeOnRemoval = disposeOnRemoval;
	}
	
	public void dispose()
	{
		// Disposes each item, drops action and comparator, then tells the listener once and
		// forgets it.
		disposeAll();
		
		setAction(null);
		setComparator(null);
		
		if (listener!=null)
		{
			listener.propertyChange(new PropertyChangeEvent(
				this,"disposed",null,null));
			
			listener = null;
		}
	}
	
	protected void disposeAll()
	{
		// Always disposes index 0, since each removal shifts the rest down, until the menu is
		// empty.
		synchronized (getTreeLock()) {
			while (getItemCount()>0) dispose(0);
		}
		
		setAction(null);
	}
	
	public void addSeparator()
	{
		// ** use a Java 2 menu item with separator instead?
		GenericMenuItem separator = new AWTGenericMenuItem("-",null);
		// The "-" item goes through add, so it is bound like any item; it is then disabled and
		// checkEnabled ignores it by label.
		add(separator);
		separator.setEnabled(false);
	}
	
	public void add(GenericMenuItem item)
	{
		add((MenuItem)item);
	}
	
	public MenuItem add(MenuItem item)
	{
		// The child is registered for property changes only after AWT has added it.
		item = super.add(item);
		
		if (item instanceof BoundPropertyChanges)
			addBoundItem((BoundPropertyChanges)item);
		
		// An enabled item added to a disabled menu may enable it.
		if (item.isEnabled() && !isEnabled())
			checkEnabled();
		
		return item;
	}
	
	public void remove(GenericMenuItem item)
	{
		remove((MenuItem)item);
	}
	
	/**
	 * Example with a separator: fixed items 0 and 1, separator 2, firstSorted 3; removing the only
	 * sorted item leaves 3 items, equal to firstSorted, so item 2 is removed as well.
	 */
	public void remove(int index)
	{
		final boolean enabled;
		
		synchronized (getTreeLock())
		{
			MenuItem item = getItem(index);
			// The child's listener is dropped before removal, so events it fires while being
			// removed are not handled here.
			if (item instanceof BoundPropertyChanges)
				removeBoundItem((BoundPropertyChanges)item);
			
			enabled = item.isEnabled();
			
			super.remove(index);
		}
		
		// Removing an enabled item may leave no enabled item, so the menu state is recomputed.
		if (enabled && isEnabled())
			checkEnabled();
		
		// The separator in front of the sorted items goes with the last of them.
		if (!inserting && addSeparatorBeforeSortedItems && getFirstSorted() > 0 && getItemCount() == getFirstSorted())
			remove(getFirstSorted() - 1);
	}
	
	public int indexOf(GenericMenuItem item)
	{
		return indexOf(item,0);
	}
	
	/**
	 * Returns the index, or -(insertion point)-1. Example: "a","c" at 0 and 1 with first 0:
	 * searching "b" sets f to 1, then l to 0, and returns -2, insertion point 1.
	 */
	public int indexOf(GenericMenuItem item, int first)
	{
		Comparator c = this.comparator;
		int last = getItemCount()-1;
		
		if (null==c) return linearSearch(item,first,last);
		
		int firstSorted = getFirstSorted();
		if (first < firstSorted)
		{
			// Clamped so the linear scan stays inside the menu; it covers first through
			// firstSorted inclusive.
			if (firstSorted > last) 
				firstSorted = last;
			
			int index = linearSearch(item,first,firstSorted);
			// When the clamp reached the last item, the whole range was scanned and the linear
			// miss value stands.
			if (index >= 0 || firstSorted == last)
				return index;
			
			// resume search at next unchecked item...
			first = firstSorted;
		}
		return binarySearch(item,first,last,c);
	}
	
	private int binarySearch(GenericMenuItem item, int first, int last, Comparator c)
	{
		int middle, f = first, l = last;
		
		while (f <= l)
		{
			int t = c.compare(getMenuItem(middle = (f+l)/2),item);
			
			if (t < 0) {
				f = middle + 1;
			} else if (t > 0) {
				l = middle - 1;
			} else {
				return middle;
			}
		}
		
		// -1-f encodes insertion point f.
		return -1-f;
	}
	
	private int linearSearch(GenericMenuItem item, int first, int last)
	{
		// ** use identity?
		for (int i=first; i<=last; i++)
			if (item.equals(getMenuItem(i)))
				return i;
		
		// -2-last equals -(last+1)-1, an insertion point just past the scanned range.
		return -2-last;
	}
	
	public int getFirstSorted()
	{
		return firstSorted;
	}
	
	public void setFirstSorted(int firstSorted)
	{
		this.firstSorted = firstSorted;
	}
	
	public boolean allowsDuplicates()
	{
		return allowDuplicates;
	}
	
	public void setAllowDuplicates(boolean allowDuplicates)
	{
		this.allowDuplicates = allowDuplicates;
	}
	
	public void insert(GenericMenuItem item, int index)
	{
		// Cleared in finally so a failed insert cannot leave the separator logic switched off.
		inserting = true;
		try {
			insert((MenuItem)item,index);
		} finally {
			inserting = false;
		}
	}
	
	public int insert(GenericMenuItem item)
	{
		// Example: indexOf gives -3, so the item goes to 2; a match at 4 without duplicates
		// becomes -5 and nothing is inserted; with duplicates 4 flips to -5, then back to 4,
		// beside the equal item.
		int index = indexOf(item,getFirstSorted());
		
		if (allowsDuplicates() && index >= 0)
			index = -index - 1;
		
		index = -index - 1;
		
		if (index >= 0) {
			// Example: fixed items 0 and 1 with firstSorted 3 give index 3; AWT appends the item
			// at 2, the count reaches 3, and the separator is inserted at 2, pushing the item to
			// 3.
			insert(item,index);
			// The first sorted item brings back the separator in front of the sorted items.
			if (addSeparatorBeforeSortedItems && getFirstSorted() > 0 && getItemCount() == getFirstSorted()) {
				GenericMenuItem separator = new AWTGenericMenuItem("-",null);
				insert(separator, getFirstSorted() - 1);
				separator.setEnabled(false);
			}
		}
		
		return index;
	}
	
	public void propertyChange(PropertyChangeEvent e)
	{
		final String property = e.getPropertyName();
		
		if ("enabled".equals(property))
		{
			final boolean enable = ((Boolean)e.getNewValue()).booleanValue();
			
			// only act when the state actually changes
			if (enable != isEnabled())
			{
				// The action's own change sets the menu directly; a child's change recomputes the
				// state from all items.
				if (e.getSource()==getAction())
				{
					if (SwingUtilities.isEventDispatchThread()) {
						synchronized (getTreeLock())
						{
							// enable the parent too if it is disabled
							MenuContainer parent = getParent();
							if (enable && parent instanceof GenericMenuItem &&
								!((GenericMenuItem)parent).isEnabled())
							{
								((GenericMenuItem)getParent()).setEnabled(true);
							}
							
							setEnabled(enable);
						}
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								synchronized (getTreeLock())
								{
									// enable the parent too if it is disabled
									MenuContainer parent = getParent();
									if (enable && parent instanceof GenericMenuItem &&
										!((GenericMenuItem)parent).isEnabled())
									{
										((GenericMenuItem)getParent()).setEnabled(true);
									}
									
									setEnabled(enable);
								}
							}
						});
					}
				}
				else
				{
					checkEnabled();
				}
			}
		}
	}
	
	public Action getAction()
	{
		return action;
	}
	
	public void setAction(Action action)
	{
		if (this.action!=null)
			this.action.removePropertyChangeListener(this);
		
		this.action = action;
		// A null or disabled action disables the menu.
		setEnabled(action!=null && action.isEnabled());
		
		if (action!=null)
			action.addPropertyChangeListener(this);
	}
	
	public void setShortcut(int keyCode, int modifiers)
	{
		setShortcut(new MenuShortcut(
			keyCode,(modifiers&KeyEvent.SHIFT_MASK)!=0));
	}
	
	public void clearShortcut()
	{
		deleteShortcut();
	}
	
	public boolean doesAddSeparatorBeforeSortedItems()
	{
		return addSeparatorBeforeSortedItems;
	}
	
	public void setAddSeparatorBeforeSortedItems(boolean addSeparatorBeforeSortedItems)
	{
		this.addSeparatorBeforeSortedItems = addSeparatorBeforeSortedItems;
	}
	
	public void setMnemonic(int keyCode)
	{
		// ** todo
	}
	
	public int getMnemonic()
	{
		// ** todo
		return 0;
	}
	
	public boolean isSeparator()
	{
		return false;
	}
	
	// === local helper methods
	
	protected void addBoundItem(BoundPropertyChanges boundItem)
	{
		boundItem.addPropertyChangeListener(this);
	}
	
	protected void removeBoundItem(BoundPropertyChanges boundItem)
	{
		boundItem.removePropertyChangeListener(this);
	}
	
	protected void checkEnabled()
	{
		boolean enable = false;
		
		synchronized (getTreeLock())
		{
			// Stops at the first enabled item not labeled "-".
			for (int i=0,count=getItemCount(); !enable && i<count; i++)
			{
				GenericMenuItem item = getMenuItem(i);
				enable = item.isEnabled() && !"-".equals(item.getLabel());
			}
		}
		
		// ** - can we use something more granular?
		synchronized (this) {
			// Checked under the menu's monitor so the compare and set go together.
			if (isEnabled()!=enable) setEnabled(enable);
		}
	}
	
	protected void dispose(int index)
	{
		GenericMenuItem item = getMenuItem(index);
		// Set so that a removeNotify during removal disposes the item even if a list menu had
		// cleared the flag.
		item.setDisposeOnRemoval(true);
		
		// ** remove first?
		remove(index);
		
		// Disposed explicitly too, since AWT calls the item's removeNotify only while the menu has
		// a peer.
		item.dispose();
		item.setAction(null);
	}
}
