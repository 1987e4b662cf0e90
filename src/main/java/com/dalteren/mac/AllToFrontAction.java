/*
 * Provides one shared Swing action that asks the desktop to bring all of the application's windows
 * to the front. The shared instance is null where the Desktop API is unsupported, and a call on an
 * unsupported desktop disables the action instead.
 */
package com.dalteren.mac;

import java.awt.Desktop;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class AllToFrontAction
    extends AbstractAction {

	private static final Action INSTANCE = Desktop.isDesktopSupported() ? new AllToFrontAction() : null;

	private AllToFrontAction() {
		super("all-to-front-action");
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (Desktop.isDesktopSupported()) {
			boolean allWindows = true;
			Desktop.getDesktop().requestForeground(allWindows);
		}
		else {
			this.setEnabled(false);
		}
	}

	public static Action getInstance() {
		return INSTANCE;
	}
}
