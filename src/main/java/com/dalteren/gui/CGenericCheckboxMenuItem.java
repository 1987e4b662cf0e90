/*
 * Binds an AWT check-box menu item to a Swing Action, mirroring the action's name, enabled flag
 * and "selected" value onto the item and forwarding other action property changes to one listener.
 * Action updates made off the event dispatch thread are queued with invokeLater and applied under
 * the tree lock. When setState flips the mark on an enabled item whose action is a ToggleAction,
 * the action runs and the mark then follows the action's own state.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.action.ToggleAction;

import java.awt.CheckboxMenuItem;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * This is a CGenericCheckboxMenuItem.
 */
public class CGenericCheckboxMenuItem extends CheckboxMenuItem
  implements ActionMenuItem, BoundPropertyChanges, PropertyChangeListener
{
  /**
   * Reused for every action call from setState; its command is the construction-time label and
   * does not follow later label changes.
   */
  private final ActionEvent actionEvent;

  /**
   * Single listener slot, filled by a CGenericMenu's add; registering another listener replaces
   * the previous one.
   */
  private PropertyChangeListener listener;
  private Action action;
  private boolean disposeOnRemoval = true;

  public CGenericCheckboxMenuItem( String label, Action action, boolean state )
  {
    super( label, state );

    this.actionEvent = new ActionEvent( this, -1, label );

    if( action != null )
      setAction( action );
  }

  public CGenericCheckboxMenuItem( String label, Action action )
  {
    this( label, action, false );
  }

  public CGenericCheckboxMenuItem( Action action )
  {
    this( (String)action.getValue( Action.NAME ), action );
  }

  public void addNotify()
  {
    super.addNotify();

    // Calls the superclass setState directly, so syncing the mark to the ToggleAction when the
    // peer appears does not run the action.
    if( action instanceof ToggleAction )
      super.setState( ((ToggleAction)action).getState() );
  }

  public void removeNotify()
  {
    super.removeNotify();

    // True by default, so removal from a menu releases the action unless
    // setDisposeOnRemoval(false) was called first.
    if( disposeOnRemoval )
      dispose();
  }

  public void dispose()
  {
    // Detaching the action also disables the item, so if it was enabled an "enabled" event reaches
    // the containing menu before the "disposed" one.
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

  /**
   * MenuItem.setEnabled routes here; the listener hears only real changes, and is called after the
   * lock is released.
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

  public void setState( boolean state )
  {
    boolean oldState = getState();

    setStateImpl( state );

    // Example: on an enabled unchecked item, setState(true) runs the action once; if the action's
    // state is still false afterwards, the mark goes back to false.
    if( isEnabled() && (getState() != oldState) )
    {
      if( action instanceof ToggleAction )
      {
        action.actionPerformed( actionEvent );

        setStateImpl( ((ToggleAction)action).getState() );
      }
    }
  }

  /**
   * Bypasses the action-running override; used when the change comes from the action itself, so it
   * is not echoed back to it.
   */
  private void setStateImpl( boolean state )
  {
    super.setState( state );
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

      // Fires only on a real change: identical or both-null labels, or equal strings such as
      // "Open" to "Open", send nothing.
      if( listener != null && old != text && (old == null || !old.equals( text )) )
        listener.propertyChange( new PropertyChangeEvent( this, "text", old, text ) );
    }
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

    // The item is enabled only with a non-null, enabled action, so a null action leaves it
    // disabled.
    setEnabled( action != null && action.isEnabled() );

    if( action != null )
    {
      action.addPropertyChangeListener( this );
    }
  }

  public void propertyChange( PropertyChangeEvent e )
  {
    String prop = e.getPropertyName();

    if( e.getPropertyName().equals( Action.NAME ) )
    {
      final String label = e.getNewValue().toString();

      // Already on the event thread the label is applied at once; otherwise it is queued, with the
      // tree lock held either way.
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
    else if( prop == "selected" )
    {
      final boolean selected = (Boolean)e.getNewValue();

      if( SwingUtilities.isEventDispatchThread() )
      {
        synchronized( getTreeLock() )
        {
          setStateImpl( selected );
        }
      }
      else
      {
        SwingUtilities.invokeLater( new Runnable()
          {
            public void run()
            {
              synchronized( getTreeLock() )
              {
                setStateImpl( selected );
              }
            }

          } );
      }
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
        // Other properties are re-sent with this item as source while keeping the original
        // propagation ID.
        Object propagationId = e.getPropagationId();

        e = new PropertyChangeEvent( this, prop, e.getOldValue(), e.getNewValue() );

        e.setPropagationId( propagationId );

        listener.propertyChange( e );
      }
    }
  }

}
