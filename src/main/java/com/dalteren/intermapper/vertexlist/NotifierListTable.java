/*
 * A device-list table that shows the devices of the connection with the settings of one notifier
 * chosen in a combo box, and sends cell edits for that notifier back to the server. The combo box
 * lists the connection's notification list. Choosing an entry asks the connection to switch the
 * table's extra columns to a "_notifier_" key and stores the ID in the NotifierTreeTableModel. A
 * wait cursor stays up until handleKaliResponse runs on the event thread. For admins the combo
 * also ends with a separator and an "Edit Notifiers..." item that opens the server settings and
 * then restores the previous selection.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TableDataConverter;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.NotificationListPane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
* A special JTable for vertex lists with an associated NotificationListEntry
* selection.
*/
public class NotifierListTable extends DeviceListTable implements ActionListener, ItemListener, KaliEventListener {
	/**
	* A marker for editing the notification list.
	*/
	protected static final Object EDIT_NOTIFIERS = new Object() {
		// The combo shows this text for the marker; code elsewhere compares with == so only this
		// one instance counts as the edit item.
		@Override
		public String toString() {
			return GUIResources.getText("button", "Edit Notifiers...");
		}
	};

	/**
	 * The model is a NotifierComboBoxModel, and this table listens to both item and action events
	 * from it.
	 */
	protected final JComboBox notifierListChoice;

	public NotifierListTable(IMConnection imc) {
		// A null model makes the two-argument constructor build the default
		// NotifierTreeTableModel.
		this(imc, null);
	}

	public NotifierListTable(IMConnection imc, TreeTableModel ttModel) {
		super(imc);

		// This has to follow super(imc), because createDefaultTreeTableModel reads connection and
		// getSorter().
		if (ttModel == null) {
			ttModel = createDefaultTreeTableModel();
		}
		setModel(ttModel);

		// Runs after setModel because it sizes columns 0 and 1 from the column model of the new
		// model.
		setDefaultRenderers();

		notifierListChoice = new NotifierComboBox();
		// A zero minimum width lets layouts shrink the combo horizontally while it keeps its
		// natural height.
		notifierListChoice.setMinimumSize(new Dimension(0, notifierListChoice.getPreferredSize().height));

		(notifierListChoice).setModel(new NotifierComboBoxModel(connection));
		((GenericComboBox) notifierListChoice).setUseSeparator(true);
		// Item events drive the notifier change, and action events catch the "Edit Notifiers..."
		// marker.
		notifierListChoice.addItemListener(this);
		notifierListChoice.addActionListener(this);
	}

	/**
	 * Always null; setNotifier passes it as the ID to changeDeviceListExtraColumns.
	 */
	public Object getID() {
		return null;
	}

	@Override
	public int getStatusColumnModelIndex() {
		// Status sits at model index 0, matching the StatusComparator slot and the fixed-width
		// column set in setDefaultRenderers.
		return 0;
	}

	@Override
	public String getKey() {
		return "notifierlist";
	}

	/**
	* If we detach, we want to remove our references.
	*/
	@Override
	public void dispose() {
		super.dispose();

		// The combo model was built over the connection's notification list; passing null to
		// setListModel drops that link after the table itself is disposed.
		ComboBoxModel model = notifierListChoice.getModel();
		if (model instanceof ListComboBoxModel) {
			((ListComboBoxModel) model).setListModel(null);
		}
	}

	public JComboBox getNotificationListComboBox() {
		return notifierListChoice;
	}

