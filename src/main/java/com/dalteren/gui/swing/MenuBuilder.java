package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GenericSortedMenu;
import com.dalteren.gui.GenericWindowMenu;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.ChainedGenericResourceBundle;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Manages menu creation from a property object */
public class MenuBuilder {

	/** The prefix to decorate help menus for special handling */
	protected static final char HELP_PREFIX = '@';
	/** The prefix to decorate special menus for special handling */
	protected static final char SPECIAL_PREFIX = '$';
	
	/** The menubar prefix to the resource name */
	protected static final String MENUBAR = "menubar";
	/** The items string to the resource name */
	protected static final String ITEMS = "items";
	/** The menu prefix to the resource name */
	protected static final String MENU = "menu";
	/** The title string to the resource name */
	protected static final String TITLE = "title";
	/** The icon string to the resource name */
	protected static final String ICON = "icon";
	/** The mnemonic string to the resource name */
	protected static final String MNEMONIC = "mnemonic";
	/** The menuitem prefix to the resource name */
	protected static final String MENUITEM = "menuitem";
	/** The checkbox string to the resource name */
	protected static final String CHECKBOX = "checkbox";
	/** The state string to the resource name */
	protected static final String CHECKBOX_STATE = "state";
	/** The group string to the resource name */
	protected static final String RADIO_GROUP = "group";
	/** The action string to the resource name */
	protected static final String ACTION = "action";
	/** The tooltip string to the resource name */
	protected static final String TOOLTIP = "tooltip";
	/** The accelerator string to the resource name */
	protected static final String ACCELERATOR = "accelerator";
	
	/** The menu item containing a list of document windows */
	protected static final String WINDOWS_MENU = "$windows";
	
	/** The platform's menu shortcut modifier mask */
	public static final int	META_KEY =
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	/**
	 * The ResourceBundle.
	 */
	protected final CGenericResourceBundle	mResources;
	
	/**
	 * The ActionMap.
	 */
	protected final ActionMap			mActions;
	
	/** Stores menu item radio groups */
	protected final Map<String, GenericMenuItemGroup> groups = new HashMap<String, GenericMenuItemGroup>(3);
	
	/** Buffer for creating keys from existing strings without creating a lot of new ones */
	protected final StringBuilder buffer = new StringBuilder(64);
	
	/** The key of a root menubar */
	protected final String root;
	
	/** The root Swing menubar */
	protected JMenuBar jMenuBar;
	
	/**
	 * Creates a MenuBuilder.
	 * @param actions   The list of actions available for menus
	 * @param resName   The uniquely identifying name of the root menubar to build.
	 * @param fileNames The name of the resource bundle(s)
	 **/
	public MenuBuilder(final ActionMap actions, final String resName, final String... fileNames) {
		/* Store the Action list */
		this.mActions = actions;
		/* Store the root key for the menubar */
		this.root = resName;
		
		/* Load the appropriate resource bundle or bundles */
		CGenericResourceBundle bundle = null;
		// Each file is chained onto the bundle built so far. With no file names the bundle stays
		// null.
		for (String f : fileNames)
			bundle = ChainedGenericResourceBundle.getChainedBundle(bundle, f);
		// A missing bundle is only logged. mResources is then null, and the public builders
		// produce empty menus.
		if (bundle==null)
			CDebug.error("MenuBuilder",
					"Cannot find menu resources: " + Arrays.toString(fileNames));
		mResources = bundle;
	}
	
	/** Retrieves the menubar that was specified to this builder */
	public JMenuBar getJMenuBar() {
		// The bar is built once and cached, so later calls return the same instance.
		if (jMenuBar==null)
			jMenuBar = createJMenuBar(root);
		return jMenuBar;
	}
	
	/** Creates and fully populates a new popup menu */
	public JPopupMenu getJPopupMenu() {
		// Unlike the menu bar, a new popup is built on every call.
		return createJPopupMenu(root);
	}
	
