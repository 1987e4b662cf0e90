/*
 * An abstract base for actions whose menu items are exclusive choices, each identified by its
 * action command string. An item becoming selected, or an action event, hands that string to
 * doAction. A "selection" property change calls selectionChanged so subclasses can recheck items.
 * AWT menus built by initMenu also put their items into group.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.CGenericCheckboxMenuItem;
import com.dalteren.gui.MenuItemGroup;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;

public abstract class SelectedToggleMenuAction extends SelectedAction
        implements ItemListener {

    protected MenuItemGroup group = new MenuItemGroup();

    public SelectedToggleMenuAction(String id, CIMDocPanel doc) {
        super(id, doc);

    }

    public SelectedToggleMenuAction(String id, Map map) {
        // map must not be null; only its doc panel is passed up.
        super(id, map.getDocPanel());
    }

    //handles auto-generated MenuItems and ButtonItems
    public void actionPerformed(ActionEvent e) {
        doAction(e.getActionCommand());
    }

    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED is handled, so deselecting the old item in a group does not produce a
        // second doAction.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            //Try to get the name/id this MenuItem/JButton is associated with.
            //We call several (potentially bad) methods:
            //  #1: try to call getActionCommand() itself
            //  #2: call MenuItem.getActionCommand()
            //  #3: call AbstractButton.getActionCommand()
            String id = null;
            Object o = e.getSource();
            // doAction runs in finally, so it receives null when the source type is not supported.
            try {
                // Reflection is tried first; String.valueOf turns a null command into the text
                // "null", not a null id.
                Method m = o.getClass().getMethod("getActionCommand", null);
                id = String.valueOf(m.invoke(o, null));
            } catch (Throwable th) {
                if (o instanceof MenuItem) {
                    id = ((MenuItem) o).getActionCommand();
                } else if (o instanceof AbstractButton) {
                    id = ((AbstractButton) o).getActionCommand();
                } else {
                    //bad news! we don't support this type of component
                    id = null;
                }
            } finally {
                //perform the action
                doAction(id);
            }
        }
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName() == "selection") {
            selectionChanged();
        }
        super.propertyChange(e);
    }

    public abstract void doAction(String name);
    protected abstract void selectionChanged();

    protected void initMenu(Menu menu, String[] hints, String[] items) {
        for (int i = 0; i < hints.length; ++i) {
            // Items start unchecked; selectionChanged in subclasses sets the check.
            CGenericCheckboxMenuItem menuItem = new CGenericCheckboxMenuItem(hints[i], this, false);
            menuItem.setActionCommand(items[i]);
            menuItem.addItemListener(this);
            group.add(menuItem);
            menu.add(menuItem);
        }
    }
}
