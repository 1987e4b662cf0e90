package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.ext.Context;
import com.dalteren.intermapper.ext.ContextFactory;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * This class keeps track of InterMapper Server Extensions
 * exposed to the GUI client over a connection to an InterMapper server.
 *
 */
public final class ServerExtensionManager implements WindowListener, PropertyChangeListener, ConnectionListener {
	/**
	 * The InterMapper server connection this manager is associated with.
	 */
	private final IMConnection connection;
	
	/**
	 * List of installed Server Extensions for the connection.
	 */
	private final ExtensionList extensionList = new ExtensionList();
	
	/**
	 * Map of open server extensions.
	 */
	private final java.util.Map<Object, Object> openExtensions = new HashMap<Object, Object>(2);
	
	/**
	 * Unique instance action used to provide the list of server extensions
	 * using a menu action.
	 */
	private Action extMenuAction;
	
	/**
	 * Constructs a new ServerExtensionManager with the specified
	 * InterMapper server connection.
	 * 
	 * @param conn	the InterMapper server connection.
	 */
	public ServerExtensionManager(IMConnection conn) {
		//it is valid for this connection to be null
		connection = conn;
		// With a null connection no listeners are registered, the list stays empty and
		// openExtension does nothing.
		if (connection != null) {
			//initialize list of server extensions
			connection.addPropertyChangeListener("serverextensions", this);
			connection.addConnectionListener(this);
			refreshList();
		}
	}
	
	public IMConnection getConnection() {
		return (connection);
	}
	
	/**
	 * Forgets open extensions and removes the connection listeners.
	 */
	public void dispose() {
		// Open windows are left as they are. Only the manager's record of them is dropped.
		openExtensions.clear();
		extMenuAction = null;
		if (connection != null) {
			connection.removePropertyChangeListener("serverextensions", this);
			connection.removeConnectionListener(this);
		}
	}
	
	/**
	 * Returns an instance of an action dynamically populated to
	 * provide a list of all server extensions in a menu.
	 * 
	 * @return the menu action, created on first use.
	 */
	public Action getMenuAction() {
		// Created once and shared by every extension window's menu. dispose clears it, so a later
		// call builds a new one.
		if (extMenuAction == null) {
			extMenuAction = new ExtensionMenuAction(this);
		}
		return (extMenuAction);
	}
	
	/**
	 * Opens the specified extension, or shows its window if already open.
	 * 
	 * @param extID			the extension's unique identifier.
	 * @param className		fully qualified class name of the extension to open.
	 */
	public void openExtension(String extID, String className) {
		// The class name is the list entry ID.
		ListEntry extInfo = extensionList.findID(className);
		if (extInfo != null) {
			openExtensionImpl(extID, (ExtensionListEntry)extInfo);
		}
	}
	
	/**
	 * Attempts to open the server extension corresponding
	 * to the specified list entry.
	 * 
	 * @param extID		the extension's unique identifier.
	 * @param extInfo	the server extension's list entry
	 */
	private void openExtensionImpl(String extID, ExtensionListEntry extInfo) {
		//verify the connection
		if ((connection != null) && (connection.isConnected())) {
			Object extClass = extInfo.getID();
			// A null value means the extension is not open, Boolean.TRUE means a load is pending,
			// and a Window means it is open. While a load is pending, further open requests do
			// nothing.
			Object value = openExtensions.get(extClass);
			if (value == null) {
				//initially map the extension class to a Boolean.TRUE
				//marker indicating the extension is opening (asynchronously)
				//and prevent more than one load extension request from
				//being attempted at one time
				openExtensions.put(extClass, Boolean.TRUE);
				// The loader later stores and removes the map entry under this string, so it only
				// matches the key above when the list entry's ID is a String.
				String className = String.valueOf(extClass);
				ExtensionCache.loadExtension(connection, extID, className, new ExtensionLoader(className, extInfo.getContext())); 
			} else if (value instanceof Window) {
				Window extWin = (Window)value;
				// Removing before adding keeps this manager registered exactly once, so window
				// events are not delivered twice when an already open window is shown again.
				extWin.removeWindowListener(this);
				extWin.addWindowListener(this);
				extWin.setVisible(true);
				//set open flag in case it is not currently set
				extInfo.setOpen(extWin.isShowing());
			}
		}
	}
	