	/**
	 * Walks through the toplevel menu and sets the disposal
	 * boolean for all generic menus to the specified setting to
	 * change the behavior of GenericMenu when items are
	 * removed from the tree. */
	private static void setMenuBarDisposal(final JMenuBar menuBar, final boolean setting) {
		// Only the bar's direct menus are touched; this does not recurse into submenus.
		int count = menuBar.getMenuCount();
		
		for (int i=0; i<count; i++) {
			JMenu menu = menuBar.getMenu(i);
			if (menu instanceof GenericMenu) {
				((GenericMenu)menu).setDisposeOnRemoval(setting);
			}
		}
	}
	
	/**
	 * Walks through the toplevel menu and enables disposal
	 * for all generic menus to change the behavior of GenericMenu
	 * listeners when items are removed from the tree. */
	public static void setMenuBarDisposal(final JMenuBar menuBar) {
		setMenuBarDisposal(menuBar, true);
	}
	
	/**
	 * Walks through the toplevel menu and disables disposal
	 * for all generic menus to change the behavior of GenericMenu
	 * when items are removed from the tree. */
	public static void clearMenuBarDisposal(final JMenuBar menuBar) {
		setMenuBarDisposal(menuBar, false);
	}
	
	/**
	 * Creates a menu bar from resources given a unique resource name. 
	 * This already handles most menu creation.
	 * @param resName   The uniquely identifying name of the menubar to build.
	 * @return the menubar
	 **/
	public JMenuBar createJMenuBar(final String resName) {
		String[]			list;
		GenericMenuFactory	factory;
		GenericMenu			menu;
		JMenuBar			menubar = new JMenuBar();
		
		if (mResources != null) {
			
			factory = getDefaultMenuFactory();
			
			/* Get the menu list */
			list = getMenuBarItems(resName);
			if (list != null) {
				
				/* For each item in this menubar, try to create the menu */
				for (int i = 0; i < list.length; i++) {
					
					String menuName = list[i];
					menu = createMenu(menuName, factory);
					// createMenu leaves menus disabled, so a menu is added and enabled here only
					// when it has items; empty menus are left out of the bar.
					if (menu.getMenuItemCount() > 0) {
						menubar.add((JMenu)menu);
						/* Enable this menu */
						menu.setEnabled(true);
						/* Configure dispose on removal, for speedy cleanup */
						menu.setDisposeOnRemoval(true);
					}
				}
			}
			
			if (!GUIResources.ignoreComponentOrientation()) {
				// Orientation follows the default locale unless GUIResources says to ignore it.
				menubar.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
			}
			
		} else {
			CDebug.warn("MenuBuilder",
					"Creating empty JMenuBar because the menu resources can't " +
					"be found.", new Exception("Stack Trace"));
		}			
		return menubar;
	}

	/**
	 * Creates a popup menu from resources given a unique resource name.
	 * This already handles most menu creation.
	 *
	 * @param resName   The uniquely identifying name of the menubar to build.
	 *
	 * @return the popup menu
	 **/
	public JPopupMenu createJPopupMenu ( String resName ){
		JPopupMenu popupMenu = null;

		popupMenu = new com.dalteren.gui.swing.GenericPopupMenu ();

		if ( mResources != null ) {
			populateJPopupMenu ( popupMenu, resName );
			if (!GUIResources.ignoreComponentOrientation()) {
				popupMenu.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
			}
		} else {
			CDebug.warn("MenuBuilder",
					"Creating empty JPopupMenu because the menu resources can't " +
					"be found.", new Exception("Stack Trace"));
		}

		return popupMenu;
	}

	/** Populates an existing popup menu.
	  * Disabled items are not included. */
	public void populateJPopupMenu ( JPopupMenu menu, String resName ) {
		populateJPopupMenu(menu, resName, false);
	}
	
