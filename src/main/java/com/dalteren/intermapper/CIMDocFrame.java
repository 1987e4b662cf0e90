package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToggleAnimationAction;
import com.dalteren.gui.swing.action.ZoomWindowAction;
import com.dalteren.intermapper.action.AboutAction;
import com.dalteren.intermapper.action.GettingStartedAction;
import com.dalteren.intermapper.action.LoadShortcutAction;
import com.dalteren.intermapper.action.RegisterAction;
import com.dalteren.intermapper.action.ShowWelcomeAction;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListFrame;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.slp.ServiceURL;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * CIMDocFrame is a "cover" for a {@link Map}. Each CIMDocFrame shows
 * one {@link Map Map} through its {@link CIMDocPanel}.
 */
public final class CIMDocFrame extends DeviceListFrame {
/// Static Members ///

	public static final RecentMapsAction RECENT_MAPS_ACTION = new RecentMapsAction();

	public static final AboutAction aboutAction = new AboutAction();
	public static final LoadShortcutAction loadShortcutAction = new LoadShortcutAction();
	public static final RegisterAction registerAction = new RegisterAction();

	public static final ShowWelcomeAction showWelcomeAction = new ShowWelcomeAction();
	public static final GettingStartedAction gettingStartedAction = new GettingStartedAction();

	/**
	 * Brings the map windows (frames) to the front one window at a time every time
	 * this gets called, in the order kept in {@link #rotation}.
	 * @see #rotation
	 */
	public static void rotate() {
		CIMDocFrame f;
		synchronized (rotation) {
			if (rotation.size() > 0) {
				// The head is the least recently focused frame. It moves to the tail before being
				// shown, so the focusGained it triggers finds it already last and changes nothing.
				f = rotation.remove(0);
				rotation.add(f);
			}
			else
				f = null;
		}
		// The frame is brought forward outside the lock, so window calls are never made while
		// rotation is held.
		if (f != null)
			WindowManager.toFrontAndFocus(f);
	}

	/**
	 * {@code true} if {@code this} frame is visible, the {@link Map Map}
	 * associated with {@code this} is in Edit Mode, and {@code this} frame
	 * has an owned window that is visible.  We assume that if the owned window
	 * is visible, then the user is trying to interact with it.
	 * @return {@code true} if {@code this} frame obstructs map window rotation
	 */
	public boolean obstructsRotation() {
		if (isVisible()) {
			Map map = getMap();
			if (map != null && map.isEditing()) {
				// Any visible owned window counts, but only while the map is in Edit Mode.
				for (Window child : getOwnedWindows()) {
					if (child.isVisible())
						return true;
				}
			}
		}

		return false;
	}



///  Fields ///

	private volatile boolean hiding;
	private final boolean detectionMap;


///  Constructor ///

	/**
	 * Every {@code CIMDocFrame} is associated with a {@link Map} ID and a
	 * name.  This information and the supplied server is sufficient for
	 * opening the window.  If the map is already open on {@code server},
	 * it is shown; otherwise it is opened by name and ID.
	 * @param server The server running the map
	 * @param mapname The map's name
	 * @param id The map's ID
	 * @param detectionMap whether this window was created during map detection
	 */
	public CIMDocFrame(IMConnection server, String mapname, Object id,
	            boolean detectionMap) {
		this(server, mapname, id, null, detectionMap);
	}

	/**
	 * @param server The server running the map
	 * @param map The map to be opened
	 * @throws NullPointerException if {@code map} is {@code null}
	 */
	public CIMDocFrame(IMConnection server, Map map) {
		this(server, map.getName(), map.getID(), map, false);
	}

	private CIMDocFrame(IMConnection server, String mapname, Object id, Map map,
	                    boolean detectionMap) {
		super(getTitle(server, mapname), server, id);
		this.detectionMap = detectionMap;
		super.setFocusTraversalKeysEnabled(false);
		super.setName(mapname);

		// Java runs super(...) first, so the superclass constructor has already run when this
		// check throws off the EDT.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("CIMDocFrame constructed off EDT");
		// An open map already known to the server is reused; otherwise the panel opens it by name
		// and ID.
		if (map == null && server != null)
			map = server.getOpenMapByID(id);
		if (devicelistpane instanceof CIMDocPanel) {
			CIMDocPanel panel = (CIMDocPanel) devicelistpane;
			if (map == null)
				panel.openMap(mapname, id);
			else
				panel.refreshMap(map);
		}
	}



/// Window Rotation (From last focused to least recently focused) ///

