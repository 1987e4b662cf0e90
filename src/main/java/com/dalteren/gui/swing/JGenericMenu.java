/*
 * Extends the Swing menu so that its enabled state follows its children, an over-tall popup is
 * split into a trailing "More" submenu, and its mutators check that they run on the event dispatch
 * thread or before the menu has a parent. Every add or insert path ends in added(), which listens
 * to the child's "enabled" property, and the remove paths call removed() to detach that listener.
 * propertyChange and the add and remove paths call checkEnabled() to recompute the menu's own
 * enabled flag. setPopupMenuVisible splits the popup at most once, and moreMenu holds the submenu
 * until it is removed or the menu is cleared.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.PopupMenuUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

public class JGenericMenu extends JMenu implements GenericMenu, PropertyChangeListener {

    /**
     * Overflow submenu created by setPopupMenuVisible. It stays null until the popup first
     * overflows the screen, and goes back to null when it is removed or the menu is cleared; while
     * it is non-null the split is not run again.
     */
    private JGenericMenu moreMenu = null;
    /**
     * When true, removeNotify disposes the menu, which clears its action and all of its items.
     */
    private boolean disposeOnRemoval = false;
    /**
     * disposed and cleared are read only in the errors logged when an empty menu is shown; cleared
     * is set by removeAll and reset by added().
     */
    private boolean disposed = false;
    private boolean cleared = false;

    /**
     * Opacity that the constructors apply to menus outside the classic style.
     */
    private static final boolean PREFERRED_OPACITY = false;

    public JGenericMenu() {
        if(!GuiUtils.isIMClassicStyle()) setOpaque(PREFERRED_OPACITY);
    }

    public JGenericMenu(String label) {
        super(label);
        if(!GuiUtils.isIMClassicStyle()) setOpaque(PREFERRED_OPACITY);
    }

    /**
     * Sets the current menu background on the popup and on its first endItemIndex components, but
     * only after the global style file has changed; otherwise the colors set earlier are kept.
     * Separators keep their color, and each non-separator item of a JGenericListMenu is recolored
     * as well. After a split, setPopupMenuVisible passes the first moved-out index, so recoloring
     * stops before the appended separator and More entry.
     */
    private static void adjustPopupMenuColor(JPopupMenu popup, int endItemIndex) {
        if ( !GuiUtils.isGlobalStyleFileChanged() )
            return;

        Component comp;
        Color newColor = GuiUtils.getMenuBackground();
        popup.setBackground( newColor );

        for ( int index = 0; index < endItemIndex; index++ ) {
            comp = popup.getComponent( index );
            if ( comp instanceof JSeparator )
                // skip to next item
                continue;
            comp.setBackground( newColor );
            if ( comp instanceof JGenericListMenu ) {
                // list menus also need their own items recolored
                JGenericListMenu listMenu = (JGenericListMenu) comp;
                int count = listMenu.getMenuItemCount();
                Component item;
                for ( int k = 0; k < count; k++ ) {
                    item = listMenu.getMenuComponent( k );
                    if ( item != null
                            && ! ( item instanceof JSeparator ) )
                        item.setBackground( newColor );
                }
            }
        }
    }

    /**
     * On platforms other than Mac, the menu takes keyboard focus before it is selected.
     */
    public void setSelected(boolean b) {
        if (!CUtils.isMac) requestFocusInWindow();
        super.setSelected(b);
    }

    /**
     * Before a hidden popup is shown, and only while the menu is enabled, showing and not yet
     * split, this checks the popup against the screen bounds that WindowPositioner reports for
     * this menu. If the popup does not fit, trailing items move into a More submenu. The
     * visibility change is then passed on, and once the popup is shown an empty menu is logged as
     * an error.
     */
    public void setPopupMenuVisible(boolean b) {
        final boolean isVisible = isPopupMenuVisible();
        if ((b) && (!isVisible) && (moreMenu == null) && isEnabled() && isShowing()) {
            final JPopupMenu popup = getPopupMenu();
            final Rectangle screenBounds = WindowPositioner.getScreenBounds(this, new Insets(10, 5, 10, 5));

            if ( !GuiUtils.isIMClassicStyle() ) {
                // reset the background color each time the menu is shown
                popup.setBackground( GuiUtils.getMenuBackground() );
            }

            // Move the menu items to the 'more menu', if necessary
            Dimension size = popup.getSize();
            // A popup that has not been laid out reports zero width, so its preferred size is used
            // instead.
            if (size.width == 0)
                size = popup.getPreferredSize();
            boolean bColorChecked = false;
            // A split is considered only when the popup is at least as tall as the usable screen
            // area.
            if (size.height >= screenBounds.height) {
                Point loc = getPopupMenuOrigin();
                Point screenDelta = getLocationOnScreen();
                loc.translate(screenDelta.x, screenDelta.y);
                int screenBottom = screenBounds.y + screenBounds.height;
                int menuBottom = loc.y + size.height;
                int belowBottom = menuBottom - screenBottom;
                int aboveTop = screenBounds.y - loc.y;
                // excessHeight is the overflow below the bottom plus the overflow above the top,
                // each clipped at zero. For example, a popup that starts 20 pixels above the
                // screen top and ends 100 pixels below the bottom gives 120.
                int excessHeight;
                if (belowBottom > 0) {
                    excessHeight = belowBottom;
                } else {
                    excessHeight = 0;
                }
                if (aboveTop > 0) {
                    excessHeight = excessHeight + aboveTop;
                }

                // A popup with at most one component is never split. The separator and More entry
                // are appended first, and the overflow is measured again because they add height.
                if ((excessHeight > 0) && (popup.getComponentCount() > 1)) {
                    moreMenu = new JGenericMenu(GUIResources.getText("label", "More"));
                    addSeparator();
                    add((GenericMenuItem) moreMenu);
                    popup.revalidate();
                    size = popup.getSize();
                    if (size.width == 0)
                        size = popup.getPreferredSize();
                    loc = getPopupMenuOrigin();
                    loc.translate(screenDelta.x, screenDelta.y);
                    menuBottom = loc.y + size.height;
                    belowBottom = menuBottom - screenBottom;
                    aboveTop = screenBounds.y - loc.y;
                    if (belowBottom > 0) {
                        excessHeight = belowBottom;
                    } else {
                        excessHeight = 0;
                    }
                    if (aboveTop > 0) {
                        excessHeight = excessHeight + aboveTop;
                    }
                    Component comp;
                    int removedHeight = 0;
                    // The last two components are the new separator and the More entry, so count -
                    // 3 is the last original item. Items are counted back from it until their
                    // preferred heights cover the overflow or index 0 is reached. For example,
                    // with 40 items of 25 pixels and an overflow of 130, indices 39 down to 34 are
                    // counted (150 pixels), leaving newLastItem at 33.
                    int lastItem = popup.getComponentCount() - 3;
                    int newLastItem = lastItem;
                    while ((removedHeight < excessHeight) && (newLastItem > 0)) {
                        comp = popup.getComponent(newLastItem--);
                        removedHeight = removedHeight + comp.getPreferredSize().height;
                    }

                    // check for separator before first item to move
                    while ((newLastItem > 0) && (popup.getComponent(newLastItem) instanceof JSeparator)) {
                        popup.remove(newLastItem--);
                        lastItem--;
                    }
                    // newLastItem now indexes the first component to move.
                    newLastItem++;
                    // check for separator at the first item to move
                    while ((popup.getComponent(newLastItem) instanceof JSeparator) && (lastItem >= newLastItem)) {
                        popup.remove(newLastItem);
                        lastItem--;
                    }
                    // check for separator after last item to move
                    while ((lastItem >= newLastItem) && (popup.getComponent(lastItem) instanceof JSeparator)) {
                        popup.remove(lastItem--);
                    }
                    // Adding a component to the submenu takes it out of this popup. Index
                    // newLastItem therefore always points at the next component to move, while
                    // lastItem counts down how many remain.
                    while (lastItem >= newLastItem) {
                        moreMenu.add(popup.getComponent(newLastItem));
                        lastItem--;
                    }
                    adjustPopupMenuColor( popup, newLastItem );
                    bColorChecked = true;
                }
            }
            // A popup that was not split has every component recolored.
            if ( !bColorChecked )
                // Set the menu items' color to new color
                adjustPopupMenuColor( popup, popup.getComponentCount() );
            popup.revalidate();
        }
        super.setPopupMenuVisible(b);
        if ((b)) {
            if (!CUtils.isMac) requestFocusInWindow();
            int numItems = getItemCount();
            // An empty menu is logged with its disposed and cleared flags and its action, to trace
            // how it lost its items; the popup check below is then skipped.
            if (numItems == 0) {
                CDebug.error("JGenericMenu", "Displaying an empty menu: " + getName() +
                        " " + disposed + " " + cleared + "\n" + getAction(), new IllegalStateException("Displaying an empty menu: " + getName()));
                return;
            }
            JPopupMenu popup = getPopupMenu();
            // The popup's own component count is also checked, and logged if it is zero.
            if (popup.getComponentCount() == 0) {
                CDebug.error("JGenericMenu",
                    "Displaying an empty popup menu: " + getName() + " " + getItemCount() + " " + disposed + " " + cleared + "\n" + getAction(), new IllegalStateException("Displaying an empty popup menu: " + getName()));
            }
        }
    }

    protected final void paintComponent(Graphics g) {
        /*
         * On a Mac, a selected JMenu is temporarily made opaque while painting
         * so that its background is visible, and the previous opaque setting
         * is restored once the paint is done.
         */
        final boolean selected = CUtils.isMac && isSelected();

        Boolean save;
        if (selected) {
            // Override opaqueness for JMenu when it is on a Mac, so the background is obvious
            save = (isOpaque() ? Boolean.TRUE : Boolean.FALSE);
            // The rest of the paint hack uses 'save' being non-null to change it back
            setOpaque(true);
        } else {
            save = null;
        }

        super.paintComponent(g);

        // Restore the original opaque value only if it was changed
        if ((save != null) && !save.booleanValue()) {
            // If the menu was already opaque, the override changed nothing, so only a false
            // original value needs restoring.
            setOpaque(save.booleanValue());
        }
    }

    /**
     * Appends an item after setting the menu background on it, outside the classic style. A
     * selection path whose first element, or that element's component, is null is cleared before
     * the add. If the Swing add throws a NullPointerException, the selection paths before and
     * after are logged and the exception is rethrown, except in the one case below that is
     * recovered from.
     */
    public JMenuItem add(JMenuItem menuItem) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to add a JMenuItem outside of the GUI EDT!");

        if(!GuiUtils.isIMClassicStyle()) menuItem.setBackground(GuiUtils.getMenuBackground());

        final MenuElement[] pathBefore = MenuSelectionManager.defaultManager().getSelectedPath();

        try {
            if ((pathBefore != null) && (pathBefore.length > 0) && ((pathBefore[0] == null) || (pathBefore[0].getComponent() == null))) {
                // Preventive measures: clear a selection path that has no component.
                CDebug.warn("JGenericMenu", "Performing preventive measures - clearing the menu selection.");
                CDebug.warn("JGenericMenu", "selectedPath[0] = " + pathBefore[0]);
                if (pathBefore[0] != null) {
                    CDebug.warn("JGenericMenu", "\tcomponent = " + pathBefore[0].getComponent());
                }
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }

            menuItem = super.add(menuItem);
        } catch (NullPointerException npe) {
            // Collect some information once we get a NPE thrown
            boolean handled = false;
            CDebug.warn("JGenericMenu", String.valueOf(menuItem));

            // A non-empty path before the add leads only to logging; recovery is tried only when
            // that path was empty.
            if ((pathBefore != null) && (pathBefore.length > 0)) {
                CDebug.warn("JGenericMenu", "BEFORE: selectedPath[0] = " + pathBefore[0]);
                if (pathBefore[0] != null) {
                    final Component c = pathBefore[0].getComponent();
                    CDebug.warn("JGenericMenu", "BEFORE: \tcomponent = " + c);
                    if (c != null) {
                        CDebug.warn("JGenericMenu", "BEFORE: \twindow = " + SwingUtilities.getWindowAncestor(c));
                    }
                }
            } else {
                // Trying to get rid of the npe quietly, but only for this specific stack trace
                CDebug.warn("JGenericMenu", "BEFORE: Empty selectedPath in MenuSelectionManager.");
                try {
                    final StackTraceElement[] trace = npe.getStackTrace();
                    if (trace != null && trace.length > 0) {
                        // Only the top stack frame is inspected. Recovery is tried when the
                        // exception arose in uninstallListeners of BasicPopupMenuUI or one of its
                        // subclasses.
                        final StackTraceElement methodCall = trace[0];
                        
                        if ("uninstallListeners".equals(methodCall.getMethodName())
                                && BasicPopupMenuUI.class.isAssignableFrom(Class.forName(methodCall.getClassName()))) {
                            // Trying to recover from an npe in BasicPopupMenuUI.uninstallListeners.
                            boolean recovered = true;
                            CDebug.warn("JGenericMenu", "Attempting to recover from : " + methodCall);
                            final JPopupMenu popupMenu = getPopupMenu();
                            // Reset the invoker if needed, otherwise reinstall the UI.
                            if (popupMenu.getInvoker() != this) {
                                popupMenu.setInvoker(this);
                            } else {
                                final PopupMenuUI popupMenuUI = popupMenu.getUI();
                                if (popupMenuUI != null) {
                                    popupMenuUI.installUI(popupMenu);
                                    popupMenu.invalidate();
                                } else {
                                    CDebug.warn("JGenericMenu", "popupMenu UI is null.");
                                    recovered = false;
                                }

                            }
                            // re-initializing popupListener
                            popupListener = createWinListener(popupMenu);
                            
                            // The exception is swallowed only if the invoker was reset or the UI
                            // was reinstalled. A null UI leaves handled false, so the exception is
                            // rethrown.
                            handled = recovered;
                        }
                    }
                } catch (Throwable t) {
                    // Any failure during recovery, including Class.forName not finding the class,
                    // leaves handled false.
                    CDebug.warn("JGenericMenu", "Could not recover from NPE.");
                }
            }

            // An unhandled exception has the current selection path and window ancestor logged,
            // then is rethrown unchanged.
            if (!handled) {
                final MenuElement[] afterPath = MenuSelectionManager.defaultManager().getSelectedPath();
                if ((afterPath != null) && (afterPath.length > 0)) {
                    CDebug.warn("JGenericMenu", "AFTER: selectedPath[0] = " + afterPath[0]);
                    if (afterPath[0] != null) {
                        final Component c = afterPath[0].getComponent();
                        CDebug.warn("JGenericMenu", "AFTER: \tcomponent = " + c);
                        if (c != null) {
                            CDebug.warn("JGenericMenu", "AFTER: \twindow = " + SwingUtilities.getWindowAncestor(c));
                        }
                    }
                } else {
                    CDebug.warn("JGenericMenu", "AFTER: Empty selectedPath in MenuSelectionManager.");
                }

                CDebug.warn("JGenericMenu", "Window ancestor for JGenericMenu is: " + SwingUtilities.getWindowAncestor(this));

                throw npe;
            }
        }

        added(menuItem);

        return menuItem;
    }

    /**
     * Both Component overloads call added() so the new child's enabled state is tracked. Unlike
     * add(JMenuItem), they set no background.
     */
    public Component add(Component c) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to add a Component to a Menu outside of the GUI EDT!");
        c = super.add(c);
        added(c);
        return c;
    }

    public Component add(Component c, int index) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to add a Component (at an index) to a Menu outside of the GUI EDT!");
        c = super.add(c, index);
        added(c);
        return c;
    }

    public JMenuItem insert(JMenuItem menuItem, int pos) {
        // When the EDT assertion reports failure, an error with a stack trace is logged as well.
        // The background is applied after insertion, outside the classic style.
        if (!CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to insert a JMenuItem outside of the GUI EDT!")) {
            CDebug.error("JGenericMenu", "JMenuItem inserted outside EDT:", new IllegalStateException("JMenuItem inserted outside of the GUI EDT"));
        }
        menuItem = super.insert(menuItem, pos);
        added(menuItem);
        if ( !GuiUtils.isIMClassicStyle() ) {
            menuItem.setBackground( GuiUtils.getMenuBackground() );
        }
        return menuItem;
    }

    public JMenuItem insert(Action a, int pos) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to insert an Action into a Menu outside of the GUI EDT!");
        // Items built from an Action come from createActionComponent, so they are JGenericMenuItem
        // instances.
        JMenuItem menuItem = super.insert(a, pos);
        added(menuItem);
        return menuItem;
    }

    /**
     * Removal by index runs under the AWT tree lock. getItem returns null for a component that is
     * not a JMenuItem; that component is then removed without a removed() call and without an
     * enabled recheck.
     */
    public void remove(int pos) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to remove an index from a Menu outside of the GUI EDT!");
        boolean enabled;
        synchronized (getTreeLock()) {
            Component item = getItem(pos);
            if (item == null) {
                enabled = false;
            } else {
                if (item == moreMenu)
                    moreMenu = null;
                enabled = item.isEnabled();
            }
            super.remove(pos);
            if (item != null) {
                removed(item);
            }
        }
        // Losing an enabled item may leave no enabled items, so the menu's own state is
        // recomputed; removing a disabled item cannot turn the menu off.
        if (enabled && isEnabled())
            checkEnabled();
    }

    /**
     * This and the Component overload do the same bookkeeping as removal by index: they detach the
     * listener, forget moreMenu if it was the item removed, and recheck the enabled state when an
     * enabled item leaves an enabled menu.
     */
    public void remove(JMenuItem item) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to remove a JMenuItem outside of the GUI EDT!");
        boolean enabled = item.isEnabled();
        super.remove(item);
        removed(item);
        if (item == moreMenu)
            moreMenu = null;
        if (enabled && isEnabled())
            checkEnabled();
    }

    public void remove(Component item) {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to remove a Component from a Menu outside of the GUI EDT!");
        boolean enabled = item.isEnabled();
        super.remove(item);
        removed(item);
        if (item == moreMenu)
            moreMenu = null;
        if (enabled && isEnabled())
            checkEnabled();
    }

    /**
     * Children are snapshotted before super.removeAll so that each can afterwards be detached and,
     * if it is a GenericMenuItem, disposed. The More submenu is emptied first and forgotten, so
     * the next show can split the popup again.
     */
    public void removeAll() {
        CDebug.ASSERT("JGenericMenu", EventQueue.isDispatchThread() || getParent() == null, "Attempting to removeAll from a Menu outside of the GUI EDT!");
        synchronized (getTreeLock()) {
            Component[] children = getMenuComponents();
            int numChildren = children.length;
            if (moreMenu != null) {
                moreMenu.removeAll();
                moreMenu = null;
            }
            super.removeAll();
            for (int i = 0; i < numChildren; i++) {
                final Component comp = children[i];
                if (comp != null) {
                    removed(comp);
                    if (comp instanceof GenericMenuItem) {
                        ((GenericMenuItem) comp).dispose();
                    }
                }
            }
        }
        // cleared stays true until the next added() call.
        cleared = true;
    }

    /**
     * added() registers this listener only for the "enabled" property, so the new value is a
     * Boolean. A child change that disagrees with the menu triggers a recount. A disabled menu
     * whose child becomes enabled turns on, while an enabled menu whose child turns off stays on
     * if another non-separator item is still enabled.
     */
    public void propertyChange(PropertyChangeEvent e) {
        boolean enabled = ((Boolean) (e.getNewValue())).booleanValue();
        if (enabled != isEnabled()) {
            checkEnabled();
        }
    }

    public void addSeparator() {
        // Index -1 makes the container append. The JGenericMenuSeparator goes through
        // add(Component, int), so added() tracks it like any other item.
        insertSeparator(-1);
    }

    public void insertSeparator(int index) {
        add(new JGenericMenuSeparator(), index);
    }

    public GenericMenuItem getMenuItem(int index) {
        // The component at index must implement GenericMenuItem, otherwise the cast throws
        // ClassCastException.
        return (GenericMenuItem) getMenuComponent(index);
    }

    public int getMenuItemCount() {
        return getMenuComponentCount();
    }

    public void add(GenericMenuItem item) {
        // Delegates to the JMenuItem overload, so the item must be a JMenuItem or the cast throws
        // ClassCastException; insert below works the same way.
        add((JMenuItem) item);
    }

    public void insert(GenericMenuItem item, int index) {
        insert((JMenuItem) item, index);
    }

    public void remove(GenericMenuItem item) {
        // Dispatches on the runtime type to the matching remove overload; an item that is none of
        // the three types is only logged.
        if (item instanceof JMenuItem) {
            remove((JMenuItem) item);
        } else if (item instanceof Component) {
            remove((Component) item);
        } else if (item instanceof MenuComponent) {
            remove((MenuComponent) item);
        } else {
            CDebug.error("JGenericMenu", "Cannot remove item " + item + " \t of type " + item.getClass());

        }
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
    
    public void removeActionListener( ActionListener l ) {
        // Removes the listener directly from the listener list and ignores null.
        if ( l != null ) {
            listenerList.remove( ActionListener.class, l );
        }
    }

    public void removeNotify() {
        // Disposal runs before the superclass removeNotify is called.
        if (disposeOnRemoval) {
            dispose();
        }
        super.removeNotify();
    }

    public void dispose() {
        // The action is cleared first, then removeAll detaches and disposes every item and sets
        // cleared.
        disposed = true;
        setAction(null);
        removeAll();
    }

    public void setDisposeOnRemoval(boolean b) {
        this.disposeOnRemoval = b;
    }

    //*******    protected methods    ********************

    protected JMenuItem createActionComponent(Action a) {
        // JMenu.add(Action) and insert(Action, pos) build their items here, so items created from
        // actions get JGenericMenuItem behaviour.
        JMenuItem item = new JGenericMenuItem();
        item.setAction(a);
        return item;
    }

    protected void added(Component comp) {
        // Every add and insert path ends here. Resetting cleared marks the menu as populated, and
        // an enabled child added to a disabled menu triggers a recount, which enables the menu.
        cleared = false;
        comp.addPropertyChangeListener("enabled", this);
        if (comp.isEnabled() && !isEnabled()) {
            checkEnabled();
        }
    }

    protected void removed(Component comp) {
        // Undoes added(): the enabled listener is dropped and the child's accessible parent is
        // cleared.
        comp.removePropertyChangeListener("enabled", this);
        AccessibleContext ac = comp.getAccessibleContext();
        if (ac != null)
            ac.setAccessibleParent(null);
    }

    protected void checkEnabled() {
        // The menu is enabled when at least one item is enabled and is not a JSeparator, so an
        // empty menu ends up disabled. The scan holds the tree lock, and setEnabled is called only
        // after the lock is released.
        boolean enabled = false;
        synchronized (getTreeLock()) {
            int numItems = getItemCount();
            for (int i = 0; i < numItems; i++) {
                Component item = getMenuComponent(i);
                enabled = enabled | (item.isEnabled() && !(item instanceof JSeparator));
            }
        }
        setEnabled(enabled);
    }

}
