/*
 * Shows the server's notifier list in a two-column table, with an active checkbox and an
 * icon-and-name cell, and keeps it in step with the server over an IMConnection. refresh() asks
 * for the list and several server flags, and handleKaliResponse fills the shared DefaultListModel
 * that the table model wraps. Selecting a row builds a detail panel in the lower scroll pane.
 * Adds, copies, checkbox changes and removals update the model first and then send the notifier's
 * toXML() text, wrapped in a notificationlist element, to the server. Per-request listeners report
 * failures and, for add, edit and remove, reset initialized and call refresh() to reload the list
 * from the server.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.NotificationListParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Listens to its own add and abort buttons, to server responses for the list request, and to
 * selection and data changes of the notifier table.
 */
public class NewNotificationListPane extends ServerSettingsPane 
                                  implements ActionListener, KaliEventListener,
                                  			ListSelectionListener, TableModelListener {

	/**
	 * Each notifier method has an active and an inactive icon, and getNotificationIcon picks
	 * between them. All icons are loaded once, when the class initialises.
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

	/**
	 * Server property names. PROPERTY is also the wrapper element in createXML and the key under
	 * which the list parser is installed and removed.
	 */
	private static final String ABORT_SUPPORTED_FLAG = "pageabortsupported";
	private static final String NOTIFIERS_SUSPENDED_PREF = "notifierssuspended";
	private static final String PROPERTY = "notificationlist";
	
	private final LabelPane desc = new LabelPane(2, 16);
	private final JButton addButton;
	private final JButton abortPages = new JButton(GUIResources.getText("button", "Abort Pending Pages"));
	private final JCheckBox suspendNotifiers = new JCheckBox(GUIResources.getText("button", "Suspend all notifications"), false);
	/**
	 * Holds NotificationInfo elements in display order. It is shared with NotificationTableModel,
	 * so any change here reaches the table.
	 */
	private final DefaultListModel model = new DefaultListModel();
	private final JTableList notifications;
	private final JPanel bottomPanel = new JPanel(); //just for building the bottom panel display
	/**
	 * Its viewport shows the NotificationInfoDetailPanel for the selected row; getDetailPanel
	 * reads it back from here.
	 */
	private final JScrollPane bottomPane = new GenericScrollPane(bottomPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	/**
	 * Filled by SupportedNotificationsListener during refresh() and passed to every detail panel
	 * that loadNotification creates.
	 */
	private final List<String> supportedNotifications = new LinkedList<String>();
		
	
	public NewNotificationListPane(IMConnection connection) {
		
		// One fill column; the row constraints space out the heading, description, list (the only
		// row that grows), detail pane and abort button.
		super(new MigLayout("","[grow,fill]","[]unrel[]unrel[grow,push]related[][]"), connection);		
		setBorder(null);   
		
		// The table reads the model through NotificationTableModel, which gives the pane back its
		// editNotification call when a checkbox is toggled.
		notifications = new GenericTableList(new NotificationTableModel(model, this));
		
		JLabel hdg = new JLabel(GUIResources.getText("label", "Notification Options"));
		Font f = hdg.getFont();
		float fontSize = f.getSize2D();
		hdg.setFont(hdg.getFont().deriveFont(
			Font.BOLD, fontSize + 1)); 
		
		desc.setText(GUIResources.getText("label", "A notifier sends an alert when the notifier is triggered by an attached device.\nUncheck a notifier to deactivate it for all devices (e.g., during vacation periods)."));

		// The name column's class is NotificationInfo, so this renderer draws that column with the
		// method icon beside the text.
		notifications.setDefaultRenderer(NotificationInfo.class, new NotificationInfoRenderer());
		notifications.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		notifications.setTableHeader(null);
		notifications.setPreferredScrollableViewportSize(new Dimension(150, 125));
		notifications.setColumnEditAllowed(true);
		
		// Pins the checkbox column to its minimum width plus 6 pixels and stops it from being
		// resized.
		TableColumnModel columnModel = notifications.getColumnModel();
		TableColumn column = columnModel.getColumn(0);
		int width = column.getMinWidth() + 5 + 1;
		column.setWidth(width);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);

		Icon addIcon;
		if (CUtils.isMac) {
			addIcon = null;
		} else {
			addIcon = CUtils.getImageIcon("/com/dalteren/resource/add.png");
		}
		// On Mac the button has text only; on other platforms it also gets the add icon.
		addButton = new JButton("Add New Notifier", addIcon);
		
		JScrollPane topPane = new GenericScrollPane(notifications, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(hdg,"alignx leading");
				
		add(addButton,"alignx trailing, wmax pref, wrap");
		add(desc, "span,wrap");
		desc.setMinimumSize(desc.getPreferredSize());

		add(topPane, "span,wrap,growy");
		add(bottomPane, "span,wrap");
		
		// The abort button stays hidden until AbortSupportListener gets a "true" answer from the
		// server.
		add(abortPages," wmax pref, wrap");
		
		// Model changes resize the name column in tableChanged; selection changes load the detail
		// panel in valueChanged.
		notifications.getModel().addTableModelListener(this);
		notifications.getSelectionModel().addListSelectionListener(this);
		addButton.addActionListener(this);
		abortPages.addActionListener(this);
		abortPages.setDefaultCapable(false);
		
		// Fixes the preferred size at the size computed from the layout just built, so later
		// content changes do not alter it.
		setPreferredSize(getPreferredSize());
		
		// The edit action also runs when the table fires its action, and both actions go into this
		// pane's ActionMap under the names given in their constructors.
		ActionMap actionMap = getActionMap();
		Action action = new EditNotifierAction(this);
		notifications.addActionListener(action);
		CGenericFrame.addAction(action, actionMap);
		CGenericFrame.addAction(new CopyNotifierAction(this), actionMap);
		
		addButton.setToolTipText(GUIResources.getText("tooltip", "Add new notifier"));
		abortPages.setToolTipText(GUIResources.getText("tooltip", "Cancel all pending modem page requests"));
		suspendNotifiers.setToolTipText(GUIResources.getText("tooltip", "Select to suspend notifications"));
		suspendNotifiers.setVisible(false);
		
		checkEnabled();
		
	}
	
	@Override
	public String getName() {
		 return "NewNotifier List";
	}
	
	@Override
	public boolean updateImmediately() {
		return true;
	}

	@Override
	public void refresh() {
		// Runs only while initialized is false. handleKaliResponse sets it, and the per-request
		// listeners clear it on failure to force a reload.
		if (!initialized) {
			// The pane stays disabled with a wait cursor until the list response arrives and
			// handleKaliResponse restores both.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setEnabled(false);
			connection.getProperty(ABORT_SUPPORTED_FLAG, new AbortSupportListener(abortPages));
			connection.getProperty(NOTIFIERS_SUSPENDED_PREF, new NotifiersSuspendedListener(suspendNotifiers));
			connection.getProperty("supportednotifications", new SupportedNotificationsListener(supportedNotifications), true);
			// The model is emptied before the request, so the response refills it from scratch and
			// rows are not duplicated.
			model.clear();
			//request the notifier list; the response is delivered to handleKaliResponse
			connection.setTagParser(PROPERTY, new NotificationListParser());
			connection.getProperty(PROPERTY, this, false);
		}
	}
    	
	@Override
	public void actionPerformed(ActionEvent evt) {
		// If the connection is missing or closed, the user sees an error dialog, and the
		// containing window is then hidden and disposed instead of running the action.
		if (connection == null || !connection.isConnected()) {
			Window win = SwingUtilities.windowForComponent(this);
			String status;
			if (connection != null) {
				status = GUIResources.getText("errors", "The connection to {0} has been closed.");
				status = MessageFormat.format(status, connection);
			} else {
				status = GUIResources.getText("errors", "The connection has been closed.");	
			}
			OptionDialogFactory.showMessageDialog(win, status, 
				null, GUIResources.getText("errors", "Connection Lost"), 
				JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
			win.setVisible(false);
			win.dispose();
			return;
		}
		
		Object source = evt.getSource();
		if (source == addButton) {
			// A new notifier gets the first free name built from "New Notifier" and starts active.
			NotificationInfo info = new NotificationInfo(newName());
			info.setActive(true);
			if (editNotificationInfo(info))
				addNotification(info);
		} else if (source == abortPages) {
			abortActivePages();
		} else if (source == suspendNotifiers) {
			setNotificationsSuspended(suspendNotifiers.isSelected());
		}
		
	}
	
	private void checkEnabled() {
		boolean enabled = (notifications.getSelectedRowCount() > 0);
	}
	
	
	// No editor dialog is shown; the notifier is always accepted
	private boolean editNotificationInfo(NotificationInfo info) {
		return true;
	}
	
	private void addNotification(NotificationInfo notification) {
		// Locks the notifier so AddListener cannot set its ID and check for deletion while it is
		// being added and sent.
		synchronized (notification) {
			model.addElement(notification);
			// The row shows at once. If the server rejects the add, AddListener reloads the whole
			// list, which drops the row again.
			connection.setProperty(PROPERTY, createXML(notification.toXML()),
				new AddListener(this, notification));
		}
	}
	
	private void editNotification(NotificationInfo notification) {
		connection.setProperty(PROPERTY, createXML(notification.toXML()),
			new EditListener(this, notification));
	}
	
	/**
	 * Wraps a fragment in a single PROPERTY element. For example, "<x/>" becomes
	 * "<notificationlist><x/></notificationlist>". The capacity counts the fragment, both tag
	 * names, and 6 for the angle brackets and slash.
	 */
	protected String createXML(String xml) {
		String tag = PROPERTY;
		StringBuilder notificationlist = new StringBuilder(xml.length()+(tag.length()*2)+6);
		//Put all of our tags in
		notificationlist.append('<').append(tag).append('>');
		//Now we put our info in...
		notificationlist.append(xml);
		//Now we close up the tag...
		notificationlist.append('<').append('/').append(tag).append('>');
		return new String(notificationlist);
	}

	private void removeNotification(NotificationInfo notification) {
		// Uses the same lock as AddListener. If the notifier has no ID yet, only the model row
		// goes now. Once the add response sets the ID, AddListener sees deleted() and calls here
		// again to send the removal.
		synchronized (notification) {
			notification.delete();
			model.removeElement(notification);
			if (notification.getID() != null) {
				connection.setProperty(PROPERTY, createXML(notification.toXML()),
					new RemoveListener(this, notification));
			}
		}
	}

	/**
	 * Linear search of the model by exact, case-sensitive name; returns the first match. name must
	 * not be null.
	 */
	public NotificationInfo getNotificationForName(String name)  {
		for (Enumeration<?> notifs = model.elements(); notifs.hasMoreElements(); ) {
			NotificationInfo n = (NotificationInfo)notifs.nextElement();
			if (name.equals(n.getName()))
				return n;
		}
		return null;
	}
	
	/**
	 * Enumerates the live model in table order.
	 */
	public Enumeration<?> getNotifications() {
		return model.elements();
	}
	
	/**
	 * Returns base if no notifier has that name. Otherwise it tries base plus a space and 1, 2,
	 * and so on. For example, if "New Notifier" and "New Notifier 1" exist, it returns "New
	 * Notifier 2".
	 */
	protected String uniqueName(String base) {
		int next = 1;
		String name = base;
		StringBuilder basename = new StringBuilder(name.length() + 5);
		basename.append(name).append(' ');
		int len = basename.length();
		while (getNotificationForName(name) != null) {
			// Cuts the builder back to "base " before each new number is appended, so the digits
			// do not pile up.
			basename.setLength(len);
			name = new String(basename.append(next++));
		}
		return name;
	}
	
	protected String newName() {
		return uniqueName(GUIResources.getText("label", "New Notifier"));
	}

	
	private void abortActivePages() {
		Window win = SwingUtilities.windowForComponent(this);
		Object abort = GUIResources.getText("button", "Abort Pages");
		Object cancel = GUIResources.getText("button", "Don't Abort");
		Object[] options;
		int okOption;
		// Button order differs by platform, and okOption tracks where "Abort Pages" sits, so
		// choice is compared with the right index. "Don't Abort" is the default on both.
		if (CUtils.isMac)
		{
			options = new Object[] { abort, cancel};
			okOption = 0;
		}
		else
		{
			options = new Object[] { cancel, abort};
			okOption = 1;
		}

		int choice = OptionDialogFactory.getOptionNow(win, 
			GUIResources.getText("errors", "Are you sure you want to cancel all queued modem pages?"), 
			GUIResources.getText("errors", "All modem pages currently queued but not yet sent will be deleted."), 
			GUIResources.getText("errors", "Abort Pending Pages"), JOptionPane.DEFAULT_OPTION, 
			JOptionPane.WARNING_MESSAGE, options, cancel, CGenericDialog.DOCUMENT_MODAL, true);
		if (choice == okOption) {
			// The request goes out only on explicit confirmation. AbortListener reports failures
			// against the same window.
			connection.abortActivePages(new AbortListener(win));
		}
	}
	
	private void setNotificationsSuspended(boolean b) {
	}


	// KaliEventListener methods
	@Override
	public void handleKaliResponse(KaliResponse evt) {
		// Set even on failure, so refresh() will not ask again until a listener clears it.
		initialized = true;
		int responseCode = evt.getResponseCode();
		boolean okResponse = responseCode == KaliResponse.OK; 
		if (!okResponse) {
			String title = GUIResources.getText("errors", "Notifier List Error");
			String status = GUIResources.getText("errors", "Unable to get notifier list.");
			Object value = evt.getValue();
			String reason;
			if (value != null) {
				reason = value.toString();
			} else {
				reason = null;
			}
			// UNDEFINED replaces all three texts; SERVER_ERROR changes only the title;
			// UNIMPLEMENTED clears the reason so no dialog appears; any other unlisted code is
			// passed to KaliDebug. A dialog is shown only if a reason remains.
			switch (responseCode) {
			case KaliResponse.UNDEFINED:
				status = GUIResources.getText("errors", "Unable to get the list of notifiers for this InterMapper server.");
				reason = GUIResources.getText("errors", "Notifier list is not implemented in this version of the InterMapper server.");
				title = GUIResources.getText("errors", "Unimplemented Feature");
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
			case KaliResponse.UNIMPLEMENTED:
				reason = null;
				break;
			default:
				KaliDebug.handleError(evt);
			}
			if (reason != null) {
				OptionDialogFactory.showMessageDialogLater(
					SwingUtilities.windowForComponent(this), 
					status, reason, title, JOptionPane.ERROR_MESSAGE, 
					CGenericDialog.DOCUMENT_MODAL, true);
			}
		} else {
			// On OK the value is the parsed list, and each entry is appended in server order to
			// the model cleared in refresh().
			List<?> notificationList = (List<?>)evt.getValue();
			for (Iterator<?> itr = notificationList.iterator();itr.hasNext();) {
				model.addElement(itr.next());
			}
		}
		setCursor(null);
		// The pane is re-enabled only on success; after an error it stays disabled.
		setEnabled(okResponse);
		// Undoes the setTagParser call made in refresh().
		connection.removeTagParser(PROPERTY);
	}
	
	@Override
	public void handleKaliUpdate(KaliUpdate evt) {
	}
	
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		checkEnabled();
		// Skips the events fired while a selection is still changing, so the detail panel is built
		// once per final selection.
		if (e.getValueIsAdjusting())
			return;		

		if (notifications.getSelectedRowCount() > 0) {
			loadNotification();
		}
	}
	
	
	public void loadNotification() {
		// Selection indices are in view order, so the row is converted before reading the model.
		int modelRow = notifications.convertRowIndexToModel(notifications.getSelectedRow());
		NotificationTableModel nm = (NotificationTableModel)notifications.getModel();
		NotificationInfo notif = (NotificationInfo)nm.getValueAt(modelRow);

		int currentRow = currentRowDisplayed();
		// Builds a new panel only when the selected row differs from the one shown. A missing or
		// deleted panel counts as row -1, so it is always replaced.
		if (modelRow != currentRow) {
			//Show a detail panel for the newly selected notifier; initPane() is called
			//here rather than in the panel's constructor.
			NotificationInfoDetailPanel detailPanel = new NotificationInfoDetailPanel(modelRow, notif, supportedNotifications, connection);
			detailPanel.initPane();
			bottomPane.setViewportView(detailPanel);
			bottomPane.setMinimumSize(bottomPane.getPreferredSize());
		}
	}
	
	@Override
	public void tableChanged(TableModelEvent e) {
		//we set the name column's width to the widest entry contained in our table.
		TableColumn column = notifications.getColumnModel().getColumn(1);
		int width = -1;
		for( int i = 0; i < notifications.getRowCount(); i++){
			TableCellRenderer renderer = notifications.getCellRenderer(i, 1);
			Component comp = renderer.getTableCellRendererComponent(
							 notifications, notifications.getValueAt(i,1),
							 false, false, i, 1);
			if(comp != null){
				width = Math.max(comp.getPreferredSize().width, width);
			}
		}
		
		// Now we know the preferred column width of the updated content.
		column.setPreferredWidth(width);
		column.setWidth(width);
		column.setMaxWidth(width);
		column.setMinWidth(width);
		column.setResizable(false);
		
	}
	
	
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Reads back the value the superclass kept, so the table and add button follow the pane's
		// real enabled state.
		b = isEnabled();
		notifications.setEnabled(b);
		addButton.setEnabled(b);
		checkEnabled();
	}
	
	@Override
	public boolean getScrollableTracksViewportHeight() {
		// The pane is stretched to the height of any scroll viewport around it, rather than
		// scrolling itself vertically.
		return true;
	}
	



	//INNER CLASS
	private static class NotificationInfoRenderer extends DefaultTableListRenderer {
		@Override
		protected void setValue(Object value) {
			// A null cell gets no icon; otherwise the icon follows the notifier's method and
			// active state.
			super.setValue(value);
			NotificationInfo notification = (NotificationInfo)value;
			Icon icon;
			if (notification != null) {
				icon = getNotificationIcon(notification.getMethod(), notification.isActive());
			} else {
				icon = null;
			}
			setIcon(icon);
		}
	}
	
	
	/**
	 * Matches the method case-insensitively. Any method not listed, null included, gets the
	 * audible icon. For example, ("SYSLOG", false) returns ICON_SYSLOG_DISABLED.
	 */
	public static Icon getNotificationIcon(String method, boolean isActive) {
		Icon icon;
		if ("smtpmail".equalsIgnoreCase(method)) {
			icon = isActive? ICON_SMTPMAIL:ICON_SMTPMAIL_DISABLED ;
		} else if ("snmptrap".equalsIgnoreCase(method)) {
			icon = isActive? ICON_SNMPTRAP:ICON_SNMPTRAP_DISABLED ;
		} else if ("snpppager".equalsIgnoreCase(method)) {
			icon = isActive? ICON_SNPPPAGER:ICON_SNPPPAGER_DISABLED ;
		} else if ("smstext".equalsIgnoreCase(method)) {
			icon = isActive? ICON_SMS:ICON_SMS_DISABLED ;
		} else if ("modempager".equalsIgnoreCase(method)) {
			icon = isActive? ICON_MODEMPAGER:ICON_MODEMPAGER_DISABLED ;
		} else if ("winpopup".equalsIgnoreCase(method)) {
			icon = isActive? ICON_WINPOPUP:ICON_WINPOPUP_DISABLED ;
		} else if ("cmdline".equalsIgnoreCase(method)) {
			icon = isActive? ICON_COMMAND:ICON_COMMAND_DISABLED ;
		} else if ("syslog".equalsIgnoreCase(method)) {
			icon = isActive? ICON_SYSLOG:ICON_SYSLOG_DISABLED ;
		} else if ("group".equalsIgnoreCase(method)) {
			icon = isActive? ICON_GROUP:ICON_GROUP_DISABLED ;
		} else {
			icon = isActive? ICON_AUDIBLE:ICON_AUDIBLE_DISABLED ;
		}
		return icon;
	}
	
	//INNER CLASS
	/**
	 * Table model with an "Enabled" checkbox column and a name column.
	 */
	private static class NotificationTableModel extends ListTableModel {
		/**
		 * Headings are looked up once when the class initialises, in column order 0 then 1.
		 */
		private static final String [] COLUMNS = {
			GUIResources.getText("column", "Enabled"),
			GUIResources.getText("column", "Name")
		};
		
		private final NewNotificationListPane pane;
		
		public NotificationTableModel(ListModel list, NewNotificationListPane pane) {
			super(list); // pass the model to our super
			this.pane = pane;
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}
				
		
		@Override
		public Class<?> getColumnClass(int index) {
			return (index == 0)? Boolean.class : NotificationInfo.class;
		}
		
		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the checkbox column can be edited; names change elsewhere.
			return (columnIndex == 0);
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The list row holds a NotificationInfo whatever the column. Column 0 maps it to a
			// Boolean for the checkbox; column 1 returns the object for the renderer.
			NotificationInfo notification = (NotificationInfo)super.getValueAt(rowIndex, columnIndex);
			if (columnIndex == 0) {
				return notification.isActive()? Boolean.TRUE : Boolean.FALSE;
			} //end if we are on the checkbox
			return notification;
		}
		
		@Override
		public Object getValueAt(int rowIndex) {
			// Column 1 returns the NotificationInfo itself, so this gives the row's notifier.
			return getValueAt(rowIndex, 1);
		}
		
		@Override
		public void setValueAt(Object value, int row, int column) {
			if (column == 0) { //Columns (0,1)  0 is the Enabled boolean checkboxcolumn
				// An out-of-range row is only logged and nothing changes.
				if ((row < 0) || (row >= getRowCount())) {
					CDebug.out("Attempted to access illegal array index: " + row);
					CDebug.out("Array length is: " + getRowCount());
				} else {
					NotificationInfo notification = (NotificationInfo)getValueAt(row);
					boolean oldValue = notification.isActive();
					boolean b = false;
					// Accepts a Boolean or a case-insensitive "true" string; any other value sets
					// the notifier inactive.
					if (value instanceof Boolean) {
						b = ((Boolean)value).booleanValue();
					} else if (value instanceof String) {
						b = "true".equalsIgnoreCase(value.toString());
					}
					notification.setActive(b);
					// The row is redrawn and the server update is sent only when the active flag
					// really changed.
					if (notification.isActive() != oldValue) {
						fireTableRowUpdated(row);
						pane.editNotification(notification);
					}
				}
			} //end if we are in the first column (checkbox column)
		}
		
	}

	/**
	 * Handles the single reply to an add request. It holds the pane and notifier until then and
	 * drops both afterwards.
	 */
	private static class AddListener implements KaliEventListener {
		private NewNotificationListPane pane;
		private NotificationInfo notification;
		
		AddListener(NewNotificationListPane p, NotificationInfo n) {
			pane = p;
			notification = n;
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK) {
				// Any failure reloads the whole list from the server, which drops the row that was
				// added locally.
				pane.initialized = false; // refresh pane
				pane.refresh();
				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to add {0}.");
				status = MessageFormat.format(status, notification.getName());
				Object value = evt.getValue();
				String reason;
				if (value != null) {
					reason = value.toString();
				} else {
					reason = null;
				}
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					break;
				case KaliResponse.UNDEFINED:
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				
				default:
					KaliDebug.handleError(evt);
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane), 
						status, reason, title, JOptionPane.ERROR_MESSAGE, 
						CGenericDialog.DOCUMENT_MODAL, true);
				}
			} else {
				// On success the new ID is the text before the first comma of the reply, so "17,3"
				// gives "17".
				String ids = evt.getValue().toString();
				int index = ids.indexOf(',', 0);
				synchronized(notification) {
					notification.setID(ids.substring(0, index));
					// If the row was deleted while the add was pending, removeNotification skipped
					// the server removal for lack of an ID; sending it now, under the same lock,
					// completes it.
					if (notification.deleted()) {
						pane.removeNotification(notification);
					}
				}
			}
			pane = null;
			notification = null;
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
	
	/**
	 * Reports a failed edit by name and reloads the list. It keeps only the name, captured at
	 * construction.
	 */
	private static class EditListener implements KaliEventListener {
		private final String name;
		private NewNotificationListPane pane;
		
		EditListener(NewNotificationListPane p, NotificationInfo n) {
			pane = p;
			name = n.getName();
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK) {
				pane.initialized = false; // refresh pane
				pane.refresh();
				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to edit {0}.");
				status = MessageFormat.format(status, name);
				Object value = evt.getValue();
				String reason;
				if (value != null) {
					reason = value.toString();
				} else {
					reason = null;
				}
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					break;
				case KaliResponse.UNDEFINED:
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				
				default:
					KaliDebug.handleError(evt);
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane), 
						status, reason, title, JOptionPane.ERROR_MESSAGE, 
						CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
			pane = null;
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
	
	// LISTENER CLASS
	
	private static class RemoveListener implements KaliEventListener {
		private final String name;
		private NewNotificationListPane pane;
		
		RemoveListener(NewNotificationListPane p, NotificationInfo n) {
			pane = p;
			name = n.getName();
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK) {
				pane.initialized = false; // refresh pane
				pane.refresh();
				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to remove {0}.");
				status = MessageFormat.format(status, name);
				Object value = evt.getValue();
				String reason;
				if (value != null) {
					reason = value.toString();
				} else {
					reason = null;
				}
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					break;
				case KaliResponse.UNDEFINED:
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				
				default:
					KaliDebug.handleError(evt);
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane), 
						status, reason, title, JOptionPane.ERROR_MESSAGE, 
						CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
			pane = null;
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
	
	// LISTENER CLASS
	private static class AbortListener implements KaliEventListener {
		private final Window window;
		AbortListener(Window w) {
			window = w;
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK) {
				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to abort active pages.");
				Object value = evt.getValue();
				String reason;
				if (value != null) {
					reason = value.toString();
				} else {
					reason = null;
				}
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					break;
				case KaliResponse.UNIMPLEMENTED:
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				
				default:
					KaliDebug.handleError(evt);
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(window, 
						status, reason, title, JOptionPane.ERROR_MESSAGE, 
						CGenericDialog.DOCUMENT_MODAL, true);
				}
			}
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	
	// KaliEventListener implementation
	private static class AbortSupportListener implements KaliEventListener {
		// The component to show or hide
		private final Component comp;
		
		// Constructor
		AbortSupportListener(Component c) {
			comp = c;
		}
		
		/**
		 * @see KaliEventListener#handleKaliResponse
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt) {	
			// Visible only when the request succeeds and the value is "true", ignoring case; any
			// error hides the component.
			comp.setVisible(evt.getResponseCode() == KaliResponse.OK &&
				"true".equalsIgnoreCase((String)evt.getValue()));
		}
		
		/**
		 * @see KaliEventListener#handleKaliUpdate
		 */
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
	
	// KaliEventListener implementation
	private static class NotifiersSuspendedListener implements KaliEventListener {
		// The checkbox to update
		private final JCheckBox checkbox;
		
		// Constructor
		NotifiersSuspendedListener(JCheckBox c) {
			checkbox = c;
		}
		
		/**
		 * @see KaliEventListener#handleKaliResponse
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt) {	
			// An error hides the checkbox and clears it; on success it shows and is ticked only
			// for a "true" value.
			boolean supported = (evt.getResponseCode() == KaliResponse.OK);
			checkbox.setVisible(supported);
			if (supported) {
				checkbox.setSelected("true".equalsIgnoreCase((String)evt.getValue()));
			} else {
				checkbox.setSelected(false);				
			}
		}
		
		/**
		 * @see KaliEventListener#handleKaliUpdate
		 */
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}
	
	// KaliEventListener implementation
	private static class SupportedNotificationsListener implements KaliEventListener {
		// The list of notifier methods supported by this server
		private final List<String> notifications;
		
		// Constructor
		public SupportedNotificationsListener(List<String> list) {
			notifications = list;
			// Empties the shared list when the listener is built, in refresh() before the request,
			// so a reload does not keep old entries.
			notifications.clear();
		}
		
		/**
		 * Handles a Kali response.
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			if (responseCode == KaliResponse.OK) {
				// Each entry is the text up to a comma, so "smtpmail,syslog," adds "smtpmail" and
				// "syslog". Text after the last comma is not added, and a comma at index 0 ends
				// the loop at once.
				String supported = evt.getValue().toString();
				int index = 0;
				int comma = supported.indexOf(',', index);
				while (comma > 0) {
					// comma++ moves past the separator, so the next search starts at the following
					// entry.
					notifications.add(supported.substring(index, comma++));
					index = comma;
					comma = supported.indexOf(',', index);
				}
			}
		}

		/**
		 * Handles a Kali update.
		 */
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	//
// Actions
//

private static class EditNotifierAction extends AbstractAction {
	// A reference to a NewNotificationListPane
	private final Reference<NewNotificationListPane> notifiersPaneRef;
	
	// Constructor
	EditNotifierAction(NewNotificationListPane pane) {
		super("editNotifier");
		// Held weakly, so the action in the table and ActionMap does not keep the pane alive; once
		// it is collected the action does nothing.
		notifiersPaneRef = new WeakReference<NewNotificationListPane>(pane);
	}
	
	/**
	 * Edits the selected notifier.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		NewNotificationListPane pane = notifiersPaneRef.get();
		if (pane != null)
			pane.editSelectedNotifier();
	}
}

private static class CopyNotifierAction extends AbstractAction {
	// A reference to a NewNotificationListPane
	private final Reference<NewNotificationListPane> notifiersPaneRef;
	
	// Constructor
	CopyNotifierAction(NewNotificationListPane pane) {
		super("copyNotifier");
		// Same weak holding as the edit action; a collected pane or no selection means nothing is
		// copied.
		notifiersPaneRef = new WeakReference<NewNotificationListPane>(pane);
	}
	
	/**
	 * Copies the selected notifier.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		NewNotificationListPane pane = notifiersPaneRef.get();
		if (pane != null)
			pane.copyNotifier(pane.getSelectedNotifier());
	}
}


	/*
	 * Gets the currently selected notifier, or null if none is selected
	 */
	protected NotificationInfo getSelectedNotifier() {
		NotificationInfo info = null;
		// Uses the selected row index straight against the list model.
		int row = notifications.getSelectedRow();
		if (row >= 0) {
			info = (NotificationInfo)model.elementAt(row);
		}
		return info;
	}

	/*
	 * Edits the currently selected notifier
	 */
	protected void editSelectedNotifier() {
		int row = notifications.getSelectedRow();
		if (row >= 0) {
			NotificationInfo info = (NotificationInfo)model.elementAt(row);
			if (editNotificationInfo(info)) {
				// Setting the element again makes the model fire a change, so the table repaints
				// and tableChanged resizes the name column before the edit is sent.
				model.setElementAt(info, row);
				editNotification(info);
			}
		}
	}
	/*
	 * Copies the specified notifier
	 */
	protected void copyNotifier(NotificationInfo info) {
		if (info != null) {
			String name = GUIResources.getText("label", "{0} Copy");
			// The copy has no ID, so the server treats it as new. Its name is the localized "{0}
			// Copy" pattern filled with the original name and made unique; for example, "Pager"
			// becomes "Pager Copy".
			NotificationInfo infoCopy = new NotificationInfo(null, uniqueName(MessageFormat.format(name, info.getName())), info.getMethod());
			// Copies the active flag and schedule, the trap target and all nine sounds before the
			// method-specific messages.
			infoCopy.setSchedule(info.isActive(), info.getSchedule());
			infoCopy.setSNMPTrap(info.getSNMPTrapAddress(), info.getSNMPTrapCommunity());
			infoCopy.setSounds(info.getDown(), info.getUp(), info.getAlarm(), info.getWarning(), 
				info.getCritical(), info.getMajor(), info.getMinor(), info.getOkay(),
				info.getTrap());
			// Each message present on the original is rebuilt from its subject and text; messages
			// that are null are not set on the copy.
			NotificationMessage message = info.getSMTPMessage();
			if (message != null) {
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setSMTP(info.getSMTPAddress(), messageCopy);
			}
			message = info.getSNPPMessage();
			if (message != null) {
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setSNPP(info.getSNPPID(), messageCopy);
			}
			message = info.getModemMessage();
			if (message != null) {
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setModem(info.getModemID(), messageCopy);
			}
			message = info.getWinPopupMessage();
			if (message != null) {
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setWinPopup(info.getWinPopupID(), messageCopy);
			}
			message = info.getCommandLineMessage();
			if (message != null) {
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setCommandLine(info.getCommandLine(), info.getCommandLineSuccess(), messageCopy);
			}
			message = info.getSyslogMessage();
			if (message != null) {
				NotificationMessage messageCopy = new NotificationMessage(message.getSubject(), message.getMessage());
				infoCopy.setSyslog(info.getSyslogAddress(), info.getSyslogFacility(), info.getSyslogSeverity(), messageCopy);
			}
			// The copy goes through the same path as the add button, so the add is sent to the
			// server at once.
			if (editNotificationInfo(infoCopy)) {
				addNotification(infoCopy);
			}
		}
	}
	
	/*
	 * Gets the detail panel currently visible, or null if there is none
	 */
	protected NotificationInfoDetailPanel getDetailPanel() {
		NotificationInfoDetailPanel detailPanel = null;
		// Returns null while the viewport shows nothing or a view of another type.
		Component view = bottomPane.getViewport().getView();
		if (view instanceof NotificationInfoDetailPanel)
			detailPanel = (NotificationInfoDetailPanel)view;
		return detailPanel;
	}

	/*
	 * Gets the model row shown in the detail panel, or -1 if none
	 */
	protected int currentRowDisplayed() {
		NotificationInfoDetailPanel detailPanel = getDetailPanel();
		// A deleted panel counts as showing no row, so loadNotification replaces it even when the
		// same row is selected again.
		return ((detailPanel != null) && !detailPanel.isDeleted())? detailPanel.getModelRow() : -1;
	}	
	
	
}
