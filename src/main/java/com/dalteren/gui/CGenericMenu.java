/*
 * Items added through add or insert are subscribed to when they report property changes, and their
 * "enabled" events make the menu recompute its own state. insert can place items by a comparator
 * and skips an action already present. removeNotify removes and disposes every item, then tells
 * the listener the menu is gone. Since the menu reports its own enabled changes, a nested
 * CGenericMenu keeps its parent menu's state current.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;

import java.awt.Menu;
import java.awt.MenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;

import javax.swing.Action;

/**
 * A Menu that reports its enabled state and label changes to a listener and keeps itself enabled only while one of its items is.
 */
public class CGenericMenu extends Menu implements BoundPropertyChanges, PropertyChangeListener
{
  /**
   * Orders action items by their actions when the new item's action is Comparable; used only if
   * passed to setComparator.
   */
  public static final Comparator DEFAULT_COMPARATOR = new ActionMenuItemComparator();

  /**
   * Null by default, in which case insert simply appends.
   */
  protected Comparator comparator;

  private PropertyChangeListener listener;

  public CGenericMenu( String label )
  {
    this( label, false );
  }

  public CGenericMenu( String label, boolean tearOff )
  {
    super( label, tearOff );
  }

  public void setComparator( Comparator c )
  {
    this.comparator = c;
  }

  public void addPropertyChangeListener( PropertyChangeListener l )
  {
    this.listener = l;
  }

  public void removePropertyChangeListener( PropertyChangeListener l )
  {
    if( this.listener == l )
      this.listener = null;
  }

  public void enable( boolean enable )
  {
    boolean firePropertyChange = false;

    synchronized( this )
    {
      boolean oldValue = isEnabled();

      super.enable( enable );

      if( isEnabled() != oldValue )
        firePropertyChange = true;
    }

    if( listener != null && firePropertyChange )
    {
      if( enable )
        listener.propertyChange( new PropertyChangeEvent( this, "enabled", Boolean.FALSE, Boolean.TRUE ) );
      else
        listener.propertyChange( new PropertyChangeEvent( this, "enabled", Boolean.TRUE, Boolean.FALSE ) );
    }
  }

  public void setLabel( String label )
  {
    String old = null;
    String text = label;

    try
    {
      synchronized( this )
      {
        old = getLabel();

        super.setLabel( label );

        text = getLabel();
      }
    }
    catch( NullPointerException exc )
    {
      // Ignored; the name is still set and the listener notified below
    }
    finally
    {
      setName( label );

      if( listener != null && old != text && (old == null || !old.equals( text )) )
        listener.propertyChange( new PropertyChangeEvent( this, "text", old, text ) );
    }
  }

  public void removeNotify()
  {
    synchronized( getTreeLock() )
    {
      try
      {
        super.removeNotify();
      }
      catch( ArrayIndexOutOfBoundsException exc )
      {
        // If the superclass throws this, items drop their peers one by one, starting from the end
        // of the list.
        for( int i = getItemCount() - 1; i > 0; i-- )
          getItem( i ).removeNotify();
      }
    }

    disposeAll();

    if( listener != null )
    {
      listener.propertyChange( new PropertyChangeEvent( this, "disposed", null, null ) );
      listener = null;
    }
  }

  /**
   * Empties the menu from the front; the flag makes an item with a peer dispose itself on removal,
   * and the explicit dispose covers any item still holding an action.
   */
  public void disposeAll()
  {
    synchronized( getTreeLock() )
    {
      while( getItemCount() > 0 )
      {
        MenuItem item = getItem( 0 );

        boolean isActionItem = item instanceof ActionMenuItem;

        if( isActionItem )
          ((ActionMenuItem)item).setDisposeOnRemoval( true );

        // Goes through this class's remove, so the item is unsubscribed and enablement rechecked
        // on each pass.
        remove( 0 );

        if( isActionItem && ((ActionMenuItem)item).getAction() != null )
          ((ActionMenuItem)item).dispose();
      }
    }
  }

  public void addSeparator()
  {
    // AWT shows a "-" label as a separator; it is disabled so it never keeps the menu enabled in
    // checkEnabled.
    MenuItem item = new MenuItem( "-" );

    item.setEnabled( false );
    add( item );
  }

  public MenuItem add( MenuItem item )
  {
    MenuItem added = super.add( item );

    if( added instanceof BoundPropertyChanges )
      addBoundItem( (BoundPropertyChanges)added );

    checkEnabled();

    return( added );
  }

  protected void addBoundItem( BoundPropertyChanges item )
  {
    item.addPropertyChangeListener( this );
  }

  public void remove( int index )
  {
    synchronized( getTreeLock() )
    {
      MenuItem item = getItem( index );

      // Unsubscribing before removal keeps "enabled" or "disposed" events the item fires while
      // being removed from reaching this menu.
      if( item instanceof BoundPropertyChanges )
        removeBoundItem( (BoundPropertyChanges)item );

      super.remove( index );
    }

    checkEnabled();
  }

  protected void removeBoundItem( BoundPropertyChanges item )
  {
    item.removePropertyChangeListener( this );
  }

  /**
   * Enables this menu if at least one of its items is enabled.
   */
  protected void checkEnabled()
  {
    boolean enabled = false;

    synchronized( getTreeLock() )
    {
      int c = getItemCount();

      // Stops at the first enabled item; an empty menu, or one of only disabled items and
      // separators, ends disabled.
      for( int i = 0; !enabled && i < c; i++ )
        enabled = getItem( i ).isEnabled();
    }

    setEnabled( enabled );
  }

  protected int getFirstSorted()
  {
    return( 0 );
  }

  /**
   * Inserts the item at its sorted position, skipping it if an item with the same action is already present.
   */
  public void insert( MenuItem item )
  {
    final Comparator comparator = this.comparator;

    if( comparator != null )
    {
      int index = getFirstSorted();
      int itemCount = getItemCount();
      int diff = 0;

      // index advances after each comparison, including the one that turns negative, hence the
      // insert at index - 1. Example: items [A, C], inserting B: B vs A gives a positive diff, B
      // vs C a negative one, the loop exits with index 2, and B goes to position 1.
      for( ; index < itemCount && diff >= 0; index++ )
      {
        MenuItem verify = getItem( index );
        diff = comparator.compare( item, verify );

        // An equal comparison with an equal non-null action marks a duplicate, so nothing is
        // added.
        if( diff == 0 && item instanceof ActionMenuItem && verify instanceof ActionMenuItem && ((ActionMenuItem)item).getAction() != null &&
          ((ActionMenuItem)item).getAction().equals( ((ActionMenuItem)verify).getAction() ) )
        {
          return;
        }
      }

      if( diff < 0 )
        insert( item, index - 1 );
      else
        add( item );
    }
    else
      add( item );
  }

  public void propertyChange( PropertyChangeEvent e )
  {
    if( e.getPropertyName().equals( "enabled" ) )
      checkEnabled();
  }

  private static class ActionMenuItemComparator
    implements Comparator
  {
    public int compare( Object o1, Object o2 )
    {
      if( o1 instanceof ActionMenuItem && o2 instanceof ActionMenuItem )
      {
        Action a1 = ((ActionMenuItem)o1).getAction();

        if( a1 instanceof Comparable )
          return( ((Comparable)a1).compareTo( ((ActionMenuItem)o2).getAction() ) );
      }

      // Non-action items, or actions that are not Comparable, count as greater, so insert appends
      // them.
      return( 1 );
    }

  }

}