	/** Populates an existing popup menu. */
	public void populateJPopupMenu(final JPopupMenu menu, final String resName,
			final boolean includeDisabledItems) {
		Action			action;
		String[]		list;
		GenericMenu		subMenu;
		GenericMenuItem item;

		if (mResources != null) {
			GenericMenuFactory factory = getDefaultMenuFactory();
			/* Get the item list */
			list = getMenuItems(resName);
			if (list != null) {
				/* For each item in this menubar, try to create the menu*/
				for (int i = 0; i < list.length; i++) {
					String s = list[i];

					/* If the item is a separator, */
					if (s.compareTo("-") == 0) {
						/* flush separator only if list wasn't empty */
						int lastItem = (menu.getComponentCount () - 1);
						if (lastItem >= 0) {
							item = (GenericMenuItem) menu.getComponent (lastItem);
							if (item.isSeparator () == false) {
								menu.add (new JGenericMenuSeparator ());
							}
						}

					/* If the item is a $special menu, */
					} else if (s.charAt(0) == SPECIAL_PREFIX) {

						action = getItemAction(s);
						if ((action instanceof GenericMenuPopulator) && (menu instanceof GenericMenu))	{
							((GenericMenuPopulator)action).initMenu((GenericMenu)menu, factory);
						}					

					/* If the item represents a submenu, */
					} else if (s.startsWith (MENU)) {

						subMenu = createMenu(getResItem (s), factory);
						if (!includeDisabledItems) {
							removeDisabledItems(subMenu);
						}
						if (subMenu.getMenuItemCount() > 0) {
							menu.add((JMenu) subMenu);
						}

					/* If the item represents a standard item, */
					} else {
						// Load contents
						item = createMenuItem (s, factory);
						if (item != null) {
							if ((includeDisabledItems) || (item.isEnabled())) {
								// Popup items are shown without keyboard shortcuts.
								item.clearShortcut ();
								menu.add ((JMenuItem) item);
							} else {
								// Disabled items are disposed rather than kept.
								item.dispose();
							}
						}
					}
				}
			}
			
			// A second pass also strips disabled items that populators added.
			if ((!includeDisabledItems) && (menu instanceof GenericMenu)) {
				removeDisabledItems((GenericMenu)menu);
			}
			
			/* Look to see if the last item is a separator.  If it is, remove it */
			int lastItem = (menu.getComponentCount () - 1);
			if (lastItem >= 0) {
				item = (GenericMenuItem) menu.getComponent (lastItem);
				if (item.isSeparator ()) {
					menu.remove (lastItem);
				}
			}

		} else {
			CDebug.warn("MenuBuilder",
					"Refusing to populate JPopupMenu because the menu resources can't " +
					"be found.", new Exception("Stack Trace"));
		}
	}
	
