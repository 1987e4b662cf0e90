package com.dalteren.gui.swing;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

/**
 * This is a passive {@link javax.swing.JTextField}: Enter and Shift+Enter
 * are unbound, so they trigger no action.
 */
public class PassiveTextField extends GenericTextField {
    
    public PassiveTextField(final Document doc, final String text, final int columns) {
        super(doc, text, columns);
    }
    public PassiveTextField(final String text, final int columns) {
        this(null, text, columns);
    }
    public PassiveTextField(final int columns) {
        this(null, null, columns);
    }
    public PassiveTextField(final String text) {
        this(null, text, 0);
    }
    public PassiveTextField() {
        this(null, null, 0);
    }

    /**
     * Sets the UI and then performs a few keymapping operations.
     */
    @Override
    public void setUI(final TextUI ui) {
        // setUI runs on every look-and-feel change, so these are reapplied. The field's own input
        // map overrides the look-and-feel bindings for Enter.
        super.setUI(ui);
        final InputMap im = getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "");
    }
}
