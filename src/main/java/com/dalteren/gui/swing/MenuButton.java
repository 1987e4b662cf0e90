package com.dalteren.gui.swing;

import com.dalteren.gui.WindowPositioner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** <p>JButton which shows a popup menu on click.</p> */
public final class MenuButton extends JButton {

	private JPopupMenu popupMenu;
	private MenuBuilder menuFactory;
	private String menuResource;

	/** Construct a menu button. */
	public MenuButton() {
		super();
		// Drops every mouse listener added so far, including any the look and feel installed.
		// Press and arm state is then driven only by MenuButtonMouseListener.
		removeAllMouseListeners();
		addMouseListener(new MenuButtonMouseListener(this));
		setPopupMenu(new GenericPopupMenu());
	}

	/** Construct a menu button with an icon.
	  * @param icon The icon to set for the button. */
	public MenuButton(Icon icon) {
		this();
		setIcon(icon);
	}

	/** Retrieve the currently assigned popup menu.
	  * @return The current popup menu. */
	public JPopupMenu getPopupMenu() {
		return(popupMenu);
	}

	/** Assign a popup menu, hiding the previously assigned one.
	  * @param menu The popup menu to set. */
	public void setPopupMenu(JPopupMenu menu) {
		// Reassigning the same menu does nothing, so a menu that is showing stays open. Otherwise
		// the old menu is hidden before it is replaced, so it cannot stay on screen. Null is
		// accepted.
		if(menu != popupMenu) {
			if(popupMenu != null) {
				popupMenu.setVisible(false);
			}
			popupMenu = menu;
		}
	}

	/** Assign a MenuBuilder instance and menu resource to request from the builder.
	  * @param factory The new MenuBuilder to use to populate the popup menu.
	  * @param resource The name of the menu resource to request from the MenuBuilder. */
	public void setMenuFactory(MenuBuilder factory, String resource) {
		menuFactory = factory;
		menuResource = resource;
	}

	/** Assign a MenuBuilder instance and menu resource to request from the builder.
	  * @param ID The MenuBuilder resource ID.
	  * @param actions The ActionMap to use for the factory.
	  * @param files The file or files to use as resources for the menu builder. */
	public final void setMenuFactory(String ID, ActionMap actions, String... files) {
		setMenuFactory(new MenuBuilder(actions, ID, files), ID);
	}

	/** Remove all mouse and mouse motion listeners from this button. */
	protected void removeAllMouseListeners() {

		for(MouseListener m : getMouseListeners()) {
			removeMouseListener(m);
		}
		for(MouseMotionListener m : getMouseMotionListeners()) {
			removeMouseMotionListener(m);
		}
	}

	/** <p>Shows the popup menu after pressing a MenuButton.
	  * Maintain pressedness of menu button, assure popup menus are closed on low level mouse listener status changes.</p> */
	protected static class MenuButtonMouseListener extends MouseInputAdapter implements PopupMenuListener {

		protected final MenuButton menuButton;

		/** Construct a menu button listener.
		  * @param button The MenuButton to listen to. */
		public MenuButtonMouseListener(MenuButton button) {
			menuButton = button;
		}