	/**
	* Implementation of the ActionListener interface.
	*
	* @param e an ActionEvent value
	*/
	public void actionPerformed(ActionEvent e) {
		// Does nothing while hidden, so selection changes made while the table is off screen
		// trigger no dialog.
		if (isShowing()) {
			Object value = notifierListChoice.getSelectedItem();
			if (value == EDIT_NOTIFIERS) {
				// Opens the server settings on the notifier list; afterwards the combo still shows
				// the marker, so the selection is reset below.
				EditServerSettingsAction.editServerSettings(this, connection, "Notifier List");

				// restore the selection to the notifier shown by the model
				Object selText = null;

				// With an empty combo selText stays null and the selection is cleared.
				if (notifierListChoice.getItemCount() > 0) {
					TreeTableModel tm = getTreeTableModel();

					// A model of the wrong type is replaced by a fresh default model so the cast
					// below cannot fail.
					if (!(tm instanceof NotifierTreeTableModel)) {
						CDebug.warn("NotifierListTable", "Illegal TableModel for NotifierTableModel!");
						tm = createDefaultTreeTableModel();
						setModel(tm);
					}
					NotifierTreeTableModel model = (NotifierTreeTableModel) tm;

					Object notifierID = model.getNotifierID();

					if (notifierID != null) {
						// Looks up the entry whose ID the model currently holds; if none is found
						// the selection becomes null.
						selText = connection.getNotificationList().findID(notifierID);
					}
				}

				// Changing the selection can fire itemStateChanged, which goes through
				// setNotifier() again.
				notifierListChoice.setSelectedItem(selText);
			}
		}
	}