	/**
	 * Creates a menu from resources given a unique resource name. This already
	 * handles most menu creation, but subclasses can override getSpecialMenu()
	 * to create menus for resources that start with SPECIAL_PREFIX.
	 * @param resName   The uniquely identifying name of the menu to build.
	 * @return the menu
	 **/
	public GenericMenu createMenu(final String resName, final GenericMenuFactory factory)
	{
		GenericMenu		menu = null;
		String[]		list;
		String			title;
		Action			action;
		GenericMenuItem	item;
		int				lastItem;
		int				firstItem;
		int				mnemonic;
		
		/* Get title and create menu */
		title = getMenuTitle(resName);
		
		// Special menus come from getSpecialMenu. If it returns null, a plain factory menu is
		// used.
		if (resName.charAt(0) == SPECIAL_PREFIX) {
			menu = getSpecialMenu(resName, title, factory);
		}
		
		if (menu == null) {
			menu = factory.createMenu(title);
		}
		
		/* Disable this menu until we add items to it */
		menu.setEnabled(false);
		
		/* Save the resource name to the menu, so we and others can retrieve it later */
		if (menu instanceof Component) {
			((Component)menu).setName(resName);
		}
		
		/* Set the mnemonic if present after successfully creating the menu */
		mnemonic = getMenuMnemonic(resName);
		// A mnemonic of 0 means none. Mnemonics are never set on the Mac.
		if ((mnemonic > 0)
			&& (CUtils.isMac == false)) {
			menu.setMnemonic(mnemonic);
		}
		
		/* Get the item list, and populate the menu */
		list = getMenuItems(resName);
		if (list != null) {
			/* For each resource name in the item's, attempt successful loading */
			for (int i = 0; i < list.length; i++) {
				title = list[i];
				
				/* If the item is a separator, */
				if (title.compareTo("-") == 0)
					menu.addSeparator();
				
				/* If the item is a $special menu, */
				else if (title.charAt(0) == SPECIAL_PREFIX) {
					
					/* Sorted items start after the items added so far */
					action = getItemAction(title);
					((GenericSortedMenu)menu).setFirstSorted(menu.getMenuItemCount());
					if (action instanceof GenericMenuPopulator)
						((GenericMenuPopulator)action).initMenu(menu, factory);
					else if (action == null) {
						menu.setEnabled(false);
						menu.setActionCommand(mResources.getString(
							getResKey(MENUITEM, title, ACTION)));
					}
				}
				
				/* If the item represents a submenu, */
				else if (title.startsWith(MENU))
					menu.add(createMenu(getResItem(title), factory));
				
				/* If the item represents a standard item, */
				else {
					item = createMenuItem(title, factory);
					if (item != null)
						menu.add(item);
				}
			}
			
			lastItem = (menu.getMenuItemCount() - 1);
			
			if (menu instanceof GenericSortedMenu) {
				// This is the index of the last unsorted item. For example, with [Open, -] before
				// the special entry, firstSorted is 2 and firstItem is 1.
				firstItem = ((GenericSortedMenu)menu).getFirstSorted() - 1;
				
				/* Look to see if the last unsorted item is a separator. If it is, remove it and indicate that */
				/* a separator should appear before the sorted items if they exist. */
				if ((firstItem >= 0) && (lastItem == firstItem) && (menu.getMenuItem(firstItem).isSeparator())) {
					((GenericSortedMenu)menu).setAddSeparatorBeforeSortedItems(true);
					menu.remove(lastItem);
				}
				
			} else {
				firstItem = 0;
				
				// Without sorting, only a single trailing separator is dropped.
				if ((lastItem >= firstItem) && (menu.getMenuItem(lastItem).isSeparator())) {
					menu.remove(lastItem);
				}
			}
		}
		
		return menu;
	}
	
	/** Allows {@link MenuBuilder#createMenuItem(String, GenericMenuFactory)} to be deadlock-free. */
	private class MenuItemCreator implements Runnable {
		
		private final String resName;
		
		private final GenericMenuFactory factory;
		private GenericMenuItem menuItem;
		
		/** Constructor */
		private MenuItemCreator(final String resName, final GenericMenuFactory factory) {
			this.resName = resName;
			this.factory = factory;
		}

		@Override
		public final void run() {
			// This runs on the EDT; menuItem is read only after invokeAndWait has returned.
			menuItem = createMenuItemUnsafe(resName, factory);
		}
		
		/** Retrieves the created {@link GenericMenuItem}, after it's been created. */
		public final GenericMenuItem getItem() {
			return menuItem;
		}
	}
	
	/**
	 * This method is deadlock-free: when called outside the EDT, it will block until the
	 * actual creation, done inside the EDT, takes place.
	 * Creates a menu item from resources given a unique resource name.
	 * @param resName   The uniquely identifying name of the menu item to build.
	 * @return the menu item
	 **/
	public final GenericMenuItem createMenuItem(String resName, GenericMenuFactory factory) {
		GenericMenuItem result = null;
		String interrupted = "";
		
		// On the EDT the item is built directly, because invokeAndWait cannot be called from the
		// EDT itself. Other threads block until the EDT has built it.
		if (SwingUtilities.isEventDispatchThread()) {
			result = createMenuItemUnsafe(resName, factory);
		} else { // must be done inside the EDT
			Exception toThrow = null;
			final MenuItemCreator creator = new MenuItemCreator(resName, factory);
			try {
				SwingUtilities.invokeAndWait(creator);
				result = creator.getItem();
			} catch (InvocationTargetException e) {
				// The cause is unwrapped when it is an Exception; an Error cause stays wrapped in
				// the InvocationTargetException. Either way it is rethrown unchecked.
				toThrow = e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
			} catch (InterruptedException e) {
				// The interrupt flag is restored. The result stays null, and the warning below
				// then says the wait was interrupted.
				Thread.currentThread().interrupt();
				interrupted = ": interrupted";
			}
			if (toThrow != null) {
				throw new IllegalStateException(toThrow);
			}
		}
		
		if (result == null) {
			CDebug.warn("Could not create menu item \"" + resName + "\"" + interrupted);
		}
		
		return result;
	}
	
