/*
 * Collects a user's bug report or feedback in one shared dialog and uploads it, with attached
 * files, selected logs and an optional screenshot, to a form URL fixed when the class loads.
 * Callers go through logError, whose Displayer runs on the event thread and calls show(); show()
 * fills the subject and debug text from the error and opens the dialog. Submit in actionPerformed
 * gathers everything and hands it to a BugSubmitter on a daemon thread. After a successful upload,
 * Closer saves the contact fields and disposes the dialog, and dispose() resets it for the next
 * report. Nested helpers list local log files per category, keep checkboxes in step with the
 * remote log table, add a newer-version notice, accept dropped files and let the user pick a file
 * to save a report to.
 */
package com.dalteren;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.AnimationTimer;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.gui.swing.StripedList;
import com.dalteren.gui.swing.TwistyTriangle;
import com.dalteren.gui.swing.WaterMark;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.SubmitScreenshotAction;
import com.dalteren.intermapper.RemoteFileListTable;
import com.dalteren.intermapper.reports.IMDCSupport;
import com.dalteren.mac.OSUtils;
import com.dalteren.util.LocalizableString;
import com.dalteren.util.ThreadPool;
import com.dalteren.util.Version;
import com.dalteren.util.VersionChecker;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;

/**
 * One instance, INSTANCE, is built during class loading and reused for every report. dispose()
 * clears its per-report state instead of discarding it, and show() fills that state again. It
 * listens to its own buttons, checkboxes, file-list selection and log-list toggle. It also runs
 * itself later on the event thread to select and focus the summary tab.
 */
public class BugReporter extends CGenericDialog implements ActionListener, ItemListener, ListSelectionListener, Runnable, PrefsSavable
{
	/** Key in ResourceBundle to determine server to upload bugs to. */
	public static final String BUG_URL_KEY = "imremote.bugs";

	/** Default server URL to upload bugs to. */
	public static final String DEFAULT_URL = "http://feedback.example/go.php?to=" + BUG_URL_KEY;

	/** URL of Form to upload bugs to. */
	public static URL BUG_REPORT_URL = null;

	/**
	 * Preferences Key.
	 */
	private static final String PREFS_KEY = "debug";

	/**
	 * Default file name
	 */
	private static final String BUG_FILE = AppInfo.getAppName().replace(' ', '-') + ".log.";

	/**
	 * Common IDT ticket prefixes and other approved words that can appear at the start
	 * of a subject that don't correspond to an existing Ticket can appear at the start
	 * without substitution.  i.e. "REM-5.5: Debug output..." should not have
	 * "CON-5.5.1: " prepended to it or have "REM-" replaced with "CON-".
	 * This array MUST be sorted for binary search to be used.
	 *
	 * @see Arrays#binarySearch(Object[], Object)
	 */
	private static final String[] VALID_PREFIXES = new String[]{
			"SVR", "IMDC", "IMDB", "IMCC", "WEB", "DOC", "DOCS", "Flows", "Reports", "Switches", "Installer", "IMAuth", "IMDatabase", "IMReports", "Layer2"
		};
	static
	{
		// Sorted once at class load because getSubject looks prefixes up with Arrays.binarySearch,
		// which needs natural String order. In that order uppercase letters sort before lowercase,
		// so 'DOCS' comes before 'Flows'.
		Arrays.sort(VALID_PREFIXES);
	}

	/** Number of bugs after which the program is no longer considered recoverable. */
	private static final int MAX_BUGS = 5;

	/** Number of bugs logged so far. */
	private static int bugCount;

	/** Shared bug reporter dialog. */
	private static final BugReporter INSTANCE;

	/**
	 * Resolves the upload URL in this order: the system property named by BUG_URL_KEY, then the
	 * same key in the resource bundle, then DEFAULT_URL. Each lookup catches Throwable, so a
	 * security restriction or a missing bundle only moves on to the next source. A value that is
	 * not a valid URL falls back to DEFAULT_URL. If even that fails, the NullPointerException
	 * aborts class initialization and BugReporter cannot be used at all.
	 */
	static
	{
		String url;
		try { // fail gracefully in case of security
			url = System.getProperty(BUG_URL_KEY, null);
		} catch (Throwable t) {
			url = null;
		}
		if (url == null)
		{
			try { // fail gracefully in case of security
				ResourceBundle resources = ResourceBundle.getBundle("com/dalteren/resource/imremote");
				url = resources.getString(BUG_URL_KEY);
			} catch (Throwable t) {
				url = null;
			}
		}
		if (url == null)
		{
			url = DEFAULT_URL;
		}
		CDebug.info(null, "Bugs URL: " + url);

		URL address;
		try {
			address = new URL(url);
		} catch (MalformedURLException err) {
			try {
				address = new URL(DEFAULT_URL);
			} catch (MalformedURLException err2) {
				CDebug.error("BugReporter", "Unable to create a URL to submit bugs to!!!");
				address = null;
			}
		}
		BUG_REPORT_URL = address;
		if (BUG_REPORT_URL == null)
		{
			throw new NullPointerException("Cannot find a URL to submit bugs to.");
		}
		// INSTANCE is assigned only after BUG_REPORT_URL is set. While the constructor runs,
		// INSTANCE is still null, and CategorySelector.run checks for that.
		INSTANCE = new BugReporter(null);

		bugCount = 0;
	}

	/** Name field */
	private final JTextField nameField = new PassiveTextField(new BoundedPlainDocument(256), null, 0);

	/** Email field */
	private final JTextField emailField = new PassiveTextField();

	/** Phone Number field */
	private final JTextField phoneField = new PassiveTextField(new BoundedPlainDocument(256), null, 0);

	/** IDT Ticket field */
	private final JTextField ticketField = new PassiveTextField(new IntegerDocument(0, Integer.MAX_VALUE), null, 8);

	/** Subject field */
	private final JTextField subjectField = new PassiveTextField(new BoundedPlainDocument(256), null, 0);

	/** Summary text area */
	private final JTextArea summaryField = new GenericTextArea(10, 40);

	/** Debug text area */
	private final JTextArea debugField = new GenericTextArea(9, 40);

	/** Include client logs */
	private final JCheckBox includeClientLog =
			new JCheckBox(GUIResources.getText("button", "Client Debug Log"), true);
	/** Include switches logs */
	private final JCheckBox includeSwitchesLog =
			new JCheckBox(GUIResources.getText("button", "Layer 2 Logs"), false);
	/** Include reports logs */
	private final JCheckBox includeReportsLog =
		new JCheckBox(GUIResources.getText("button", "Reports Logs"), false);
	/** Include server logs */
	private final JCheckBox includeDebugLog =
			new JCheckBox(GUIResources.getText("button", "Latest server Debug Log"), false);
	/** Include server Event logs */
	private final JCheckBox includeEventLog =
			new JCheckBox(GUIResources.getText("button", "Latest server Event Log"), false);

	/** Include screenshot */
	private final JCheckBox includeScreenshot =
			new JCheckBox(GUIResources.getText("button", "Include screenshot"), false);
	/** Indicate that a screen shot is included */
	private final JLabel screenshotLabel =
			new JLabel(GUIResources.getText("label", "A screenshot is included."));

	/** Server log file list */
	private final RemoteFileListTable serverLogList;

	/** Toggle other lists of logs to include. */
	private final JToggleButton showLogList = new TwistyTriangle();

	/**
	 * Scroll pane to show more log files.
	 * This is the same extra logs list of files as serverLogList.
	 */
	private final JScrollPane logListScrollPane;

	/** File list */
	private final JList fileList = new StripedList(new DefaultListModel());

	/** File list addition button */
	private final JButton addFile;

	/** File list removal button */
	private final JButton removeFile;

	/** Cancel */
	private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

	/** Submit */
	private final JButton ok = new JButton(GUIResources.getText("button", "Submit"));

	/** Tabbed pane holding the report tabs */
	private final JTabbedPane mainPanel = new JTabbedPane();

	/** List of tabbed panes */
	private final JPanel[] tabbedPanes = new JPanel[4];

	/** Tab in which summary info appears */
	private final int summaryTabIndex;

	/** Temporary file containing client logs */
	private File clientLogFile = null;

	/** Included screenshot */
	private File screenshot;

	/** State that is used to determine if the program should proceed after bug submission. */
	private boolean recoverable;

	/** Indicates that the submission of a bug report should terminate the program. */
	private boolean exitOnClose;

