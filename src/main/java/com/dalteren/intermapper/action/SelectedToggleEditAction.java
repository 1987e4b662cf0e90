/*
 * An abstract toggle action whose choices can be picked only while the map is being edited, and
 * which keeps up to three menu forms showing the same checked command. These forms are a Swing
 * group in jgroup, generic menu groups in menugroups, and the AWT group inherited as group. setMap
 * subscribes to the map's "editor" property. That event, and each fired edit, call
 * selectionChanged, which is empty here for subclasses to fill in. setSelectedItem then pushes one
 * command into every group.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public abstract class SelectedToggleEditAction
    extends SelectedToggleMenuAction
    implements KaliEditListener, GenericMenuPopulator {

    /**
     * The Swing group built by initMenu(JMenu, ...); null before that call and after
     * clearButtonGroup.
     */
    protected ButtonGroup jgroup;

    /** The check-item group of each menu filled by initMenu(GenericMenu, ...). */
    protected final java.util.Map<GenericMenu, GenericMenuItemGroup> menugroups = new java.util.WeakHashMap<GenericMenu, GenericMenuItemGroup>();

    /** The action command of the checked choice, or null. */
    protected String currentSelection;

    public SelectedToggleEditAction(String name, CIMDocPanel doc) {
        super(name, doc);
    }

    public SelectedToggleEditAction(String id, Map map) {
        super(id, map);
    }

    /**
     * Moves the "editor" listener from the old map to the new one; skipped when the map is
     * unchanged so the listener is never registered twice.
     */
    public void setMap(Map map) {
        if (this.map != map) {
            if (this.map != null) {
                this.map.removePropertyChangeListener("editor", this);
            }
            if (map != null) {
                map.addPropertyChangeListener("editor", this);
            }
            super.setMap(map);
        }
    }

    public void setEnabled(boolean b) {
        // The requested state is narrowed: setEnabled(true) on a map that is not editing, or with
        // no map, leaves the action disabled.
        super.setEnabled(b && map != null && map.isEditing());
        // Disabling drops the Swing group, so its items stop notifying this action and
        // setSelectedItem no longer touches them.
        if ( ! isEnabled() && jgroup != null) {
            clearButtonGroup();
        }
    }
    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e) {
        // On a change of editor, enablement is worked out again and the checked item refreshed
        // before the parent class sees the event.
        if (e.getPropertyName() == "editor") {
            setEnabled(map.isEditing());
            selectionChanged();
        }
        super.propertyChange(e);
    }

    public void editFired(KaliEdit edit) {
        selectionChanged();
    }

    /**
     * jhints and items are parallel; items must be at least as long as jhints, or indexing fails.
     */
    protected void initMenu(JMenu menu, String[] jhints, String[] items) {
        // Calling this again replaces the group; the old one is cleared first so its items stop
        // calling itemStateChanged.
        if (jgroup != null) {
            clearButtonGroup();
        }
        jgroup = new ButtonGroup();
        for (int i = 0; i < jhints.length; ++i) {
            JCheckBoxMenuItem jmi = new JCheckBoxMenuItem(jhints[i], false);
            jmi.setActionCommand(items[i]);
            jmi.addItemListener(this);
            // New items follow the action's current enablement.
            jmi.setEnabled(isEnabled());
            jgroup.add(jmi);
            menu.add(jmi);
        }
        // Lets the subclass check the item matching the current state once all items exist.
        selectionChanged();
    }

    /**
     * labels and commands are parallel arrays; the items form one group for this menu.
     */
    protected void initMenu(GenericMenu menu, String[] labels, String[] commands, GenericMenuFactory factory) {
        GenericMenuItemGroup mgroup = new GenericMenuItemGroup();
        for (int i = 0; i < labels.length; ++i) {
            GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
            item.setLabel(labels[i]);
            item.setActionCommand(commands[i]);
            // Pre-checks the item whose command equals currentSelection; with a null selection
            // none is checked.
            item.setSelected(commands[i].equals(currentSelection));
            item.addItemListener(this);
            mgroup.add(item);
            menu.add(item);
        }
        // The WeakHashMap drops an entry once its menu is no longer referenced elsewhere; filling
        // the same menu again replaces its group.
        menugroups.put(menu, mgroup);
    }

    public String getSelectedItem() {
        return currentSelection;
    }

    protected void selectionChanged() {
    }

    /**
     * A null name clears the check in the generic groups and in the Swing group.
     */
    protected void setSelectedItem(String name) {
        currentSelection = name;
        for (GenericMenuItemGroup mgroup : menugroups.values()) {
            // The listener is off while the check moves, so checking is not taken as a choice.
            GenericCheckboxMenuItem item = mgroup.getItem(name);
            if (item != null) {
                item.removeItemListener(this);
            }
            mgroup.setSelection(item);
            if (item != null) {
                item.addItemListener(this);
            }
        }
        group.setSelected(group.getItem(name), true);
        if (jgroup != null) {
            if (name == null) {
                jgroup.setSelected(null, true);
            } else {
                AbstractButton jmi;
                for (Enumeration e = jgroup.getElements(); e.hasMoreElements(); ) {
                    jmi = (AbstractButton) e.nextElement();
                    if (name.equals(jmi.getActionCommand())) {
                        jmi.removeItemListener(this);
                        // The listener is detached so this programmatic check does not reach
                        // itemStateChanged and run doAction again.
                        jgroup.setSelected(jmi.getModel(), true);
                        jmi.addItemListener(this);
                        break;
                    }
                }
            }
        }
    }

    protected void clearButtonGroup() {
        AbstractButton jmi;
        // Buttons are copied to a list first, so the group is not changed while its elements are
        // being enumerated.
        Enumeration enum_objects = jgroup.getElements();
        LinkedList list = new LinkedList();

        while (enum_objects.hasMoreElements()) {
            jmi = (AbstractButton) enum_objects.nextElement();
            jmi.removeItemListener(this);
            list.add(jmi);
        }
        while ( ! list.isEmpty()) {
            jgroup.remove((AbstractButton) list.removeFirst());
        }
        jgroup = null;
    }
}
