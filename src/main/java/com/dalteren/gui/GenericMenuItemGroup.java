package com.dalteren.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;

/**
 * A <CODE>GenericMenuItemGroup</CODE> makes a set of checkbox menu items
 * behave as mutually exclusive radio items.
 */
public class GenericMenuItemGroup
    implements ItemListener
{
    /*---------------------------------------------------------------------------------------- 
     * Instance variables
     *--------------------------------------------------------------------------------------*/
    /** The items in the group */
    protected final List<GenericCheckboxMenuItem> items;
    
    /** The selected item */
    protected GenericCheckboxMenuItem selection;

    /*---------------------------------------------------------------------------------------- 
     * Constructors
     *--------------------------------------------------------------------------------------*/
    /**
     * Constructs a menu item group.
     */
    public GenericMenuItemGroup(List<GenericCheckboxMenuItem> items, GenericCheckboxMenuItem selection)
    {
        // The list is kept by reference, not copied, so the caller and any group built from this
        // one share the same items. No listeners are added here, so listed items don't report
        // changes to this group.
        this.items=items;
        this.selection=selection;
    }
    
    /**
     * Constructs a menu item group.
     */
    public GenericMenuItemGroup()
    {
        this(new LinkedList(),null);
    }
    
    /**
     * Constructs a menu item group, copying parameters from an old one.  
     * Removes the old item listener.
     */
    public GenericMenuItemGroup(GenericMenuItemGroup oldGroup)
    {
        // The new group shares the old group's list, so later adds or removes through either group
        // change both.
        this(oldGroup.items,oldGroup.selection);
        for(GenericCheckboxMenuItem item : this.items)
        {
            // Null entries are skipped. Each item's listener moves from the old group to this one,
            // so the old group stops reacting to its items.
            if(item!=null)
            {
                item.addItemListener(this);
                item.removeItemListener(oldGroup);
            }
        }
    }
    
    /*---------------------------------------------------------------------------------------- 
     * Group methods
     *--------------------------------------------------------------------------------------*/
    /**
     * Adds an item to the button group.
     * @param item the item to add.
     * @see #remove(GenericCheckboxMenuItem)
     */
    public void add(GenericCheckboxMenuItem item)
    {
        if(item!=null)
        {
            // The listener is registered before the selection sync. An item that arrives checked
            // becomes the selection and unchecks the previous one.
            item.addItemListener(this);
            this.items.add(item);
            
            // Set selection?
            if(item.isSelected())
                setSelection(item);
        }
    }
    
    /**
     * Removes an item from the button group.
     * @param item the item to remove.
     * @see #add(GenericCheckboxMenuItem)
     */
    public void remove(GenericCheckboxMenuItem item)
    {
        // Only items actually in the list are detached. Removing the selection leaves no
        // selection, and the item's own checked state is not changed.
        if(item!=null && this.items.remove(item))
        {
            item.removeItemListener(this);
            if(item==this.selection)
                this.selection=null;
        }
    }
    
    /**
     * Gets the current selection.  May be null (objects are removed, none selected, etc.).
     * @return the currently selected item.  May be null (objects are removed, none selected, etc.).
     */
    public GenericCheckboxMenuItem getSelection()
    {
        return this.selection;
    }
    
    /**
     * Checks if the given item is selected.
     * @param item the menu item to check.
     * @return whether the given menu item is the current selection.
     */
    public boolean isSelected(GenericCheckboxMenuItem item)
    {
        return this.selection==item;
    }
    
    /**
     * Sets the current selection
     * @param item the new selection.  May be null (objects are removed, none selected, etc.).
     */
    public void setSelection(GenericCheckboxMenuItem item)
    {
        // The field is updated before any setSelected call. If setSelected fires an item event
        // back into this group, the nested setSelection finds nothing left to change, and the old
        // item's deselect is ignored. A null item clears the selection and unchecks the old one.
        GenericCheckboxMenuItem oldSelection=this.selection;
        this.selection=item;
        
        // Sync selection
        if(this.selection!=null && !this.selection.isSelected())
            this.selection.setSelected(true);
        
        // Deselect prior item
        if(oldSelection!=this.selection && oldSelection!=null && oldSelection.isSelected())
            oldSelection.setSelected(false);
    }
    
     /**
     * Gets an object in the list by its command.
     * @param command the action command to look for.
     * @see Action#ACTION_COMMAND_KEY
     * @see ActionEvent#getActionCommand
     * @return the menu item with the given command string or <B>null</B> if not found.
     */
   public GenericCheckboxMenuItem getItem(String command)
    {
        // A null command matches nothing. The first item with an equal command wins.
        if(command!=null)
        {
            for(GenericCheckboxMenuItem item : this.items)
            {
                if(item!=null && command.equals(item.getActionCommand()))
                    return item;
            }
        }
        return null;
    }

    /*---------------------------------------------------------------------------------------- 
     * ItemListener implementation.
     *--------------------------------------------------------------------------------------*/
    /** The item state has changed */
    public void itemStateChanged(ItemEvent evt)
    {
        GenericCheckboxMenuItem item=(GenericCheckboxMenuItem)evt.getSource();
        // A DESELECTED event on the current selection re-selects it, so the user can't uncheck the
        // chosen radio item. Events from other items matter only when they become SELECTED.
        if(item==this.selection || evt.getStateChange()==ItemEvent.SELECTED)
            setSelection(item);
    }
}
