package com.dalteren.gui.swing;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.gui.GenericWindowMenu;
import com.dalteren.gui.swing.action.ToFrontAction;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * A window list whose sorted entries are ordered by ACTION_COMPARATOR.
 */
public class JGenericWindowMenu extends JGenericSortedMenu implements GenericWindowMenu
{
    private Component parentComponent;

    public JGenericWindowMenu(String label) {
        super(label);
        setComparator(ACTION_COMPARATOR);
    }

    /**
     * Override so that we can cache off the parent window.
     *
     * Also let the WindowManager fill this menu.
     */
    public void addNotify() {
        // Cached before fillMenu, because insert compares each ToFrontAction's window against it
        // to decide which entry is shown checked.
        parentComponent = SwingUtilities.windowForComponent(this);
        WindowManager.fillMenu(this);

        super.addNotify();
    }

    public void removeNotify() {
        WindowManager.menuRemoved(this);
        super.removeNotify();
        // Cleared last, so the menu keeps no reference to a window it has left.
        parentComponent = null;
    }

    public void insert(Action a) {
        // need to wrap in a menu item so it can be inserted into the menu

        // have to determine what type of GenericMenuItem it should be.
        // window menu should be a CheckboxMenu if it's the same window
        GenericMenuItem m = null;

        if(a instanceof ToFrontAction) {
            Component c = ((ToFrontAction) a).getWindow();
            if(c == parentComponent) {
                // The entry for the window that owns this menu is a checkbox shown as selected.
                JGenericCheckboxMenuItem check = new JGenericCheckboxMenuItem();
                check.setSelected(true);

                new GenericMenuItemGroup().add(check);
                m = check;
            }
        }

        if (m == null)
            m = new JGenericMenuItem();

        // set action
        m.setAction(a);

        // Add to menu
        int index = insert(m);
        // A negative result means an equal entry already exists, so the unused wrapper is
        // disposed.
        if(index < 0) {
            // insert returns indexes >= 0 if inserted
            m.dispose();
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        if(e.getPropertyName().equals("enabled")) {
            GenericMenuItem item = (GenericMenuItem) e.getSource();

            // Submenus are ignored here; only plain menu items held in
            // the sorted part of this menu are inserted or removed.
            if(!(item instanceof GenericMenu)) {
                // Handle only menu items held by this menu
                int firstSortedIndex = getFirstSorted();
                // Because the search starts at firstSortedIndex, the result is either at or past
                // it, or negative when the item is not held.
                int index = indexOf(item, firstSortedIndex);

                if(index >= firstSortedIndex) {
                    // yes it is held by this menu
                    if(((Boolean) e.getNewValue()).booleanValue()) {
                        insert(item);
                    }
                    else {
                        // Disabling an item takes it out of the menu rather than greying it out.
                        remove(index);
                    }
                }
                else {
                    super.propertyChange(e);
                }
            }
        } else if ("text".equals(e.getPropertyName())) {
            // The item needs to be resorted due to the text change.
            GenericMenuItem item = (GenericMenuItem) e.getSource();
            // Removed and re-inserted so that it lands at its new sorted position. Changing the
            // text in place would break the ordering that the binary search relies on.
            remove(item);
            insert(item);
        }
    }
}
