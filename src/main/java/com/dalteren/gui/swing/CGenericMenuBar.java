package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.AWTGenericCheckboxMenuItem;
import com.dalteren.gui.AWTGenericListMenu;
import com.dalteren.gui.AWTGenericMenu;
import com.dalteren.gui.AWTGenericMenuItem;
import com.dalteren.gui.AWTGenericWindowMenu;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GenericSortedMenu;
import com.dalteren.gui.GenericWindowMenu;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.util.AsciiStringBuffer;
import com.dalteren.util.CGenericResourceBundle;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

// Handles a menu bar definition and generates the actual menu

public class CGenericMenuBar {

    private static final char HELP_PREFIX = '@'; // menu prefix to denote a help menu
	private static final char SPECIAL_PREFIX = '$'; // item prefix to denote a special menu
	private static final String MENUBAR = "menubar"; // menubar resource identifier
	private static final String ITEMS = "items"; // items resource identifier
	private static final String MENU = "menu"; // menu resource identifier
	private static final String TITLE = "title"; // title resource identifier
	private static final String ICON = "icon"; // icon resource identifier
	private static final String MNEMONIC = "mnemonic"; // mnemonic resource identifier
	private static final String MENUITEM = "menuitem"; // menuitem resource identifier
	private static final String CHECKBOX = "checkbox"; // checkbox resource identifier
	private static final String CHECKBOX_STATE = "state"; // checkbox state resource identifier
	private static final String ACTION = "action"; // action resource identifier
	private static final String TOOLTIP = "tooltip"; // tooltip resource identifier
	private static final String ACCELERATOR = "accelerator"; // accelerator resource identifier
	private static final String WINDOWS_MENU = "$windows"; // special windows menu
	
	/**
	 * Evaluated once at class load from the default toolkit, so loading this class needs a
	 * non-headless environment.
	 */
	public static final int META_KEY = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(); // the platform's menu shortcut modifier, used for META
	
	private final CGenericResourceBundle mResources; // the resource bundle providing the menu/item details
	private final ActionMap mActions; // the action map providing actions for the menu items
	/**
	 * Shared by every getResKey call, so the class must be used from one thread at a time.
	 */
	private final AsciiStringBuffer buffer = new AsciiStringBuffer(64); // a string buffer we reuse for building resource keys
	private final String root; // root menu
	private JMenuBar jMenuBar; // lazily generated JMenuBar
	private MenuBar mMenuBar; // lazily generated AWT MenuBar
	

	// CGenericMenuBar constructor
	public CGenericMenuBar(ActionMap actions, String bundleName, String rootMenu) {

		mActions = actions;
		root = rootMenu;
		mResources = CGenericResourceBundle.getBundle(bundleName);
	}
	

    // Returns the lazily created JMenuBar for the root menu
	public JMenuBar getJMenuBar() {

		if (jMenuBar == null) {
			jMenuBar = createJMenuBar(root);
		}
		return jMenuBar;
	}
	

    // Get a JPopupMenu from the root menu
    // This always generates a new menu (it is not reused, unlike the menu bars)
	public JPopupMenu getJPopupMenu() {

		return createJPopupMenu(root);
	}
	

	// Returns the lazily created AWT MenuBar for the root menu
	public MenuBar getMenuBar() {

		if (mMenuBar == null) {
			mMenuBar = createMenuBar(root);
		}
		return mMenuBar;
	}


	// Create a JMenuBar based on the definition in resource bundle
	public JMenuBar createJMenuBar(String key) {

		JGenericMenuFactory factory = new JGenericMenuFactory();
		JMenuBar menuBar = new JMenuBar();

		String[] menus = getMenuBarItems(key);
		// A missing menubar definition yields an empty bar, not null.
		if (menus == null) return menuBar;
		
		for (int mNdx = 0; mNdx < menus.length; mNdx++) {

			GenericMenu menu = createMenu(menus[mNdx], factory);
			// Menus that end up with no entries are left out, and only menus actually placed in
			// the bar are flagged for disposal on removal.
			if (menu.getMenuItemCount() > 0) {
				menuBar.add((JMenu)menu);
				menu.setDisposeOnRemoval(true);
			}
		}

		return menuBar;
	}


