/*
 * Text area that inherits GenericTextArea's behaviour but reapplies, in setUI, bindings that map
 * Enter and Shift+Enter to an empty command name instead of the look-and-feel's own actions.
 */
package com.dalteren.gui.swing;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

/**
 * This is a passive {@link javax.swing.JTextArea}.
 * @see PassiveTextField
 */
public class PassiveTextArea extends GenericTextArea {
    
    public PassiveTextArea(final Document doc, final String text, final int rows, final int columns) {
        super(doc, text, rows, columns);
    }
    public PassiveTextArea(final String text, final int rows, final int columns) {
        this(null, text, rows, columns);
    }
    public PassiveTextArea(final int rows, final int columns) {
        this(null, null, rows, columns);
    }
    public PassiveTextArea(final String text) {
        this(null, text, 0, 0);
    }
    public PassiveTextArea() {
        this(null, null, 0, 0);
    }

    /**
     * Sets the UI and then performs a few keymapping operations.
     */
    @Override
    public void setUI(final TextUI ui) {
        // Doing this after super.setUI reapplies the bindings whenever a new UI is installed.
        super.setUI(ui);
        final InputMap im = getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "");
    }

}
