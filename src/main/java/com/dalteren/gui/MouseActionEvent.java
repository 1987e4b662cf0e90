package com.dalteren.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * ActionEvent that implements getModifiers() with info from MouseEvent.
 */
public class MouseActionEvent extends ActionEvent {
	private int modifiers;

	public MouseActionEvent(final Object source, final String actionCommand) {
		super(source, ActionEvent.ACTION_PERFORMED, actionCommand);
	}

	/**
	 * Copy modifiers, source and consumed state from the mouse event.
	 */
	public void init(final MouseEvent evt) {
		// Call this before getModifiers is read, which returns 0 until then. It also replaces the
		// source given to the constructor.
		modifiers = evt.getModifiers();
		source = evt.getSource();
		consumed = evt.isConsumed();
	}

	@Override
	public int getModifiers() {
		return modifiers;
	}
}
