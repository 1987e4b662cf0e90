package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GenericCheckboxMenuItem;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

/**
 * Swing implementation of the GenericCheckboxMenuItem interface
 */
@SuppressWarnings("serial")
public final class JGenericCheckboxMenuItem extends JCheckBoxMenuItem implements GenericCheckboxMenuItem, MenuKeyListener
{
	/**
	 * Flag which determines if the item will be told to dispose()
	 * when it is removed from a menu
	 */
	private boolean disposeOnRemoval = false;

	/** Normal Constructor */
	public JGenericCheckboxMenuItem()
	{
		// Add lister to handle return to click on the menu item
		if ( !CUtils.isMac )
			addMenuKeyListener( this );
	}

	/** Set the keycode (with modifier).  Should follow {@link KeyStroke} rules */
	public void setShortcut( int keyCode, int keyMask )
	{
		setAccelerator( KeyStroke.getKeyStroke( keyCode, keyMask) );
	}

	/** Clear the shortcut */
	public void clearShortcut()
	{
		setAccelerator( null );
	}

	/** Check to see if this is a separator */
	public boolean isSeparator()
	{
		// This item is never a separator.
		return false;
	}

	public void removeNotify()
	{
		super.removeNotify();
		// The item is disposed only after the superclass removal has run, and only when the flag
		// is set.
		if ( disposeOnRemoval )
			dispose();
	}

	public void dispose()
	{
		// Detaching the action stops the item from tracking that action's properties.
		setAction( null );
	}

	/** Set the flag which determines if the item is disposed when it is removed from a menu */
	public void setDisposeOnRemoval( boolean b )
	{
		disposeOnRemoval = b;
	}

	/**
	 * Overridden to return a {@link DefaultActionPropertyChangeListener}
	 * for this item.
	 * @param a the Action to attach to the item
	 * @return the PropertyChangeListener to attach to the item
	 */
	protected PropertyChangeListener createActionPropertyChangeListener( Action a )
	{
		return new DefaultActionPropertyChangeListener( this, a );
	}

	/**
	 * Invoked when a key has been pressed.
	 * No action is taken.
	 */
	public void menuKeyPressed( MenuKeyEvent e )
	{
	}

	/**
	 * Invoked when a key has been released.
	 * If the enter or space key has been released, then {@link #doClick(int)} is called.
	 */
	public void menuKeyReleased( MenuKeyEvent e )
	{
		// This listener is registered only on platforms other than Mac. Only a plain Enter or
		// Space on an armed, enabled item counts; any modifier key is ignored.
		if ( isArmed() && isEnabled() && e.getModifiers() == 0 &&
				( e.getKeyCode( ) == KeyEvent.VK_ENTER || e.getKeyCode( ) == KeyEvent.VK_SPACE ) )
		{
			// The menu path is closed before the click, so the menu is gone when the action runs.
			MenuSelectionManager.defaultManager( ).clearSelectedPath( );
			// A hold time of 0 clicks the item without showing it pressed.
			doClick( 0 );
		}
	}

	/**
	 * Invoked when a key has been typed.
	 * No action is taken.
	 */
	public void menuKeyTyped( MenuKeyEvent e )
	{
	}
}
