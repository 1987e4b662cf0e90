/*
 * A styled text pane that uses the shared default context menu and text-field setup from
 * GenericTextField, and gives Shift+Enter the same action as Enter.
 */
package com.dalteren.gui.swing;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.StyledDocument;

public class GenericTextPane extends JTextPane {
	public GenericTextPane() {
		// The getter is overridden below, so this installs the shared default context menu.
		setComponentPopupMenu(getComponentPopupMenu());
		GenericTextField.initActionMap(this);
		GenericTextField.addUndoSupport(this);
	}

	public GenericTextPane(StyledDocument doc) {
		this();
		setStyledDocument(doc);
	}
	
	@Override
	public void setUI(TextUI ui) {
		super.setUI(ui);
		// Shift+Enter gets the same action as plain Enter
		InputMap inputMap = getInputMap();
		// This runs after super.setUI so that the lookup finds the Enter binding of the newly
		// installed UI, because InputMap.get also searches parent maps.
		Object command = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), command);
	}

	@Override
	public JPopupMenu getComponentPopupMenu() {
		return GenericTextField.getDefaultContextMenu();
	}
}