	public void setNotifier() {
		Object value = notifierListChoice.getSelectedItem();

		Object notifierID;
		// The separator, the marker and a null selection all map to a null ID, which clears the
		// notifier.
		if (value instanceof NotificationListEntry) {
			NotificationListEntry notifier = (NotificationListEntry) value;
			notifierID = notifier.getID();
		}
		else {
			notifierID = null;
		}

		setNotifier(notifierID);
	}

	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED events count, so the DESELECTED event for the old item sends no second
		// request.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			if (isShowing()) {
				setNotifier();
			}
		}
	}

	/**
	* Change the notifier associated with this device.
	*
	* @param notifierID the notification entry ID.
	* @see com.dalteren.intermapper.NotificationListEntry
	*/
	public void setNotifier(Object notifierID) {
		// Does nothing while the table is not inside a container.
		if (getParent() != null) {
			TreeTableModel tm = getTreeTableModel();

			if (!(tm instanceof NotifierTreeTableModel)) {
				CDebug.warn("NotifierListTable", "Illegal TableModel for NotifierTableModel!");
				tm = createDefaultTreeTableModel();
				setModel(tm);
			}
			NotifierTreeTableModel model = (NotifierTreeTableModel) tm;

			Object key;
			// A null ID when the model already has none returns early; otherwise a null key is
			// sent to clear the notifier columns.
			if (notifierID == null) {
				key = null;
				if (model.getNotifierID() == null) {
					return;
				}
			}
			else {
				// For example, ID 5 gives the key "_notifier_5". The wait cursor set here is
				// cleared in handleKaliResponse.
				key = "_notifier_" + notifierID;
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			// This table is the listener, so the server's answer arrives in handleKaliResponse.
			connection.changeDeviceListExtraColumns(getID(), key, this);

			// The model takes the new ID right away, before the response comes in.
			model.setNotifierID(notifierID);
		}
	}
	
	public void handleKaliResponse(KaliResponse response)
	{
		// Responses may arrive off the event thread; they are re-posted so the model and the
		// cursor are only touched on the event thread. The cast expects the tree table model to
		// implement KaliEventListener.
		if (SwingUtilities.isEventDispatchThread())
		{
			((KaliEventListener) getTreeTableModel()).handleKaliResponse(response);
			// getPredefinedCursor returns shared instances, so == matches the cursor set in
			// setNotifier.
			if (getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
			{
				setCursor(null);
			}
			
		}
		else
		{
			SwingUtilities.invokeLater(new HandleKaliResponseInEDT(this, response));
		}
	}

	public void handleKaliUpdate(KaliUpdate update) {
	}

	/**
	* Creates the Default TreeTableModel
	*
	* @return  A default TreeTableModel.
	*/
	protected TreeTableModel createDefaultTreeTableModel() {
		DeviceList list;
		// Without a connection the model works over an empty DeviceList.
		if (connection != null) {
			list = connection.getDeviceList();
		}
		else {
			list = new DeviceList();
		}

		return new NotifierTreeTableModel(this, list, getSorter(), connection);
	}

	/**
	 * This will return a TableDataConverter to be used by all of the default
	 * cell renderers that work off a TableDataConverter.
	 * 
	 * @return
	 *   The TableDataConverter instance to be used by the default cell renderers.
	 * @see
	 *   NotifierListTableDataConverter
	 */
	@Override
	protected TableDataConverter getDefaultTableDataConverter() {
		// A new converter on each call; it renders null as an empty string.
		return new NotifierListTableDataConverter();
	}

	/**
	 * Get the Comparators to be used for each of the default columns.
	 *
	 * @return
	 *   An array of Comparators for each of the default columns.
	 */
	@Override
	protected Comparator<?>[] getDefaultComparators() {
		// The array has one slot per column: 0 status, 1 name, 2 probe, 3 to 9 boolean, 10 to 12
		// numeric. Columns past 12 keep a null comparator.
		int numColumns = getColumnCount();
		Comparator<?>[] comps = new Comparator[numColumns];
		Comparator<?> booleanComparator = com.dalteren.util.BooleanComparator.INSTANCE;
		Comparator<?> intComparator = com.dalteren.util.NumberComparator.INSTANCE;

		// Each guard keeps the write inside the array when the table has fewer columns.
		if (numColumns > 0) {
			comps[0] = new StatusComparator();
		}
		if (numColumns > 1) {
			comps[1] = getNameComparator();
		}
		if (numColumns > 2) {
			comps[2] = getProbeComparator();
		}
		if (numColumns > 3) {
			comps[3] = booleanComparator;
		}
		if (numColumns > 4) {
			comps[4] = booleanComparator;
		}
		if (numColumns > 5) {
			comps[5] = booleanComparator;
		}
		if (numColumns > 6) {
			comps[6] = booleanComparator;
		}
		if (numColumns > 7) {
			comps[7] = booleanComparator;
		}
		if (numColumns > 8) {
			comps[8] = booleanComparator;
		}
		if (numColumns > 9) {
			comps[9] = booleanComparator;
		}
		if (numColumns > 10) {
			comps[10] = intComparator;
		}
		if (numColumns > 11) {
			comps[11] = intComparator;
		}
		if (numColumns > 12) {
			comps[12] = intComparator;
		}

		return comps;
	}

	/**
	 * Set the default renderers for this JTable instance.
	 * <p>
	 * This is mainly overriden to also set up the column widths for the
	 * various columns.
	 */
	@Override
	protected void setDefaultRenderers() {
		Dimension size;

		TableColumnModel colModel = getColumnModel();

		TableColumn column = colModel.getColumn(0);
		if (column != null) {
			column.setResizable(false);
			// Sizing happens only when the map of renderers by column class exists.
			if (defaultRenderersByColumnClass != null) {
				// The preferred width of the Short renderer becomes min, max and preferred width,
				// so the status column has a fixed width and cannot be resized.
				TableCellRenderer renderer = getDefaultRenderer(Short.class);
				if (renderer instanceof Component) {
					size = ((Component) renderer).getPreferredSize();
					column.setPreferredWidth(size.width);
					column.setWidth(size.width);
					column.setMinWidth(size.width);
					column.setMaxWidth(size.width);
				}
			}
		}

		if (defaultRenderersByColumnClass != null) {
			// One shared renderer and editor serve every Boolean column.
			setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);
			setDefaultEditor(Boolean.class, GenericBooleanTableCellRenderer.getEditor());

			column = colModel.getColumn(1);
			if (column != null) {
				TableCellRenderer renderer = getCellRenderer(0, 1);
				int size_width;
				Font f = null;
				if (renderer instanceof Component) {
					f = ((Component) renderer).getFont();
				}
				if (f == null) {
					f = getFont();
				}

				if (f != null) {
					// Column 1 gets the width of fifteen 'm' characters in the renderer's font, or
					// the table's font. It falls back to 180 pixels when neither font exists, and
					// unlike column 0 it stays resizable.
					size_width = (int) Math.ceil(f.getStringBounds("mmmmmmmmmmmmmmm", GraphicsUtilities.getDefaultFontRenderContext()).getWidth());
				}
				else {
					size_width = 180;
				}
				column.setPreferredWidth(size_width);
				column.setWidth(size_width);
			}
		}
	}
	
    protected void commitChanges(Object aValue, DeviceListEntry device, int column) {
		// Only an edit made while a NotificationListEntry is selected is sent; otherwise the
		// method returns silently.
		Object value = notifierListChoice.getSelectedItem();
		
		if (value instanceof NotificationListEntry) {
			NotificationListEntry notifier = (NotificationListEntry) value;
			Object notifierID = notifier.getID();

			if (notifierID != null) {
				int rowCount = getRowCount();
				// Keys are map IDs; each value is the text placed inside the vertices element for
				// that map.
				Map<?,?> devicesByMap = getDevicesByMap(device, rowCount);
				
				if (devicesByMap.size() > 0) {
					// The result holds at most one attribute, for the edited column.
					Map<String, Object> values = NotifierListTable.getChangedValues(aValue, column);
					
					if (!values.isEmpty()) {
						
						if (connection != null && connection.isConnected()) {
							StringBuilder xml = new StringBuilder(128);
							// For notifier 7 and a down edit of true this builds
							// "</vertices><notifylist><notify id='7' down='true'/></notifylist>";
							// each pair closes the previous quote and opens its own.
							xml.append("</vertices><notifylist><notify id='").append(notifierID);
							for (Map.Entry<String, Object> mapping : values.entrySet()) {
								xml
									.append("' ")
									.append(mapping.getKey())
									.append("='")
									.append(mapping.getValue())
								;
							}
							xml.append("'/></notifylist>");
							String notifylistXML = xml.toString();
	
							// The builder is reused; len marks the end of "<vertices>" so every
							// loop pass truncates back to that prefix.
							xml.setLength(0);
							xml.append("<vertices>");
							int len = xml.length();
							for (Map.Entry<?,?> entry : devicesByMap.entrySet()) {
								Object mapID = entry.getKey();
								xml.setLength(len);
								xml.append(entry.getValue()).append(notifylistXML);

								// One setAttribute call per map, each with its own listener for
								// error dialogs.
								connection.setAttribute(mapID, xml.toString(), "notifylist", null, new NotifierTableListener(this));
							}
						}
						else {
							// When not connected nothing is sent; the user only gets error
							// feedback.
							CDebug.warn("NotifierListTable", "Connection is not connected.");
							CDebug.provideErrorFeedback(this);
						}
					}
					else {
						CDebug.warn("NotifierListTable", "Couldn't find the changed notifier values.");
						CDebug.provideErrorFeedback(this);
					}
				}
				else {
					CDebug.warn("NotifierListTable", "Couldn't find device to change notifier for.");
					CDebug.provideErrorFeedback(this);
				}
			}
			else {
				CDebug.warn("NotifierListTable", "Couldn't find the notifier ID to change notifier for.");
				CDebug.provideErrorFeedback(this);
			}
		}
    }

	/**
	 * Columns 0 to 2 return an empty map, which commitChanges reports as an error.
	 */
	private static Map<String, Object> getChangedValues(Object value, int column) {
		Map<String, Object> values = new HashMap<String, Object>(1);
		
		if (column > 2) {
			String key = null;
			
			// Columns below 10 are matched against the model's column constants and keep the value
			// unchanged; an unmatched column leaves key null and the map empty.
			if (column < 10) {
				switch (column) {
					case NotifierTreeTableModel.DOWN_COLUMN:
						key = "down";
						break;
					case NotifierTreeTableModel.UP_COLUMN:
						key = "up";
						break;
					case NotifierTreeTableModel.CRITICAL_COLUMN:
						key = "critical";
						break;
					case NotifierTreeTableModel.ALARM_COLUMN:
						key = "alarm";
						break;
					case NotifierTreeTableModel.WARN_COLUMN:
						key = "warn";
						break;
					case NotifierTreeTableModel.OK_COLUMN:
						key = "okay";
						break;
					case NotifierTreeTableModel.TRAP_COLUMN:
						key = "trap";
						break;
				}
			}
			else {
				int intValue;
				
				// Non-numbers are parsed from their text: "15" gives 15, "abc" gives 0, and null
				// also gives 0 because the NullPointerException is caught.
				if (value instanceof Number) {
					intValue = ((Number) value).intValue();
				}
				else {
					try {
						intValue = Integer.parseInt(value.toString());
					}
					catch (Throwable t) {
						intValue = 0;
					}
				}
				
				value = new Integer(intValue);
				
				if (column == NotifierTreeTableModel.DELAY_COLUMN) {
					key = "delay";
				}
				else if (column == NotifierTreeTableModel.REPEAT_COLUMN) {
					key = "repeat";
				}
				else if (column == NotifierTreeTableModel.COUNT_COLUMN) {
					key = "count";
				}
			}

			if (key != null) {
				values.put(key, value);
			}
		}
		
		return values;
	}
	
	/**
	 * Carries the listener and the response to the event thread, where run re-enters
	 * handleKaliResponse.
	 */
	private static class HandleKaliResponseInEDT implements Runnable {
		private final KaliEventListener listener;
		private final KaliResponse response;

		HandleKaliResponseInEDT(KaliEventListener l, KaliResponse event) {
			listener = l;
			response = event;
		}

		public void run() {
			listener.handleKaliResponse(response);
		}
	}
	
	/**
	 * The implementation of the TableDataConverter that will be used
	 * by the NotifierListTable to provide a String rendering of
	 * the value stored at indexes of the table.  A null value becomes an
	 * empty String.
	 * 
	 * @see
	 *   com.dalteren.gui.swing.TableDataConverter
	 */
	private static class NotifierListTableDataConverter implements TableDataConverter {
		public String dataToString(int row, int col, Object value) {
			String str = "";
			
			if (value != null) {
				str = String.valueOf(value);
			}
			
			return str;
		}
	}

	private static class NotifierComboBox extends GenericComboBox {

		@Override
		protected ListCellRenderer createRendererWrapper() {
			return NotifierRenderer.getNotifierRenderer(this);
		}

		@Override
		protected boolean canBeEnabled() {
			// With admin rights and no notifiers the combo holds only the marker, and that single
			// item is enough to enable it.
			return super.canBeEnabled() || (getItemCount() > 0);
		}
	
		private static class NotifierRenderer extends SeparatorRenderer {
			/**
			 * When the combo's default renderer is null or a UIResource, the wrapper is also
			 * marked as a UIResource, following the look-and-feel convention.
			 */
			public static ListCellRenderer getNotifierRenderer(GenericComboBox comboBox) {
				ListCellRenderer defaultRenderer = comboBox.getDefaultRenderer();
				
				if ((defaultRenderer == null) || (defaultRenderer instanceof javax.swing.plaf.UIResource)) {
					return new NotifierRendererUIResource(comboBox);
				}
				
				return new NotifierRenderer(comboBox);
			}

			private static class NotifierRendererUIResource extends NotifierRenderer implements javax.swing.plaf.UIResource {
				NotifierRendererUIResource(GenericComboBox gcb) {
					super(gcb);
				}
			}

			NotifierRenderer(GenericComboBox gcb) {
				super(gcb);
			}

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                Icon icon;
                // The icon reflects the notifier's method and active flag; every other item gets
                // null so a reused component keeps no earlier icon.
                if (value instanceof NotificationListEntry) {
                    NotificationListEntry notification = (NotificationListEntry) value;
                    icon = NotificationListPane.getNotificationIcon(notification.getMethod(), notification.isActive());
                }
                else {
                    icon = null;
                }
				
                // The icon is set only on label or button components; other components are
                // returned unchanged.
                if (c instanceof JLabel) {
                	((JLabel) c).setIcon(icon);
                }
                else if (c instanceof JButton) {
                	((JButton) c).setIcon(icon);
                }
				
				return c;
			}
		}
	}
	
	/**
	 * This is an instance of the KaliEventListener that will receive the result
	 * of the attachment of notifiers to devices from the server.  On failure
	 * an error dialog is shown in the window of {@code comp}.
	 */
	protected static class NotifierTableListener implements KaliEventListener {
		/**
		 * Used only to find the window that owns the error dialogs.
		 */
		private final Component comp;
		
		NotifierTableListener(Component p) {
			comp = p;
		}
		
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			// An OK response needs no action.
			boolean okResponse = (responseCode == KaliResponse.OK);
			
			if (!okResponse) {
				switch (responseCode) {
					case KaliResponse.UNDEFINED:
						// UNDEFINED means the server lacks the notifier list feature, so a fixed
						// message is shown.
						OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(comp), GUIResources.getText("errors", "Unable to attach notifiers."), GUIResources.getText("errors", "Notifier list is not implemented in this version of the InterMapper server."), GUIResources.getText("errors", "Unimplemented Feature"), JOptionPane.ERROR_MESSAGE);
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNKNOWN_USER:
					case KaliResponse.BAD_PARAMETER:
					case 408:
					case KaliResponse.SERVER_ERROR:
						// For these codes the server's own message, read from the response value
						// as a String, fills the dialog.
						OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(comp), GUIResources.getText("errors", "Unable to attach notifiers."), (String) evt.getValue(), GUIResources.getText("errors", "Notifier List Error"), JOptionPane.ERROR_MESSAGE);
						break;
					
					case KaliResponse.UNIMPLEMENTED:
						// ignored, so that 599 doesn't reach the default block
						break;
					default:
						// Any other code goes to the generic Kali error handler.
						KaliDebug.handleError(evt);
						break;
					}
			}
		}
			
		public void handleKaliUpdate(KaliUpdate evt) {
			// do nothing.
		}
	}

	private static class NotifierComboBoxModel extends ListComboBoxModel implements PropertyChangeListener {
		/**
		 * Registered with the users object in place of this model.
		 */
		private final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
		private final IMConnection connection;

		private boolean isAdmin;

		public NotifierComboBoxModel(IMConnection conn) {
			super(conn.getNotificationList());

			connection = conn;
			connection.getUsers().addPropertyChangeListener(propertyChangeDelegate);
			// isAdmin starts false, so an admin user makes setAdmin fire the added interval at
			// once.
			setAdmin(connection.getUsers().isAdmin());
		}

		@Override
		public int getSize() {
			// With 3 notifiers an admin sees 5 items (3 entries, separator, marker), with none
			// just 1 (the marker); a non-admin sees only the entries.
			int size = super.getSize();
			if (isAdmin) {
				if (size > 0) {
					size += 1;
				}
				size += 1;
			}

			return size;
		}

		@Override
		public Object getElementAt(int index) {
			int numNotifiers = super.getSize();
			Object value;
			// Indices past the notifiers exist only for admins: the first is the separator when
			// there are notifiers, and the last is the marker.
			if ((index >= numNotifiers) && (isAdmin)) {
				if ((numNotifiers > 0) && (index == numNotifiers)) {
					value = GenericComboBoxModel.SEPARATOR;
				}
				else {
					value = NotifierListTable.EDIT_NOTIFIERS;
				}
			}
			else {
				value = super.getElementAt(index);
			}

			return value;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// Every property change re-reads the admin flag; setAdmin ignores a flag that has not
			// changed.
			setAdmin(connection.getUsers().isAdmin());
		}

		@Override
		public void intervalAdded(ListDataEvent e) {
			super.intervalAdded(e);
			// When notifiers arrive while the marker is selected, as happens after an admin starts
			// with an empty list, the selection is cleared.
			if (getSelectedItem() == NotifierListTable.EDIT_NOTIFIERS) {
				setSelectedItem(null);
			}
		}

		protected void setAdmin(boolean b) {
			if (isAdmin != b) {
				isAdmin = b;

				// The range is inclusive: with 3 notifiers it spans 3 to 4 (separator and marker),
				// with none just 0.
				int numNotifiers = super.getSize();
				int index0 = numNotifiers;
				int index1 = (numNotifiers > 0) ? (numNotifiers + 1) : numNotifiers;
				if (isAdmin) {
					fireIntervalAdded(this, index0, index1);
					if (numNotifiers == 0) {
						// With no notifiers the marker is selected by writing the field directly,
						// which fires no selection event.
						selectedItem = NotifierListTable.EDIT_NOTIFIERS;
					}
				}
				else {
					// Losing admin rights clears a marker selection before its rows are reported
					// as removed.
					if (selectedItem == NotifierListTable.EDIT_NOTIFIERS) {
						selectedItem = null;
					}
					fireIntervalRemoved(this, index0, index1);
				}
			}
		}
	}
}
