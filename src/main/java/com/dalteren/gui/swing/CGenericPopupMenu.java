package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.CDecorator;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/** 
* The GenericPopupMenu.
*/

public class CGenericPopupMenu extends JPopupMenu implements GenericMenu {

	private JGenericMenu moreMenu = null; // lazily created 'More...' submenu for overflowing items
	private boolean disposeOnRemoval = true;
	private String actionCommand;
	private int setLocationX; // X with which this menu was setLocation'ed last
	private int setLocationY; // Y with which this menu was setLocation'ed last
	private boolean isInProcessOfShowing; // whether or not we are inside setVisible
	

	/**
	* CGenericPopupMenu constructor.
	*/
	public CGenericPopupMenu() {

		super();
	}


	/**
	* Append a separator.
	*/
	public void addSeparator() {
		
		insertSeparator(-1);
	}


	/**
	* Inserts a separator at (before) the given position
	* in the menu.
	*
	* @param index  an integer specifying the position at
	*                 which to add the new separator,
	*                 where 0 is at the top of the menu
	*                 (if -1, the separator is appended
	*                 at the end).
	*/
	public void insertSeparator(int index) {

		add(new JGenericMenuSeparator(), index);
	}


	/**
	* Change the location of this popupmenu, remembering the requested location while hidden.
	*/
	public void setLocation(int x, int y) {
		
		// Only positions requested while hidden are kept, since setVisible uses them as the anchor
		// for the overflow checks.
		if (!isVisible()) {
			setLocationX = x;
			setLocationY = y;
		}
		
		super.setLocation(x, y);
	}


	/**
	* Overriden remove - remove item NDX including removal of item moreMenu if needed.
	*/
	public void remove(int index) {

		Component comp = getComponent(index);
		super.remove(index);
		// Forgetting the More submenu makes the next overflow create a fresh one.
		if (comp == moreMenu) moreMenu = null;
	}


	/**
	* Overriden to remove all child components.
	* NOTE: done to set moreMenu=null!
	*/
	public void removeAll() {

		synchronized (getTreeLock()) {

			// get my components
			Component[] myComps = getComponents();
			// Children are captured before super.removeAll so each can still be marked and
			// detached afterwards.
			int compCount = myComps.length;

			// remove More menu
			if (moreMenu != null) {
				moreMenu.removeAll();
				moreMenu = null;
			}
			super.removeAll();

			for (int i = 0; i < compCount; i++) {
				Component c = myComps[i];
				if (c != null)
				{
					// Each child is marked to dispose on removal, loses its accessible parent, and
					// gets removeNotify. Non-JComponent children would fail the cast.
					if (c instanceof GenericMenuItem) {
						((GenericMenuItem)c).setDisposeOnRemoval(true);
					}
					((JComponent)c).getAccessibleContext().setAccessibleParent(null);
					c.removeNotify();
				}
			}
		}
	}