	/* rotation order keep track of what order you should go to with the shortcut keys */
	private static final List<CIMDocFrame> rotation = new ArrayList<CIMDocFrame>();
	private static final FocusListener focusListener;
	static {
		focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent event) {
				// Temporary focus changes are ignored so that only real activation reorders the
				// rotation.
				if (!event.isTemporary()) {
					CIMDocFrame w = (CIMDocFrame) event.getSource();
					synchronized (rotation) {
						int index = rotation.indexOf(w);
						// A frame that is missing (-1) or already last is left in place; any other
						// moves to the tail as most recently focused.
						if (index >= 0 && index < rotation.size()-1) {
							CIMDocFrame e = rotation.remove(index);
							rotation.add(e);
						}
					} // end synchronized rotation
				}
			}
		};
	}


///  Visibility Methods ///

	@Override public final void setVisible(boolean b) {
		super.setVisible(b);
		// List membership and the focus listener are added and removed together; the contains
		// checks keep a frame from being listed or registered twice.
		synchronized (rotation) {
			if (b && !rotation.contains(this)) {
				rotation.add(this);
				addFocusListener(focusListener);
			}
			else if (!b && rotation.contains(this)) {
				rotation.remove(this);
				removeFocusListener(focusListener);
			}
		}
	}

	protected void showImpl() {
		hiding = false;
		// This is read before super.showImpl(), since afterwards the frame may already be visible.
		boolean wasHidden = !isVisible();
		super.showImpl();
		if (wasHidden) {
			if (isVisible()) {
				synchronized (rotation) {
					if (!rotation.contains(this)) {
						rotation.add(this);
						addFocusListener(focusListener);
					}
				}
			}
			// This runs whenever the frame was hidden beforehand, even if it is still not visible
			// after super.showImpl().
			Map openedMap = getMap();
			if (openedMap != null)
				RECENT_MAPS_ACTION.mapOpened(openedMap);
		}
	}

	/**
	 * The first call closes the map through the panel while it is visible and enabled; otherwise
	 * it marks the frame as hiding and disposes it. Only once hiding is set does a call reach
	 * super.hide().
	 */
	@Deprecated public void hide() {
		if (!hiding) {
			if (devicelistpane != null && devicelistpane.isVisible() && devicelistpane.isEnabled()) {
				/* close the map */
				((CIMDocPanel) devicelistpane).close();
			}
			else {
				hiding = true;
				dispose();
			}
		}
		else
			super.hide();

		// Every path leaves the rotation here, with the focus listener removed along with the list
		// entry.
		synchronized (rotation) {
			if (rotation.contains(this)) {
				rotation.remove(this);
				removeFocusListener(focusListener);
			}
		}
	}

	/**
	 * The hiding flag is set before super.dispose() so that a hide() reached during disposal goes
	 * straight to super.hide() instead of closing the map or disposing again.
	 */
	@Override public void dispose() {
		hiding = true;
		synchronized (getTreeLock()) {
			super.dispose();
		}
	}



///  Ivar Queries ///

	protected final boolean isPanoramic() { return true; }

	@SuppressWarnings("deprecation")
	public final void onFullScreenModeChange(Runnable modeChange) {
		super.onFullScreenModeChange(modeChange);
	}



///  Actions ///

	public ActionMap getActionMap() {
		// The null check is made before the super call, so the frame's own actions are added only
		// on a call that finds actionmap null.
		boolean create = (actionmap == null);
		ActionMap actions = super.getActionMap();
		if (create) {
			addAction(Chooser.getWindowAction(), actions);
			addAction(ToggleSoundAction.SOUND_ACTION, actions);
			addAction(loadShortcutAction, actions);
			addAction(RECENT_MAPS_ACTION, actions);
			addAction(aboutAction, actions);
			addAction(showWelcomeAction, actions);
			addAction(gettingStartedAction, actions);
			addAction(registerAction, actions);
			addAction(MapWinZoomAction.getZoomAction(this), actions);

			if (devicelistpane != null) {
				IMConnection server = devicelistpane.getServer();
				if (server instanceof LogIMConnection) {
					LogIMConnection logImCon = (LogIMConnection) server;
					addAction(logImCon.getLogManager().getLogMenuAction(), actions);
				}
				if (server != null)
					addAction(server.getExtensionManager().getMenuAction(), actions);

				ActionMap paneActionMap = devicelistpane.getActionMap();
				ActionMap paneParentActionMap = paneActionMap.getParent();
				// Walks to the root of the pane's parent chain and hangs the frame's actions below
				// it, so a lookup in the pane falls back to them.
				for (; paneParentActionMap != null; paneParentActionMap = paneActionMap.getParent())
					paneActionMap = paneParentActionMap;
				paneActionMap.setParent(actions);
			}
		}
		// When a pane exists, the pane's map is returned rather than the frame's.
		if (devicelistpane != null)
			actions = devicelistpane.getActionMap();
		return actions;
	}


