/*
 * A popup-menu separator that can sit in menus built from GenericMenuItem objects. Setters that
 * would give it a label, action, command, mnemonic, shortcut or listener throw
 * UnsupportedOperationException, the matching getters return null or 0, and the remove and dispose
 * calls do nothing. When the classic style is off, the constructor makes it opaque and colors it
 * from GuiUtils.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GuiUtils;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class JGenericMenuSeparator extends JPopupMenu.Separator implements GenericMenuItem
{
    public JGenericMenuSeparator() {
        super();
        // Opacity is needed for the menu background color to be painted; with the classic style
        // on, the look-and-feel defaults are left unchanged.
        if(!(GuiUtils.isIMClassicStyle())) {
            setOpaque(true);
            setBackground(GuiUtils.getMenuBackground());
            setForeground(GuiUtils.getMenuBorderSeparatorColor());
        }
    }

    public void setLabel(String label) {
        throw new UnsupportedOperationException("setLabel is not supported for JGenericMenuSeparator");
    }

    public String getLabel() {
        return null;
    }

    public void setAction(Action a) {
        throw new UnsupportedOperationException("setAction is not supported for JGenericMenuSeparator");
    }

    public Action getAction() {
        return null;
    }

    public void setActionCommand(String command) {
        throw new UnsupportedOperationException("setActionCommand is not supported for JGenericMenuSeparator");
    }

    public String getActionCommand() {
        return null;
    }

    public void setMnemonic(int m) {
        throw new UnsupportedOperationException("setMnemonic is not supported for JGenericMenuSeparator");
    }

    public int getMnemonic() {
        return 0;
    }

    public void setShortcut(int keyCode, int keyMask) {
        throw new UnsupportedOperationException("setShortcut is not supported for JGenericMenuSeparator");
    }

    public void clearShortcut() {
        throw new UnsupportedOperationException("clearShortcut is not supported for JGenericMenuSeparator");
    }

    public void addActionListener(ActionListener l) {
        throw new UnsupportedOperationException("addActionListener is not supported for JGenericMenuSeparator");
    }

    /**
     * A no-op rather than a throw: addActionListener always throws, so no listener is ever
     * registered here.
     */
    public void removeActionListener(ActionListener l) {}

    /**
     * Code that walks GenericMenuItem objects can test this before calling any of the setters
     * above that throw.
     */
    public boolean isSeparator() {
        return true;
    }

    /**
     * The separator holds nothing to release, so dispose and setDisposeOnRemoval do nothing.
     */
    public void dispose() {}

    public void setDisposeOnRemoval(boolean b) {}
}
