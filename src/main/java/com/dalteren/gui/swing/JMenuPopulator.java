package com.dalteren.gui.swing;

import javax.swing.JMenu;

/***
 * <p>An object that will populate a JMenu on demand</p>
 */
public interface JMenuPopulator
{
    /***
     * <p>Initialize the menu prior to the menu being accessed</p>
     *
     * <p>Implementations MUST initialize the menu upon the very first call, and
     * all calls thereafter MAY fill it dynamically if there is a reason to.</p>
     */
     public void initMenu (JMenu menu);
}
