/*
 * Wraps an AWT MenuItem around a Swing Action and keeps the two in step. setAction registers the
 * action as the item's action listener and the item as the action's property listener, so choosing
 * the item fires the action. The action's name, enabled and disposed changes flow back through
 * propertyChange. Other action properties are passed on, with this item as the source, to the
 * single listener set by addPropertyChangeListener. Label and enabled changes are reported to that
 * listener as "text" and "enabled" events, and dispose detaches the action and sends a final
 * "disposed" event.
 */
package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;

import java.awt.Event;
import java.awt.MenuContainer;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

// ///////////////////////////////////////////////////////////////////////////
// An AWT implementation of GenericMenuItem.
// ///////////////////////////////////////////////////////////////////////////
public class AWTGenericMenuItem extends MenuItem implements GenericMenuItem,
		BoundPropertyChanges, PropertyChangeListener
{
	/**
	 * Fixed at construction from the initial label; a later setLabel("-") does not turn the item
	 * into a separator.
	 */
	private final boolean				isSeparator;

	/**
	 * Only one listener is held: each addPropertyChangeListener replaces the previous one.
	 */
	private PropertyChangeListener		listener;
	private Action						action;
	/**
	 * When true, taking the item out of its menu (removeNotify) also disposes it, which drops the
	 * action and the listener.
	 */
	private boolean						disposeOnRemoval	= true;

	public AWTGenericMenuItem()
	{
		this((String) null, null);
	}

	public AWTGenericMenuItem(Action action)
	{
		this((String) action.getValue(Action.NAME), action);
	}

	public AWTGenericMenuItem(final String label, final Action action)
	{
		super(label);

		this.isSeparator = "-".equals(getLabel());

		if (action != null)
			setAction(action);
	}

	// ///////////////////////////////////////////////////////////////////////
	// java.awt.MenuItem overrides.
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void removeNotify()
	{
		super.removeNotify();

		if (disposeOnRemoval)
			dispose();
	}

	@Override
	public void enable(final boolean enable)
	{
		final boolean newEnable;
		final boolean changed;

		synchronized (this)
		{
			// Reading the old state and changing it under the same lock keeps a concurrent enable
			// from slipping in between, so "changed" reflects this call alone.
			final boolean enabled = isEnabled();

			if (enable != enabled)
			{
				super.enable(newEnable = enable);

				changed = isEnabled() != enabled;
			}
			else
			{
				newEnable = enable;
				changed = false;
			}
		}

		// The event is fired outside the lock so the listener can call back into the item without
		// holding it.
		if ((listener != null) && changed)
		{
			if (newEnable)
				listener.propertyChange(new PropertyChangeEvent(
						this, "enabled", Boolean.FALSE, Boolean.TRUE));
			else
				listener.propertyChange(new PropertyChangeEvent(
						this, "enabled", Boolean.TRUE, Boolean.FALSE));
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// BoundPropertyChanges implementation.
	// ///////////////////////////////////////////////////////////////////////

	public void dispose()
	{
		// Unhooks the current action; with a null action, setAction also disables the item.
		setAction(null);

		if (listener != null)
		{
			listener.propertyChange(new PropertyChangeEvent(this,
					"disposed", null, null));

			listener = null;
		}
	}

	public void setDisposeOnRemoval(boolean disposeOnRemoval)
	{
		this.disposeOnRemoval = disposeOnRemoval;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.listener = listener;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (this.listener == listener)
			this.listener = null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// AWTGenericMenuItem specific methods
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void setLabel(final String label)
	{
		String oldLabel = null;
		String newLabel = label;

		try
		{
			synchronized (this)
			{
				oldLabel = getLabel();

				super.setLabel(label);

				newLabel = getLabel();
			}
		}
		catch (final NullPointerException e)
		{
			// ignored; the name is still set and listeners notified below
		}
		finally
		{
			setName(label);

			// The reference check skips identical labels (including both null), and equals skips
			// equal strings, so "text" fires only on a real change.
			if ((listener != null) && (oldLabel != newLabel)
					&& ((oldLabel == null) || !oldLabel.equals(newLabel)))
				listener.propertyChange(new PropertyChangeEvent(this,
						"text", oldLabel, newLabel));
		}
	}

	public Action getAction()
	{
		return action;
	}

	public void setAction(Action action)
	{
		if (this.action != null)
		{
			removeActionListener(this.action);
			this.action.removePropertyChangeListener(this);
		}

		this.action = action;

		// The item's enabled state follows the action's; without an action it is disabled.
		setEnabled((action != null) && action.isEnabled());

		if (action != null)
		{
			addActionListener(action);
			action.addPropertyChangeListener(this);
		}
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		final String propertyName = event.getPropertyName();

		// The new label is applied directly on the event dispatch thread, otherwise queued with
		// invokeLater; either way under the AWT tree lock.
		if (event.getPropertyName().equals(Action.NAME))
		{
			final String label = event.getNewValue().toString();

			// always use the event queue for UI updates within
			// the AWT.

			if (SwingUtilities.isEventDispatchThread())
			{
				synchronized (getTreeLock())
				{
					setLabel(label);
				}
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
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
		else if (propertyName.equals("enabled"))
		{
			final boolean enabled = ((Boolean) event.getNewValue())
					.booleanValue();

			if (enabled != isEnabled())
			{
				// always use the event queue for UI updates within
				// the AWT.

				if (SwingUtilities.isEventDispatchThread())
				{
					synchronized (getTreeLock())
					{
						final MenuContainer parent = getParent();

						// A disabled parent menu that is a GenericMenuItem is enabled first, so a
						// newly enabled entry does not sit unreachable inside it.
						if (enabled && (parent instanceof GenericMenuItem)
								&& !((GenericMenuItem) parent).isEnabled())
							((MenuItem) getParent()).setEnabled(true);

						setEnabled(enabled);
					}
				}
				else
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							synchronized (getTreeLock())
							{
								final MenuContainer parent = getParent();

								if (enabled
										&& (parent instanceof GenericMenuItem)
										&& !((GenericMenuItem) parent)
												.isEnabled())
									((MenuItem) getParent()).setEnabled(true);

								setEnabled(enabled);
							}
						}
					});
				}
			}
		}
		else if (propertyName.equals("disposed"))
		{
			// A disposed action disposes this item too, which in turn notifies this item's own
			// listener.
			dispose();
		}
		else if (listener != null)
		{
			final Object oldPropagationId = event.getPropagationId();
			// The event is re-sourced to this item, while the propagation id is copied so
			// listeners can still match it to the original change.
			final PropertyChangeEvent newEvent = new PropertyChangeEvent(this,
					propertyName, event.getOldValue(), event.getNewValue());

			newEvent.setPropagationId(oldPropagationId);

			listener.propertyChange(newEvent);
		}
	}

	public void clearShortcut()
	{
		deleteShortcut();
	}
	
	public void setShortcut(int acceleratorKeyCode, int modifiers)
	{
		// Only the shift bit of the modifiers reaches the MenuShortcut; other modifier bits are
		// dropped.
		this.setShortcut(new MenuShortcut(acceleratorKeyCode,
				(modifiers & Event.SHIFT_MASK) != 0));
	}

	public void setMnemonic(int mnemonic)
	{
	}

	public int getMnemonic()
	{
		return 0;
	}

	public boolean isSeparator()
	{
		return isSeparator;
	}

	@Override
	public Object clone()
	{
		// Passing the action to the constructor registers the copy on the same action, so both
		// items follow it independently.
		final AWTGenericMenuItem item = new AWTGenericMenuItem(getLabel(),
				action);

		item.setDisposeOnRemoval(disposeOnRemoval);
		item.setActionCommand(getActionCommand());
		item.setShortcut(getShortcut());

		return item;
	}
}
