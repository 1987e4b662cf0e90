/*
 * Shows a dialog where a license text is pasted, checked as it changes, and then registered.
 * Static getSerialNumber builds the dialog under the caller's owner window, shows it on the event
 * thread and returns the shared SN field, which only a successful Register sets. Every edit of the
 * license area goes through the document listener into enableButtons, which validates the text and
 * fills the name, number and details fields; Register then builds a SerialNumber from those
 * fields. A static list tracks shown dialogs so callers can query, raise or close them, and a
 * trial-key sub-dialog reports back through actionPerformed.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;
import com.dalteren.intermapper.trialkey.WebTrialLicensePane;
import com.elratia.license.EnterpriseProductLicense;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class SNDialog extends CGenericDialog implements ActionListener, DocumentListener {
	private static final String WIDE_STRING = "WINTERMAPPERREMOTE-WWWW-W000-WWWW-WWWW-WWWW-WWWW";
	private static final int MAX_TEXTAREA_LINES = 5;
	/**
	 * Registry of dialogs currently shown; show() adds and hide() removes, and every access
	 * synchronizes on the list itself.
	 */
	private static final List<SNDialog> dialogs = new LinkedList<SNDialog>();

	private final JTextArea licenseCertArea = new GenericTextArea(MAX_TEXTAREA_LINES, 20);
	/**
	 * Result shared by all instances: getSerialNumber clears it before showing a dialog, and
	 * actionPerformed sets it only when registration reaches state 12 or more.
	 */
	private static SerialNumber SN;

	private static final String TOP_LABEL_TEXT = GUIResources
			.getText("label", "Paste the license you received from Fortra to register your software") + ":";

	private final LabelPane instructions = new LabelPane(TOP_LABEL_TEXT);
	private final JTextField nameField = new PassiveTextField();
	private final JTextField numberField = new PassiveTextField();
	private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
	private final JButton register = new JButton(GUIResources.getText("button", "Register"));
	private final JButton requestKeyButton = new JButton(GUIResources.getText("button", "Request Trial License ..."));

	private final LabelPane detailsArea = new LabelPane(4, 20);

	private final JButton copyhardwareIDs = new JButton(GUIResources.getText("button", "Copy Hardware IDs"));

	/**
	 * Shared monitor that guards creation of webTrialDialog, so that queued requests open at most
	 * one trial dialog.
	 */
	protected static final Object lock = new Object();

	private JScrollPane scrollPane = null;

	protected WebTrialLicenseDialog webTrialDialog = null;
	protected WebTrialLicenseInfo webTrialInfo = null;
	/**
	 * Trimmed license text from the last validation; enableButtons skips its checks when the new
	 * text equals this, ignoring case.
	 */
	private String lastInputText = "";

	private TabularLayout tbLayout = null;

	// Set this to get notification about the hardwareId change

	private SerialNumber.HARDWARDID_CHANGE_LISTENER listner = null;

	// for layout
	static final int HORI_GAP = 6;
	static final int VERT_GAP = 4;

	/**
	 * Sample strings are used only as text to measure: the long one sets the license area's
	 * minimum width and the short one the number field's.
	 */
	static final String SAMPLE_CERTIFICATE = "MApIb3V5YW8gUGFuCkludGVyTWFwcGVyLUZVTEwtRDEwMC1ZV1dYLUhBQUABCDEFGHIJK";
	static final String SAMPLE_CERTIFICATE_SHORT = "MApIb3V5YW8gUGFuCkludGVyTWFwcGVyLUZVTEwtRDEwMC1ZV1dY";

	static final String ENTER_CLIENT_LICENSE = GUIResources.getText("title", "Enter/Request license for RemoteAccess");
	static final String UNREGISTERED = GUIResources.getText("title", "Unregistered");
	static final String NOT_APPLY = GUIResources.getText("title", "N/A");

	/**
	 * Both placeholders are compared case-insensitively with the localized title strings, so a
	 * null value or a placeholder in either field counts as unregistered.
	 */
	static boolean hasValidRegisterdSerialNumber(String name, String number) {
		if (name == null || name.equalsIgnoreCase(UNREGISTERED)) {
			return false;
		}
		if (number == null || number.equalsIgnoreCase(NOT_APPLY)) {
			return false;
		}
		return true;
	}

	private SNDialog(Frame f, String name, String number, SerialNumber.HARDWARDID_CHANGE_LISTENER listner) {
		// Both constructors store the listener before init, since init wires the buttons whose
		// handler later reads it.
		super(f, ENTER_CLIENT_LICENSE, true);
		this.listner = listner;
		init(name, number);
	}

	private SNDialog(Dialog d, String name, String number, SerialNumber.HARDWARDID_CHANGE_LISTENER listner) {
		super(d, ENTER_CLIENT_LICENSE, true);
		this.listner = listner;
		init(name, number);
	}

	/**
	 * Fills the name and number fields and writes both lines into the license area; empty or null
	 * values are skipped, and if both are empty the area is left untouched.
	 */
	public void setInitialStrings(String name, String number) {
		String details = "";
		if (name != null && !name.isEmpty()) {
			nameField.setText(name);
			nameField.setEnabled(true);
			details += "" + GUIResources.getText("label", "Registered Name:") + " " + name + "\n";
		}
		if (number != null && !number.isEmpty()) {
			String numberStr = "" + GUIResources.getText("label", "License:") + " " + number;
			numberField.setText(number);
			numberField.setEnabled(true);
			setEnabled(true);
			details += numberStr + "\n";
		}

		// In init this runs before the document listener is added, so this setText does not
		// trigger validation; getSerialNumber calls enableButtons explicitly afterwards.
		if (details != null && !details.isEmpty()) {
			licenseCertArea.setText(details);
		}
	}

	/**
	 * Builds the layout once per instance: instructions, license area, name and number rows,
	 * details box, then a button row with the trial and copy buttons on the left and Cancel and
	 * Register on the right.
	 */
	private void init(String name, String number) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		nameField.setEditable(false);
		numberField.setEditable(false);

		// Register starts disabled and only enableButtons or the trial success path turns it on.
		register.setEnabled(false);

		detailsArea.setEditable(false);
		detailsArea.getCaret().setVisible(false);
		detailsArea.setLineWrap(true);
		detailsArea.setWrapStyleWord(true);
		detailsArea.setOpaque(false);

		setInitialStrings(name, number);

		int rowIndex;
		JPanel contentPane = new CGenericPanel(null);
		setContentPane(contentPane);

		tbLayout = new TabularLayout(contentPane, 6, 4);
		tbLayout.setRightMargin(6);
		tbLayout.setBottomMargin(12);
		contentPane.setLayout(tbLayout);

		contentPane.setBorder(BorderFactory.createEmptyBorder(8, 18, 10, 4));

		rowIndex = 0;
		// The grid spans 11 columns; column 1 holds labels and the fields start at column 2 and
		// span the remaining nine.
		final int totalCols = 11;

		tbLayout.addComponent(rowIndex, instructions, totalCols);

		licenseCertArea.setToolTipText(TOP_LABEL_TEXT);
		// The subclass passes the scroll pane's enabled state to the text area, so disabling the
		// pane also disables typing into the license.
		scrollPane = new GenericScrollPane(licenseCertArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
			@Override
			public void setEnabled(boolean b) {
				super.setEnabled(b);
				licenseCertArea.setEnabled(isEnabled());
			}
		};

		rowIndex++;
		tbLayout.addComponentAt(rowIndex, 0, scrollPane, totalCols);

		rowIndex++;
		tbLayout.addSpaceRow(6);

		rowIndex++;
		JLabel label = new JLabel(GUIResources.getText("label", "Registered Name:"));
		label.setEnabled(false);
		tbLayout.addComponentAt(rowIndex, 1, label);
		tbLayout.addComponentAt(rowIndex, 2, nameField, totalCols - 2);

		rowIndex++;
		final String lableStr = GUIResources.getText("label", "Serial Number:");
		JLabel sn_label = new JLabel(lableStr);
		sn_label.setEnabled(false);
		tbLayout.addComponentAt(rowIndex, 1, sn_label);
		tbLayout.addComponentAt(rowIndex, 2, numberField, totalCols - 2);

		detailsArea.setBorder(new EmptyBorder(6, 6, 6, 4));
		GenericScrollPane scrollPane2 = new GenericScrollPane(detailsArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		rowIndex++;
		label = new JLabel(GUIResources.getText("label", "Other Details:"));
		label.setEnabled(false);
		tbLayout.addComponentAt(rowIndex, 1, label);
		tbLayout.addComponentAt(rowIndex, 2, scrollPane2, totalCols - 2);

		rowIndex++;
		tbLayout.addSpaceRow(HORI_GAP);
		rowIndex++;
		TabularLayout.PlaceHolderPane absPane = tbLayout.createPlaceHolderRow(rowIndex, 5, 0);

		absPane.setBackground(getBackground());
		absPane.addComponentLeft(requestKeyButton);
		absPane.addComponentLeft(copyhardwareIDs);

		absPane.addComponentRight(cancel);
		absPane.addComponentRight(register);

		requestKeyButton.addActionListener(this);
		copyhardwareIDs.addActionListener(this);

		Dimension dmBtn = register.getPreferredSize();
		// The last two columns are sized from Register's preferred width plus 4, which lines the
		// right-hand buttons up with the field edges.
		tbLayout.setColumnWidth(0, 2);
		tbLayout.setColumnWidthFitText(1, 10);
		tbLayout.setColumnTextHoriAlign(1, JTextField.RIGHT);
		tbLayout.setColumnWidth(totalCols - 2, dmBtn.width + 4);

		tbLayout.setColumnWidth(totalCols - 1, dmBtn.width + 4);
		tbLayout.setColumnTextHoriAlign(1, JTextField.RIGHT);

		tbLayout.setLeftMargin(10);
		tbLayout.setTopMargin(15);

		getRootPane().setDefaultButton(register);
		register.addActionListener(this);
		register.setEnabled(false);

		initCancelButton(cancel);
		cancel.addActionListener(this);

		Document doc = licenseCertArea.getDocument();
		// Setting filterNewlines to false keeps the line breaks of a pasted multi-line license
		// instead of letting the document turn them into spaces.
		doc.putProperty("filterNewlines", Boolean.FALSE);
		doc.addDocumentListener(this);
		// Must follow the layout setup: setTextAreaFontNSize returns early while tbLayout is still
		// null.
		setTextAreaFontNSize();

		setResizable(false);

		// On Linux the window is not packed; its size is set on a later event-queue pass to the
		// preferred size minus 2 by 1 pixels, after positioning.
		if (!CUtils.isLinux) {
			pack();
			WindowPositioner.setLocationRelativeTo(null, this);
		} else {
			WindowPositioner.setLocationRelativeTo(null, this);

			Dimension dmSize = getPreferredSize();
			dmSize.width -= 2;
			dmSize.height -= 1;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						setSize(dmSize);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		licenseCertArea.requestFocusInWindow();
	}

	/**
	 * Switches the license area to a monospaced font of the same size and derives minimum sizes
	 * from the sample strings, then stores a preferred dialog size.
	 */
	void setTextAreaFontNSize() {
		// setFont can reach this before init has assigned tbLayout, so nothing is sized until the
		// layout exists.
		if (tbLayout == null || licenseCertArea == null) {
			return;
		}

		Font labelFont = instructions.getFont();
		if (labelFont == null) {
			labelFont = getFont();
		}

		int labelWidth = GraphicsUtilities.getTextWidth(TOP_LABEL_TEXT, labelFont);
		if (CUtils.isLinux) {
			labelWidth += 12;
		}

		Font font = licenseCertArea.getFont();
		int fontSize = font.getSize();
		font = new Font("Monospaced", Font.PLAIN, fontSize);
		licenseCertArea.setFont(font);

		int width = GraphicsUtilities.getTextWidth(SAMPLE_CERTIFICATE_SHORT, font);
		int height = GraphicsUtilities.getTextHeight("ABCD", font);
		Dimension dmLocal = new Dimension(width, height);
		numberField.setMinimumSize(dmLocal);

		width = GraphicsUtilities.getTextWidth(SAMPLE_CERTIFICATE, font);
		// The license area is sized for six text lines, one more than MAX_TEXTAREA_LINES; its
		// current minimum is only ever enlarged, never shrunk.
		height = height * 6;

		final int EXTRA_WIDTH = 3;
		final int EXTRA_HEIGHT = 8;
		Dimension dmTextSize = licenseCertArea.getMinimumSize();
		if (dmTextSize.width < width) {
			dmTextSize.width = width;
		}

		if (dmTextSize.height < height) {
			dmTextSize.height = height;
		}
		licenseCertArea.setMinimumSize(dmTextSize);

		// The scroll pane gets 3 extra pixels of width and 8 of height around the text area for
		// its border.
		Dimension dmScroll = new Dimension(dmTextSize.width + EXTRA_WIDTH, dmTextSize.height + EXTRA_HEIGHT);
		scrollPane.setMinimumSize(dmScroll);
		scrollPane.setPreferredSize(dmScroll);

		// update size
		Dimension dmSize = tbLayout.preferredLayoutSize(getContentPane());
		// The dialog's preferred size is the layout's size plus 24 by 18, plus another 5 by 4 on
		// Linux, but never narrower than the instruction label (whose width gets 12 more on
		// Linux).
		dmSize.width += 24;
		dmSize.height += 18;
		if (CUtils.isLinux) {
			dmSize.width += 5;
			dmSize.height += 4;

		}

		if (dmSize.width < labelWidth) {
			dmSize.width = labelWidth;
		}

		setPreferredSize(dmSize);
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		Component[] comps = getComponents();

		if (comps != null && comps.length > 0) {
			for (int index = 0; index < comps.length; index++) {
				comps[index].setFont(f);
			}
		}
		setTextAreaFontNSize();
	}

	@Override
	@Deprecated
	public void show() {
		synchronized (dialogs) {
			dialogs.add(this);
		}

		// An empty name field is filled from the stored preference key, checking the read-only
		// preferences first and falling back to the writable ones, with an empty string as the
		// last default.
		if (nameField.getText().trim().length() == 0) {
			nameField.setText(
					SerialNumber.getPreferences().get("imremote.serial.name",
							SerialNumber.getWritablePreferences().get("imremote.serial.name", "")));
		}

		super.show();
	}

	@Override
	@Deprecated
	public void hide() {
		// Clears the number field before hiding, so a reopened dialog never shows the previous
		// number.
		numberField.setText("");
		super.hide();

		synchronized (dialogs) {
			dialogs.remove(this);
		}
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate it without holding the
	 * registry.
	 */
	public static SNDialog[] getDialogs() {
		SNDialog[] dialogs;
		synchronized (SNDialog.dialogs) {
			dialogs = SNDialog.dialogs.toArray(new SNDialog[SNDialog.dialogs.size()]);
		}
		return dialogs;
	}

	/**
	 * Removes entries in order and hides each one that is visible; the loop stops right after
	 * removing the first entry that is not visible.
	 */
	public static void close() {
		synchronized (dialogs) {
			Iterator<SNDialog> itr = dialogs.iterator();
			Window w = null;
			while (itr.hasNext() && (w == null || w.isVisible())) {
				w = itr.next();
				itr.remove();
				if (w != null && w.isVisible()) {
					w.setVisible(false);
				}
			}
		}
	}

	/**
	 * True as soon as any registered dialog is visible; false for an empty registry.
	 */
	public static boolean visible() {
		synchronized (dialogs) {
			Iterator<SNDialog> itr = dialogs.iterator();
			while (itr.hasNext()) {
				if (itr.next().isVisible()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Walks the registry until it finds a visible dialog and raises that one; when none is visible
	 * nothing is brought forward.
	 */
	public static void front() {
		synchronized (dialogs) {
			Iterator<SNDialog> itr = dialogs.iterator();
			Window w = null;
			while (itr.hasNext() && (w == null || !w.isVisible())) {
				w = itr.next();
			}
			if (w != null && w.isVisible()) {
				w.toFront();
			}
		}
	}

	/**
	 * Picks an owner for the new dialog: the component's window, or its nearest Dialog or Frame
	 * ancestor, or else the active window, and uses no owner when none of these is a Dialog or
	 * Frame.
	 */
	private static SNDialog createDialog(Component c, String name, String number,
			SerialNumber.HARDWARDID_CHANGE_LISTENER listner) {
		Window w = (c != null ? SwingUtilities.windowForComponent(c) : null);
		Container p;
		for (p = w; p != null; p = p.getParent()) {
			if (p instanceof Dialog || p instanceof Frame) {
				break;
			}
		}
		if (p != w && p != null) {
			w = (Window) p;
		}
		if (w == null) {
			w = WindowManager.getActiveWindow(c);
		}
		SNDialog snDialog = null;

		if (w instanceof Dialog) {
			snDialog = new SNDialog((Dialog) w, name, number, listner);
		} else if (w instanceof Frame) {
			snDialog = new SNDialog((Frame) w, name, number, listner);
		} else {
			snDialog = new SNDialog((Frame) null, name, number, listner);
		}
		return snDialog;
	}

	/**
	 * Runs directly when already on the event thread and otherwise blocks through invokeAndWait;
	 * any failure of that call is dropped without a message.
	 */
	private static void display(final SNDialog dialog, final boolean checkASAP) {
		Runnable dialogRunner = new Runnable() {
			@Override
			public void run() {
				// The instant check is queued before setVisible, so it runs on a later event-queue
				// pass while the dialog is up.
				if (checkASAP) {
					EventQueue.invokeLater(dialog.new InstantCheck());
				}
				dialog.setVisible(true);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			dialogRunner.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(dialogRunner);
			} catch (Throwable t) {

			}
		}
	}

	public static SerialNumber getSerialNumber(Component c) {
		return getSerialNumber(c, null, null);
	}

	/**
	 * An immediate check is requested only when both name and number are given.
	 */
	public static SerialNumber getSerialNumber(Component c, String name, String number) {
		return getSerialNumber(c, name, number, (name != null && number != null), null);
	}

	/**
	 * When a dialog is already visible the new one is not shown; the existing one is raised and
	 * the current SN value is returned.
	 */
	public static SerialNumber getSerialNumber(Component c, String name, String number, boolean checkASAP,
			SerialNumber.HARDWARDID_CHANGE_LISTENER listner) {
		SNDialog dialog = createDialog(c, name, number, listner);

		if (visible()) {
			front();
		} else {
			dialog.setCursor(Cursor.getDefaultCursor());
			WindowPositioner.setLocationRelativeTo(null, dialog);
			dialog.pack();
			dialog.enableButtons();
			// SN is reset before display, so the return value is null unless a registration
			// succeeded before display returned.
			SN = null;
			checkASAP = checkASAP && (name != null && number != null);
			display(dialog, checkASAP);
		}
		return SN;
	}

	/**
	 * Validates the license text and updates the fields, the red or black details text and the
	 * Register button; it runs on every document change.
	 */
	private void enableButtons() {
		register.setEnabled(numberField.getText().length() > 0);
		if (register.isEnabled()) {
			getRootPane().setDefaultButton(register);
		}

		String input = licenseCertArea.getText();
		boolean inputValid = false;

		// Register's state is finally decided by inputValid alone; the earlier numberField test
		// only sets the default button.
		boolean registerState = register.isEnabled();
		if (input != null) {
			input = input.trim();
		}

		// When the trimmed text equals lastInputText ignoring case, no validation runs, inputValid
		// stays false, and the last line disables Register.
		if (input != null && !lastInputText.equalsIgnoreCase(input)) {
			returnDetails: {
				// Validation-only mode is switched on for the check and reset below only on this
				// changed-text path.
				SerialNumber.setValidationOnly(true);
				// Empty text skips all checks but still updates lastInputText, leaving Register
				// disabled.
				if (input.trim().length() > 0) {
					Map<String, String> detailValues = new HashMap<String, String>();

					// The validator fills detailValues with registeredName, otherDetails and
					// foundLicenseStr, and its returned type chooses one of the three branches
					// below.
					int snType = LicenseStringUtils.validateTextAreaInput(input, null, detailValues, false,
							(byte) 1);

					if (LicenseStringUtils.isClientLicenseType(snType)) {
						detailsArea.setForeground(Color.BLACK);

						nameField.setText(detailValues.get("registeredName"));
						String otherDetails = detailValues.get("otherDetails");
						numberField.setText(detailValues.get("foundLicenseStr"));

						inputValid = true;
						boolean expiredLicense = false;
						Date expireDate = null;
						String expDateStr = null;
						if (inputValid) {
							StringBuilder dateStrBuf = new StringBuilder();
							// If no date is parsed but date text was found, that text is accepted
							// as is; with neither, the license is rejected and "Expiration is
							// invalid" is appended.
							expireDate = LicenseStringUtils.extractExpirationDate(otherDetails, dateStrBuf);
							if (expireDate != null) {
								Date now = new Date();
								// Example: a license whose parsed expiration is earlier than now
								// is marked expired, and the message below appends that date in
								// long format.
								if (expireDate.compareTo(now) < 0) {
									inputValid = false;
									expiredLicense = true;
								}
							} else {
								if (dateStrBuf.length() > 0) {
									expDateStr = dateStrBuf.toString();
								} else {
									inputValid = false;
									otherDetails += " Expiration is invalid";
								}
							}
						}
						// error
						if (!inputValid && expiredLicense && expireDate != null) {
							String errMsg = GUIResources.getText("errors", "This license expired on {0,date,long}.");
							errMsg = MessageFormat.format(errMsg, expireDate.getTime());
							otherDetails += "\n" + errMsg;
						}

						// For type 2 a missing or bad expiration is explicitly refused, and an
						// extra explanation is added to the details.
						if (snType == 2
								&& otherDetails.indexOf("Expiration is invalid") >= 0) {
							inputValid = false;
							otherDetails += "\n" + GUIResources.getText("errors",
									"License keys that don't have a valid expiration date are not accepted.");
						}

						detailsArea.setForeground(inputValid ? Color.BLACK : Color.RED);
						otherDetails = otherDetails.trim();

						detailsArea.setText(otherDetails);

						break returnDetails;
					} else if (LicenseStringUtils.isServerLicenseType(snType)) {
						String licenseTypeStr = LicenseStringUtils.getServerLicenseTypeStr(snType);
						String detailsStr = MessageFormat
								.format(GUIResources.getText("errors", "The pasted text is an {0}"), licenseTypeStr);
						nameField.setText(detailValues.get("registeredName"));
						numberField.setText(detailValues.get("foundLicenseStr"));
						detailsArea.setForeground(Color.RED);
						detailsStr += "\n" + GUIResources.getText("errors", "Expecting InterMapper RemoteAccess license");

						detailsArea.setText(detailsStr);
						inputValid = false;
						break returnDetails;
					} else {

						// Any other type shows a generic invalid-license message; fields take
						// whatever the validator found, possibly null.
						String errorMsg = GUIResources.getText("errors", "Invalid InterMapper RemoteAccess License");
						detailsArea.setForeground(Color.RED);
						nameField.setText(detailValues.get("registeredName"));
						detailsArea.setText(errorMsg);
						numberField.setText(detailValues.get("foundLicenseStr"));
						inputValid = false;
						break returnDetails;
					}
				}
			}
			lastInputText = input;
			SerialNumber.setValidationOnly(false);
		}
		register.setEnabled(inputValid);
	}

	/**
	 * Handles Register, Cancel, the trial request and copy buttons, and events from the trial
	 * dialog; each branch that returns early restores the wait cursor first.
	 */
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Both fields are disabled on every action; on a failed registration checkSN enables them
		// again.
		nameField.setEnabled(false);
		numberField.setEnabled(false);

		if (source == register) {
			String number = numberField.getText();
			if (source != cancel && number.length() <= 0) {
				numberField.requestFocus();
				getToolkit().beep();
				return;
			}

			// Registration runs in normal mode, not validation-only mode, and builds the
			// SerialNumber from the displayed name and number.
			SerialNumber.setValidationOnly(false);
			SerialNumber sn = new SerialNumber();
			sn.registerTo(nameField.getText(), number);

			int state = sn.getSNState();
			// A state of 12 or more counts as success: SN is set and control falls through to the
			// end, which hides and disposes the dialog.
			if (state >= 12) {
				SN = sn;

				if (listner != null) {
					StringBuilder reason = new StringBuilder();

					// The stored hardware ID is reported; when it is empty and the license accepts
					// any hardware ID, the first non-wireless local MAC address is used and a
					// found one clears the reason.
					String hardwareId = SerialNumber.getStoredHardwareId(reason);
					if ((hardwareId == null || hardwareId.isEmpty()) && sn.isForAnyHardwareID()) {
						final boolean bExcludeWirelessIds = true;
						hardwareId = WebTrialLicensePane.getFirstLocalMacAddress(bExcludeWirelessIds);
						if (!hardwareId.isEmpty()) {
							reason.setLength(0);
						}
					}

					listner.registeredHardwareIDChanged(hardwareId, "", reason.toString());
				}

			} else {

				// For error codes of 6 or more, except on EVAL licenses, the handler pauses about
				// 2.5 seconds on this monitor before showing the error.
				if (sn.getSNError() >= 6 && !"EVAL".equals(sn.getTypeString())) {
					synchronized (this) {

						try {
							wait(2500);
						} catch (InterruptedException e) {
						}

					}
				}

				checkSN(sn);
				setCursor(Cursor.getDefaultCursor());
				return;
			}
		} else if (source == requestKeyButton) {
			requestKeyButton.setEnabled(false);
			showWebTrialLicenseInfoDlg();
			setCursor(Cursor.getDefaultCursor());
			return;
		} else if (webTrialDialog != null && source == webTrialDialog) {
			String command = evt.getActionCommand();

			if (command != null && !command.isEmpty()) {
				SerialNumber.setValidationOnly(true);
				command = command.trim();
				if (command.equals("webtrial_request_cancel")
						|| command.equals("webtrial_request_success")
						|| command.equals("webtrial_request_failed")
						|| command.equals("webtrial_request_expired")) {
					webTrialDialog.setVisible(false);
					webTrialDialog.dispose();
					webTrialDialog = null;
					requestKeyButton.setEnabled(true);
				}

				if (command.equals("webtrial_request_success")) {
					// setText fires the document listener, so enableButtons runs first; a non-null
					// license check then turns Register on regardless of that result.
					licenseCertArea.setText(webTrialInfo.getLicenseKey());

					Map<String, String> detailValues = new HashMap<String, String>();
					final EnterpriseProductLicense prodLicense = LicenseStringUtils
							.checkLicenseKey(webTrialInfo.getLicenseKey(), webTrialInfo.getUserName(), detailValues);

					if (prodLicense != null) {
						register.setEnabled(true);
						nameField.setText(webTrialInfo.getUserName());
					}

					detailsArea.setForeground(Color.BLACK);
				} else if (command.equals("webtrial_request_expired")) {
					licenseCertArea.setText(webTrialInfo.getLicenseKey());

					Map<String, String> detailValues = new HashMap<String, String>();
					final EnterpriseProductLicense prodLicense = LicenseStringUtils
							.checkLicenseKey(webTrialInfo.getLicenseKey(), webTrialInfo.getUserName(), detailValues);

					if (prodLicense != null) {
						// An expired trial key is shown with Register kept off and the error text
						// in red.
						register.setEnabled(false);
						nameField.setText(webTrialInfo.getUserName());
					}

					String detailsStr = webTrialInfo.getErrorMessage() + "\n\n"
							+ WebTrialLicenseInfo.LICENSE_EXPIRED_TEXT;
					detailsArea.setForeground(Color.RED);
					detailsArea.setText(detailsStr);

				} else if (command.equals("webtrial_request_failed")) {
					licenseCertArea.setText("Error: " + webTrialInfo.getErrorMessage());
					register.setEnabled(false);
				}
			}

			setCursor(Cursor.getDefaultCursor());
			SerialNumber.setValidationOnly(false);
			return;
		} else if (copyhardwareIDs != null && source == copyhardwareIDs) {
			Clipboard clipboard = getToolkit().getSystemClipboard();

			if (clipboard != null) {

				String computerName = "";
				try {
					computerName = InetAddress.getLocalHost().getHostName();
				} catch (Exception ex) {
					computerName = "";
				}

				// The clipboard text starts with a heading that includes the local host name when
				// it resolves, followed by a colon and a line break.
				String headText = "Hardware ID(s) for client";
				if (!computerName.isEmpty()) {
					headText += (" " + computerName);
				}
				headText += ":\n";
				WebTrialLicensePane.copyHardwareIDsToClipboard(clipboard, "", headText);

			}
			setCursor(Cursor.getDefaultCursor());
			return;
		}

		// Reached after a successful registration or a Cancel action; both end by hiding and
		// disposing the dialog.
		setCursor(Cursor.getDefaultCursor());
		setVisible(false);
		dispose();
	}

	/**
	 * Creates the trial request info once per dialog and, if no trial dialog exists, queues its
	 * creation on the event queue.
	 */
	private void showWebTrialLicenseInfoDlg() {
		final SNDialog savedThis = this;
		if (webTrialInfo == null) {
			webTrialInfo = new WebTrialLicenseInfo(0, false);
		}

		Runnable runner = null;

		synchronized (SNDialog.lock) {
			if (webTrialDialog == null) {
				runner = new Runnable() {
					@Override
					public void run() {
						boolean alreadyOpen;
						WebTrialLicenseDialog trialInfoDialog;

						// Checked again under the lock inside the queued task, since another
						// request may have created the dialog in between; an existing one is just
						// brought to front.
						synchronized (lock) {
							alreadyOpen = (webTrialDialog != null);
							if (!alreadyOpen) {
								Window win = WindowManager.getActiveWindow(savedThis);
								if (win instanceof Dialog) {
									webTrialDialog = new WebTrialLicenseDialog(win, webTrialInfo, false);
								} else if (win instanceof Frame) {
									webTrialDialog = new WebTrialLicenseDialog(win, webTrialInfo, false);
								} else {
									webTrialDialog = new WebTrialLicenseDialog((Frame) null, webTrialInfo, false);
								}

								// This dialog listens for the trial dialog's commands, which
								// actionPerformed handles in its webTrialDialog branch.
								webTrialDialog.addActionListener(savedThis);
								webTrialDialog.setFont(requestKeyButton.getFont());
							}
							trialInfoDialog = webTrialDialog;
						}

						if (alreadyOpen) {
							trialInfoDialog.toFront();
						} else {
							webTrialDialog.setVisible(true);
						}
					}
				};
			}
		}

		if (runner != null) {
			EventQueue.invokeLater(runner);
		}
	}

	/**
	 * All three document callbacks lead to the same validation, so typing, deleting and attribute
	 * changes each revalidate.
	 */
	public void insertUpdate(DocumentEvent e) {
		enableButtons();
	}

	public void removeUpdate(DocumentEvent e) {
		enableButtons();
	}

	public void changedUpdate(DocumentEvent e) {
		enableButtons();
	}

	/**
	 * Document that passes inserted text to filterText; text carrying a name or serial label only
	 * fills the fields and is not inserted, while other text goes in as usual.
	 */
	private class PasteParsingDocument extends PlainDocument {
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str == null || str.length() == 0) {
				return;
			}

			if (!filterText(str, nameField, numberField)) { // Add that text.
				super.insertString(offs, str, a);
			}
		}

	}

	/**
	 * Asks the helper to explain a failed SerialNumber; it fills the sn_check_status and
	 * sn_check_reason keys and returns whether the number field should get focus.
	 */
	private void checkSN(SerialNumber sn) {
		int state = sn.getSNState();

		Map<String, String> statusNError = new HashMap<String, String>();
		boolean focusNumber = LicenseStringUtils.checkSNForError(sn, nameField.getText(), statusNError);

		String status = statusNError.get("sn_check_status");
		String reason = statusNError.get("sn_check_reason");

		// The error box is shown only with both a status and a non-empty reason; only then are the
		// fields and Cancel re-enabled and focus moved.
		if (status != null && reason != null && !reason.isEmpty()) {
			getToolkit().beep();

			OptionDialogFactory.showMessageDialog(this, status, reason,
					GUIResources.getText("title", "Invalid Serial Number"), JOptionPane.ERROR_MESSAGE);

			synchronized (this) {

				try {
					wait(50);
				} catch (InterruptedException e) {
				}

			}
			nameField.setEnabled(true);
			numberField.setEnabled(true);
			cancel.setEnabled(true);
			if (focusNumber) {
				numberField.requestFocus();
			}

			else {
				nameField.requestFocus();
			}
		}
	}

	/**
	 * Registers the name and number shown at open time and reports an error when the state is
	 * below 12; success is not acted on here.
	 */
	private class InstantCheck implements Runnable {

		@Override
		public void run() {

			SerialNumber sn = new SerialNumber();
			sn.registerTo(nameField.getText(), numberField.getText());

			int state = sn.getSNState();
			if (state < 12) {
				checkSN(sn);
			}

		}

	}

	private static final String NAME_LABEL = "Registered Name:".toLowerCase();

	private static final String NUMBER_LABEL = "Serial Number:".toLowerCase();

	/**
	 * Pulls "Registered Name:" and "Serial Number:" values out of text, ignoring case; each value
	 * runs to the line's end or the end of text. Example: "Registered Name: Lab 4\nSerial Number:
	 * ABC-123" gives "Lab 4" (index 16 to 22) and "ABC-123", and returns true.
	 */
	public static boolean filterText(String text, JTextComponent nameField, JTextComponent numberField) {
		String name = null, serial = null;
		String text_LC = text.toLowerCase();
		int index = text_LC.indexOf(NAME_LABEL, 0);
		int start = (index < 0) ? 0 : index;
		int eol = text_LC.indexOf('\n', start);
		if (eol < 0) {
			// A carriage return marks the line end only when no newline follows.
			eol = text_LC.indexOf('\r', start);
		}
		if (index >= 0) {
			name = text.substring(index + NAME_LABEL.length(), (eol < 0) ? text.length() : eol);
		}
		// The serial label is searched from the end of the first line; when no name label exists
		// that is the first line break, so a serial label on the very first line is not found.
		index = text_LC.indexOf(NUMBER_LABEL, ((eol < 0) ? start : eol));
		start = (index < 0) ? 0 : index;
		eol = text_LC.indexOf('\n', start);
		if (eol < 0) {
			eol = text_LC.indexOf('\r', start);
		}
		if (index >= 0) {
			serial = text.substring((index + NUMBER_LABEL.length()), (eol < 0) ? text.length() : eol);
		}
		boolean filtered = false;
		if (name != null) {
			filtered = true;
			nameField.setText(name.trim());
		}
		if (serial != null) {
			filtered = true;
			numberField.setText(serial.trim());
		}
		// True when either value was found; each field is changed only when its label was present.
		return filtered;
	}
}
