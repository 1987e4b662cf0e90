/*
 * Tracks one selected checkbox menu item among those added, so checking one item unchecks the one
 * checked before. add registers the group as each item's listener and adopts an already checked
 * item as the new selection. itemStateChanged then routes user clicks through setSelected, which
 * checks the new item and unchecks the previous one. remove detaches the listener and forgets the
 * selection if it was that item.
 */
package com.dalteren.gui;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MenuItemGroup
    implements ItemListener
{
    /**
     * Kept in insertion order, so getItem returns the earliest added match.
     */
    private List items = new LinkedList();
    
    private CheckboxMenuItem selection;
    
    public void add( CheckboxMenuItem item )
    {
        if (item != null)
        {
            item.addItemListener( this );
            this.items.add( item );
            
            // An item added unchecked leaves the current selection alone, since setSelected
            // ignores false.
            setSelected( item , item.getState() );
        }
    }
    
    public void remove( CheckboxMenuItem item )
    {
        if (item != null && this.items.remove( item ))
        {
            item.removeItemListener( this );
            
            // Only the reference is dropped; the removed item keeps its checked state.
            if (item == this.selection)
                this.selection = null;
        }
    }
    
    public CheckboxMenuItem getSelection()
    {
        return this.selection;
    }
    
    public boolean isSelected( CheckboxMenuItem item )
    {
        return (this.selection == item);
    }
    
    /**
     * Selects <code>item</code> and deselects the previous selection; does nothing when
     * <code>select</code> is <code>false</code>.
     */
    
    public void setSelected( CheckboxMenuItem item , boolean select )
    {
        if (select)
        {
            CheckboxMenuItem previous = this.selection;
            
            // A null item clears the selection without checking anything, yet the previous item is
            // still unchecked below.
            if ((this.selection = item) != null)
                this.selection.setState( true );
            
            if (previous != this.selection && previous != null)
                previous.setState( false );
        }
    }
    
    /**
     * Returns the first item whose action command equals <code>actionCommand</code>, or <code>null</code>.
     */
    
    public CheckboxMenuItem getItem( String actionCommand )
    {
        CheckboxMenuItem item;
        
        if (actionCommand != null)
        {
            for (Iterator iter = this.items.iterator(); iter.hasNext(); )
            {
                item = (CheckboxMenuItem)iter.next();

                if (actionCommand.equals( (item.getActionCommand()) ))
                    return item;
            }
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    
    public void itemStateChanged( ItemEvent e )
    {
        CheckboxMenuItem item = (CheckboxMenuItem)e.getSource();
        
        // Unchecking the current selection re-checks it, so a click cannot leave the group empty;
        // unchecking any other item is ignored.
        if (item == this.selection || e.getStateChange() == ItemEvent.SELECTED)
            setSelected( item , true );
    }
}