	/**
	 * Handles receiving property events from the underlying
	 * InterMapper connection and updates the extensions list
	 * accordingly.
	 * 
	 * @param e	the <code>PropertyChangeEvent</code> from the
	 * connection. Currently, this class is only registered to receive
	 * property change events for modifications to the "serverextensions"
	 * property.
	 */
	public final void propertyChange(PropertyChangeEvent e) {
		//refresh the list
		refreshList();
	}
	
	/**
	 * Handles connection changes which cause the extension list
	 * to refresh and update appropriately.
	 * 
	 * @param event	the connection change event
	 */
	public final void connectionChanged(ConnectionChangeEvent event) {
		refreshList();
	}
	
	public final void windowOpened(WindowEvent e) {
		// This manager is only added as a listener to ExtensionWindow instances, so the cast
		// holds.
		ExtensionWindow extWin = (ExtensionWindow)e.getSource();
		if (extWin != null) {
			Object ext = extWin.getExtension();
			if (ext != null) {
				// Entries are keyed by the extension class name (see setExtensions), so the loaded
				// extension's runtime class name must equal the name the server advertised.
				ListEntry entry = extensionList.findID(ext.getClass().getName());
				if (entry != null) {
					entry.setOpen(true);
				}
			}
		}
	}
	public void windowClosing(WindowEvent e) {
		//do nothing
	}
	public void windowIconified(WindowEvent e) {
		//do nothing
	}
	public void windowDeiconified(WindowEvent e) {
		//do nothing
	}
	public void windowActivated(WindowEvent e) {
		//do nothing
	}
	public void windowDeactivated(WindowEvent e) {
		//do nothing
	}
	
	public void windowClosed(WindowEvent e) {
		ExtensionWindow extWin = (ExtensionWindow)e.getSource();
		if (extWin != null) {
			Object ext = extWin.getExtension();
			if (ext != null) {
				Object extClass = ext.getClass().getName();
				//remove the open extensions mapped class/extension pair
				//since it is now closed
				openExtensions.remove(extClass);
				ListEntry entry = extensionList.findID(extClass);
				if (entry != null) {
					entry.setOpen(false);
				}
			}
			//release resources used by this object
			extWin.removeWindowListener(this);
			// The window is not reused after closing. A fresh one is created on the next open.
			extWin.dispose();
		}
	}
	
	/**
	 * With no connection, or while disconnected, the list is emptied so the menu shows no
	 * extensions.
	 */
	private void refreshList() {
		if ((connection != null) && (connection.isConnected())) {
			extensionList.setExtensions(connection.getExtensions());
		} else {
			List<ExtensionInfo> emptyList = Collections.emptyList();
			extensionList.setExtensions(emptyList);
		}
	}
	
	/**
	 * Implementation of <code>ExtensionLoadListener</code>
	 * which is used as an operation callback for when a request
	 * is made to open a specific extension.
	 */
	private class ExtensionLoader implements ExtensionCache.ExtensionLoadListener {
		private final String extensionClass;
		private final Context context;
		
		/**
		 * Constructs a new ExtensionLoader.
		 * 
		 * @param className			class name of the extension to be opened.
		 * @param ctxt				context information regarding the extension
		 * 							with the specified class name.
		 */
		ExtensionLoader(final String className, final Context ctxt) {
			extensionClass = className;
			context = ctxt;
		}
		
