/*
 * Builds and runs the settings pane that starts or stops data collection for InterMapper Reports
 * and edits its options: the oldest data to collect, the collection schedule, the global retention
 * policy and, for some protocol versions, auto-recording. refresh() requests every
 * "pref.reportsserver.*" preference through the connection. handleKaliResponse parses the reply
 * into the shared prefs map and hands the values to an Initializer, which fills the controls on
 * the event thread. Each user change is sent to the server at once as a preflist XML setProperty,
 * and SettingsChangeListener or DatabaseEnabledListener handles the reply. The modal dialogs edit
 * the server address, port, user name and password, working from the same prefs map.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericSeparator;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntryFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReportsServerPane extends ServerSettingsPane implements KaliEventListener, ActionListener, PropertyChangeListener, ChangeListener {

	public static final String RETENTION_POLICY_PREF = "pref.reportsserver.retention.policy";
	public static final String REPORTS_ENABLED_PREF = "pref.reportsserver.enabled";
	
	/**
	 * Wildcard key: refresh() fetches every Reports preference with it, and DatabaseConfigDialog
	 * sends its whole preflist under it.
	 */
	private static final String REPORTS_SERVER_PREFS = "pref.reportsserver.*";
	/**
	 * The value under this key in a response is expected to be a List of profile maps, which
	 * handleKaliResponse passes to profilelist.
	 */
	private static final String OLD_DATA_EXPORT_PROFILES = "pref.reportsserver.olddata.profilelist";
	private static final String SERVER_STATUS_PREF = "pref.reportsserver.display";
	
	private final LabelPane retentionPolicyLabel = new LabelPane(GUIResources.getText("label", "Unless otherwise specified, InterMapper will apply this Data Retention Policy to data from devices and interfaces."));

	/**
	 * Its selection is the collection state shown to the user: selected means collecting and the
	 * text reads "Stop", unselected reads "Start".
	 */
	private final JToggleButton useDatabase = new JToggleButton(GUIResources.getText("button", "Start"), false);
	private final IMMLPane serverMessage = new IMMLPane(true);
	private final JButton configure = new JButton(GUIResources.getText("button", "Configure..."));
	private final JButton useRemoteDatabase = new JButton(GUIResources.getText("button", "Use Remote Reports Server..."));
	private final JCheckBox activateAutoRecord = new JCheckBox(GUIResources.getText("button", "Activate all automatically recorded variables"), true);
	private final ExportProfileList profilelist = new ExportProfileList();
	/**
	 * The spinner has no lower bound, and its upper bound is the moment the pane was built. It
	 * steps by whole days.
	 */
	private final JSpinner oldestCollectionDate = new JSpinner(new SpinnerDateModel(new Date(), null, new Date(), Calendar.DAY_OF_MONTH));
	/**
	 * Shares profilelist as its model, so replacing the list in Initializer.run changes the
	 * choices offered.
	 */
	private final GenericComboBox oldDataProfile = new GenericComboBox(new ListComboBoxModel<ExportProfile>(profilelist));
	private final IMMLPane oldDataProfileDescription = new IMMLPane(true);
	private final RetentionPolicyPane policyPane = new RetentionPolicyPane();
	/**
	 * Debounces edits to oldestCollectionDate: stateChanged restarts it, and a single firing after
	 * 3000 ms with no new change sends the date to the server.
	 */
	private final Timer spinnerTimer;
	/**
	 * Cache of the last preference map received from the server. The dialogs are given this same
	 * map, so they show the values it holds when they open.
	 */
	private final Map<String, Object> prefs = new HashMap<String, Object>(6);
	/**
	 * A single instance is reused for every enable or disable request, so it can match responses
	 * to the event ID that setProperty returned.
	 */
	private final DatabaseEnabledListener setEnabledListener = new DatabaseEnabledListener(this);
	/**
	 * Created on the first refresh and kept, so dispose() and later refreshes can unregister the
	 * exact instance that was added.
	 */
	private PropertyChangeListener propertyChangeDelegate;
	/**
	 * Address opened by the Configure button. Initializer.run derives it from the server's URL
	 * preference or from the address and port, and it is null when neither is set.
	 */
	private String url;
	/**
	 * Starts true so the first refresh asks the server. handleKaliResponse sets it to whether that
	 * reply was HTTP 200.
	 */
	private boolean supportsDatabase = true;

	public ReportsServerPane(IMConnection connection) {
		super(connection);

		// Repeats are turned off below, so each restart yields exactly one firing, which
		// actionPerformed turns into a setProperty call.
		spinnerTimer = new Timer(3000, this);
		spinnerTimer.stop();
		spinnerTimer.setRepeats(false);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		JLabel label = new JLabel(GUIResources.getText("label", "Data collection for Reports"));
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		
		// The toggle gets 10 extra pixels of preferred width, giving room for its text when it
		// switches between "Start" and "Stop".
		JComponent row = new Box(BoxLayout.LINE_AXIS);
		useDatabase.putClientProperty("JButton.buttonType", "toggle");
		Dimension dmSize = useDatabase.getPreferredSize();
		dmSize.width += 10;
		useDatabase.setPreferredSize(dmSize);
		row.add(useDatabase);
		row.add(Box.createRigidArea(new Dimension(8,0)));
		label.setLabelFor(useDatabase);
		row.add(label);
		row.add(Box.createHorizontalGlue());
		add(row);
		add(Box.createVerticalStrut(2));

		Dimension gap = new Dimension(4,0);
		
		row = new Box(BoxLayout.LINE_AXIS);
		row.add(configure);
		row.add(Box.createRigidArea(gap));
		row.add(Box.createHorizontalGlue());
		row.add(useRemoteDatabase);
		add(row);
		add(Box.createVerticalStrut(2));

		serverMessage.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		serverMessage.setBackground(UIManager.getColor("Label.background"));
		serverMessage.setForeground(UIManager.getColor("Label.foreground"));
		serverMessage.setOpaque(false);
		serverMessage.setCursor(null);
		serverMessage.setText("\\gi3\\" + GUIResources.getText("label", "Waiting for status from server..."));
		add(serverMessage);
		
		add(Box.createVerticalStrut(10));
		add(new GenericSeparator(0));
		add(Box.createVerticalStrut(12));

		add(new LabelPane(GUIResources.getText("label", "Every minute, InterMapper Reports will retrieve current data points from this server.  In addition, InterMapper Reports will collect earlier data on the schedule specified below:")));
		add(Box.createVerticalStrut(8));

		row = new Box(BoxLayout.LINE_AXIS);
		JLabel oldestCollectionDataLabel = new JLabel(GUIResources.getText("label", "Oldest data to collect:"));
		oldestCollectionDataLabel.setHorizontalAlignment(JLabel.TRAILING);
		oldestCollectionDataLabel.setLabelFor(oldestCollectionDate);
		row.add(oldestCollectionDataLabel);
		row.add(Box.createRigidArea(gap));
		// The spinner editor's text field is found whether the editor is a DefaultEditor or a bare
		// text field. Any other editor type skips the width cap.
		JComponent editor = oldestCollectionDate.getEditor();
		JTextField textField;
		if (editor instanceof JSpinner.DefaultEditor) {
			textField = ((JSpinner.DefaultEditor)editor).getTextField();
		} else if (editor instanceof JTextField) {
			textField = (JTextField)editor;
		} else {
			textField = null;
		}
		if (textField != null) {
			// Caps the field's preferred width at the width of the current date text plus four
			// digits, so a wide default width does not stretch the row.
			int width = textField.getFontMetrics(textField.getFont()).stringWidth("0000" + textField.getText());
			Dimension size = textField.getPreferredSize();
			if (size.width > width) {
				size.width = width;
				textField.setPreferredSize(size);
			}
		}
		// Pins the spinner's size. Minimum is the editor's preferred size, and maximum is the
		// spinner's preferred width with the taller of the two preferred heights. Setting both
		// editor and spinner keeps BoxLayout from stretching it across the row.
		Dimension size = editor.getPreferredSize();
		editor.setMinimumSize(size);
		Dimension maxSize = editor.getMaximumSize();
		maxSize.height = size.height;
		size = oldestCollectionDate.getPreferredSize();
		if (maxSize.height < size.height)
			maxSize.height = size.height;
		size = maxSize;
		maxSize = oldestCollectionDate.getPreferredSize();
		maxSize.height = size.height;
		editor.setMaximumSize(maxSize);
		oldestCollectionDate.setMaximumSize(maxSize);
		row.add(oldestCollectionDate);
		row.add(Box.createHorizontalGlue());
		add(row);
		add(Box.createVerticalStrut(4));

		row = new Box(BoxLayout.LINE_AXIS);
		JLabel oldDataProfileLabel = new JLabel(GUIResources.getText("label", "Collection Schedule:"));
		oldDataProfileLabel.setHorizontalAlignment(JLabel.TRAILING);
		oldDataProfileLabel.setLabelFor(oldDataProfile);
		row.add(oldDataProfileLabel);
		row.add(Box.createRigidArea(gap));
		row.add(oldDataProfile);
		row.add(Box.createHorizontalGlue());
		add(row);
		add(Box.createVerticalStrut(2));
		
		// The combo's preferred width is the width of this sample string in the combo's font, and
		// its height is the standard combo height.
		int tempWidth = GraphicsUtilities.getTextWidth("GraduallyGradually", oldDataProfile.getFont());
		Dimension dimSize = new Dimension(tempWidth, GuiUtils.getStdComboBoxHeight());
		oldDataProfile.setPreferredSize(dimSize);

		row = new Box(BoxLayout.LINE_AXIS);
		JLabel odpDescriptionLabel = new JLabel("");
		odpDescriptionLabel.setLabelFor(oldDataProfileDescription);
		row.add(odpDescriptionLabel);
		row.add(Box.createRigidArea(gap));
		oldDataProfileDescription.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		oldDataProfileDescription.setBackground(UIManager.getColor("Label.background"));
		oldDataProfileDescription.setForeground(UIManager.getColor("Label.foreground"));
		oldDataProfileDescription.setOpaque(false);
		oldDataProfileDescription.setCursor(null);
		oldDataProfileDescription.setText("\\i3\\" + GUIResources.getText("label", "Waiting for data from server..."));
		row.add(oldDataProfileDescription);
		row.add(Box.createHorizontalGlue());
		add(row);
		add(Box.createVerticalStrut(14));
		
		policyPane.setGlobal(true);
		Version protocolVersion = connection.getProtocolVersion();
		// When the server supports per-dataset policies, the global policy pane and its label are
		// never added here, and checkEnabled keeps them hidden as well.
		if (!connection.isPerDatasetRetentionPolicySupported()) {
			add(retentionPolicyLabel);
			add(Box.createVerticalStrut(8));
			policyPane.setEnabled(true);
			add(policyPane);
			add(Box.createVerticalStrut(8));
		}
		
		// The auto-record option only applies to protocol versions from 1.3 up to, but not including, 1.4.
		if (protocolVersion != null && (protocolVersion.compareTo("1.3") >= 0 && protocolVersion.compareTo("1.4") < 0)) {
			// For other protocol versions the row is never added, so later visibility changes to
			// activateAutoRecord have no visible effect.
			row = new Box(BoxLayout.LINE_AXIS);
			activateAutoRecord.setVisible(true);
			activateAutoRecord.setEnabled(!useDatabase.isSelected());
			row.add(activateAutoRecord);
			row.add(Box.createHorizontalGlue());
			add(row);
		}
		
		// Align the labels horizontally with the policyPane's label.
		JComponent comp = policyPane.getLabel();
		size = oldestCollectionDataLabel.getPreferredSize();
		Dimension size2 = comp.getPreferredSize();
		// Uses the wider of the two labels so that all four labels in the column share one width.
		if (size.width < size2.width)
			size.width = size2.width;
		// Set the minimum and maximum width so that the borders line up nicely.
		oldestCollectionDataLabel.setPreferredSize(size);
		oldestCollectionDataLabel.setMaximumSize(size);
		oldDataProfileLabel.setPreferredSize(size);
		oldDataProfileLabel.setMaximumSize(size);
		odpDescriptionLabel.setPreferredSize(size);
		odpDescriptionLabel.setMaximumSize(size);
		odpDescriptionLabel.setMinimumSize(size);
		comp.setPreferredSize(size);
		comp.setMaximumSize(size);

		// oldDataProfile gets no listener here. Initializer.run adds it after loading the list, so
		// changes made before the first server reply are not sent.
		useDatabase.addActionListener(this);
		useRemoteDatabase.addActionListener(this);
		configure.addActionListener(this);
		oldestCollectionDate.addChangeListener(this);
		activateAutoRecord.addActionListener(this);
		policyPane.getComboBox().addActionListener(this);
		// The panel starts enabled, so this call changes its state and runs checkEnabled. That
		// disables the controls until the server's reply re-enables them.
		setEnabled(false);

		// Initialize tool tips.
		useDatabase.setToolTipText(GUIResources.getText("tooltip", "Start or stop data collection for reports"));
		useRemoteDatabase.setToolTipText(GUIResources.getText("tooltip", "Specify Reports Server connection info"));
		configure.setToolTipText(GUIResources.getText("tooltip", "Click to configure the InterMapper Reports server"));
		oldestCollectionDate.setToolTipText(GUIResources.getText("tooltip", "Enter date and time of oldest data to collect"));
		oldDataProfile.setToolTipText(GUIResources.getText("tooltip", "Choose collection schedule for old data"));
		activateAutoRecord.setToolTipText(GUIResources.getText("tooltip", "Automatically record specially designated probe values"));

		GuiUtils.changeNonEditableComponents(this);
	}

	/**
	 * Unregisters the same delegate refresh() added for both properties, and closes the policy
	 * pane only if it was initialised.
	 */
	public void dispose() {
		super.dispose();

		if (propertyChangeDelegate != null) {
			connection.removePropertyChangeListener(REPORTS_ENABLED_PREF, propertyChangeDelegate);
			connection.removePropertyChangeListener(SERVER_STATUS_PREF, propertyChangeDelegate);
			propertyChangeDelegate = null;
		}

		if (policyPane.isInitialized())
			policyPane.close(connection);
	}

	public String getName() {
		return "Reports Server";
	}

	/**
	 * Always returns null. The handlers send each setting to the server as soon as it changes,
	 * rather than collecting changes here.
	 */
	public Map<String, Object> getChanges(boolean apply) {
		if (spinnerTimer.isRunning()) {
			spinnerTimer.setDelay(0);
			spinnerTimer.restart();
		}

		return null;
	}

	/**
	 * Always true, which matches getChanges returning nothing to collect.
	 */
	public final boolean updateImmediately() {
		return true;
	}

	public final void refresh() {
		refresh(false);
	}

	/**
	 * Does nothing unless the pane is uninitialised or force is set. It also skips the server
	 * request once a reply has shown that the server lacks the feature. The wait cursor and the
	 * disabled state last until Initializer.run resets them.
	 */
	private void refresh(boolean force) {
		if (!initialized || force) {
			policyPane.close(connection);

			if (supportsDatabase) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				setEnabled(false);

				// The delegate is removed before being added again, so repeated refreshes never
				// register it twice for a property.
				if (propertyChangeDelegate != null) {
					connection.removePropertyChangeListener(REPORTS_ENABLED_PREF, propertyChangeDelegate);
					connection.removePropertyChangeListener(SERVER_STATUS_PREF, propertyChangeDelegate);
				} else {
					propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
				}
				policyPane.refresh(connection);
				connection.addPropertyChangeListener(REPORTS_ENABLED_PREF, propertyChangeDelegate);
				connection.addPropertyChangeListener(SERVER_STATUS_PREF, propertyChangeDelegate);

				// The "profilelist" parser lets the reply turn that tag into a list.
				// handleKaliResponse removes it again after each reply.
				connection.setTagParser("profilelist", new KaliListParser());
				connection.getProperty(REPORTS_SERVER_PREFS, this, false);
			}
		}
	}

	/**
	 * checkEnabled runs only when the enabled state actually changes. For example,
	 * setEnabled(true) on an already enabled pane leaves the child controls as they are.
	 */
	public void setEnabled(boolean b) {
		boolean enabled = isEnabled();
		super.setEnabled(b);
		if (enabled != isEnabled())
			checkEnabled();
	}

	/**
	 * Runs when the connection reports a change to the enabled preference or the server status.
	 * Enabled changes may reload the pane, and status changes fetch the new message text.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();
		if (REPORTS_ENABLED_PREF.equalsIgnoreCase(property)) {
			String value = connection.getClientProperty(REPORTS_ENABLED_PREF);
			if (value != null) {
				// A value such as "<preflist><pref
				// key='pref.reportsserver.enabled'>true</pref></preflist>" yields "true". That
				// bare word is stored back as the client property, and the method returns without
				// refreshing.
				Pattern p = Pattern.compile("<preflist><pref key='"+REPORTS_ENABLED_PREF+"'>(\\w*)</pref></preflist>");
				Matcher m = p.matcher(value);
				if (m.matches() && m.groupCount() > 0) {
					value = m.group(1);
					connection.setClientProperty(REPORTS_ENABLED_PREF, value);
					return;
				}
			}
			// Reloads only when the value is missing or disagrees with the toggle. A value of
			// "true" while the toggle is already selected does nothing.
			if (value == null || (useDatabase.isSelected() != Boolean.valueOf(value).booleanValue()))
				refresh();
		} else if (SERVER_STATUS_PREF.equalsIgnoreCase(property))
			ServerMessageListener.update(connection, serverMessage);
	}

	/**
	 * Sends the matching setting for whichever control fired. It also handles the debounce timer
	 * and the two buttons that open the Reports page or the server settings dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == useDatabase) {
			boolean usingDatabase = useDatabase.isSelected();
		
			if (!usingDatabase) {
				// Ask for confirmation that the user wants to disable reporting.
				Object value = prefs.get("pref.reportsserver.server");
				String address = (value == null) ? GUIResources.getText("label", "the configured Reports Server") : value.toString().trim();
				String status = GUIResources.getText("errors", "This will disable reporting to {0}.");
				String reason = GUIResources.getText("errors", "The InterMapper Server will no longer export data to {0}.");
				int option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(this),
					MessageFormat.format(status, address), MessageFormat.format(reason, address),
					GUIResources.getText("errors", "Disable Reports"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, null, GUIResources.getText("button", "Cancel"),
					CGenericDialog.DOCUMENT_MODAL, true);
				
				// Any choice other than OK (index 0) puts the toggle back to selected and "Stop".
				// The listener is detached meanwhile, so restoring the state does not fire this
				// handler again.
				if (option != 0) {
					useDatabase.removeActionListener(this);
					useDatabase.setSelected(true);
					useDatabase.setText(GUIResources.getText("button", "Stop"));
					useDatabase.addActionListener(this);
					return;
				}
			}

			// The toggle is disabled until DatabaseEnabledListener.run calls checkEnabled after
			// the reply. setExpectedEventID is called only after setProperty returns, and the
			// listener's handling of earlier replies covers a response that arrives first.
			checkEnabled();
			useDatabase.setEnabled(false);
			String pref = REPORTS_ENABLED_PREF;
			int responseTag = connection.setProperty(REPORTS_ENABLED_PREF, createXML(REPORTS_ENABLED_PREF, String.valueOf(usingDatabase)), setEnabledListener);
			if (usingDatabase)
				refresh();
			setEnabledListener.setExpectedEventID(responseTag);
		} else if (source == useRemoteDatabase) {
			
			configureDatabaseServer(null);
			
		} else if (source == configure) {
			
			// Nothing happens when no URL has been derived. Failures to open the browser are
			// passed to CDebug.handleError.
			if (url != null && url.length() > 0) {
				try {					
					CUtils.openURL(url);
				} catch (IOException ioe) {
					CDebug.handleError("ReportsServerPane", ioe);
				} catch (URISyntaxException badUri) {
					CDebug.handleError("ReportsServerPane", badUri);
				}
			}
			
		} else if (source == spinnerTimer) {
			
			// The server stores seconds, so milliseconds are divided by 1000. For example, 90,500
			// ms is sent as "90".
			Date date = (Date)oldestCollectionDate.getValue();
			String pref = "pref.reportsserver.oldestdata";
			connection.setProperty(pref, createXML(pref, String.valueOf(date.getTime() / 1000L)), new SettingsChangeListener(this));
			
		} else if (source == oldDataProfile) {

			// A profile with a null ID is sent as an empty string. The description below is
			// refreshed even when no profile is selected.
			ExportProfile profile = (ExportProfile)((JComboBox<?>)source).getSelectedItem();
			if (profile != null) {
				String pref = "pref.reportsserver.olddata.profile";
				Object id = profile.getID();
				if (id == null)
					id = "";
				connection.setProperty(pref, createXML(pref, String.valueOf(id)), new SettingsChangeListener(this));
			}
			updateOldDataProfileDescription();

	    // If the user chose a new policy, then that's all they need to do.
		} else if (source == policyPane.getComboBox()) {
		    // Sends only once the pane is initialised and the prefs cache holds a policy that
		    // differs from the choice. The cache is updated even when the pane is not showing, but
		    // the server request is made only while it is showing.
		    if (policyPane.isEnabled() && policyPane.isInitialized()) {
		        String pref = RETENTION_POLICY_PREF;
		        Object policy = policyPane.getSelectedPolicy();
		        if (policy != null && !prefs.isEmpty() && prefs.containsKey(RETENTION_POLICY_PREF) && !policy.equals(prefs.get(RETENTION_POLICY_PREF))) {
		        	prefs.put(RETENTION_POLICY_PREF, policy);
		        	if (policyPane.isShowing()) {
		        		connection.setProperty(RETENTION_POLICY_PREF, createXML(RETENTION_POLICY_PREF, policy.toString()), new SettingsChangeListener(this));
		        	}
		        }
		    }
		    
		} else if (source == activateAutoRecord && activateAutoRecord.isShowing()) {
			
			// Reached only while the checkbox is showing. Otherwise a click on it falls through
			// with no request.
			String pref = "pref.reportsserver.autorecord";
	        connection.setProperty(pref, createXML(pref, String.valueOf(activateAutoRecord.isSelected())), new SettingsChangeListener(this));
		}
	}
	
	/**
	 * Each spinner change pushes the send back by another 3 seconds.
	 */
	public void stateChanged(ChangeEvent e) {
		spinnerTimer.restart();
	}

	/**
	 * Receives the reply to refresh()'s preference request. It may run off the event thread, so it
	 * only parses values into locals and the prefs cache, then queues an Initializer to update the
	 * Swing controls.
	 */
	public void handleKaliResponse(KaliResponse evt) {
		initialized = true;

		int responseCode = evt.getResponseCode();
		supportsDatabase = (responseCode == HttpURLConnection.HTTP_OK);

		String status = null;
		// These are the fallbacks used when a key is missing: a fixed oldest-data time, policy
		// "0", auto-record on, schedule "Hourly" and port 0.
		long oldestData = 788936400000L;
		Object defaultPolicy = "0";
		boolean autoRecord = true;
		List<?> profileListData = null;
		String urlString = null, address = "", currentOldDataProfile = "";
		boolean enabled = false;
		int port = 0;

		// Codes 300, 401 and 406 leave the pane showing the unsupported state without logging. Any
		// other non-200 code is also passed to KaliDebug.
		if (!supportsDatabase) {
			switch (responseCode) {
				case HttpURLConnection.HTTP_MULT_CHOICE:
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
					break;
				default:
					KaliDebug.handleError(evt);
					break;
			}
		} else {
			Object originalObj = evt.getValue();
			if (originalObj == null) {
				return;
			}
			Map<String, Object> valueMap = null;

			// The cast to Map fails for any other value type. The catch leaves valueMap null, so a
			// bare LinkedList reply can be taken as the profile list instead.
			try {
					valueMap = (Map<String, Object>) originalObj;
			} catch (Exception e) {
			}

			// A list reply keeps the previous prefs, so the fields below are parsed again from the
			// cached map. A Map reply replaces the cache entirely.
			if (valueMap == null && originalObj instanceof LinkedList<?>) {
					profileListData = (List<?>) originalObj;
			} else if (valueMap != null) {
					prefs.clear();
					prefs.putAll(valueMap);
			}
			
			// When the cache is empty, every local keeps its fallback, and the Initializer still
			// runs with them.
			if (!prefs.isEmpty()) {
				Object value = prefs.get("pref.reportsserver.server");
				String strValue = (value == null) ? "" : value.toString().trim();
				address = strValue;

				value = prefs.get("pref.reportsserver.port");
				strValue = (value == null) ? "" : value.toString().trim();
				// A missing or non-numeric port such as "abc" becomes 0, which leaves the port out
				// of the derived URL.
				try {
					port = Integer.parseInt(strValue);
				} catch (Throwable t) {
					port = 0;
				}

				value = prefs.get("pref.reportsserver.url");
				strValue = (value == null) ? null : value.toString().trim();
				urlString = strValue;
				// The raw URL is published as a client property, and each "${SAMEHOST}" in the
				// local copy is replaced by the connection's host name.
				if (urlString != null) {
					connection.setClientProperty("pref.reportsserver.url", strValue);
					urlString = urlString.replaceAll("\\$\\{SAMEHOST\\}", connection.getHost());
				}
				
				value = prefs.get(REPORTS_ENABLED_PREF);
				strValue = (value == null) ? "" : value.toString().trim();
				enabled = Boolean.valueOf(strValue).booleanValue();

				value = prefs.get("pref.reportsserver.oldestdata");
				if (value != null) {
					try {
						oldestData = Long.parseLong(value.toString().trim()) * 1000L;
					} catch (Throwable t) {
					}
				}

				value = prefs.get("pref.reportsserver.olddata.profile");
				// The first character is title-cased so it can match a profile ID, turning "daily"
				// into "Daily". An empty value stays empty.
				currentOldDataProfile = (value == null) ? "Hourly" : value.toString().trim();
				if (currentOldDataProfile.length() > 0)
					currentOldDataProfile = Character.toTitleCase(currentOldDataProfile.charAt(0)) + currentOldDataProfile.substring(1);

				value = prefs.get(SERVER_STATUS_PREF);
				if (value != null) {
					status = value.toString();
				}

				// A profile list held in the preference map takes precedence over one passed as
				// the bare reply value.
				value = prefs.get(OLD_DATA_EXPORT_PROFILES);
				if (value instanceof List<?>) {
					profileListData = (List<?>) value;
				}

				value = prefs.get(RETENTION_POLICY_PREF);
				if (value != null)
					defaultPolicy = value;

				value = prefs.get("pref.reportsserver.autorecord");
				if (value != null) {
					autoRecord = Boolean.valueOf(value.toString().trim()).booleanValue();
				}
			}
		}
		// Pairs with the setTagParser call in refresh(), so the parser is installed only for the
		// duration of this request.
		connection.removeTagParser("profilelist");

        EventQueue.invokeLater(new Initializer(urlString, address, port, enabled, defaultPolicy, oldestData,
                currentOldDataProfile, profileListData, status, autoRecord));
	}
	
	/* Applies the settings received from the server to the controls on the event thread. */
	private class Initializer implements Runnable {
		private final String urlString;
		private final String address;
		private final int port;
		private final boolean enabled;
		private final boolean autoRecord;
		private final long oldestData;
		private final Object defaultPolicy;
		private final Object currentOldDataProfile;
		private final List<?> profileListData;
		private final String status;


		Initializer(final String urlStr, final String addr,
				final int portnum, final boolean using,
				final Object policy, final long oldData,
				final Object oldProfile, final List<?> profiles,
				final String msg, final boolean autorec) {
			urlString = urlStr;
			address = addr;
			port = portnum;
			enabled = using;
			oldestData = oldData;
			defaultPolicy = policy;
			currentOldDataProfile = oldProfile;
			profileListData = profiles;
			status = msg;
			autoRecord = autorec;
		}

		public void run() {
			setCursor(null);

			if (urlString != null && urlString.length() > 0) {
				url = urlString;
			} else if (address != null && address.length() > 0) {
				StringBuilder urlStr = new StringBuilder(address.length() + 8 + 2 + 5);
				urlStr.append("https://").append(address);
				if (port > 0)
					urlStr.append(':').append(String.valueOf(port));
				url = new String(urlStr);
			} else {
				url = null;
			}

            // Each control's listener is detached while its value is set from the server, so
            // loading the values does not send them straight back as user changes.
            JComboBox policyChoice = policyPane.getComboBox();
			policyChoice.removeActionListener(ReportsServerPane.this);
		    policyPane.setSelectedPolicy(defaultPolicy);
		    policyChoice.addActionListener(ReportsServerPane.this);

			oldestCollectionDate.removeChangeListener(ReportsServerPane.this);
			oldestCollectionDate.setValue(new Date(oldestData));
			oldestCollectionDate.addChangeListener(ReportsServerPane.this);

			// profilelist is refilled first, so findID searches the new entries. An unmatched ID
			// presumably selects nothing, which hides the description.
			oldDataProfile.removeActionListener(ReportsServerPane.this);
            @SuppressWarnings("unchecked")
            List<Map<?,String>> listData = (List<Map<?,String>>)profileListData;
			profilelist.setList(listData);
			Object entry = profilelist.findID(currentOldDataProfile);
			oldDataProfile.setSelectedItem(entry);
			updateOldDataProfileDescription();
			oldDataProfile.addActionListener(ReportsServerPane.this);

			Version protocolVersion = connection.getProtocolVersion();
			// Auto-record can be changed only while collection is stopped.
			activateAutoRecord.setVisible(protocolVersion != null && (protocolVersion.compareTo("1.3") >= 0 && protocolVersion.compareTo("1.4") < 0));
			activateAutoRecord.setSelected(autoRecord);
			activateAutoRecord.setEnabled(!enabled);

			// When the server lacks the feature and sent no status, the message is left alone,
			// keeping the text checkEnabled shows for that case.
			if (supportsDatabase || status != null) {
				serverMessage.setText((status != null) ? status : "");
				serverMessage.setSize(serverMessage.wrapToWidth(getWidth()));
			}

			// setSelected on a toggle fires no action event, so the text is updated here by hand.
			// The final setEnabled call then runs checkEnabled only if the panel's state changes.
			if (enabled == useDatabase.isSelected())
				checkEnabled();
			else {
				useDatabase.setSelected(enabled);
				String txt;
				if (enabled)
					txt = GUIResources.getText("button", "Stop");
				else
					txt = GUIResources.getText("button", "Start");
				useDatabase.setText(txt);
			}
            
            serverMessage.setVisible(serverMessage.getText().length() > 0);

			revalidate();
			repaint();

			setEnabled(supportsDatabase);
		}
	}

	public void handleKaliUpdate(KaliUpdate evt) {
	}

	/**
	 * Derives the state of every control from three inputs: whether the server supports the
	 * feature, whether the panel is enabled, and whether collection is on. Configure additionally
	 * needs a non-empty URL.
	 */
	protected void checkEnabled() {
		boolean enabled = (supportsDatabase && isEnabled());
		useDatabase.setEnabled(enabled);
		useRemoteDatabase.setEnabled(enabled);
		oldDataProfile.setEnabled(enabled);
		oldestCollectionDate.setEnabled(enabled);

		boolean usingDatabase = useDatabase.isSelected();

		// Hide the global retention policy when the server supports per-dataset policies.
		Version protocolVersion = connection.getProtocolVersion();
		boolean showPolicyPane;

		// With per-dataset support, the pane is hidden regardless of the other two inputs.
		// Otherwise it shows only while the panel is enabled and collection is on.
		if (connection.isPerDatasetRetentionPolicySupported()) {
			showPolicyPane = false;
		} else {
			showPolicyPane = enabled && usingDatabase;
		}
		policyPane.setEnabled(showPolicyPane);
		policyPane.setVisible(showPolicyPane);
		retentionPolicyLabel.setVisible(policyPane.isVisible());
		
		// The auto-record option only applies to protocol versions from 1.3 up to, but not including, 1.4.
		activateAutoRecord.setVisible(protocolVersion != null && (protocolVersion.compareTo("1.3") >= 0 && protocolVersion.compareTo("1.4") < 0));

		// The auto-record option can only be changed while data collection is not running.
		enabled = (enabled && usingDatabase);
		activateAutoRecord.setEnabled(!enabled);
		// From here on, enabled means "usable and collecting", so auto-record is locked while
		// collecting and Configure works only while collecting.
		configure.setEnabled(enabled && url != null && url.length() > 0);

		String txt;
		if (usingDatabase)
			txt = GUIResources.getText("button", "Stop");
		else
			txt = GUIResources.getText("button", "Start");
		useDatabase.setText(txt);

		// Replaces the status text with an upgrade notice naming server version 5.0, wrapped to
		// the panel's current width.
		if (!supportsDatabase) {
			final String line1 = "\\g1b+\\" + GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
			final String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
			serverMessage.setText(line1 + "\n" + MessageFormat.format(line2, "5.0"));
			serverMessage.setSize(serverMessage.wrapToWidth(getWidth()));
		}
	}

	/**
	 * The dialog's owner is the active window when that is a Frame or Dialog, falling back to this
	 * pane's frame. wasCancelled is read right after the constructor, which shows the dialog
	 * through init. A confirmed change forces a full reload.
	 */
	private boolean configureDatabaseServer(Component msg) {
		final Window win = WindowManager.getActiveWindow(this);
		final DatabaseConfigDialog dialog;
		if (win instanceof Frame)
			dialog = new DatabaseFullConfigDialog((Frame)win, connection, prefs, msg);
		else if (win instanceof Dialog)
			dialog = new DatabaseFullConfigDialog((Dialog)win, connection, prefs, msg);
		else
			dialog = new DatabaseFullConfigDialog(JOptionPane.getFrameForComponent(this), connection, prefs, msg);
		boolean changed = !dialog.wasCancelled();
		if (changed)
			refresh(true);
		
		return changed;		
	}
	
	/**
	 * Same flow as configureDatabaseServer, but it edits only the password and uses the non-forced
	 * refresh(), which acts only while the pane is uninitialised.
	 */
	private boolean configureDatabasePassword(Component msg) {
		final Window win = WindowManager.getActiveWindow(this);
		final DatabaseConfigDialog dialog;
		if (win instanceof Frame)
			dialog = new DatabaseConfigDialog((Frame)win, connection, prefs, msg);
		else if (win instanceof Dialog)
			dialog = new DatabaseConfigDialog((Dialog)win, connection, prefs, msg);
		else
			dialog = new DatabaseConfigDialog(JOptionPane.getFrameForComponent(this), connection, prefs, msg);
		boolean changed = !dialog.wasCancelled();
		if (changed)
			refresh();
		
		return changed;		
	}

	/**
	 * getDescription never returns null, so the description is hidden only when no profile is
	 * selected.
	 */
	private void updateOldDataProfileDescription() {
		ExportProfile profile = (ExportProfile)oldDataProfile.getSelectedItem();
		String description;
		if (profile != null)
			description = profile.getDescription();
		else
			description = null;
		oldDataProfileDescription.setText(description);
		// For example, in a pane 400 pixels wide with the description at x = 120, the text wraps
		// at 280 pixels.
		oldDataProfileDescription.setVisible(description != null);
		// There's no point in trying to use the preferred size, the whole point
		// of this is so that we can handle the case when the preferred size
		// is too large.  This is important because the pane might not even
		// have an explicit width set yet.
		oldDataProfileDescription.setSize(oldDataProfileDescription.wrapToWidth(getWidth() - oldDataProfileDescription.getX()));
	}

	/**
	 * Modal dialog that edits the Reports password. Its constructor builds and shows it through
	 * init, and OK sends the fields as one preflist under REPORTS_SERVER_PREFS.
	 */
	private static class DatabaseConfigDialog extends CGenericDialog implements ActionListener {

		protected final JLabel passLabel = new JLabel(GUIResources.getText("label", "Password:"));
		protected final JTextField passField = new PassivePasswordField(12);
		protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));

		protected final IMConnection connection;
		protected final Map<String, Object> prefs;
		/**
		 * Starts true and becomes false only when OK is pressed. changePerformed sets it back to
		 * true when the server rejects the change.
		 */
		protected boolean cancelled = true;
	
		DatabaseConfigDialog(Dialog d, IMConnection conn, Map<String, Object> prefs, Component msg) {
			super(d, GUIResources.getText("title", "IM Reports Password"), true);
			connection = conn;
			this.prefs = prefs;
			init(msg);
		}
	
		DatabaseConfigDialog(Frame f, IMConnection conn, Map<String, Object> prefs, Component msg) {
			super(f, GUIResources.getText("title", "IM Reports Password"), true);
			connection = conn;
			this.prefs = prefs;
			init(msg);
		}
	
		/**
		 * OK with something to send disables the fields and keeps the dialog open until
		 * DatabaseServerChangeListener reports back. OK with nothing to send closes with cancelled
		 * false, and Cancel or a closed window closes with it true.
		 */
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
	
			if (source == ok) {
				cancelled = false;
				String xml = createXML();
				if (xml != null) {
					setComponentsEnabled(false);
					connection.setProperty(REPORTS_SERVER_PREFS, xml, new DatabaseServerChangeListener(this));
					return;
				}
			}
	
			setVisible(false);
			dispose();
		}
	
		public boolean wasCancelled() {
			return cancelled;
		}
	
		/**
		 * Used as a busy state while a request is pending: the fields and buttons are disabled and
		 * a wait cursor is shown, then both are restored when b is true.
		 */
		protected void setComponentsEnabled(boolean b) {
			passField.setEnabled(b);
			ok.setEnabled(b);
			cancel.setEnabled(b);
	
			Cursor cursor;
			if (b)
				cursor = null;
			else
				cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			setCursor(cursor);
		}
		
		/**
		 * Builds the dialog in order: optional message, password row, then buttons. It packs the
		 * dialog, positions it relative to its owner and makes it visible, which must come last.
		 */
		protected void init(Component msg) {
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(10, 20, 12, 20));

			if (msg != null) {
				contentPane.add(msg);
				contentPane.add(Box.createVerticalStrut(12));
			}
	
			Container panel = new Box(BoxLayout.LINE_AXIS);
			passLabel.setLabelFor(passField);
			passLabel.setHorizontalAlignment(JLabel.TRAILING);
			panel.add(passLabel);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(passField);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(14));
	
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
	
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);
	
			Dimension size = passLabel.getPreferredSize();
			if (size.height > 200)
				size = passLabel.getPreferredSize();
			passLabel.setPreferredSize(size);
			passLabel.setMinimumSize(size);
			passLabel.setSize(size);
	
			setContentPane(contentPane);
			setResizable(false);
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);
	
			initCancelButton(cancel);
			initFields();
			pack();
			
			passField.setToolTipText(GUIResources.getText("tooltip","Enter password"));
	
			WindowPositioner.setLocationRelativeTo(getOwner(), this);
			setVisible(true);
		}

		/**
		 * The password preference is read as a length. The field is filled with that many spaces,
		 * so "5" shows five blank characters. A value that is not a number leaves the field empty.
		 */
		protected void initFields() {
			if (prefs != null && !prefs.isEmpty()) {
				Object value = prefs.get("pref.reportsserver.password");
				String strValue = (value == null) ? "" : value.toString().trim();
				if (strValue != null) {
					try {
						int passLen = Integer.parseInt(strValue);
						StringBuilder pass = new StringBuilder(passLen);
						for (int i = 0; i < passLen; ++i)
							pass.append(' ');
						passField.setText(new String(pass));
					} catch (Throwable t) {
					}
				}
			}
		}

		/**
		 * Returns null when no field was appended, so OK then closes the dialog without a request.
		 */
		protected String createXML() {
			StringBuilder xml = new StringBuilder(21 + 310);
			xml.append("<preflist>");
			appendFieldXML(passField, "pref.reportsserver.password", xml);

			// Only submit if a field was appended.
			String xmlStr;
			// 10 is the length of "<preflist>", so any longer content means at least one pref
			// element was added.
			if (xml.length() > 10 /* "<preflist>".length() */) {
				xml.append("</preflist>");
				xmlStr = new String(xml);
			} else {
				xmlStr = null;
			}

			return xmlStr;
		}

		/**
		 * Skips text that is entirely whitespace, such as the untouched space placeholder from
		 * initFields. Empty text is still sent, as an empty value, as is any text with visible
		 * characters, which is sent untrimmed and XML-escaped.
		 */
		protected void appendFieldXML(JTextField field, String pref, StringBuilder xml) {
			String strValue = field.getText();
			String trimmedValue = strValue.trim();
			if (strValue.length() == 0 || trimmedValue.length() > 0)
				xml.append("<pref key='").append(pref).append("'>").append(CUtils.escapeXML(strValue)).append("</pref>");
		}

		/**
		 * Runs on the event thread with the server's verdict. Success closes the dialog, and
		 * failure re-enables it for another try, leaving it marked cancelled.
		 */
		protected void changePerformed(boolean wasOK) {
			if (wasOK) {
				setVisible(false);
				dispose();
			} else {
				cancelled = true;
				setComponentsEnabled(true);
			}
		}
	}
	
	/**
	 * Extends the password dialog with server, port and user name fields.
	 */
	private static class DatabaseFullConfigDialog extends DatabaseConfigDialog {
		private final JTextField serverField = new PassiveTextField(12);
		private final JTextField portField = new PassiveTextField(12);
		private final JTextField userField = new PassiveTextField(12);
	
		/**
		 * The superclass constructor's call to init returns early, so the full layout is built by
		 * this second call once the fields exist.
		 */
		DatabaseFullConfigDialog(Dialog d, IMConnection conn, Map<String, Object> prefs, Component msg) {
			super(d, conn, prefs, msg);
			init(msg);
		}
	
		DatabaseFullConfigDialog(Frame f, IMConnection conn, Map<String, Object> prefs, Component msg) {
			super(f, conn, prefs, msg);
			init(msg);
		}

		protected void init(Component msg) {
			// Called from the superclass constructor before the fields are set.
			if (serverField == null)
				return;
			
			// Adds the message and the server, port and name rows, then calls super.init(null),
			// which adds the password row and buttons and shows the dialog. Passing null there
			// keeps the message from being added twice.
			setTitle(GUIResources.getText("title", "IM Reports Server Settings"));
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

			if (msg != null) {
				contentPane.add(msg);
				contentPane.add(Box.createVerticalStrut(12));
			}
	
			Container panel = new Box(BoxLayout.LINE_AXIS);
			JLabel serverLabel = new JLabel(GUIResources.getText("label", "Server:"));
			serverLabel.setLabelFor(serverField);
			serverLabel.setHorizontalAlignment(JLabel.TRAILING);
			panel.add(serverLabel);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(serverField);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(4));

			panel = new Box(BoxLayout.LINE_AXIS);
			JLabel portLabel = new JLabel(GUIResources.getText("label", "Port:"));
			portLabel.setLabelFor(portField);
			portLabel.setHorizontalAlignment(JLabel.TRAILING);
			panel.add(portLabel);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(portField);
			contentPane.add(panel);
			// The port field uses an IntegerDocument bounded by 1 and 65535.
			portField.setDocument(new IntegerDocument(1,65535));
			contentPane.add(Box.createVerticalStrut(12));

			panel = new Box(BoxLayout.LINE_AXIS);
			JLabel nameLabel = new JLabel(GUIResources.getText("label", "Name:"));
			nameLabel.setLabelFor(userField);
			nameLabel.setHorizontalAlignment(JLabel.TRAILING);
			panel.add(nameLabel);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(userField);
			contentPane.add(panel);
			contentPane.add(Box.createVerticalStrut(4));

			// All four labels get the wider of the password and server labels' widths, so the
			// fields line up.
			Dimension size = passLabel.getPreferredSize();
			if (size.height > 200)
				size = passLabel.getPreferredSize();
			int width = serverLabel.getPreferredSize().width;
			if (size.width < width)
				size.width = width;
			nameLabel.setPreferredSize(size);
			nameLabel.setMinimumSize(size);
			nameLabel.setSize(size);
			passLabel.setPreferredSize(size);
			passLabel.setMinimumSize(size);
			passLabel.setSize(size);
			serverLabel.setPreferredSize(size);
			serverLabel.setMinimumSize(size);
			serverLabel.setSize(size);
			portLabel.setPreferredSize(size);
			portLabel.setMinimumSize(size);
			portLabel.setSize(size);
			
			// Every field is given the user field's font, so all four fields use the same font.
			Font f = userField.getFont();
			passField.setFont(f);
			serverField.setFont(f);
			portField.setFont(f);
			
			//set tool tips
			userField.setToolTipText(GUIResources.getText("tooltip","Enter user name"));
			serverField.setToolTipText(GUIResources.getText("tooltip","Enter address of Reports server"));
			portField.setToolTipText(GUIResources.getText("tooltip","Enter port of Reports server"));

			// Must come last: the superclass init packs and shows the dialog, which also fills the
			// fields through initFields.
			super.init(null);

		}

		/**
		 * Leaves every field empty when no preferences have been cached yet.
		 */
		protected void initFields() {
			if (prefs == null || prefs.isEmpty())
				return;

			Object value = prefs.get("pref.reportsserver.server");
			String strValue = (value == null) ? "" : value.toString().trim();
			serverField.setText(strValue);
			
			value = prefs.get("pref.reportsserver.port");
			strValue = (value == null) ? "" : value.toString().trim();
			portField.setText(strValue);

			value = prefs.get("pref.reportsserver.username");
			strValue = (value == null) ? "" : value.toString().trim();
			userField.setText(strValue);

			super.initFields();
		}
		
		protected void setComponentsEnabled(boolean b) {
			serverField.setEnabled(b);
			portField.setEnabled(b);
			userField.setEnabled(b);
			
			super.setComponentsEnabled(b);
		}

		/**
		 * Only the fields that changed go into the XML, while the password keeps the base rule.
		 */
		protected String createXML() {
			StringBuilder xml = new StringBuilder(21 + 310);
			xml.append("<preflist>");
			appendFieldXML(serverField, "pref.reportsserver.server", xml);
			appendFieldXML(portField, "pref.reportsserver.port", xml);
			appendFieldXML(userField, "pref.reportsserver.username", xml);
			// Calls the base-class version explicitly, so the password is filtered by the
			// whitespace rule, not by comparison with the cached map.
			super.appendFieldXML(passField, "pref.reportsserver.password", xml);

			// Only submit if a field was appended.
			String xmlStr;
			if (xml.length() > 10 /* "<preflist>".length() */) {
				xml.append("</preflist>");
				xmlStr = new String(xml);
			} else {
				xmlStr = null;
			}

			return xmlStr;
		}

		/**
		 * A field is sent only when its trimmed text differs from the cached value, or when no map
		 * was given. An unchanged server name adds nothing.
		 */
		protected void appendFieldXML(JTextField field, String pref, StringBuilder xml) {
			String strValue = field.getText().trim();
			if (prefs == null || !strValue.equals(prefs.get(pref)))
				xml.append("<pref key='").append(pref).append("'>").append(CUtils.escapeXML(strValue)).append("</pref>");
		}
	}
	
	/**
	 * Receives the reply to a dialog's settings request. It warns about failures and then passes
	 * the outcome to the dialog on the event thread.
	 */
	private static class DatabaseServerChangeListener implements KaliEventListener, Runnable {

		private final DatabaseConfigDialog win;
		private boolean okResponse;
	
		DatabaseServerChangeListener(DatabaseConfigDialog w) {
			win = w;
		}
	
		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();
			// A failure shows a warning only when there is a reason to give. For 300, the reason
			// is replaced by an upgrade notice, and for 401 and 406 the server's own text is used.
			okResponse = (responseCode == HttpURLConnection.HTTP_OK);
	
			if (!okResponse) {
				Object value = evt.getValue();
				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to change the IM Reports Server settings.");
				String reason = (value != null) ? value.toString() : null;
	
				switch (responseCode) {
					case HttpURLConnection.HTTP_MULT_CHOICE:
						status = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
						reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
						reason = MessageFormat.format(reason, "5.0");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
	
					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						break;
	
					default:
						KaliDebug.handleError(evt);
						break;
				}

				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(win, status, reason, title, JOptionPane.WARNING_MESSAGE);
				}
			}
	
			// Queued in every case, so the dialog always leaves its busy state, closing on success
			// or re-enabling its fields on failure.
			EventQueue.invokeLater(this);
		}
	
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	
		public void run() {
			win.changePerformed(okResponse);
		}
	}
	
	/**
	 * Reports a failed settings change and reloads the pane. It holds the pane weakly, so a
	 * pending request does not keep a closed pane alive.
	 */
	private static class SettingsChangeListener implements KaliEventListener {

		protected final Reference<ServerSettingsPane> paneRef;

		SettingsChangeListener(ServerSettingsPane pp) {
			paneRef = new WeakReference<ServerSettingsPane>(pp);
		}

		public void handleKaliResponse(KaliResponse evt) {
			int responseCode = evt.getResponseCode();

			// Only non-200 replies are acted on. The pane's refresh() reloads the server's values,
			// which undoes the user's change, and a warning is shown when a reason is available.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				ServerSettingsPane pane = paneRef.get();

				// Cancel whatever the user did.
				if (pane != null)
					pane.refresh();

				Object value = evt.getValue();
				String title = GUIResources.getText("errors", "Invalid Settings");
				String status = GUIResources.getText("errors", "Unable to change the IM Reports settings.");
				String reason = (value != null) ? value.toString() : null;

				switch (responseCode) {
					case HttpURLConnection.HTTP_MULT_CHOICE:
						status = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
						reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
						reason = MessageFormat.format(reason, "5.0");
						title = GUIResources.getText("errors", "Reports Feature not Implemented");
						break;
		
					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
						break;

					default:
						KaliDebug.handleError(evt);
						break;
				}
	
				if (reason != null) {
					OptionDialogFactory.showMessageDialogLater(WindowManager.getActiveWindow(pane), status, reason, title, JOptionPane.WARNING_MESSAGE);
				}
			}
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

	// Update the server message if it changes.
	private static class ServerMessageListener implements KaliEventListener {
		/**
		 * Maps each message pane to its pending status request. The keys are weak, so a discarded
		 * pane does not keep its entry alive.
		 */
		private static final Map<IMMLPane, ServerMessageListener> instanceMap = new WeakHashMap<IMMLPane, ServerMessageListener>(4);

		/**
		 * Starts a status request only when none is pending for the pane, so a burst of change
		 * events triggers only one request at a time.
		 */
		public static void update(IMConnection connection, IMMLPane pane) {
			synchronized (instanceMap) {
				ServerMessageListener listener = instanceMap.get(pane);
				if (listener == null) {
					listener = new ServerMessageListener(connection, pane);

					instanceMap.put(pane, listener);
				}
			}
		}

		private final IMMLPane msgPane;
		
		private ServerMessageListener(IMConnection connection, IMMLPane pane) {
			msgPane = pane;

			connection.getProperty(SERVER_STATUS_PREF, this, false);
		}

		/**
		 * Removing the entry first lets the next status change start a new request.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			synchronized (instanceMap) {
				instanceMap.remove(msgPane);
			}

			Object status = evt.getValue();
			// The reply may be a preference map or the bare value. A missing status clears the
			// text, which also hides the pane.
			if (status instanceof Map<?, ?>)
				status = ((Map<?, ?>)status).get(SERVER_STATUS_PREF);
			
			msgPane.setText((status != null) ? status.toString() : "");

			// Rewraps to the parent's width so the pane's height fits the new text. A pane with no
			// parent keeps its size.
			Container parent = msgPane.getParent();
			if (parent != null)
				msgPane.setSize(msgPane.wrapToWidth(parent.getWidth()));
            
            msgPane.setVisible(msgPane.getText().length() > 0);
		}

		public void handleKaliUpdate(KaliUpdate update) {
		}
	}
	
	/**
	 * Handles the reply to each enable or disable request. It matches replies by event ID, and on
	 * the event thread it deals with duplicate registration, a missing password and configuration
	 * errors.
	 */
	private static class DatabaseEnabledListener extends SettingsChangeListener implements Runnable {
	
		/**
		 * The previous fields hold the last reply whose ID did not match, in case setProperty's
		 * returned tag is recorded only after its reply has arrived.
		 */
		private int nextEventID, responseCode, previousEventID, previousResponseCode;
		private Object responseValue, previousResponseValue;
	
		DatabaseEnabledListener(ReportsServerPane pp) {
			super(pp);
		}
		
		/**
		 * If the reply for this ID was already stored, it is replayed as if it had just arrived
		 * and run is queued, provided the pane still exists.
		 */
		public void setExpectedEventID(int id) {
			nextEventID = id;
			if (id == previousEventID) {
				responseCode = previousResponseCode;
				responseValue = previousResponseValue;
				if (paneRef.get() != null)
					EventQueue.invokeLater(this);
			}
		}
	
		/**
		 * Replies with other IDs are only remembered. For a matching reply, the base class's
		 * refresh and warning are skipped when the pane is alive and the code is VERIFY or
		 * CONFIG_ERROR, because run handles those codes with its own dialogs.
		 */
		public void handleKaliResponse(KaliResponse evt) {
			int eventID = evt.getID();
			int eventCode = evt.getResponseCode();
			Object eventValue = evt.getValue();
			if (eventID == nextEventID) {
				responseCode = eventCode;
				responseValue = eventValue;
				ServerSettingsPane pane = paneRef.get();
				if (pane != null)
					EventQueue.invokeLater(this);
				if (pane == null || (responseCode != KaliResponse.VERIFY && responseCode != KaliResponse.CONFIG_ERROR))
					super.handleKaliResponse(evt);
			} else {
				previousEventID = eventID;
				previousResponseCode = eventCode;
				previousResponseValue = eventValue;
			}
		}
	
		public void handleKaliUpdate(KaliUpdate evt) {
		}
	
		/**
		 * Always updates the controls first, which re-enables the toggle that actionPerformed
		 * disabled while the request was pending.
		 */
		public void run() {
			ServerSettingsPane pane = paneRef.get();
			if (pane != null) {
				((ReportsServerPane) pane).checkEnabled();

				// Resend the request with "force" or "regenerate" as the value.
				if (responseCode == KaliResponse.VERIFY) {
					String errMsg;
					if (responseValue != null) {
						errMsg = responseValue.toString();
					} else {
						errMsg = null;
					}
					if (errMsg == null) {
						errMsg = "";
					}

					Object cont = GUIResources.getText("button", "Continue");
					Object cancel = GUIResources.getText("button", "Cancel");
					Object regen = GUIResources.getText("button", "Regenerate UUID");
					int option;
					final Object[] options;
					final int continueOption, regenerateOption;
					// Button order depends on the platform. The strut is only a spacer, so its
					// index is never a valid answer. On a Mac, Continue is index 0 and Regenerate
					// is index 3, and elsewhere the order is reversed.
					if(CUtils.isMac) {
						options = new Object[]{cont, cancel, Box.createHorizontalStrut(16), regen};
						continueOption = 0;
						regenerateOption = 3;
					} else {
						options = new Object[]{regen, Box.createHorizontalStrut(16), cancel, cont};
						continueOption = 3;
						regenerateOption = 0;
					}
					option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(pane), GUIResources.getText("errors", "This InterMapper Server appears to already be registered with the InterMapper Reports."), errMsg, GUIResources.getText("errors", "Duplicate Server"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, options, cancel, CGenericDialog.DOCUMENT_MODAL, true);
					
					// Cancel or closing the dialog sends nothing. Either other choice resends the
					// enabled preference, with this listener waiting for the new tag.
					String value;
					if (option == continueOption)
						value = "force";
					else if (option == regenerateOption)
						value = "regenerate";
					else
						value = null;
					if (value != null) {
						String pref = REPORTS_ENABLED_PREF;
						int responseTag = pane.connection.setProperty(REPORTS_ENABLED_PREF, ServerSettingsPane.createXML(REPORTS_ENABLED_PREF, value), this);
						setExpectedEventID(responseTag);
					}
				} else if (responseCode == KaliResponse.INVALID_PASS) {
					if (responseValue == null)
						responseValue = "";
					// A missing reason becomes empty text, and the request to create a root
					// password is added to it.
					Object msg = OptionDialogFactory.constructMessage(responseValue.toString(), GUIResources.getText("errors", "Please create a root password for the Reports and Auth servers."));
					ReportsServerPane rsp = (ReportsServerPane)pane;
					// If the dialog was confirmed, the toggle is re-enabled and doClick is called,
					// which flips its selection and runs actionPerformed again.
					if (rsp.configureDatabasePassword((msg != null) ? OptionDialogFactory.createMessageComponent(msg.toString()) : null)) {
						rsp.useDatabase.setEnabled(true);
						rsp.useDatabase.doClick();
					}
				} else if (responseCode == KaliResponse.CONFIG_ERROR) {
					if (responseValue == null)
						responseValue = "";
					Object msg = OptionDialogFactory.constructMessage(responseValue.toString(), GUIResources.getText("errors", "Please ensure that the Reports server is running, and that the settings below are correct."));
					ReportsServerPane rsp = (ReportsServerPane)pane;
					// Same retry flow as the password case, but it opens the full server settings
					// dialog and asks the user to check that the Reports server is running.
					if (rsp.configureDatabaseServer((msg != null) ? OptionDialogFactory.createMessageComponent(msg.toString()) : null)) {
						rsp.useDatabase.setEnabled(true);
						rsp.useDatabase.doClick();
					}
				}
			}
		}
	}

	/**
	 * The model behind the collection schedule combo, built from server maps with
	 * ExportProfileFactory. setList only calls the superclass, declaring the element type that
	 * Initializer.run passes in.
	 */
	private static class ExportProfileList extends KaliList<ExportProfile> {

		ExportProfileList() {
			setFactory(ExportProfileFactory.INSTANCE);
		}

        @Override
        public void setList(List<Map<?,String>> items) {
            super.setList(items);
        }

		/**
		 * Each of these three update hooks returns -1.
		 */
		protected int addEntryUpdate() { return -1; }
		protected int removeEntryUpdate() { return -1; }
		protected int renameEntryUpdate() { return -1; }
	}

	/**
	 * Wraps a schedule entry. The server's ID is used as its text and its name as its description.
	 */
	private static class ExportProfile extends DefaultListEntry {

		public ExportProfile(Object id, String name) {
			super(id, name);
		}

		/**
		 * Never returns null: a missing name becomes empty text, which is shown but is still
		 * visible.
		 */
		public String getDescription() {
			String desc = getName();
			return (desc == null) ? "" : desc;
		}

		/**
		 * The ID is the value sent to the server and matched by findID, so a profile whose ID is
		 * "Hourly" appears as "Hourly".
		 */
		public String toString() {
			Object id = getID();
			return (id == null) ? "" : String.valueOf(id);
		}
	}

	private static class ExportProfileFactory implements ListEntryFactory<ExportProfile> {
		public static final ExportProfileFactory INSTANCE = new ExportProfileFactory();

		/**
		 * Entry attributes are ignored, and only the name and ID reach the profile.
		 */
		public ExportProfile createListEntry(String name, Object ID, Map<?, String> attributes) {
			return new ExportProfile(ID, name);
		}
	}
}