	/**
	 * Builds the whole dialog once: a contact section, an optional screenshot row, four tabs
	 * (summary, system debug text, attached files, logs) and the Submit/Cancel row. The dialog is
	 * modal but excluded from application modality, so application-modal dialogs elsewhere do not
	 * block it. The constructor wires every listener to this instance and makes the packed size
	 * the minimum size.
	 */
	private BugReporter(Frame f)
	{
		super(f, GUIResources.getText("title", "Send Feedback"), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

		JPanel contentPane = new CGenericPanel(null);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		Container row = new Box(BoxLayout.LINE_AXIS);
		JLabel label = new JLabel(GUIResources.getText("label", "Contact Information"));
		Font headingFont = label.getFont().deriveFont(Font.BOLD);
		label.setFont(headingFont);
		row.add(label);
		row.add(Box.createHorizontalGlue());
		contentPane.add(row);

		contentPane.add(Box.createVerticalStrut(6));

		Dimension h_strut16 = new Dimension(16, 0);
		Dimension h_strut4 = new Dimension(4, 0);
		row = new Box(BoxLayout.LINE_AXIS);
		JLabel nameLabel = new JLabel(GUIResources.getText("label", "Name:"));
		nameLabel.setHorizontalAlignment(JLabel.TRAILING);
		nameLabel.setLabelFor(nameField);
		row.add(Box.createRigidArea(h_strut16));
		row.add(nameLabel);
		row.add(Box.createRigidArea(h_strut4));
		nameField.setToolTipText(GUIResources.getText("tooltip", "Enter contact name"));
		row.add(nameField);

		JLabel phoneLabel = new JLabel(GUIResources.getText("label", "Phone:"));
		phoneLabel.setHorizontalAlignment(JLabel.TRAILING);
		phoneLabel.setLabelFor(phoneField);
		row.add(Box.createRigidArea(new Dimension(6, 0)));
		row.add(phoneLabel);
		row.add(Box.createRigidArea(h_strut4));
		phoneField.setToolTipText(GUIResources.getText("tooltip", "Enter contact phone"));
		row.add(phoneField);
		contentPane.add(row);

		contentPane.add(Box.createVerticalStrut(4));

		row = new Box(BoxLayout.LINE_AXIS);
		JLabel emailLabel = new JLabel(GUIResources.getText("label", "Email:"));
		emailLabel.setHorizontalAlignment(JLabel.TRAILING);
		emailLabel.setLabelFor(emailField);
		row.add(Box.createRigidArea(h_strut16));
		row.add(emailLabel);
		row.add(Box.createRigidArea(h_strut4));
		emailField.setToolTipText(GUIResources.getText("tooltip", "Enter contact email address"));
		row.add(emailField);
		contentPane.add(row);

		contentPane.add(Box.createVerticalStrut(4));

		row = new Box(BoxLayout.LINE_AXIS);
		JLabel ticketLabel = new JLabel(GUIResources.getText("label", "Ticket:"));
		new WaterMark(ticketField, GUIResources.getText("label", "None"));
		ticketLabel.setHorizontalAlignment(JLabel.TRAILING);
		ticketLabel.setLabelFor(ticketField);
		row.add(Box.createRigidArea(h_strut16));
		row.add(ticketLabel);
		row.add(Box.createRigidArea(h_strut4));
		ticketField.setToolTipText(GUIResources.getText("tooltip", "Enter an existing ticket number if applicable"));
		row.add(ticketField);
		JLabel subjectLabel = new JLabel(GUIResources.getText("label", "Subject:"));
		subjectLabel.setHorizontalAlignment(JLabel.TRAILING);
		subjectLabel.setLabelFor(subjectField);
		row.add(Box.createRigidArea(new Dimension(6, 0)));
		row.add(subjectLabel);
		row.add(Box.createRigidArea(h_strut4));
		subjectField.setToolTipText(GUIResources.getText("tooltip", "Enter a brief summary of problem"));
		row.add(subjectField);
		contentPane.add(row);

		// Caps the ticket field at its preferred size so the row's box layout does not stretch it,
		// which leaves the spare width to the subject field beside it.
		ticketField.setMaximumSize(ticketField.getPreferredSize());

		// Gives the name, email and ticket labels the widest width among the three, so their
		// fields start in one column. Phone and subject keep their own widths but are raised to
		// the tallest height found so far. For example, widths of 40, 38 and 45 make all three
		// left labels 45 wide.
		Dimension size = nameLabel.getPreferredSize();
		Dimension size2 = emailLabel.getPreferredSize();
		if (size2.width > size.width)
		{
			size.width = size2.width;
		}
		if (size2.height > size.height)
		{
			size.height = size2.height;
		}
		size2 = ticketLabel.getPreferredSize();
		if (size2.width > size.width)
		{
			size.width = size2.width;
		}
		if (size2.height > size.height)
		{
			size.height = size2.height;
		}
		Dimension subjSize = subjectLabel.getPreferredSize();
		if (subjSize.height > size.height)
		{
			size.height = subjSize.height;
		} else {
			subjSize.height = size.height;
		}
		size2 = phoneLabel.getPreferredSize();
		if (size2.height > size.height)
		{
			size.height = size2.height;
		} else {
			size2.height = size.height;
		}
		nameLabel.setPreferredSize(size);
		emailLabel.setPreferredSize(size);
		phoneLabel.setPreferredSize(size2);
		subjectLabel.setPreferredSize(subjSize);
		ticketLabel.setPreferredSize(size);

		includeScreenshot.setToolTipText(GUIResources.getText("tooltip", "Select to include screenshot with report"));
		// The screenshot row is added only when images can be written. Otherwise the checkbox
		// never appears in the layout, and Submit never takes the take-a-screenshot branch. The
		// leading rigid area equals the label column plus its 16-pixel indent, so the checkbox
		// lines up with the fields above.
		if (SubmitScreenshotAction.CAN_WRITE_IMAGE)
		{
			contentPane.add(Box.createVerticalStrut(8));
			row = new Box(BoxLayout.LINE_AXIS);
			row.add(Box.createRigidArea(new Dimension(size.width+h_strut16.width, size.height)));
			screenshotLabel.setFont(screenshotLabel.getFont().deriveFont(Font.ITALIC));
			screenshotLabel.setVisible(false);
			row.add(screenshotLabel);
			includeScreenshot.setVisible(true);
			row.add(includeScreenshot);
			row.add(Box.createHorizontalGlue());
			contentPane.add(row);
		}
		contentPane.add(Box.createVerticalStrut(12));

		JPanel tabPane = new CGenericPanel(null);
		tabbedPanes[0] = tabPane;
		tabPane.setLayout(new BoxLayout(tabPane, BoxLayout.PAGE_AXIS));
		tabPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		tabPane.setOpaque(true);
		// The summary wraps at word boundaries, so its scroll pane never scrolls horizontally.
		summaryField.setLineWrap(true);
		summaryField.setWrapStyleWord(true);

		label = new JLabel(GUIResources.getText("label", "Steps to Reproduce"));
		label.setFont(headingFont);
		label.setLabelFor(summaryField);
		row = new Box(BoxLayout.LINE_AXIS);
		row.add(label);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);
		tabPane.add(Box.createVerticalStrut(6));

		summaryField.setToolTipText(GUIResources.getText("tooltip", "Enter problem description"));
		tabPane.add(new GenericScrollPane(summaryField, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		mainPanel.addTab(GUIResources.getText("label", "Summary"), null, tabPane,
						 GUIResources.getText("tooltip", "Problem summary"));
		// Recorded so that run() and the empty-submit check can bring this tab back to the front.
		summaryTabIndex = mainPanel.indexOfComponent(tabPane);

		mainPanel.setBackground(GuiUtils.getNormalBackground());

		tabPane = new CGenericPanel(null);
		tabbedPanes[1] = tabPane;
		tabPane.setLayout(new BoxLayout(tabPane, BoxLayout.PAGE_AXIS));
		tabPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		tabPane.setOpaque(true);
		// The debug text keeps the area's font size but switches to a monospaced face, so stack
		// traces and aligned log columns line up. It scrolls both ways instead of wrapping.
		debugField.setFont(new Font("Monospaced", Font.PLAIN, debugField.getFont().getSize()));
		label = new JLabel(GUIResources.getText("label", "Debug Information"));
		label.setFont(headingFont);
		label.setLabelFor(debugField);
		row = new Box(BoxLayout.LINE_AXIS);
		row.add(label);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);
		tabPane.add(Box.createVerticalStrut(6));
		tabPane.add(new GenericScrollPane(debugField, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS));
		mainPanel.addTab(GUIResources.getText("label", "System"), null, tabPane,
						 GUIResources.getText("tooltip", "Info collected by system"));

		tabPane = new CGenericPanel(null);
		tabbedPanes[2] = tabPane;
		tabPane.setLayout(new BoxLayout(tabPane, BoxLayout.PAGE_AXIS));
		tabPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		tabPane.setOpaque(true);
		label = new JLabel(GUIResources.getText("label", "Attached Files"));
		label.setFont(headingFont);
		label.setLabelFor(fileList);
		row = new Box(BoxLayout.LINE_AXIS);
		row.add(label);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);

		// The prototype value sets the cell size without measuring each file. Together with four
		// visible rows, it sets the list's preferred height.
		fileList.setPrototypeCellValue(GUIResources.getText("label", "<no file chosen>"));
		fileList.setVisibleRowCount(4);

		// On the Mac the vertical scrollbar is always shown; elsewhere it appears only when
		// needed.
		JScrollPane scrollPane = new GenericScrollPane(
			fileList,
			(CUtils.isMac) ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
				: ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		);
		tabPane.add(scrollPane);
		ListToolBar toolbar = new ListToolBar();
		addFile = toolbar.addButton(IconFactory.getAddIcon());
		addFile.setToolTipText(GUIResources.getText("tooltip", "Add file"));
		removeFile = toolbar.addButton(IconFactory.getRemoveIcon());
		removeFile.setToolTipText(GUIResources.getText("tooltip", "Remove selected file"));
		toolbar.addFiller();
		removeFile.setEnabled(false);
		toolbar.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Color.gray));
		// On the Mac the scroll pane's border is pulled down by one pixel with a negative inset.
		// The toolbar below has a matte border with no top line, so the two borders meet without a
		// double edge.
		if (CUtils.isMac)
		{
			scrollPane.setBorder(BorderFactory.
					createCompoundBorder(
						BorderFactory.createEmptyBorder(0, 0, -1, 0),
						scrollPane.getBorder()
					)
				);
		}
		tabPane.add(toolbar);
		// Kept so that DropListener can switch to this tab when files are dragged over the dialog.
		JComponent fileListTabPane = tabPane;
		mainPanel.addTab(GUIResources.getText("label", "Files"), null, tabPane,
						 GUIResources.getText("tooltip", "Attach files to report"));

		tabPane = new CGenericPanel(null);
		tabbedPanes[3] = tabPane;
		tabPane.setLayout(new BoxLayout(tabPane, BoxLayout.PAGE_AXIS));
		tabPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		tabPane.setOpaque(true);

		row = new Box(BoxLayout.LINE_AXIS);
		includeClientLog.setOpaque(false);
		// Starts disabled. show() later selects it on every report and hides it when a temporary
		// client log cannot be written.
		includeClientLog.setEnabled(false); // not available by default
		includeClientLog.setToolTipText(GUIResources.getText("tooltip", "Select to include log from InterMapper client"));
		row.add(includeClientLog);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);
		tabPane.add(Box.createVerticalStrut(2));

		row = new Box(BoxLayout.LINE_AXIS);
		includeSwitchesLog.setOpaque(false);
		includeSwitchesLog.setToolTipText(GUIResources.getText("tooltip","Select to include logs from InterMapper's Layer 2 engine"));
		row.add(includeSwitchesLog);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);

		// The spacer is given to CategoryListener together with the switches checkbox, so both are
		// hidden together when the table has no switches category.
		Component switchesSpacer = Box.createVerticalStrut(2);
		tabPane.add(switchesSpacer);

		row = new Box(BoxLayout.LINE_AXIS);
		includeReportsLog.setOpaque(false);
		includeReportsLog.setToolTipText(GUIResources.getText("tooltip","Select to include logs from InterMapper Reports"));
		row.add(includeReportsLog);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);

		Component reportsSpacer = Box.createVerticalStrut(2);
		tabPane.add(reportsSpacer);

		row = new Box(BoxLayout.LINE_AXIS);
		includeDebugLog.setOpaque(false);
		includeDebugLog.setToolTipText(
			GUIResources.getText("tooltip", "Select to include the most recent InterMapper Debug Log")
		);
		row.add(includeDebugLog);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);
		tabPane.add(Box.createVerticalStrut(2));

		row = new Box(BoxLayout.LINE_AXIS);
		includeEventLog.setOpaque(false);
		includeEventLog.setToolTipText(
			GUIResources.getText("tooltip", "Select to include the most recent InterMapper Event Log")
		);
		row.add(includeEventLog);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);
		tabPane.add(Box.createVerticalStrut(6));

		row = new Box(BoxLayout.LINE_AXIS);
		label = new JLabel(GUIResources.getText("label", "More"));
		label.setFont(headingFont);
		// The four categories, in order, are server logs, client logs, switches and reports. Their
		// toString() values become the getter directory names and the checkbox action commands
		// below, which ties each checkbox to its table category.
		LocalizableString[] logs = {
			new LocalizableString("InterMapper Logs", GUIResources.getText("label", "InterMapper Logs")),
			new LocalizableString(null, GUIResources.getText("label", "Client Logs")),
			new LocalizableString("Switches", GUIResources.getText("label", "Layer 2")),
			new LocalizableString("IMDC", GUIResources.getText("label", "Reports")),
		};
		// The getters line up with the logs array by index. Server logs have no local getter,
		// while the other three read files on this machine.
		serverLogList = new RemoteFileListTable(
			logs,
			new RemoteFileListTable.LocalFileGetter[]{
				null, // no 'local' files for server
				new LocalClientLogGetter(logs[1].toString()),
				new LocalSwitchesLogGetter(logs[2].toString()),
				new LocalIMDCLogGetter(logs[3].toString())
			}
		);
		label.setLabelFor(serverLogList);
		row.add(label);
		row.add(Box.createRigidArea(new Dimension(4, 0)));
		row.add(showLogList);
		row.add(Box.createHorizontalGlue());
		tabPane.add(row);

		serverLogList.setToolTipText(GUIResources.getText("tooltip", "Select to include log with report"));
		// Hidden until the twisty triangle is opened; itemStateChanged then grows the window so
		// that about four rows show.
		logListScrollPane = new GenericScrollPane(serverLogList,
			(CUtils.isMac) ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
				: ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tabPane.add(logListScrollPane);

		mainPanel.addTab(GUIResources.getText("label", "Logs"), null, tabPane,
						 GUIResources.getText("tooltip", "Specify logs to include with report"));

		contentPane.add(mainPanel);
		contentPane.add(Box.createVerticalStrut(16));
		Box buttonRow = new Box(BoxLayout.LINE_AXIS);
		buttonRow.add(Box.createRigidArea(h_strut16));
		layoutConfirmationButtons(buttonRow, ok, cancel);
		contentPane.add(buttonRow);

		setContentPane(contentPane);

		fileList.addListSelectionListener(this);
		// Starts hidden to match the toggle's unselected state.
		logListScrollPane.setVisible(false);
		showLogList.addItemListener(this);
		showLogList.setSelected(false);

		initCancelButton(cancel);

		// Every button and checkbox reports to actionPerformed, which tells them apart by the
		// event source.
		ok.addActionListener(this);
		cancel.addActionListener(this);
		addFile.addActionListener(this);
		removeFile.addActionListener(this);
		includeSwitchesLog.addActionListener(this);
		includeReportsLog.addActionListener(this);
		includeDebugLog.addActionListener(this);
		includeEventLog.addActionListener(this);
		includeClientLog.addActionListener(this);

		// Each checkbox's action command is its category name, which actionPerformed and the table
		// listeners pass to serverLogList. The switches and reports checkboxes and their spacers
		// are shown only while the table has that category. The debug, event and client checkboxes
		// are applied by CategorySelector to the table's newest matching files.
		String category = logs[2].toString(); // make switches logs
		includeSwitchesLog.setActionCommand(category);
		serverLogList.getModel().addTableModelListener(
			new CategoryListener(category, serverLogList, includeSwitchesLog, switchesSpacer)
		);
		category = logs[3].toString(); // make reports logs
		includeReportsLog.setActionCommand(category);
		serverLogList.getModel().addTableModelListener(
			new CategoryListener(category, serverLogList, includeReportsLog, reportsSpacer)
		);
		category = logs[0].toString(); // make debug/event logs
		includeDebugLog.setActionCommand(category);
		includeEventLog.setActionCommand(category);
		includeClientLog.setActionCommand(logs[1].toString());
		serverLogList.getModel().addTableModelListener(
			new CategorySelector(serverLogList, includeDebugLog, includeEventLog, includeClientLog)
		);

		getRootPane().putClientProperty("Window.zoomable", "false");
		// This calls the pack() override below, so the minimum size already includes the extra 96
		// pixels of height.
		pack();
		setMinimumSize(getSize());

		// Anything dropped anywhere on the tabs goes to DropListener, which adds readable regular
		// files to the attachment list.
		new DropTarget(mainPanel, new DropListener(this, mainPanel, fileListTabPane));

		WindowPositioner.setLocationRelativeTo(null, this);
	}

	/** Make the report dialog more vertical */
	@Override
	public void pack()
	{
		super.pack();
		Dimension size = getSize();
		// Adds 96 pixels of height after the normal pack, so every pack() of this dialog,
		// including the constructor's, leaves room below the preferred size. A dialog packed to
		// 500x400 ends up 500x496.
		setSize(size.width, size.height+96);
	}

	@Override
	public void dispose()
	{
		// For the reused INSTANCE, dispose() is also the reset between reports: it strips the
		// per-report labels, text and attachments.
		super.dispose();

		// remove old labels
		Container contentPane = getContentPane();
		// Removes the run of LabelPane components at the top of the content pane. show() inserts
		// its instructions at index 0 and VersionWarning inserts its notice at index 1. The loop
		// stops at the first component that is not a LabelPane, which leaves the constructor's own
		// rows in place, and it also stops when the pane is empty.
		Component c = contentPane.getComponent(0);
		while (c instanceof LabelPane)
		{
			contentPane.remove(c);
			c = (contentPane.getComponentCount() > 0) ? contentPane.getComponent(0) : null;
		}

		// remove old text
		nameField.setText("");
		// The contact fields cleared here are reloaded from preferences by show(), so only values
		// that Closer saved survive to the next report.
		emailField.setText("");
		phoneField.setText("");
		ticketField.setText("");
		subjectField.setText("");
		summaryField.setText("");
		debugField.setText("");

		// Also drops attachments added by Displayer, so files from one report never carry into the
		// next.
		removeAllFiles(); // remove all attached files

		// Hides any busy overlay left over from an upload.
		setStatus(null);
	}

	// implements PrefsSavable
	@Override
	public String getKey()
	{
		// The same key names the preferences node that getPreferences() opens.
		return PREFS_KEY;
	}

	// implements PrefsSavable
	@Override
	public boolean init(Preferences prefs)
	{
		// Missing keys give empty strings, so a first run shows blank contact fields. A null prefs
		// throws here, and show() catches and ignores that.
		nameField.setText(prefs.get("name", ""));
		emailField.setText(prefs.get("email", ""));
		phoneField.setText(prefs.get("phone", ""));
		return true;
	}

	// implements PrefsSavable
	@Override
	public void save(Preferences prefs)
	{
		// Values are trimmed before saving. Closer calls this only after a successful upload.
		prefs.put("name", nameField.getText().trim());
		prefs.put("email", emailField.getText().trim());
		prefs.put("phone", phoneField.getText().trim());
	}

	/** Implements Runnable for distant focus requests. */
	public void run()
	{
		// Queued with invokeLater from show() and from an empty submit, so it runs once the dialog
		// is up. It registers the dialog with WindowManager, then brings the summary tab forward
		// and puts the caret in it.
		WindowManager.windowOpening(this);
		addWindowListener(WindowManager.getInstance());
		mainPanel.setSelectedIndex(summaryTabIndex);
		summaryField.requestFocusInWindow();
	}

	/**
	 * Implements ActionListener to process button clicks.
	 *
	 * @param	e		describes the event
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the event source. Cancel closes the dialog, the add and remove buttons
		// edit the file list, each log checkbox pushes its state into serverLogList, and any other
		// source (the Submit button) starts an upload. Only Cancel reaches the hide-and-dispose at
		// the end; every other branch returns or leaves the dialog open.
		Object source = e.getSource();
		boolean hideWindow = false;
		if (source != cancel)
		{
			if (source == addFile)
			{
				IMJFileDialog chooser = WindowManager.getFileDialog(addFile);
				chooser.setTitle(GUIResources.getText("title", "Choose Attachment"));
				chooser.setMode(FileDialog.LOAD);
				chooser.setVisible(true);
				// A cancelled chooser returns a null file name, so nothing is added.
				if (chooser.getFile() != null)
				{
					addFile(new File(chooser.getDirectory(), chooser.getFile()));
				}
			} else if (source == removeFile)
			{
				// Removes every selected file. With nothing selected the user gets error feedback
				// instead; valueChanged normally keeps the button disabled in that case.
				Object[] values = fileList.getSelectedValues();
				if (values != null && values.length > 0)
				{
					for (Object o : values)
					{
						removeFile((File)o);
					}
				} else {
					CDebug.provideErrorFeedback(fileList);
				}
			} else if (source == includeSwitchesLog)
			{
				// Selects or clears the whole switches category in the log table to match the
				// checkbox.
				serverLogList.setCategorySelected(includeSwitchesLog.getActionCommand(), includeSwitchesLog.isSelected());
			} else if (source == includeReportsLog)
			{
				serverLogList.setCategorySelected(includeReportsLog.getActionCommand(), includeReportsLog.isSelected());
			} else if (source == includeDebugLog)
			{
				// Passes the category, a file-name pattern and the checkbox state to the table,
				// which applies them to its newest matching files.
				serverLogList.setLatestFilesSelected(includeDebugLog.getActionCommand(), "Debug.*", includeDebugLog.isSelected());
			} else if (source == includeEventLog)
			{
				serverLogList.setLatestFilesSelected(includeEventLog.getActionCommand(), "Event Log.*", includeEventLog.isSelected());
			} else if (source == includeClientLog)
			{
				// When a temporary client log file exists, that file is attached directly at
				// submit time, so the table's client log entries are left alone.
				if (clientLogFile == null)
				{
					serverLogList.setLatestFilesSelected(includeClientLog.getActionCommand(), "Client.log.*", includeClientLog.isSelected());
				}
			} else {
				// An upload needs text in the summary or the debug area. If both are empty, the
				// summary tab comes forward, the user gets error feedback, run() is queued to
				// refocus the summary, and the dialog stays open.
				String summary = summaryField.getText().trim();
				String debug = debugField.getText().trim();
				if (summary.length() == 0 && debug.length() == 0)
				{
					mainPanel.setSelectedIndex(summaryTabIndex);
					CDebug.provideErrorFeedback(summaryField);
					SwingUtilities.invokeLater(this);
					return;
				}
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Builds the upload list. When the table returns a list of local files, the order
				// is the temporary client log (if attached), then the user's attachments, then the
				// selected local logs. When it returns null, only the client log is appended after
				// the attachments. For example, two attachments, a client log and three local logs
				// give six files, with the client log first.
				Object[] values = ((DefaultListModel)fileList.getModel()).toArray();
				boolean addClientLog = includeClientLog.isSelected() && clientLogFile != null;
				List<String> logs = serverLogList.getSelectedLocalFiles();
				if (logs != null)
				{
					ArrayList<File> aggregateFileList = new ArrayList<File>(values.length+logs.size()+1);
					if (addClientLog)
					{
						aggregateFileList.add(clientLogFile);
					}
					for (Object v : values)
					{
						if (v instanceof File)
						{
							aggregateFileList.add((File)v);
						}
					}
					for (String f : logs)
					{
						aggregateFileList.add(new File(f));
					}
					values = aggregateFileList.toArray(new File[aggregateFileList.size()]);
				} else if (addClientLog) {
					Object[] tmp = new Object[values.length+1];
					System.arraycopy(values, 0, tmp, 0, values.length);
					tmp[values.length] = clientLogFile;
					values = tmp;
				}
				// Selected remote files come back as a map from name to stream and travel
				// alongside the file array rather than inside it.
				Map<String,OutputStream> remoteLogs = serverLogList.exportSelectedRemoteFiles();

				// Cleared so that the exit check at the end of show() does not quit the
				// application once an upload has started. Whether the program may go on is passed
				// to the submitter as recoverable instead.
				exitOnClose = false;
				// Closer runs after a successful upload to save the contact fields and close the
				// dialog.
				Runnable closer = new Closer();
				setStatus(GUIResources.getText("label", "Uploading bug report..."));
				// The window cannot be closed while the upload runs. BugSubmitter restores
				// DISPOSE_ON_CLOSE when it does not hand off to Closer.
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

				int ticketNum = ((IntegerDocument)ticketField.getDocument()).getValue();

				// In the take-a-screenshot branch, Closer runs at once. SubmitBugAndScreenshot
				// waits for a timer or the next event-queue turn before capturing this dialog's
				// component and starting the upload, so the dialog can close first when no owned
				// window is showing.
				if (includeScreenshot.isVisible() && includeScreenshot.isSelected() &&
						SubmitScreenshotAction.CAN_WRITE_IMAGE)
				{
					File[] files = new File[values.length];
					System.arraycopy(values, 0, files, 0, values.length);
					new SubmitBugAndScreenshot(this, nameField.getText().trim(),
						emailField.getText().trim(), phoneField.getText().trim(),
						getSubject(ticketNum, subjectField.getText().trim()),
						summary, debug, files, remoteLogs, recoverable, this);
					closer.run();
				} else {
					File[] files;
					// A screenshot supplied earlier through setScreenShot goes last in the array,
					// after the files gathered above.
					if (screenshot != null)
					{
						files = new File[values.length+1];
						files[files.length-1] = screenshot;
					} else {
						files = new File[values.length];
					}
					System.arraycopy(values, 0, files, 0, values.length);

					Runnable bugSubmitter = new BugSubmitter(this,
						nameField.getText().trim(), emailField.getText().trim(),
						phoneField.getText().trim(),
						getSubject(ticketNum, subjectField.getText().trim()),
						summary, debug, files, remoteLogs, recoverable,
						closer);

					// The upload runs on a daemon thread, so the event thread stays free to paint
					// the busy overlay. On success, BugSubmitter queues closer back on the event
					// thread.
					ThreadPool.runDaemon(bugSubmitter, "Upload Debug Information");
				}
				return;
			}
		} else {
			hideWindow = true;
		}
		if (hideWindow)
		{
			setVisible(false);
			dispose();
		}
	}

	// implements ItemListener
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Shows or hides the extra log table to match the twisty. The window grows only when the
		// table goes from hidden to shown, by enough for the header, four rows and the insets of
		// the scroll pane, viewport and table. For example, a 20-pixel header, 16-pixel rows and 6
		// pixels of insets give 20+64+6 = 90. If the pane currently gets 50 pixels, the window
		// grows by 40, or by 51 on the Mac.
		boolean wasVisible = logListScrollPane.isVisible();
		logListScrollPane.setVisible(showLogList.isSelected());
		if (!wasVisible && logListScrollPane.isVisible())
		{
			Component header = logListScrollPane.getColumnHeader();
			int headerHeight;
			if (header != null)
			{
				headerHeight = header.getPreferredSize().height;
			} else {
				headerHeight = 0;
			}
			int rowHeight = serverLogList.getRowHeight(); // height of one cell
			Insets insets = logListScrollPane.getInsets();
			Container viewport = logListScrollPane.getViewport();
			if (viewport != null)
			{
				Insets insets2 = viewport.getInsets();
				insets.top += insets2.top;
				insets.bottom += insets2.bottom;
			}
			Insets insets2 = serverLogList.getInsets();

			int prefTableHeight = headerHeight + (rowHeight * 4) + (insets.top+insets.bottom) + (insets2.top+insets2.bottom);
			int currentHeight = logListScrollPane.getHeight();
			if (currentHeight == 0)
			{
				// not laid out yet, so force a layout to learn the current height
				logListScrollPane.invalidate();
				invalidate();
				validate();
				getContentPane().validate();
				currentHeight = logListScrollPane.getHeight();
			}

			int heightDelta = prefTableHeight - currentHeight;
			// The window never shrinks here; a pane that is already tall enough leaves the size
			// unchanged.
			if (heightDelta > 0)
			{
				if (CUtils.isMac) // weird fudge factor
				{
					heightDelta += 11;
				}
				setSize(getWidth(), getHeight()+heightDelta);
			}
		}
	}

	/**
	 * Implements ListSelectionListener to enable removeFile button.
	 *
	 * @param	e		describes the event
	 */
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Enabled only when some row is selected. An empty selection gives -1 as the maximum
		// index.
		int maxSelIndex = fileList.getMaxSelectionIndex();
		removeFile.setEnabled(maxSelIndex >= 0 && maxSelIndex >= fileList.getMinSelectionIndex());
	}

	/**
	 * Display the dialog to collect feedback from the customer.
	 *
	 * @param	msg		the first line of this bug
	 * @param	err		the error to submit, or null if none
	 */
	public void show(String msg, Throwable err)
	{
		// Restores normal closing after any earlier upload that switched it to
		// DO_NOTHING_ON_CLOSE.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Only reports that carry an error count toward MAX_BUGS and make the dialog modal. Plain
		// feedback opens the dialog non-modal.
		if (err != null)
		{
			bugCount++;
			setModal(true);
		} else {
			setModal(false);
		}

		// A VirtualMachineError, or reaching MAX_BUGS errors, makes the report unrecoverable. The
		// application then exits after the dialog closes, unless a submit clears exitOnClose. With
		// MAX_BUGS at 5, the first four errors are recoverable and the fifth is not.
		recoverable = !(err instanceof VirtualMachineError) && bugCount < MAX_BUGS;
		exitOnClose = !recoverable;

		// Picks one of three text sets: unrecoverable, plain feedback (err is null), or a
		// recoverable error. The feedback set has no second sentence.
		String title;
		String instructions1;
		String instructions2;
		String instructions3;
		if (!recoverable)
		{
			title = GUIResources.getText("title", "Submit Bug Report");
			instructions1 = GUIResources.getText("errors",
						"This program has a bug. Please help us fix it by telling us what " +
						"happened, what you were doing, and any other information you " +
						"think could be relevant.");
			instructions2 = GUIResources.getText("errors",
						"The information you enter will be sent directly to our " +
						"bug tracking system.");
			instructions3 = GUIResources.getText("errors",
						"Since it is not safe to continue after this class of bug, the program " +
						"will quit after submitting this information.");
		} else if (err == null) {
			title = GUIResources.getText("title", "Send Feedback");
			instructions1 = GUIResources.getText("errors",
						"Thank you for sending this information. Please tell us what you wanted " +
						"to happen, what actually happened, what steps we could take to reproduce" +
						" it, and any other information you think might be relevant. You will " +
						"receive an acknowledgement from our tracking system.");
			instructions2 = null;
			instructions3 = GUIResources.getText("errors",
						"After submitting this information, you will be given a chance to " +
						"quit the program or continue using the application.");
		} else {
			title = GUIResources.getText("title", "Submit Bug Report");
			instructions1 = GUIResources.getText("errors",
						"This program has a bug. Please help us fix it by telling us what " +
						"happened, what you were doing, and any other information you " +
						"think could be relevant.");
			instructions2 = GUIResources.getText("errors",
						"The information you enter will be sent directly to our " +
						"bug tracking system.");
			instructions3 = GUIResources.getText("errors",
						"After submitting this bug report, you will be given a " +
						"chance to quit the program or continue using the application.");
		}
		setTitle(title);
		// Refreshes the log table on every report so it lists the logs present now. checkVersion
		// then starts or joins a check for a newer-version notice.
		serverLogList.refresh(); // update server log list
		checkVersion();
		// Joins the instruction parts: the second follows the first after a space, and the third
		// follows after a blank line. The summed length only presizes the builder.
		int instructionsLen = 0;
		if (instructions1 != null)
		{
			instructionsLen += instructions1.length();
		}
		if (instructions2 != null)
		{
			instructionsLen += instructions2.length();
		}
		if (instructions3 != null)
		{
			instructionsLen += instructions3.length();
		}
		StringBuilder instructionsBuilder = new StringBuilder(instructionsLen);
		if (instructions1 != null)
		{
			instructionsBuilder.append(instructions1);
		}
		if (instructions2 != null)
		{
			instructionsBuilder.append(' ').append(instructions2);
		}
		if (instructions3 != null)
		{
			instructionsBuilder.append("\n\n").append(instructions3);
		}
		String instructions = instructionsBuilder.toString();
		if (instructions != null && instructions.length() > 0)
		{
			JComponent c = new LabelPane(instructions);
			c.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
			// Inserted at index 0, above the contact heading; dispose() removes it.
			getContentPane().add(c, 0);
		}

		// set proper message
		if (err != null && msg != null)
		{
			// prevent an inane log message like "IndexOutOfBoundsException IndexOutOfBoundsException"
			if (msg.equalsIgnoreCase(err.getClass().getName()))
			{
				msg = null;
			}
			else if (err instanceof IndexOutOfBoundsException)
			{
				// Messages made only of index numbers, such as 'Index: 5, Size: 3', '-1' or '5 >=
				// 3', are dropped. The subject then falls back to the exception name and its top
				// stack frame.
				if (msg.matches("^(?i)Index:\\s*\\d+,\\s*Size:\\s*\\d+$"))
				{
					msg = null;
				} else if (msg.matches("^\\s*-?\\d+\\s*$")) {
					msg = null;
				} else if (msg.matches("\\d+ >=? \\d+")) { // ArrayIndexOutOfBoundsException for ArrayList
					msg = null;
				}
			}
			else if (err instanceof ClassCastException)
			{
				// A message that looks like a dotted class name, such as 'java.util.Date', gets
				// the exception class in front. That gives 'java.lang.ClassCastException:
				// java.util.Date', which the abbreviations below turn into 'CCE: java.util.Date'.
				if (msg.matches("(?:(?:\\D\\w+\\.)*)(?:\\D[\\w\\$]+)(?:\\.class)?"))
				{ // it is a class name
					msg = err.getClass().getName() + ": " + msg;
				}
			}
		}
		if (msg == null || msg.length() == 0)
		{
			// With no usable message, the subject becomes the exception's class name, then ' at '
			// and the top stack frame. With no error at all, the subject is empty.
			if (err != null)
			{
				msg = err.getClass().getName();
				StackTraceElement[] trace = err.getStackTrace();
				if (trace != null && trace.length > 0)
				{
					msg += " at " + trace[0];
					// Shortens a package-qualified top frame to class, method and line number. For
					// example "java.lang.NullPointerException at
					// com.dalteren.gui.Foo.bar(Foo.java:12)" becomes "... at Foo.bar:12". After
					// the replacements below, it reads "NPE at Foo.bar:12".
					msg = msg.replaceFirst("com\\.dartware\\.[a-z\\d\\.]*([\\w\\d\\.\\$]+)(?:\\([^:]+(:\\d+)\\)?)","$1$2");
				}
			} else {
				msg = "";
			}
		}
		// Shortens common exception class names anywhere in the subject. Each class name is used
		// as a regular expression, in which a dot matches any character.
		msg = msg.replaceAll(NullPointerException.class.getName(), "NPE");
		msg = msg.replaceAll(IndexOutOfBoundsException.class.getName(), "IOOBE");
		msg = msg.replaceAll(ArrayIndexOutOfBoundsException.class.getName(), "AIOOBE");
		msg = msg.replaceAll(ConcurrentModificationException.class.getName(), "CME");
		msg = msg.replaceAll(ClassCastException.class.getName(), "CCE");
		subjectField.setText(msg);

		try
		{
			// Reloads the saved contact details that dispose() cleared. If the preferences node
			// cannot be opened, the fields simply stay empty.
			Preferences prefs = getPreferences();
			init(prefs);
		} catch (Throwable e) { }

		Writer writer = new StringWriter(32768);
		// Every report starts with the client log checkbox selected.
		includeClientLog.setSelected(true);
			// When no readable client log file exists, write the client log to a temporary
			// file so that it can be sent along with the report.
		boolean createTempClientLog;
			{
				// A temporary copy is needed unless the log file path, or that path with '.0'
				// appended, names a readable regular file. For example, if the path itself is
				// unreadable but path+'.0' is readable, no copy is made. A null path always needs
				// a copy.
				String clientLogPath = CDebug.getLogFilePath();
				if (clientLogPath != null)
				{
					File logfile = new File(clientLogPath);
					if (logfile.isFile() && logfile.canRead())
					{
						createTempClientLog = false;
					} else {
						logfile = new File(clientLogPath+".0");
						createTempClientLog = !logfile.isFile() ||
							!logfile.canRead();
					}
				} else {
					createTempClientLog = true;
				}
			}
		clientLogFile = null;
		if (createTempClientLog)
		{
			try {
				// The copy lives in the system temp directory under a name from getBugFileName:
				// BUG_FILE, then the current time, then '.txt'.
				clientLogFile = new File(System.getProperty("java.io.tmpdir"), getBugFileName(BUG_FILE, ".txt"));
				if (clientLogFile.exists())
				{
					// on a single-user system, just delete any existing but don't assume you can for a shared drive
					String filename = clientLogFile.getName();
					Matcher m = Pattern.compile("(.*?)(?:\\.(\\d+))?(\\.txt)$").matcher(filename);
					String prefix;
					String suffix;
					if (m.groupCount() >= 4)
					{
						prefix = m.group(1)+".";
						suffix = m.group(3);
					} else {
						suffix = ".txt";
						int index = filename.indexOf(suffix);
						if (index > 0)
						{
							prefix = filename.substring(0, index);
						} else {
							prefix = filename;
						}
					}
					// Deletes an existing file of that name if it can. Otherwise it tries numbered
					// names built from the prefix, 1, 2 and so on, until one either does not exist
					// or can be deleted.
					int filecount = 1;
					StringBuilder str = new StringBuilder(filename.length()+4);
					str.append(prefix);
					int preLen = str.length();
					while (clientLogFile.exists() && !clientLogFile.delete())
					{
						str.setLength(preLen);
						str.append(filecount++).append(suffix);
						clientLogFile = new File(clientLogFile.getParentFile(), str.toString());
					}
				}
				// The file is removed when the JVM exits. Any IOException while creating or
				// writing it hides, clears and disables the client log checkbox and drops the
				// file, so no client log is attached.
				clientLogFile.createNewFile();
				clientLogFile.deleteOnExit();
				writer = new FileWriter(clientLogFile);
				CDebug.writeClientLog(writer, null);
				writer.flush();
				writer.close();
			} catch (IOException e) {
				CDebug.warn(null, "Could not write Client Debug Log to temporary file: "+e, e);
				includeClientLog.setVisible(false);
				includeClientLog.setSelected(false);
				includeClientLog.setEnabled(false);
				clientLogFile = null;
			}
		}
		// A fresh StringWriter replaces the one used for the file. The last argument to writeLog
		// is true only when a temporary client log was needed but could not be written.
		writer = new StringWriter(32768);
		String debugText = "";
		try {
			CDebug.writeLog(msg, err, writer, (clientLogFile == null && createTempClientLog));
			debugText = writer.toString();
		} finally {
			// The finally block fills the debug area even if writeLog throws. In that case it
			// writes an empty string, because debugText is assigned only after a normal return;
			// the exception still propagates.
			debugField.setText(debugText);
		}
		// jump past header of debug log so that the exception isn't hidden
		int offset = debugText.indexOf("Stack Trace");
		// Moves the caret to the start of the line nine lines below the one holding 'Stack Trace',
		// which scrolls the view there. Without that heading the caret goes to the start. If the
		// text has no ninth line below the heading, the BadLocationException leaves the caret at
		// the heading itself.
		if (offset < 0)
		{
			offset = 0;
		} else {
			try {
				int line = debugField.getLineOfOffset(offset);
				offset = debugField.getLineStartOffset(line+9);
			} catch (BadLocationException e) { }

		}
		try {
			debugField.setCaretPosition(offset);
		} catch (Throwable e) { }

		// Focus goes to the subject when it is empty, otherwise to the summary.
		if (subjectField.getText().length() == 0)
		{
			subjectField.requestFocusInWindow();
		} else {
			summaryField.requestFocusInWindow();
		}

		setCursor(null);
		// run() is queued before setVisible(true). For a modal report, setVisible blocks here
		// until the dialog closes, and the queued run() executes meanwhile on the event thread.
		SwingUtilities.invokeLater(this);
		setVisible(true);
		// For a modal report this is reached only after the dialog closes. An unrecoverable report
		// the user cancelled still has exitOnClose set, so the application exits.
		if (exitOnClose)
		{
			CGenericApp.exit(0);
		}
	}

	/** Add a file to the list. */
	public void addFile(File f)
	{
		// Null is ignored. The same file can be added twice, because DefaultListModel does not
		// check for duplicates.
		if (f != null)
		{
			((DefaultListModel)fileList.getModel()).addElement(f);
		}
	}

	/** Remove a particular file from the fileList. */
	public void removeFile(File f)
	{
		((DefaultListModel)fileList.getModel()).removeElement(f);
	}

	/** Removed all files from the fileList. */
	public void removeAllFiles()
	{
		((DefaultListModel)fileList.getModel()).clear();
	}

	/**
	 * Set a File that represents a screenshot to be sent along with this
	 * report.
	 *
	 * @param	f		the file that contains a graphical screen shot;
	 *                   may be <code>null</code>
	 */
	public void setScreenShot(File f)
	{
		// Setting the same File object again changes nothing. A non-null screenshot hides the
		// checkbox and shows the 'included' label. Null brings the checkbox back where images can
		// be written. The stored file is attached at submit time only when the take-a-screenshot
		// branch is not used.
		if (f != screenshot)
		{
			screenshot = f;
			boolean showCheckBox = screenshot == null;
			includeScreenshot.setVisible(showCheckBox && SubmitScreenshotAction.CAN_WRITE_IMAGE);
			screenshotLabel.setVisible(!showCheckBox);
		}
	}

	/**
	 * If possible, add a warning that the latest version of InterMapper has
	 * bug fixes and the customer should consider trying out the new version
	 * of InterMapper before reporting bugs.
	 */
	private void checkVersion()
	{
		// VersionWarning runs at most one version lookup at a time and adds its notice to this
		// content pane if a newer version exists.
		VersionWarning.checkVersion(getContentPane());
	}

	/**
	 * Display a busy message or hide one.
	 *
	 * @param	text	the text to display; pass in null to clear
	 */
	private void setStatus(String text)
	{
		Component glasspane;
		// Each non-null text installs a new StatusOverlay as the glass pane and shows it. Null
		// only hides the current glass pane and leaves it installed.
		if (text != null)
		{
			setGlassPane(new StatusOverlay(text));
			glasspane = getGlassPane();
			glasspane.setVisible(true);
		} else {
			glasspane = getGlassPane();
			glasspane.setVisible(false);
		}
	}

	/** @return the Preferences to use for storing BugReporter's settngs */
	private static Preferences getPreferences()
	{
		Preferences prefs;
		try { // fail gracefully in case of security
			// Returns null when the node cannot be reached, for example under security
			// restrictions. Callers wrap their use in catch blocks.
			prefs = Preferences.userRoot().node("com/dalteren/" + PREFS_KEY);
		} catch (Throwable t) {
			prefs = null;
		}
		return prefs;
	}

	/**
	 * Create a subject line that is consistent with Helpdesk requirements.
	 *
	 * @param	ticketID	the existing ticket number, if any
	 * @param	s		the raw subject line typed by user
	 *
	 * @return	the updated subject line
	 */
	private static String getSubject(int ticketID, String s)
	{
		// Handles the subject in one of three ways. A subject already in the bracketed '#number'
		// ticket form is returned unchanged. One with the ticket tag in a looser form is rewritten
		// into the bracketed form. Anything else gets an application prefix, version, OS, Java
		// version and locale unless it starts with a known prefix, and then the bracketed tag when
		// ticketID is above 50000.
		String subj = s;
		if (subj == null)
		{
			subj = "";
		}
		boolean addERPRefix = false; // include "ER:" if it doesn't already
		// A leading 'ER:' is stripped before matching and added back only in front of a guessed
		// prefix. When the prefix is known, the subject is used exactly as typed, 'ER:' included.
		if (subj.startsWith("ER:")) // NON-NLS
		{
			addERPRefix = true;
			// remove more of the prefix in case the prefix appears more than once.
			subj = subj.substring("ER:".length()).trim();
		}

		if (!subj.matches("(?i)\\[Dalteren \\#\\d\\d\\d\\d\\d+\\].*")) // NON-NLS
		{
			// Accepts the tag word followed by at least five digits, with optional '[', '#' and
			// ']', ignoring case. For example, the tag word, a space and '12345 crash' become the
			// bracketed '#12345' tag followed by ' crash'.
			Matcher m = Pattern.compile("(?i)(\\[)?(Dalteren )(\\#)?(\\d\\d\\d\\d\\d+)(\\])?(.*)").matcher(subj); // NON-NLS
			if (m.matches())
			{
				StringBuilder subjBuilder = new StringBuilder(subj.length());
				subjBuilder.append("[Dalteren #").append(m.group(4)).append("]").append(m.group(6));
				s = subjBuilder.toString();
			} else {
				boolean prefixKnown = false;
				// When the subject starts with letters and has more text after them, that leading
				// word is looked up in VALID_PREFIXES. The lookup is case-sensitive: 'SVR-x' has a
				// known prefix, but 'svr-x' does not.
				if ((m = Pattern.compile("^([A-Za-z]+).+").matcher(subj)).matches())
				{
					if (Arrays.binarySearch(VALID_PREFIXES, m.group(1)) >= 0)
					{
						prefixKnown = true;
					}
				}
				if (!prefixKnown)
				{
					// if the prefix isn't known, guess a prefix from the application name
					String name = AppInfo.getAppName();
					// The prefix comes from the application name. It is 'REM' if the name contains
					// 'Remote', and 'CON' if the name equals the literal compared here, ignoring
					// case. Otherwise it is the text after the first eight characters, or the
					// whole name when the name is eight characters or shorter.
					int index = name.indexOf("Remote", 0);
					String prefix;
					if (index >= 0)
					{
						prefix = "REM";
					} else if (name.equalsIgnoreCase("InterMapper")) {
						prefix = "CON";
					} else if (name.length() > 8) {
						prefix = name.substring(8);
					} else {
						prefix = name;
					}
					if (addERPRefix)
					{
						prefix = "ER: " + prefix;
					}

					// handle case where subject already contains "REM-5.5.1: "
					m = Pattern.compile("^((?:(?:CON)|(?:REM)|(?:IMRA))(?:-[0-9a-z\\.]*)?).+").matcher(subj); // NON-NLS
					// An existing CON, REM or IMRA prefix with an optional version, such as
					// 'CON-6.0', is cut from the subject so it is not repeated; the rest, here ':
					// crash', remains.
					if (m.matches())
					{
						subj = subj.substring(m.group(1).length());
					}
					StringBuilder subject = new StringBuilder(prefix.length()+subj.length()+12);
					// Starts the new subject with the prefix, '-' and AppInfo.VERSION. If the
					// subject already begins with exactly that, the following colons and spaces
					// are skipped, so the rest of the text appears only once.
					subject.append(prefix).append('-').append(AppInfo.VERSION);
					// do not duplicate the prefix and version
					if (subj.startsWith(subject.toString()))
					{
						int len = subject.length();
						int subjLen = subj.length();
						char ch;
						do {
							ch = subj.charAt(len++);
						} while (len < subjLen && (ch == ':' || Character.isWhitespace(ch)));
						if (len < subjLen)
						{
							subj = subj.substring(len-1, subjLen);
						}
					}
					// append " ([OS version]-[Java version]): "
					String os; // major, minor O/S version
					// On the Mac the OS version is used; elsewhere the OS name. On Windows the
					// leading 'Windows ' is dropped, and a remainder shorter than two characters
					// gets 'Win' in front: 'Windows 10' gives '10' and 'Windows 7' gives 'Win7'.
					if (CUtils.isMac)
					{
						os = System.getProperty("os.version");
					} else {
						os = System.getProperty("os.name");
						if (os.regionMatches(true, 0, "windows ", 0, 8))
						{
							os = os.substring(8).trim();
							if (os.length() < 2)
							{
								os = "Win"+os;
							}
						}
					}
					// The header continues with '(os-javaVersion)', then '_' and the default
					// locale unless it is en_US, then ': '. If the subject already starts with
					// that whole header, the header is discarded and the subject is used as is. An
					// empty subject becomes '(no subject)'. For example, 'crash' becomes
					// 'REM-<VERSION>(<os>-<java>): crash'.
					subject.append('(').append(os).append('-').append(System.getProperty("java.version")).append(')');
					Locale locale = Locale.getDefault();
					if (!locale.equals(Locale.US))
					{
						subject.append('_').append(Locale.getDefault());
					}
					subject.append(':').append(' ');
					// do not duplicate the prefix and version
					if (subj.startsWith(subject.toString()))
					{
						subject.setLength(0);
					}
					// append "subject here"
					if (subj.trim().length() > 0)
					{
						subject.append(subj);
					} else {
						subject.append("(no subject)");
					}
					s = new String(subject);
				}
				// Only ticket numbers above 50000 add the bracketed tag; smaller numbers leave the
				// subject as built.
				if (ticketID > 50000)
				{	// prefix with ticket information
					StringBuilder subjBuilder = new StringBuilder(22+s.length());
					subjBuilder.append("[Dalteren #").append(Integer.toString(ticketID, 10)).append("] ").append(s);
					s = subjBuilder.toString();
				}
			}
		}
		return s;
	}

	/**
	 * Log an error and optionally prompt the user whether to submit this
	 * bug to the listed url.
	 * <p>Call this method when there is no specific component to associate
	 * with the error.
	 *
	 * @param	msg		the optional message, if the error in msg or err can be clarified
	 * @param	err		the optional error, or null if message is just an optional explanation
	 */
	public static void logError(String msg, Throwable err)
	{
		// Delegates with no screenshot and no attachments.
		logError(msg, err, null, (File[])null);
	}

	/**
	 * Log an error and optionally prompt the user whether to submit this
	 * bug to the listed url.
	 * <p>Call this method when there is no specific component to associate
	 * with the error.
	 *
	 * @param	msg		the optional message, if the error in msg or err can be clarified
	 * @param	err		the optional error, or null if message is just an optional explanation
	 * @param	files	files to attach to the bug report
	 * @param	screen	the screenshot to attach to the bug report
	 */
	public static void logError(String msg, Throwable err, File screen, File... files)
	{
		// Chooses how to show the report. An error always goes through WindowManager's modal
		// queue. With neither a message nor an error, a dialog already showing is just raised when
		// on the event thread. On the event thread with the dialog hidden, it opens at once. Every
		// other case is queued with invokeLater.
		Runnable runner = new Displayer(msg, err, screen, files);

		if (err != null)
		{	// require the user to explain the situation if there's an error
			WindowManager.showModalDialogLater(runner);
		} else if (msg == null && SwingUtilities.isEventDispatchThread() && INSTANCE.isVisible())
		{
			INSTANCE.toFront();
		} else if (SwingUtilities.isEventDispatchThread() && !INSTANCE.isVisible()) {
			runner.run();
		} else {
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Return the default file name for a bug report.
	 *
	 * @param	baseFileName of the bug
	 * @param	extension of the bug toa ppend
	 *
	 * @return	the default file name for a bug report
	 */
	public static String getBugFileName(String baseFileName, String extension)
	{
		// Appends the current local time to the base name as year_month_day_ followed by hour,
		// minute and second, each padded to two digits, then the extension. For example, hour 9,
		// minute 5 and second 7 give '090507'. Two calls in the same second give the same name,
		// and show() deals with an existing file.
		Calendar today = Calendar.getInstance();
		StringBuilder str = new StringBuilder(baseFileName.length()+12);
		str.append(baseFileName);
		str.append(today.get(Calendar.YEAR));
		str.append('_');
		int n = today.get(Calendar.MONTH)+1;
		if (n < 10)
		{
			str.append('0');
		}
		str.append(n).append('_');
		n = today.get(Calendar.DAY_OF_MONTH);
		if (n < 10)
		{
			str.append('0');
		}
		str.append(n).append('_');
		n = today.get(Calendar.HOUR_OF_DAY);
		if (n < 10)
		{
			str.append('0');
		}
		str.append(n);
		n = today.get(Calendar.MINUTE);
		if (n < 10)
		{
			str.append('0');
		}
		str.append(n);
		n = today.get(Calendar.SECOND);
		if (n < 10)
		{
			str.append('0');
		}
		str.append(n).append(extension);
		return str.toString();
	}

	private static class Displayer implements Runnable
	{
		/**
		 * Not final, because run() may replace an out-of-memory message.
		 */
		private String msg;
		private final Throwable err;

		private final File[] files;
		private final File screenshot;

		Displayer(String message, Throwable error, File screenFile, File... attachments)
		{
			msg = message;
			err = error;
			files = attachments;
			screenshot = screenFile;
		}

		@Override
		public void run()
		{
			// For an OutOfMemoryError, stops animations and collects garbage. If less than 7% of
			// the total heap is still free, it tries a shutdown method found by reflection,
			// ignores any failure, and collects again. For a 256 MB heap, the threshold is about
			// 18 MB free.
			if (err instanceof OutOfMemoryError)
			{	// see if we can recover
				Runtime rt = Runtime.getRuntime();
				AnimationTimer.setAnimation(false);
				rt.gc();
				rt.runFinalization();
				if (rt.freeMemory() / (float)rt.totalMemory() < 0.07)
				{
					try { // method may not exist or class may not be loadable
						Class.forName("com.dalteren.intermapper.ShutdownHandler").getMethod("shutdownKali", (Class[])null).invoke((Object[])null, (Object[])null);
					} catch (Throwable e) { }
					rt.gc();
					rt.runFinalization();
				}
				// Replaces the JVM's usual heap-exhaustion message with a localized sentence
				// naming the application.
				if ("Java heap space".equalsIgnoreCase(msg))
				{
					msg = GUIResources.getText("errors", "{0} has run out of memory.");
					msg = MessageFormat.format(msg, AppInfo.getAppName());
				}
			}
			// While a report is on screen, the request goes back to the modal queue instead of
			// reopening the dialog, so reports appear one after another.
			if (INSTANCE.isVisible())
			{	// don't pop-up the window again while it's visible
				WindowManager.showModalDialogLater(this);
			} else {
				// Attachments and the screenshot are set before show(). setScreenShot(null) also
				// clears a screenshot left by an earlier request.
				if (files != null && files.length > 0)
				{
					for (File f : files)
					{
						BugReporter.INSTANCE.addFile(f);
					}
				}
				BugReporter.INSTANCE.setScreenShot(screenshot);
				INSTANCE.show(msg, err);
			}
		}
	}

	/**
	 * Used when the user asks for a fresh screenshot. It passes null as runWhenDone, waits,
	 * captures the given component, and then starts an ordinary BugSubmitter with the screenshot
	 * appended.
	 */
	private static class SubmitBugAndScreenshot extends BugSubmitter
						implements ActionListener
	{
		private final Component component;

		SubmitBugAndScreenshot(BugReporter reporter, String name,
								String email, String phone,
								String subject, String summary, String details,
								File[] files, Map<String,OutputStream> exports, boolean allowContinue,
								Component component)
		{
			super(reporter, name, email, phone,
				subject, summary, details, files, exports, allowContinue, null);
			this.component = component;

			// Waits 500 ms on Windows and 1000 ms on other non-Mac systems through a one-shot
			// Swing timer; on the Mac it waits only until the next event-queue turn. Either way,
			// run() executes on the event thread.
			if (!CUtils.isMac)
			{
				int delay;
				if (CUtils.isWindows)
				{
					delay = 500;
				} else {
					delay = 1000;
				}
				Timer timer = new Timer(delay, this);
				timer.setRepeats(false);
				timer.start();
			} else {
				SwingUtilities.invokeLater(this);
			}
		}

		/** Implements ActionListener to submit a screenshot after a delay. */
		public void actionPerformed(ActionEvent e)
		{
			run();
		}

		/** Implements Runnable to upload a screenshot. */
		public void run()
		{
			// A captured screenshot goes last, after the gathered files; a null capture uploads
			// just the files.
			File screenshot = SubmitScreenshotAction.getScreenshot(component);
			File[] files;
			if (screenshot != null)
			{
				files = new File[values.length+1];
				files[files.length-1] = screenshot;
			} else {
				files = new File[values.length];
			}
			for (int i = 0; i < values.length; i++)
			{
				files[i] = values[i];
			}

			// The new submitter inherits the null runWhenDone.
			Runnable bugSubmitter = new BugSubmitter(bugReporter, name, email, phone, subject, summary, debug, files, exports, allowContinue, runWhenDone);
			ThreadPool.runDaemon(bugSubmitter, "Upload Debug Information");
		}
	}

	/**
	 * Holds one report's data and uploads it on whichever thread runs it.
	 */
	private static class BugSubmitter implements Runnable
	{
		protected final String name;
		protected final String email;
		protected final String phone;
		protected final String subject;
		protected final String summary;
		protected final String debug;
		protected final File[] values;
		protected final Map<String,OutputStream> exports;

		protected final boolean allowContinue;
		protected final Runnable runWhenDone;
		protected final BugReporter bugReporter;

		BugSubmitter(BugReporter reporter, String name,
								String email, String phone,
								String subject, String summary, String details,
								File[] files, Map<String,OutputStream> exports, boolean allowContinue, Runnable runWhenDone)
		{
			this.bugReporter = reporter;
			this.name = name;
			this.email = email;
			this.phone = phone;
			this.subject = subject;
			this.summary = summary;
			this.debug = details;
			this.values = files;
			this.exports = exports;

			this.allowContinue = allowContinue;
			this.runWhenDone = runWhenDone;
		}

		/** Implements Runnable to upload a report. */
		public void run()
		{
			// When submitBug returns true and a follow-up was given, the follow-up (Closer) is
			// queued on the event thread. In every other case, including a successful upload with
			// no follow-up, the busy overlay, close operation and cursor are reset so the dialog
			// can be used or closed again.
			if (CDebug.submitBug(BUG_REPORT_URL, name, email, phone, subject, summary, debug,
									null, values, exports, allowContinue) && runWhenDone != null)
			{
				SwingUtilities.invokeLater(runWhenDone);
			} else {
				bugReporter.setStatus(null);
				bugReporter.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				bugReporter.setCursor(null);
			}
		}
	}

	/**
	 * Shows its components only while the table has the category, and pushes the checkbox state
	 * into the table. It does this once when built and again on row insertions or deletions.
	 */
	private static class CategoryListener implements TableModelListener
	{
		private final String category;
		private final Component[] components;
		private final RemoteFileListTable table;

		CategoryListener(String cat, RemoteFileListTable rfltable, Component... comps)
		{
			category = cat;
			table = rfltable;
			components = comps;
			updateComponents();
		}

		public void tableChanged(TableModelEvent e)
		{
			// TableModelEvent also uses UPDATE for whole-table data and structure changes, so only
			// INSERT and DELETE events reach updateComponents.
			if (e.getType() != TableModelEvent.UPDATE)
			{
				updateComponents();
			}
		}

		private void updateComponents()
		{
			boolean visible = table.hasCategory(category);
			for (Component c : components)
			{
				if (c != null)
				{
					c.setVisible(visible);
					if (c instanceof AbstractButton)
					{
						// Only the button's state is pushed to the table; a spacer passed
						// alongside is just shown or hidden.
						table.setCategorySelected(category, ((AbstractButton)c).isSelected());
					}
				}
			}
		}
	}

	/**
	 * Reapplies the debug, event and client log checkboxes to the table's newest matching files.
	 * It runs once at construction and, through invokeLater, after rows are inserted or deleted.
	 */
	private static class CategorySelector implements TableModelListener, Runnable
	{
		private final JCheckBox includeDebugLog;
		private final JCheckBox includeEventLog;
		private final JCheckBox includeClientLog;

		private final RemoteFileListTable table;

		CategorySelector(RemoteFileListTable rfltable, JCheckBox debugLog, JCheckBox eventLog, JCheckBox clientLog)
		{
			table = rfltable;
			includeDebugLog = debugLog;
			includeEventLog = eventLog;
			includeClientLog = clientLog;
			run();
		}

		public void tableChanged(TableModelEvent e)
		{
			if (e.getType() != TableModelEvent.UPDATE)
			{
				SwingUtilities.invokeLater(this);
			}
		}

		public void run()
		{
			table.setLatestFilesSelected(includeDebugLog.getActionCommand(), "Debug.*", includeDebugLog.isSelected());
			table.setLatestFilesSelected(includeEventLog.getActionCommand(), "Event Log.*", includeEventLog.isSelected());
			// During construction INSTANCE is still null, so the client log pattern is first
			// applied only after a later table change. It is also skipped whenever a temporary
			// client log file is attached.
			if (INSTANCE != null && INSTANCE.clientLogFile == null)
			{
				table.setLatestFilesSelected(includeClientLog.getActionCommand(), "Client.log.*", includeClientLog.isSelected());
			}
		}
	}

	private static class VersionWarning implements Runnable
	{
		/**
		 * lock guards instance, the single check allowed to run at a time.
		 */
		private static final Object lock = new Object();
		private static VersionWarning instance;

		/** Queue a version notice for the container, starting the version check if none is running. */
		public static void checkVersion(Container container)
		{
			// A call made while a check runs only adds the container to that check's list, and
			// only once.
			synchronized (lock)
			{
				if (instance == null)
				{
					instance = new VersionWarning();
					ThreadPool.runDaemon(instance, "Version Checker");
				}
				if (!instance.containers.contains(container))
				{
					instance.containers.add(container);
				}
			}
		}

		private final List<Container> containers = new LinkedList<Container>();
		private String newVersionMsg = null;

		public void run()
		{
			// Runs twice. First, on a daemon thread, it compares the running version with the
			// newest available. Then, if a notice is needed, it runs again on the event thread and
			// reuses the computed message. Any failure of the lookup means no notice.
			if (newVersionMsg == null)
			{
				try	{
					Version newestVersion = new VersionChecker(VersionCheckTimer.VERSION_URL)
													.getAvailableNewer(new Version(AppInfo.VERSION));
					if (newestVersion != null)
					{
						newVersionMsg = GUIResources.getText("errors",  "Please try out the newest version of {0}.  This bug may have already been fixed.");
						newVersionMsg = MessageFormat.format(newVersionMsg, AppInfo.getAppName());
					}
				} catch (Throwable t) {
					newVersionMsg = null;
				}
			}
			if (newVersionMsg != null && newVersionMsg.length() > 0)
			{
				if (SwingUtilities.isEventDispatchThread())
				{
					for (Iterator<Container> itr = containers.iterator(); itr.hasNext();)
					{
						Container contentPane = itr.next();
						JComponent versionNotice = new LabelPane(newVersionMsg);
						versionNotice.setBorder(BorderFactory.createEmptyBorder(2, 6, 8, 6));
						versionNotice.setForeground(Color.red);
						versionNotice.setFont(versionNotice.getFont().deriveFont(Font.BOLD));
						// The notice goes at index 1, under the instructions that show() inserts
						// at index 0. A window that is showing grows by the notice's preferred
						// height.
						contentPane.add(versionNotice, 1);
						versionNotice.setSize(contentPane.getWidth()-10, 50);
						Window win = SwingUtilities.windowForComponent(contentPane);
						if (win != null && win.isShowing())
						{
							Dimension size = win.getSize();
							Dimension sizeChange = versionNotice.getPreferredSize();
							win.setSize(size.width, size.height+sizeChange.height);
						}
					}
					// Clearing instance lets the next checkVersion start a new lookup.
					done();
				} else {
					SwingUtilities.invokeLater(this);
				}
			} else {
				done();
			}
		}

		private void done()
		{
			synchronized(lock)
			{
				instance = null;
			}
		}
	}

	/**
	 * Turns file drags over the tabs into attachments, switching to the Files tab as soon as a
	 * file list is dragged in.
	 */
	private static class DropListener implements DropTargetListener
	{
		private final BugReporter bugreporter;
		private final JTabbedPane tabPane;
		private final Component listpane;

		DropListener(BugReporter reporter, JTabbedPane tabbedPane, Component listpane)
		{
			this.bugreporter = reporter;
			this.tabPane = tabbedPane;
			this.listpane = listpane;
		}

		public void dragEnter(DropTargetDragEvent e)
		{
			if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				tabPane.setSelectedComponent(listpane);
				listpane.setCursor(DragSource.DefaultCopyDrop);
				e.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				// Other data is refused. Off the Mac the no-drop cursor shows; on the Mac, the
				// default cursor.
				listpane.setCursor(CUtils.isMac ?
					Cursor.getDefaultCursor() :
					DragSource.DefaultCopyNoDrop);
				e.rejectDrag();
			}
		}

		public void dropActionChanged(DropTargetDragEvent e) { /* do nothing */ }

		public void dragExit(DropTargetEvent e)
		{
			listpane.setCursor(Cursor.getDefaultCursor());
		}
		public void dragOver(DropTargetDragEvent e) { /* do nothing */ }

		public void drop(DropTargetDropEvent e)
		{
			boolean success = false;

			try
			{
				// Accepts the drop, then adds each dropped item that exists, is readable and is
				// not a directory. The drop counts as a success only if at least one file was
				// added. dropComplete runs in every case, and the cursor is reset afterwards.
				if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					e.acceptDrop(e.getDropAction());
					Transferable tr = e.getTransferable();
					@SuppressWarnings("unchecked")	// we know that the list is a List of Files
					List<File> fileList = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);

					Iterator<File> iterator = fileList.iterator();
					File file = null;
					while (iterator.hasNext())
					{
						file = iterator.next();
						if (file.exists() && file.canRead() && !file.isDirectory()) // NON-NLS
						{
							success = true;
							bugreporter.addFile(file);
						}
					}
				} else {
					e.rejectDrop();
				}
			}
			catch (IOException io)
			{
				e.rejectDrop();
			}
			catch (UnsupportedFlavorException ufe)
			{
				e.rejectDrop();
			} finally {
				e.dropComplete(success);
			}

			dragExit(e);
		}
	}

	/**
	 * Zips the Layer 2 (switches) logs found in the server's settings directory.
	 */
	private static class LocalSwitchesLogGetter implements RemoteFileListTable.LocalFileGetter, FilenameFilter
	{
		/**
		 * Default settings directories per OS, used when the table passes no settings path.
		 */
		private static final String MAC_SETTINGS_PATH =  "/Library/Application Support/InterMapper Settings/";
		private static final String LINUX_SETTINGS_PATH =  "/var/local/InterMapper_Settings/";
		private static final String WINDOWS_SETTINGS_PATH =  "\\Program Files\\InterMapper\\InterMapper Settings\\"; //$NON-NLS-1$

		private static final String EXTENSIONS_DIRECTORY = "Extensions";
		private static final String SWITCHES_LOGS_DIRECTORY = "com.dalteren.switches";

		private final String directory;

		public LocalSwitchesLogGetter(String dir)
		{
			this.directory = dir;
		}

		public String getDirectory()
		{
			return directory;
		}

		public List<File> getFiles(String settingsPath)
		{
			// Looks for the switches directory under Extensions in the settings directory and zips
			// it, with this class as the file filter. It returns a list holding the zip, or an
			// empty list when the directory is unreadable or zipping fails. The zip is deleted
			// when the JVM exits.
			String settingsDirectory;
			if (settingsPath != null)
			{
				settingsDirectory = settingsPath;
			} else if (CUtils.isMac) {
				settingsDirectory = MAC_SETTINGS_PATH;
			} else if (CUtils.isWindows) {
				settingsDirectory = WINDOWS_SETTINGS_PATH;
			} else {
				settingsDirectory = LINUX_SETTINGS_PATH;
			}

			File extensionsDir = new File(settingsDirectory, EXTENSIONS_DIRECTORY);

			File switchesDir = new File(extensionsDir, SWITCHES_LOGS_DIRECTORY);
			File switchesZip = null;
			if (switchesDir.isDirectory() && switchesDir.canRead())
			{
				CDebug.info("BugReporter", "Zipping "+switchesDir);
				long start = System.currentTimeMillis();
				try {
					switchesZip = CUtils.zipDirectory(switchesDir, this);
					switchesZip.deleteOnExit();
				} catch (IOException e) {
					switchesZip = null; // just incase
				}
				long end = System.currentTimeMillis();
				CDebug.info("BugReporter", "Zipping "+switchesDir+"\n\ttook "+((end-start)/(float)1000)+"s");
			} else {
				CDebug.info("BugReporter", "Cannot read "+switchesDir);
			}
			List<File> logFiles = new LinkedList<File>();
			if (switchesZip != null)
			{
				logFiles.add(switchesZip);
			}
			return logFiles;
		}

		/**
		 * 'engine.log' and 'engine.log.1' pass, while 'engine.log.2' and 'README' do not.
		 */
		public boolean accept(File dir, String name)
		{
			// names with a single extension, optionally followed by ".1"
			return (name.matches("[^\\.]+\\.[^\\.]+(?:\\.1)?")); //$NON-NLS-1$
		}
	}

	/**
	 * Gets InterMapper Reports logs from the IMDC log directory.
	 */
	private static class LocalIMDCLogGetter implements RemoteFileListTable.LocalFileGetter, FilenameFilter
	{
		private static final String IMDC_LOGS_PATH =  "log";

		private final String directory;

		public LocalIMDCLogGetter(String dir)
		{
			this.directory = dir;
		}

		public String getDirectory()
		{
			return directory;
		}

		public List<File> getFiles(String settingsPath)
		{
			// Takes the Reports directory from IMDCSupport for the given settings path and lists
			// its 'log' subdirectory with this filter, keeping only readable files. A missing or
			// unreadable directory gives an empty list.
			String imdcDirectory = IMDCSupport.getIMDCPath(settingsPath);

			File imdcDir = new File(imdcDirectory);
			List<File> imdcLogs = new LinkedList<File>();
			if (imdcDir.isDirectory())
			{
				File logsDir = new File(imdcDir, IMDC_LOGS_PATH);
				if (logsDir.isDirectory() && logsDir.canRead())
				{
					File[] logs = logsDir.listFiles(this);
					CDebug.info("BugReporter", "Scanning "+logs.length+" files in "+logsDir);
					long start = System.currentTimeMillis();
					for (File f : logs)
					{
						if (f.canRead())
						{
							imdcLogs.add(f);
						}
					}
					long end = System.currentTimeMillis();
					CDebug.info("BugReporter", "Scanning "+logsDir+"\n\ttook "+((end-start)/(float)1000)+"s");
				} else {
					CDebug.info("BugReporter", "Cannot read "+logsDir);
				}
			} else {
				CDebug.info("BugReporter", "Cannot read "+imdcDir);
			}
			return imdcLogs;
		}

		/**
		 * Names such as 'my-app.log' or 'General.txt' are rejected: the hyphen is not a word
		 * character, and the extension must be '.log'.
		 */
		public boolean accept(File dir, String name)
		{
			// Matches IMDC log files ending with the .log extension
			// Example: ERROR-2009-03-17T17-26-14.log
			// Example: General.log
			// Example: Scheduler.log
			return (name.matches("^(?:(?:\\w+)|(?:ERROR-[0-9T\\-]+))\\.log$")); //$NON-NLS-1$
		}
	}

	/**
	 * Gets client logs... note this is all logs at the current Level and only logs at the current Level.
	 */
	private static class LocalClientLogGetter implements RemoteFileListTable.LocalFileGetter, FilenameFilter
	{
		private final String directory;

		public LocalClientLogGetter(String dir)
		{
			this.directory = dir;
		}

		public String getDirectory()
		{
			return directory;
		}

		public List<File> getFiles(String intermapperSettingsPath)
		{
			// Ignores the settings path and returns every readable file in the client log
			// directory except lock files.
			String logsDirectory = CDebug.getLogFileDirectory();
			File logsDir = new File(logsDirectory);
			List<File> clientLogs = new LinkedList<File>();
			if (logsDir.isDirectory() && logsDir.canRead())
			{
				File[] logs = logsDir.listFiles(this);
				CDebug.info("BugReporter", "Scanning "+logs.length+" files in "+logsDir);
				long start = System.currentTimeMillis();
				for (File f : logs)
				{
					if (f.canRead())
					{
						clientLogs.add(f);
					}
				}
				long end = System.currentTimeMillis();
				CDebug.info("BugReporter", "Scanning "+logsDir+"\n\ttook "+((end-start)/(float)1000)+"s");
			} else {
				CDebug.info("BugReporter", "Cannot read "+logsDir);
			}
			return clientLogs;
		}

		public boolean accept(File dir, String name)
		{	// just filter out the locks
			return !name.endsWith(".lck");
		}
	}

	/**
	 * Closes the dialog after a successful upload, but only once no window it owns is showing.
	 * Until then it listens to those windows and tries again when one of them closes.
	 */
	private class Closer extends WindowAdapter implements Runnable
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			SwingUtilities.invokeLater(this);
		}

		@Override
		public void windowClosed(WindowEvent e)
		{
			SwingUtilities.invokeLater(this);
		}

		public void run()
		{
			// A dialog that is already hidden is left alone.
			if (isShowing())
			{
				int visibleChildCount = 0;
				Window[] windows = getOwnedWindows();
				if (windows != null)
				{
					// Stops at the first visible owned window, removing this listener from each
					// window it checks.
					for (int i = 0; visibleChildCount == 0 && i < windows.length; i++)
					{
						Window w = windows[i];
						w.removeWindowListener(this);
						if (w.isShowing())
						{
							visibleChildCount++;
						}
					}
				}
				if (visibleChildCount == 0)
				{
					// Contact details are saved before the dialog closes; a missing preferences
					// node is ignored.
					try
					{
						Preferences prefs = getPreferences();
						save(prefs);
					} catch (Throwable e) { }
					BugReporter.this.setVisible(false);
					BugReporter.this.dispose();
				} else if (windows != null) {
					// Re-registers on every owned window, removing first so each window holds one
					// copy of this listener.
					for (Window w : windows)
					{
						w.removeWindowListener(this);
						w.addWindowListener(this);
					}
				}
			}
		}
	}

	/** Allow the user to save a bug to a file. */
	public static class SaveBugDialog extends JDialog implements ActionListener
	{
		/**
		 * Shows the chosen path or a red error. getFile() reads the path back from this label.
		 */
		private final JLabel path = new JLabel("");
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		private final JButton ok = new JButton(GUIResources.getText("button", "Save As..."));
		private final JButton doOver = new JButton(GUIResources.getText("button", "Try Again"));

		/** Indicate that the bug should be resubmitted. */
		private boolean tryAgain;

		/** Indicate that the bug should not be saved to a file. */
		private boolean cancelled;

		/**
		 * The constructor returns only after the user closes the modal dialog, because init() ends
		 * with setVisible(true). Callers then read getFile() and tryAgain().
		 */
		public SaveBugDialog(Dialog owner, String msg)
		{
			super(owner, GUIResources.getText("title", "Save Bug Report"), true);
			init(msg);
		}

		public SaveBugDialog(Frame owner, String msg)
		{
			super(owner, GUIResources.getText("title", "Save Bug Report"), true);
			init(msg);
		}

		private void init(String msg)
		{
			// Starts as cancelled; only a successful Save As clears it.
			tryAgain = false;
			cancelled = true;

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			Box contentPane = new Box(BoxLayout.PAGE_AXIS);
			if (!GUIResources.ignoreComponentOrientation())
			{
				contentPane.applyComponentOrientation(ComponentOrientation.
								getOrientation(Locale.getDefault()));
			}
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

			Box row = new Box(BoxLayout.LINE_AXIS);
			LabelPane msgLabel = new LabelPane(msg);
			row.add(msgLabel);
			row.add(Box.createHorizontalGlue());
			contentPane.add(row);

			contentPane.add(Box.createVerticalStrut(12));

			row = new Box(BoxLayout.LINE_AXIS);
			row.setBackground(null);
			row.setOpaque(true);
			// Measures the label's height with sample text, caps its maximum height at that plus
			// 2, then blanks it, so an empty path still keeps its row height.
			path.setText(" 1ljgy/:\\"); // show a bunch of letters in the same font as used in the path
			path.setOpaque(true);
			path.setHorizontalAlignment(JLabel.LEADING);
			path.setMaximumSize(new Dimension(Short.MAX_VALUE, path.getPreferredSize().height+2));
			path.setText(" "); // clear the text
			// Fonts above 10 points shrink by 2 but never below 10: 13 becomes 11, and 11 becomes
			// 10.
			Font f = path.getFont();
			if (f != null)
			{
				int size = f.getSize();
				if (size > 10)
				{
					path.setFont(f.deriveFont((float)Math.max(10, size-2)));
				}
			}
			row.add(path);
			contentPane.add(row);

			contentPane.add(Box.createVerticalStrut(8));

			Box buttonRow = new Box(BoxLayout.LINE_AXIS);
			doOver.setOpaque(true);
			buttonRow.add(doOver);
			Dimension minSize = new Dimension(18, 0);
			buttonRow.add(new Box.Filler(minSize, minSize,
								new Dimension(Short.MAX_VALUE, 0)));
			cancel.setOpaque(true);
			ok.setOpaque(true);
			CGenericDialog.layoutConfirmationButtons(buttonRow, ok, cancel);
			contentPane.add(buttonRow);

			setContentPane(contentPane);

			CGenericDialog.initCancelButton(cancel);
			doOver.addActionListener(this);
			cancel.addActionListener(this);
			ok.addActionListener(this);
			getRootPane().setDefaultButton(ok);

			pack();

			// make label a little higher for some educated word wrap
			msgLabel.setSize(msgLabel.getWidth(), msgLabel.getHeight()+400);
			WindowPositioner.setLocationRelativeTo(null, this);
			setResizable(false);

			pack();

			/** Implements Runnable for distant focus requests. */
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					ok.requestFocusInWindow();
				}
			});

			// Blocks until the modal dialog closes; the queued focus request runs once the dialog
			// is shown.
			setVisible(true);
		}

		/**
		 * Implements ActionListener to process button clicks.
		 *
		 * @param	e		describes the event
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			// Try Again leaves cancelled set, so getFile() returns null and tryAgain() returns
			// true.
			if (source == doOver)
			{
				tryAgain = true;
			} else if (source == ok) {
				IMJFileDialog chooser = WindowManager.getFileDialog(ok);
				chooser.setTitle(GUIResources.getText("title", "Save Bug Report"));
				chooser.setMode(FileDialog.SAVE);

				// Fills the chooser from the path label, or else from getDefaultSaveLocation(),
				// splitting the path into directory and file name.
				String directory = "";
				String file = path.getText();
				if (file != null)
				{
					file = file.trim();
				}
				if (file == null || file.length() == 0)
				{
					File f;
					try {
						f = getDefaultSaveLocation();
					} catch (IOException err) {
						f = null;
					}
					setFile(f);
					file = path.getText();
					if (file != null)
					{
						file = file.trim();
					}
				}
				if (file != null && file.length() > 0)
				{
					File f = new File(file);
					directory = f.getParent();
					file = f.getName();
				}
				chooser.setDirectory(directory);
				chooser.setFile(file);
				chooser.setVisible(true);
				if (chooser.getFile() == null)
				{
					return; // do not commit "ok" state
				}

				File f = new File(chooser.getDirectory(), chooser.getFile());

				// see if we have permission to write
				setFile(f);
				// An existing writable file passes. Otherwise, creating an empty file must
				// succeed, and that probe file is deleted again. A failure shows a red message in
				// the path label and keeps the dialog open.
				boolean canWrite = f.exists() && f.canWrite();
				if (!canWrite)
				{
					try { // try writing an empty file
						canWrite = f.createNewFile();
						if (canWrite)
						{
							f.delete();
						}
					} catch (IOException err) {
						canWrite = false;
					}
				}
				if (!canWrite)
				{
					String txt = GUIResources.getText("errors", "Cannot write {0}");
					path.setText(MessageFormat.format(txt, f.getPath()));
					path.setForeground(Color.red);
					CDebug.provideErrorFeedback(ok);
					return; // do not commit "ok" state
				}

				cancelled = false; // ok to commit
			}
			setVisible(false);
			dispose();
		}

		/** @return		the chosen file where the report should be saved */
		public File getFile()
		{
			String filePath = path.getText();
			File file;
			// Null unless Save As succeeded with a non-empty path.
			if (cancelled || filePath == null || filePath.length() == 0)
			{
				file = null;
			} else {
				file = new File(filePath);
			}
			return file;
		}

		/** @return		true if the report should be resubmitted */
		public boolean tryAgain()
		{
			return tryAgain;
		}

		private void setFile(File f)
		{
			String filePath;
			if (f != null)
			{
				filePath = f.getPath();
			} else {
				filePath = "";
			}
			path.setText(filePath);
			path.setForeground(Color.black);
		}

		/** @return		a suggested location for the bug report */
		public static File getDefaultSaveLocation() throws IOException
		{
			// Tries candidate directories in order: the Documents folder on the Mac, the working
			// directory, the home directory, then the directory beside the jar holding this class.
			// Each candidate is tested by creating the file there. The finally block deletes the
			// probe, so the returned File does not exist yet.
			String bugfile = getBugFileName(BUG_FILE, ".txt");
			File f = null;
			try
			{
				if (CUtils.isMac)
				{
					try
					{
						f = new File(OSUtils.getDocumentsFolder(), bugfile);
						f.createNewFile();
						if (!f.exists() || !f.canWrite())
						{
							f.delete();
							f = null;
						}
					} catch (IOException fnfe) {
						f = null;
					}
				}
				if (f == null)
				{
					try
					{
						f = new File(System.getProperty("user.dir"), bugfile);
						f.createNewFile();
						if (!f.exists() || !f.canWrite())
						{
							String err = GUIResources.getText("errors", "Unable to write {0}.");
							throw new FileNotFoundException(MessageFormat.format(err, f.toString()));
						}
					} catch (IOException err) {
						try
						{
							f = new File(System.getProperty("user.home"), bugfile);
							f.createNewFile();
							if (!f.exists() || !f.canWrite())
							{
								String errMsg = GUIResources.getText("errors", "Unable to write {0}.");
								throw new FileNotFoundException(MessageFormat.format(errMsg, f.toString()));
							}
						} catch (IOException err2) {
							f = null;
							// Falls back to this class's own resource URL. For
							// 'file:/opt/app/lib/app.jar!/com/...' the directory is
							// '/opt/app/lib/'. A URL without the '!/' jar separator rethrows the
							// last error.
							URL url = BugReporter.class.getResource("BugReporter.class"); // NON-NLS
							if (url == null)
							{
								throw err2;
							}
							String pwd = CUtils.unescapeURL(url.getFile());

							int index = pwd.lastIndexOf("!/");
							index = pwd.lastIndexOf("/", index);
							if (index < 0)
							{
								throw err2;
							}
							int start = 0;
							if (pwd.startsWith("file:", 0))
							{
								start = "file:".length();
							}
							if (CUtils.isMac)
							{	// place the file beside the application bundle
								// On the Mac, a jar inside 'X.app/Contents/Resources/Java/' is
								// traced back to the directory that holds the X.app bundle.
								int app = pwd.lastIndexOf("/Contents/Resources/Java/", index);
								if (app >= 0)
								{
									index = pwd.lastIndexOf("/", app-1);
								}
							}
							pwd = pwd.substring(start,index+1) + bugfile;
							f = new File(pwd);
							f.createNewFile();
							if (!f.exists() || !f.canWrite())
							{
								String errMsg = GUIResources.getText("errors", "Unable to write {0}.");
								throw new FileNotFoundException(MessageFormat.format(errMsg, f.toString()));
							}
						}
					}
				}
			} finally {
				if (f != null)
				{
					f.delete(); // remove the probe file
				}
			}
			return f;
		}

		/**
		 * Provide an alternate URL as a file to write.
		 *
		 * @param	msg		a message that describes why the save is required
		 * @param	url		the URL to return if the user chooses to try again
		 *
		 * @return	a 'file://' URL if a file is saved; otherwise null
		 */
		public static URL getAlternateURL1(String msg, URL url)
		{
			// Shows the save dialog on the event thread and waits for it, running directly when
			// already there. An interruption or an exception inside the dialog can leave the
			// result null.
			BugReportURLGetter urlGetter = new BugReportURLGetter(msg, url);
			if (SwingUtilities.isEventDispatchThread())
			{
				urlGetter.run();
			} else {
				try	{
					SwingUtilities.invokeAndWait(urlGetter);
				} catch (InterruptedException e) {
				} catch (InvocationTargetException e) { }
			}
			// Returns a file: URL for a chosen save location, the given URL when the user picks
			// Try Again, or null.
			return urlGetter.getURL();
		}

		/** Fetch an alternate URL in the event thread. */
		private static class BugReportURLGetter implements Runnable
		{
			private final String message;
			private final URL form_url;

			private URL altURL;

			BugReportURLGetter(String msg, URL url)
			{
				message = msg;
				form_url = url;
			}

			public void run()
			{
				URL url = null;
				SaveBugDialog saveDialog;
				// Parents the save dialog to the report dialog when that is showing, otherwise to
				// its frame.
				if (INSTANCE.isShowing())
				{
					saveDialog = new SaveBugDialog(INSTANCE, message);
				} else {
					saveDialog = new SaveBugDialog(JOptionPane.getFrameForComponent(INSTANCE), message);
				}
				File bugFile = saveDialog.getFile();
				if (bugFile != null)
				{
					try	{
						url = bugFile.toURI().toURL();
					} catch (MalformedURLException badURL) {
						CDebug.error(null, "Bad URL to save bug report at: "+bugFile);
					}
				} else if (saveDialog.tryAgain()) {
					url = form_url;
				} else {
					CDebug.warn(null, "Ignoring bug report.");
				}
				altURL = url;
			}

			public URL getURL()
			{
				return altURL;
			}
		}
	}
}
