/*
 * Declares one callback, initMenu, that takes an AWT Menu and returns nothing.
 */
package com.dalteren.gui;

import java.awt.Menu;

public interface MenuPopulator
{
    void initMenu( Menu menu );
}
