package com.dalteren.gui.swing;

import java.awt.event.MouseEvent;

/**
 * Implements a set of methods that allows differentiation between
 * drags that are a window move operation vs. resizing.
 */
public interface ResizeTrackable
{
	/**
	 * Monitored listener, called when a mouse button is pressed.
	 */
	public void resizeTrackableMousePressed(MouseEvent e);

	/**
	 * Monitored listener, called when a mouse button is released.
	 */
	public void resizeTrackableMouseReleased(MouseEvent e);
}