		@Override
		public void mousePressed(MouseEvent e) {

			if(SwingUtilities.isLeftMouseButton(e)) {

				Component c = e.getComponent();

				if(c instanceof AbstractButton) {

					ButtonModel button = ((AbstractButton)c).getModel();

					if(button.isEnabled()) {
						// Pressing again while pressed and armed (the menu is open) closes it, so
						// the button toggles.
						if(button.isPressed() && button.isArmed()) {
							releaseButton(c, menuButton.getPopupMenu(), button);
						}
						else {
							button.setPressed(true);
							button.setArmed(true);
							showMenu(c);
							// Removed before adding so repeated presses never register this
							// listener twice. Drag events are then forwarded to the popup.
							c.removeMouseMotionListener(this);
							c.addMouseMotionListener(this);
						}
					}
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {

			// A release with a click count of 1 is ignored, so the menu opened by a plain click
			// stays open.
			if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() != 1) {

				Component c = e.getComponent();

				if(c instanceof AbstractButton) {

					JPopupMenu popup = menuButton.getPopupMenu();

					if(popup != null && popup.isShowing()) {
						MouseEvent menuEvent = SwingUtilities.convertMouseEvent(e.getComponent(), e, popup);
						// The hit test includes showing submenus, so releasing over a submenu does
						// not close the menu.
						if(contains(popup, menuEvent.getX(), menuEvent.getY())) {
							popup.dispatchEvent(menuEvent);
						}
						else {
							popup.setVisible(false);
						}
					}
					else {
						ButtonModel button = ((AbstractButton)c).getModel();
						releaseButton(c, popup, button);
					}
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {

			Component c = e.getComponent();

			if(c instanceof AbstractButton) {
				ButtonModel button = ((AbstractButton)c).getModel();
				// Rollover is not turned on while the left button is held.
				if(((AbstractButton)c).isRolloverEnabled() && !SwingUtilities.isLeftMouseButton(e)) {
					button.setRollover(true);
				}
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {

			Component c = e.getComponent();

			if(c instanceof AbstractButton) {
				ButtonModel button = ((AbstractButton)c).getModel();
				if(((AbstractButton)c).isRolloverEnabled()) {
					button.setRollover(false);
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			mouseDragged(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {

			// The event is converted to popup coordinates so the item under the pointer is
			// highlighted during a press-drag.
			if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() <= 1) {

				JPopupMenu popup = menuButton.getPopupMenu();

				if(popup != null && popup.isShowing()) {
					popup.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, popup));
				}
			}
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			Object source = e.getSource();

			// Acts only while the popup is still showing, before it hides.
			if(source instanceof JPopupMenu && ((Component)source).isShowing()) {

				Component target = ((JPopupMenu)source).getInvoker();

				if(target instanceof AbstractButton) {

					ButtonModel button = ((AbstractButton)target).getModel();

					if(button.isEnabled()) {
						// Deferred to a later event on the event dispatch thread so the release
						// runs after the current hide. The null popup keeps the menu from being
						// hidden again from inside its own hide.
						SwingUtilities.invokeLater(() -> releaseButton(target, null, button));
					}
				}
			}
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			// Nothing to do
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			// Nothing to do
		}

		/** Populate the assigned popup menu from the menu builder if one is set, and show it if it exists and has children.
		  * @param source The mouse event source component.
		  * @see #showMenuImpl(Component, JPopupMenu) */
		protected void showMenu(Component source) {

			JPopupMenu popup = menuButton.getPopupMenu();

			if(popup != null) {

				MenuBuilder menuFactory = menuButton.menuFactory;
				String menuResource = menuButton.menuResource;

				// Populate or re-populate using the builder if one is assigned
				if(menuFactory != null && menuResource != null) {
					// Cleared before each rebuild so items are not duplicated on repeated shows.
					popup.removeAll();
					menuFactory.populateJPopupMenu(popup, menuResource, true);
				}

				// Show the menu only if it has items
				if(popup.getComponentCount() > 0) {
					showMenuImpl(source, popup);
				}
			}
		}

		/** Assign the invoker to the menu popup, listen for popup hide events, and display the menu below the invoker, kept within the screen bounds.
		  * @param invoker The invoking component for the menu show request.
		  * @param popup The popup menu to show. Required. */
		protected void showMenuImpl(Component invoker, JPopupMenu popup) {

			if(invoker.isShowing()) {

				Point p = invoker.getLocationOnScreen();
				// The menu is anchored at the bottom-left corner of the invoker.
				p.translate(0, invoker.getHeight());

				Window win = SwingUtilities.windowForComponent(invoker);
				Rectangle screenBounds = WindowPositioner.getScreenBounds(win, WindowPositioner.getGraphicsConfiguration(win, p.x, p.y), null);
				Dimension popupSize = popup.getPreferredSize();

				// Shifts left when the menu would pass the right screen edge. For example, with
				// the right edge at 1920, x 1800 and width 200: 2000 > 1920, so x becomes 1601.
				if(p.x + popupSize.width > screenBounds.x + screenBounds.width) {
					p.x -= (popupSize.width - 1);
				}

				// Same rule vertically. With the bottom edge at 1080, y 1000 and height 300: y
				// becomes 701.
				if(p.y + popupSize.height > screenBounds.y + screenBounds.height) {
					p.y -= (popupSize.height - 1);
				}

				// The invoker is set so popupMenuWillBecomeInvisible can find the button again
				// through getInvoker.
				popup.setInvoker(invoker);
				popup.setLocation(p.x, p.y);
				// Removed before adding so this listener is registered only once, however often
				// the menu is shown.
				popup.removePopupMenuListener(this);
				popup.addPopupMenuListener(this);
				popup.setVisible(true);
			}
		}

		/** Release the given button and hide the popup menu if assigned.
		  * @param c The button to release.
		  * @param popup The popup menu to potentially hide. May be null.
		  * @param button The button whose pressedness to alter. */
		protected void releaseButton(Component c, JPopupMenu popup, ButtonModel button) {
			if(button.isEnabled()) {
				button.setArmed(false);
				button.setPressed(false);
				if(popup != null) {
					popup.setVisible(false);
				}
				// Stops forwarding pointer motion to the popup once the button is released.
				c.removeMouseMotionListener(this);
			}
		}

		/** Decide if the menu point is within a menu or submenu. The X and Y coordinates must be already translated for the given popup.
		  * @param popup The popup menu to test.
		  * @param x The x position relative to the popup's coordinate system.
		  * @param y The y position relative to the popup's coordinate system.
		  * @return true if the mouse point is within the popup. */
		protected static boolean contains(JPopupMenu popup, int x, int y) {

			// comp keeps the outer popup for coordinate conversion, because popup is reassigned
			// inside the loop.
			Component comp = popup;

			if(comp.contains(x, y)) {
				return(true);
			}

			MenuElement[] submenus = popup.getSubElements();

			if(submenus != null) {

				int numMenus = submenus.length;

				// Looks one level down at each item's sub-elements for popup menus. Only showing
				// ones are tested, and the recursion covers deeper nesting.
				for(int i=0; i<numMenus; i++) {

					MenuElement menu = submenus[i];
					MenuElement[] sub_submenus = menu.getSubElements();

					if(sub_submenus != null && sub_submenus.length > 0) {

						int num_sub_submenus = sub_submenus.length;

						for(int j=0; j<num_sub_submenus; j++) {
							menu = sub_submenus[j];
							if(menu instanceof JPopupMenu) {
								popup = (JPopupMenu)menu;
								if(popup.isShowing()) {
									Point loc = SwingUtilities.convertPoint(comp, x, y, popup);
									if(contains(popup, loc.x, loc.y)) {
										return(true);
									}
								}
							}
						}
					}
				}
			}

			return(false);
		}
	}
}
