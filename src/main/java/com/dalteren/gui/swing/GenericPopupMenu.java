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
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 *   GenericMenu compatible
 */ 
public class GenericPopupMenu extends JPopupMenu implements GenericMenu {
    /**
     * Overflow submenu that collects the items that do not fit on screen. It stays null until
     * setVisible first needs it, and it is reset to null whenever it is removed from this popup.
     */
    private JGenericMenu //overflow menu
    moreMenu = null;

    /**
     * While true, removeNotify schedules dispose(), which empties the menu. Clear it to take the
     * popup down and show it again with its items intact.
     */
    private boolean disposeOnRemoval = true;
    
    public GenericPopupMenu() {
        super();
        setOpaque(true);
    }

    /**
     * Appends a new separator to the end of the menu.
     */
    public void addSeparator() {
	// An index of -1 appends at the end.
	insertSeparator(-1);
    }

    /**
     * Inserts a separator at the specified position.
     * @param index an integer specifying the position at
     *              which to insert the menu separator
     */
    public void insertSeparator(int index) {
	add(new JGenericMenuSeparator(), index);
    }

    /**
     * The position requested while the popup was hidden. setVisible uses it to pick the screen and
     * to measure overflow. Moves made while visible do not change it.
     */
    private int setLocationX;
    private int setLocationY;

    public void setLocation(int x, int y) {
	if (!isVisible()) {
	    setLocationX = x;
	    setLocationY = y;
	}
	super.setLocation(x, y);
    }

    /**
     * Removes the component at the specified index.
     * Overridden so that we can reset moreMenu in the unlikely event
     * some client wants to remove an arbitrary item.
     *
     * @param       pos the position of the item
     * @see         #invalidate
     */
    public void remove(int pos) {
	// Fetch the child before removing it so it can still be compared with moreMenu.
	Component item = getComponent(pos);
	super.remove(pos);
	if (item == moreMenu)
	    moreMenu = null;
    }

    /**
     * Removes all the components from this container.
     * Overridden so that we can reset moreMenu.
     *
     * @see #add
     * @see #remove(int)
     * @see #invalidate
     */
    public void removeAll() {
	// Take a snapshot of the children first, because super.removeAll empties the container. The
	// overflow menu is emptied and forgotten so the next overflow creates a fresh one.
	synchronized (getTreeLock()) {
	    Component children[] = getComponents();
	    int numChildren = children.length;
	    if (moreMenu != null) {
		moreMenu.removeAll();
		moreMenu = null;
	    }
	    super.removeAll();
	    for (int i = 0 ; i < numChildren ; i++) {
		Component comp = children[i];
		if (comp != null) {
		    if (comp instanceof GenericMenuItem) {
			((GenericMenuItem)comp).setDisposeOnRemoval(true);
		    }
		    ((JComponent)comp).getAccessibleContext().setAccessibleParent(null);
		    comp.removeNotify();
		}
	    }
	}
    }