///  Component Methods ///

	public void pack() {
		// The map is packed before the frame so the frame can size itself to it.
		Map m = getMap();
		if (m != null)
			m.pack();
		super.pack();
	}


///  IMDocFrame Queries ///

	/**
	 * Returns {@code null} if {@code this} is not associated with a {@link CIMDocPanel}
	 * @return {@code null} or {@code this} frame's {@link CIMDocPanel}
	 */
	protected final CIMDocPanel getDocPanel() {
		return (devicelistpane instanceof CIMDocPanel
		        ? (CIMDocPanel) devicelistpane
		        : null);
	}

	protected final boolean isIconView() {
		CIMDocPanel panel = getDocPanel();
		return (panel != null && panel.isIconView());
	}

	@Override public void setExtendedState(int state) {
		// On the Mac, maximizing an icon view packs the map first so it fills the screen.
		if (CUtils.isMac && state == MAXIMIZED_BOTH && isIconView()) {
			/* fill up the screen */
			Map m = getMap();
			if (m != null)
				m.pack();
		}
		super.setExtendedState(state);
	}

	@SuppressWarnings("deprecation")
	public String getName() {
		Map map = getMap();
		// The map's name takes precedence over the name set in the constructor.
		return ((map != null) ? map.getName() : super.getName());
	}

	/**
	 * Returns the {@link Map Map} that {@code this} frame covers.
	 * @return the {@code Map} that {@code this} frame covers.
	 */
	public final Map getMap() {
		CIMDocPanel panel = getDocPanel();
		return ((panel != null) ? panel.getMap() : null);
	}

	/**
	 * {@return {@code true} iff this map window was created during map
	 * detection}
	 */
	public final boolean isDetectionMap() {
		return detectionMap;
	}


	/**
	 * Returns the bookmark key unique to the {@link IMConnection server} and this
	 * window/{@link Map map} ID
	 * @return the "windows/" + windowID + server hash string for storing and retrieving window bookmarks
	 */
	@Override public String getKey() {
		String key = null;
		if (devicelistpane != null) {
			IMConnection server = devicelistpane.getServer();
			if (server != null) {
				String id = CUtils.escapePreferenceNode(String.valueOf(getID()));
				String serverHash = CUtils.escapePreferenceNode(server.getHashString());
				StringBuilder keybuf = new StringBuilder(id.length() + serverHash.length() + 8);
				// There is no separator between the ID and the server hash: ID 7 with hash "abc"
				// gives "windows/7abc". The extra 8 in the capacity is the length of "windows/".
				keybuf.append("windows/").append(id).append(serverHash);
				key = new String(keybuf);
			}
		} // end devicelistpane
		if (key == null)
			key = super.getKey();
		return key;
	}

	public void showVertex(Object vertexID) {
		CIMDocPanel panel = getDocPanel();
		if (panel != null)
			panel.showVertex(vertexID);
	}


///  Static Utility Methods ///

	/**
	 * Gets the title for the window of {@code map}, marked as closed if the
	 * map is not enabled.
	 * @param map The map from which the title will be derived
	 * @return The title for a JFrame.
	 */
	public static String getTitle(Map map) {
		StringBuilder nameBuff = new StringBuilder(64);
		nameBuff.append(getTitle(map.getServer(), map.getName()));
		if (!map.isEnabled()) {
			// The resource text is a MessageFormat pattern whose {0} receives the plain title.
			String t = GUIResources.getText("title", "{0} (closed)");
			return MessageFormat.format(t, new String(nameBuff));
		}
		else
			return new String(nameBuff);
	}

	/**
	 * Gets a more detailed title than just {@code mapname}. This method will include
	 * the {@code server}'s name unless this is running in IMConsole
	 * @param server The IMConnection from which the title will be derived
	 * @param mapname The map's name
	 * @return The title for a JFrame.
	 */
	public static String getTitle(IMConnection server, String mapname) {
		StringBuilder buf = new StringBuilder((mapname != null
		                                      ? mapname.length()
		                                      : 16) + 20);
		// In the console, or without a server, the title is just the map name: server "srv" and
		// map "Core" give "srv : Core" elsewhere. A null mapname is appended as "null".
		if (!AppInfo.isConsole() && server != null)
			buf.append(server.getName()).append(" : ");
		buf.append(mapname);
		return new String(buf);
	}

