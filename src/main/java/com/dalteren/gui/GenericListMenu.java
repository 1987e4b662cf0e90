package com.dalteren.gui;

import com.dalteren.util.StringComparator;

import java.util.Comparator;

import javax.swing.ListModel;

/**
 * A <CODE>GenericListMenu</CODE> is a {@link GenericSortedMenu} driven by
 * a list of objects.
 */
public interface GenericListMenu extends GenericSortedMenu
{
    /** The default name for an unnamed item */
    static final String EMPTY_NAME=
    GUIResources.getText("label","<untitled>");
    
    /**
     * The default {@link Comparator} for sorted menu items.
     */
    static final Comparator<GenericMenuItem>  DEFAULT_COMPARATOR
        = new GenericMenuItemComparator();
    
    /**
     * Sets the list model for this menu.
     * @param model the list model to use.
     */
    public void setListModel(ListModel model);
    
    /**
     * Gets the menu item with the given name.
     * @param name the name associated with a menu item.
     * @return the menu item for the given name or <B>null</B> 
     * if no associated menu item exists.
     */
    public GenericMenuItem getMenuItem(String name);
    
    /**
     * Sets a custom menu item factory to use to create menu items.
     * @param factory the new menu item factory to use.
     */
    public void setMenuItemFactory(GenericMenuItemFactory factory) ;
    
    
    /*---------------------------------------------------------------------------------------- 
     * Comparator class
     *--------------------------------------------------------------------------------------*/
    public static class GenericMenuItemComparator
        implements Comparator<GenericMenuItem>
    {
        /*-------------------------------------------------------------------
         * Comparator implementation
         *-----------------------------------------------------------------*/
        /**
         * Compares two items, alphabetically by label.  Null items sort last.
         */
        public int compare(GenericMenuItem item1, GenericMenuItem item2)
        {
            // Non-null items sort before null ones and two nulls compare equal, so a null item
            // never reaches the label comparison. How labels order, including null labels, is left
            // to StringComparator.
            if(item1!=null)
                return(item2!=null) ? StringComparator.INSTANCE.compare(item1.getLabel(),item2.getLabel()) : -1;
            else
                return(item2!=null) ? 1 : 0;
        }
    }
}