	/**
	 * Don't call this method from a non-EDT thread: use
	 * {@link MenuBuilder#createMenuItem(String, GenericMenuFactory)} instead.
	 * <p>Creates a menu item from resources given a unique resource name.
	 * @param resName   The uniquely identifying name of the menu item to build.
	 **/
	private GenericMenuItem createMenuItemUnsafe(String resName, GenericMenuFactory factory) {
		String				itemName;
		Action				action;
		GenericMenuItem		menuItem;
		GenericCheckboxMenuItem	cmi;
		boolean				checkbox;
		int					mnemonic;
		
		if (mResources != null) {
			/* At this point, create the new item */
			itemName = getItemTitle(resName);
			
			// A missing title falls back to the raw resource name.
			if (itemName == null)
				itemName = resName;
			
			/* Get the action */
			action = getItemAction(resName);
			
			/* Create the new menu item as a checkbox if requested */
			checkbox = isItemCheckbox(resName);
			if (checkbox) {
				
				menuItem = factory.createCheckboxMenuItem();
				
				/* Set the checkbox as indicated by state key */
				((GenericCheckboxMenuItem)menuItem).setSelected(
					isItemSelected(resName));
				
				String s = getItemRadioGroup(resName);
				
				// A missing group key yields "", which means no radio group.
				if ((s != null) && (s.length() > 0)) {
					cmi = (GenericCheckboxMenuItem)menuItem;
					addToRadioGroup(cmi, s);
				}
			} else
				menuItem = factory.createMenuItem();
			
			/* Set the action, if appropriate */
			if (action != null) {
				// Default the action command to the action's name
				if (action.getValue(Action.ACTION_COMMAND_KEY) == null)
					action.putValue(Action.ACTION_COMMAND_KEY, action.getValue(Action.NAME));
				
				// The label is set after setAction, so the resource title is the last text applied
				// to the item.
				menuItem.setAction(action);
				
				/* for toggle actions, set initial selected state */
				if (checkbox && (action instanceof ToggleAction))
					((GenericCheckboxMenuItem)menuItem).setSelected(((ToggleAction)action).getState());
				
			} else {
				/* with no listener, this menu item won't ever be enabled */
				menuItem.setEnabled(false);
				
				/* Create an action command so whatever listener was installed */
				/* can still see the menu that was clicked */
				menuItem.setActionCommand(mResources.getString(
					getResKey(MENUITEM, resName, ACTION)));
			}
			
			/* Save the resource name to the menu item, so we and others can retrieve it later */
			if (menuItem instanceof Component) {
				((Component)menuItem).setName(resName);
			}
			
			/* Set name and mnemonic */
			menuItem.setLabel(itemName);
			
			mnemonic = getItemMnemonic(resName);
			if ((mnemonic > 0)
				&& (CUtils.isMac == false)) {
				/* Set the mnemonic, if present */
				menuItem.setMnemonic(mnemonic);
			}
			
			/* Set shortcut, if present */
			KeyStroke ks = getItemShortcut(resName);
			if (ks != null)
				menuItem.setShortcut(ks.getKeyCode(), ks.getModifiers());
			
		} else {
			CDebug.warn("MenuBuilder",
					"Creating empty GenericMenuItem because the menu resources can't " +
					"be found.", new Exception("Stack Trace"));
			menuItem = factory.createMenuItem();
		}
		
		return menuItem;
	}
	
