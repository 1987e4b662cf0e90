package com.dalteren.gui;

/**
 * A <CODE>GenericMenuItemFactory</CODE> creates simple {@link GenericMenuItem}
 * objects instead of forcing Swing {@link JMenuItem} objects.
 */
public interface GenericMenuItemFactory
{
    /**
     * Creates a menu item.
     * @param item the item to wrap up as a menu item.
     * @return a new menu item instance.
     */
    public GenericMenuItem createMenuItem(Object item);
}
