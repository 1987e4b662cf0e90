package com.dalteren.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;

/**
 * A <CODE>GenericRadioMenuPopulator</CODE> adds a set of mutually exclusive
 * radio items to a menu.
 */
public class GenericRadioMenuPopulator
    implements GenericMenuPopulator, ItemListener
{
    /*---------------------------------------------------------------------------------------- 
     * Instance variables
     *--------------------------------------------------------------------------------------*/
    /** The menu item labels */
    private final String[] labels;
    
    /** The menu item commands */
    private final String[] commands;
    
    /** The action */
    private final Action action;
    
    /** The menu to populate */
    private GenericMenu menu;
    
    /** The menu item group */
    private GenericMenuItemGroup group;
    
    /*---------------------------------------------------------------------------------------- 
     * Constructors
     *--------------------------------------------------------------------------------------*/
    /**
     * Constructs a menu populator.
     * @param action the associate action for invoking parent actions.
     * @param labels the labels for the radio items.
     * @param actions the action commands for the radio items.
     */
    public GenericRadioMenuPopulator(Action action, String[] labels, String[] actions)
    {
        // The arrays are held by reference. commands must be at least as long as labels, because
        // initMenu indexes both with the same i.
        this.action      = action;
        this.labels      = labels;
        this.commands    = actions;
    }

    /*---------------------------------------------------------------------------------------- 
     * GenericMenuPopulator implementation
     *--------------------------------------------------------------------------------------*/
    /** Initializes menu */
    public void initMenu( GenericMenu menu, GenericMenuFactory menuFactory)
    {
        initMenu(menu,this.labels,this.commands,menuFactory);
    }
    
    /*---------------------------------------------------------------------------------------- 
     * Specialized methods
     *--------------------------------------------------------------------------------------*/
    /**
     * Enables the radio menu.
     * @param enabled <B>true</B> to enable the associated menu.
     */
    public void setEnabled(boolean enabled)
    {
        // Does nothing until initMenu has run and set the menu.
        if(this.menu!=null && this.menu.isEnabled()!=enabled)
            this.menu.setEnabled(enabled);
    }
    
    /**
     * Sets the selection in the associated menu item group.
     * @param action the selected action.
     */
    public void setSelection(String action)
    {
        // Sync selection
        if(this.group!=null)
        {
            // Determine action based on command
            this.group.setSelection(this.group.getItem(action));
        }
    }

    /*---------------------------------------------------------------------------------------- 
     * ItemListener implementation.
     *--------------------------------------------------------------------------------------*/
    /** The item state has changed */
    public void itemStateChanged(ItemEvent evt)
    {            
        // Only SELECTED events invoke the action, so unchecking the previous item through the
        // group does not fire it a second time.
        if(evt.getStateChange()==ItemEvent.SELECTED)
        {
            // Invoke the action on the selected menu item
            Object source = evt.getSource();
            ActionEvent actionEvent = new ActionEvent(
                source,
                ActionEvent.ACTION_PERFORMED,
                ((GenericMenuItem)source).getActionCommand());
            // The event carries the item's action command, so the action can tell which radio
            // choice was made.
            this.action.actionPerformed(actionEvent);
        }
    }

    /*---------------------------------------------------------------------------------------- 
     * Protected methods
     *--------------------------------------------------------------------------------------*/
    protected void initMenu(
        GenericMenu menu, 
        String[] labels,
        String[] commands,
        GenericMenuFactory menuFactory)
    {
        // Create items shown
        this.group=new GenericMenuItemGroup();
        // The state is read back after enabling rather than assumed true. The value read is
        // applied to every item and to the menu.
        this.action.setEnabled(true);
        boolean actionEnabled=action.isEnabled();
        for(int i=0;i<labels.length;i++)
        {
            // Create menu item
            GenericCheckboxMenuItem item = menuFactory.createCheckboxMenuItem();
            // The action is set before the label and command, so the values set afterwards are the
            // ones kept, as done for the menu below.
            item.setAction(this.action);
            item.removeActionListener(this.action);
            item.setLabel(labels[i]);
            // Items start unchecked, so group.add picks no selection. Nothing is selected until
            // setSelection is called.
            item.setSelected(false);
            item.setActionCommand(commands[i]);
            this.group.add(item);
            item.addItemListener(this);
            item.setEnabled(actionEnabled);
            menu.add(item);
        }

        // Save state
        this.menu=menu;
            
        // Attach the action to the menu itself while keeping its label and mnemonic,
        // without having the menu fire the action.
        String menuLabel    =menu.getLabel();
        int    menuMnemonic =menu.getMnemonic();
        menu.setAction(this.action);
        menu.removeActionListener(this.action);
        menu.setLabel(menuLabel);
        menu.setMnemonic(menuMnemonic);
        // The menu's enabled state matches the action's state read above.
        menu.setEnabled(actionEnabled);
    }
}
