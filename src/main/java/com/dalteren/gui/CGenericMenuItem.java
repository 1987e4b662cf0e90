/*
 * Binds a plain AWT menu item to a Swing Action: the action is registered as the item's
 * ActionListener, so choosing the item runs it, and the action's name and enabled flag are
 * mirrored onto the item. Other action property changes are forwarded to one listener with this
 * item as source, and action updates from other threads are deferred to the event dispatch thread.
 * dispose detaches the action and notifies the listener with a "disposed" event.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;

import java.awt.MenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * This is a CGenericMenuItem.
 */
public class CGenericMenuItem extends MenuItem
  implements ActionMenuItem, BoundPropertyChanges, PropertyChangeListener
{
  private PropertyChangeListener listener;
  private Action action;
  /**
   * True by default, so removeNotify releases the action unless this is cleared; clone copies the
   * setting.
   */
  private boolean disposeOnRemoval = true;

  public CGenericMenuItem( String label, Action action )
  {
    super( label );

    if( action != null )
      setAction( action );
  }

  public CGenericMenuItem( Action action )
  {
    this( (String)action.getValue( Action.NAME ), action );
  }

  public void removeNotify()
  {
    super.removeNotify();

    if( disposeOnRemoval )
      dispose();
  }

  /**
   * setEnabled routes here, so the "enabled" events that CGenericMenu listens for come from this
   * check.
   */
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

  public void dispose()
  {
    // Unregisters the action as ActionListener and property listener and disables the item before
    // the "disposed" event.
    setAction( null );

    if( listener != null )
    {
      listener.propertyChange( new PropertyChangeEvent( this, "disposed", null, null ) );
      listener = null;
    }
  }

  public void setDisposeOnRemoval( boolean disposeOnRemoval )
  {
    this.disposeOnRemoval = disposeOnRemoval;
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

  public Action getAction()
  {
    return( action );
  }

  public void setAction( Action action )
  {
    if( this.action != null )
    {
      removeActionListener( this.action );

      this.action.removePropertyChangeListener( this );
    }

    this.action = action;

    // Disabled with no action or a disabled one; a null action thus leaves the item unusable until
    // a new one is set.
    setEnabled( action != null && action.isEnabled() );

    if( action != null )
    {
      // Choosing the item calls the action directly with the ActionEvent the item generates.
      addActionListener( action );

      action.addPropertyChangeListener( this );
    }
  }

  public void propertyChange( PropertyChangeEvent e )
  {
    String prop = e.getPropertyName();

    if( e.getPropertyName().equals( Action.NAME ) )
    {
      final String label = e.getNewValue().toString();

      // Label and enabled updates from other threads are queued to the event thread; either way
      // they run under the tree lock.
      if( SwingUtilities.isEventDispatchThread() )
      {
        synchronized( getTreeLock() )
        {
          setLabel( label );
        }
      }
      else
        SwingUtilities.invokeLater( new Runnable()
          {
            public void run()
            {
              synchronized( getTreeLock() )
              {
                setLabel( label );
              }
            }

          } );
    }
    else if( prop.equals( "enabled" ) )
    {
      final boolean enabled = (Boolean)e.getNewValue();

      if( SwingUtilities.isEventDispatchThread() )
      {
        synchronized( getTreeLock() )
        {
          setEnabled( enabled );
        }
      }
      else
        SwingUtilities.invokeLater( new Runnable()
          {
            public void run()
            {
              synchronized( getTreeLock() )
              {
                setEnabled( enabled );
              }
            }

          } );
    }
    else if( prop.equals( "disposed" ) )
      dispose();
    else
    {
      if( listener != null )
      {
        Object propagationId = e.getPropagationId();

        // Re-sourced to this item, with the original propagation ID kept.
        e = new PropertyChangeEvent( this, prop, e.getOldValue(), e.getNewValue() );

        e.setPropagationId( propagationId );

        listener.propertyChange( e );
      }
    }
  }

  public Object clone()
  {
    // The copy shares the same action object; when it is non-null, both items register with it as
    // listeners.
    CGenericMenuItem item = new CGenericMenuItem( getLabel(), action );

    item.setDisposeOnRemoval( disposeOnRemoval );
    item.setActionCommand( getActionCommand() );
    item.setShortcut( getShortcut() );

    return( item );
  }

}