/* Actions */
	void open(String mapName, Object ID) {
		// An enabled map already showing is only brought forward; otherwise the panel reopens it.
		if (isVisible() && getMap() != null && getMap().isEnabled())
			toFront();
		else {
			CIMDocPanel panel = getDocPanel();
			if (panel != null)
				panel.openMap(mapName, ID);
		}
	}


/* Utilities */
	@Override protected final void showChildren() {
		Map map = getMap();
		if (map != null)
			map.showChildWindows();
	}

	@Override protected final void hideChildren() {
		Map map = getMap();
		if (map != null)
			map.hideChildWindows();
		// Owned JWindows are hidden as well as the map's own child windows.
		for (Window w : getOwnedWindows())
			if (w instanceof JWindow)
				w.setVisible(false);
	}



/// Initialization ///

	@Override protected void init() {
		order = 2;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JRootPane rootPanel = getRootPane();
		InputMap inputMap = rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = rootPanel.getActionMap();

		// to toggle map animation
		Action action = ToggleAnimationAction.INSTANCE;
		Object command = action.getValue(Action.NAME);
		int modifiers;
		// Shift, Alt and MenuBuilder.META_KEY plus A. WHEN_IN_FOCUSED_WINDOW makes it fire
		// whichever component holds focus, and the action's NAME ties the input map entry to the
		// action map entry.
		modifiers = java.awt.event.InputEvent.SHIFT_MASK
				| java.awt.event.InputEvent.ALT_MASK | MenuBuilder.META_KEY;
		// try for "A"-nimation
		inputMap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, modifiers), command);
		actionMap.put(command, action);
	}

	@Override protected DeviceListPane createDeviceListPane(IMConnection connection) {
		return new CIMDocPanel(getID(), connection);
	}

	@Override protected final void initMenuBar() {
		if (getMenuBar() == null && getJMenuBar() == null) {
			resetMenuBar();
			// Packing is skipped for a frame that is not displayable, since pack() would make it
			// displayable.
			if (isDisplayable())
				this.pack();
		}
	}

	public final void resetMenuBar() {
		setMenuBar(new MenuBuilder(getActionMap(), "imdoc",
		                           "com/dalteren/resource/menu", "com/dalteren/resource/menu_default"));
	}



