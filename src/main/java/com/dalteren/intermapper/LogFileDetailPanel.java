/*
 * Builds and drives an editor panel for one log file's settings: its name, rotation schedule and
 * expiry, an optional update interval, syslog forwarding, and a delete button. The constructor
 * only stores the log and options, and initPane must run before any getter, because it creates the
 * inner rotation pane and lays out every control. Name edits go through NameVerifier and
 * NameChecker, which post verify-status callbacks that enable or disable dependent controls here
 * and in the rotation pane. Rotation changes, name changes seen on focus loss, and the delete
 * button all reach registered ChangeListeners through fireStateChanged. The getters compare the
 * edited values with the LogFile and set the shared isChanged flag.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.FileRotationPane;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericSeparator;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.NameVerifySource;
import com.dalteren.util.VerifyStatusListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class LogFileDetailPanel extends JPanel
	implements ItemListener, FocusListener, ChangeListener, ActionListener, VerifyStatusListener {

	/**
	 * Tag passed with NameChecker's status callbacks; both onVerifyStatus methods compare it
	 * case-insensitively to pick out name-check results.
	 */
	public static String VERIFY_LOGFILE_NAME = "log file name";
	private static final	String LOG_ICON_URL = "/com/dalteren/resource/logfile.gif";
	private static final String LABEL_TEXT1 = GUIResources.getText("label",
		"Do not rotate the log files. Write all log data to a single, continuous log file.");
	private static final String LABEL_TEXT2 = GUIResources.getText("label",
		"InterMapper places no limits on the size of this log file.");
	private static final	String[] UPDATE_CHOICES = {
		GUIResources.getPlural("label", 1, "{0,number,integer} Minute", "{0,number,integer} Minutes", true),
		GUIResources.getPlural("label", 5, "{0,number,integer} Minute", "{0,number,integer} Minutes", true),
		GUIResources.getPlural("label", 10, "{0,number,integer} Minute", "{0,number,integer} Minutes", true)
	};
	/**
	 * Weakly held cache for getLogIcon, so the icon can be collected and reloaded later.
	 */
	private static Reference<Icon> LOG_ICON;

	private final JTextField	nameField = new GenericTextField("",20);
	private final JComboBox<String>	updateInterval = new GenericComboBox<>(UPDATE_CHOICES);

	private final JLabel  syserrorLabel = new JLabel();
	private final JCheckBox	useSyslog = new JCheckBox(
		GUIResources.getText("button", "Also send messages to syslog server"));
	private final JTextField	syslogServer = new GenericTextField(16);
	private final JComboBox<String>	syslogFacility = new GenericComboBox<>(LogFile.SYSLOG_FACILITIES);
	private final JComboBox<String>	syslogSeverity = new GenericComboBox<>(LogFile.SYSLOG_SEVERITIES);
	private LogFileRotationPane	rotatePane = null;

	private final LogFile thisLog;
	private final String originalName;
	private final IMConnection connection;
	/**
	 * A negative row means no delete button is created and the button checks in onVerifyStatus and
	 * initPane are skipped.
	 */
	private final	int modelRow;
	/**
	 * Only a positive value adds the update-interval row; the four-argument constructor passes -1.
	 */
	private final int interval;
	private JButton removeButton;
	private boolean isDeleted = false;
	private boolean isChanged = false;

	private ServerChecker syslogAddressChecker;

	/**
	 * Shared by every instance and computed once in initPane from the first panel's label font, so
	 * later panels reuse the same first-column width.
	 */
	private static int FIRST_COLUMN_WIDTH = 0;
	private static final int LEFT_MARGIN = 4;


	/**
	 * Delegates with an interval of -1, which leaves out the update-interval row.
	 */
	public LogFileDetailPanel(int rowNum, IMConnection conn, List<String> logs, LogFile log) {
		this(rowNum, conn, logs, log, -1);
	}
	/**
	 * Stores state only; no child component is laid out or wired until initPane runs.
	 */
	public LogFileDetailPanel(int rowNum, IMConnection conn, List<String> logs, LogFile log, int intv) {
		setOpaque(true);
		thisLog = log;
		originalName = log.getName();
		modelRow = rowNum;
		connection = conn;
		interval = intv;
	}

	/**
	 * Runs on the event thread via NameChecker; a null or empty status means the name is valid, so
	 * the dependent controls are enabled, and the delete button stays disabled for special logs
	 * whatever the status.
	 */
	public void onVerifyStatus(Component source, String text, String verifyType, boolean status, String verifyStatus) {
		boolean enable = (verifyStatus == null || verifyStatus.isEmpty()) ? true : false;
		if (	verifyType != null
				&& verifyType.equalsIgnoreCase(VERIFY_LOGFILE_NAME)
				&& removeButton != null
		){
			updateInterval.setEnabled(enable);
			useSyslog.setEnabled(enable);
			removeButton.setEnabled(enable && !thisLog.isSpecial());
		}

	}

	public void initPane(VerifyStatusListener vsListener, NameVerifySource nameVerifySource, Color paneBackColor) {
		JLabel	nameLabel = new JLabel(GUIResources.getText("label", "Log File Name:"), getLogIcon(), SwingConstants.LEADING);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		nameLabel.setLabelFor(nameField);

		// The document is installed before setText so the original name is entered through it.
		nameField.setDocument(new FileNameDocument(connection, 63));
		nameField.setText(this.originalName);
		nameField.addFocusListener(this);
		nameField.setEnabled(!thisLog.isSpecial());
		GuiUtils.registerToggleControl(nameField);

		// Takes the wider of the name label and the rotation label plus 3 pixels, so both panels'
		// first columns fit their longest label.
		if (FIRST_COLUMN_WIDTH <= 0) {
			FIRST_COLUMN_WIDTH = 3 + GraphicsUtilities.getTextWidth(nameLabel.getText() + "   ", nameLabel.getFont());
			// Longest string in everything is "Start New Log File: "
			int temp = 3 + GraphicsUtilities.getTextWidth("Start New Log File:   ", nameLabel.getFont());
			if (FIRST_COLUMN_WIDTH < temp) {
				FIRST_COLUMN_WIDTH = temp;
			}
		}
		final JLabel nameSuffix = new JLabel(GUIResources.getText("label", "<date>.txt"));
		nameSuffix.setFont(nameLabel.getFont().deriveFont(Font.BOLD));

		int	colIndex;
		int	rowIndex = 0;
		int	horizontalGap = 4;
		int	verticalGap = ((CUtils.isWindows) ? 6 : 4);
		int	totalColumns = 7;
		TabularLayout tblayout = new TabularLayout(this, horizontalGap, verticalGap);

		//NOTE if we extend TabularLayout class then adjust margins defaults, not here
		tblayout.setTopMargin(5);
		tblayout.setRightMargin(2);
		tblayout.setBottomMargin(8);
		tblayout.setLeftMargin(LEFT_MARGIN);
		// Falls back to 12 pixels if the field reports no preferred size.
		int stdCtrlHeight = nameField.getPreferredSize() != null ? nameField.getPreferredSize().height : 12;
		tblayout.setStandardRowMinHeight(stdCtrlHeight);

		setLayout(tblayout);
		setBorder(null);
		setBackground(paneBackColor);

		colIndex = 0;
		tblayout.addComponent(rowIndex,nameLabel);

		// spand nameField accross columns
		colIndex = tblayout.addComponent(rowIndex,nameField, 2);

		colIndex = tblayout.addComponent(rowIndex,nameSuffix);
		JLabel   errorLabel = new JLabel();
		CGenericDialog.initErrorLabel( errorLabel );
		errorLabel.setText(GUIResources.getText("errors", "Duplicate name.") + "mmm" );
		errorLabel.setVerticalAlignment(SwingConstants.CENTER );
		tblayout.addComponent(rowIndex,  errorLabel );

		rowIndex++;
		// Passing FIRST_COLUMN_WIDTH minus LEFT_MARGIN lines the inner pane's label column up with
		// this panel's, since the inner pane adds its own LEFT_MARGIN.
		rotatePane = new LogFileRotationPane(
			thisLog.getExpiration(), thisLog.getRotations(), FIRST_COLUMN_WIDTH - LEFT_MARGIN, paneBackColor);
		rotatePane.addChangeListener(this);
		rotatePane.setBackground( paneBackColor );
		tblayout.addComponent(rowIndex, rotatePane, 6);

		rowIndex++;
		if (interval > 0) {
			JLabel updateLabel = new JLabel(GUIResources.getText("label", "Update Interval:"));
			updateLabel.setLabelFor(updateInterval);
			// Maps minutes to a choice index capped at 2: 1 gives 0 (1 minute), 5 gives 1, 7 gives
			// 1, 10 or more gives 2.
			updateInterval.setSelectedIndex(Math.min(interval / 5, UPDATE_CHOICES.length - 1));
			tblayout.addComponent(rowIndex, updateLabel);
			tblayout.addComponent(rowIndex, updateInterval, 2);
			rowIndex++;
		}
		GenericSeparator separator = new GenericSeparator(SwingConstants.HORIZONTAL);
		tblayout.addSeparatorRow(separator);
		rowIndex++;

		tblayout.addComponentAt(rowIndex, 1, useSyslog, 5);

		rowIndex++;

		// The panel's own enabled state and the log's special flag both gate the button.
		if (modelRow >= 0) {
			String btnText = GUIResources.getText("button", "Delete this Log"); 
			removeButton = new JButton(btnText, CUtils.getButtonIcon("/com/dalteren/resource/delete.png"));
			removeButton.addActionListener(this);
			removeButton.setToolTipText(GUIResources.getText("tooltip", "Remove selected log file"));
			boolean enabled = isEnabled() && !thisLog.isSpecial();
			removeButton.setEnabled(enabled);
		}

		JLabel serverLabel = new JLabel(GUIResources.getText("label", "IP Address:"));
		JLabel facilityLabel = new JLabel(GUIResources.getText("label", "Facility:"));
		JLabel severityLabel = new JLabel(GUIResources.getText("label", "Severity:"));
		serverLabel.setLabelFor(syslogServer);
		facilityLabel.setLabelFor(syslogFacility);
		severityLabel.setLabelFor(syslogSeverity);

		GuiUtils.registerToggleControl(syslogServer);
		GuiUtils.registerToggleControl(syslogFacility);
		GuiUtils.registerToggleControl(syslogSeverity);

		CGenericDialog.initErrorLabel( syserrorLabel );
		colIndex = tblayout.addComponent(rowIndex, serverLabel);
		colIndex = tblayout.addComponent(rowIndex, syslogServer, 3);
		colIndex = tblayout.addComponent(rowIndex, syserrorLabel);
		syserrorLabel.setVerticalAlignment(SwingConstants.CENTER );
		tblayout.setCellVertAlign(rowIndex,colIndex,SwingConstants.CENTER);

		rowIndex++;
		tblayout.addComponent(rowIndex, facilityLabel);
		colIndex = tblayout.addComponent(rowIndex, syslogFacility, 2);

		rowIndex++;
		tblayout.addComponent(rowIndex, severityLabel);
		colIndex = tblayout.addComponent(rowIndex, syslogSeverity, 2);

		if (modelRow >= 0) {
			// Places the button three columns past the severity combo, in a column fixed at its
			// preferred width plus 5 pixels.
			int butnIndex = tblayout.addComponentAt(rowIndex, colIndex+3, removeButton);
			int butnWidth = 5 + removeButton.getPreferredSize().width;
			tblayout.setColumnWidth(butnIndex, butnWidth, butnWidth, butnWidth);
			tblayout.setCellVertAlign(rowIndex, butnIndex, SwingConstants.CENTER);

		}

		// The listener is added before setSelected, but itemStateChanged ignores events while the
		// panel is not showing, so setUseSyslog is called explicitly below to set the initial
		// enabled state.
		useSyslog.addItemListener(this);
		String text = thisLog.getSyslogServer();
		syslogServer.setText(text != null ? text : "");
		if ((text = thisLog.getSyslogFacility()) != null) {
			syslogFacility.setSelectedItem(text);
		}
		if ((text = thisLog.getSyslogSeverity()) != null) {
			syslogSeverity.setSelectedItem(text);
		}
		boolean selected = thisLog.useSyslog();
		useSyslog.setSelected(selected);
		setUseSyslog(selected);

		syslogAddressChecker = new ServerChecker();
		// The trimmed non-empty verifier is what ServerChecker consults; ServerChecker reports
		// nothing for a disabled field.
		syslogServer.setInputVerifier(GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
		CGenericDialog.createDependencies(syslogServer, null, syserrorLabel, syslogAddressChecker);
		
		// Names matching the original case-insensitively are accepted; others are checked for
		// uniqueness against nameVerifySource.
		NameVerifier nameVefier = new NameVerifier(this.originalName, nameVerifySource);
		nameVefier.setIgnoreCase(true);
		nameField.setInputVerifier(nameVefier);
		NameChecker nameChecker = new NameChecker();

		// Each status result goes to this panel (syslog and delete controls), the rotation pane
		// (delete-files checkbox) and the optional caller listener.
		nameChecker.addVerifyStatusListener(this);
		nameChecker.addVerifyStatusListener(rotatePane);
		if (vsListener != null) {
			nameChecker.addVerifyStatusListener(vsListener);
		}

		CGenericDialog.createDependencies(nameField, null, errorLabel, nameChecker);
		nameField.addActionListener(this);

		focusOnName();

		nameField.setToolTipText(GUIResources.getText("tooltip", "Enter log file name"));
		updateInterval.setToolTipText(GUIResources.getText("tooltip", "Choose log file update interval"));
		useSyslog.setToolTipText(GUIResources.getText("tooltip", "Use syslog server"));
		syslogServer.setToolTipText(GUIResources.getText("tooltip", "Enter address of syslog server"));
		syslogFacility.setToolTipText(GUIResources.getText("tooltip", "Choose syslog facility"));
		syslogSeverity.setToolTipText(GUIResources.getText("tooltip", "Choose severity level"));

		tblayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
		tblayout.setColumnTextHoriAlign(1, SwingConstants.LEFT);
		tblayout.setColumnWidth(0, FIRST_COLUMN_WIDTH);		
		tblayout.setContainerWrapLayoutSize();
	}

	public void focusOnName() {
		nameField.requestFocusInWindow();
	}

	/**
	 * Also registers this panel with the rotation pane so that its changes are forwarded as this
	 * panel's own ChangeEvents.
	 */
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
		if (rotatePane != null) {
			rotatePane.addChangeListener(this);
		}
	}

	public int getModelRow() {
		return this.modelRow;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setIsChanged(boolean b) {
		isChanged = b;
	}

	public void itemStateChanged(ItemEvent e) {
		// Skipped while the panel is not on screen, so initialisation does not move keyboard
		// focus.
		if (useSyslog.isShowing()) {
			setUseSyslog(useSyslog.isSelected());
		}
	}

	private void setUseSyslog(boolean b) {
		syslogServer.setEnabled(b);
		syslogFacility.setEnabled(b);
		syslogSeverity.setEnabled(b);
		if (!b) {
			// After disabling, focus is moved to the checkbox only if the current focus owner has
			// itself become disabled; enabling instead moves focus to the server field.
			Component focusedComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (focusedComp != null && !focusedComp.isEnabled()) {
				useSyslog.requestFocusInWindow();
			}
		} else {
			syslogServer.requestFocusInWindow();
		}
	}

	public void enableNameField(boolean bEnable) {
		nameField.setEnabled(bEnable);
		focusOnName();
	}

	/**
	 * nameField is still null while JPanel's constructor runs, before field initialisers, so the
	 * superclass name is returned then.
	 */
	public final String getName() {
		return ((this.nameField != null) ? this.nameField.getText() : super.getName());
	}

	public String getLogName() {
		String val = nameField.getText();

		// Like the getters below, this sets isChanged once the value differs from the LogFile's,
		// and never clears it; here the comparison ignores case.
		if (!isChanged && !this.thisLog.getName().equalsIgnoreCase(val)) {
			setIsChanged(true);
		}

		return val;
	}

	public String getRotateInterval() {
		return rotatePane.getRotateInterval();
	}

	public int deleteFileAfter() {
		int val = rotatePane.deleteFileAfter();

		// The expiration from the rotation pane is -1 when deletion is off, compared against the
		// log's stored expiration.
		if (!isChanged && this.thisLog.getExpiration() != val) {
			setIsChanged(true);
		}

		return val;
	}

	/**
	 * Converts the selected index back to minutes: 0 gives 1, 1 gives 5, 2 gives 10; the panel is
	 * marked changed on every call, whatever the selection.
	 */
	public int getUpdateInterval() {
		int intv = -1;
		if (updateInterval.isVisible()) {
			int index = updateInterval.getSelectedIndex();
			if (index == 0) {
				intv = 1;
			} else {
				intv = index * 5;
			}
		}
		setIsChanged(true);
		return intv;
	}


	public boolean useSyslogServer() {
		// False when the checkbox has no parent container, whatever its selection.
		boolean val = (useSyslog.getParent() != null && useSyslog.isSelected());

		if (!isChanged && this.thisLog.useSyslog() != val) {
			setIsChanged(true);
		}

		return val;
	}

	public String getSyslogServer() {
		// Returns null when the field is not in a container; otherwise the raw text, untrimmed.
		String val = syslogServer.getParent() != null ? syslogServer.getText() : null;

		if (!isChanged && !this.thisLog.getSyslogServer().equals(val)) {
			setIsChanged(true);
		}

		return val;
	}

	public String getSyslogFacility() {
		String val = syslogFacility.getParent() != null ? (String) syslogFacility.getSelectedItem() : null;

		if (!isChanged && !this.thisLog.getSyslogFacility().equals(val)) {
			setIsChanged(true);
		}

		return val;
	}

	public String getSyslogSeverity() {
		String val = syslogSeverity.getParent() != null ? (String) syslogSeverity.getSelectedItem() : null;

		if (!isChanged && !this.thisLog.getSyslogSeverity().equals(val)) {
			setIsChanged(true);
		}

		return val;
	}

	/**
	 * Tries the plain title first, then the numbered pattern counting from 1, checking
	 * case-insensitively; with "Untitled" and "Untitled 1" taken, the result is "Untitled 2".
	 */
	public static String newDefaultName(Collection<?> logList) {
		String name = GUIResources.getText("title", "Untitled");
		if (contains(logList, name)) {
			String pattern = GUIResources.getText("title", "Untitled {0,number,####}");
			int next = 1;
			do {
				name = MessageFormat.format(pattern, new Object[]{ (next++) });
			} while (contains(logList, name));
		}
		return name;
	}

	/**
	 * Reloads the icon and replaces the reference when nothing is cached or the referent has been
	 * collected.
	 */
	public static Icon getLogIcon() {
		if (LOG_ICON != null) {
			Icon icon = LOG_ICON.get();
			if (icon != null) {
				return icon;
			}
		}

		Icon icon = CUtils.getImageIcon(LOG_ICON_URL);
		LOG_ICON = new WeakReference<>(icon);
		return icon;
	}

	/**
	 * Case-insensitive name search whose element type is decided by the first element; later
	 * elements are cast to that type. An empty collection gives false, and an unsupported type, or
	 * a failure while calling a reflected getName, becomes an IllegalArgumentException.
	 */
	public static boolean contains(Collection<?> logs, String name) {
		boolean common = false;
		if (!logs.isEmpty()) {
			Iterator<?> itr = logs.iterator();
			Object obj = itr.next();
			if (obj instanceof ListEntry) {
				ListEntry log = (ListEntry)obj;
				common = name.equalsIgnoreCase(log.getName());
				// Each pass fetches the next element in the body and then compares it in the
				// update clause, stopping at the first match.
				for (; itr.hasNext() && !common; common = name.equalsIgnoreCase(log.getName())) {
					log = (ListEntry) itr.next();
				}
			}
			else if (obj instanceof LogFile) {
				LogFile log = (LogFile)obj;
				common = name.equalsIgnoreCase(log.getName());
				for (; itr.hasNext() && !common; common = name.equalsIgnoreCase(log.getName())) {
					log = (LogFile) itr.next();
				}
			}
			else if (obj instanceof String) {
				common = name.equalsIgnoreCase((String)obj);
				// The update clause both advances the iterator and compares, so the loop body is
				// empty.
				for ( ; itr.hasNext() && !common; common = name.equalsIgnoreCase((String) itr.next()));
			} else {
				try {
					// The getName method is looked up once on the first element's class and then
					// invoked on every later element.
					Method getName = obj.getClass().getMethod("getName", (Class[])null);
					common = name.equalsIgnoreCase((String)getName.invoke(obj, (Object[])null));
					for ( ; itr.hasNext() && !common; common = name.equalsIgnoreCase((String)getName.invoke(obj, (Object[])null))) {
						obj = itr.next();
					}
				} catch (Throwable t) {
					throw new IllegalArgumentException(logs + " contains an unknown type!");
				}
			}
		}
		return common;
	}



	// -----------------------------------
	// FocusListener method implementation
	// -----------------------------------
	public void focusGained(FocusEvent e) {}



	// ---------------------------------------
	// FocusListener log name change detection
	// ---------------------------------------
	public void focusLost(FocusEvent e) {
		// Fires only for a permanent focus loss from the name field when the text differs
		// case-sensitively from the log's saved name.
		if (!e.isTemporary()
			&&  e.getSource() == nameField
			&& !this.thisLog.getName().equals(getName())
		) {
			fireStateChanged();
		}
	}


	// --------------------------------------
	// ChangeListener method implementation
	// --------------------------------------
	public void stateChanged(ChangeEvent e) {
		fireStateChanged();
	}

	/**
	 * Creates the event lazily, at most once, and sets isChanged even when no listener is
	 * registered.
	 */
	private void fireStateChanged() {
		ChangeEvent e = null;
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
			if (e == null) e = new ChangeEvent(this);
			l.stateChanged(e);
		}
		setIsChanged(true);
	}


	// -------------------------------------
	// ActionListener method implementation
	// -------------------------------------
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		// Only the delete button acts here; the name field is also registered, but its Enter
		// action falls through without effect.
		if (source == removeButton) {
			isDeleted = true;
			fireStateChanged();
		} 
	}



	// --------------------------------
	// LOCAL CLASS: LogFileRotationPane
	// --------------------------------
	private static class LogFileRotationPane
		extends JPanel
		implements	ActionListener
					,	ItemListener
					, ChangeListener
					,	VerifyStatusListener
	{
		/**
		 * Combo whose index 0 is the added "Never" entry, followed by FileRotationPane's choices.
		 */
		private final GenericComboBox<String>	rotateChoice;
		private final FileRotationPane rotationPane;
		/**
		 * Deletion is enabled exactly when an expiration of zero or more is given; the spinner
		 * accepts 0 to 100 in steps of 1.
		 */
		protected final JCheckBox deleteFile =
			new JCheckBox(GUIResources.getText("button", "Delete log files after "));
		protected final JSpinner	deleteSpinner =
			new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		protected final JLabel deleteUnitLabel = new JLabel();


		/**
		 * Builds the schedule combo, the rotation card area with an extra "Never" card, and the
		 * expiry row. Change events from the combo and from the wrapped FileRotationPane are
		 * passed on to this pane's own listeners.
		 */
		public LogFileRotationPane(
			int expirationTime
			, FileRotationPane.RotationTime[] rotations
			, int ctrlLeftAlign
			, Color backColor
		) {
			super(null);
			this.setBackground(backColor);
			TabularLayout tblayout = new TabularLayout(this, 4, 4);
			this.setLayout(tblayout);
			tblayout.setTopMargin(5);
			tblayout.setRightMargin(LEFT_MARGIN);
			tblayout.setLeftMargin(LEFT_MARGIN);
			rotationPane = new FileRotationPane(rotations);

			// Copies the shared choices into an array one longer and puts "Never" in slot 0, so
			// every library index is shifted up by one here.
			String[] rotationChoices = FileRotationPane.getRotationChoices();
			String[] tmp = new String[rotationChoices.length + 1];
			System.arraycopy(rotationChoices, 0, tmp, 1, rotationChoices.length);
			String NEVER = GUIResources.getText("label", "Never");
			tmp[0] = NEVER;
			rotationChoices = tmp;
			rotateChoice = new GenericComboBox<>(rotationChoices);

			// Caps the combo's width at the widest choice plus 30 pixels.
			int maxWidth = GraphicsUtilities.getMaxTextWidth(rotationChoices, rotateChoice.getFont());
			rotateChoice.setMaxWidth(maxWidth + 30);

			// ------------------------
			// build no-rotation panel
			// ------------------------
			JPanel panel = new CGenericPanel(new MigLayout("nogrid,insets 5", "", ""));
			panel.setBackground(backColor);
			JLabel txt1 = new JLabel(LABEL_TEXT1);
			JLabel txt2 = new JLabel(LABEL_TEXT2);


			int rowIndex = 0;
			JLabel rotateLabel = new JLabel(GUIResources.getText("label", "Start New Log File:"));
			int stdCtrlHeight = rotateLabel.getPreferredSize() != null ? rotateLabel.getPreferredSize().height : 12;
			tblayout.setStandardRowMinHeight( stdCtrlHeight );
			Font labelFont= UIManager.getFont("Label.font");
			// Outside Windows, use a label font one point smaller
			if (!CUtils.isWindows) {
				// One point smaller but never below 7: a 13-point font becomes 12 and a 7.5-point
				// font becomes 7.
				float fontSize = Math.max(7.0f, labelFont.getSize2D() - 1.0f);
				Font devFont = labelFont.deriveFont(fontSize);
				txt1.setFont(devFont);
				txt2.setFont(devFont);
				// need this for measurements below
				labelFont = devFont;
			}
			// Each explanatory line needs its measured width plus 10 pixels, and both use the
			// wider of the two.
			int txt1MinWidth = 10+GraphicsUtilities.getTextWidth(LABEL_TEXT1, labelFont);
			int txt2MinWidth = 10+GraphicsUtilities.getTextWidth(LABEL_TEXT2, labelFont);
			int labelWidth = Math.max(txt1MinWidth, txt2MinWidth);

			// Raises the preferred size to at least the standard row height and the shared label
			// width, so the lines are not clipped.
			Dimension dm1 = txt1.getPreferredSize();
			if (dm1.height < stdCtrlHeight) {
				dm1.height = stdCtrlHeight;
			}
			if (dm1.width < labelWidth) {
				dm1.width = labelWidth;
			}
			txt1.setMinimumSize(dm1);
			txt1.setPreferredSize(dm1);

			Dimension dm2 = txt2.getPreferredSize();
			if (dm2.height < stdCtrlHeight) {
				dm2.height = stdCtrlHeight;
			}
			if (dm2.width < labelWidth) {
				dm2.width = labelWidth;
			}
			txt2.setMinimumSize(dm1);
			txt2.setPreferredSize(dm1);
			panel.add(txt1, "wrap");
			panel.add(txt2);
			// Registered under the "Never" label, the same string actionPerformed passes to
			// rotationPane.show when Never is chosen.
			rotationPane.add(panel, NEVER);
			rotateLabel.setLabelFor(rotateChoice);

			tblayout.addComponent(rowIndex, rotateLabel);
			tblayout.addComponent(rowIndex, rotateChoice, 2);
			rowIndex++;

			// vertical spacing
			tblayout.addSpaceRow( 4 );
			rowIndex++;

			// Add the log file rotation panel
			tblayout.addComponentAt(rowIndex, 1, rotationPane, 4);
			rowIndex++;

			// Add the expiration panel
			boolean expires = (expirationTime >= 0);

			// A negative expiration leaves the checkbox cleared and the spinner at its initial 0.
			deleteFile.setSelected(expires);
			if (expires) {
				deleteSpinner.setValue(expirationTime);
			}
			JPanel expirationPane = new CGenericPanel(new MigLayout("nogrid,insets 1", "", ""));
			expirationPane.setBackground(backColor);
			expirationPane.add(deleteFile);
			expirationPane.add(deleteSpinner);
			expirationPane.add(deleteUnitLabel);

			tblayout.addComponentAt(rowIndex, 1, expirationPane, 3);

			deleteFile.addItemListener(this);
			deleteFile.setToolTipText(GUIResources.getText("tooltip", "Limit log duration"));

			//  Default log file expiration is set to DAYS
			setExpirationUnitText();
			// Unit text and tooltip depend on the combo selection and are refreshed again on each
			// selection in actionPerformed.
			setExpirationTooltip();
			checkSpinnerEnabled();

			// Select the choice matching the current rotation schedule
			int rotationIndex;
			// With no rotations, "Never" at index 0 is chosen; a daily schedule selects the index
			// equal to the number of rotation times, and any other schedule selects that count
			// plus 2.
			if (rotations == null) {
				rotationIndex = 0;  // Never
			}
			else if (rotations[0].isDaily()) {    // daily rotation
				rotationIndex = rotations.length;
			} else {
				rotationIndex = rotations.length+2;
			}
			// Adding the listener before setSelectedIndex makes the initial selection show its
			// card and set the unit text; its fireStateChanged reaches no one yet, since no
			// listener is registered.
			rotateChoice.addActionListener(this);
			rotateChoice.setSelectedIndex(rotationIndex);
			rotateChoice.setToolTipText(GUIResources.getText("tooltip", "Choose log file rotation schedule"));

			tblayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
			tblayout.setColumnTextHoriAlign(1, SwingConstants.LEFT);
			tblayout.setColumnWidth(0,ctrlLeftAlign);		
			tblayout.setContainerWrapLayoutSize();
		}

		public String getRotateInterval() {
			return rotationPane.getRotateInterval();
		}

		/**
		 * Returns the spinner value only when deletion is checked and the value is a Number;
		 * otherwise -1.
		 */
		public int deleteFileAfter() {
			int expiration = -1;

			if (deleteFile.isSelected()) {
				Object value = deleteSpinner.getValue();
				if (value instanceof Number) {
					expiration = ((Number)value).intValue();
				}
			}
			return expiration;
		}

		/**
		 * Disables the delete-files checkbox while the name check reports an error.
		 */
		public void onVerifyStatus(Component source, String text, String verifyType, boolean status, String verifyStatus) {
			boolean enable = (verifyStatus == null || verifyStatus.isEmpty()) ? true : false;
			if (	verifyType != null
					&& verifyType.equalsIgnoreCase(VERIFY_LOGFILE_NAME)
					&& deleteFile != null
			){
				deleteFile.setEnabled(enable);
			}

		}

		private void fireStateChanged() {
			ChangeEvent e = null;
			for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
				if (e == null) e = new ChangeEvent(this);
				l.stateChanged(e);
			}
		}

		/**
		 * Forwards the wrapped pane's changes through stateChanged to the listeners registered
		 * here.
		 */
		public void addChangeListener(ChangeListener l) {
			listenerList.add(ChangeListener.class, l);
			rotationPane.addChangeListener(this);
		}


		// -------------------------------------
		// ActionListener method implementation
		// -------------------------------------
		public void actionPerformed(ActionEvent e) {
			// Shows the card named by the selected item, updates the unit text and tooltip, then
			// notifies listeners.
			rotationPane.show((String)rotateChoice.getSelectedItem());
			setExpirationUnitText();
			setExpirationTooltip();
			fireStateChanged();
		}


		// ---------------------------------
		// ItemListener method implementation
		// ---------------------------------
		public void itemStateChanged(ItemEvent evt) {
			checkSpinnerEnabled();
		}


		private void checkSpinnerEnabled() {
			boolean enabled = deleteFile.isSelected();
			deleteSpinner.setEnabled(enabled);
		}

		private void setExpirationTooltip() {
			String tooltip;
			// The first three combo entries count the expiry in days, and every later entry counts
			// it in weeks; setExpirationUnitText uses the same split.
			if (rotateChoice.getSelectedIndex() < 3) {
				tooltip = GUIResources.getText("tooltip", "Enter number of days");
			} else {
				tooltip = GUIResources.getText("tooltip", "Enter number of weeks");
			}
			deleteSpinner.setToolTipText(tooltip);
		}

		private void setExpirationUnitText() {
			String unitText;
			if (rotateChoice.getSelectedIndex() < 3) {
				unitText = GUIResources.getText("tooltip", "days");
			} else {
				unitText = GUIResources.getText("tooltip", "weeks");
			}
			deleteUnitLabel.setText(" " + unitText);
		}


		// --------------------------------------
		// ChangeListener method implementation
		// --------------------------------------
		public void stateChanged(ChangeEvent e) {
			fireStateChanged();
		}


	} // END LOCAL CLASS: LogFileRotationPane



	// --------------------------------
	// LOCAL CLASS: NameVerifier
	// --------------------------------
	private static class NameVerifier extends GenericTextField.TrimmedNonEmptyInputVerifier
	{
		/**
		 * Nothing here assigns a list, so it stays null and verify always takes the
		 * nameVerifySource branch.
		 */
		private final List<String> logNames;
		private final String originalName;
		private boolean bIgnoreCase = false;
		private final NameVerifySource nameVerifySource;

		NameVerifier(String name, NameVerifySource nameSource) {
			originalName = name;
			logNames = null;
			nameVerifySource = nameSource;
		}

		public void setIgnoreCase(boolean bVal) {
			bIgnoreCase = bVal;
		}
		@Override
		public boolean verify(JComponent input) {
			// The superclass first rejects empty or blank input; only a non-empty name is checked
			// for uniqueness.
			boolean validInput = super.verify(input);
			if (validInput) {
				JTextComponent textField = (JTextComponent) input;
				String text = textField.getText().trim();
				if (logNames != null) {
					// Keeping the original name, in any case, always counts as valid.
					if ( !text.equalsIgnoreCase(originalName) ) {
						validInput = isUniqueName(logNames, text, bIgnoreCase);
					}
				} else if (nameVerifySource != null && !text.equalsIgnoreCase(originalName)) {
					validInput = nameVerifySource.isUniqueName(text, bIgnoreCase);
				}
			}
			return validInput;
		}

		/**
		 * With ignore-case on, the outer contains gives a case-insensitive match; otherwise
		 * List.contains needs an exact match; a null list counts as unique.
		 */
		public static boolean isUniqueName(List<String> logs, String text, boolean bIgnoreCase) {
			if (logs != null) {
				return (bIgnoreCase) ? !LogFileDetailPanel.contains(logs,text) : !logs.contains(text);
			} else {
				return true;
			}
		}

	}

	// --------------------------------
	// LOCAL CLASS: NameChecker
	// --------------------------------
	private static class NameChecker implements CGenericDialog.InputChecker {

		/**
		 * Created on the first addVerifyStatusListener; stays null while no listener has been
		 * added.
		 */
		List<VerifyStatusListener> _notifyListeners = null;
		/**
		 * Holds the latest error text; the queued callbacks read this field when they run, not
		 * when they are posted.
		 */
		String _lastCheckedErrText = "";

		/**
		 * Returns null for a valid name, "Duplicate name." for non-blank text that fails the
		 * field's verifier, and "Empty name." for blank text; a field with no verifier always
		 * passes.
		 */
		@Override
		public String checkInput(final JTextComponent textField) {
			String name = textField.getText();
			String errorText;
			InputVerifier	nameVerifier = textField.getInputVerifier();
			if (nameVerifier == null || nameVerifier.verify(textField)) {
				errorText = null;
			} else { // not 'this.originalName'; verifier knows what not allowed
				if (name != null && name.trim().length() > 0) {
					errorText = GUIResources.getText("errors", "Duplicate name.");
				} else {
					errorText = GUIResources.getText("errors", "Empty name.");
				}
			}

			_lastCheckedErrText = errorText;
			if (_notifyListeners != null && _notifyListeners.size() > 0) {
				boolean enable = (errorText == null || errorText.isEmpty()) ? true : false;
				// Each listener is called later on the event thread with the name-check tag, a
				// valid flag and the error text.
				for (final VerifyStatusListener listener : _notifyListeners) {
					SwingUtilities.invokeLater( () ->
							listener.onVerifyStatus(textField,name,VERIFY_LOGFILE_NAME,enable,_lastCheckedErrText)
					);
				}
			}
			return errorText;
		}

		public void addVerifyStatusListener(VerifyStatusListener noatifyListener) {
			if (_notifyListeners == null) {
				_notifyListeners = new ArrayList<>();
			}
			_notifyListeners.add(noatifyListener);
		}
	}


	// --------------------------------
	// LOCAL CLASS: ServerChecker
	// --------------------------------
	private static class ServerChecker implements CGenericDialog.InputChecker {

		/**
		 * A disabled field yields an empty string rather than null or an error; an enabled one
		 * fails with "Empty name." when its verifier rejects the text.
		 */
		@Override
		public String checkInput(JTextComponent textField) {
			String errorText;
			if (!textField.isEnabled()) {
				errorText = ""; 
			} else {
				InputVerifier	nonEmptyVerifier = textField.getInputVerifier();
				if (nonEmptyVerifier == null || nonEmptyVerifier.verify(textField)) {
					errorText = null;
				} else {
					errorText = GUIResources.getText("errors", "Empty name.");
				}
			}
			return errorText;
		}
	}


}
