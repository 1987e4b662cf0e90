/*
 * Shows the server's notifier list in a two-column table and sends add, edit, remove, abort and
 * suspend requests over the shared IMConnection. The table has an enabled checkbox and a name with
 * a method icon. refresh() first asks the server for page-abort support, the suspended flag and
 * the supported methods, then for the list itself; the list arrives in handleKaliResponse and
 * fills the DefaultListModel that the table model wraps. User actions go through actionPerformed
 * or the edit and copy actions, open NotificationInfoDialog, and then addNotification,
 * editNotification or removeNotification post the notifier's XML, wrapped by createXML, under one
 * property name. Each request gets its own listener; on failure it clears initialized and calls
 * refresh so the table is reloaded from the server.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.MenuButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.NotificationListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.NotificationListParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NotificationListPane extends ServerSettingsPane implements ActionListener, KaliEventListener, ListSelectionListener, TableModelListener
{
	/**
	 * Enabled-state icons, one per notification method, loaded once when the class is initialized
	 * and chosen by getNotificationIcon.
	 */
	private static final Icon ICON_SMTPMAIL = CUtils.getImageIcon("/com/dalteren/resource/email_enabled.png");
	private static final Icon ICON_AUDIBLE = CUtils.getImageIcon("/com/dalteren/resource/sound_enabled.png");
	private static final Icon ICON_SNMPTRAP = CUtils.getImageIcon("/com/dalteren/resource/snmptrap_enabled.png");
	private static final Icon ICON_SNPPPAGER = CUtils.getImageIcon("/com/dalteren/resource/netpager_enabled.png");
	private static final Icon ICON_MODEMPAGER = CUtils.getImageIcon("/com/dalteren/resource/pager_enabled.png");
	private static final Icon ICON_WINPOPUP = CUtils.getImageIcon("/com/dalteren/resource/snmptrap_enabled.png");
	private static final Icon ICON_COMMAND = CUtils.getImageIcon("/com/dalteren/resource/cmdline_enabled.png");
	private static final Icon ICON_SYSLOG = CUtils.getImageIcon("/com/dalteren/resource/syslog_enabled.png");
	private static final Icon ICON_GROUP = CUtils.getImageIcon("/com/dalteren/resource/group_enabled.png");
	private static final Icon ICON_SMS = CUtils.getImageIcon("/com/dalteren/resource/sms_enabled.png");
	private static final Icon ICON_AUTOMATE = CUtils.getImageIcon("/com/dalteren/resource/automate_enabled.png");
	private static final Icon ICON_POWERSHELL = CUtils.getImageIcon("/com/dalteren/resource/powershell_enabled.png");

	/**
	 * Disabled-state counterparts, used when a notifier's active flag is false.
	 */
	private static final Icon ICON_SMTPMAIL_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/email_disabled.png");
	private static final Icon ICON_AUDIBLE_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/sound_disabled.png");
	private static final Icon ICON_SNMPTRAP_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/snmptrap_disabled.png");
	private static final Icon ICON_SNPPPAGER_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/netpager_disabled.png");
	private static final Icon ICON_MODEMPAGER_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/pager_disabled.png");
	private static final Icon ICON_WINPOPUP_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/snmptrap_disabled.png");
	private static final Icon ICON_COMMAND_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/cmdline_disabled.png");
	private static final Icon ICON_SYSLOG_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/syslog_disabled.png");
	private static final Icon ICON_GROUP_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/group_disabled.png");
	private static final Icon ICON_SMS_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/sms_disabled.png");
	private static final Icon ICON_AUTOMATE_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/automate_disabled.png");
	private static final Icon ICON_POWERSHELL_DISABLED = CUtils.getImageIcon("/com/dalteren/resource/powershell_disabled.png");

	/**
	 * Server property names; the abort flag is only read, while the suspended preference is read
	 * in refresh and written by setNotificationsSuspended.
	 */
	private static final String ABORT_SUPPORTED_FLAG = "pageabortsupported";
	private static final String NOTIFIERS_SUSPENDED_PREF = "notifierssuspended";

	/**
	 * Renderer for the name column: the superclass supplies the text, and this class adds the
	 * method icon and greys out unsupported methods.
	 */
	private static class NotificationInfoRenderer extends DefaultTableListRenderer
	{
		/**
		 * Function sets the icon based on the notifier type.
		 *
		 * @param value	the NotificationInfo object of the current cell
		 */
		protected void setValue(Object value)
		{
			super.setValue(value);

			// A null value gets no icon; otherwise the icon follows the method and the active
			// flag, so unchecking a row switches it to the disabled icon on the next repaint.
			NotificationInfo notification = (NotificationInfo)value;

			Icon icon;

			if (notification != null)
			{
				icon = getNotificationIcon(notification.getMethod(), notification.isActive());
			} else {
				icon = null;
			}

			setIcon(icon);
		}


		/**
		 * Function over-ridden to specifically handle
		 * NotificationInfo objects to disable unsupported notification types.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// The instanceof check limits the greying to NotificationInfo values; a row is drawn
			// disabled when its method is not in the server's supported list.
			if (value instanceof NotificationInfo)
			{
				NotificationInfo notification = (NotificationInfo)value;
				c.setEnabled(notification.isSupported());
			}
			
			return c;
		}
	}

	/**
	 * Adapts the pane's DefaultListModel to two columns: column 0 exposes the active flag as a
	 * Boolean and column 1 the NotificationInfo itself. Writing column 0 changes the flag and
	 * pushes the edit to the server through the pane.
	 */
	private static class NotificationTableModel extends ListTableModel
	{
		private static final String[] COLUMNS =
		{
			GUIResources.getText("column", "Enabled"),
			GUIResources.getText("column", "Name"),
		};

		/**
		 * Back-reference used by setValueAt to send the changed notifier with editNotification.
		 */
		private final NotificationListPane pane;

		public NotificationTableModel(ListModel<NotificationInfo> list, NotificationListPane pane)
		{
			super(list);
			this.pane = pane;
		}

		public int getColumnCount()
		{
			return 2;
		}

		public Class<?> getColumnClass(int index)
		{
			// Reporting Boolean for column 0 makes JTable use its checkbox renderer and editor
			// there, while column 1 picks up the NotificationInfoRenderer registered for
			// NotificationInfo.class.
			return index == 0 ? Boolean.class : NotificationInfo.class;
		}

		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			boolean supportedMethod = true;
			// Only the checkbox column is editable, and only for supported methods; a row value
			// that is not a NotificationInfo counts as supported.
			Object info = getValueAt(rowIndex);
			
			if (info instanceof NotificationInfo)
			{
				supportedMethod = ((NotificationInfo)info).isSupported();
			}
			
			return (columnIndex == 0 && supportedMethod);
		}
		
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// The superclass value is cast to NotificationInfo for both columns, so it must be the
			// list element whatever the column index.
			NotificationInfo notification = (NotificationInfo)super.getValueAt(rowIndex, columnIndex);

			if (columnIndex == 0)
			{
				return notification.isActive() ? Boolean.TRUE : Boolean.FALSE;
			} else {
				return notification;
			}
		}

		public Object getValueAt(int rowIndex)
		{
			// Single-index lookup reads column 1 so it yields the NotificationInfo and not the
			// Boolean of column 0.
			return getValueAt(rowIndex, 1);
		}

		public void setValueAt(Object value, int row, int column)
		{
			// Writes to any column but 0 are ignored.
			if (column == 0)
			{
				if (row >= 0 && row < getRowCount())
				{
					NotificationInfo notification = (NotificationInfo)getValueAt(row);
					boolean oldValue = notification.isActive();
					boolean selected = false;

					// A Boolean from the checkbox editor is used as is, and a String counts as
					// true only if it equals "true" in any case; any other value, null included,
					// means false.
					if (value instanceof Boolean)
					{
						selected = ((Boolean)value).booleanValue();
					} else if (value instanceof String)
					{
						selected = "true".equalsIgnoreCase(String.valueOf(value));
					}

					notification.setActive(selected);

					// The server is contacted only when the flag really changes; setting true on a
					// row that is already active fires nothing. The row update is fired first so
					// the icon repaints before the request goes out.
					if (notification.isActive() != oldValue)
					{
						fireTableRowUpdated(row);
						pane.editNotification(notification);
					}
				} else {
					// An out-of-range row is only logged and the value is dropped.
					CDebug.out("Attempted to access illegal array index: " + row);
					CDebug.out("Array length is: " + getRowCount());
				}
			}
		}
	}

	/**
	 * An auxilliary kali event listener which doesn't care about
	 * update events.
	 */
	protected abstract static class PassiveKaliEventListener implements KaliEventListener
	{
		/**
		 * From KaliEventListener.
		 */
		public abstract void handleKaliResponse(KaliResponse evt);
		
		/**
		 * From KaliEventListener.
		 */
		public final void handleKaliUpdate(KaliUpdate evt) {}
	}

	/**
	 * Single-use handler for the reply to addNotification: on success it stores the
	 * server-assigned ID, on failure it reloads the list and reports the reason.
	 */
	private static class AddListener extends PassiveKaliEventListener
	{
		private NotificationListPane pane;
		private NotificationInfo notification;

		AddListener(NotificationListPane p, NotificationInfo n)
		{
			this.pane = p;
			this.notification = n;
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();

			if (responseCode != KaliResponse.OK)
			{
				// refresh does nothing while initialized is true, so the flag must be cleared
				// first; the reload then rebuilds the model from the server and drops the row the
				// server rejected.
				pane.initialized = false;
				pane.refresh();

				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to add {0}.");
				status = MessageFormat.format(status, notification.getName());

				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;

				// UNDEFINED only changes the title, UNAUTHORIZED and BAD_PARAMETER keep the
				// default texts, and every other code is also passed to KaliDebug.handleError.
				switch (responseCode)
				{
					case KaliResponse.UNDEFINED:
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}

				// A dialog appears only when the server sent a reason; otherwise the failure is
				// silent apart from the reload.
				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(pane), status, reason, title, JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
				}
			} else {
				// The success value must contain a comma; the text before the first one becomes
				// the ID, so "17,x" yields "17".
				String ids = evt.getValue().toString();
				int index = ids.indexOf(',', 0);
				// Locks the same object as removeNotification. If the user removed the row before
				// the ID arrived, removeNotification sent nothing because the ID was null; now
				// that the ID is set, calling it again sends the removal.
				synchronized (notification)
				{
					notification.setID(ids.substring(0, index));
					
					if (notification.deleted())
					{
						pane.removeNotification(notification);
					}
				}
			}
			
			// Dropping both references keeps the finished listener from holding the pane and the
			// notifier.
			pane = null;
			notification = null;
		}
	}

	/**
	 * Handles the reply to editNotification; it copies the name at construction so the message
	 * names the notifier as it was sent.
	 */
	private static class EditListener extends PassiveKaliEventListener
	{
		private final String name;
		private Component parentUIComp = null;

		EditListener(Component comp, NotificationInfo n)
		{
			this.parentUIComp = comp;
			this.name = n.getName();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();

			if (responseCode != KaliResponse.OK)
			{
				// Only a NotificationListPane parent is reloaded; another component is used just
				// as the owner of the error dialog.
				if (parentUIComp != null && parentUIComp instanceof NotificationListPane)
				{
					NotificationListPane pane = (NotificationListPane)parentUIComp;
					pane.initialized = false;
					pane.refresh();
				}

				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to edit {0}.");
				status = MessageFormat.format(status, name);

				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;

				// Same code handling as AddListener: UNDEFINED changes the title and unlisted
				// codes go to KaliDebug.handleError.
				switch (responseCode)
				{
					case KaliResponse.UNDEFINED:
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}

				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(parentUIComp), status, reason, title, JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
			
			// Released after one response, so this listener is meant for a single request.
			parentUIComp = null;
		}
	}

	/**
	 * Handles the reply to removeNotification; on failure the reload brings the removed row back
	 * from the server.
	 */
	private static class RemoveListener extends PassiveKaliEventListener
	{
		private final String name;
		private NotificationListPane pane;

		RemoveListener(NotificationListPane p, NotificationInfo n)
		{
			this.pane = p;
			this.name = n.getName();
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();

			if (responseCode != KaliResponse.OK)
			{
				pane.initialized = false;
				pane.refresh();

				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to remove {0}.");
				status = MessageFormat.format(status, name);

				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;

				switch (responseCode)
				{
					case KaliResponse.UNDEFINED:
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}

				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(pane), status, reason, title, JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
			
			pane = null;
		}
	}
	
	/**
	 * Error reporter shared by the abort-pages, abort-tasks and suspend requests; the caller
	 * supplies the status text, success is silent, and unlike the list listeners it never reloads
	 * the pane.
	 */
	private static class AbortListener extends PassiveKaliEventListener
	{
		private final Window window;
		private final String status;
		
		AbortListener(Window window, String status)
		{
			this.window = window;
			this.status = status;
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();

			if (responseCode != KaliResponse.OK)
			{
				String title = GUIResources.getText("errors", "Invalid Settings");
				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;

				switch (responseCode)
				{
					// Here UNIMPLEMENTED, not UNDEFINED, selects the unimplemented-feature title;
					// other unlisted codes go to KaliDebug.handleError.
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					case KaliResponse.UNIMPLEMENTED:
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}

				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(window, status, reason, title, JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
		}
	}
	
	/**
	 * Shows the component only when the server answers OK with "true" in any case. refresh passes
	 * the parent of abortPages, which is the row that also holds abortTasks and the suspend
	 * checkbox, so a negative answer hides all three.
	 */
	private static class AbortSupportListener extends PassiveKaliEventListener
	{
		private final Component comp;
		
		AbortSupportListener(Component c)
		{
			comp = c;
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			comp.setVisible(evt.getResponseCode() == KaliResponse.OK && "true".equalsIgnoreCase((String)evt.getValue()));
		}
	}
	
	/**
	 * Mirrors the server's suspended preference: the checkbox is visible only when the property
	 * can be read, and any non-OK reply hides it and clears the selection.
	 */
	private static class NotifiersSuspendedListener extends PassiveKaliEventListener
	{
		private final JCheckBox checkbox;
		
		NotifiersSuspendedListener(JCheckBox c)
		{
			this.checkbox = c;
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			boolean supported = evt.getResponseCode() == KaliResponse.OK;
			checkbox.setVisible(supported);
			
			if (supported)
			{
				checkbox.setSelected("true".equalsIgnoreCase((String)evt.getValue()));
			} else {
				checkbox.setSelected(false);
			}
		}
	}
	
	/**
	 * Fills the pane's supported-method list and sets whether the abort-tasks button is shown.
	 */
	private static class SupportedNotificationsListener extends PassiveKaliEventListener
	{
		private final List<String> notifications;
		private final NotificationListPane pane;
			
		public SupportedNotificationsListener(List<String> list, NotificationListPane pane)
		{
			this.notifications = list;
			// Clearing in the constructor means each refresh starts from an empty list, which
			// stays empty if the request fails.
			this.notifications.clear();
			this.pane = pane;
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			boolean autoMateSupported = false;
			int responseCode = evt.getResponseCode();

			if (responseCode == KaliResponse.OK)
			{
				String supported = evt.getValue().toString();
				int index = 0;

				// Each token that is followed by a comma is added; "smtpmail,syslog," yields
				// smtpmail and syslog, and text after the last comma is not added. A comma at
				// position 0 ends the loop at once because the condition needs a position above 0.
				for (int comma = supported.indexOf(',', index); comma > 0; comma = supported.indexOf(',', index))
				{
					String notification = supported.substring(index, comma++);

					notifications.add(notification);

					index = comma;
					
					// The abort-tasks button depends on the "automate" token, matched in any case.
					if (notification.equalsIgnoreCase("automate"))
					{
						autoMateSupported = true;
					}
				}
			}
			
			// Runs for every reply, so a failed or empty answer hides abortTasks.
			pane.abortTasks.setVisible(autoMateSupported);
		}
	}

	/**
	 * Toolbar buttons, assigned in the constructor from the ListToolBar; editMenuButton is a
	 * MenuButton whose menu is built from the action map.
	 */
	private final JButton add;
	private final JButton editMenuButton;
	private final JButton remove;

	/**
	 * Controls in the row below the list; their visibility is set by the replies requested in
	 * refresh.
	 */
	private final JButton abortPages = new JButton(GUIResources.getText("button", "Abort Pending Pages"));
	private final JButton abortTasks = new JButton(GUIResources.getText("button", "Abort Pending Tasks"));
	private final JCheckBox suspendNotifiers = new JCheckBox(GUIResources.getText("button", "Suspend all notifications"), false);
	
	private static final String PROPERTY = "notificationlist";

	/**
	 * The single list backing the table model; list operations use the selected table row directly
	 * as the index into this model.
	 */
	private final DefaultListModel<NotificationInfo> model = new DefaultListModel<NotificationInfo>();
	private final JTableList notifications;
	
	/**
	 * Methods the server supports, filled by SupportedNotificationsListener; when empty,
	 * handleKaliResponse treats every method as supported.
	 */
	private final List<String> supportedNotifications = new LinkedList<String>();

	/**
	 * Passed to NotificationInfoDialog when a notifier is edited.
	 */
	private boolean forLinkNotifiers = false;
	private NotificationListEntry knownNotifyInfo = null;

	/**
	 * Latest constructed pane, cleared by dispose.
	 */
	private static NotificationListPane onlyInstance = null;

	/**
	 * Create a new panel
	 * to display and edit the notifier list.
	 *
	 * @param im The server connection.
	 */
	public NotificationListPane(IMConnection im)
	{
		super(null, im);

		// Stacks the description, list, toolbar and button row from top to bottom.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		notifications = new GenericTableList(new NotificationTableModel(model, this));

		// Each construction replaces the previous static instance.
		onlyInstance = this;

		add(new LabelPane(GUIResources.getText("label", "A notifier sends an alert when the notifier is triggered by an attached device.\n\nUncheck a notifier to deactivate it for all devices (e.g., during vacation periods).")));

		add(Box.createVerticalStrut(12)); // add some space

		notifications.setDefaultRenderer(NotificationInfo.class, new NotificationInfoRenderer());
		notifications.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// No header, so the checkbox and name columns carry no titles.
		notifications.setTableHeader(null);
		notifications.setPreferredScrollableViewportSize(new Dimension(150, 125));
		notifications.setColumnEditAllowed(true);
		TableColumnModel columnModel = notifications.getColumnModel();
		TableColumn column = columnModel.getColumn(0);
		// The checkbox column is fixed at its minimum width plus 6 pixels; with Swing's default
		// minimum of 15 that gives 21.
		int width = 5 + 1 + column.getMinWidth();

		column.setWidth(width);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);
		
		JScrollPane scrollpane = new GenericScrollPane(notifications);
		add(scrollpane);

		// Toolbar order: add, remove, then the edit/copy menu, with a filler taking the rest of
		// the width.
		ListToolBar listToolbar = new ListToolBar(5);
		add = listToolbar.addButton(IconFactory.getAddIcon());
		remove = listToolbar.addButton(IconFactory.getRemoveIcon());
		editMenuButton = listToolbar.addMenu(IconFactory.getActionIcon());
		listToolbar.addFiller();
		add(listToolbar);
		listToolbar.useAttachedBorder(scrollpane);

		add(Box.createVerticalStrut(12)); // add some space
		// Button row: abort pages, a spacer of 6 to 18 pixels, abort tasks, glue, then the suspend
		// checkbox pushed to the right edge.
		Container pane = new Box(BoxLayout.LINE_AXIS);
		pane.add(abortPages);
		pane.add(new Box.Filler(new Dimension(6,0), new Dimension(18,0), new Dimension(18,0)));
		pane.add(abortTasks);
		pane.add(Box.createHorizontalGlue());
		pane.add(suspendNotifiers);
		add(pane);

		// Model changes resize the name column in tableChanged, and selection changes update the
		// edit and remove buttons.
		notifications.getModel().addTableModelListener(this);
		notifications.getSelectionModel().addListSelectionListener(this);

		add.addActionListener(this);
		remove.addActionListener(this);
		abortPages.addActionListener(this);
		abortTasks.addActionListener(this);
		suspendNotifiers.addActionListener(this);

		add.setDefaultCapable(false);
		remove.setDefaultCapable(false);
		abortPages.setDefaultCapable(false);

		// Fixes the preferred size to the layout's size at this point, so later content does not
		// change it.
		setPreferredSize(getPreferredSize());

		// The edit action fires on the table list's own action events, and both actions are placed
		// in the action map, where the menu factory looks them up by the names they are given.
		ActionMap actionMap = getActionMap();
		Action action = new EditNotifierAction(this);
		notifications.addActionListener(action);
		CGenericFrame.addAction(action, actionMap);
		CGenericFrame.addAction(new CopyNotifierAction(this), actionMap);
		((MenuButton)editMenuButton).setMenuFactory("edit_notifiers", actionMap, "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		notifications.setToolTipText(GUIResources.getText("tooltip", "Enable notifier"));
		add.setToolTipText(GUIResources.getText("tooltip", "Add new notifier"));
		editMenuButton.setToolTipText(GUIResources.getText("tooltip", "Edit or copy selected notifier"));
		remove.setToolTipText(GUIResources.getText("tooltip", "Remove selected notifier"));
		abortPages.setToolTipText(GUIResources.getText("tooltip", "Cancel all pending modem page requests"));
		abortTasks.setToolTipText(GUIResources.getText("tooltip", "Cancel all pending AutoMate tasks"));
		suspendNotifiers.setToolTipText(GUIResources.getText("tooltip", "Select to suspend notifications"));

		// Hidden until NotifiersSuspendedListener reports that the preference exists.
		suspendNotifiers.setVisible(false);

		// Nothing is selected yet, so edit and remove start disabled.
		checkEnabled();
	}
	
	/**
	 * Returns the last constructed pane, or null once it has been disposed.
	 */
	public static NotificationListPane getTheOnlyInstance()
	{
		return onlyInstance;
	}

	@Override
	public void dispose()
	{
		super.dispose();

		if (onlyInstance != null)
		{
			onlyInstance = null;
		}
	}

	public void setForLinkNotifiers(boolean b)
	{
		this.forLinkNotifiers = b;
	}

	/**
	 * Opens the dialog for a notifier given from elsewhere: an entry with a matching ID in the
	 * model is edited in place, otherwise a new NotificationInfo is built from the entry's ID,
	 * name and method. The dialog is deferred to the event thread, and an accepted dialog sends an
	 * edit request in both cases.
	 */
	public void setKnownNotifer(NotificationListEntry info)
	{
		if (info != null)
		{
			this.knownNotifyInfo = info;

			boolean existed = false;
			NotificationInfo localInfo = getNotifierByID(info.getID());

			if (localInfo == null)
			{
				localInfo = new NotificationInfo(info.getID(), info.getName(), info.getMethod());
				existed = true;
			}

			final NotificationInfo savedInfo = localInfo;
			final boolean savedExist = existed;

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (editNotificationInfo(savedInfo))
					{
						editNotification(savedInfo);
					}
				}
			});
		}
	}

	@Override
	public String getName()
	{
		return "Notifier List";
	}

	/**
	 * Update immediately.
	 */
	public final boolean updateImmediately()
	{
		return true;
	}

	/**
	 * Reload the notifier list from the server unless it is already loaded.
	 */
	public void refresh()
	{
		// initialized is set by handleKaliResponse and cleared by the request listeners on
		// failure, so repeated calls after a load do nothing.
		if (!this.initialized)
		{
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			this.setEnabled(false);
		
			// The supported-method request goes before the list request; if its reply has not
			// arrived when the list does, handleKaliResponse logs the empty list and marks every
			// notifier supported.
			connection.getProperty(ABORT_SUPPORTED_FLAG, new AbortSupportListener(abortPages.getParent()));
			connection.getProperty(NOTIFIERS_SUSPENDED_PREF, new NotifiersSuspendedListener(suspendNotifiers));
			connection.getProperty("supportednotifications", new SupportedNotificationsListener(supportedNotifications, this), true);
			
			// The model is emptied before the request, so the reply appends to a clean list.
			model.clear();
			// Registers the parser for this property's tag; handleKaliResponse removes it when the
			// reply has been handled.
			connection.setTagParser(PROPERTY, new NotificationListParser());
			connection.getProperty(PROPERTY, this, false);
		}
	}

	public void actionPerformed(ActionEvent evt)
	{
		// With no open connection any button shows a connection-lost message, then hides and
		// disposes the window holding the pane.
		if (connection == null || !connection.isConnected())
		{
			Window win = SwingUtilities.windowForComponent(this);
			String status = connection != null ? GUIResources.getText("errors", "The connection to {0} has been closed.") : GUIResources.getText("errors", "The connection has been closed.");

			if (connection != null)
			{
				status = MessageFormat.format(status, connection);
			}

			OptionDialogFactory.showMessageDialog(win, status, null, GUIResources.getText("errors", "Connection Lost"), JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
			win.setVisible(false);
			win.dispose();
		} else {
			Object source = evt.getSource();

			if (source == abortPages)
			{
				abortActivePages();
			} else if (source == abortTasks)
			{
				abortActiveTasks();
			} else if (source == suspendNotifiers)
			{
				setNotificationsSuspended(suspendNotifiers.isSelected());
			} else if (source == this.add)
			{
				// A new notifier gets a unique default name, starts active, and is added only if
				// the dialog is accepted.
				NotificationInfo info = new NotificationInfo(newName());
				info.setActive(true);

				if (editNotificationInfo(info))
				{
					addNotification(info);
				}
			} else if (source == this.remove)
			{
				// Removal needs a selected row and a confirmation; the selected row is used as the
				// model index.
				int row = this.notifications.getSelectedRow();

				if (row >= 0)
				{
					Window window = SwingUtilities.windowForComponent(this);
					NotificationInfo info = this.model.elementAt(row);

					String status = GUIResources.getText("errors", "Do you really want to remove \"{0}\"?");


					if (confirm(
									window,
									GUIResources.getText("button", "Remove Notifier"),
									GUIResources.getText("button", "Cancel"),
									MessageFormat.format(status, info.getName()),
									GUIResources.getText("errors", "This action cannot be undone."),
									GUIResources.getText("title", "Remove Notifier")
								))
					{
						removeNotification(info);
					}
				}
			}
		}
	}
	
	/**
	 * Handle Kali response events.
	 */
	public void handleKaliResponse(KaliResponse evt)
	{
		// The list counts as loaded even when the request failed, so refresh will not retry until
		// a listener clears the flag.
		this.initialized = true;

		int responseCode = evt.getResponseCode();
		boolean okResponse = responseCode == KaliResponse.OK;

		if (!okResponse)
		{
			String title = GUIResources.getText("errors", "Notifier List Error");
			String status = GUIResources.getText("errors", "Unable to get notifier list.");
			Object value = evt.getValue();
			String reason = value != null ? value.toString() : null;

			// UNDEFINED replaces status, reason and title; UNIMPLEMENTED clears the reason, so no
			// dialog is shown; the listed codes keep the defaults; SERVER_ERROR changes only the
			// title; other codes also go to KaliDebug.handleError.
			switch (responseCode)
			{
				case KaliResponse.UNDEFINED:
					status = GUIResources.getText("errors", "Unable to get the list of notifiers for this InterMapper server.");
					reason = GUIResources.getText("errors", "Notifier list is not implemented in this version of the InterMapper server.");
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				case KaliResponse.UNIMPLEMENTED:
					reason = null;
					break;
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
					break;
				case KaliResponse.SERVER_ERROR:
					title = GUIResources.getText("errors", "Server Error");
					break;
				default:
					KaliDebug.handleError(evt);
					break;
			}

			if (reason != null)
			{
				OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this), status, reason, title, JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
			}
		} else {

			// On success the value is the list of NotificationInfo built by the
			// NotificationListParser registered in refresh.
			List<NotificationInfo> notificationList = (List<NotificationInfo>)evt.getValue();
			
			if (supportedNotifications.isEmpty())
			{
				CDebug.out("unexpected empty list of supported notification types when loading notifiers");
			}
			
			Iterator<NotificationInfo> itr = notificationList.iterator();

			while (itr.hasNext())
			{
				NotificationInfo ni = itr.next();
				// With a supported list of just smtpmail, a syslog row is marked unsupported: it
				// is drawn greyed, its checkbox cannot be edited and editNotificationInfo will not
				// open its dialog.
				ni.setSupported(supportedNotifications.isEmpty() || supportedNotifications.contains(ni.getMethod()));
				model.addElement(ni);
			}
		}

		// The pane is enabled only after a successful load, so a failure leaves it disabled.
		this.setCursor(null);
		this.setEnabled(okResponse);
		connection.removeTagParser(PROPERTY);
	}

	/**
	 * Update events are ignored; only responses are used.
	 */
	public void handleKaliUpdate(KaliUpdate evt)
	{
	}

	public void valueChanged(ListSelectionEvent e)
	{
		checkEnabled();
	}

	/**
	 * Sizes the name column to the widest rendered cell and locks it there; e.g. cells 80 and 120
	 * pixels wide give 120, and with no rows the width stays -1.
	 */
	public void tableChanged(TableModelEvent e)
	{
		TableColumn column = notifications.getColumnModel().getColumn(1);
		int width = -1;

		for (int i = 0; i < notifications.getRowCount(); i++)
		{
			TableCellRenderer renderer = notifications.getCellRenderer(i, 1);
			Component comp = renderer.getTableCellRendererComponent(notifications, notifications.getValueAt(i, 1), false, false, i, 1);

			if (comp != null)
			{
				width = Math.max(comp.getPreferredSize().width, width);
			}
		}

		column.setPreferredWidth(width);
		column.setWidth(width);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);
	}

	public void setEnabled(boolean b)
	{
		// Reads back isEnabled after the superclass call so the table and add button follow the
		// pane's actual state.
		super.setEnabled(b);
		b = isEnabled();
		
		notifications.setEnabled(b);
		this.add.setEnabled(b);

		// Edit and remove follow the selection alone, not the enabled state passed in.
		checkEnabled();
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return true;
	}

	/**
	 * Linear search by exact name that returns the first match or null; name must not be null.
	 */
	public NotificationInfo getNotificationForName(String name)
	{
		Enumeration<NotificationInfo> notifs = model.elements();

		while (notifs.hasMoreElements())
		{
			NotificationInfo n = notifs.nextElement();

			if (name.equals(n.getName()))
			{
				return n;
			}
		}

		return null;
	}

	/**
	 * Returns the model's own enumeration, so it reflects the live list.
	 */
	public Enumeration<NotificationInfo> getNotifications()
	{
		return model.elements();
	}

	/**
	 * Appends an increasing number to the base until the name is free: with "New Notifier" and
	 * "New Notifier 1" taken, the result is "New Notifier 2". The builder is cut back to "base "
	 * before each number.
	 */
	protected String uniqueName(String base)
	{
		int next = 1;
		String name = base;
		StringBuilder basename = new StringBuilder(name.length() + 5);
		basename.append(name).append(' ');
		int len = basename.length();

		while (getNotificationForName(name) != null)
		{
			basename.setLength(len);
			name = new String(basename.append(next++));
		}

		return name;
	}

	protected String newName()
	{
		return uniqueName(GUIResources.getText("label", "New Notifier"));
	}

	/**
	 * Wraps one notifier's XML in the list's property tag, e.g. "<x/>" becomes
	 * "<notificationlist><x/></notificationlist>"; the capacity counts both tag names and their
	 * angle brackets and slash.
	 */
	protected String createXML(String xml)
	{
		StringBuilder notificationlist = new StringBuilder(xml.length() + PROPERTY.length() * 2 + 6);

		notificationlist.append('<').append(PROPERTY).append('>');
		notificationlist.append(xml);
		notificationlist.append('<').append('/').append(PROPERTY).append('>');

		return new String(notificationlist);
	}

	/**
	 * Returns null when no row is selected.
	 */
	protected NotificationInfo getSelectedNotifier()
	{
		NotificationInfo info = null;
		int row = notifications.getSelectedRow();

		if (row >= 0)
		{
			info = this.model.elementAt(row);
		}
		
		return info;
	}
	
	/**
	 * Linear search that calls each entry's getID().equals with the given ID and returns the first
	 * match or null.
	 */
	protected NotificationInfo getNotifierByID(Object id)
	{
		int rows = model.getSize();
		
		for (int index = 0; index < rows; index++)
		{
			NotificationInfo info = model.elementAt(index);
			
			if (info != null && info.getID().equals(id))
			{
				return info;
			}
		}
		
		return null;
	}

	protected void editSelectedNotifier()
	{
		int row = notifications.getSelectedRow();

		if (row >= 0)
		{
			NotificationInfo info = this.model.elementAt(row);

			// Storing the same object back fires a model change so the row repaints, and only then
			// is the edit sent to the server.
			if (editNotificationInfo(info))
			{
				model.setElementAt(info, row);
				editNotification(info);
			}
		}
	}
	
	/**
	 * Builds a copy with a null ID and a unique "{0} Copy" name, copies the schedule, trap, sound
	 * and per-method settings, and adds it only if the dialog is accepted.
	 */
	protected void copyNotifier(NotificationInfo info)
	{
		if (info != null)
		{
			String name = GUIResources.getText("label", "{0} Copy");
			NotificationInfo infoCopy = new NotificationInfo(null, uniqueName(MessageFormat.format(name, info.getName())), info.getMethod());

			infoCopy.setSchedule(info.isActive(), info.getSchedule());
			infoCopy.setSNMPTrap(info.getSNMPTrapAddress(), info.getSNMPTrapCommunity());
			infoCopy.setSounds(info.getDown(), info.getUp(), info.getAlarm(), info.getWarning(), info.getCritical(), info.getMajor(), info.getMinor(), info.getOkay(), info.getTrap());
			infoCopy.copyNDSounds(info.getNdFlows(), info.getNdSched());

			// Settings for each method are copied only when the original has that method's message
			// object; each message is rebuilt as a new NotificationMessage so the copy does not
			// share it.
			NotificationMessage message = info.getSMTPMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setSMTP(info.getSMTPAddress(), messageCopy);
			}

			message = info.getSNPPMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setSNPP(info.getSNPPID(), messageCopy);
			}
		
			message = info.getModemMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setModem(info.getModemID(), messageCopy);
			}

			message = info.getWinPopupMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setWinPopup(info.getWinPopupID(), messageCopy);
			}

			message = info.getCommandLineMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setCommandLine(info.getCommandLine(), info.getCommandLineSuccess(), messageCopy);
			}
			
			message = info.getPsCmdLineMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setPsCmdLine(info.getPsCmdLine(), info.getPsCmdLineSuccess(), info.getPsCmdLineInput(),
						info.getPsCmdLineExecution(), info.getPsCmdLineUser(), info.getPsCmdLinePassword(),
						info.getPsCmdLineComputername(), info.getPsCmdLineAuthentication(), messageCopy);
			}

			message = info.getSyslogMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setSyslog(info.getSyslogAddress(), info.getSyslogFacility(), info.getSyslogSeverity(), messageCopy);
			}
			
			message = info.getAutoMateMessage();

			if (message != null)
			{
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setAutoMate(info.getAutoMateSystem(), info.getAutoMateTaskPath(), info.getAutoMateTaskID(),
						info.getAutoMateRunByID().toString(), info.getAutoMateTaskPassword(), info.getAutoMateRetryLimit().toString(),
						info.getAutoMateRetryInterval().toString(), info.getAutoMateConsolidationLimit().toString(),
						info.getAutoMateConsolidationPeriod().toString(), messageCopy);
			}

			if (editNotificationInfo(infoCopy))
			{
				addNotification(infoCopy);
			}
		}
	}
	
	private void checkEnabled()
	{
		// Edit and remove need exactly the one row that single selection allows.
		boolean enabled = notifications.getSelectedRowCount() > 0;

		this.editMenuButton.setEnabled(enabled);
		this.remove.setEnabled(enabled);
	}

	private boolean editNotificationInfo(NotificationInfo info)
	{
		// Unsupported methods return false without showing a dialog, so callers neither add nor
		// send anything.
		if (info.isSupported())
		{
			NotificationInfoDialog dialog = new NotificationInfoDialog(this, info, supportedNotifications, this.connection, this.forLinkNotifiers, null, false);
			WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(this), dialog);
			dialog.setVisible(true);
			// The edit counts as accepted unless the dialog reports it was cancelled.
			return !dialog.isCancelled();
		} else {
			return false;
		}
	}

	private void addNotification(NotificationInfo notification)
	{
		// The row is added before the server answers; AddListener later sets its ID or, on
		// failure, reloads the list. The lock matches the one AddListener and removeNotification
		// take.
		synchronized (notification)
		{
			model.addElement(notification);
			connection.setProperty(
								   PROPERTY,
								   createXML(notification.toXML()),
								   new AddListener(this, notification)
								  );
		}
	}

	private void editNotification(NotificationInfo notification)
	{
		// An edit posts the notifier's full XML under the same property used for adds and
		// removals.
		connection.setProperty(
							   PROPERTY,
							   createXML(notification.toXML()),
							   new EditListener(this, notification)
							  );
	}

	private void removeNotification(NotificationInfo notification)
	{
		// Marks the notifier deleted and drops its row at once; the server is told only when an ID
		// is known, otherwise AddListener sends the removal once the ID arrives.
		synchronized (notification)
		{
			notification.delete();
			model.removeElement(notification);

			if (notification.getID() != null)
			{
				connection.setProperty(
									   PROPERTY,
									   createXML(notification.toXML()),
									   new RemoveListener(this, notification)
									  );
			}
		}
	}
	
	/**
	 * Shows a warning with two buttons and returns true only for the confirming one, whose index
	 * is 0 when CUtils.isMac is true and 1 otherwise. Cancel is the initial choice, and any other
	 * result, such as closing the dialog, returns false.
	 */
	protected static boolean confirm(Window window, String okContinueText, String cancelText, String status, String reason, String title)
	{
		boolean asSheet = true;
		Object[] options;
		int okOption;

		// The confirming button comes first on the Mac and last elsewhere.
		if (CUtils.isMac)
		{
			options = new Object[] { okContinueText, cancelText };
			okOption = JOptionPane.OK_OPTION;
		} else {
			options = new Object[] { cancelText, okContinueText	};
			okOption = JOptionPane.OK_OPTION + 1;
		}

		int choice = OptionDialogFactory.getOptionNow(window, status, reason, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, options, cancelText, CGenericDialog.DOCUMENT_MODAL, asSheet);

		return choice == okOption;
	}
	
	/**
	 * After confirmation asks the server to drop queued modem pages; errors are reported by
	 * AbortListener.
	 */
	private void abortActivePages()
	{
		final Window window = SwingUtilities.windowForComponent(NotificationListPane.this);
		
		if (confirm(
					window,
					GUIResources.getText("button", "Abort Pages"),
					GUIResources.getText("button", "Don't Abort"),
					GUIResources.getText("errors", "Are you sure you want to cancel all queued modem pages?"),
					GUIResources.getText("errors", "All modem pages currently queued but not yet sent will be deleted."),
					GUIResources.getText("errors", "Abort Pending Pages")
					))
		{
			connection.abortActivePages(new AbortListener(window, GUIResources.getText("errors", "Unable to abort active tasks.")));
		}
	}
	
	/**
	 * Same flow for queued tasks; this button is shown only when the server lists the "automate"
	 * method.
	 */
	private void abortActiveTasks()
	{
		final Window window = SwingUtilities.windowForComponent(NotificationListPane.this);
		
		if (confirm(
					window,
					GUIResources.getText("button", "Abort Tasks"),
					GUIResources.getText("button", "Don't Abort"),
					GUIResources.getText("errors", "Are you sure you want to cancel all queued AutoMate tasks?"),
					GUIResources.getText("errors", "All AutoMate tasks currently queued but not yet executing will be canceled."),
					GUIResources.getText("button", "Abort Pending Tasks")
					))
		{
			connection.abortActiveTasks(new AbortListener(window, GUIResources.getText("errors", "Unable to abort active tasks.")));
		}
	}
	
	/**
	 * Sends "true" or "false" for the suspended preference; failures are shown by AbortListener.
	 */
	private void setNotificationsSuspended(boolean b)
	{
		final Window window = SwingUtilities.windowForComponent(NotificationListPane.this);

		connection.setProperty(NOTIFIERS_SUSPENDED_PREF, String.valueOf(b), new AbortListener(window, GUIResources.getText("errors", "Unable to suspend notifications.")));
	}
	
	/**
	 * Matches the method name in any case; a method that matches none of the names, null included,
	 * gets the audible icon.
	 */
	public static Icon getNotificationIcon(String method, boolean isActive)
	{
		Icon icon;
		
		if ("smtpmail".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_SMTPMAIL : ICON_SMTPMAIL_DISABLED;
		} else if ("snmptrap".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_SNMPTRAP : ICON_SNMPTRAP_DISABLED;
		} else if ("snpppager".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_SNPPPAGER : ICON_SNPPPAGER_DISABLED;
		} else if ("smstext".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_SMS : ICON_SMS_DISABLED;
		} else if ("modempager".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_MODEMPAGER : ICON_MODEMPAGER_DISABLED;
		} else if ("winpopup".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_WINPOPUP : ICON_WINPOPUP_DISABLED;
		} else if ("cmdline".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_COMMAND : ICON_COMMAND_DISABLED;
		} else if ("powershell".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_POWERSHELL : ICON_POWERSHELL_DISABLED;
		} else if ("syslog".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_SYSLOG : ICON_SYSLOG_DISABLED;
		} else if ("group".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_GROUP : ICON_GROUP_DISABLED;
		} else if ("automate".equalsIgnoreCase(method))
		{
			icon = isActive ? ICON_AUTOMATE : ICON_AUTOMATE_DISABLED;
		} else {
			icon = isActive ? ICON_AUDIBLE : ICON_AUDIBLE_DISABLED;
		}
		
		return icon;
	}
	
	/**
	 * Holds the pane weakly so the action map and menu do not keep it alive; once the pane is
	 * collected the action does nothing.
	 */
	private static class EditNotifierAction extends AbstractAction
	{
		private final Reference<NotificationListPane> notifiersPaneRef;
		
		EditNotifierAction(NotificationListPane pane)
		{
			super("editNotifier");
			
			notifiersPaneRef = new WeakReference<NotificationListPane>(pane);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			NotificationListPane pane = notifiersPaneRef.get();
			
			if (pane != null)
			{
				pane.editSelectedNotifier();
			}
		}
	}
	
	/**
	 * Copies the selected notifier; copyNotifier ignores a null result when nothing is selected.
	 */
	private static class CopyNotifierAction extends AbstractAction
	{
		private final Reference<NotificationListPane> notifiersPaneRef;
		
		CopyNotifierAction(NotificationListPane pane)
		{
			super("copyNotifier");
			
			notifiersPaneRef = new WeakReference<NotificationListPane>(pane);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			NotificationListPane pane = notifiersPaneRef.get();
			
			if (pane != null)
			{
				pane.copyNotifier(pane.getSelectedNotifier());
			}
		}
	}
}
