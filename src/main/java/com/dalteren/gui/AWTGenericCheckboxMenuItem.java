/*
 * An AWT checkbox menu item that mirrors a Swing Action. setAction registers the item as a
 * listener on the action, and propertyChange turns the action's name, "selected" and "enabled"
 * changes into label, checkbox-state and enabled changes, run on the event dispatch thread under
 * the AWT tree lock. When setState changes the check mark and the action is a ToggleAction, the
 * item fires the action with a prebuilt ActionEvent and then re-reads the action's state, so the
 * action decides the final state. One listener, usually the parent menu, receives "enabled",
 * "text" and "disposed" events, plus other action properties re-sourced from this item.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.action.ToggleAction;

import java.awt.CheckboxMenuItem;
import java.awt.MenuContainer;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * @todo Improve how label is set
 **/
public class AWTGenericCheckboxMenuItem extends CheckboxMenuItem
	implements GenericCheckboxMenuItem, BoundPropertyChanges, PropertyChangeListener
{
	/**
	 * Built once in the constructor from the initial label, so later label changes do not change
	 * its command string.
	 */
	private final ActionEvent actionEvent;
	/**
	 * Only one listener is held; adding another replaces it.
	 */
	private PropertyChangeListener listener;
	private Action action;
	/**
	 * While true, removeNotify disposes the item and detaches its action; AWTGenericListMenu
	 * clears it for disabled items it takes out and may re-insert.
	 */
	private boolean disposeOnRemoval = true;
	
	public AWTGenericCheckboxMenuItem()
	{
		this(null,null);
	}
	
	public AWTGenericCheckboxMenuItem(Action action)
	{
		// The action must be non-null here, and its NAME value must be a String or null.
		this((String)action.getValue(Action.NAME),action);
	}
	
	public AWTGenericCheckboxMenuItem(String label, Action action)
	{
		this(label,action,false);
	}
	
	public AWTGenericCheckboxMenuItem(String label, Action action, boolean state)
	{
		super(label,state);
		
		// @todo Determine correct id value
		this.actionEvent = new ActionEvent(this,-1,label);
		
		// setAction also copies the action's enabled state; without an action the item keeps the
		// AWT default.
		if (action!=null)
			setAction(action);
	}
	
	public void addNotify()
	{
		super.addNotify();
		
		// sync the state with the toggle action
		if (action instanceof ToggleAction)
		{
			// The state is read now but applied later, after the peer created by super.addNotify
			// exists.
			final boolean state = ((ToggleAction)action).getState();
		
			// update state when event queue next flushed
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					synchronized (getTreeLock()) {
						// setStateImpl is used so this sync does not fire the action back.
						setStateImpl(state);
					}
				}
			});
		}
	}
	
	public void removeNotify()
	{
		super.removeNotify();
		
		if (disposeOnRemoval)
			dispose();
	}
	
	public void dispose()
	{
		// Detaches from the current action and, through setEnabled(false), may emit an "enabled"
		// event before "disposed".
		setAction(null);
		
		if (listener!=null)
		{
			listener.propertyChange(
				new PropertyChangeEvent(this,"disposed",null,null));
			
			// Cleared so no later change reaches the old listener.
			listener = null;
		}
	}
	
	public void setDisposeOnRemoval(boolean disposeOnRemoval)
	{
		this.disposeOnRemoval = disposeOnRemoval;
	}
	
	/**
	 * AWT's setEnabled delegates to this deprecated method, so both routes pass through here and
	 * fire the event.
	 */
	public void enable(boolean enabled)
	{
		final boolean requestedState = enabled;
		final boolean enableChanges;
		
		// Compare-and-set runs under the item's monitor; the listener is called outside it.
		synchronized (this) {
			boolean wasEnabled = isEnabled();
			if (enabled!=wasEnabled) {
				// The change is measured by re-reading isEnabled, so an event fires only if the
				// state really flipped.
				super.enable(requestedState);
				
				// ** override doesn't always set enabled!!!
				enableChanges = (isEnabled() != wasEnabled);
			} else {
				enableChanges = false;
			}
		}
		
		// @todo is this still necessary?
		if (listener!=null && enableChanges)
		{
			// Old and new values follow the request: enable(false) on an enabled item sends TRUE
			// to FALSE.
			if (requestedState) {
				listener.propertyChange(new PropertyChangeEvent(
					this,"enabled",Boolean.FALSE,Boolean.TRUE));
			} else {
				listener.propertyChange(new PropertyChangeEvent(
					this,"enabled",Boolean.TRUE,Boolean.FALSE));
			}
		}
	}
	
	/** sets the state and, if it changed, notifies the toggle action */
	public void setState(boolean state)
	{
		final boolean oldState = getState();
		// Changes only the check mark; the action is told below.
		setStateImpl(state);
		
		// Example: an unchecked item is checked, the ToggleAction handles the event but keeps
		// false, and the second setStateImpl unchecks the item again.
		if (isEnabled() && getState()!=oldState && action instanceof ToggleAction)
		{
			// notify the action of the change
			action.actionPerformed(actionEvent);
			
			// ensure in sync with action
			setStateImpl(((ToggleAction)action).getState());
		}
	}
	
	/**
	 * Bypasses the override so state synced from the action never fires the action again.
	 */
	private void setStateImpl(boolean state)
	{
		super.setState(state);
	}
	
	public void setLabel(String label)
	{
		// If super.setLabel throws a NullPointerException, newLabel stays the requested label and
		// the comparison below still runs.
		String oldLabel = null;
		String newLabel = label;
		
		try {
			synchronized (this)
			{
				oldLabel = getLabel();
				super.setLabel(label);
				newLabel = getLabel();
			}
		} catch (NullPointerException npe) {
			// ** ignored; the finally block still runs
		} finally {
			// The component name always follows the requested label, even when setting the label
			// failed.
			setName(label);
			
			// @todo clean up - use hashCode
			if (listener!=null && oldLabel!=newLabel &&
				(null==oldLabel || !oldLabel.equals(newLabel)))
			{
				listener.propertyChange(new PropertyChangeEvent(
					this,"text",oldLabel,newLabel));
			}
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.listener = listener;
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		// Identity match; a different listener is left in place.
		if (this.listener==listener)
			this.listener = null;
	}
	
	public Action getAction()
	{
		return action;
	}
	
	/**
	 * Detaches from the old action, enables the item only if the new action is non-null and
	 * enabled, then listens to the new action.
	 */
	public void setAction(Action action)
	{
		if (this.action!=null)
		{
			removeActionListener(this.action);
			this.action.removePropertyChangeListener(this);
		}
		
		this.action = action;
		setEnabled(action!=null && action.isEnabled());
		
		if (action!=null)
		{
			action.addPropertyChangeListener(this);
		}
	}
	
	public void propertyChange(PropertyChangeEvent e)
	{
		String property = e.getPropertyName();
		
		// Action.NAME changes relabel the item; the new value must be non-null.
		if (e.getPropertyName().equals(Action.NAME))
		{
			final String label = e.getNewValue().toString();
			
			// On the dispatch thread the change is applied at once; from other threads it is
			// queued.
			if (SwingUtilities.isEventDispatchThread()) {
				synchronized (getTreeLock())
				{
					setLabel(label);
				}
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						synchronized (getTreeLock())
						{
							setLabel(label);
						}
					}
				});
			}
		}
		else if ("selected".equals(property))
		{
			// The value must be a Boolean; setStateImpl keeps the action from being fired again.
			final boolean selected = ((Boolean)e.getNewValue()).booleanValue();
			
			if (SwingUtilities.isEventDispatchThread()) {
				synchronized (getTreeLock())
				{
					setStateImpl(selected);
				}
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						synchronized (getTreeLock())
						{
							setStateImpl(selected);
						}
					}
				});
			}
		}
		else if (property.equals("enabled"))
		{
			final boolean enabled = ((Boolean)e.getNewValue()).booleanValue();
			
			// only act when the state actually changes
			if (enabled != isEnabled())
			{
				// Same work on either thread: enable a disabled GenericMenuItem parent first, so
				// the item is reachable, then set this item's state.
				if (SwingUtilities.isEventDispatchThread()) {
					synchronized (getTreeLock())
					{
						// enable the parent too if it is disabled
						MenuContainer parent = getParent();
						if (enabled && parent instanceof GenericMenuItem &&
							!((GenericMenuItem)parent).isEnabled())
						{
							((GenericMenuItem)getParent()).setEnabled(true);
						}
						
						setEnabled(enabled);
					}
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							synchronized (getTreeLock())
							{
								// enable the parent too if it is disabled
								MenuContainer parent = getParent();
								if (enabled && parent instanceof GenericMenuItem &&
									!((GenericMenuItem)parent).isEnabled())
								{
									((GenericMenuItem)getParent()).setEnabled(true);
								}
								
								setEnabled(enabled);
							}
						}
					});
				}
			}
		}
		else if (property.equals("disposed"))
		{
			// Disposal of the action disposes this item too.
			dispose();
		}
		else if (listener!=null)
		{
			// Other properties are forwarded with this item as source, keeping the original
			// propagation id.
			Object propagationId = e.getPropagationId();
			e = new PropertyChangeEvent(
				this,property,e.getOldValue(),e.getNewValue());
			
			e.setPropagationId(propagationId);
			listener.propertyChange(e);
		}
	}
	
	public void clearShortcut()
	{
		deleteShortcut();
	}
	
	public void setShortcut(int keyCode, int modifiers)
	{
		// Only the shift bit of the modifiers is kept; MenuShortcut adds the platform menu key
		// itself.
		setShortcut(new MenuShortcut(keyCode,(modifiers&KeyEvent.SHIFT_MASK)!=0));
	}
	
	public void setMnemonic(int keyCode)
	{
		// ** todo
	}
	
	public int getMnemonic()
	{
		// ** todo
		return 0;
	}
	
	public void setSelected(boolean selected)
	{
		// Goes through setState, so a ToggleAction is fired.
		setState(selected);
	}
	
	public boolean isSelected()
	{
		return getState();
	}
	
	public boolean isSeparator()
	{
		return false;
	}
}
