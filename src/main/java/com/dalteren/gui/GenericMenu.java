package com.dalteren.gui;

/**
 * <CODE>GenericMenu</CODE> offers the same methods on {@link JMenu} objects.
 */
public interface GenericMenu extends GenericMenuItem
{
    /**
     * Appends a menu item to this menu.
     * @param menuItem the menu item to append.
     */
    public void add(GenericMenuItem menuItem);
    
    /**
     * Inserts a menu item into this menu.
     * @param menuItem the menu item to insert.
     * @param index the position in this menu's menu items to insert the
     * menu item.
     */
    public void insert(GenericMenuItem menuItem, int index);
    
    /**
     * Appends a separator to the end of this menu.
     */
    public void addSeparator();
    
    /**
     * Inserts a separator before the given index.
     * @param index the temporal index of the separator.  0 places the
     * separator at the beginning of the menu and 1 after any menu item at the
     * beginning of the list.
     */
    public void insertSeparator(int index);

    /**
     * Removes a menu item from this menu.
     * @param menuItem the menu item to remove.
     */
    public void remove(GenericMenuItem menuItem);

    /**
     * Removes a menu item from this menu.
     * @param index the index of the menu item to remove.
     */
    public void remove(int index);

    /**
     * Removes all menu items from this menu.
     */
    public void removeAll();

    /**
     * Gets a menu item at the given index under this menu.
     * @param index the index of the desired menu item.
     * @return the menu item at the given index.
     */
    public GenericMenuItem getMenuItem(int index);
    
    /**
     * Gets the number of menu items under this menu.
     * @return the number of menu items under this menu.
     */
    public int getMenuItemCount();
}
