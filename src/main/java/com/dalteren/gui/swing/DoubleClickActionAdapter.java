package com.dalteren.gui.swing;

import com.dalteren.gui.MouseActionEvent;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Listener for firing off ActionEvents when a component is double clicked.
 */
public class DoubleClickActionAdapter extends MouseAdapter
{
	private final MouseActionEvent actionEvent;
	private final ActionListener listener;

	/**
	 * Constructs an instance with an associated component and listener.
	 * @param c component
	 * @param l listener
	 */
	public DoubleClickActionAdapter(Component c, ActionListener l)
	{
		// One event object is reinitialised for every double-click, so listeners should not keep
		// it.
		actionEvent = new MouseActionEvent(c, "double-click selection");
		listener = l;
	}

	/**
	 * @see MouseListener#mouseClicked(MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// Fires only on a click count of exactly 2, so a third rapid click does not fire again.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
			actionEvent.init(e);
			listener.actionPerformed(actionEvent);
		}
	}
}
