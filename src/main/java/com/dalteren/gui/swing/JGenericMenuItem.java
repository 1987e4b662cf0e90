/*
 * Menu item that logs diagnostics when it is shown with blank text, no UI or a near-zero size, or
 * when its text is blanked while it has an action. On platforms other than Mac, it activates
 * itself when Enter is released while it is armed. It can dispose itself when removed, clearing
 * its action and its accessible parent.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GuiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

public class JGenericMenuItem extends JMenuItem implements GenericMenuItem, MenuKeyListener {
    
    /**
     * When true, removeNotify calls dispose after the superclass has run.
     */
    private boolean disposeOnRemoval = false;
    /**
     * Read only in the messages that EmptyItemWatcher logs.
     */
    private boolean disposed = false;
    
    public JGenericMenuItem() {
        // All items share one stateless watcher. Outside the classic style, items are made opaque,
        // unlike JGenericMenu, which is made non-opaque.
        addHierarchyListener(EmptyItemWatcher.INSTANCE);
        if (!GuiUtils.isIMClassicStyle()) {
            setOpaque( true );
        }
        if (!CUtils.isMac) addMenuKeyListener(this);
    }
    
    public void setShortcut(int keyCode, int keyMask) {
        setAccelerator(KeyStroke.getKeyStroke(keyCode, keyMask));
    }
    
    public void clearShortcut() {
        setAccelerator(null);
    }
    
    public boolean isSeparator() {
        return false;
    }

    public void removeNotify() {
        super.removeNotify();
        if (disposeOnRemoval)
            dispose();
    }
    
    public void dispose() {
        setAction(null);
        disposed = true;
        getAccessibleContext().setAccessibleParent(null);
    }
    
    public void setDisposeOnRemoval(boolean b){
        this.disposeOnRemoval = b;
    }
    
    public void setText(String lbl) {
        // A call made off the event dispatch thread is logged but still applied. When an action is
        // set, an error is logged only if the text goes from non-blank to blank: "Open" to " " is
        // logged, but null to "" is not.
        if (!EventQueue.isDispatchThread()) CDebug.error("JGenericMenuItem", "JMenuItem.setText invoked outside of EDT: " + getName() + " : " + getActionCommand() + " -> " + lbl, new IllegalStateException("setText() invoked on wrong thread."));

        final String oldLabel = getText();
        super.setText(lbl);

        if (getAction() != null) {
            final String txt = getText();
            if (((txt == null) || (txt.trim().length() == 0)) && ((oldLabel != null) && (oldLabel.trim().length() > 0))) {
                final IllegalStateException ise = new IllegalStateException("Menu text should never be empty.");
                CDebug.error("JGenericMenuItem", "Empty menu item: " + getName() + " : " + getActionCommand() + " -> " + lbl, ise);
            }
        }
    }


    /**
     * Only logs and never changes the item. It reacts to a SHOWING_CHANGED event whose component
     * is now showing.
     */
    private static class EmptyItemWatcher implements HierarchyListener {

        public static final HierarchyListener INSTANCE = new EmptyItemWatcher();
        public void hierarchyChanged(HierarchyEvent e) {


            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {

                final Component c = e.getComponent();
                if ((c != null) && c.isShowing()) {

                    if (c instanceof JGenericMenuItem) {
                        final JGenericMenuItem item = ((JGenericMenuItem) c);
                        final String txt = item.getText();

                        if ((txt == null) || (txt.trim().length() == 0)) {
                            CDebug.error("JGenericMenuItem", "Showing JGenericMenuItem with empty text: " + item.getName() + " : " + item.getActionCommand() + " : " +
                                         item.getText() + " : " + item.disposed + "\n" + item);
                        }
                        if (item.getUI() == null) {
                            CDebug.error("JGenericMenuItem", "Showing JGenericMenuItem with null UI: " + item.getName() + " : " + item.getActionCommand() + " : " +
                                         item.getText() + " : " + item.disposed + "\n" + item);
                        }

                        final Dimension size = item.getSize();
                        // A width or height of 2 pixels or less counts as empty, so a 2 by 20 item
                        // is logged.
                        if ((size.width <= 2) || (size.height <= 2)) {
                            CDebug.error("JGenericMenuItem", "Showing JGenericMenuItem with empty size: " + item.getName() + " : " + item.getActionCommand() + " : " +
                                         item.getText() + " : " + item.disposed + "\n" + item);
                        }

                    } else {
                        CDebug.error("JGenericMenuItem", "HierarchyEvent received for unexpected Component: " + c);
                    }
                }
            }

        }

    }


    /**
     * Pressed and typed keys need no handling; only a key release activates the item.
     */
    public void menuKeyPressed(MenuKeyEvent e) {        
    }
    
    // Activates the armed item when Enter is released without modifiers
    public void menuKeyReleased(MenuKeyEvent e) {
        // Only an armed, enabled item reacts, and only to Enter with no modifiers. The selection
        // path is cleared first so the open menus close, then doClick(0) fires the item with no
        // press delay.
        if (!isArmed()) return;
        if (!isEnabled()) return;
        if (e.getModifiers() != 0) return;
        
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            doClick(0);
        }
    }
    
    public void menuKeyTyped(MenuKeyEvent e) {
    }
}