    /**
     * Recolors only components with an index below endItemIndex, skips separators, and goes one
     * level into JGenericListMenu items. It does nothing unless the global style file has changed.
     */
    static void adjustPopupMenuColor(JPopupMenu popup, int endItemIndex) {
        // Adjust menu colors if the global style file has changed.
        // The setting is done lazily only when this method is called.
        if (GuiUtils.isGlobalStyleFileChanged()) {
            Color newColor = GuiUtils.getMenuBackground();
            popup.setBackground(newColor);
            for (int index = 0; index < endItemIndex; index++) {
                Component comp = popup.getComponent(index);
                if (!(comp instanceof JSeparator)) {
                    comp.setBackground(newColor);
                    if (comp instanceof JGenericListMenu) {
                        JGenericListMenu listMenu = (JGenericListMenu)comp;
                        int count = listMenu.getMenuItemCount();
                        for (int k = 0; k < count; k++) {
                            Component item = listMenu.getMenuComponent(k);
                            if (item != null && !(item instanceof JSeparator)) {
                                item.setBackground(newColor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a change of visibility does anything. Calling it again with the current state is
     * ignored.
     */
    public void setVisible(boolean b) {
	if (b != isVisible()) {
	    if (b) {
		if (!isValid()) {
		    revalidate();
		}
		if (!CUtils.isMac) {
		    requestFocusInWindow();
		}
		Rectangle screen =
		  WindowPositioner.getScreenBounds(this,
		      WindowPositioner.getGraphicsConfiguration(this, setLocationX, setLocationY),
						   new Insets(10, 10, 10, 10));
		Dimension	size = getPreferredSize();
		int	y = setLocationY;
		int	belowBottom;
		int	excessHeight;
                boolean bColorChecked = false;

                if (!GuiUtils.isIMClassicStyle()) {
                    setBackground(GuiUtils.getMenuBackground());
		}

		// The screen bounds are already shrunk by the 10-pixel insets. A menu exactly as tall as
		// that area also falls through to the else branch, but it fails the strict test on the
		// overflow check below and is left as it is.
		if (size.height < screen.height) {
		    //do nothing
		} else {
		    int	screenTop = screen.y;
		    int	screenBottom = screenTop + screen.height;
		    int	menuBottom = y + size.height;

		    // Excess is the part below the screen bottom plus the part above the top. For example,
		    // screen y=10 and height 700 give a bottom of 710; a menu at y=100 that is 900 high
		    // ends at 1000, an excess of 290.
		    belowBottom = menuBottom - screenBottom;
		    if (belowBottom > 0)
			excessHeight = belowBottom;
		    else
			excessHeight = 0;
		    if (y < screenTop)
			excessHeight += screenTop - y;
		    // More than one component is needed so that something is left in the popup after
		    // moving items out.
		    if (excessHeight > 0 && size.height > screen.height && getComponentCount() > 1) { //did we pass the top?
			// The separator and the More item are added only once, at the end. They add height of
			// their own, so the excess is worked out again.
			if (moreMenu == null) {
			    moreMenu = new JGenericMenu(GUIResources.getText("label", "More"));
			    addSeparator();
			    add((GenericMenuItem)moreMenu);
			    invalidate();
		//repeat the caluction for new height
			    size = getPreferredSize();
			    menuBottom = y + size.height;
			    belowBottom = menuBottom - screenBottom;
			    if (belowBottom > 0)
				excessHeight = belowBottom;
			    else
				excessHeight = 0;
			    if (y < screenTop)
				excessHeight += screenTop - y;
			}
			// Keep the popup horizontally on screen. For example, screen x=10 and width 1000 with
			// x=900 and width 200 give xd=-90, so x becomes 810. A start left of the screen is
			// pinned to the left edge.
			int	x = setLocationX;
			int	screenLeft = screen.x;
			if (x > screenLeft) {
			    int	xd = screenLeft + screen.width - x - size.width;
			    if (xd < 0)
				x += xd;
			} else
			    x = screenLeft;

			// Relies on the separator and More item being the last two components.
			int	lastItem = getComponentCount() - 3; //skip the trailing separator and More menu
			int	newLastItem = lastItem;
			int	removedHeight = 0;
			// Walk backwards, adding up heights until the excess is covered. Index 0 always stays,
			// and newLastItem ends on the last item kept.
			while (removedHeight < excessHeight && newLastItem > 0)
			    removedHeight += getComponent(newLastItem--).getPreferredSize().height;
			// Drop separators at the end of the kept part. lastItem shrinks with them because the
			// later indices shift down.
			while (newLastItem > 0 && getComponent(newLastItem) instanceof JSeparator) {
			    remove(newLastItem--);
			    lastItem--;
			}
			int	firstMovedItem = newLastItem + 1;
			// Drop separators at the start and at the end of the range being moved.
			while (getComponent(firstMovedItem) instanceof JSeparator &&
			       lastItem >= firstMovedItem) {
			    remove(firstMovedItem);
			    lastItem--;
			}
			while (lastItem >= firstMovedItem && getComponent(lastItem) instanceof JSeparator) {
			    remove(lastItem--);
			}
			// Adding to moreMenu takes the component out of this popup, so the next item slides
			// into index firstMovedItem.
			while (lastItem >= firstMovedItem) {
			    moreMenu.add(getComponent(firstMovedItem));
			    lastItem--;
			}

                        // Only the items that stay are recolored here. The flag prevents a second
                        // full pass below.
                        adjustPopupMenuColor(this, firstMovedItem);
                        bColorChecked = true;

			invalidate();
			// The popup is not visible yet, so this also updates the stored requested position.
			setLocation(x, y);
		    }
		}
                if (!bColorChecked) {
                    adjustPopupMenuColor(this, getComponentCount());
                    invalidate();
                }
	    }
	    // A missing invoker is only logged. Showing still goes ahead.
	    Component invoker = getInvoker();
	    if (invoker == null) {
		CDebug.error("GenericPopupMenu", "Invoker is NULL in GenericPopupMenu.setVisible!");
	    }
	    // On an Error, log the component ancestry for diagnosis, then rethrow the same error.
	    try {
		super.setVisible(b);
	    } 
	    catch (Error err) {
		if (invoker != null) {
		    // Dump ancestry of invoker so we can see where it's from.
		    dumpAncestry(invoker);
		}
		if (getParent() == null) {
		    // Need to figure out if this ever happens
		    CDebug.warn("GenericPopupMenu", "parent is NULL in GenericPopupMenu.setVisible");
		}
		else {
		    // Dump ancestry of this popup.
		    dumpAncestry(this);
		}
		throw err;
	    }
	}		
    }

    private static void dumpAncestry(Component c) {
	StringBuilder buf = new StringBuilder(128);
	buf.append(c);
	for (Container p = c.getParent(); p != null; p = p.getParent()) {
	    buf.append('\n').append(p);
	}
	CDebug.warn("GenericPopupMenu", new String(buf));
    }

    public void setAction(Action a) {
	throw new UnsupportedOperationException("setAction is not supported for GenericPopupMenu");
    }

    public Action getAction() {
	return null;
    }

    /**
     * Returns the menu item at the specified position.
     * @param index The position of the item, where the first item is at zero.
     * @return menu item.
     */
    public GenericMenuItem getMenuItem(int index) {
	// The child at index must implement GenericMenuItem, or this cast throws ClassCastException.
	return (GenericMenuItem) getComponent(index);
    }

    /**
     * Returns the number of items in the menu
     * @return the number of items in the menu including separators
     */
    public int getMenuItemCount() {
	// The count includes separators and, after an overflow, the More item.
	return getComponentCount();
    }

    /**
     * Appends the menu item to the end of this menu.
     * @param item - JMenuItem to be added to the menu.
     */
    public void add(GenericMenuItem item) {
	super.add((JMenuItem)item);
    }

    /**
     * Inserts the specified menu item at the specified position index.
     * @param item - menu item to add.
     * @param index - an int giving the position to insert this component in the menu.
     */
    public void insert(GenericMenuItem item, int index) {
	super.insert((JMenuItem)item, index);
    }

    /**
     * Removes the specified menu item from this menu.
     * @param item - the menu item to be removed from the menu
     */
    public void remove(GenericMenuItem item) {
	super.remove((JMenuItem)item);
    }

    private String actionCommand;

    public void setActionCommand(String cmd) {
	actionCommand = cmd;
    }

    public String getActionCommand() {
	return actionCommand;
    }

    public void setMnemonic(int m) {
	throw new UnsupportedOperationException("setMnemonic is not supported for GenericPopupMenu");
    }

    public int getMnemonic() {
	return 0;
    }

    public void setShortcut(int keyCode, int keyMask) {
	throw new UnsupportedOperationException("setShortcut is not supported for GenericPopupMenu");
    }

    public void clearShortcut() {
	throw new UnsupportedOperationException("clearShortcut is not supported for GenericPopupMenu");
    }

    /**
     * The <code>GenericPopupMenu</code> can not send <code>ActionEvent</code>s so it
     * is an <code>UnsupportedOperationException</code> to try to add an ActionListener.
     * @exception UnsupportedOperationException  The
     *		<code>addActionListener</code> method 
     *		of <code>GenericPopupMenu</code> is not supported.
     */
    public void addActionListener(ActionListener l) {
	throw new UnsupportedOperationException("addActionListener is not supported for GenericPopupMenu");
    }

    /**
     * Action listeners are not supported, so this method does nothing.
     * @param l the <code>ActionListener</code> not added
     */
    public void removeActionListener(ActionListener l) {
    }

    public boolean isSeparator() {
	return false;
    }

    /**
     * dispose runs later on the event queue, after this removal completes. It empties the popup
     * and its overflow menu.
     */
    public void removeNotify() {
	if (disposeOnRemoval) {
	    EventQueue.invokeLater(new Runnable() {
		    public void run() {
			dispose();
		    }
		});
	}
	super.removeNotify();
    }

    public void dispose() {
	removeAll();
    }

    public void setDisposeOnRemoval(boolean b) {
	disposeOnRemoval = b;
    }

    /**
     * Overrides <code>JPopupMenu</code>'s <code>createActionComponent</code>
     * method to create an <code>JGenericMenuItem<code>.
     */
    protected JMenuItem createActionComponent(Action a) {
	// Makes add(Action) produce JGenericMenuItem entries.
	JMenuItem item = new JGenericMenuItem();
	item.setAction(a);
	return item;
    }
}