	/**
	 * Creates a KeyStroke from resources given a unique resource name.
	 * @param resName   The uniquely identifying name of the menu item to build.
	 * @return the KeyStroke
	 **/
	public KeyStroke getItemShortcut ( String resName )
	{
		String[] list;
		KeyStroke ks = null;
		
		if ( mResources != null ){
			// Get the key combination
			list = mResources.getStringList (getResKey (MENUITEM, resName, ACCELERATOR));
			
			if (list != null) {
				int keyCode = 0;
				int keyMask = 0;
				
				for (int i = 0; i < list.length; i++) {
					String s = list[i];

					/* Check if it's a modifier... */
					if (s.equals("META"))
						keyMask |= META_KEY;
					
					else if (s.equals("SHIFT"))
						keyMask |= InputEvent.SHIFT_MASK;
					
					else if (s.equals("ALT"))
						keyMask |= InputEvent.ALT_MASK;
					
					else if (s.equals("CTRL"))
						keyMask |= InputEvent.CTRL_MASK;
					
					/* Assume it is a virtual key */
					else
					{
						// Each non-modifier token is looked up as a KeyEvent VK_ constant, for
						// example "F5" to VK_F5. The last such token wins.
						String keycodeName = "VK_".concat( s );
						try {
							keyCode = KeyEvent.class.getField( keycodeName ).getInt( KeyEvent.class );
						}
						catch ( Throwable e ){
							CDebug.printStackTrace( e );
							
							// This is probably a character- just do the primitive conversion
							keyCode = (int) s.charAt( 0 );
						}
					}
				}
				
				// A list of only modifiers leaves keyCode at 0, so no KeyStroke is made.
				if (keyCode != 0)
					ks = KeyStroke.getKeyStroke(keyCode, keyMask);
			}
		} else {
			CDebug.warn("MenuBuilder",
					"Cannot getItemShortcut because the menu resources can't " +
					"be found.", new Exception("Stack Trace"));
		}
		
		return ks;
	}
	
	/**
	 * Creates menus whose resource names begin with SPECIAL_PREFIX. Returns the
	 * Window menu if the resource starts with WINDOWS_MENU, else a list menu.
	 * @param resName   unique resource name
	 * @param title     the title of the menu
	 * @return the created menu
	 **/
	protected GenericMenu getSpecialMenu(final String resName, final String title,
			final GenericMenuFactory factory)
	{
		if (resName.startsWith(WINDOWS_MENU)) {
			return factory.createWindowMenu(title);
		}
		
		return factory.createListMenu(title);
	}
	
	/**
	 * Walks recursively through the specified menu and strips away any
	 * child menu item that is disabled and any separator that doesn't
	 * serve as a divider between two enabled menu items.
	 * @param m the menu to modify
	 **/
	protected void removeDisabledItems(final GenericMenu m) {
		GenericMenuItem item;
		
		/* Remove disabled items, last to first */
		for (int i = m.getMenuItemCount() - 1; i >= 0; i--) {
			item = m.getMenuItem(i);
			if (item != null) {
				
				/* Bubble down to remove disabled items from sub menus */
				if (item instanceof GenericMenu)
					removeDisabledItems((GenericMenu)item);
				
				/* Remove disabled items */
				if (item.isEnabled() == false) {
					m.remove(item);
					item.dispose();
				}
			}
		}
		
		/* Strip separators */
		for (int i = m.getMenuItemCount() - 1; i >= 0; i--) {
			item = m.getMenuItem(i);
			if (item.isSeparator() &&
				((i == 0) ||
				(i == m.getMenuItemCount() - 1) ||
				m.getMenuItem(i - 1).isSeparator()))
					m.remove(i);
		}
		
		/* If the menu is empty after poking through the rest... */
		if (m.getMenuItemCount() == 0)
			m.setEnabled(false);
	}
	
