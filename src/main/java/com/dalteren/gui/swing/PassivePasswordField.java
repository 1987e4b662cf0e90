/*
 * A password field with Enter and Shift+Enter unbound, a maximum height of one text line, a
 * 22-pixel minimum height on the Mac and the shared default context menu. It selects all text on a
 * permanent focus gain unless the focus came from a mouse click: processMouseEvent sets a flag,
 * processFocusEvent consumes it, and a queued MouseFocusFlagClearer resets it if no focus gain
 * consumes it first.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.InputMap;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.plaf.TextUI;
import javax.swing.text.Document;

/**
 * This is a passive {@link JPasswordField}.
 * @see PassiveTextField
 */
public class PassivePasswordField extends JPasswordField {
    /**
     * One clearer instance, reused for every mouse click.
     */
    private final Runnable mouseFocusClearer = new MouseFocusFlagClearer(this);
    /**
     * Read and written only in event-processing methods and the queued clearer, all on the event
     * dispatch thread.
     */
    private boolean mouseTransferredFocus = false;
    
    public PassivePasswordField(final Document doc, final String text, final int columns) {
        super(doc, text, columns);
        // Ensures processFocusEvent receives focus events.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK);
        // Installs the shared default context menu returned by the overridden
        // getComponentPopupMenu.
        setComponentPopupMenu(getComponentPopupMenu());
        GenericTextField.initActionMap(this);
        GenericTextField.addUndoSupport(this);
    }
    public PassivePasswordField(final String text, final int columns) {
        this(null, text, columns);
    }
    public PassivePasswordField(final int columns) {
        this(null, null, columns);
    }
    public PassivePasswordField(final String text) {
        this(null, text, 0);
    }
    public PassivePasswordField() {
        this(null, null, 0);
    }

    /**
     * Sets the UI and then performs a few keymapping operations.
     */
    @Override
    public void setUI(final TextUI ui) {
        super.setUI(ui);
        final InputMap im = getInputMap();
        // Enter and Shift+Enter are mapped to an empty command name instead of the look-and-feel's
        // binding; doing it in setUI reapplies it whenever a new UI is installed.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), "");
    }

    /**
     * Returns the maximum size this component should ever appear.  This method
     * returns the result of the superclass's getMaximumSize(), but limits the
     * height to a single line of text.
     */
    @Override
    public Dimension getMaximumSize() {
        final Dimension size = super.getMaximumSize();
        final Insets insets = getInsets();
        final FontMetrics metrics = getFontMetrics(getFont());
        // The height is capped at one font line plus vertical insets; e.g. line height 16 and
        // insets 3 + 3 cap it at 22.
        size.height = Math.min(size.height, metrics.getHeight() + insets.top + insets.bottom);
        // On the Mac the height never drops below 22 pixels.
        if (CUtils.isMac) size.height = Math.max(size.height, 22);
        return size;
    }
    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        if (CUtils.isMac) size.height = Math.max(size.height, 22);
        return size;
    }
    
    @Override
    public final JPopupMenu getComponentPopupMenu() {
        return GenericTextField.getDefaultContextMenu();
    }

    //////////////////////////////////////////////////////////////////////////
    // events
    //////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void processFocusEvent(final FocusEvent e) {
        super.processFocusEvent(e);
        // Temporary focus changes are ignored, so switching windows does not reselect the text.
        if (e.getID() == FocusEvent.FOCUS_GAINED) {
            if (!e.isTemporary()) {
                if (mouseTransferredFocus) {
                    // Focus came from a mouse click; don't select all this time.
                    mouseTransferredFocus = false;
                } else {
                    selectAll();
                }
            }
        }
    }
    
    @Override
    protected void processMouseEvent(final MouseEvent e) {
        super.processMouseEvent(e);
        // Only clicks on an enabled field without focus that are not popup triggers mark the focus
        // as mouse-transferred.
        if (isEnabled() && !e.isPopupTrigger() && !hasFocus()) {
            // Mark the focus as mouse-transferred and clear the flag again
            // later on the event queue.
            mouseTransferredFocus = true;
            EventQueue.invokeLater(mouseFocusClearer);
        }
    }



    private static class MouseFocusFlagClearer implements Runnable {
        private final PassivePasswordField field;
        MouseFocusFlagClearer(final PassivePasswordField field) {
            this.field = field;
        }
        public void run() {
            field.mouseTransferredFocus = false;
        }
    }
}
