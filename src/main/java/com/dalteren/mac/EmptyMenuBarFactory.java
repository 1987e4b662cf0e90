package com.dalteren.mac;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericWindowMenu;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.WindowManager;

import java.awt.CheckboxMenuItem;
import java.awt.Event;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;

import javax.swing.ActionMap;
import javax.swing.KeyStroke;

/**
 * Builds a static AWT menu bar, with every menu and item disabled, from the menu
 * resource description. Useful as the initial menu bar of an application, so that
 * the main menu bar isn't empty before the first panel is activated.
 */
@SuppressWarnings("javadoc")
public class EmptyMenuBarFactory
    extends MenuBuilder {

    public EmptyMenuBarFactory(ActionMap actions, String resName, String... fileNames) {
        super(actions, resName, fileNames);
    }

    public MenuBar getMenuBar() {
        return this.createMenuBar(root);
    }

    public MenuBar createMenuBar(String resName) {
        MenuBar menubar = new MenuBar();
        String[] list = getMenuBarItems(resName);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String menuName = list[i];
                Menu menu = createMenu(menuName);
                // Menus that end up with no items are left off the bar entirely.
                if (menu.getItemCount() > 0) {
                    menu.setEnabled(false);
                    menubar.add(menu);
                    // The help menu is also registered with setHelpMenu so AWT can place it in its
                    // usual spot.
                    if (this.isHelpMenu(menuName)) {
                        menubar.setHelpMenu(menu);
                    }
                }
            }
        }
        return menubar;
    }

    public Menu createMenu(String resName) {
        String title = this.getMenuTitle(resName);
        Menu menu = new Menu(title);

        menu.setEnabled(false);

        String[] list = getMenuItems(resName);
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                title = list[i];
                // "-" marks a separator, and names starting with '$' denote special menus, which
                // are skipped because this bar only shows static items.
                if (title.equals("-"))
                    menu.addSeparator();
                else if (title.charAt(0) != '$') {
                    // Names starting with "menu" become disabled, empty submenus titled from the
                    // referenced resource; their own items are never built here.
                    if (title.startsWith("menu")) {
                        Menu m = new Menu(this.getMenuTitle(getResItem(title)));
                        m.setEnabled(false);
                        menu.add(m);
                    }
                    else {
                        menu.add(this.createMenuItem(title));
                    }
                }
            }
            // Drops one trailing separator, for example one left behind when the last listed
            // entries were '$' items.
            int lastItem = menu.getItemCount() - 1;
            if (lastItem >= 0 && "-".equals(menu.getItem(lastItem).getLabel())) {
                menu.remove(lastItem);
            }
        }
        return (menu);
    }

    /**
     * @param resName String
     * @return MenuItem
     */
    protected MenuItem createMenuItem(String resName) {
        String itemName = this.getItemTitle(resName);
        // Falls back to the resource name as the label when no title is defined.
        if (itemName == null)
            itemName = resName;
        MenuItem menuItem;
        if (this.isItemCheckbox(resName)) {
            menuItem = new CheckboxMenuItem();
            ((CheckboxMenuItem) menuItem).setState(this.isItemSelected(resName));
        }
        else {
            menuItem = new MenuItem();
        }
        menuItem.setEnabled(false);
        menuItem.setLabel(itemName);
        KeyStroke ks = this.getItemShortcut(resName);
        // Only the shift modifier carries over into the AWT shortcut; any other modifiers in the
        // KeyStroke are dropped.
        if (ks != null)
            menuItem.setShortcut(new MenuShortcut(ks.getKeyCode(), (ks.getModifiers() & Event.SHIFT_MASK) != 0));

        return (menuItem);
    }

    /**
     * Creates the special menu through the super class and, for a $windows menu,
     * fills it with the open windows.
     * 
     * @param resName
     *            Name of resource of kind MENU.
     * @param def
     *            Title passed on to the super class.
     * @param mfactory
     *            Menu factory passed on to the super class.
     * @return Menu for the specific item, as returned by the super class.
     */
    @Override
    protected GenericMenu getSpecialMenu(String resName, String def, GenericMenuFactory mfactory) {
        GenericMenu menu = super.getSpecialMenu(resName, def, mfactory);
        // Only $windows menus are filled with the open windows; any other special menu comes back
        // as the super class built it.
        if (resName.startsWith("$windows")) {
            if (menu instanceof GenericWindowMenu) {
                WindowManager.fillMenu((GenericWindowMenu) menu);
            }
        }
        return menu;
    }
}
