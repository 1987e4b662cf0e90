package com.dalteren.gui;

/**
 * A <CODE>GenericMenuPopulator</CODE> is a menu populator.
 * Implementors populate menus instead of hard coding large menus directly in the
 * frame constructor.
 */
public interface GenericMenuPopulator
{
    /**
     * Initializes menu for the given menu instance using the given
     * implementation-specific menu factory.
     * @param menu the menu to populate.
     * @param menuFactory the menu factory to use to add menu items.
     */
    public void initMenu(GenericMenu menu, GenericMenuFactory menuFactory);
}