	/**
	* Create a JPopupMenu based on the definition in resource bundle.
	*/
	public JPopupMenu createJPopupMenu(String key) {

		CGenericPopupMenu popupMenu = new CGenericPopupMenu();
		populateJPopupMenu(popupMenu, key);
		return popupMenu;
	}


	/**
     * Create an AWT MenuBar based on the definition in resource bundle.
     */
	public MenuBar createMenuBar(String key) {

		AWTGenericMenuFactory factory = new AWTGenericMenuFactory();
		MenuBar menuBar = new MenuBar();

		String[] menus = getMenuBarItems(key);
		if (menus == null) return menuBar;
		
		for (int mNdx = 0; mNdx < menus.length; mNdx++) {

			String mKey = menus[mNdx];
			GenericMenu menu = createMenu(mKey, factory);
			if (menu.getMenuItemCount() > 0) {
				// Keys starting with '@' mark the help menu, which is also registered through
				// setHelpMenu.
				if (isHelpMenu(mKey)) {
					// help menus are left out on the Mac before 1.4
					if (!CUtils.isMac || CUtils.is1_4) {
						menuBar.add((Menu)menu);
						menuBar.setHelpMenu((Menu)menu);
					}
				} else {
					menuBar.add((Menu)menu);
				}
			}
		}

		return menuBar;
	}


	/**
	* Populate a JPopupMenu (or an submenu thereof) based on the definition in
	* the resource bundle.
	*/
	public void populateJPopupMenu(JPopupMenu popupMenu, String key) {

		JGenericMenuFactory factory = new JGenericMenuFactory();
		String[] items = getMenuItems(key);
		if (items != null) {
			for (int iNdx = 0; iNdx < items.length; iNdx++) {
				
				String iKey = items[iNdx];
	
				if (iKey.equals("-")) {
					// Separator - first get the last entry and add a separator only if
					// it is not already a Separator
					int lastNdx = popupMenu.getComponentCount() - 1;
					// Separators are never added first or directly after another separator.
					if ((lastNdx >= 0) && !((GenericMenuItem)(popupMenu.getComponent(lastNdx))).isSeparator())
	    				popupMenu.add(new JGenericMenuSeparator());
			    	continue;
				}

				if (iKey.startsWith(MENU)) {
					GenericMenu menu = createMenu(getResItem(iKey), factory);
					// Disabled entries are pruned before the emptiness test, so a submenu with
					// only disabled items is dropped.
					removeDisabledItems(menu);
					if (menu.getMenuItemCount() > 0) {
						popupMenu.add((JMenu)menu);
					}
				} else {
					GenericMenuItem item = createMenuItem(iKey, factory);
					// Disabled items are disposed instead of added, so an item with no action
					// never shows in the popup.
					if (item.isEnabled()) {
						popupMenu.add((JMenuItem)item);
					} else {
						item.dispose();
					}
				}
			}
		}

        // finally remove any remaining trailing separator
		int lastNdx = popupMenu.getComponentCount() - 1;
		if ((lastNdx >= 0) && ((GenericMenuItem)(popupMenu.getComponent(lastNdx))).isSeparator())
			popupMenu.remove(lastNdx);
	}
	