		public void extensionLoaded(Extension ext, ExtensionCache.ExtensionLoadException loadError) {
			String status = null;
			String reason = null;
			ExtensionWindow extWin = null;
			Throwable error = loadError;
			final String defaultErrorMsg = GUIResources.getText("errors", "Could not load Server Extension.");
			//verify the connection
			if ((connection != null) && (connection.isConnected())) {
				if (ext != null) {
					//obtain the extension's component for the context
					JComponent comp = ext.getComponent(context);
					if (comp != null) {
						//create a new extension window
						extWin = new ExtensionWindow(context.getName(), context.getExtensionID(), ext, comp, new Action[] { getMenuAction() });
						openExtensions.put(extensionClass, extWin);
						extWin.addWindowListener(ServerExtensionManager.this);
					}
					// This runs even when no component was returned. In that case the error
					// handler is given a null window.
					connection.runExtension(context.getExtensionID(), ext, new ExtensionWindow.ExtensionLoadErrorHandler(extWin));
				} else if (loadError != null) {
					//get the error failure reason
					status = loadError.getMessage();
					reason = loadError.getReason();
					// The cause, not the wrapping exception, is what gets logged below.
					error = loadError.getCause();
				} else {
					//failed to load the extension, no error reason was given
					status = defaultErrorMsg;
					//no reason has been specified, supply one
					reason = GUIResources.getText("errors", "Server Extension {0} not found.\nUnknown class: {1}");
					// For example, ID "x" and class "a.B" give "Server Extension x not
					// found.\nUnknown class: a.B".
					reason = MessageFormat.format(reason, context.getExtensionID(), extensionClass);
				}
			} else {
				status = defaultErrorMsg;
				reason = GUIResources.getText("errors", "Not connected to an InterMapper Server.");
			}
			
			//if the ext window is null or it has been closed then this
			//instance is no longer open
			if ((extWin == null) || (!(openExtensions.get(extensionClass) instanceof Window))) {
				//remove the map entry
				//permits reattempting to load the extension
				openExtensions.remove(extensionClass);
			}
			
			if (status != null) {
				//show error dialog
				OptionDialogFactory.showMessageDialog(null, status, reason, GUIResources.getText("errors", "Server Extension Error"), JOptionPane.ERROR_MESSAGE);
				// The dialog appears whenever there is a status, but a log entry is written only
				// when there is a throwable.
				if (error != null) {
					CDebug.error("Extension", status + "\n" + reason, error);
				}
			}
		}
	}
	
	public static class ExtensionMenuAction extends AbstractAction implements GenericMenuPopulator, GenericMenuItemFactory {
		private final ServerExtensionManager extManager;
		private GenericMenuFactory factory;
		
		public ExtensionMenuAction(ServerExtensionManager manager) {
			super("ext_list");
			extManager = manager;
		}
		
		/**
		 * The menu is filled through initMenu and createMenuItem, so this action is not expected
		 * to be triggered directly.
		 */
		public void actionPerformed(ActionEvent e) {
			//should never fire
			Object source = e.getSource();
			Component comp;
			if (source instanceof Component) {
				comp = (Component)source;
			} else {
				comp = null;
			}
			CDebug.provideErrorFeedback(comp);
		}
		
		public void initMenu(GenericMenu menu, GenericMenuFactory menuFactory) {
			// Assumes this populator is only used for list menus.
			GenericListMenu extMenu = (GenericListMenu)menu;
			factory = menuFactory;
			extMenu.setMenuItemFactory(this);
			extMenu.setListModel(extManager.extensionList);
		}
		
		public GenericMenuItem createMenuItem(Object model) {
			// initMenu must run first, because it sets the factory used here.
			GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
			ExtensionListEntry entry = (ExtensionListEntry)model;
			//configure the menu item action
			item.setAction(new ExtensionAction(extManager, entry));
			//set the label
			item.setLabel(entry.getName());
			item.setActionCommand(String.valueOf(entry.getID()));
			return (item);
		}
	} //end of class ExtensionMenuAction
	
	/**
	 * Menu <code>Action</code> which represents an 
	 * InterMapper Server Extension. The purpose of
	 * this action is to synchronize the menu item's
	 * check box state with the extension's open state.
	 * 
	 * If the name of the list entry changes, the menu
	 * action entry is updated accordingly.
	 * 
	 * This action is appropriately selected and deselected as a corresponding
	 * extension window is opened or closed.
	 *
	 */
	private static final class ExtensionAction extends ToggleAction implements PropertyChangeListener {
		/**
		 * The list entry this action represents.
		 */
		private final ExtensionListEntry extListEntry;
		
		/**
		 * The extension manager to which this action is
		 * associated with.
		 */
		private final ServerExtensionManager extManager;
		
		/**
		 * Constructs a new extension menu action.
		 * 
		 * @param manager		The extension manager used to open the extension.
		 * @param entry			The extension list entry this action represents.
		 */
		public ExtensionAction(ServerExtensionManager manager, ExtensionListEntry entry) {
			// Entry IDs are extension class names, so the cast assumes a String ID.
			super((String)entry.getID());			
			extListEntry = entry;
			extManager = manager;
			//register this instance as a listener for property changes
			//which affect extension actions
			extListEntry.addPropertyChangeListener(this);
			// Starts the check mark in line with the entry's current open state.
			state = getState();
			setSelected(state);
		}
		
		public final boolean getState() {
			return (extListEntry.isOpen());
		}
		
