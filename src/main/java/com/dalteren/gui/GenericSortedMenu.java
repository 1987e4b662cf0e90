package com.dalteren.gui;

import java.util.Comparator;

/**
 * A <CODE>GenericSortedMenu</CODE> is a {@link GenericMenu} whose
 * menu items are sorted.  Different comparators may be used to sort menu items.
 */
public interface GenericSortedMenu extends GenericMenu
{
    /**
     * Sets a new comparator to use for sorting.
     * @param comparator the menu sort comparator to use.
     */
    public void setComparator(Comparator<GenericMenuItem> comparator);
    
    /**
     * Sets the menu index for sorting.  The user
     * may wish to float some menu items above
     * this index to keep them out of sorting.
     * @param firstSorted the first menu item that is subject to sorting.
     */
    public void setFirstSorted(int firstSorted);
    
    /**
     * Gets the menu index for sorting.
     * @return the menu index for sorting.
     * @see #setFirstSorted(int)
     */
    public int getFirstSorted();
    
    /**
     * Sets whether duplicates are allowed.
     * @param allowDups whether to allow duplicate menu items.
     */
    public void setAllowDuplicates(boolean allowDups);
    
    /**
     * Returns whether duplicates may be added.
     * @return whether duplicates may be added.
     */
    public boolean allowsDuplicates();
    
    /**
     * Sets whether to add a separator before sorted items.
     * @param addSeparatorBeforeSortedItems whether to add a separator
     * before sorted menu items.
     */
    public void setAddSeparatorBeforeSortedItems(boolean addSeparatorBeforeSortedItems);
    
    /**
     * Returns whether a separator is added before sorted menu items.
     * @return whether a separator is added before sorted menu items.
     */
    public boolean doesAddSeparatorBeforeSortedItems();
    
    /**
     * Inserts a menu item at the position specified by the current comparator.
     * @param menuItem the menu item to add.
     * @return the index of the inserted menu item.
     */
    public int insert(GenericMenuItem menuItem);
    
    /**
     * Gets the index of a menu item using the current comparator.
     * @param menuItem the menu item to search for.
     * @return the index of a menu item using the current comparator.
     */
    public int indexOf(GenericMenuItem menuItem);
    
    /**
     * Gets the index of a menu item using the current comparator.
     * @param menuItem the menu item to search for.
     * @param first the starting search index.
     * @return the index of a menu item using the current comparator.
     */
    public int indexOf(GenericMenuItem menuItem, int first);
}