	// Create a menu given the corresponding resource entry
	public GenericMenu createMenu(String key, GenericMenuFactory factory) {

		// The key must be non-empty, because its first character decides whether a special menu is
		// built.
		String titleKey = getMenuTitle(key);
		GenericMenu menu = null;

		// A special menu ?
		if (key.charAt(0) == SPECIAL_PREFIX) {
			menu = getSpecialMenu(key, titleKey, factory);
		}

		// If a special menu could not be created, create a regular menu
		if (menu == null) {
			menu = factory.createMenu(titleKey);
		}
		menu.setEnabled(false);

		// check for mnemonic shortcut key
		int mnemonic = getMenuMnemonic(key);
		if (mnemonic > 0) {
			menu.setMnemonic(mnemonic);
		}

		// insert items
		String[] items = getMenuItems(key);
		if (items != null) {
			for (int iNdx = 0; iNdx < items.length; iNdx++) {

				String iKey = items[iNdx];

				// is it a menu separator ?
				if (iKey.equals("-")) {

					menu.addSeparator();

				// is it a special item ?
				} else if (iKey.charAt(0) == SPECIAL_PREFIX) {

					// Records the current count as the first sorted index, so entries the
					// populator adds from here on form the sorted range. The cast needs the menu
					// to be a GenericSortedMenu.
					Action action = getItemAction(iKey);
					((GenericSortedMenu)menu).setFirstSorted(menu.getMenuItemCount()); // we set the index of the next item
					if (action instanceof GenericMenuPopulator)
						((GenericMenuPopulator)action).initMenu(menu, factory);
					else if (action == null) {
						// If no item can be generated because the populator does nothing (action is null) then we disable the containing menu
						menu.setEnabled(false);
					}

				// is it a submenu ?
				} else if (iKey.startsWith(MENU)) {

					// The entry "menu/edit" becomes the key "edit". A submenu is built recursively
					// with the same factory.
					GenericMenu subMenu = createMenu(getResItem(iKey), factory);
					menu.add(subMenu);

				} else {

					menu.add(createMenuItem(iKey, factory));
				}
			}
			
			// only items from the first sorted index on are checked
			int lastNdx = menu.getMenuItemCount() - 1;
			int firstSorted = 0;
			if (menu instanceof GenericSortedMenu)
				firstSorted = ((GenericSortedMenu)menu).getFirstSorted();
			// Only a trailing entry at or after the first sorted index is a candidate for removal.
			if ((lastNdx >= firstSorted) && !(menu.getMenuItem(lastNdx) instanceof GenericMenuItem)) {
                
				// remove the last entry if it is not a menu item
				menu.remove(lastNdx);
			}
		}

		return menu;
	}


	/**
	* Creates a menu item based upon the details provided through the key.
	*/
	private GenericMenuItem createMenuItem(String key, GenericMenuFactory factory) {

		// Get the title for creation of a menu item.
		// If we cannot find the title in the resource bundle, we use the key itself
		String title = getItemTitle(key);
		// A missing title falls back to the raw key, so the item still gets a label.
		if (title == null) {
			title = key;
		}

		Action action = getItemAction(key);
		GenericMenuItem item;
		boolean isCheckbox = isItemCheckbox(key);
		if (isCheckbox) {
			// The resource state is only a default. A ToggleAction overrides it below.
			item = factory.createCheckboxMenuItem();
			((GenericCheckboxMenuItem)item).setSelected(isItemSelected(key));
		} else {
			item = factory.createMenuItem();
		}

		if (action != null) {
			item.setAction(action);
			// set default value of checkbox
            if (isCheckbox && (action instanceof ToggleAction))
                ((GenericCheckboxMenuItem)item).setSelected(((ToggleAction)action).getState());
		} else {
			// Without an action the item stays visible in menus but disabled.
			item.setEnabled(false);
		}
		
		// Set after setAction so that the resource title replaces any name the action supplies.
		item.setLabel(title);

		// Update the mnemonic shortcut key if available
		int mnemonic = getItemMnemonic(key);
		if (mnemonic > 0) {
			item.setMnemonic(mnemonic);
		}
		
		// keyboard shortcut (accelerator) ?
		KeyStroke stroke = getItemShortcut(key);
		if (stroke != null)
			item.setShortcut(stroke.getKeyCode(), stroke.getModifiers());

        return item;
	}
	

	// Create a special menu (a menu which has a special item in it)
	private GenericMenu getSpecialMenu(String key, String title, GenericMenuFactory factory) {

		// "$windows…" keys give a window menu. Every other '$' key gives a list menu.
		if (key.startsWith(WINDOWS_MENU))
			return factory.createWindowMenu(title);
		else
			return factory.createListMenu(title);
	}