		public void actionPerformed(ActionEvent e) {
			Context ctxt = extListEntry.getContext();
			if (ctxt != null) {
				// The action command is the entry ID, set when the menu item was created, which
				// openExtension looks up in the list.
				extManager.openExtension(ctxt.getExtensionID(), e.getActionCommand());
			} else {
				//should never fire
				Object source = e.getSource();
				Component comp;
				if (source instanceof Component) {
					comp = (Component)source;
				} else {
					comp = null;
				}
				CDebug.provideErrorFeedback(comp);
			}
			
			//update the action
			setSelected((state = getState()));
		}
		
		//******************************************************************
		// IMPLEMENTATION OF 'PropertyChangeListener' INTERFACE
		//******************************************************************
		
		/**
		 * Handles property change events from the extension list entry
		 * which affect the extension action.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			final String type = evt.getPropertyName();
			// Property names are compared without regard to case.
			if ("name".equalsIgnoreCase(type)) {
				//update the action name (action menu item text)
				putValue(NAME, extListEntry.getName());
			} else if ("open".equalsIgnoreCase(type)) {
				//update the state and toggle the action selection
				setSelected((state = getState()));
			}
		}
	} //end of class ExtensionAction
	
	/**
	 * Nested final class that contains a list of the server extensions
	 * offering a window menu context.
	 *
	 */
	private static final class ExtensionList extends SortedKaliList<ExtensionListEntry> implements ListEntryFactory<ExtensionListEntry> {
		private ExtensionList() {
			super();
			setFactory(this);
		}
		
		public ExtensionListEntry createListEntry(String name, Object id, java.util.Map<?, String> attributes) {
			ExtensionListEntry extInfo = null;
			//if the ID is not null search for the
			//extension
			if (id != null) {
				//if the entry not found, a new one
				//will be created
				extInfo = findID(id);
			}
			if (extInfo == null) {
				extInfo = new ExtensionListEntry(id, name);
			}
			return (extInfo);
		}
		
		public void setExtensions(List<ExtensionInfo> newEntries) {
			//remove all previous entries
			removeAll();
			ArrayList<ExtensionListEntry> entries = new ArrayList<ExtensionListEntry>(newEntries.size());
			ExtensionInfo info;
			boolean added;
			for (Iterator<ExtensionInfo> itr = newEntries.iterator(); itr.hasNext();) {
				info = itr.next();
				if (info != null) {
					for (Iterator<ContextInfo> contextItr = info.getContexts(); contextItr.hasNext();) {
						ContextInfo contextInfo = contextItr.next();
						// Only window menu contexts become menu entries, matched without regard to
						// case. One extension can therefore contribute several entries.
						if ((contextInfo != null) && ("windowmenucontext".equalsIgnoreCase(contextInfo.getType())) ) {
							// The context name becomes the label and the extension class becomes
							// the entry ID.
							ExtensionListEntry entry = factory.createListEntry(contextInfo.getName(), contextInfo.getExtensionClass(), null);
							entry.setContext(ContextFactory.createContext(contextInfo));
							// children is changed under the list lock. An entry that was not added
							// is neither announced nor linked to this list.
							synchronized (getLock()) {
								added = children.add(entry);
							}
							if (added) {
								entries.add(entry);
								entry.pushList(this);
							}
						}
					}
				}
			}
			// One interval event covers all added entries. For example, three added entries give
			// indices 0 to 2, and an empty list fires nothing.
			final int lastIndex = entries.size() - 1;
			if (lastIndex >= 0) {
				fireIntervalAdded(this, 0, lastIndex, entries.toArray(new ExtensionListEntry[entries.size()]));
			}
		}
		
		protected int addEntryUpdate() {
			return (-1);
		}
		protected int removeEntryUpdate() {
			return (-1);
		}
		protected int renameEntryUpdate() {
			return (-1);
		}
	} //end of class ExtensionList
	
	/**
	 * Internal class representing a server extension
	 * list entry.
	 */
	private static class ExtensionListEntry extends DefaultListEntry {
		private Context context;
		
		ExtensionListEntry(Object id, String name) {
			super(id, name);
		}
		
		public Context getContext() {
			return (context);
		}
		
		void setContext(Context ctxt) {
			context = ctxt;
		}
	} //end of class ExtensionListEntry
	
}
//end of class ServerExtensionManager
