package com.dalteren.gui.swing;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

/** 
 * A text area that has an undo listener registered with it and that traps the enter
 * key and inserts a newline character.
 */
public class GenericTextArea extends JTextArea {
	
	/**
	 * @see javax.swing.JTextArea#JTextArea(Document,String,int,int)
	 */
	public GenericTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
		// Stores the shared default context menu, returned by the overridden getter, as this
		// area's popup.
		this.setComponentPopupMenu(this.getComponentPopupMenu());
		GenericTextField.initActionMap(this);
		GenericTextField.addUndoSupport(this);
	}

	/**
	 * @see javax.swing.JTextArea#JTextArea(Document)
	 */
	public GenericTextArea(Document doc) {
		// A null document lets JTextArea create its default document.
		this(doc, null, 0, 0);
	}

	/**
	 * @see javax.swing.JTextArea#JTextArea(String,int,int)
	 */
	public GenericTextArea(String text, int rows, int columns) {
		this(null, text, rows, columns);
	}

	/**
	 * @see javax.swing.JTextArea#JTextArea(int,int)
	 */
	public GenericTextArea(int rows, int columns) {
		this(null, null, rows, columns);
	}

	/**
	 * @see javax.swing.JTextArea#JTextArea(String)
	 */
	public GenericTextArea(String text) {
		this(null, text, 0, 0);
	}

	/**
	 * @see javax.swing.JTextArea#JTextArea()
	 */
	public GenericTextArea() {
		this(null, null, 0, 0);
	}
	

	/**
	 * Sets the new keystroke so that shift-enter and enter can both be used for newline in the text area.
	 */
	public void setUI(TextUI ui) {
		super.setUI(ui);
		// Redone after every UI install, because installing the UI supplies the input map.
		InputMap im = this.getInputMap();
		Object cmd = im.get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		// Shift-enter gets the same action as enter. If enter has no binding, cmd is null and the
		// shift-enter binding is removed.
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), cmd);
	}
	
	/**
	 * Returns the default component popup menu from the generic text fields
	 */
	public JPopupMenu getComponentPopupMenu() {
		// Every instance returns the same shared menu, whatever popup was set.
		return(GenericTextField.getDefaultContextMenu());
	}
	
}
