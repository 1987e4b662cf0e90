/*
 * Builds the Swing editor for a single notifier: a name row whose icon follows the chosen delivery
 * method, plus one nested pane per method (e-mail, sound, SNMP trap, syslog, dial-up pager, SMS,
 * network pager, WinPopup, command line, group). Each nested pane reads its starting values from a
 * NotificationInfo in its constructor. The user edits fields and messages locally, and
 * commitChanges writes them back through the ChangeCommiter interface. Panes that need server data
 * (SMTP prefs, the sound list, modem and SMS settings) ask IMConnection for a property. They stay
 * disabled with a wait cursor until handleKaliResponse fills them in or reports the error.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.CommunityField;
import com.dalteren.gui.swing.EnablePane;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.EditLabelDialog;
import com.dalteren.intermapper.EditLabelPane;
import com.dalteren.intermapper.FileNameDocument;
import com.dalteren.intermapper.LogFile;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.notify.Notification;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.xml.ModemPageParser;
import com.dalteren.intermapper.xml.SMSParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel that edits one NotificationInfo, tied to a row of a table model through modelRow.
 * Construction only stores references; initPane must be called before the panel is shown or
 * receives item events, because it creates nameLabel and the layout. Item events from the method
 * chooser change the method string and the icon on the name label.
 */
public class NotificationInfoDetailPanel extends JPanel implements ActionListener, ItemListener {

	/**
	 * Twenty columns wide; initPane replaces its document with a FileNameDocument before setting
	 * the text.
	 */
	private final JTextField nameField = new GenericTextField(20);
	
	private final JButton OK = new JButton(GUIResources.getText("button", "OK")); //NON-NLS: default keys//$NON-NLS-1$
	private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel")); //NON-NLS: default keys//$NON-NLS-1$
	
	private final JButton test = new JButton(GUIResources.getText("button", "Test Notifier")); //NON-NLS: default keys//$NON-NLS-1$
	private final JButton showResp = new JButton(GUIResources.getText("button", "Notifier Responsibilities...")); //NON-NLS: default keys//$NON-NLS-1$

	
	/**
	 * The notifier being edited. initPane reads its method, name, active flag and sound names, and
	 * itemStateChanged reads its active flag again when the method changes.
	 */
	private final NotificationInfo notification;

	private final IMConnection connection;

	/**
	 * Built by initPane from the notification's sound names, so a sound can be previewed through
	 * playSound without first committing anything to the notification.
	 */
	private SoundSet soundset;
	

	/**
	 * Captured in the constructor before any editing, so it keeps the name the notifier had when
	 * the panel opened.
	 */
	private final String originalName;
	/**
	 * Null until initPane runs; itemStateChanged dereferences it, so a selection event that
	 * arrives before initPane would fail.
	 */
	private JLabel nameLabel;
	
	/**
	 * Holds the panes that must write their fields back into a NotificationInfo through
	 * commitChanges.
	 */
	private final List<ChangeCommiter> changers = new LinkedList<ChangeCommiter>();

	/**
	 * Internal method identifier such as "smtpmail" or "syslog". Starts as the notification's
	 * method and is replaced by getMethodForKey on each selection; an unmatched key makes it null.
	 */
	private String method;
	
	/**
	 * Starts as true, so isCancelled reports a cancel unless something later sets it to false.
	 */
	private boolean cancelled = true;
	private boolean isDeleted;
	private int modelRow;

	/**
	 * Only records the inputs and the starting name; no components are created or laid out until
	 * initPane.
	 */
	public NotificationInfoDetailPanel(int rowNum, NotificationInfo n,
			List<String> supported, IMConnection conn) {
		originalName = n.getName();
		modelRow = rowNum;
		notification = n;
		connection = conn;		
		isDeleted = false;
	}

	/**
	 * Order matters here: method must be read before the icon lookup, and the label must exist
	 * before the field is labelled with it. The SoundSet is filled first so later previews see the
	 * stored sounds.
	 */
	public void initPane() {
		method = notification.getMethod();

		// Both identifiers are "test"; the set is used only to build preview notifications, with
		// the connection's MediaManager supplying the audio.
		soundset = new SoundSet("test", "test", connection.getMediaManager());
		soundset.setUpSound(notification.getUp());
		soundset.setDownSound(notification.getDown());
		soundset.setCriticalSound(notification.getCritical());
		soundset.setAlarmSound(notification.getAlarm());
		soundset.setWarningSound(notification.getWarning());
		soundset.setOKSound(notification.getOkay());
		soundset.setTrapSound(notification.getTrap());
		soundset.setCriticalSound(notification.getCritical());
		soundset.setMajorSound(notification.getMajor());
		soundset.setMinorSound(notification.getMinor());

		// The icon depends on both the method and whether the notifier is active, so an inactive
		// notifier gets a different icon for the same method.
		Icon icon = NotificationListPane.getNotificationIcon(method,
				notification.isActive());
		nameLabel = new JLabel(GUIResources.getText("label", "Name:"), icon, SwingConstants.LEADING); //$NON-NLS-1$
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		nameLabel.setLabelFor(nameField);
		// Installing the document before setText means the starting name also passes through the
		// FileNameDocument, which is given the connection and the bound 63.
		nameField.setDocument(new FileNameDocument(connection, 63));
		nameField.setText(originalName);
		
		// A single MigLayout column with panel insets; "fill" lets rows use the full width.
		MigLayout layout = new MigLayout("insets panel, fill", "[]", "");
		setLayout(layout);
		setBorder(null);
		// Window.background is looked up once for the class, and the name row below reuses it so
		// both panels share one background.
		setBackground(winColor);
		
		JPanel namePane = new JPanel(new MigLayout("insets 0", "", ""));
		namePane.setBackground(winColor);
		namePane.add(nameLabel);
		// "wmin pref" keeps the field from shrinking below its preferred width; "gap unrel" puts
		// an unrelated-size gap between the icon label and the field.
		namePane.add(nameField, "wmin pref,gap unrel");
		// "wrap" ends the row so later components start on a new line, and "span" lets the name
		// row cover every column.
		add(namePane, "wrap,span,wmin pref");
	}

	public void actionPerformed(ActionEvent evt) {
	}

	/**
	 * Localized display labels for the delivery methods, resolved once at class load.
	 * getMethodForKey compares selected items against these same strings, so the chooser must show
	 * these exact texts for the lookup to succeed.
	 */
	static private final String SMTPMAIL_KEY = GUIResources.getText("label", "Electronic Mail (SMTP)"); //$NON-NLS-1$ //NON-NLS
	static private final String AUDIBLE_KEY = GUIResources.getText("label", "Alert by Sound"); //$NON-NLS-1$
	static private final String SNMPTRAP_KEY = GUIResources.getText("label", "SNMP Trap"); //$NON-NLS-1$ //NON-NLS			
	static private final String SNPPPAGER_KEY = GUIResources.getText("label", "Alpha-numeric Pager (Network)"); //$NON-NLS-1$ //NON-NLS		
	static private final String MODEMPAGER_KEY = GUIResources.getText("label", "Alpha-numeric Pager (Dialup)"); //$NON-NLS-1$ //NON-NLS		
	static private final String SMS_KEY = GUIResources.getText("label", "SMS"); //$NON-NLS-1$ // NON-NLS
	static private final String WINPOPUP_KEY = GUIResources.getText("label", "WinPopup"); //$NON-NLS-1$ //NON-NLS	
	static private final String CMDLINE_KEY = GUIResources.getText("label", "Command Line"); //$NON-NLS-1$ //NON-NLS	
	static private final String SYSLOG_KEY = GUIResources.getText("label", "Syslog"); //$NON-NLS-1$ //NON-NLS	
	static private final String GROUP_KEY = GUIResources.getText("label", "Group"); //$NON-NLS-1$ //NON-NLS	

	/**
	 * Four-pixel empty margin, shared by every method pane as its outer border.
	 */
	static private final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	
	/**
	 * Read once from the current look and feel; later changes to the look and feel are not picked
	 * up.
	 */
	static private final Color winColor = UIManager.getColor("Window.background");
	
