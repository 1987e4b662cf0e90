package com.dalteren.gui;

import java.awt.event.ActionListener;

import javax.swing.Action;

/**
 * <CODE>GenericMenuItem</CODE> offers methods on {@link JMenuItem} objects.
 */
public interface GenericMenuItem
{
    /**
     * Sets the associated label of this object.
     * @param label the label of the object.
     * @see #getLabel()
     */
    public void setLabel(String label);
    
    /**
     * Gets the associated label of this object.
     * @return the label of the object.
     * @see #setLabel(String)    
     */
    public String getLabel();
    
    /**
     * Sets whether the item is enabled.
     * @param enabled <CODE>true</CODE> enables this object.
     */
    public void setEnabled(boolean enabled);
    
    /**
     * Gets the enabled status of the object.
     * @return <CODE>true</CODE> if the object is enabled.  <CODE>false</CODE> otherwise.
     */
    public boolean isEnabled();

    /**
     * Associates an action with this menu item.
     * @param action the action to associate with this object.    
     * @see #getAction()
     */
    public void setAction(Action action);
    
    /**
     * Gets the action associated with this item.
     * @return the action associated with this item.
     */
    public Action getAction();
    
    /**
     * Sets the action command associated with the action.
     * @param command the action command string.
     */
    public void setActionCommand(String command);
    
    /**
     * Gets the action command associated with the action.
     * @return the action command.
     */
    public String getActionCommand();
    
    /**
     * Sets the mnemonic character.
     * @param mnemonic the mnemonic character to use.
     */
    public void setMnemonic(int mnemonic);

    /**
     * Gets the mnemonic.
     * @return the mnemonic character.
     */
    public int getMnemonic();
    
    /**
     * Sets the keyboard shortcut assigned to this item.
     * @param key the accelerator key.
     * @param mask the accelerator mask.
     */
    public void setShortcut(int key, int mask);

    /**
     * Clears the keyboard shortcut assigned to this item.
     */
    public void clearShortcut();
    
    /**
     * Adds an {@link ActionListener} to listen for events.
     * @param listener the listener for action events.
     */
    public void addActionListener(ActionListener listener);

    /**
     * Removes an {@link ActionListener} from listening for events.
     * @param listener the listener for action events.
     */
    public void removeActionListener(ActionListener listener);
    
    /*---------------------------------------------------------------------------------------- 
     * General methods
     *--------------------------------------------------------------------------------------*/    
    /**
     * @return whether this object is a separator.
     */
    public boolean isSeparator();
    
    /**
     * This method is invoked if the menu item is being permanently disposed of.
     */
    public void dispose();
    
    /**
     * Defines whether to automatically call {@link #dispose} when removing
     * this menu item from a menu.
     * @param disposeOnRemoval <B>true</B> to dispose of this menu item
     * when removing an item from a menu.
     */
	public void setDisposeOnRemoval(boolean disposeOnRemoval);
    
}