/// Inner Classes ///

	/**
	 * The map menu is a listing of the most recently opened maps (a ServiceURL)
	 *
	 * @see MapURL
	 */
	public static class RecentMapsAction extends AbstractAction
			implements GenericMenuPopulator, GenericMenuItemFactory {
		private static final int MAX_RECENT_ITEMS = 10;

		private final java.util.LinkedList<ServiceURL> recentMaps = new java.util.LinkedList<ServiceURL>();
		/**
		 * Menus are held weakly; entries whose menu has been collected are pruned whenever this
		 * list is walked.
		 */
		private final java.util.List<java.lang.ref.Reference<GenericMenu>> menus = new java.util.LinkedList<java.lang.ref.Reference<GenericMenu>>();

		private final ClearRecentMapsAction clearAction = new ClearRecentMapsAction(this);
		private GenericMenuFactory factory;

		RecentMapsAction() {
			super("recent_maps");
			clearAction.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			Chooser.openURL(cmd);
		}

		public void mapOpened(final Map m) {
			if (m.getServer() != null) {
				MapURL url = new MapURL(m);

				// remove() reports whether an equal URL was already listed, as decided by
				// MapURL.equals. Either way the URL ends up first in recentMaps.
				boolean alreadyInList = recentMaps.remove(url);
				recentMaps.addFirst(url);
				if (alreadyInList) {
					if (recentMaps.size() != 1)
						moveItemToFirst(url.getURLString());
				}
				else {
					// The list is capped at MAX_RECENT_ITEMS: opening an eleventh new map makes
					// the size 11, and the oldest entry is dropped from the list and from every
					// menu.
					if (recentMaps.size() > MAX_RECENT_ITEMS) {
						ServiceURL lastURL = recentMaps.removeLast();
						if (lastURL != null)
							removeItem(lastURL.getURLString());
					}
					addItem(url);
				}
				clearAction.setEnabled(!recentMaps.isEmpty());
			}
			else
				m.addPropertyChangeListener("server", new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (m.getServer() != null)
							mapOpened(m);
					}
				});
		}

		public void initMenu(GenericMenu menu, GenericMenuFactory factory) {
			this.factory = factory;
			if (menu instanceof GenericListMenu) {
				GenericListMenu recentMenu = (GenericListMenu) menu;
				recentMenu.setComparator(null);
				recentMenu.setMenuItemFactory(this);
				recentMenu.setAllowDuplicates(true);
				recentMenu.setAddSeparatorBeforeSortedItems(false);
				recentMenu.setFirstSorted(Integer.MAX_VALUE);
			}

			menus.add(new java.lang.ref.WeakReference<GenericMenu>(menu));

			if (!recentMaps.isEmpty()) {
				// Walks from oldest to newest and inserts each at index 0, so the newest map ends
				// up at the top.
				ListIterator<ServiceURL> itr = recentMaps.listIterator(recentMaps.size());
				while (itr.hasPrevious()) {
					ServiceURL url = itr.previous();
					if (url != null)
						menu.insert(createMenuItem(url), 0);
				}
				menu.addSeparator();
			}

			MenuBuilder menubarFactory = new MenuBuilder(null, "imdoc",
			                                             "com/dalteren/resource/menu",
			                                             "com/dalteren/resource/menu_default");
			// A MenuBuilder without an action map is used only to get the label and mnemonic for
			// the clear item, which stays last in the menu.
			GenericMenuItem item = menubarFactory.createMenuItem("clear_menu", factory);
			if (item != null) {
				clearAction.putValue(Action.NAME, item.getLabel());
				clearAction.putValue(Action.MNEMONIC_KEY, item.getMnemonic());
				item.setAction(clearAction);
				menu.add(item);
			}
		}

		public GenericMenuItem createMenuItem(Object model) {
			// This needs the factory stored by initMenu. The label is the URL's file part; the
			// full URL string becomes the command that actionPerformed passes to Chooser.openURL.
			GenericMenuItem item = factory.createMenuItem();
			item.setAction(this);
			ServiceURL url = (ServiceURL) model;
			item.setLabel(url.getFile());
			item.setActionCommand(url.getURLString());
			return item;
		}

		private void moveItemToFirst(String cmd) {
			Iterator<java.lang.ref.Reference<GenericMenu>> itr = menus.iterator();
			while (itr.hasNext()) {
				java.lang.ref.Reference<GenericMenu> ref = itr.next();
				if (ref != null) {
					GenericMenu gm = ref.get();
					if (gm != null) {
						GenericMenuItem mItem;
						int numItems = gm.getMenuItemCount();
						for (int i = 0; i < numItems; i++) {
							mItem = gm.getMenuItem(i);
							// Commands match without regard to case, as in MapURL.equals; setting
							// i to numItems ends the loop after the first match.
							if (mItem != null
							    && cmd.equalsIgnoreCase(mItem.getActionCommand())) {
								// move item to first
								gm.remove(mItem);
								gm.insert(mItem, 0);
								// end for loop
								i = numItems;
							}
						}
						// remove leading separator
						if (gm.getMenuItemCount() > 0 && gm.getMenuItem(0).isSeparator())
							gm.remove(0);
					}
					else
						itr.remove();
				}
			}
		}

		private void removeItem(String cmd) {
			Iterator<java.lang.ref.Reference<GenericMenu>> itr = menus.iterator();
			while (itr.hasNext()) {
				java.lang.ref.Reference<GenericMenu> ref = itr.next();
				if (ref != null) {
					GenericMenu gm = ref.get();
					if (gm != null) {
						GenericMenuItem mItem;
						int numItems = gm.getMenuItemCount();
						for (int i = 0; i < numItems; i++) {
							mItem = gm.getMenuItem(i);
							if (mItem != null
							    && cmd.equalsIgnoreCase(mItem.getActionCommand())) {
								// remove the item
								mItem.setDisposeOnRemoval(true);
								gm.remove(mItem);
								// end for loop
								i = numItems;
							}
						}
						// remove leading separator
						if (gm.getMenuItemCount() > 0 && gm.getMenuItem(0).isSeparator())
							gm.remove(0);
					}
					else
						itr.remove();
				}
			}
		}

		private void addItem(Object newItem) {
			Iterator<java.lang.ref.Reference<GenericMenu>> itr = menus.iterator();
			while (itr.hasNext()) {
				java.lang.ref.Reference<GenericMenu> ref = itr.next();
				if (ref != null) {
					GenericMenu gm = ref.get();
					if (gm != null) {
						// A count of 1 means only the clear item is left, as after clear(), so a
						// separator is put back before the first new entry: the result is item,
						// separator, clear.
						if (gm.getMenuItemCount() == 1)
							gm.insertSeparator(0);
						gm.insert(createMenuItem(newItem), 0);
					}
					else
						itr.remove();
				}
			}
		}

		void clear() {
			recentMaps.clear();
			Iterator<java.lang.ref.Reference<GenericMenu>> itr = menus.iterator();
			while (itr.hasNext()) {
				java.lang.ref.Reference<GenericMenu> ref = itr.next();
				if (ref != null) {
					GenericMenu gm = ref.get();
					if (gm != null) {
						// Everything except the last item, the clear entry, is removed.
						while (gm.getMenuItemCount() > 1)
							gm.remove(0);
					}
					else
						itr.remove();
				}
			}
			clearAction.setEnabled(!recentMaps.isEmpty());
		}

		private static class ClearRecentMapsAction extends AbstractAction {
			private final RecentMapsAction recentMapsAction;

			ClearRecentMapsAction(RecentMapsAction action) {
				super("clear-recent-maps");
				this.recentMapsAction = action;
			}

			public void actionPerformed(ActionEvent e) {
				recentMapsAction.clear();
			}
		} // end ClearRecentMapsAction
	} // end RecentMapsAction


	/**
	 * In order to get a menu with most recent maps opened
	 * @see ServiceURL
	 */
	private static class MapURL extends ServiceURL {
		MapURL(Map m) {
			super(getURL(m), false, false);
		}

		@Override public boolean equals(Object o) {
			boolean equal = super.equals(o);
			// Once super.equals holds, the file parts must also match ignoring case; two null
			// files count as equal. The cast assumes super.equals is true only for a ServiceURL.
			if (equal) {
				String file = getFile();
				String otherFile = ((ServiceURL) o).getFile();
				equal = (file == otherFile
				         || (file != null && file.equalsIgnoreCase(otherFile)));
			}
			return equal;
		}

		@Override public int hashCode() {
			return Objects.hashCode(getFile());
		}

		private static String getURL(Map m) {
			IMConnection server = m.getServer();
			if (server != null) {
				StringBuilder url = new StringBuilder(128);
				url.append("intermapper").append("://");
				UserStack users = server.getUsers();
				Object mapID = m.getID();
				/* see if there is any user with access to the map window */
				if (users != null) {
					User usr;
					for (int i = 0; i < users.getUserLevel(); i++) {
						usr = users.getUser(i);
						if (usr != null) {
							MapList maplist = usr.getMapList();
							if (maplist != null) {
								if (maplist.findID(mapID) != null) {
									url.append(CUtils.escapeURL(usr.getName()))
									   .append(':');
									String name = usr.getPass();
									if (name != null)
										url.append(CUtils.escapeURL(name));
									url.append('@');
									// break from for loop
									i = users.getUserLevel();
								}
							} // end maplist
						}
					} // end for
				}
				String host = server.getHost();
				// A host containing a colon that is not already bracketed is wrapped: fe80::1
				// becomes [fe80::1].
				if (host.matches(".*:.*")
				    && !host.matches("^\\[.+\\]"))
					url.append('[').append(host).append(']');
				else
					url.append(host);
				url.append(':').append(server.getPort());
				url.append('/').append(CUtils.escapeURL(m.getName()));
				url.append("?MAPID=").append(CUtils.escapeURL(String.valueOf(mapID)));
				return new String(url);
			}
			else
				return null;
		}
	} // end MapURL



	private static class MapWinZoomAction extends ZoomWindowAction {
		/**
		 * @param f the map frame that this action zooms
		 */
		private MapWinZoomAction(CIMDocFrame f) {
			super(f);
		}

		/**
		 * The window is packed first so that the zoomed bounds start from its packed size.
		 */
		@Override protected Rectangle getZoomedBounds(Window win) {
			win.pack();
			return super.getZoomedBounds(win);
		}

		public static ZoomWindowAction getZoomAction(CIMDocFrame f) {
			ZoomWindowAction action;
			// On the Mac the stock zoom action is used; other platforms get the packing variant.
			if (CUtils.isMac)
				action = ZoomWindowAction.getZoomAction(f);
			else
				action = new MapWinZoomAction(f);
			return action;
		}
	} // end MapWinZoomAction

} // end CIMDocFrame