	// Get the item key stroke
	private KeyStroke getItemShortcut(String key) {

		KeyStroke keyStroke = null;
		
		// For example, the list META, S gives VK_S with the platform shortcut mask. Modifiers may
		// appear in any order.
		String[] keyDef = mResources.getStringList(getResKey(MENUITEM, key, ACCELERATOR));
		if (keyDef != null) {

			int vKeyCode = 0;
			int keyMods = 0;

			for (int mNdx = 0; mNdx < keyDef.length; mNdx++) {

				String mod = keyDef[mNdx];

				if (mod.equals("META"))
				{
					// META maps to the platform's menu shortcut modifier rather than a fixed mask.
					keyMods |= META_KEY;

				} else if (mod.equals("SHIFT"))
				{
					keyMods |= InputEvent.SHIFT_MASK;

				} else if (mod.equals("ALT"))
				{
					keyMods |= InputEvent.ALT_MASK;

				} else if (mod.equals("CTRL"))
				{
					keyMods |= InputEvent.CTRL_MASK;

				} else {

					// look up the virtual key code by its KeyEvent field name
					String fieldName = "VK_" + mod;
                    try {
						// Reads the static VK_ constant by name. The argument to getInt is ignored
						// for a static field.
						vKeyCode = KeyEvent.class
                                       .getField(fieldName)
                                       .getInt(KeyEvent.class);
                    } catch (Throwable t) {
                        CDebug.printStackTrace(t);
                        // An unknown key name falls back to its first character's code, so "S" and
                        // "VK_S" agree for letters and digits.
                        vKeyCode = (int)mod.charAt(0);
                    }
				}
			}

			// A list with only modifiers, or with no key at all, gives no shortcut. If several
			// keys are listed, the last one wins.
			if (vKeyCode != 0)
				keyStroke = KeyStroke.getKeyStroke(vKeyCode, keyMods);
		}

		return keyStroke;
	}


	// Removes any disabled items/submenus from the given menu.
	// Also removes any separators that are redundant
	private void removeDisabledItems(GenericMenu menu) {

		// first make sure we remove all disabled menu items
		for (int mNdx = menu.getMenuItemCount() - 1; mNdx >= 0; mNdx--) {

			GenericMenuItem item;
			// Walks backwards so removals don't shift indices not yet visited. Submenus are pruned
			// first, so one that becomes empty is disabled and then removed here.
			Object obj = menu.getMenuItem(mNdx);
			if (obj instanceof GenericMenu)
				removeDisabledItems((GenericMenu)obj);
			
			// Every entry must be a GenericMenuItem, or this cast throws.
			item = (GenericMenuItem)obj;
			if (!item.isEnabled()) {

				menu.remove(item);
				item.dispose();
			}
		}
		
		// remove any separators at the beginning, the end, and duplicates adjacent to each other
		for (int mNdx = menu.getMenuItemCount() - 1; mNdx >= 0; mNdx--) {

			// Drops leading, trailing and adjacent-duplicate separators. The extra decrement after
			// removal skips the preceding separator, so one of each pair is kept.
			if ((menu.getMenuItem(mNdx)).isSeparator() &&
					((mNdx == 0) || (mNdx == menu.getMenuItemCount() - 1) ||
						(menu.getMenuItem(mNdx - 1)).isSeparator()))
                menu.remove(mNdx--);
		}

        // if the menu is empty, set it to disabled
		if (menu.getMenuItemCount() == 0)
			menu.setEnabled(false);
	}


	// Return an array of items within the specified menubar
	private String[] getMenuBarItems(String key) {

		return mResources.getStringList(getResKey(MENUBAR, key, ITEMS));
	}


	// Return the menu title
	private String getMenuTitle(String key) {

		return mResources.getString(getResKey(MENU, key, TITLE));
	}


	// Return the menu mnemonic
    private int getMenuMnemonic(String key) {

               return getMnemonic(getResKey(MENU, key, MNEMONIC));
    }


	// Is this a help menu ?
	private boolean isHelpMenu(String key) {

		// The key must be non-empty or charAt throws.
		return (key.charAt(0) == HELP_PREFIX);
	}


	// Return array of all items in the specified menu
	private String[] getMenuItems(String key) {

		return mResources.getStringList(getResKey(MENU, key, ITEMS));
	}


