package com.dalteren.gui;

/**
 * A <CODE>GenericMenuFactory</CODE> creates simple {@link GenericMenuItem} or 
 * {@link GenericMenu} objects instead of forcing Swing {@link JMenu} objects.
 */
public interface GenericMenuFactory
{
    /**
     * Creates a menu item.
     * @return a new menu item instance.
     */
    public GenericMenuItem createMenuItem();
    
    /**
     * Creates a checkbox menu item.
     * @return a new checkbox menu item instance.
     */
    public GenericCheckboxMenuItem createCheckboxMenuItem();

    /**
     * Creates a menu.
     * @param name the menu label.
     * @return a new menu instance.
     */
    public GenericMenu createMenu(String name);
    
    /**
     * Creates a menu whose items are automatically sorted.
     * @param name the menu label.
     * @return a new menu instance.
     */
    public GenericSortedMenu createSortedMenu(String name);
    
    /**
     * Creates a menu based on an underlying data model.
     * @param name the menu label.
     * @return a new menu instance.
     */
    public GenericListMenu createListMenu(String name);
    
    /**
     * Creates a menu for a window item.
     * @param name the menu label.
     * @return a new menu instance.
     */
    public GenericWindowMenu createWindowMenu(String name);
    
}
