package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

import javax.swing.text.Document;

/**
 * CommunityField differs from JPasswordField in two ways
 *
 * <ol>
 *   <li>The text is sanitized as a CSV string (except "public").
 *   <li>A popup trigger toggles between hidden and plain display.
 * </ol>
 */
@SuppressWarnings("serial")
public class CommunityField extends PassivePasswordField {

    /**
     * Echo character saved while the text is shown in plain form.
     */
    private char echoChar;

    /**
     * Default constructor.
     */
    public CommunityField() {
        this(null, null, 0);
    }

    /**
     * Constructor.
     *
     * @param columns width in columns, 0 for no width
     */
    public CommunityField(int columns) {
        this(null, null, columns);
    }

    /**
     * Constructor.
     *
     * @param text Default text
     */
    public CommunityField(String text) {
        this(null, CUtils.sanitizeCSVString(text), 0);
    }

    /**
     * Constructor.
     *
     * @param text Default text
     * @param columns width in columns, 0 for no width
     */
    public CommunityField(String text, int columns) {
        this(null, CUtils.sanitizeCSVString(text), columns);
    }

    /**
     * Constructor.
     *
     * @param doc the document to display/edit
     * @param text the text to begin with
     * @param columns preferred number of columns (0 means default)
     */
    public CommunityField(Document doc, String text, int columns) {
        super(doc, CUtils.sanitizeCSVString(text), columns);
        // Focus events reach processFocusEvent even without registered listeners.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK);
    }

    /**
     * Override the sets text to sanitize Community strings.
     */
    @Override
    public void setText(String text) {
        // Null, empty, and "public" in any letter case are stored without sanitizing.
        if ((text != null) && !text.isEmpty() && !text.equalsIgnoreCase("public")) {
            super.setText(CUtils.sanitizeCSVString(text));
        } else {
            super.setText(text);
        }
    }

    /**
     * Override the PasswordField to allow a popup trigger to toggle whether the
     * community string is shown in plain form.  This does not change the text.
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Normal mouse handling runs first; the toggle is extra.
        super.processMouseEvent(e);
        if (e.isPopupTrigger() && isEnabled()) {
            char newEchoChar;
            if (echoCharIsSet()){
                // The echo character is saved before clearing it, so the next trigger restores it.
                // Before any toggle the saved value is 0, so a trigger while the text is plain
                // leaves it plain.
                echoChar = getEchoChar();
                newEchoChar = 0;
            } else {
                newEchoChar = echoChar;
            }
            setEchoChar(newEchoChar);
            repaint();
        }
    }
}