	/**
	 * Walks recursively through the specified menu and warn if the same mnemonic
	 * is used more than once in the same sublevel.
	 * @param m the menu to check
	 */
	protected static void checkMnemonics(final GenericMenu m) {
		// Each level gets its own set, so a clash is reported only among siblings. Submenus are
		// checked against their own set.
		final Set<Character> mnemonics = new TreeSet<Character>();
		
		for (int i = m.getMenuItemCount()-1; i>=0; i--) {
			final GenericMenuItem item = m.getMenuItem(i);

			/* Separators don't have a mnemonic anyway */
			if (!item.isSeparator()) {
				final int mnemonic = item.getMnemonic();
				
				/* Only non-zero mnemonics are checked */
				if (mnemonic>0)
					if (!mnemonics.add((char)mnemonic))
						CDebug.warn(MenuBuilder.class.getSimpleName(),
								"Mnemonics clash in " + m.getLabel() +
								" (" + (char)mnemonic + ")");
				
				/* Bubble down to check sub menus */
				if (item instanceof GenericMenu)
					checkMnemonics((GenericMenu)item);
			}
		}
	}
	
	/**
	 * Default menu items living in top-level menu bar.
	 * @param resName   The uniquely identifying name of the menubar to build.
	 */
	protected String[] getMenuBarItems(String resName)
	{
		return mResources.getStringList(getResKey(MENUBAR, resName, ITEMS));
	}
	
	/** Returns the title of the specified menu */
	protected String getMenuTitle(final String resName)
	{
		return mResources.getString(getResKey(MENU, resName, TITLE));
	}
	
	/** Returns the mnemonic of the specified menu */
	protected int getMenuMnemonic(final String resName)
	{
		return getMnemonic(getResKey(MENU, resName, MNEMONIC));
	}
	
	/**
	 * Indicates if the specified menu is a help menu or not.
	 * This is a separate method to allow customization.
	 * @param resName resource name of the menu
	 * @return true if it is a help menu
	 **/
	protected boolean isHelpMenu(String resName)
	{
		return (resName.charAt(0) == HELP_PREFIX) ? (true) : (false);
	}
	
	/** Returns the default menu items for the specified menu */
	protected String[] getMenuItems(String resName)
	{
		return mResources.getStringList(getResKey(MENU, resName, ITEMS));
	}
	
	/** Returns the action to use for the specified menu item */
	protected Action getItemAction(final String resName) {
		String	actionName;
		Action	action = null;
		
		if (mActions != null) {
			
			/* Get the action command/name */
			actionName = mResources.getString(getResKey(MENUITEM, resName, ACTION));
			
			/* Get the action from the list */
			if (actionName != null) {
				action = mActions.get(actionName);
			}
		}
		return (action);
	}
	
	/** Returns whether the specified menu item is a checkbox */
	protected boolean isItemCheckbox(final String resName) {
		String isCheckbox;
		
		isCheckbox = mResources.getString(
			getResKey(MENUITEM, resName, CHECKBOX));
		if ((isCheckbox != null) && (isCheckbox.equalsIgnoreCase("true")))
			return (true);
		else
			return (false);
	}
	
	/**
	 * Returns whether the specified checkbox menu item is initially selected.
	 * @param resName the resource name of the item
	 * @return true if the item is selected
	 **/
	protected boolean isItemSelected(final String resName) {
		
		final String selected = mResources.getString(
			getResKey(MENUITEM, resName, CHECKBOX_STATE));
		if ((selected != null) && (selected.equalsIgnoreCase("true")))
			return (true);
		else
			return (false);
	}
	
	/** Returns the radio button group of the specified menu item */
	protected String getItemRadioGroup(final String resName) {
		// Returns "" rather than null when no group is set.
		return (mResources.getString(
			getResKey(MENUITEM, resName, RADIO_GROUP), ""));
	}
	
