package com.dalteren.gui;

import java.util.Comparator;

import javax.swing.Action;

/**
 * A <CODE>GenericWindowMenu</CODE> is a {@link GenericSortedMenu} that lists
 * windows.
 */
public interface GenericWindowMenu extends GenericSortedMenu
{
    /**
     * Inserts a menu item for the given action at the position specified
     * by the current comparator.
     * @param action the action to wrap as a menu item.
     */
    public void insert(Action action);
    
    /**
     * Standard {@link Comparator} for {@link Action} menu items.
     */
    public  static final Comparator<GenericMenuItem> ACTION_COMPARATOR
    = new ActionMenuItemComparator();
    
    /*---------------------------------------------------------------------------------------- 
     * Comparator class
     *--------------------------------------------------------------------------------------*/
    public static class ActionMenuItemComparator
        implements Comparator<GenericMenuItem>
    {
        /**
         * Compares two menu items by their actions using {@link Comparable}.
         * Items whose actions are not comparable are placed after the other item.
         * @param obj1 object 1 to compare.
         * @param obj2 object 2 to compare.
         * @return the result of comparing the first action to the second,
         * or 1 if the items can't be compared.
         * @see Comparable
         */
        public int compare(GenericMenuItem obj1, GenericMenuItem obj2)
        {
            if(obj1!=null && obj2!=null)
            {
                Action action1=obj1.getAction();
                // Only obj1's action must be Comparable. obj2's action is passed to compareTo as
                // it is, even if null or of another type.
                if(action1 instanceof Comparable)
                    return ((Comparable)action1).compareTo(obj2.getAction());
            }
            // If either item is null, or the first action is not Comparable, obj1 is placed after
            // obj2.
            return 1;
        }
    }
}