	// Get the action for the specified menu item
	private Action getItemAction(String key) {

		Action action = null;

		String name = mResources.getString(getResKey(MENUITEM, key, ACTION));
		if (name != null) {
			action = mActions.get(name);
		}

		return action;
	}


	// Returns true if this is a checkbox menu item
	private boolean isItemCheckbox(String key) {

		String str = mResources.getString(getResKey(MENUITEM, key, CHECKBOX));
		
		return ((str != null) && str.equalsIgnoreCase("true"));
	}


	// Returns true if this checkbox menu item is initially selected
	private boolean isItemSelected(String key) {

		String str = mResources.getString(getResKey(MENUITEM, key, CHECKBOX_STATE));
		
		return ((str != null) && str.equalsIgnoreCase("true"));
	}


	// Return menu item title
	private String getItemTitle(String key) {

		return mResources.getString(getResKey(MENUITEM, key, TITLE));
	}


	// Return the menu item mnemonic
	private int getItemMnemonic(String key) {

		return getMnemonic(getResKey(MENUITEM, key, MNEMONIC));
	}


	// Return the key used for retrieving a given property for an entity (menu/menu items/...)
	private String getResKey(String type, String key, String property) {

		buffer.reset();
		
		// For example, ("menuitem", "open", "title") gives "menuitem/open.title".
		return buffer.append(type).append('/').append(key).append('.').append(property).toString();
	}

	
	// Returns the item part in a key of the form type/item.parm.
	private static String getResItem(String str) {
	    
		// For example, "menu/edit" gives "edit". Without a '/' the whole string is returned.
		return str.substring(str.indexOf('/') + 1);
    }
	

    // Read the mnemonic shortcut key for the specified key
    // Returns 0 if none was found
    private int getMnemonic(String textKey) {
        int mnemonic = 0;

        String mnemonicString = mResources.getString(textKey);
        char mnemonicChar = 0;
        // A missing or empty value leaves 0, which callers treat as no mnemonic.
        if (mnemonicString != null && mnemonicString.length() > 0) {
            mnemonicChar = mnemonicString.charAt(0);
        }
        mnemonic = (int)mnemonicChar;
        // Lowercase letters are raised to uppercase key codes: 'f' (102) minus 32 gives 'F' (70).
        if((mnemonic >= 'a') && (mnemonic <= 'z')) {
            mnemonic -= ('a' - 'A');
        }

        return mnemonic;
    }


    /**
    * Internal class to create AWT generic menu/menu items.
    */

	private static class AWTGenericMenuFactory implements GenericMenuFactory {

		public GenericMenuItem createMenuItem() {

			return new AWTGenericMenuItem();
		}


		public GenericCheckboxMenuItem createCheckboxMenuItem() {

			return new AWTGenericCheckboxMenuItem();
		}


		public GenericMenu createMenu(String title) {

			return new AWTGenericMenu(title);
		}


		/**
		 * The same class serves both plain and sorted menus, so AWT menus also satisfy the
		 * GenericSortedMenu cast.
		 */
		public GenericSortedMenu createSortedMenu(String title) {

			return new AWTGenericMenu(title);
		}


		public GenericListMenu createListMenu(String title) {

			return new AWTGenericListMenu(title);
		}


		public GenericWindowMenu createWindowMenu(String title) {

			return new AWTGenericWindowMenu(title);
		}
	}

	
    /**
     * Internal class to create JGeneric menu/menu items.
     */

	private static class JGenericMenuFactory implements GenericMenuFactory {

		public GenericMenuItem createMenuItem() {

			return new JGenericMenuItem();
		}


		public GenericCheckboxMenuItem createCheckboxMenuItem() {

			return new JGenericCheckboxMenuItem();
		}


		public GenericMenu createMenu(String title) {

			// Plain menus are created sorted so that '$' items can call setFirstSorted on any
			// menu.
			return new JGenericSortedMenu(title);
		}


		public GenericSortedMenu createSortedMenu(String title) {

			return new JGenericSortedMenu(title);
		}


		public GenericListMenu createListMenu(String title) {

			return new JGenericListMenu(title);
		}


		public GenericWindowMenu createWindowMenu(String title) {

			return new JGenericWindowMenu(title);
		}
	}
}