	/** Returns the title (localized string) of the specified menu item */
	protected String getItemTitle(String resName) {
		String title = mResources.getString(getResKey(MENUITEM, resName, TITLE));
		
		// Variables are substituted before the ellipsis replacement, so a substituted value can
		// end in "...".
		title = GUIResources.substituteVariables(title, null);
		
		/* Find usages of trailing ... and replace them with the true ellipsis character */
		if ((title != null) && (CUtils.isMac)) {
			// Only the Mac replaces a trailing "..." with a single ellipsis character, and only at
			// the end of the title.
			title = title.replaceAll("\\.\\.\\.$", "\u2026");
		}
		return title;
	}
	
	/** Returns the mnemonic of the specified menu item */
	protected int getItemMnemonic(final String resName) {
		return (getMnemonic(getResKey(MENUITEM, resName, MNEMONIC)));
	}
	
	/** Returns the properties key for the specified menu item/field pair */
	protected String getResKey(final String prefixKey, final String name, final String fieldKey)
	{
		// This single buffer is reused for every key, and toString() copies the result out. For
		// example, ("menuitem", "open", "title") gives "menuitem/open.title".
		buffer.setLength(0);
		return buffer.append(prefixKey).append('/').append(name).append('.').append(fieldKey).toString();
	}
	
	/**
	 * Removes the first part of the specified unique name to obtain the specific name.
	 * @param name the full name of a resource
	 * @return only the last part of the resource name
	 **/
	protected static String getResItem(String name) {
		// "menu/file" gives "file". With no '/', indexOf returns -1 and the whole name is
		// returned.
		return name.substring(name.indexOf('/') + 1);
	}
	
	/** Returns the property mnemonic of the specified menu item */
	protected int getMnemonic(String resName) {
		String	mnemonic;
		char	m = 0;
		int		vk;
		
		mnemonic = mResources.getString(resName);
		if ((mnemonic != null) && (mnemonic.length() > 0)) {
			m = mnemonic.charAt(0);
		}
		
		/* Virtual key codes for letters are upper case */
		vk = m;
		// Lowercase letters are shifted to uppercase virtual-key codes, for example 'f' (102) to
		// 'F' (70). A missing or empty value gives 0, which means no mnemonic.
		if ((vk >= 'a') && (vk <= 'z'))
			vk -= ((int)'a' - (int)'A');
		return vk;
	}
	
	/** Adds a menu item to the named radio group, creates the group if it doesn't exist */
	protected void addToRadioGroup(final GenericCheckboxMenuItem menuItem,
			final String groupName) {
		GenericMenuItemGroup group;
		group = groups.get(groupName);
		
		/* Create the group if it didn't exist */
		if (group == null) {
			// Groups live as long as the builder. Items from different menus that name the same
			// group become mutually exclusive.
			group = new GenericMenuItemGroup();
			groups.put(groupName, group);
		}
		
		/* Add this item to the group */
		group.add(menuItem);
	}
	
	/** Returns an appropriate instance for the current machine. */
	public static GenericMenuFactory getDefaultMenuFactory()
	{
		// A new factory is made on every call.
		return new JGenericMenuFactory();
	}
	
	/** Produces menu items dynamically for platforms that use JMenu */
	protected static class JGenericMenuFactory implements GenericMenuFactory {
		
		@Override
		public GenericMenuItem createMenuItem()
		{
			return new JGenericMenuItem();
		}
		
		@Override
		public GenericCheckboxMenuItem createCheckboxMenuItem()
		{
			return new JGenericCheckboxMenuItem();
		}
		
		@Override
		public GenericMenu createMenu(String name)
		{
			// Plain menus are sorted menus too, which createMenu relies on when it casts for $
			// entries.
			return new JGenericSortedMenu(name);
		}
		
		@Override
		public GenericSortedMenu createSortedMenu(String name)
		{
			return new JGenericSortedMenu(name);
		}
		
		@Override
		public GenericListMenu createListMenu(String name)
		{
			return new JGenericListMenu(name);
		}
		
		@Override
		public GenericWindowMenu createWindowMenu(String name)
		{
			return new JGenericWindowMenu(name);
		}
	}
}