	/**
	* Overridden to handle overflow.
	*/
	public void setVisible(boolean visible) {

		// Repeated calls with the same value do nothing, so the overflow handling runs once per
		// show.
		if (visible == isVisible()) return; // do nothing if visibility unmodified

		// Only handle overflow when we're changing visible from false to true
		if (visible) {

			// Revalidating first makes getPreferredSize reflect the current items.
			if (!isValid()) revalidate();

			// get the size of the current screen
			Rectangle sb = CDecorator.getScreenBounds(this, CDecorator.getGraphicsConfiguration(this, setLocationX, setLocationY),
							new Insets(10, 10, 10, 10));

			// check if the popup overflows vertically or horizontally
			int x = setLocationX;
			int y = setLocationY;
			int sbX = sb.x;
			int sbY = sb.y;
			int sbHeight = sbY + sb.height;
			Dimension ps = getPreferredSize();

			// With a screen from x 0 and width 1000, a menu 200 wide at x 900 gives an overflow of
			// -100 and moves to x 800. A start left of the screen is clamped to its left edge.
			if (x > sbX) {
				// check if the right hand side of the popup is past the screen's right
				int xOverflow = sbX + sb.width - x - ps.width;
				if (xOverflow < 0) x += xOverflow;
			} else {
				x = sbX;
			}

			// vertical overflow past the bottom and above the top of the screen
			int yOverflow = y + ps.height - sbHeight;
			// Overflow is the amount past the bottom plus the amount above the top, never
			// negative.
			yOverflow = (yOverflow > 0) ? yOverflow : 0;
			if (y < sbY) yOverflow += (sbY - y);
			if (yOverflow > 0) {

				// Before 1.4 any overflow is handled; from 1.4 on only when the
				// preferred height is greater than the screen height
				if ((!CUtils.is1_4) || (ps.height > sb.height)) {
					// does this menu actually contain submenu items ?
					if (getComponentCount() > 1) {
			
						// The More submenu and its separator are added once. They add height, so
						// the overflow is recomputed.
						if (moreMenu == null) {
							// create our 'More' item
							moreMenu = new JGenericMenu("More...");
							addSeparator();
							add((GenericMenuItem)moreMenu);
							revalidate();

							// recalculate the vertical offset
							yOverflow = y + getPreferredSize().height - sbHeight;
							yOverflow = (yOverflow > 0) ? yOverflow : 0;
							if (y < sbY) yOverflow += (sbY - y);
						}

						// calculate which are the menuitems that we will place under the More submenu.
						// consider the separator and the More submenu at the end
						int lastNdx = getComponentCount() - 3;
						// Skips the trailing separator and More entry. Items are taken from the
						// bottom until their heights cover the overflow, and index 0 always stays.
						int moreNdx = lastNdx;
						int mHeight = 0;
						while ((mHeight < yOverflow) && (moreNdx > 0)) {
							Component comp = getComponent(moreNdx--);
							mHeight += comp.getPreferredSize().height;
						}

						// make sure no separator is left before the moved items
						while ((moreNdx > 0) && (getComponent(moreNdx) instanceof JSeparator))
						{
							remove(moreNdx--);
							lastNdx--;
						}
						// Points at the first item to move.
						moreNdx++;

						// make sure no leading separator is moved
						while ((getComponent(moreNdx) instanceof JSeparator) && (lastNdx >= moreNdx))
						{
							remove(moreNdx);
							lastNdx--;
						}

						// make sure no trailing separator is moved
						while ((lastNdx >= moreNdx) && (getComponent(lastNdx) instanceof JSeparator))
						{
							remove(lastNdx--);
						}

						// move menu items
						for (int i = lastNdx; i >= moreNdx; i--) {
							// Adding a component to moreMenu takes it out of this menu, so the
							// next item to move always sits at moreNdx.
							moreMenu.add(getComponent(moreNdx));
						}
						revalidate();

						// redo the setLocation with the adjusted position
						setLocation(x, y);
					}
				}
			}
		}

		Component invoker = getInvoker(); // JMenu
		// Only logged here. The error from super.setVisible is caught below.
		if (invoker == null) CDebug.error("CGenericPopupMenu", "Invoker is NULL in CGenericPopupMenu.setVisible!");

		// Call setVisible from super - this could throw, as is the case for
		// cases where the parent (invoker) is NULL - thus we dump the
		// ancestry before rethrowing
 
		isInProcessOfShowing = visible; // let this be the flag that protects menuSelectionChanged while showing

		try {
			// The flag lets menuSelectionChanged pass deselections through directly while the
			// popup is opening.
			super.setVisible(visible);
		} catch (Error e) {
			if (invoker != null) dumpAncestry(invoker);

			if (getParent() == null)
				CDebug.warn("CGenericPopupMenu", "parent is NULL in CGenericPopupMenu.setVisible");
			else dumpAncestry(this);
			
			throw e;
		}

		isInProcessOfShowing = false;
	}