	/**
	 * Only SELECTED events act; the DESELECTED event that comes with a switch is ignored, so each
	 * change updates the icon once. The item's toString must equal one of the *_KEY texts,
	 * otherwise method becomes null.
	 */
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			String selectedKey = evt.getItem().toString();
			method = getMethodForKey(selectedKey);
			nameLabel.setIcon(NewNotificationListPane.getNotificationIcon(method, notification.isActive()));
		}
	}

	/**
	 * Reflects the cancelled field, which starts as true.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Row index passed to the constructor, letting the caller find the model row this panel edits.
	 */
	public int getModelRow() {
		return modelRow;
	}

	/**
	 * Starts false in the constructor; nothing shown here changes it.
	 */
	public boolean isDeleted() {
		return isDeleted;
	}
		
	/**
	 * Preview helper shared by the sound choices. When the global sound setting is off it beeps
	 * and asks whether to turn sound back on. It then builds a Notification for the given sound
	 * type from the SoundSet and queues it on the connection's NotificationManager.
	 */
	static private void playSound(Component c, IMConnection connection, SoundSet soundset, int soundType) {
		if (MediaManager.getSound() == false) {
			Toolkit.getDefaultToolkit().beep();
			Object cancel = GUIResources.getText("button", "Cancel"); //$NON-NLS-1$
			Object enable = GUIResources.getText("button", "Enable Sound"); //$NON-NLS-1$
			// Enable Sound is listed first and Cancel second, and Cancel is passed as the default
			// choice.
			Object[] options = { enable, cancel };
			int okOption = JOptionPane.OK_OPTION;
			String status = GUIResources.getText("errors", "{0}''s sounds are currently disabled in the preferences."); //$NON-NLS-1$
			int action = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(c), 
				GUIResources.getText("errors", "Would you like to turn the sound back on?"), //$NON-NLS-1$ 
				MessageFormat.format(status, new Object[] { AppInfo.getAppName() }),
				GUIResources.getText("title", "Enable Sound"), 
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				options, cancel, CGenericDialog.DOCUMENT_MODAL,
				true);
			// The answer is compared with JOptionPane.OK_OPTION; only that result calls
			// ToggleSoundAction.setSound(true).
			if (action == okOption)
				ToggleSoundAction.setSound(true);
		}

		// Reached whether or not sound was re-enabled above. A null result from getNotification
		// (for example, no sound set for that type) queues nothing.
		Notification notification = soundset.getNotification(soundType, 0L, 0L, 1L);
		if (notification != null)
			connection.getNotificationManager().addNotification(notification);

	}

	/**
	 * Maps a localized display label back to the internal method string by case-insensitive
	 * comparison with each *_KEY in turn; the first match wins. Example: the SMS label maps to
	 * "smstext" and the Syslog label to "syslog". Text matching no key returns null.
	 */
	static private String getMethodForKey(String key) {
		String method = null;
		if (key.equalsIgnoreCase(SMTPMAIL_KEY))
			method = "smtpmail"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(AUDIBLE_KEY))
			method = "audible"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(SNMPTRAP_KEY))
			method = "snmptrap"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(SNPPPAGER_KEY))
			method = "snpppager"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(MODEMPAGER_KEY))
			method = "modempager"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(SMS_KEY))
			method = "smstext"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(WINPOPUP_KEY))
			method = "winpopup"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(CMDLINE_KEY))
			method = "cmdline"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(SYSLOG_KEY))
			method = "syslog"; //$NON-NLS-1$
		else if (key.equalsIgnoreCase(GROUP_KEY))
			method = "group"; //$NON-NLS-1$
		return method;
	}


	

	/**
	 * Listener for the reply to a notifier test request. It holds the window to put dialogs over
	 * and the notifier's name taken at construction, so a rename made later does not change the
	 * messages.
	 */
	static private class TestNotificationListener implements KaliEventListener {

		private final Window win;
		private final String notification;

		public TestNotificationListener(Window win, NotificationInfo notification) {
			this.win = win;
			this.notification = notification.getName();
		}

		/**
		 * A plain OK shows nothing. The else-if chain below belongs to the responseCode >= 400
		 * test, not to !okResponse. Codes of 400 and up show an error dialog. A lower OK_MESSAGE
		 * shows the server's text as an information dialog, and any other non-OK code goes to
		 * KaliDebug.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			boolean okResponse = responseCode == KaliResponse.OK;
			if (!okResponse) 
				if (responseCode >= 400) {
					String msg;
					// UNIMPLEMENTED gets a fixed explanation; every other error code shows the
					// response value, which is cast to String.
					if (responseCode == KaliResponse.UNIMPLEMENTED)
						msg = GUIResources.getText("errors", "Notifier testing is not implemented in this version of the InterMapper server.");
					else
						msg = (String) evt.getValue();
	
					// Doubled quotes in MessageFormat produce a single quote, so the name appears
					// wrapped in single quotes.
					String status = GUIResources.getText("errors", "Unable to test ''{0}''."); //$NON-NLS-1$
					OptionDialogFactory.showMessageDialogLater(win, MessageFormat.format(status, new Object[] { notification } ),
							msg, GUIResources.getText("errors", "Notification Test Error"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL,
							true);
				} else if (responseCode == KaliResponse.OK_MESSAGE) {
					String status = GUIResources.getText("errors", "''{0}'' tested.");
					OptionDialogFactory.showMessageDialogLater(win, MessageFormat.format(status, new Object[] { notification } ),
							(String) evt.getValue(), GUIResources.getText("errors", "Notification Test Result"), //$NON-NLS-1$
							JOptionPane.INFORMATION_MESSAGE, CGenericDialog.DOCUMENT_MODAL,
							true);
				} else
					KaliDebug.handleError(evt);		
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}


	/**
	 * E-mail settings pane: a wrapped address area, an Edit Message button, and an instruction
	 * label. The label starts as a warning and is replaced with sender and server details once the
	 * server's SMTP prefs arrive in handleKaliResponse.
	 */
	static private class EMailPane extends JPanel implements
			ActionListener, ChangeCommiter, KaliEventListener {

		/**
		 * Shown until handleKaliResponse finds a sender and at least one server; if the prefs
		 * never arrive or are incomplete, it stays.
		 */
		static private final String NO_SMTP_SERVER_WARNING = GUIResources.getText("errors", "The outgoing SMTP server and sender must be set in the E-Mail pane of the Server Settings before e-mail can be sent."); //$NON-NLS-1$

		private final LabelPane instructions = new LabelPane(NO_SMTP_SERVER_WARNING);		
		private final JTextArea addressField = new GenericTextArea(3, 30);
		private final JButton edit = new JButton(
				GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$

		private final IMConnection connection;

		/**
		 * Pane-local message edited by the Edit Message button. It stays null until the
		 * notification has one or the user edits, and reaches the notification only through
		 * commitChanges.
		 */
		private NotificationMessage message;

		EMailPane(NotificationInfo notification, IMConnection connection) {
			super(new BorderLayout(0, 4));
			this.connection = connection;
			
			// On that platform the instruction label is made non-opaque, so the pane's background
			// shows through it.
			if (CUtils.isMac_10_5)
				instructions.setOpaque(false);
			
			// Works on a new NotificationMessage built from the stored one, so editing here
			// changes this pane's object rather than the one returned by getSMTPMessage.
			NotificationMessage msg = notification.getSMTPMessage();
			if (msg != null) {
				message = new NotificationMessage(msg);
			}

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			// Header stacks the instructions, an 8-pixel strut and a label row; horizontal glue in
			// the row pushes the label to the leading edge.
			Container header = new Box(BoxLayout.PAGE_AXIS);
			
			header.add(instructions);
			header.add(Box.createVerticalStrut(8));
			
			JLabel label = new JLabel(
					GUIResources.getText("label", "Addresses:")); //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.LEADING);
			label.setLabelFor(addressField);
			Container row = new Box(BoxLayout.LINE_AXIS);
			row.add(label);
			row.add(Box.createHorizontalGlue());
			header.add(row);
			
			add(header, BorderLayout.PAGE_START);

			// The 255-character bound is installed before setText, so the starting addresses also
			// go through the bounded document.
			addressField.setDocument(new BoundedPlainDocument(255));
			addressField.setText(notification.getSMTPAddress());
			// Word wrapping together with HORIZONTAL_SCROLLBAR_NEVER keeps long address lists
			// inside the pane's width, scrolling vertically only.
			addressField.setLineWrap(true);
			addressField.setWrapStyleWord(true);
			add(new GenericScrollPane(addressField,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);

			Container controlPane = new Box(BoxLayout.LINE_AXIS);
			controlPane.add(Box.createHorizontalGlue());
			controlPane.add(edit);
			add(controlPane, BorderLayout.PAGE_END);
			edit.addActionListener(this);

			// Asynchronous request for every pref whose key starts with "pref.email.smtp."; the
			// reply comes back through handleKaliResponse on this pane.
			connection.getProperty("pref.email.smtp.*", this, false); //$NON-NLS-1$
			
			addressField.setToolTipText( GUIResources.getText("tooltip", "Enter email addresses"));
			edit.setToolTipText( GUIResources.getText("tooltip", "Edit email message"));
		}

		/**
		 * The first edit on a notifier with no stored message starts from the default e-mail
		 * message, so message is never null after this method runs.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (message == null) {
				message = NotificationInfo.createDefaultEmailMessage();
			}
			// getInstance may return null, in which case the click does nothing and message keeps
			// its current text.
			EditLabelDialog editor = EditLabelDialog
					.getInstance(SwingUtilities
							.windowForComponent(EMailPane.this));
			if (editor != null) {
				// Only the e-mail pane shows the subject field; the other panes hide label
				// visibility instead.
				editor.setShowSubject(true);
				String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE, message
						.getSubject(), message.getMessage(), connection);
				// The subject is read from the dialog after editLabel returns. A null message or
				// subject leaves that part unchanged, which keeps the old text when the dialog
				// returns nothing.
				String subject = editor.getSubject();
				if (msg != null)
					message.setMessage(msg);
				if (subject != null)
					message.setSubject(subject);
			}
		}

		/**
		 * Writes the raw address text and the pane-local message, which can still be null if the
		 * notifier had none and the user never edited it.
		 */
		public void commitChanges(NotificationInfo notification) {
			notification.setSMTP(addressField.getText(), message);
		}

		/**
		 * Only an OK reply whose value is a non-empty Map changes anything. Server values are
		 * trimmed, and each server loses any user part before the last '@' and any port after the
		 * last ':' that is not inside brackets.
		 */
		public void handleKaliResponse(KaliResponse e) {
			if (e.getResponseCode() == KaliResponse.OK) {
				Object value = e.getValue();
				if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<Object, Object> prefs = (Map<Object,Object>) value;
					if (!prefs.isEmpty()) {
						String server1 = null;
						String server2 = null;
						String sender = null;
						
						final String SERVER1 = "pref.email.smtp.server1";
						final String SERVER2 = "pref.email.smtp.server2";
						final String SENDER = "pref.email.smtp.sender";
						
						// Example: "u@host:25" is trimmed, the part after the last '@' gives
						// "host:25", and the port step below leaves "host".
						value = prefs.get(SERVER1); //$NON-NLS-1$
						String strValue = (value == null) ? "" : value.toString()
								.trim();
						if (strValue.length() > 0) {
							// remove the possible user name
							int index = strValue.lastIndexOf('@');
							String host;
							if (index >= 0)
								host = strValue
										.substring(index + 1);
							else
								host = strValue;
							// The colon is taken as a port separator only when it comes after the
							// last ']'. So "[::1]:25" becomes "[::1]", while a bare "[::1]" is
							// left whole because its last ':' is before ']'.
							index = host.lastIndexOf(':');
							if (index >= 0 && index > host.lastIndexOf(']'))
								host = host.substring(0, index);
							// A value that strips down to nothing, such as "u@", leaves server1
							// null, as if it were unset.
							if (host.trim().length() > 0)
								server1 = host;
						}

						// Same parsing as the first server, applied to the second server pref.
						value = prefs.get(SERVER2); //$NON-NLS-1$
						strValue = (value == null) ? "" : value.toString()
								.trim();
						if (strValue.length() > 0) {
							// remove the possible user name
							int index = strValue.lastIndexOf('@');
							String host;
							if (index >= 0)
								host = strValue
										.substring(index + 1);
							else
								host = strValue;
							index = host.lastIndexOf(':');
							if (index >= 0 && index > host.lastIndexOf(']'))
								host = host.substring(0, index);
							if (host.trim().length() > 0)
								server2 = host;
						}

						// The sender is only trimmed, not parsed, so an address with a user part
						// is kept whole.
						value = prefs.get(SENDER); //$NON-NLS-1$
						strValue = (value == null) ? "" : value.toString()
								.trim();
						if (strValue.length() > 0)
							sender = strValue;

						// Both a sender and at least one server are required; otherwise the
						// warning text is left in place.
						if ((server1 != null || server2 != null)
								&& sender != null) {
							String text;
							// With one server known, the one-server text is used. If only server2
							// is set, it is copied into server1 so that {1} shows it: server1 null
							// and server2 "relay" gives "via relay".
							if (server1 != null &&  server2 != null) {
								text = GUIResources.getText("label", "The notification will be sent from {0} via {1} or {2}."); //NON-NLS
							} else {
								text = GUIResources.getText("label", "The notification will be sent from {0} via {1}.");
								if (server1 == null)
									server1 = server2;
								
							}
							// The third argument is passed even to the one-server text, where
							// MessageFormat ignores the unused {2}.
							instructions.setText(MessageFormat.format(text, new Object[] {
									sender, server1, server2 }));

							// The new text can wrap to a different height, so the layout is
							// redone.
							revalidate();
						}
					}
				}
			}
		}

		public void handleKaliUpdate(KaliUpdate e) {
		}
	}

	/**
	 * WinPopup settings pane: a user or server name field and an Edit Message button, stacked
	 * vertically.
	 */
	static private class WinPopupPane extends JPanel implements
			ChangeCommiter, ActionListener {

		private final JTextField addressField = new GenericTextField();
		private final JButton edit = new JButton(
				GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$

		private NotificationMessage message;
		private final IMConnection connection;

		WinPopupPane(NotificationInfo notification, IMConnection connection) {
			// BoxLayout needs the panel itself as its target, so the layout is installed after
			// construction with a null layout.
			super(null);

			this.connection = connection;

			// Same copy pattern as the e-mail pane: edits change a pane-local message until
			// commitChanges.
			NotificationMessage msg = notification.getWinPopupMessage();
			if (msg != null) {
				message = new NotificationMessage(msg);
			}

			setOpaque(false);
			setBorder(DEFAULT_BORDER);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			JLabel label = new JLabel(
					GUIResources.getText("label", "User Name or Server:"));
			label.setLabelFor(addressField);

			Container pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(label);
			pane.add(Box.createHorizontalGlue());
			add(pane);
			add(Box.createVerticalStrut(4));

			pane = new Box(BoxLayout.LINE_AXIS);
			addressField.setDocument(new BoundedPlainDocument(255));
			addressField.setText(notification.getWinPopupID());
			// A 16-pixel rigid area indents the address field under its label.
			pane.add(Box.createRigidArea(new Dimension(16, 0)));
			pane.add(addressField);
			add(pane);
			add(Box.createVerticalStrut(8));

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(edit);
			add(pane);

			// Vertical glue takes any extra height, so the rows stay packed at the top of the
			// pane.
			add(Box.createVerticalGlue());

			edit.addActionListener(this);
			
			addressField.setToolTipText( GUIResources.getText("tooltip", "Enter user name or server name"));
			edit.setToolTipText( GUIResources.getText("tooltip", "Edit WinPopup message"));
		}

		/**
		 * WinPopup has no message of its own type, so the first edit starts from the default page
		 * message.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (message == null) {
				message = NotificationInfo.createDefaultPageMessage();
			}
			EditLabelDialog editor = EditLabelDialog
					.getInstance(SwingUtilities
							.windowForComponent(WinPopupPane.this));
			if (editor != null) {
				// The dialog is opened without the label-visibility control; only the message body
				// is edited.
				editor.setShowLabelVisibility(false);
				String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE, message.getMessage(),
						connection);
				if (msg != null) {
					message.setMessage(msg);
				}
			}

		}

		/**
		 * Stores the field text unchanged, empty or not, with the pane-local message.
		 */
		public void commitChanges(NotificationInfo notification) {
			notification.setWinPopup(addressField.getText(), message);
		}
	}

	/**
	 * SNMP trap pane with two label and field rows in a ColumnLayout. Components are added label
	 * first, then field, for each row.
	 */
	static private class SNMPTrapPane extends JPanel implements ChangeCommiter {

		private final JTextField addressField = new GenericTextField();
		/**
		 * Community strings use the CommunityField component with 16 columns.
		 */
		private final JTextField communityField = new CommunityField(16);

		SNMPTrapPane(NotificationInfo notification) {
			super(null);

			setOpaque(false);
			setBorder(DEFAULT_BORDER);
			setLayout(new ColumnLayout(this, 4, 4));

			JLabel label = new JLabel(
					GUIResources.getText("label", "Send traps to:")); //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(addressField);
			add(label);
			addressField.setText(notification.getSNMPTrapAddress());
			add(addressField);
					
			label = new JLabel(
					GUIResources.getText("label", "Community:")); //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(communityField);
			add(label);

			communityField.setText(notification.getSNMPTrapCommunity());

			add(communityField);
			
			addressField.setToolTipText( GUIResources.getText("tooltip", "Enter IP address or DNS name"));
			communityField.setToolTipText( GUIResources.getText("tooltip", "Enter SNMP community string"));

		}

		/**
		 * Both values are written as typed, with no trimming or checks at this level.
		 */
		public void commitChanges(NotificationInfo notification) {
			notification.setSNMPTrap(addressField.getText(),
					communityField.getText());
		}
	}

	/**
	 * Syslog pane: destination address, facility and severity choices, and an Edit Message button
	 * below the form.
	 */
	static public class SyslogPane extends JPanel implements ChangeCommiter,
			ActionListener {

		/**
		 * Both choice lists come straight from LogFile's syslog constants, so the shown options
		 * are exactly those arrays.
		 */
		private final JComboBox severityChoice = new GenericComboBox(
				LogFile.SYSLOG_SEVERITIES);
		private final JComboBox facilityChoice = new GenericComboBox(
				LogFile.SYSLOG_FACILITIES);
		private final JTextField addressField = new GenericTextField();
		private final JButton edit = new JButton(
				GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$

		private NotificationMessage message;
		private final IMConnection connection;

		SyslogPane(NotificationInfo notification, IMConnection connection) {
			super(new BorderLayout(0, 4));

			this.connection = connection;

			NotificationMessage msg = notification.getSyslogMessage();
			if (msg != null) {
				message = new NotificationMessage(msg);
			}

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			Container pane = new Container();
			pane.setLayout(new ColumnLayout(pane, 4, 4));

			JLabel label = new JLabel(GUIResources.getText("label", "Send syslog messages to:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(addressField);
			pane.add(label);

			addressField.setText(notification.getSyslogAddress());
			pane.add(addressField);

			label = new JLabel(GUIResources.getText("label", "Facility:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(facilityChoice);
			pane.add(label);
			// A null facility or severity leaves the combo box on whatever the model selects by
			// default.
			Object selection = notification.getSyslogFacility();
			if (selection != null)
				facilityChoice.setSelectedItem(selection);
			pane.add(facilityChoice);

			label = new JLabel(GUIResources.getText("label", "Severity:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(severityChoice);
			pane.add(label);
			selection = notification.getSyslogSeverity();
			if (selection != null)
				severityChoice.setSelectedItem(selection);
			pane.add(severityChoice);

			add(pane, BorderLayout.CENTER);

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(edit);
			add(pane, BorderLayout.PAGE_END);

			// Capping the maximum at the preferred size stops the Box row from stretching the
			// button.
			edit.setMaximumSize(edit.getPreferredSize());
			edit.addActionListener(this);
			
			addressField.setToolTipText( GUIResources.getText("tooltip", "Enter IP address or DNS name"));
			facilityChoice.setToolTipText( GUIResources.getText("tooltip", "Choose a syslog facility code"));
			severityChoice.setToolTipText( GUIResources.getText("tooltip", "Choose a syslog severity level"));
			edit.setToolTipText( GUIResources.getText("tooltip", "Edit syslog message"));
			
		}

		/**
		 * The first edit starts from the default syslog message when the notifier had none.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (message == null) {
				message = NotificationInfo.createDefaultSyslogMessage();
			}
			EditLabelDialog editor = EditLabelDialog
					.getInstance(SwingUtilities
							.windowForComponent(SyslogPane.this));
			if (editor != null) {
				editor.setShowLabelVisibility(false);
				String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE,
						message.getMessage(), connection);
				if (msg != null)
					message.setMessage(msg);
			}
		}

		/**
		 * The casts require the LogFile facility and severity lists to hold strings; anything else
		 * would throw ClassCastException here.
		 */
		public void commitChanges(NotificationInfo notification) {
			notification.setSyslog(addressField.getText(), (String) facilityChoice
							.getSelectedItem(), (String) severityChoice
							.getSelectedItem(), message);
		}
	}

	/**
	 * Dial-up pager pane. It loads the server's modem page settings asynchronously, lists their
	 * subscribers in a combo box, shows the selected subscriber's service, and opens
	 * ModemPageSettingsDialog to edit the list. It stays disabled from construction until a
	 * successful reply, and again during each refresh.
	 */
	static private class PagerDialupPane extends EnablePane implements ChangeCommiter, ActionListener, KaliEventListener, Runnable {

		private final JComboBox subscriber = new MaximumSizeComboBox();
		private final JLabel service = new JLabel();
		private final JButton edit = new JButton(GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$
		private final JButton editList = new JButton(GUIResources.getText("button", "Edit Subscriber List...")); //NON-NLS: default keys//$NON-NLS-1$

		private final IMConnection connection;
		/**
		 * Null until a successful settings reply; run refuses to open the editor while it is null.
		 */
		private ModemPageSettings settings;
		private final NotificationInfo notification;
		/**
		 * Pane-local message, copied from the stored modem message when there is one.
		 */
		private NotificationMessage message;

		PagerDialupPane(NotificationInfo info, IMConnection connection) {
			super(new BorderLayout(0, 4));

			notification = info;
			this.connection = connection;

			NotificationMessage msg = notification.getModemMessage();
			if (msg != null) {
				message = new NotificationMessage(msg);
			}

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			Container pane = new Container();
			pane.setLayout(new ColumnLayout(pane, 4, 4));

			JLabel label = new JLabel(GUIResources.getText("label", "Subscriber:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(subscriber);
			pane.add(label);
			pane.add(subscriber);

			label = new JLabel(GUIResources.getText("label", "Service:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(service);

			pane.add(label);
			pane.add(service);

			pane.add(Box.createHorizontalGlue());
			Container pane2 = new Box(BoxLayout.LINE_AXIS);
			pane2.add(Box.createHorizontalGlue());
			pane2.add(editList);
			pane.add(pane2);

			add(pane, BorderLayout.CENTER);

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(edit);
			add(pane, BorderLayout.PAGE_END);

			edit.setMaximumSize(edit.getPreferredSize());
			editList.setMaximumSize(editList.getPreferredSize());

			edit.addActionListener(this);
			editList.addActionListener(this);
			// The same actionPerformed handles three sources: subscriber changes, message editing
			// and the list editor.
			subscriber.addActionListener(this);

			subscriber.setToolTipText( GUIResources.getText("tooltip", "Choose paging service subscriber"));
			editList.setToolTipText( GUIResources.getText("tooltip", "Configure pager services and subscribers"));
			edit.setToolTipText( GUIResources.getText("tooltip", "Edit notifier message"));
			
			// The pane starts disabled and refresh then asks the server for the settings;
			// handleKaliResponse re-enables it only on success.
			subscriber.setEnabled(false);
			setEnabled(false);
			refresh();
		}

		/**
		 * Child controls are updated only when the enabled state actually changes, so repeated
		 * calls with the same value leave them alone. The subscriber combo is not touched here;
		 * setModemPageSettings sets its state from whether the list is empty.
		 */
		public void setEnabled(boolean b) {
			boolean wasEnabled = isEnabled();
			super.setEnabled(b);
			boolean isEnabled = isEnabled();
			if (isEnabled != wasEnabled) {
				service.setEnabled(isEnabled);
				editList.setEnabled(isEnabled);
				edit.setEnabled(isEnabled);
			}
		}

		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			// Subscriber events are ignored while the pane is disabled, which covers the loading
			// period between refresh and the settings reply.
			if (source == subscriber && isEnabled()) {
				Object selectedItem = subscriber.getSelectedItem();
				Object svc;
				// Placeholder entries such as the "No subscribers configured" string are not
				// Subscriber objects, so they show the Unknown service text.
				if (selectedItem instanceof ModemPageSettings.Subscriber) {
					svc = ((ModemPageSettings.Subscriber) selectedItem)
							.getService();
				} else {
					svc = null;
				}
				service.setText(svc == null ? GUIResources.getText("label", "<Unknown>") : svc.toString()); //$NON-NLS //NON-NLS
			} else if (source == edit) {
				if (message == null) {
					message = NotificationInfo.createDefaultPageMessage();
				}
				EditLabelDialog editor = EditLabelDialog
						.getInstance(SwingUtilities
								.windowForComponent(PagerDialupPane.this));
				if (editor != null) {
					editor.setShowLabelVisibility(false);
					String msg = editor.editLabel(
							EditLabelPane.LabelType.MESSAGE, message.getMessage(),
							connection);
					if (msg != null) {
						message.setMessage(msg);
					}
				}
			} else if (source == editList) {
				// Opening the settings editor is deferred to a later event so the click finishes
				// handling first; run does the work.
				SwingUtilities.invokeLater(this);
			}
		}

		/**
		 * The tag parser installed by refresh is removed first, so it applies only to this one
		 * fetch. Listed error codes show the server's text. UNDEFINED replaces the text with a
		 * not-implemented message, UNIMPLEMENTED shows nothing, and other codes go to KaliDebug
		 * and still show a dialog if the reply carried text.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			connection.removeTagParser("modempagesettings"); //$NON-NLS-1$

			int responseCode = evt.getResponseCode();
			boolean okResponse = responseCode == KaliResponse.OK;
			if (!okResponse) {
				String title = GUIResources.getText("errors", "Modem Pager Settings Error"); //$NON-NLS-1$
				String status = GUIResources.getText("errors", "Unable to get modem pager settings."); //$NON-NLS-1$
				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					break;
				case KaliResponse.UNDEFINED:
					status = GUIResources.getText("errors", "Unable to get the modem pager settings for this InterMapper server.");
					reason = GUIResources.getText("errors", "Modem pager settings are not implemented in this version of the InterMapper server.");
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				case KaliResponse.UNIMPLEMENTED:
					reason = null;
					break;
				default:
					KaliDebug.handleError(evt);
					break;
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(
							SwingUtilities.windowForComponent(this), status, reason, title,
							JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL,
							true);
				}
			} else {
				// The cast relies on the ModemPageParser registered in refresh having turned the
				// reply into a ModemPageSettings.
				setModemPageSettings((ModemPageSettings) evt.getValue());
			}

			// The wait cursor set in refresh is cleared. The pane is enabled only after a
			// successful reply, so a failed fetch leaves it disabled.
			setCursor(null);
			setEnabled(okResponse);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}

		/**
		 * Runs from invokeLater. It opens the settings editor over the enclosing dialog or frame,
		 * and if the user did not cancel, it sends the same settings object back as XML and
		 * reloads. Without loaded settings it only gives error feedback on the button.
		 */
		public void run() {
			if (settings != null) {
				// The service label is blanked while the list is being edited, because the
				// subscriber it describes may change.
				service.setText(""); //$NON-NLS-1$

				Window w = SwingUtilities.windowForComponent(this);
				ModemPageSettingsDialog dialog;
				// The dialog is parented to the enclosing Dialog when there is one, otherwise to
				// the owning frame.
				if (w instanceof Dialog) 
					dialog = new ModemPageSettingsDialog((Dialog) w,
							settings, connection);
				else
					dialog = new ModemPageSettingsDialog(JOptionPane.getFrameForComponent(this),
							settings, connection);
				WindowPositioner.setLocationRelativeTo(w, dialog);
				dialog.setVisible(true);
				if (!dialog.isCancelled()) {
					// The reply to the save goes to a separate listener that reports failures
					// only. The refresh right after re-reads the settings whatever the save
					// result.
					connection.setProperty("modempagesettings", settings.toXML(), //$NON-NLS-1$
							new ModemPageSettingsListener(this));
					refresh();
				}
			} else {
				CDebug.provideErrorFeedback(editList);
			}
		}

		/**
		 * Disables the pane and shows a wait cursor, registers the parser for "modempagesettings",
		 * then requests the property. The parser must be in place before the request so the reply
		 * arrives as a ModemPageSettings.
		 */
		public void refresh() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setEnabled(false);
			connection.setTagParser("modempagesettings", new ModemPageParser()); //$NON-NLS-1$
			connection.getProperty("modempagesettings", this, false);
		}

		/**
		 * Rebuilds the subscriber combo from the settings. An empty list gets a single italic
		 * placeholder string and a disabled combo. The selection is the subscriber named by the
		 * notifier's modem ID, or failing that the model's current selection if it is a
		 * Subscriber. The service label follows that choice.
		 */
		public void setModemPageSettings(ModemPageSettings settings) {
			this.settings = settings;
			List<Object> subscriberlist = new ArrayList<Object>(20);
			Iterator<?> itr = settings.subscriberIterator();
			while (itr.hasNext())
				subscriberlist.add(itr.next());
			boolean emptyList = subscriberlist.isEmpty();
			Font f = subscriber.getFont();
			if (emptyList) {
				subscriberlist.add(GUIResources.getText("label", "No subscribers configured")); //$NON-NLS-1$
				// Italic is added only if the font is not already italic, and plain is restored
				// only if the font has some style, so repeated reloads do not keep deriving fonts.
				if ((f.getStyle() & Font.ITALIC) == 0)
					f = f.deriveFont(Font.ITALIC);
			} else {
				if (f.getStyle() != Font.PLAIN)
					f = f.deriveFont(Font.PLAIN);
			}
			subscriber.setFont(f);
			GenericComboBoxModel model = new GenericComboBoxModel(subscriberlist);
			subscriber.setModel(model);
			subscriber.setEnabled(!emptyList);
			ModemPageSettings.Subscriber sub = settings
					.findSubscriberByName(notification.getModemID());
			if (sub == null) {
				Object item = model.getSelectedItem();
				if (item instanceof ModemPageSettings.Subscriber)
					sub = (ModemPageSettings.Subscriber) item;
			}
			// sub may be null here, for example with the placeholder list, in which case the
			// service label shows Unknown.
			model.setSelectedItem(sub);
			ModemPageSettings.Service svc = sub != null ? sub.getService()
					: null;
			service.setText(svc == null ? GUIResources.getText("label", "<Unknown>") : svc.toString()); //$NON-NLS //NON-NLS
		}

		/**
		 * A real subscriber is stored by its toString; the placeholder or no selection stores an
		 * empty string.
		 */
		public void commitChanges(NotificationInfo notifInfo) {
			Object selectedItem = subscriber.getSelectedItem();
			if (selectedItem instanceof ModemPageSettings.Subscriber)
				selectedItem = selectedItem.toString();
			else
				selectedItem = ""; //$NON-NLS-1$
			notifInfo.setModem((String) selectedItem, message);
		}

		/**
		 * Receives the reply to saving the modem page settings. Errors are handled the way the
		 * load handler does, but over the window captured when the listener was made; success
		 * needs no action because the pane refreshes itself.
		 */
		private static class ModemPageSettingsListener implements KaliEventListener {
			
			private final Window win;

			ModemPageSettingsListener(Component c) {
				win = SwingUtilities.windowForComponent(c);
			}

			public void handleKaliResponse(KaliResponse evt) {
				int responseCode = evt.getResponseCode();
				boolean okResponse = responseCode == KaliResponse.OK;
				if (!okResponse) {
					String title = GUIResources.getText("errors", "Modem Page Settings Error"); //$NON-NLS-1$
					String status = GUIResources.getText("errors", "Unable to set modem page settings."); //$NON-NLS-1$
					Object value = evt.getValue();
					String reason = value != null ? value.toString() : null;
					switch (responseCode) {
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNKNOWN_USER:
					case KaliResponse.BAD_PARAMETER:
					case 408:
					case KaliResponse.SERVER_ERROR:
						break;
					case KaliResponse.UNDEFINED:
						status = GUIResources.getText("errors", "Unable to set the modem page settings for this InterMapper server.");
						reason = GUIResources.getText("errors", "Modem page settings are not implemented in this version of the InterMapper server.");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNIMPLEMENTED:
						reason = null;
						break;
					default:
						KaliDebug.handleError(evt);
						break;
					}
					if (reason != null) {
						OptionDialogFactory.showMessageDialogLater(win, status, reason, title,
								JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
					}
				}
			}

			public void handleKaliUpdate(KaliUpdate evt) {
			}
		}
	}

	/**
	 * SMS pane with the same structure as the dial-up pager pane. It uses the "smssettings"
	 * property with an SMSParser, looks up recipients by the notifier's SMS ID, and edits them in
	 * an SMSSettingsDialog. The SMS settings are held in a ModemPageSettings object.
	 */
	static private class SMSPane extends EnablePane implements ChangeCommiter, ActionListener, KaliEventListener, Runnable {

		private final JComboBox subscriber = new MaximumSizeComboBox();
		private final JLabel service = new JLabel();
		private final JButton edit = new JButton(GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$
		private final JButton editList = new JButton(GUIResources.getText("button", "Edit Recipient List...")); //NON-NLS: default keys//$NON-NLS-1$

		private final IMConnection connection;
		/**
		 * Null until a successful SMS settings reply; run refuses to open the editor until then.
		 */
		private ModemPageSettings settings;
		private final NotificationInfo notification;
		private NotificationMessage message;

		SMSPane(NotificationInfo info, IMConnection connection) {
			super(new BorderLayout(0, 4));

			notification = info;
			this.connection = connection;

			NotificationMessage msg = notification.getSMSMessage();
			if (msg != null) {
				message = new NotificationMessage(msg);
			}

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			Container pane = new Container();
			pane.setLayout(new ColumnLayout(pane, 4, 4));

			JLabel label = new JLabel(GUIResources.getText("label", "Recipient:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(subscriber);
			pane.add(label);
			pane.add(subscriber);

			label = new JLabel(GUIResources.getText("label", "Modem:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(service);

			pane.add(label);
			pane.add(service);

			pane.add(Box.createHorizontalGlue());
			Container pane2 = new Box(BoxLayout.LINE_AXIS);
			pane2.add(Box.createHorizontalGlue());
			pane2.add(editList);
			pane.add(pane2);

			add(pane, BorderLayout.CENTER);

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(edit);
			add(pane, BorderLayout.PAGE_END);

			edit.setMaximumSize(edit.getPreferredSize());
			editList.setMaximumSize(editList.getPreferredSize());

			edit.addActionListener(this);
			editList.addActionListener(this);
			subscriber.addActionListener(this);

			edit.setToolTipText( GUIResources.getText("tooltip", "Edit SMS message"));
			subscriber.setToolTipText( GUIResources.getText("tooltip", "Choose recipient"));
			editList.setToolTipText( GUIResources.getText("tooltip", "Configure modems and recipients"));
			
			// Disabled until handleKaliResponse reports success, as in the pager pane.
			subscriber.setEnabled(false);
			setEnabled(false);
			refresh();
		}

		/**
		 * Same rule as the pager pane: the service label and both buttons follow the pane only on
		 * an actual state change.
		 */
		public void setEnabled(boolean b) {
			boolean wasEnabled = isEnabled();
			super.setEnabled(b);
			boolean isEnabled = isEnabled();
			if (isEnabled != wasEnabled) {
				service.setEnabled(isEnabled);
				editList.setEnabled(isEnabled);
				edit.setEnabled(isEnabled);
			}
		}

		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			// Recipient changes are ignored while the pane is disabled during loading.
			if (source == subscriber && isEnabled()) {
				Object selectedItem = subscriber.getSelectedItem();
				Object svc;
				if (selectedItem instanceof ModemPageSettings.Subscriber) {
					svc = ((ModemPageSettings.Subscriber) selectedItem)
							.getService();
				} else {
					svc = null;
				}
				service.setText(svc == null ? GUIResources.getText("label", "<Unknown>")
						: svc.toString()); //$NON-NLS //NON-NLS
			} else if (source == edit) {
				if (message == null) {
					// SMS edits start from the default page message when the notifier has no SMS
					// message.
					message = NotificationInfo.createDefaultPageMessage();
				}
				EditLabelDialog editor = EditLabelDialog.getInstance(SwingUtilities.windowForComponent(SMSPane.this));
				if (editor != null) {
					editor.setShowLabelVisibility(false);
					String msg = editor.editLabel(
							EditLabelPane.LabelType.MESSAGE, 
							message.getMessage(),
							connection);
					if (msg != null) {
						message.setMessage(msg);
					}
				}
			} else if (source == editList) {
				// The recipient editor opens after the current event finishes, through run.
				SwingUtilities.invokeLater(this);
			}
		}

		/**
		 * Removes the SMS tag parser before looking at the code, then follows the same error-code
		 * handling as the pager pane, with SMS wording.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			connection.removeTagParser("smssettings"); //$NON-NLS-1$

			int responseCode = evt.getResponseCode();
			boolean okResponse = responseCode == KaliResponse.OK;
			if (!okResponse) {
				String title = GUIResources.getText("errors", "SMS Settings Error"); //$NON-NLS-1$
				String status = GUIResources.getText("errors", "Unable to get SMS settings."); //$NON-NLS-1$
				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					break;
				case KaliResponse.UNDEFINED:
					status = GUIResources.getText("errors", "Unable to get the SMS settings for this InterMapper server.");
					reason = GUIResources.getText("errors", "SMS settings are not implemented in this version of the InterMapper server.");
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				case KaliResponse.UNIMPLEMENTED:
					reason = null;
					break;
				default:
					KaliDebug.handleError(evt);
					break;
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this), status, reason, title,
							JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL,
							true);
				}
			} else {
				// The SMSParser registered in refresh is expected to produce a ModemPageSettings.
				setSMSSettings((ModemPageSettings) evt.getValue());
			}

			setCursor(null);
			setEnabled(okResponse);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}

		/**
		 * SMSSettingsDialog is assigned to a ModemPageSettingsDialog variable, so it is that type
		 * or a subclass of it and is driven the same way as the pager editor.
		 */
		public void run() {
			if (settings != null) {
				service.setText(""); //$NON-NLS-1$

				Window w = SwingUtilities.windowForComponent(this);
				ModemPageSettingsDialog dialog;
				if (w instanceof Dialog) 
					dialog = new SMSSettingsDialog((Dialog) w,
							settings, connection);
				else
					dialog = new SMSSettingsDialog(JOptionPane.getFrameForComponent(this),
							settings, connection);
				WindowPositioner.setLocationRelativeTo(w, dialog);
				dialog.setVisible(true);
				if (!dialog.isCancelled()) {
					// The settings serialize as modem-page XML. Every "modempage" and every
					// "pagerid" in the text is rewritten, whether in tag names or elsewhere; for
					// example, a "modempagesettings" tag becomes "smssettings". A null XML string
					// is sent unchanged.
					String xml = settings.toXML();
					if (xml  != null) {
						// reuse the modem page XML, renaming its tags for SMS
						xml = xml.replace("modempage", "sms");
						xml = xml.replace("pagerid", "smsid");
					}
					connection.setProperty("smssettings", xml, //$NON-NLS-1$
							new SMSSettingsListener(this));
					refresh();
				}
			} else {
				CDebug.provideErrorFeedback(editList);
			}
		}

		/**
		 * The SMSParser must be registered before the request so the reply is parsed into
		 * settings.
		 */
		public void refresh() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setEnabled(false);
			connection.setTagParser("smssettings", new SMSParser()); //$NON-NLS-1$
			connection.getProperty("smssettings", this, false);
		}

		/**
		 * Same rebuild as setModemPageSettings: an empty list gets an italic "No recipients
		 * configured" placeholder and a disabled combo. The recipient named by the notifier's SMS
		 * ID is preferred over the model's default selection.
		 */
		public void setSMSSettings(ModemPageSettings settings) {
			this.settings = settings;
			List<Object> subscriberlist = new ArrayList<Object>(20);
			Iterator<?> itr = settings.subscriberIterator();
			while (itr.hasNext())
				subscriberlist.add(itr.next());
			boolean emptyList = subscriberlist.isEmpty();
			Font f = subscriber.getFont();
			if (emptyList) {
				subscriberlist.add(GUIResources.getText("label", "No recipients configured")); //$NON-NLS-1$
				if ((f.getStyle() & Font.ITALIC) == 0)
					f = f.deriveFont(Font.ITALIC);
			} else {
				if (f.getStyle() != Font.PLAIN)
					f = f.deriveFont(Font.PLAIN);
			}
			subscriber.setFont(f);
			GenericComboBoxModel model = new GenericComboBoxModel(subscriberlist);
			subscriber.setModel(model);
			subscriber.setEnabled(!emptyList);
			ModemPageSettings.Subscriber sub = settings
					.findSubscriberByName(notification.getSMSID());
			if (sub == null) {
				Object item = model.getSelectedItem();
				if (item instanceof ModemPageSettings.Subscriber)
					sub = (ModemPageSettings.Subscriber) item;
			}
			model.setSelectedItem(sub);
			ModemPageSettings.Service svc = sub != null ? sub.getService()	: null;
			service.setText(svc == null ? GUIResources.getText("label", "<Unknown>") : svc.toString()); //$NON-NLS //NON-NLS
		}

		/**
		 * Stores the selected recipient's toString, or an empty string for the placeholder or no
		 * selection.
		 */
		public void commitChanges(NotificationInfo notifInfo) {
			Object selectedItem = subscriber.getSelectedItem();
			if (selectedItem instanceof ModemPageSettings.Subscriber)
				selectedItem = selectedItem.toString();
			else
				selectedItem = ""; //$NON-NLS-1$
			notifInfo.setSMS((String) selectedItem, message);
		}

		/**
		 * Reports failures of saving SMS settings over the window captured at construction;
		 * success needs no action because the pane refreshes itself.
		 */
		private static class SMSSettingsListener implements KaliEventListener {
			
			private final Window win;

			SMSSettingsListener(Component c) {
				win = SwingUtilities.windowForComponent(c);
			}

			public void handleKaliResponse(KaliResponse evt) {
				int responseCode = evt.getResponseCode();
				boolean okResponse = responseCode == KaliResponse.OK;
				if (!okResponse) {
					String title = GUIResources.getText("errors", "SMS Settings Error"); //$NON-NLS-1$
					String status = GUIResources.getText("errors", "Unable to set SMS settings."); //$NON-NLS-1$
					Object value = evt.getValue();
					String reason = value != null ? value.toString() : null;
					switch (responseCode) {
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNKNOWN_USER:
					case KaliResponse.BAD_PARAMETER:
					case 408:
					case KaliResponse.SERVER_ERROR:
						break;
					case KaliResponse.UNDEFINED:
						status = GUIResources.getText("errors", "Unable to set the SMS settings for this InterMapper server.");
						reason = GUIResources.getText("errors", "SMS settings are not implemented in this version of the InterMapper server.");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNIMPLEMENTED:
						reason = null;
						break;
					default:
						KaliDebug.handleError(evt);
						break;
					}
					if (reason != null) {
						OptionDialogFactory.showMessageDialogLater(win, status, reason, title,
								JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
					}
				}
			}

			public void handleKaliUpdate(KaliUpdate evt) {
			}
		}
	}

	/**
	 * Network pager pane. The pager ID, server and port are split out of one stored "id@host:port"
	 * string and rebuilt into that form on commit, with bracket handling for hosts that contain
	 * several colons.
	 */
	static private class PagerNetworkPane extends JPanel implements
			ChangeCommiter, ActionListener {

		private final JTextField pagerIDField = new GenericTextField();
		private final JTextField serverField = new GenericTextField();
		private final JTextField portField = new GenericTextField();
		private final JButton edit = new JButton(
				GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$

		private NotificationMessage message;
		private final IMConnection connection;

		PagerNetworkPane(NotificationInfo notification, IMConnection connection) {
			super(new BorderLayout(0, 4));

			this.connection = connection;

			NotificationMessage msg = notification.getSNPPMessage();
			if (msg != null)
				message = new NotificationMessage(msg);

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			Container pane = new Container();
			pane.setLayout(new ColumnLayout(pane, 4, 4));

			JLabel label = new JLabel(
					GUIResources.getText("label", "Pager ID:")); //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(pagerIDField);
			pane.add(label);
			pane.add(pagerIDField);

			label = new JLabel(GUIResources.getText("label", "SNPP Server:")); //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(serverField);
			pane.add(label);
			pane.add(serverField);

			label = new JLabel(GUIResources.getText("label", "SNPP Port:")); //$NON-NLS-1$
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(portField);
			pane.add(label);
			pane.add(portField);

			add(pane, BorderLayout.CENTER);

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(edit);
			add(pane, BorderLayout.PAGE_END);

			// The integer document limits the port to 1 through 65535 and is installed before the
			// default "444" is set.
			portField.setDocument(new IntegerDocument(1, 65535));
			edit.setMaximumSize(edit.getPreferredSize());
			// The server starts as the localized "<None>" text and the port as 444; both are kept
			// when the stored ID has no '@'.
			serverField.setText(GUIResources.getText("label", "<None>")); //$NON-NLS-1$
			portField.setText("444"); //$NON-NLS-1$

			// Example: "1234@host:444" splits at the first '@' into ID "1234" and "host:444", then
			// at the last ':' into host "host" and port "444". Without a colon the port becomes an
			// empty string.
			String pagerID = notification.getSNPPID();
			if (pagerID != null) {
				int at = pagerID.indexOf('@', 0);
				if (at >= 0) {
					pagerIDField.setText(pagerID.substring(0, at++));
					String host = pagerID.substring(at);
					String port = ""; //$NON-NLS-1$
					int colon = host.lastIndexOf(':');
					if (colon >= 0) {
						port = host.substring(colon + 1);
						host = host.substring(0, colon);
					}
					// Brackets are stripped only from hosts with two to seven inner colons. For
					// example, "1234@[fe80::1]:444" leaves host "[fe80::1]", which becomes
					// "fe80::1", while "[host]" is kept as typed.
					if (host.matches("\\[.*(?::.*){2,7}\\]")) //$NON-NLS-1$
						host = host.substring(1, host.length() - 1);
					serverField.setText(host);
					portField.setText(port);
				}
			}

			edit.addActionListener(this);
			
			pagerIDField.setToolTipText( GUIResources.getText("tooltip", "Enter Network Pager ID"));
			serverField.setToolTipText( GUIResources.getText("tooltip", "Enter server address or domain name"));
			portField.setToolTipText( GUIResources.getText("tooltip", "Enter SNPP Port"));
			edit.setToolTipText( GUIResources.getText("tooltip", "Edit notifier message"));
			
		}

		/**
		 * Network pager messages also start from the default page message on first edit.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (message == null) {
				message = NotificationInfo.createDefaultPageMessage();
			}
			EditLabelDialog editor = EditLabelDialog
					.getInstance(SwingUtilities
							.windowForComponent(PagerNetworkPane.this));
			if (editor != null) {
				editor.setShowLabelVisibility(false);
				String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE, message.getMessage(),
						connection);
				if (msg != null) {
					message.setMessage(msg);
				}
			}
		}

		/**
		 * Rebuilds "id@host:port", bracketing hosts with two to seven colons. Example: ID "1234",
		 * host "fe80::1", port "444" gives "1234@[fe80::1]:444", and host "host" gives
		 * "1234@host:444".
		 */
		public void commitChanges(NotificationInfo notification) {
			StringBuilder strBuf = new StringBuilder(128);
			strBuf.append(pagerIDField.getText()).append('@');
			String host = serverField.getText();
			if (host.matches(".*(?::.*){2,7}")) //$NON-NLS-1$
				strBuf.append('[').append(host).append(']');
			else
				strBuf.append(host);
			strBuf.append(':').append(portField.getText());
			notification.setSNPP(new String(strBuf), message);
		}
	}

	/**
	 * Sound pane with one combo per event type, all backed by a single shared sound list fetched
	 * from the server. Picking a sound updates the preview SoundSet and plays it. Import uploads a
	 * sound file and adds the names the server returns to the shared list.
	 */
	static private class SoundPane extends EnablePane implements ChangeCommiter,
			KaliEventListener, ActionListener {

		/**
		 * Every combo wraps this one list model, so adding or clearing entries changes all of them
		 * at once.
		 */
		private final DefaultListModel soundlist = new DefaultListModel();
		private final JComboBox downChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox upChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox alarmChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox warnChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox criticalChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox minorChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox majorChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox okChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));
		private final JComboBox trapChoice = new GenericComboBox(
				new ListComboBoxModel(soundlist));

		private final JButton importButton = new JButton(
				GUIResources.getText("button", "Import Sound...")); //NON-NLS: default keys//$NON-NLS-1$

		private final NotificationInfo notification;
		private final IMConnection connection;
		/**
		 * The preview set shared with the outer panel; selections here change its sounds before
		 * anything is committed.
		 */
		private final SoundSet soundset;

		SoundPane(NotificationInfo info, IMConnection connection, SoundSet soundset) {
			super(new BorderLayout(0, 8));

			notification = info;
			this.connection = connection;
			this.soundset = soundset;

			// A blank entry keeps the list non-empty until the first reply replaces it. refresh is
			// called before the layout is built, so a reply may arrive while the pane is still
			// being assembled.
			soundlist.addElement(""); //$NON-NLS-1$
			refresh();

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			Container soundlistPane = new Container();
			soundlistPane.setLayout(new ColumnLayout(soundlistPane, 4, 4));
			JLabel label = new JLabel(GUIResources.getText("label", "DOWN:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(downChoice);
			soundlistPane.add(label);
			((GenericComboBox) downChoice).setUseSeparator(true);
			// The minimum size is fixed at the preferred size taken now, while the list holds only
			// the placeholder, so the rows cannot shrink below that width.
			downChoice.setMinimumSize(downChoice.getPreferredSize());
			soundlistPane.add(downChoice);

			label = new JLabel(GUIResources.getText("label", "UP:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(upChoice);
			soundlistPane.add(label);
			((GenericComboBox) upChoice).setUseSeparator(true);
			upChoice.setMinimumSize(upChoice.getPreferredSize());
			soundlistPane.add(upChoice);

			label = new JLabel(GUIResources.getText("label", "Critical:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(criticalChoice);
			soundlistPane.add(label);
			((GenericComboBox) criticalChoice).setUseSeparator(true);
			criticalChoice.setMinimumSize(criticalChoice.getPreferredSize());
			soundlistPane.add(criticalChoice);

			label = new JLabel(GUIResources.getText("label", "Alarm:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(alarmChoice);
			soundlistPane.add(label);
			((GenericComboBox) alarmChoice).setUseSeparator(true);
			alarmChoice.setMinimumSize(alarmChoice.getPreferredSize());
			soundlistPane.add(alarmChoice);

			label = new JLabel(GUIResources.getText("label", "Warning:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(warnChoice);
			soundlistPane.add(label);
			((GenericComboBox) warnChoice).setUseSeparator(true);
			warnChoice.setMinimumSize(warnChoice.getPreferredSize());
			soundlistPane.add(warnChoice);

			label = new JLabel(GUIResources.getText("label", "OK:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(okChoice);

			soundlistPane.add(label);
			((GenericComboBox) okChoice).setUseSeparator(true);
			okChoice.setMinimumSize(okChoice.getPreferredSize());
			soundlistPane.add(okChoice);

			label = new JLabel(GUIResources.getText("label", "Trap:")); //NON-NLS
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			label.setLabelFor(trapChoice);

			soundlistPane.add(label);
			((GenericComboBox) trapChoice).setUseSeparator(true);
			trapChoice.setMinimumSize(trapChoice.getPreferredSize());
			soundlistPane.add(trapChoice);

			add(soundlistPane, BorderLayout.CENTER);
			Container pane = new Container();
			// The import button sits left-aligned in a flow layout below the sound rows.
			pane.setLayout(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
			importButton.addActionListener(this);
			pane.add(importButton);
			add(pane, BorderLayout.PAGE_END);

			String tooltip = GUIResources.getText("tooltip", "Choose sound");
			downChoice.setToolTipText( tooltip );
			upChoice.setToolTipText( tooltip);
			alarmChoice.setToolTipText(tooltip );
			warnChoice.setToolTipText(tooltip);
			criticalChoice.setToolTipText(tooltip);
			okChoice.setToolTipText(tooltip);
			trapChoice.setToolTipText(tooltip);
			minorChoice.setToolTipText(tooltip);
			majorChoice.setToolTipText(tooltip);
			importButton.setToolTipText( GUIResources.getText("tooltip", "Import sound from file"));
		}

		/**
		 * Rebuilds the shared list from the reply. It always starts with NONE, then on failure
		 * shows any error and resets each choice to NONE. On success it adds the server's sounds,
		 * a separator, and the stored selections. Combo listeners are attached at the end, and the
		 * pane is enabled only on success.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			boolean okResponse = responseCode == KaliResponse.OK;

			soundlist.clear();
			soundlist.addElement(GenericComboBoxModel.NONE);
			if (!okResponse) {
				String title = GUIResources.getText("errors", "Sound List Error"); //$NON-NLS-1$
				String status = GUIResources.getText("errors", "Unable to get sound list."); //$NON-NLS-1$
				Object value = evt.getValue();
				String reason = value != null ? value.toString() : null;
				switch (responseCode) {
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
				case 408:
				case KaliResponse.SERVER_ERROR:
					break;
				case KaliResponse.UNDEFINED:
					status = GUIResources.getText("errors", "Unable to get the list of sounds for this InterMapper server.");
					reason = GUIResources.getText("errors", "Sound list is not implemented in this version of the InterMapper server.");
					title = GUIResources.getText("errors", "Unimplemented Feature");
					break;
				case KaliResponse.UNIMPLEMENTED:
					reason = null;
					break;
				default:
					KaliDebug.handleError(evt);
					break;
				}
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this), status, reason, title, 
							JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL, true);
				}
				downChoice.setSelectedItem(GenericComboBoxModel.NONE);
				upChoice.setSelectedItem(GenericComboBoxModel.NONE);
				criticalChoice.setSelectedItem(GenericComboBoxModel.NONE);
				alarmChoice.setSelectedItem(GenericComboBoxModel.NONE);
				warnChoice.setSelectedItem(GenericComboBoxModel.NONE);
				okChoice.setSelectedItem(GenericComboBoxModel.NONE);
				trapChoice.setSelectedItem(GenericComboBoxModel.NONE);
			} else {

				Object value = evt.getValue();
				if (value != null) {
					String sounds = evt.getValue().toString();
					int index = 0;
					// Each line ending in a newline becomes one sound, also loaded into the
					// MediaManager. Example: "a.au\nb.au\n" adds a.au then b.au. Text after the
					// last newline is not added, and the loop also stops if the next newline is at
					// index 0.
					for (int eol = sounds.indexOf('\n', index); eol > 0; eol = sounds
							.indexOf('\n', index)) {
						String snd = sounds.substring(index, eol++);
						connection.getMediaManager().loadSound(snd);
						soundlist.addElement(snd);
						index = eol;
					}
				}
				// When the server listed nothing, the list becomes NONE, a separator and two
				// built-in names. Otherwise a separator is inserted at index 1, giving for example
				// NONE, separator, a.au, b.au.
				if (soundlist.getSize() <= 1) {
					soundlist.addElement(GenericComboBoxModel.SEPARATOR);
					soundlist.addElement("Klaxon.au");
					soundlist.addElement("Yahoo!.au");
				} else {
					soundlist.insertElementAt(GenericComboBoxModel.SEPARATOR, 1);
				}

				// Stored names are selected only after the list is filled, so a name present in
				// the list shows as selected.
				downChoice.setSelectedItem(notification.getDown());
				upChoice.setSelectedItem(notification.getUp());
				criticalChoice.setSelectedItem(notification.getCritical());
				alarmChoice.setSelectedItem(notification.getAlarm());
				warnChoice.setSelectedItem(notification.getWarning());
				okChoice.setSelectedItem(notification.getOkay());
				trapChoice.setSelectedItem(notification.getTrap());
			}
			// Listeners are attached after the selections above, so loading the stored sounds does
			// not trigger a preview for each one.
			downChoice.addActionListener(this);
			upChoice.addActionListener(this);
			criticalChoice.addActionListener(this);
			alarmChoice.addActionListener(this);
			warnChoice.addActionListener(this);
			okChoice.addActionListener(this);
			trapChoice.addActionListener(this);
			setCursor(null);
			setEnabled(okResponse);
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}

		/**
		 * Handles the import button, or else treats the source as one of the sound combos and
		 * previews its choice.
		 */
		public void actionPerformed(ActionEvent evt) {
			java.lang.Object source = evt.getSource();
			if (source == importButton) {
				String file = null;
				String soundName = null;
				IMJFileDialog chooser = WindowManager.getFileDialog(this);
				chooser.setTitle(GUIResources.getText("title", "Import Sound")); //$NON-NLS-1$
				chooser.setMode(FileDialog.LOAD);
				chooser.setFilenameFilter(MediaManager.SOUND_FILE_FILTER);
				// Shows the chooser again until the user cancels (file null) or picks a name that
				// checkFileName accepts; a rejected name shows its message and the loop repeats.
				for (;;) {
					chooser.setVisible(true);
					file = chooser.getFile();
					if (file != null) {
						try {
							soundName = connection.checkFileName(file, true);
						} catch (IllegalArgumentException iae) {
							getToolkit().beep();
							OptionDialogFactory.showMessageDialog(
									SwingUtilities.windowForComponent(this),
									GUIResources.getText("errors", "Please choose a different filename."), //$NON-NLS-1$ 
									iae.getMessage(), 
									GUIResources.getText("errors", "Illegal File Name"), //$NON-NLS-1$ //NON-NLS
									JOptionPane.ERROR_MESSAGE, 
									CGenericDialog.DOCUMENT_MODAL,
									true);
							soundName = null;
						}
					}
					if (file == null || soundName != null) {
						break;
					}
				}
				if (file != null) {
					// The chooser gives a directory and a file name separately, so the full path
					// is built from both.
					File f = new File(chooser.getDirectory(), file);
					String status = null;
					String reason = null;
					try {
						// The upload is asynchronous and its reply goes to
						// ImportSoundKaliListener. The sound is loaded into the MediaManager right
						// away under the checked name.
						connection.importFile(soundName, f, "sound", new ImportSoundKaliListener(file, soundlist, connection.getMediaManager(), this)); //NON-NLS
						connection.getMediaManager().loadSound(soundName);
					} catch (FileNotFoundException fnf) {
						status = GUIResources.getText("errors", "{0} not found."); //$NON-NLS-1$
						status = MessageFormat.format(status,
								new Object[] { f });
						reason = GUIResources.getText("errors", "The file does not exist. It may have been renamed, moved, or deleted."); //$NON-NLS-1$
					} catch (IOException e) {
						status = GUIResources.getText("errors", "Unable to import {0}."); //$NON-NLS-1$
						status = MessageFormat.format(status,
								new Object[] { f.getName() });
						reason = GUIResources.getText("errors", "An error occurred while trying to read {0}."); //$NON-NLS-1$
						reason = MessageFormat.format(reason, new Object[] { f });
					} catch (Throwable t) {
						CDebug.printStackTrace(t);
						status = GUIResources.getText("errors", "An error occurred while trying to read {0}."); //$NON-NLS-1$
						status = MessageFormat.format(status, new Object[] { f });
						reason = GUIResources.getText("errors", "More information about this error is available in the Client Debug Log."); //$NON-NLS-1$
						CDebug.error("File I/O", status, t); //$NON-NLS-1$
					} finally {
						// The error dialog appears only when one of the catches set a status, so a
						// started upload shows nothing here.
						if (status != null) {
							Toolkit.getDefaultToolkit().beep();
							OptionDialogFactory.showMessageDialog(this, status, reason,
									GUIResources.getText("errors", "Import Error"), JOptionPane.ERROR_MESSAGE, //$NON-NLS-1$ //NON-NLS
									CGenericDialog.DOCUMENT_MODAL, true);
						}
					}
				}
				// Import clicks return here so they never reach the preview code below.
				return;
			}

			// Each combo maps to the sound type number passed on to SoundSet.getNotification
			// through playSound. Choosing NONE clears that sound in the SoundSet but plays
			// nothing.
			int sound = -1;
			String selected = null;
			if (source == downChoice) {
				selected = (String) downChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setDownSound(selected);
				sound = 7;
			} else if (source == upChoice) {
				selected = (String) upChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setUpSound(selected);
				sound = 3;
			} else if (source == criticalChoice) {
				selected = (String) criticalChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setCriticalSound(selected);
				sound = 6;
			} else if (source == alarmChoice) {
				selected = (String) alarmChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setAlarmSound(selected);
				sound = 5;
			} else if (source == warnChoice) {
				selected = (String) warnChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setWarningSound(selected);
				sound = 4;
			} else if (source == minorChoice) {
				selected = (String) minorChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setMinorSound(selected);
				sound = 102;
			} else if (source == majorChoice) {
				selected = (String) majorChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setMajorSound(selected);
				sound = 101;
			} else if (source == criticalChoice) {
				selected = (String) criticalChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setCriticalSound(selected);
				sound = 6;
			} else if (source == trapChoice) {
				selected = (String) trapChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setTrapSound(selected);
				sound = 1;
			} else if (source == okChoice) {
				selected = (String) okChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				soundset.setOKSound(selected);
				sound = 0;
			}
			if (selected != null) {
				playSound(this, connection, soundset, sound);
			}
		}

		/**
		 * Disables the pane with a wait cursor and asks for "soundlist"; handleKaliResponse
		 * restores the cursor and the enabled state.
		 */
		public void refresh() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setEnabled(false);
			connection.getProperty("soundlist", this, false); //$NON-NLS-1$
		}


		/**
		 * Converts NONE to null for each sound before storing it. The critical sound is written
		 * only while its combo is showing, so a hidden critical row leaves the notifier's stored
		 * value alone.
		 */
		public void commitChanges(NotificationInfo notifInfo) {
			String selected = (String) downChoice.getSelectedItem();
			if (selected.equals(GenericComboBoxModel.NONE))
				selected = null;
			notifInfo.setDown(selected);
			selected = (String) upChoice.getSelectedItem();
			if (selected.equals(GenericComboBoxModel.NONE))
				selected = null;
			notifInfo.setUp(selected);
			if (criticalChoice.isShowing()) {
				selected = (String) criticalChoice.getSelectedItem();
				if (selected.equals(GenericComboBoxModel.NONE))
					selected = null;
				notifInfo.setCritical(selected);
			}
			selected = (String) alarmChoice.getSelectedItem();
			if (selected.equals(GenericComboBoxModel.NONE))
				selected = null;
			notifInfo.setAlarm(selected);

			selected = (String) warnChoice.getSelectedItem();
			if (selected.equals(GenericComboBoxModel.NONE))
				selected = null;
			notifInfo.setWarning(selected);
			selected = (String) okChoice.getSelectedItem();
			if (selected.equals(GenericComboBoxModel.NONE))
				selected = null;
			notifInfo.setOkay(selected);

			selected = (String) trapChoice.getSelectedItem();
			if (selected.equals(GenericComboBoxModel.NONE))
				selected = null;
			notifInfo.setTrap(selected);
		}

		/**
		 * Receives the reply to a sound upload. On failure it shows an import error over the
		 * component's window; UNDEFINED and UNIMPLEMENTED both get a not-supported message. On
		 * success it loads each returned sound name and appends it to the shared list.
		 */
		private static class ImportSoundKaliListener implements KaliEventListener {

			private final String file;
			private final DefaultListModel soundlist;
			private final MediaManager mediaManager;
			private final Component component;

			ImportSoundKaliListener(String f, DefaultListModel list,
					MediaManager media, Component c) {
				file = f;
				soundlist = list;
				mediaManager = media;
				component = c;
			}

			public void handleKaliResponse(KaliResponse evt) {
				int responseCode = evt.getResponseCode();
				boolean okResponse = responseCode == KaliResponse.OK;
				if (!okResponse) {
					String title = GUIResources.getText("errors", "Import Error"); //$NON-NLS-1$
					String status = GUIResources.getText("errors", "Unable to import {0}."); //$NON-NLS-1$
					status = MessageFormat.format(status, new Object[] { file });
					Object value = evt.getValue();
					String reason = value != null ? value.toString() : null;
					switch (responseCode) {
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.NOT_FOUND:
					case KaliResponse.UNKNOWN_USER:
					case KaliResponse.BAD_PARAMETER:
					case 408:
					case KaliResponse.SERVER_ERROR:
						break;
					case KaliResponse.UNDEFINED:
					case KaliResponse.UNIMPLEMENTED:
						reason = GUIResources.getText("errors", "This functionality is not supported in this version of the InterMapper server.");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					default:
						KaliDebug.handleError(evt);
						break;
					}
					if (reason != null) {
						OptionDialogFactory.showMessageDialogLater(
								SwingUtilities
										.windowForComponent(component),
								status, reason, title,
								JOptionPane.ERROR_MESSAGE, CGenericDialog.DOCUMENT_MODAL,
								true);
					}

				} else {
					Object value = evt.getValue();
					if (value != null) {
						String sounds = evt.getValue().toString();
						int index = 0;
						// Lines ending in a newline are added one by one; unlike the list fetch,
						// text after the last newline is also added below. For example, "x.au"
						// with no newline still adds x.au.
						for (int comma = sounds.indexOf('\n', index); comma > 0; comma = sounds
								.indexOf('\n', index)) {
							String snd = sounds.substring(index, comma++);
							mediaManager.loadSound(snd);
							soundlist.addElement(snd);
							index = comma;
						}
						if (index < sounds.length()) {
							String snd = sounds.substring(index);
							mediaManager.loadSound(snd);
							soundlist.addElement(snd);
						}
					}
				}
			}

			public void handleKaliUpdate(KaliUpdate evt) {
			}
		}
	}

	/**
	 * Command-line pane: a wrapped command area, a success field and an Edit Message button.
	 */
	static private class CmdLinePane extends JPanel implements ChangeCommiter,
			ActionListener {

		private final JTextArea commandField = new GenericTextArea(3, 30);
		private final JTextField successField = new GenericTextField();
		private final JButton edit = new JButton(
				GUIResources.getText("button", "Edit Message...")); //NON-NLS: default keys//$NON-NLS-1$

		private NotificationMessage message;
		private final IMConnection connection;

		CmdLinePane(NotificationInfo notification, IMConnection connection) {
			super(new BorderLayout(0, 4));

			this.connection = connection;

			NotificationMessage msg = notification.getCommandLineMessage();
			if (msg != null) {
				message = new NotificationMessage(msg);
			}

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			Container pane = new Container();
			pane.setLayout(new ColumnLayout(pane, 4, 4));

			JLabel successLabel = new JLabel(GUIResources.getText("label", "Success:")); //$NON-NLS-1$
			successLabel.setHorizontalAlignment(SwingConstants.TRAILING);
			successLabel.setLabelFor(successField);
			// Both the success text and the command are limited to 255 characters, and each
			// document is installed before its text is set.
			successField.setDocument(new BoundedPlainDocument(255));
			successField.setText(notification.getCommandLineSuccess());
			pane.add(successLabel);
			pane.add(successField);

			pane = new Container();
			pane.setLayout(new BorderLayout(0, 0));
			JLabel cmdLabel = new JLabel(
					GUIResources.getText("label", "Command:")); //$NON-NLS-1$
			cmdLabel.setLabelFor(commandField);
			commandField.setDocument(new BoundedPlainDocument(255));
			commandField.setText(notification.getCommandLine());
			commandField.setLineWrap(true);
			commandField.setWrapStyleWord(true);
			pane.add(cmdLabel, BorderLayout.PAGE_START);
			pane
					.add(new GenericScrollPane(commandField,
							JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
							JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
							BorderLayout.CENTER);

			add(pane, BorderLayout.CENTER);

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(edit);
			add(pane, BorderLayout.PAGE_END);

			// The Success label is given the Command label's preferred size, so both labels take
			// the same space.
			Dimension size = cmdLabel.getPreferredSize();
			successLabel.setPreferredSize(size);

			edit.setMaximumSize(edit.getPreferredSize());
			edit.addActionListener(this);

			commandField.setToolTipText( GUIResources.getText("tooltip", "Enter command to be executed"));
			edit.setToolTipText( GUIResources.getText("tooltip", "Edit notifier message"));
			
		}

		/**
		 * Command-line messages also start from the default page message on first edit.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (message == null) {
				message = NotificationInfo.createDefaultPageMessage();
			}
			EditLabelDialog editor = EditLabelDialog
					.getInstance(SwingUtilities
							.windowForComponent(CmdLinePane.this));
			if (editor != null) {
				editor.setShowLabelVisibility(false);
				String msg = editor.editLabel(EditLabelPane.LabelType.MESSAGE, message.getMessage(),
						connection);
				if (msg != null) {
					message.setMessage(msg);
				}
			}
		}

		/**
		 * Stores the command, the success text and the pane-local message together.
		 */
		public void commitChanges(NotificationInfo notification) {
			notification.setCommandLine(commandField.getText(), successField
							.getText(), message);
		}
	}

	/**
	 * Group pane: a check list of other notifiers whose checked IDs become this group's members.
	 */
	static public class GroupPane extends JPanel implements ChangeCommiter {
		private final JCheckList notifierList;

		GroupPane(NotificationInfo notification, Enumeration<?> notificationEnum) {
			super(new BorderLayout(0, 4));

			setOpaque(false);
			setBorder(DEFAULT_BORDER);

			// The notifier itself is skipped by ID, and audible notifiers are skipped by method.
			// When this notifier has no ID, only audible ones are filtered out.
			Object ourID = notification.getID();
			DefaultListModel model = new DefaultListModel();
			while (notificationEnum.hasMoreElements()) {
				NotificationInfo notifier = (NotificationInfo) notificationEnum
						.nextElement();
				if ((ourID != null && ourID.equals(notifier.getID()))
						|| "audible".equalsIgnoreCase(notifier.getMethod())) // NON-NLS
					continue;
				model.addElement(notifier);
			}
			notifierList = new JCheckList(model);
			JLabel label = new JLabel(GUIResources.getText("label", "Contained notifiers:")); //$NON-NLS-1$
			label.setLabelFor(notifierList);
			add(label, BorderLayout.PAGE_START);
			// Column 1 holds the notifier objects. It is fixed to the widest preferred width any
			// renderer gives for its cells and cannot be resized.
			TableColumnModel columnModel = notifierList.getColumnModel();
			TableColumn column = columnModel.getColumn(1);
			int width = -1;
			for (int i = 0; i < notifierList.getRowCount(); ++i) {
				TableCellRenderer renderer = notifierList.getCellRenderer(i, 1);
				Component comp = renderer
						.getTableCellRendererComponent(
								notifierList,
								notifierList
										.getValueAt(
												i,
												1),
								false, false, i, 1);
				if (comp != null) {
					width = Math.max(comp.getPreferredSize().width, width);
				}
			}

			column.setPreferredWidth(width);
			column.setWidth(width);
			column.setMaxWidth(width);
			column.setMinWidth(width);
			column.setResizable(false);

			add(new GenericScrollPane(notifierList), BorderLayout.CENTER);

			// Only when the group already has members, each row is checked if its notifier's ID is
			// in the list and unchecked otherwise; column 0 holds the check state.
			List<?> currentValues = notification.getGroup();
			if (currentValues != null && currentValues.size() > 0) {
				int rowCount = notifierList.getRowCount();
				for (int i = 0; i < rowCount; ++i) {
					NotificationInfo item = (NotificationInfo) notifierList
							.getValueAt(i, 1);
					if (item != null) {
						notifierList.setValueAt(
								(currentValues.contains(item.getID()) ? Boolean.TRUE
										: Boolean.FALSE), i, 0);
					}
				}
			}

			notifierList.setToolTipText ( GUIResources.getText("tooltip", "Select notifiers to associate with the group"));

		}

		/**
		 * Collects the IDs of checked rows in row order and replaces the group list with them.
		 * With nothing checked, the group becomes an empty list.
		 */
		public void commitChanges(NotificationInfo notification) {
			List<Object> selectedNotifiers = new LinkedList<Object>();
			int rowCount = notifierList.getRowCount();
			for (int i = 0; i < rowCount; ++i) {
				if (Boolean.TRUE.equals(notifierList.getValueAt(i, 0))) {
					NotificationInfo item = (NotificationInfo) notifierList
							.getValueAt(i, 1);
					if (item != null) {
						selectedNotifiers.add(item.getID());
					}
				}
			}
			notification.setGroup(selectedNotifiers);
		}
	}


	/**
	 * Square color swatch sized from a label. Example: a label with preferred height 20 and insets
	 * 2 and 2 gives a 14 by 14 icon.
	 */
	static private class ColorIcon implements Icon {

		private final int height;
		private final Color color;

		ColorIcon(JLabel label, Color c) {
			this.color = c;
			Insets insets = label.getInsets();
			this.height = label.getPreferredSize().height
					- (insets.top + insets.bottom) - 2;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = getIconWidth();
			int h = getIconHeight();
			// The fill is drawn first, then an outline in the component's foreground color.
			// drawRect covers one more pixel than the fill on the right and bottom edges.
			g.setColor(color);
			g.fillRect(x, y, w, h);
			g.setColor(c.getForeground());
			g.drawRect(x, y, w, h);
		}

		/**
		 * Width always equals height, so the swatch stays square.
		 */
		public int getIconWidth() {
			return getIconHeight();
		}

		public int getIconHeight() {
			return height;
		}
	}

	/**
	 * Mouse handler that calls setAll on the given SchedulePane only for clicks with a count above
	 * one, so a single click does nothing.
	 */
	static private class SetAllAction extends MouseAdapter {

		private final SchedulePane schedule;

		SetAllAction(SchedulePane sp) {
			this.schedule = sp;
		}

		public void mouseClicked(MouseEvent evt) {
			if (evt.getClickCount() > 1) {
				schedule.setAll();
			}
		}
	}

	/**
	 * Mouse handler that calls clearAll on the given SchedulePane only for double or later clicks.
	 */
	static private class ClearAllAction extends MouseAdapter {

		private final SchedulePane schedule;

		ClearAllAction(SchedulePane sp) {
			this.schedule = sp;
		}

		public void mouseClicked(MouseEvent evt) {
			if (evt.getClickCount() > 1) {
				schedule.clearAll();
			}
		}
	}

	// keeps the combo box from growing taller than its preferred height
	static private class MaximumSizeComboBox extends JComboBox {
		/**
		 * Only the height is capped; the width still comes from the superclass, so the box can
		 * widen in a row but not grow taller.
		 */
		public Dimension getMaximumSize() {
			Dimension dim = super.getMaximumSize();
			dim.height = getPreferredSize().height;
			return dim;
		}
	}

	/**
	 * Every method pane writes its edited fields into the NotificationInfo it is given; the caller
	 * chooses which object receives the changes.
	 */
	static private interface ChangeCommiter {
		public void commitChanges(NotificationInfo notification);
	}
}
