/*
 * Enables a set of Actions while the window holding a given component has no document-modal
 * children, and disables them while it does. The component and its window are held weakly.
 * Ancestor events re-resolve the window through checkWindow, and setWindow moves the modal-child
 * listener registration from the old window to the new one. hasModalChildren notifications then
 * flip every Action through enableItems.
 */
package com.dalteren.gui.swing;

import com.dalteren.WeakPropertyChangeDelegate;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Utility for enabling/disabling one or more Actions based on whether their associated Window has document-modal children.
 */
public class DocumentModalActionEnabler implements PropertyChangeListener, AncestorListener, Runnable
{
	protected final PropertyChangeListener propertyChangeDelegate;
	protected final List<Action> actions;
	protected final Reference<JComponent> toolbarRef;
	protected Reference<Window> windowRef;
	/**
	 * Starts false and is the state given to newly added Actions; enableItems changes it only on a
	 * real flip.
	 */
	protected boolean enabled;

	public DocumentModalActionEnabler(JComponent d)
	{
		propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		actions = new LinkedList<Action>();
		toolbarRef = new WeakReference<JComponent>(d);
		d.addAncestorListener(this);
		checkWindow();
	}

	/**
	 * Adds an Action to be enabled/disabled.
	 * @param a Action
	 */
	public void addAction(Action a)
	{
		if (!actions.contains(a)) {
			actions.add(a);
			a.setEnabled(enabled);
		}
	}

	/**
	 * Removes an Action from being enabled/disabled.
	 * @param a Action
	 */
	public void removeAction(Action a)
	{
		actions.remove(a);
	}

	public void ancestorAdded(AncestorEvent e)
	{
		checkWindow();
	}

	public void ancestorRemoved(AncestorEvent e)
	{
		// The window is checked again later on the event queue, through run(), rather than inside
		// the removal notification.
		EventQueue.invokeLater(this);
	}

	public void ancestorMoved(AncestorEvent e)
	{
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		final String type = evt.getPropertyName();
		// A true new value means modal children exist, so the Actions are disabled.
		if ("hasModalChildren".equalsIgnoreCase(type))
			enableItems(!((Boolean) evt.getNewValue()).booleanValue());
	}

	public void run()
	{
		checkWindow();
	}

	protected void enableItems(boolean b)
	{
		if (b != enabled) {
			enabled = b;
			for (Action a : actions)
				a.setEnabled(enabled);
		}
	}

	protected void checkWindow()
	{
		final Component c = toolbarRef.get();
		// If the component has been collected, the window from the last check is kept.
		if (c != null) {
			final Window win = SwingUtilities.windowForComponent(c);
			setWindow(win);
		}

		final Window win;
		if (windowRef != null)
			win = windowRef.get();
		else
			win = null;
		// The Actions are enabled only when this window reports no modal child.
		enableItems(!WindowManager.hasModalChild(win));
	}

	protected void setWindow(Window win)
	{
		final Window oldWindow;
		if (windowRef != null)
			oldWindow = windowRef.get();
		else
			oldWindow = null;
		// The old window may already have been collected, and then there is nothing to unregister
		// from.
		if (win != oldWindow) {
			if (oldWindow != null)
				WindowManager.removeDocumentModalChildListener(oldWindow, propertyChangeDelegate);

			if (win != null) {
				windowRef = new WeakReference<Window>(win);
				WindowManager.addDocumentModalChildListener(win, propertyChangeDelegate);
			}
			else
				windowRef = null;
		}
	}
}
