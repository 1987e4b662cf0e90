/*
 * Presents the connection's notifiers in a combo box and remembers a separate chosen notifier for
 * the link view and the device view, switching between them through setCurrentView. The nested
 * model wraps the notification list and, for admins, appends a separator and an edit item after
 * the real notifiers. It watches the users object for admin changes and fires interval events as
 * those extra items appear or vanish. The renderer adds each notifier's icon, and the selection
 * overrides record the chosen ID for whichever view is current.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.NotificationListPane;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;

public class NotifierChoiceComboBox
		extends	GenericComboBox {
	
	public static final String NOTIFIERS_DEVICE = "notifiers";
	public static final String NOTIFIERS_LINK = "notifiers_link";

	final NotifierComboBoxModel theModel;
	
	/**
	 * Starts empty so the view checks never see null; an empty view matches neither view, so
	 * selections made then are not remembered.
	 */
	String currentView = "";
	/**
	 * The remembered per-view choices are usually notifier IDs, although the setters also store a
	 * raw String.
	 */
	Object selectedForLink = null;
	Object selectedForDevice = null;
	
	/**
	 * This sentinel is compared by identity, and its label comes from GUIResources.
	 */
	public static final Object EDIT_NOTIFIERS = 
			new Object() {
		public String toString() {
			return GUIResources.getText("button", "Edit Notifiers...");
		}
	};
	
	public NotifierChoiceComboBox(IMConnection conn) {
		theModel = new NotifierComboBoxModel(conn);
		setModel(theModel);
	}
	
	public boolean isInLinkView() {
		return currentView.equals(NOTIFIERS_LINK);
	}
	
	public boolean isInDeviceView() {
		return currentView.equals(NOTIFIERS_DEVICE);
	}
	
	/**
	 * Defaults lazily to the first entry's ID and caches it. It stays null when the list is empty
	 * or its first element is not a notifier entry, for example when an admin with no notifiers
	 * sees only EDIT_NOTIFIERS.
	 */
	public Object getSelectedIDForLink() {
		if (selectedForLink != null) {
			return selectedForLink;
		}
		if (theModel.getSize() > 0) {
			Object item = theModel.getElementAt(0);
			if (item != null) {
				if (item instanceof NotificationListEntry) {
					NotificationListEntry entry = (NotificationListEntry) item;
					selectedForLink  = entry.getID();
				}
			}
		}
		return selectedForLink;
	}
	
	/**
	 * Uses the same lazy default as the link version, for the device view.
	 */
	public Object getSelectedIDForDevice() {
		if (selectedForDevice != null) {
			return selectedForDevice;
		}
		if (theModel.getSize() > 0) {
			Object item = theModel.getElementAt(0);
			if (item != null) {
				if (item instanceof NotificationListEntry) {
					NotificationListEntry entry = (NotificationListEntry) item;
					selectedForDevice  = entry.getID();
				}
			}
		}
		return selectedForDevice;
	}

	@Override
	public void setSelectedIndex(int index) {
		// Out-of-range indices are ignored entirely; the separator and EDIT_NOTIFIERS can be
		// selected by index but are not remembered.
		if (index >= 0 && index < theModel.getSize()) {
			Object item = theModel.getElementAt(index);
			if (item != null) {
				if (item instanceof NotificationListEntry) {
					NotificationListEntry entry = (NotificationListEntry) item;
					onSetEntry(entry);					
				}
			}
			super.setSelectedIndex(index);
		}
	}
	
	private void onSetEntry(NotificationListEntry entry) {
		if (entry != null) {
			// View names are matched ignoring case here, unlike in isInLinkView and
			// isInDeviceView.
			if (currentView.equalsIgnoreCase(NOTIFIERS_LINK)) {
				selectedForLink = entry.getID();
			} else if (currentView.equalsIgnoreCase(NOTIFIERS_DEVICE)) {
				selectedForDevice = entry.getID();
			}
		}
	}
	
	@Override
	public void setSelectedItem(Object item) {
		int index;
		// A String is treated as a notifier ID and swapped for the matching entry; an unmatched
		// String is then ignored below.
		if (item != null && item instanceof String) {
			index = theModel.indexOfItem(item);
			if (index >= 0) {
				item = theModel.getElementAt(index);
			}
		}
		// Only notifier entries and EDIT_NOTIFIERS are accepted; null, the separator and other
		// objects leave the selection unchanged.
		if (item != null) {
			if (item instanceof NotificationListEntry) {
				NotificationListEntry entry = (NotificationListEntry) item;
				onSetEntry(entry);
				super.setSelectedItem(entry);

			} else if (item == EDIT_NOTIFIERS) {
				super.setSelectedItem(item);
			}
		}
	}
	
	/**
	 * Restores the choice remembered for the new view, or else selects the first element, which
	 * may be EDIT_NOTIFIERS for an admin with no notifiers; curView must not be null.
	 */
	public void setCurrentView(String curView) {
		currentView = curView;
		if (currentView.equalsIgnoreCase(NOTIFIERS_LINK)) {
			Object entry = null;
			if (selectedForLink != null) {
				entry = getEntryByID(selectedForLink);
			}
			if (entry == null) {
				if (theModel.getSize() > 0) {
					entry = theModel.getElementAt(0);
				}				
			}
			if (entry != null) {
				setSelectedItem(entry);
			}
		} else if (currentView.equalsIgnoreCase(NOTIFIERS_DEVICE)) {
			Object entry = null;
			if (selectedForDevice != null) {
				entry = getEntryByID(selectedForDevice);
			}
			if (entry == null) {
				if (theModel.getSize() > 0) {
					entry = theModel.getElementAt(0);
				}
			}
			if (entry != null) {
				setSelectedItem(entry);
			}
		}
	}
	
	/**
	 * Entries are stored by ID, and Strings are stored as they are unless they equal the edit
	 * label. Anything else resets the value to the first entry's ID, and the old value is kept
	 * when that first element is not an entry.
	 */
	public void setSelectedForDevice(Object selected) {
		if (selected != null && selected instanceof NotificationListEntry) {
			NotificationListEntry entry = (NotificationListEntry) selected;
			selectedForDevice = entry.getID();
		} else if (selected != null && selected instanceof String && !((String)selected).equals(EDIT_NOTIFIERS.toString()))  {
                        selectedForDevice = selected;
                } else {
			Object item = theModel.getElementAt(0);
			if (item != null) {
				if (item instanceof NotificationListEntry) {
					NotificationListEntry entry = (NotificationListEntry) item;
					selectedForDevice = entry.getID();
				}
			}
		}
	}
	
	
	/**
	 * Mirrors setSelectedForDevice for the link view.
	 */
	public void setSelectedForLink(Object selected) {
		if (selected != null && selected instanceof NotificationListEntry) {
			NotificationListEntry entry = (NotificationListEntry) selected;
			selectedForLink = entry.getID();
		} else if (selected != null && selected instanceof String && !((String)selected).equals(EDIT_NOTIFIERS.toString()))  {
                        selectedForLink = selected;
                } else {
			Object item = theModel.getElementAt(0);
			if (item != null) {
				if (item instanceof NotificationListEntry) {
					NotificationListEntry entry = (NotificationListEntry) item;
					selectedForLink = entry.getID();
				}
			}
		}
	}
	
	public NotificationListEntry getEntryByID(Object ID) {
		return theModel.getEntryByID(ID);
	}
	
	@Override
	protected ListCellRenderer createRendererWrapper() {
		return NotifierRenderer.getNotifierRenderer(this);
	}
	
	@Override
        protected boolean canBeEnabled() {
            // The box can also be enabled whenever it holds any item, including the admin-only
            // edit item.
            return super.canBeEnabled() || getItemCount() > 0;
        }

	
	private static class NotifierRenderer
			extends SeparatorRenderer {
		
		/**
		 * Picks the UIResource-marked variant when the default renderer is null or is itself a
		 * UIResource, so Swing may replace the wrapper on a look-and-feel change just as it would
		 * the default.
		 */
		public static ListCellRenderer getNotifierRenderer(GenericComboBox comboBox) {
			ListCellRenderer defaultRenderer = comboBox.getDefaultRenderer();
			if ((defaultRenderer != null) &&
				!(defaultRenderer instanceof javax.swing.plaf.UIResource)) {
				return new NotifierRenderer(comboBox);
			} else {
				return new NotifierRendererUIResource(comboBox);
			}			
		}
		
		NotifierRenderer(GenericComboBox gcb) {
			super(gcb);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus);
			Icon icon;
			if (value instanceof NotificationListEntry) {
				NotificationListEntry notification = (NotificationListEntry) value;
				icon = NotificationListPane.getNotificationIcon(
						notification.getMethod(), notification.isActive());
			} else {
				// The separator and EDIT_NOTIFIERS get no icon; setting null also clears any icon
				// left on a reused renderer component.
				icon = null;
			}
			if (c instanceof JLabel) {
				((JLabel)c).setIcon(icon);				
			} else if (c instanceof JButton) {
				((JButton)c).setIcon(icon);
			}
			return c;
		}
		
		private static class NotifierRendererUIResource
				extends NotifierRenderer
				implements javax.swing.plaf.UIResource {

			NotifierRendererUIResource(GenericComboBox gcb) {
				super(gcb);
			}
		}
	}
	
	private static class NotifierComboBoxModel 
			extends ListComboBoxModel
			implements PropertyChangeListener {
		
		/**
		 * The delegate, not the model itself, is what gets registered on the users object.
		 */
		private final PropertyChangeListener propertyChangeDelegate =
			new WeakPropertyChangeDelegate(this);
		private final IMConnection connection;
		private boolean isAdmin;
		
		public NotifierComboBoxModel(IMConnection conn) {
		    super(conn.getNotificationList());
		    this.connection = conn;
		    connection.getUsers().addPropertyChangeListener(propertyChangeDelegate);
		    // isAdmin starts false, so an admin connection fires the added interval for the extra
		    // items right away.
		    setAdmin(connection.getUsers().isAdmin());
		}

		// Admins get an extra "Edit Notifiers" item, preceded by a separator when notifiers exist.
		@Override
		public int getSize() {
			// With 3 notifiers an admin sees 5 items: indices 0 to 2, the separator at 3 and the
			// edit item at 4. With no notifiers an admin sees only the edit item, a size of 1.
			int size = super.getSize();
			if (isAdmin) {
				if (size > 0) {
					size++;
				}
				size++;
			}
			return size;
		}
		
		/**
		 * Matches IDs with NotifyInfo.matchedNotifierIDs over the real notifiers only, and returns
		 * null when none matches.
		 */
		private NotificationListEntry getEntryByID(Object ID) {
			Object value;
			NotificationListEntry entry;
			int index;
			int numNotifiers = super.getSize();
			for (index = 0; index < numNotifiers; index++) {
				value = super.getElementAt(index);
				if (value != null && value instanceof NotificationListEntry) {
					entry = (NotificationListEntry) value;
					if (NotifyInfo.matchedNotifierIDs(entry.getID(), ID)) {
						return entry;
					}
				}
			}
			return null;
		}
		
		@Override
		public int indexOfItem(Object item) {
			Object value, itemId;
			NotificationListEntry entry;
			int index;
			int numNotifiers = super.getSize();
			// Only notifier positions are ever returned, never the separator or the edit item.
			if (item == null || numNotifiers <= 0) {
				return -1;
			}
			itemId = null;
			if (item instanceof NotificationListEntry) {
				entry = (NotificationListEntry) item;
				itemId = entry.getID();
			} else {
				// Items that are not entries are matched by their string form against notifier
				// IDs.
				itemId = item.toString();
			}
			if (itemId != null) {
				for (index = 0; index < numNotifiers; index++) {
					value = super.getElementAt(index);
					if (value != null && value instanceof NotificationListEntry) {
						entry = (NotificationListEntry) value;
						if (NotifyInfo.matchedNotifierIDs(entry.getID(), itemId)) {
							return index;
						}
					}
				}
			}
			return -1;
		}
		
		@Override
		public Object getElementAt(int index) {
			Object value;
			int numNotifiers = super.getSize();
			// Indices past the notifiers are synthetic only for admins; for anyone else every
			// index goes to the underlying list.
			if (index < numNotifiers || !isAdmin) {
				value = super.getElementAt(index);
			} else {
				if (numNotifiers > 0 && index == numNotifiers) {
					value = GenericComboBoxModel.SEPARATOR;
				} else {
					value = EDIT_NOTIFIERS;
				}
			}
			return value;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			setAdmin(connection.getUsers().isAdmin());
		}
		
		@Override
		public void intervalAdded(ListDataEvent e) {
			super.intervalAdded(e);
			// Once notifiers arrive, this clears the edit item that setAdmin selects while the
			// list is empty.
			if (getSelectedItem() == EDIT_NOTIFIERS) {
				setSelectedItem(null);
			}
		}

		/**
		 * Fires an event covering the separator and the edit item, for example indices 3 to 4 with
		 * 3 notifiers, or 0 to 0 with none. On gaining admin with no notifiers the edit item
		 * becomes the selection. On losing it, a selected edit item is cleared before the removal
		 * event, and the selection field is set directly without an event of its own.
		 */
		protected void setAdmin(boolean b) {
			if (isAdmin != b) {
				isAdmin = b;
				int index0, index1;
				int numNotifiers = super.getSize();
				index0 = numNotifiers;
				if (numNotifiers > 0) {
					index1 = numNotifiers + 1;
				} else {
					index1 = numNotifiers;
				}
				if (isAdmin) {
					fireIntervalAdded(this, index0, index1);
					if (numNotifiers == 0) {
						selectedItem = EDIT_NOTIFIERS;
					}
				} else {
					if (selectedItem == EDIT_NOTIFIERS) {
						selectedItem = null;
					}
					fireIntervalRemoved(this, index0, index1);
				}
			}
		}
	}
}