	private static void dumpAncestry(Component invoker)
	{
		StringBuffer buf = new StringBuffer(128);
		buf.append((Object)invoker);
		Container parent = invoker.getParent();
		while (parent != null)
		{
			buf.append('\n').append((Object)parent);
			parent = parent.getParent();
		}
		CDebug.warn("CGenericPopupMenu", new String(buf));
	}


	/* Overridden to make sure a deselection only gets handled later if this popup menu is not in the
	* process of being opened by setVisible.
	*/
	public void menuSelectionChanged(final boolean isIncluded)
	{
		// Selections, hidden menus and changes during opening are handled at once. A deselection
		// of a visible menu is deferred to a later event-thread turn.
		if (isIncluded || !isVisible() || isInProcessOfShowing)
		{
			super.menuSelectionChanged(isIncluded);
		} else {
			// As soon as the popup menu is no longer the one in focus, handle it later on the event thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					CGenericPopupMenu.super.menuSelectionChanged(isIncluded);
				}
			});
		}
	}


	// ------------------------ GenericMenu interface -------------------------
	public void setAction(Action action) {
		
 		throw new UnsupportedOperationException("setAction is not supported for JGenericMenuSeparator");
	}


	public Action getAction() {
		
 		return null;
	}


	public GenericMenuItem getMenuItem(int index) {
		
		// Every child must implement GenericMenuItem, which createActionComponent ensures for
		// children built from actions.
		return (GenericMenuItem)getComponentAtIndex(index);
	}


	public int getMenuItemCount() {
		
		return getComponentCount();
	}


	public void add(GenericMenuItem mi) {
		
		add((JMenuItem)mi);
	}


	public void insert(GenericMenuItem mi, int index) {
		
		insert((JMenuItem)mi, index);
	}


	public void remove(GenericMenuItem mi) {
		
		remove((JMenuItem)mi);
	}

	
	public void setActionCommand(String command) {
		actionCommand = command;
	}

	public String getActionCommand() {
		
		return actionCommand;
	}

	
	public void setMnemonic(int mnemonic) {
 
 		throw new UnsupportedOperationException("setMnemonic is not supported for JGenericMenuSeparator");
	}


	public int getMnemonic() {

 		return 0;
	}


	public void setShortcut(int vKeyCode, int modifiers) {
 
 		throw new UnsupportedOperationException("setShortcut is not supported for JGenericMenuSeparator");
	}


	public void clearShortcut() {

 		throw new UnsupportedOperationException("clearShortcut is not supported for JGenericMenuSeparator");
	}


	public void addActionListener(ActionListener listener) {

 		throw new UnsupportedOperationException("addActionListener is not supported for JGenericMenuSeparator");
	}
	

	public void removeActionListener(ActionListener listener) {

 		// ignore request
	}
	

	public boolean isSeparator() {
		
		return false;
	}

	
	/**
	 * Disposal runs only when flagged, and before 1.4 not while this popup is opening as a
	 * heavyweight popup.
	 */
	public void removeNotify() {
		
		// If 'disposeOnRemoval' is set, flush the menu
		if (disposeOnRemoval && (CUtils.is1_4
                 || !isInProcessOfShowing
                 || JPopupMenu.getDefaultLightWeightPopupEnabled()))
			dispose();

		super.removeNotify();
	}

	
	public void dispose() {
		
		// Remove all child referencies of JMenu
		removeAll();

		// Remove reference to the invoker (may throw NullPointerException)
		try {
			// A NullPointerException from clearing the invoker is ignored so disposal always
			// finishes.
			setInvoker(null);
		} catch (NullPointerException npe) {}
	}

	
	public void setDisposeOnRemoval(boolean dispose) {
		
		disposeOnRemoval = dispose;
	}


	// Override to create JGeneric sub menu elements
	protected JMenuItem createActionComponent(Action a)
	{
		// Children created from actions are JGenericMenuItem, so getMenuItem's cast holds for
		// them.
		JMenuItem jmi = new JGenericMenuItem();
		jmi.setAction(a);
		return jmi;
	}
}
