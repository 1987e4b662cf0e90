package com.dalteren.intermapper.trialkey;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.SerialNumber;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.StringUtils;
import com.elratia.license.EnterpriseProductLicense;
import com.elratia.license.LicenseKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * The panel is its own ActionListener, DocumentListener and ItemListener, so one actionPerformed,
 * the three document callbacks and itemStateChanged serve all its buttons, text fields and combo
 * boxes, telling them apart by comparing the event source.
 */
public class WebTrialLicensePane extends JPanel
implements ActionListener, DocumentListener, ItemListener
{
    /**
     * Client property Key name
     **/
    final static String TRIAL_PANE_RESIZE = "trial_pane_resize";
    /**
     * Entering the name built from this constant plus "_NoId" makes validateTextFields and
     * setMacAddresses behave as if no hardware ID had been found; the base constant is only used
     * to build that name.
     */
    final static String HARDCODED_TEST_NAME = "Ford Prefect";
    final static String HARDCODED_TEST_NAME2 = HARDCODED_TEST_NAME + "_NoId";

    /**
     * Static, so every pane in the process shares it. validateTextFields moves the hardware IDs
     * here while the no-ID test name is entered and copies them back once the name changes. A
     * non-empty list also lets the hardware-ID check pass with an empty combo box.
     */
    private static final List<String> savedHardwarreIDs = new ArrayList<String>();

    /** Gap */
    private static final int HORI_GAP = 8;
    private static final int VERT_GAP = 8;

    private static final int hori_margin = 12;
    /**
     * Number of text lines the status area is sized for; it is also the row count given to the
     * LabelPane.
     */
    private static final int STATUS_TEXTAREA_LINES = 5;
    /**
     * PREFIX1 pads button captions and separates a label from its value; PREFIX2 starts each
     * following line of formatted license text with a single leading space.
     */
    private static final String TEXT_FORMAT_PREFIX1 = " ";
    private static final String TEXT_FORMAT_PREFIX2 = "\n ";
    private static final String BUTTON_TEXT_PADD = " ";

    /**
     * Set after construction through setWebTrialDialog; it is used only to forward a free-version
     * key to a connected server.
     */
    private WebTrialLicenseDialog webTrialDialog = null;
    private final WebTrialLicenseInfo webTrialInfo;
    /**
     * May be null, and isServerLocal treats a null connection as a local server.
     */
    private final IMConnection theConn;

    /**
     * Notified by fireActionPerformed; addActionListener keeps null and duplicate entries out of
     * the list.
     */
    private final List<ActionListener> listeners = new LinkedList<ActionListener>();
    /**
     * Set only by the Close button, which also hides the pane.
     */
    private boolean bWasCancelled = false;
    private final TabularLayout layout;
    /**
     * When true and license info is present, the status area and the Copy License and Register
     * buttons are added; when true, Send Request also starts in column 0 rather than 1.
     */
    private final boolean bLaunchedDirectly;

    /**
     * The four contact fields exist only when HIDE_FIRST_5ROWS is false. In the compact layout
     * they are null: validateTextFields tests for that, and sendKeyGenRequest checks the same flag
     * before reading them.
     */
    private final JTextField userName;
    private final JTextField companyName;
    private final JTextField emailField;
    private final JTextField phoneNumber;
    /**
     * Created and filled with country names in both layouts, even when hidden, because
     * sendKeyGenRequest reads its selection to look up the request locale.
     */
    private final JComboBox<String> countryCmb;
    /**
     * Holds upper-case prefixed hardware IDs; the selected item is sent with the request and
     * listed first when IDs are copied.
     */
    private final GenericComboBox<String> hardwareIdCmb;
    private final JButton btnSubmit;
    private final JButton btnCancel;
    /**
     * Created only in the compact layout, where it shows how many hardware IDs the combo box
     * holds.
     */
    private JLabel topTextLabel = null;
    /**
     * Copy License and Register exist only when license info was given and the pane was launched
     * directly, which is why later code checks them for null.
     */
    private JButton btnCopyLicense = null;
    private JButton btnRegister = null;
    private JButton btnCopyIDs = null;
    /**
     * Empty until setServerOs is called; an empty value makes makeHardwareIdFromMacAddr use the
     * local platform prefix.
     */
    private String serverOperatingSystem = "";
    /**
     * Sent with every key request; setServerHostName replaces a loopback address with the local
     * computer name.
     */
    private String serverHostName = "";

    /**
     * Holds the last email and phone that passed, under the keys "email" and "phone", so unchanged
     * text is accepted on each keystroke without running the full checks again.
     */
    private Map<String,String> validationMap = new HashMap<String,String>();
    /**
     * getDigitCountInPhone appends its rejection reasons here during validation.
     */
    private StringBuilder failedReason = new StringBuilder();

    /**
     * Stops the document and item listeners from validating while the constructor fills fields and
     * selects items; it is cleared just before the first real validation.
     */
    private boolean bInInitializing = true;
    /**
     * statusArea (wrapped in scrollPane) and oneLineStatusLabel are alternatives: at most one is
     * created, and setStatusText writes to whichever exists.
     */
    private LabelPane statusArea = null;
    private GenericScrollPane scrollPane = null;
    private JLabel oneLineStatusLabel = null;
    /**
     * Localized expiry label. formatLicenseKeyText writes it and setValidationResult searches for
     * it, so both rely on this one shared value.
     */
    private static String expDateStart = GUIResources.getText("label", "Expires on:");

    /** regular expression pattern. */
    private static Pattern emailPattern =
        Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
            "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?",
            Pattern.CASE_INSENSITIVE);

    /** Country display name ---> Locale */
    private static Map<String,Locale> listedLocaleMap = new HashMap<String,Locale>();

    /**
     * Phone limits count digits as getDigitCountInPhone counts them, while email limits count
     * characters; EMAIL_MAX_USER_LEN caps the index of '@', which equals the length of the part
     * before it.
     */
    private static final int PHONE_MIN_DIGICOUNT = 5;
    private static final int PHONE_MAX_DIGICOUNT = 32;
    private static final int EMAIL_MIN_LENGTH = 6;
    private static final int EMAIL_MAX_LENGTH = 254;
    private static final int EMAIL_MAX_USER_LEN = 64;

    // countries that are not offered in the country list.
    private static final String[] excludedCountries = {"Iran", "Syria", "Libya", "Lebanon", "Somalia", "Belarus",
        "Sudan", "North Korea", "Iraq", "Yemen", "Liberia", "Zimbabwe", "Myanmar", "Burma", "Cote D'Ivoire", "the Cote D'Ivoire", "Ivory Coast" };

    /**
     * Static and not final. True selects the compact layout without the name, organization, email,
     * phone and country rows, and makes sendKeyGenRequest send fixed text for the contact values.
     */
    private static boolean HIDE_FIRST_5ROWS = true;
    /**
     * The current number of combo box items is appended to this text whenever IDs are loaded.
     */
    private static final String TEXT_HARDWAREIDS_FOUND = GUIResources.getText("label", "Number of hardware ID(s) found") + ": ";
    /**
     * These two lines are only measured for rendered width; the wider of the two sets the minimum
     * width of the pane and of the status display.
     */
    private static final String LONG_SAMPLE_LICENSE1 = "HRP4VQ6XNZE8PU31B+8NDM12KLVMPKC*MH+BG58+DWTUHAZELKWG3HC-WWWWW";
    private static final String LONG_SAMPLE_LINE = "Trial license for W-00:50:56:C0:00:08 has already expired on December 31, 2020.";
    /**
     * Minimum pixel width that the constructor applies to its preferred size; each of the three
     * status-layout branches assigns it.
     */
    private int fixedMinWidth = 0;

    /**
     * Compute and return the fixed pixel width for layout manager of this control.
     * @param font
     * @return
     */
    private static int geLongestTextWidth(Font font)
    {
        // Measures both sample texts in the given font and returns the larger width, so whichever
        // line renders wider still fits.
        int textWidth1 = GraphicsUtilities.getTextWidth(LONG_SAMPLE_LICENSE1, font);
        int textWidth2 = GraphicsUtilities.getTextWidth(LONG_SAMPLE_LINE, font);
        return Math.max(textWidth1, textWidth2);
    }

    /**
     * Create a WebTrialLicensePane and add to the GUI.
     * @param webTrialInfo A WebTrialLicenseInfo instance, may be null.
     * @param bLaunchedDirectly
     */
    public WebTrialLicensePane(WebTrialLicenseInfo webTrialInfo, boolean bLaunchedDirectly)
    {
        // Passes no connection, so isServerLocal reports a local server and the constructor reads
        // local MAC addresses.
        this(webTrialInfo, null, bLaunchedDirectly);
    }

    /**
     * Create a WebTrialLicensePane and add to the GUI.
     * @param webTrialInfo A WebTrialLicenseInfo instance, may be null.
     * @param conn 
     * @param bLaunchedDirectly
     */
    public WebTrialLicensePane(WebTrialLicenseInfo webTrialInfo, IMConnection conn, boolean bLaunchedDirectly)
    {
        super();
        CDebug.registerObject(this);
        this.webTrialInfo = webTrialInfo;
        // Stays true until near the end of the constructor, so listener callbacks fired by
        // setText, addItem and setSelectedItem below do not validate a half-built form.
        this.bInInitializing = true;
        theConn = conn;
        this.serverOperatingSystem = "";
        this.bLaunchedDirectly = bLaunchedDirectly;

        // Setup the layout and add some components.
        layout = new TabularLayout(this, HORI_GAP, VERT_GAP);
        this.setLayout(layout);
        // Margins are 2 px on the left here (the compact branch replaces this with hori_margin)
        // and 10 px at top and bottom.
        layout.setLeftMargin(2);
        layout.setTopMargin(10);
        layout.setBottomMargin(10);
        // rowIndex counts the layout rows as they are added. maxCols is 5 for the full form and 3
        // for the compact one, and fields spanning maxCols - 1 columns sit to the right of the
        // label column.
        int rowIndex = 0;
        int maxCols = 5;
        // Full form: each contact field gets a label in column 0, a field spanning the remaining
        // columns, and a document listener so that typing revalidates the form.
        if (HIDE_FIRST_5ROWS == false) {
            layout.setRightMargin(hori_margin);
            userName = new JTextField();
            setDocumentListener(userName);
            // Fields are prefilled from the given info when there is one; otherwise they start
            // empty.
            if (webTrialInfo != null)
                userName.setText(webTrialInfo.userName);
            layout.addComponent(rowIndex, new JLabel(GUIResources.getText("label", "Name:")));
            layout.addComponent(rowIndex, userName, maxCols - 1);
            rowIndex += 1;

            companyName = new JTextField();
            setDocumentListener(companyName);
            if (webTrialInfo != null)
                companyName.setText(webTrialInfo.companyName);
            layout.addComponent(rowIndex, new JLabel(GUIResources.getText("label", "Organization:")));
            layout.addComponent(rowIndex, companyName, maxCols - 1);
            rowIndex += 1;

            emailField = new JTextField();
            setDocumentListener(emailField);
            if (webTrialInfo != null)
                emailField.setText(webTrialInfo.email);
            layout.addComponent(rowIndex, new JLabel(GUIResources.getText("label", "Email:")));
            layout.addComponent(rowIndex, emailField, maxCols - 1);
            rowIndex += 1;

            phoneNumber = new JTextField();
            setDocumentListener(phoneNumber);
            if (webTrialInfo != null) {
                phoneNumber.setText(webTrialInfo.phoneNumber);
            }
            layout.addComponent(rowIndex, new JLabel(GUIResources.getText("label", "Phone:")));
            layout.addComponent(rowIndex, phoneNumber, maxCols - 1);
            rowIndex += 1;
        } else {
            // Compact form: no contact rows, three columns, equal side margins, and the four
            // contact fields stay null.
            maxCols = 3;
            layout.setLeftMargin(hori_margin);
            layout.setRightMargin(hori_margin);
            userName = null;
            companyName = null;
            emailField = null;
            phoneNumber = null;
        }
        // Created in both forms, but visible and placed in the grid only in the full one.
        countryCmb = new GenericComboBox<String>();
        countryCmb.addItemListener(this);
        countryCmb.setVisible(HIDE_FIRST_5ROWS == false);
        if (HIDE_FIRST_5ROWS == false) {
            layout.addComponent(rowIndex, new JLabel(GUIResources.getText("label", "Country/Region:")));
            layout.addComponent(rowIndex, countryCmb, maxCols - 1);
        }
        else {
            // In the compact form this row shows the hardware ID count instead, starting at 0.
            this.topTextLabel = new JLabel(TEXT_HARDWAREIDS_FOUND + "0");
            layout.addComponent(rowIndex, this.topTextLabel, maxCols - 1);
        }

        rowIndex += 1;
        // Filled even when hidden; each listed country's locale is also recorded in the shared
        // static map that sendKeyGenRequest reads.
        loadCountriesNCodes(countryCmb, listedLocaleMap);

        hardwareIdCmb = new GenericComboBox<String>();
        hardwareIdCmb.addItemListener(this);

        // Copy IDs copies every listed hardware ID, with the selected one first, through
        // actionPerformed.
        this.btnCopyIDs = new JButton(TEXT_FORMAT_PREFIX1 + GUIResources.getText("button", "Copy IDs") + TEXT_FORMAT_PREFIX1);
        this.btnCopyIDs.addActionListener(this);
        layout.addComponent(rowIndex, new JLabel("Hardware ID:"));
        Dimension dmHardwareIdSize = null;
        int hardwareIdCol = 0;
        // The column width comes from a sample ID plus padding, so the combo box does not widen to
        // fit its longest entry.
        int hardwareIdColWidth = GraphicsUtilities.getTextWidth("U-00:50:56:05:06:9B WWWW", hardwareIdCmb.getFont());

        if (btnCopyIDs == null) {
            hardwareIdCol = layout.addComponent(rowIndex, hardwareIdCmb, 1);
            hardwareIdCol = (maxCols - 1);
        }
        else {
            // The combo box spans one column and the Copy IDs button goes into the last column
            // (index maxCols - 1); hardwareIdCol keeps the column the combo box took, for the
            // width set near the end.
            hardwareIdCol = layout.addComponent(rowIndex, hardwareIdCmb, 1);
            layout.addComponentAt(rowIndex, (maxCols - 1), btnCopyIDs);
        }
        // The combo box keeps its own preferred height, but its preferred and maximum widths are
        // pinned to the measured column width.
        dmHardwareIdSize = hardwareIdCmb.getPreferredSize();
        hardwareIdCmb.setMaxWidth(hardwareIdColWidth);
        dmHardwareIdSize.width = hardwareIdColWidth;
        hardwareIdCmb.setPreferredSize(dmHardwareIdSize);
        rowIndex += 1;

        fixedMinWidth = 0;
        // The multi-line status area is built only when there is license info and the pane was
        // launched directly.
        if ((webTrialInfo != null) && bLaunchedDirectly) {
            layout.addSpaceRow(3);
            rowIndex = rowIndex + 1;
            // Read-only, word-wrapped and transparent, with the caret hidden, so it looks like a
            // label yet can hold several lines and scroll.
            statusArea = new LabelPane(STATUS_TEXTAREA_LINES, 16);
            statusArea.setLineWrap(true);
            statusArea.setWrapStyleWord(true);
            statusArea.setEditable(false);
            statusArea.getCaret().setVisible(false);
            statusArea.setOpaque(false);
            Insets inset = new Insets(4, 3, 4, 3);
            statusArea.setMargin(inset);
            statusArea.setVisible(true);
            statusArea.setBorder(new EmptyBorder(8, 8, 8, 8));
            this.scrollPane = new GenericScrollPane(statusArea,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.getViewport().setOpaque(false);
            rowIndex = rowIndex + 1;
            layout.addComponent(rowIndex, scrollPane, maxCols);
            statusArea.setForeground(Color.BLACK);
            fixedMinWidth = geLongestTextWidth(statusArea.getFont());
            // Height is STATUS_TEXTAREA_LINES lines, each one text height plus 3, plus the top and
            // bottom insets; width is the longer sample line plus the side insets. With a 15-pixel
            // line: (15 + 3) * 5 = 90, plus 4 + 4 gives 98, and the scroll pane then gets 110 from
            // the 12 added below.
            int textHeight = (GraphicsUtilities.getTextHeight("ABCD", statusArea.getFont()) + 3) * STATUS_TEXTAREA_LINES;
            Dimension dmSize = statusArea.getPreferredSize();
            if (dmSize.width < (fixedMinWidth + inset.left + inset.right))
                dmSize.width = (fixedMinWidth + inset.left + inset.right);
            if (dmSize.height < (textHeight + (inset.top + inset.bottom)))
                dmSize.height = (textHeight + (inset.top + inset.bottom));
            Dimension dmScroll = new Dimension(dmSize.width, dmSize.height + 12); // 12 compensate for vertical scrollbar
            scrollPane.setMinimumSize(dmScroll);
            scrollPane.setPreferredSize(dmScroll);
            rowIndex = rowIndex + 1;
        }
        else if (HIDE_FIRST_5ROWS == false) {
            rowIndex = rowIndex + 1;
            oneLineStatusLabel = new JLabel();
            layout.addComponent(rowIndex, oneLineStatusLabel, maxCols);
            oneLineStatusLabel.setForeground(Color.RED);
            oneLineStatusLabel.setOpaque(false);
            oneLineStatusLabel.setVisible(false);
            oneLineStatusLabel.setHorizontalAlignment(JLabel.CENTER);
            fixedMinWidth = geLongestTextWidth(oneLineStatusLabel.getFont());
            // The label is sized to one text line plus 3 pixels high, and to at least the longer
            // sample line plus one pixel wide.
            int textHeight = GraphicsUtilities.getTextHeight("ABCD", oneLineStatusLabel.getFont()) + 3;
            Dimension dmSize = oneLineStatusLabel.getPreferredSize();
            if (dmSize.width < (fixedMinWidth + 1))
                dmSize.width = (fixedMinWidth + 1);
            if (dmSize.height < textHeight)
                dmSize.height = textHeight;
            oneLineStatusLabel.setMinimumSize(dmSize);
            oneLineStatusLabel.setPreferredSize(dmSize);
            rowIndex = rowIndex + 1;
        }
        else 
            fixedMinWidth = (geLongestTextWidth(this.getFont()) - 16);  // assuming vertical scrollbar takes 16 pixels

        // Send Request goes in column 0 for a direct launch and column 1 otherwise; the
        // placeholder row starts at this column and spans the rest.
        int submitColIndex = 0;
        if (bLaunchedDirectly == false) {
            submitColIndex = 1;
        }

        btnSubmit = new JButton(TEXT_FORMAT_PREFIX1 + GUIResources.getText("button", "Send Request") + TEXT_FORMAT_PREFIX1);
        btnSubmit.setEnabled(false);
        btnCancel = new JButton(TEXT_FORMAT_PREFIX1 + GUIResources.getText("button", "Close") + TEXT_FORMAT_PREFIX1);
        btnCancel.setEnabled(true);

        TabularLayout.PlaceHolderPane absPane = null;
        // The placeholder row holds a left and a right group of buttons. It is created for the
        // full form or for a direct launch, and takes the pane's background colour.
        if ((HIDE_FIRST_5ROWS == false) || bLaunchedDirectly) {
            absPane = layout.createPlaceHolderRow(rowIndex, 8, submitColIndex, maxCols - submitColIndex);
            absPane.setBackground(this.getBackground());
        }
        // Direct launch with license info: Send Request goes on the left, then Close, Copy License
        // and Register are added to the right group in that order.
        if ((absPane != null) && (webTrialInfo != null) && bLaunchedDirectly) {
            absPane.addComponentLeft(btnSubmit);
            absPane.addComponentRight(btnCancel);

            if (this.btnCopyLicense == null) {
                this.btnCopyLicense = new JButton(TEXT_FORMAT_PREFIX1 + GUIResources.getText("button", "Copy License") + TEXT_FORMAT_PREFIX1);
                this.btnCopyLicense.setEnabled(true);
                absPane.addComponentRight(this.btnCopyLicense);
                this.btnCopyLicense.addActionListener(this);
            }

            this.btnRegister = new JButton(TEXT_FORMAT_PREFIX1 + GUIResources.getText("button", "Register") + TEXT_FORMAT_PREFIX1);
            // Register starts disabled; sendKeyGenRequest enables it once a valid, unexpired key
            // arrives.
            this.btnRegister.setEnabled(false);
            absPane.addComponentRight(this.btnRegister);
            btnRegister.addActionListener(this);
        }
        else if ((absPane != null) && (HIDE_FIRST_5ROWS == false)) {
            // Full form without a direct launch: Close and Send Request both go into the right
            // group.
            absPane.addComponentRight(btnCancel);
            absPane.addComponentRight(btnSubmit);
        }
        else
        {
            // Compact form without a direct launch has no placeholder row, so the two buttons go
            // straight into grid columns 1 and 2.
            layout.addComponentAt(rowIndex, 1, btnSubmit);
            layout.addComponentAt(rowIndex, 2, btnCancel);
        }

        rowIndex = rowIndex + 1;
        btnSubmit.addActionListener(this);
        btnCancel.addActionListener(this);

        // Local MAC addresses are read here only for a local server with no live connection, with
        // wireless IDs moved last in console mode; otherwise the list stays empty until
        // setMacAddresses is called.
        boolean isServerLocal = isServerLocal(theConn);
        boolean bCheckedMacAddress = false;
        if (isServerLocal && ((theConn == null) || (theConn.isConnected() == false))) {
            List<String> addresses = getLocalMacAddresses(AppInfo.isConsole());
            setMacAddresses(addresses, false);
            bCheckedMacAddress = true;
        }

        // Reconciles the combo box with the info's stored ID. A non-empty ID with a non-zero
        // keyType is added if missing or selected if present. Otherwise it is selected if listed,
        // or else the first item is selected and written back into the info. Example: items U-A
        // and U-B, an empty stored ID and keyType 0 make U-A both selected and stored.
        if (webTrialInfo != null) {
            if ((webTrialInfo.hardwareId != null) && (webTrialInfo.hardwareId.isEmpty() == false)
                    && (webTrialInfo.keyType != 0)) {
                int kIndex = itemIndexInComboBox(hardwareIdCmb, webTrialInfo.hardwareId, false);
                if (kIndex < 0)
                    hardwareIdCmb.addItem(webTrialInfo.hardwareId);
                else
                    hardwareIdCmb.setSelectedIndex(kIndex);
            } else if (itemIndexInComboBox(hardwareIdCmb, webTrialInfo.hardwareId, false) >= 0)
                hardwareIdCmb.setSelectedItem(webTrialInfo.hardwareId);
            else if (hardwareIdCmb.getItemCount() > 0) {
                hardwareIdCmb.setSelectedIndex(0);
                webTrialInfo.hardwareId = ((String)hardwareIdCmb.getItemAt(0));
            }
            // The info's country is selected only if it is in the list; otherwise the
            // default-locale country chosen by loadCountriesNCodes stays selected.
            if (itemIndexInComboBox(countryCmb, webTrialInfo.country, false) >= 0)
                countryCmb.setSelectedItem(webTrialInfo.country);
            if (topTextLabel != null)
                topTextLabel.setText(TEXT_HARDWAREIDS_FOUND + hardwareIdCmb.getItemCount());
        }
        // The no-addresses error is shown at once only after a local lookup that found nothing.
        if (bCheckedMacAddress && (hardwareIdCmb.getItemCount() == 0)) {
            setStatusText(noAddressesMessage(false), true);
        }

        // Align first column text
        layout.setColumnTextHoriAlign(0, 4);
        // Column 0 is fitted to its label text plus 10, and the hardware ID column gets the width
        // measured earlier.
        layout.setColumnWidthFitText(0, 10);
        layout.setColumnWidth(hardwareIdCol, hardwareIdColWidth);
        // The copy buttons are enabled only when there is at least one ID to copy.
        if (this.btnCopyIDs != null) {
            this.btnCopyIDs.setEnabled(hardwareIdCmb.getItemCount() > 0);
        }
        if (this.btnCopyLicense != null) {
            this.btnCopyLicense.setEnabled(hardwareIdCmb.getItemCount() > 0);
        }

        // Listeners may validate from here on. The first check passes true when no local lookup
        // took place, so the no-ID test name cannot clear the info's hardware ID or replace the
        // status text during construction.
        bInInitializing = false;
        boolean bValidInput = validateTextFields(!bCheckedMacAddress);
        if (btnSubmit != null) {
            btnSubmit.setEnabled(bValidInput);
        }
        // The preferred size is the layout's own, widened to fixedMinWidth, with 3 extra pixels of
        // height when there is no status area.
        Dimension dm = layout.preferredLayoutSize(this);
        if (dm.width < fixedMinWidth)
            dm.width = fixedMinWidth;
        if (statusArea == null)
            dm.height += 3;
        this.setPreferredSize(dm);
    }

    /**
     * Sets the dialog that is used to send the server license for a free version.
     * 
     * @param dialog
     */
    void setWebTrialDialog( WebTrialLicenseDialog dialog ) {
        // sendKeyGenRequest forwards a free-version key through this dialog only when both the
        // dialog and a connection are set.
        webTrialDialog = dialog;
    }

    /**
     *  Set the text content for the status area and color it.
     *  @param text The string to display as status message.
     *  @param bIsError True means to display the status text in RED.
     */
    private void setStatusText(String text, boolean bIsError)
    {
        // Writes to the multi-line area if there is one, otherwise to the one-line label, which is
        // shown only for errors, so a non-error message there hides it. With neither, the text is
        // dropped.
        Color txtColor = (bIsError ? Color.RED : Color.BLACK);
        if (statusArea != null)
        {
            statusArea.setForeground(txtColor);
            statusArea.setText(text);
        }
        else if (oneLineStatusLabel != null)
        {
            oneLineStatusLabel.setForeground(txtColor);
            oneLineStatusLabel.setText(text);
            oneLineStatusLabel.setVisible(bIsError);
        }
    }

    /**
     * Checks if the server managed by the provided IMConnection is local.
     * 
     * @param conn The IMConnection
     * @return true if the server is local.
     */
     public static boolean isServerLocal( IMConnection conn ) {
    
         // Starts false; only one of the host matches below, or the no-connection and console
         // case, sets it to true.
         boolean isServerLocal = false;

         // A null connection or console mode counts as local without checking any host name.
         if ( conn != null && ! AppInfo.isConsole() ) {
             String host = conn.getHost();
    
             // Host comparisons ignore case except for the literal loopback address; for example,
             // a host of "LocalHost" is local.
             if ( host.equalsIgnoreCase( "localhost" ) || host.equals( "127.0.0.1" ) ) {
                 isServerLocal = true;
             } else {
                 // A failed lookup of the local host prints the exception and leaves the result
                 // false.
                 try {
                     String computerName = InetAddress.getLocalHost().getHostName();
    
                     if ( computerName != null && host.equalsIgnoreCase( computerName ) ) {
                         isServerLocal = true;
                     } else {
                         // The computer name may not match the host name; compare with the host address too.
                         String hostAddress = InetAddress.getLocalHost().getHostAddress();
    
                         if ( hostAddress != null && host.equalsIgnoreCase( hostAddress ) ) {
                             isServerLocal = true;
                         }
                     }
                 } catch ( Exception ex ) {
                     ex.printStackTrace();
                 }
             }
         } else {
             // No connection or console mode: assume the server is local.
             isServerLocal = true;
         }
    
         return isServerLocal;
     }

    /** Revalidates the status area. */
    public final void poke()
    {
        // Only the status area is revalidated, so in layouts without it this does nothing.
        if (statusArea != null) {
            statusArea.revalidate();
        }
    }

    private String noAddressesMessage(boolean abbreviated) {
        // Puts "Error: " before the requester's text, which also depends on whether the server is
        // local; the abbreviated form is used for the one-line label.
        return "Error: " + WebTrialKeyRequester.noAddressesMessage(abbreviated, isServerLocal(this.theConn));
    }

    private final void setDocumentListener(JTextComponent comp)
    {
        // JTextField documents normally turn inserted newlines into spaces. Setting filterNewlines
        // to FALSE keeps them, so pasted line breaks reach the validators as part of the text.
        Document doc = comp.getDocument();
        doc.putProperty("filterNewlines", Boolean.FALSE);
        doc.addDocumentListener(this);
    }

    /**
     * Sets the font to be used by this <code>Component</code>.
     * 
     * @param f the font to be set
     * @see #getFont
     */
    @Override
    public void setFont(Font f)
    {
        // Sets the panel's own font, then gives the same font to each direct child while holding
        // the AWT tree lock, so the child list cannot change during the loop; deeper children are
        // not visited here.
        super.setFont(f);
        synchronized(getTreeLock()) {
            for (Component c : getComponents()) {
                c.setFont(f);
            }
        }
    }

    /**
     * Gives notification that there was an insert into the document.  The
     * range given by the DocumentEvent bounds the freshly inserted region.
     * 
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        // All three document callbacks do the same: revalidate once construction is over, and call
        // setEnabled only when the button's state would actually change.
        if (bInInitializing == false) {
            boolean bValidInput = validateTextFields(false);
            if ((btnSubmit != null) && (btnSubmit.isEnabled() != bValidInput))
            {
                btnSubmit.setEnabled(bValidInput);
            }
        }
    }

    /**
     * Gives notification that a portion of the document has been 
     * removed.  The range is given in terms of intended location prior to
     * removal.
     * 
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        if (bInInitializing == false) {
            boolean bValidInput = validateTextFields(false);
            if ((btnSubmit != null) && (btnSubmit.isEnabled() != bValidInput))
            {
                btnSubmit.setEnabled(bValidInput);
            }
        }
    }

    /**
     * Gives notification that an attribute or set of attributes changed.
     * 
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        // Attribute changes do not alter the text, but the form is still revalidated the same way.
        if (bInInitializing == false) {
            boolean bValidInput = validateTextFields(false);
            if ((btnSubmit != null) && (btnSubmit.isEnabled() != bValidInput)) {
                btnSubmit.setEnabled(bValidInput);
            }
        }
    }

    /**
     * Test if all text fields contain with minimum character length.
     * Note: it compare with hardcoded strings
     * @param bIgnoreHardwareId true to leave the hardware ID and status text untouched for the test name.
     * @return true if passed test; false if failed.
     */
    private boolean validateTextFields(boolean bIgnoreHardwareId)
    {
        // Checks run in order and the first failure returns false: a hardware ID must exist, then
        // name, organization, email and phone are each checked.
        if (hardwareIdCmb == null)
            return false;
        // Passes when the combo box has a selected item, or when IDs are stored in the shared
        // saved list.
        if (((hardwareIdCmb.getItemCount() == 0) || (hardwareIdCmb.getSelectedItem() == null))
                && savedHardwarreIDs.isEmpty())
            return false;
        // only compare Hard coded values if it is GUI based.
        if (userName != null) {
            // A name of 0 or 1 characters fails.
            String name = userName.getText();
            if ((name == null) || (name.length() <= 1))
                return false;
            // hardcode Ford Prefect to test if no valid address found.
            else if (name.equalsIgnoreCase(HARDCODED_TEST_NAME2)) {
                // No-ID test name: every item is copied into the shared saved list and the combo
                // box is emptied, so the form acts as if no hardware ID was found; validation
                // fails while this name is entered.
                if ((hardwareIdCmb != null) && (hardwareIdCmb.getItemCount() > 0)) {
                    savedHardwarreIDs.clear();
                    for (int index = 0; index < hardwareIdCmb.getItemCount(); index++)
                    {
                        savedHardwarreIDs.add(hardwareIdCmb.getItemAt(index));
                    }
                    hardwareIdCmb.removeAllItems();
                }
                // Skipped when the caller asks to ignore the hardware ID; otherwise the info's ID
                // is cleared and the no-addresses error is shown, which requires webTrialInfo to
                // be set.
                if (bIgnoreHardwareId == false) {
                    webTrialInfo.hardwareId = "";
                    setStatusText(noAddressesMessage(false), true);
                }
                return false;
            }
            else if ((hardwareIdCmb.getItemCount() <= 0) && (savedHardwarreIDs.size() > 0))
            {
                // The name has changed away from the test name while the combo box is empty: the
                // saved IDs are restored, the first is selected and written into the info, and the
                // status text is cleared. The saved list keeps its entries.
                for (int index = 0; index < savedHardwarreIDs.size(); index++)
                {
                    hardwareIdCmb.addItem(savedHardwarreIDs.get(index));
                }
                hardwareIdCmb.setSelectedIndex(0);
                webTrialInfo.hardwareId = (hardwareIdCmb.getSelectedItem()).toString();
                setStatusText("", false);
            }
        }
        // no input fields shown: nothing else to validate
        else if (HIDE_FIRST_5ROWS) {
            // Compact form: once an ID is available there are no other fields to check.
            return true;
        }

        if (companyName != null) {
            String company = companyName.getText();
            // The organization also needs at least 2 characters.
            if ((company == null) || (company.length() <= 1))
                return false;
        }

        if (this.emailField != null) {
            String email = emailField.getText();
            // Email and phone results are cached in validationMap, so repeated checks of unchanged
            // text return early.
            if (simpleVerifyEmail(email, validationMap) == false)
                return false;
        }

        if (this.phoneNumber != null) {
            String phone = phoneNumber.getText();
            // The phone check is the last step, so its result decides the outcome.
            return simpleVerifyPhone(phone, validationMap, this.failedReason);
        }
        return false;
    }

    /**
     * Check if an email meet basic requirements.
     * 1) At least 6 characters
     * 2) It matches the email pattern.
     * Note: if it passed test, save the email address to the validation map.
     * An email address must consists of 3 parts:
     * Part 1: Before the @ sign
     * Part 2: After the @ sign, but before the . sign
     * Part 3: After the . sign
     * The total number of characters must be between 6 and 254.
     * 
     * @param email
     * @param validationMap
     * @return
     */
    static public boolean simpleVerifyEmail(String email, Map<String,String> validationMap)
    {
        if ((email == null) || (email.length() < EMAIL_MIN_LENGTH) || (email.length() > EMAIL_MAX_LENGTH))
            return false;
        else if ((validationMap != null) && validationMap.containsKey("email")) {
            // A cached match returns at once; any other text first blanks the cached value, so a
            // failed check leaves no old entry behind.
            String value = validationMap.get("email");
            if ((value != null) && value.equalsIgnoreCase(email))
                return true;
            validationMap.put("email", "");
        }
        // '@' must be neither first nor last, and at most 64 characters may come before it, since
        // its index equals the length of that part.
        int index = email.indexOf('@');
        if ((index <= 0) || (index >= email.length() - 1))
            return false;
        else if (index > EMAIL_MAX_USER_LEN) {
            return false;
        }
        index = email.indexOf('.', index + 1);
        if ((index <= 0) || (index >= email.length() - 2))
            return false;
        // The pattern matches without regard to case and must cover the whole string. It takes
        // dot-separated runs of allowed symbols before '@', then one or more labels each ending in
        // a dot, then a final label, where every label starts and ends with a letter or digit.
        // "h@com/pany.example" passes the index checks but fails here, because '/' is not allowed
        // after '@'; only a match is cached.
        Matcher matcher = emailPattern.matcher(email);
        if (matcher.matches()) {
            if (validationMap != null)
                validationMap.put("email", email);
            return true;
        }
        return false;
    }

    /**
     * Skips leading spaces and judges the first other character: a digit, '+' or '(' passes,
     * anything else fails, and a string of only spaces fails.
     */
    private static boolean checkFirstCharInPhone(String phone)
    {
        if ((phone == null) || phone.isEmpty())
            return false;
        for (int index = 0; index < phone.length(); index++)
        {
            char cchar = phone.charAt(index);
            if ("0123456789".indexOf(cchar) >= 0)
                return true;
            else if ("+(".indexOf(cchar) >= 0)
                return "+(".indexOf(cchar) >= 0;
            else if (cchar == ' ')
                continue;
            return false;
        }
        return false;
    }

    /**
     * 1) At least <PHONE_MIN_DIGICOUNT> digit.
     * 2) Include extension number
     * 3) First character should be digital or one of those "+(" and the last character should be a digit or ')'. 
     * PASSED:	+49 911 12345 x 123; +49 911 12345 ext 123
     * FAILED:	"+(".
     * @return -- number of digits in the pass string
     */
    static int getDigitCountInPhone(String phone, StringBuilder failedReson)
    {
        // Returns the digit count, or 0 for any rejection; each reason is appended to failedReson
        // when it is given.
        if ((phone == null) || phone.isEmpty())
            return 0;
        if (phone.indexOf(' ') >= 0)
            phone = phone.trim();
        if (checkFirstCharInPhone(phone) == false) {
            if (failedReson != null)
                failedReson.append("First character must be digit or one of \"+(\"");
            return 0;
        }
        // lastChar starts as the final character, which must be a digit or ')'; during the scan it
        // then holds the previous non-space character.
        char lastChar = phone.charAt(phone.length() - 1);
        if ("0123456789)".indexOf(lastChar) < 0) {
            if (failedReson != null)
                failedReson.append("Ending character must be digit or ')'");
            return 0;
        }
        // "ext" always contains an x, so any extension word is upper-cased here and can then be
        // found as "EXT".
        if ((phone.indexOf('x') >= 0) || (phone.indexOf('X') >= 0))
            phone = phone.toUpperCase();
        int extIndex = phone.indexOf("EXT");
        int extCount = 0;
        // The scan starts at index 1 with count 1, so the first character, already accepted,
        // counts as one. Trace for "+49 (911) 12345 x 123": the digits 4 9 9 1 1 1 2 3 4 5 bring
        // count to 11, 'X' marks the extension, and 1 2 3 bring it to 14 with 3 digits after the
        // mark, so the result is 14.
        int count = 1;
        int index = 1;
        // Extension should start with any digit, this counted digits after extension symbol.
        int digitAfterExt = 0;
        int balancedParenthesCount = 0;
        // The scan stops once count passes PHONE_MAX_DIGICOUNT; the returned 33 is then too large
        // for simpleVerifyPhone.
        while ((index < phone.length()) && (count <= PHONE_MAX_DIGICOUNT))
        {
            // "EXT" is treated as a single extension symbol 'T'.
            if ((extIndex >= 0) && (index == extIndex)) {
                // The three letters EXT count as one extension mark, stored as 'T' in lastChar; an
                // extension mark seen earlier makes this one fail.
                if (extCount > 0)
                    return 0;
                lastChar = 'T';
                extCount++;
                index += 3;
                continue;
            }
            char cchar = phone.charAt(index);
            // Digits after an extension mark are also counted separately, because at least one is
            // required at the end.
            if ("0123456789".indexOf(cchar) >= 0) {
                count++;
                lastChar = cchar;
                if (extCount > 0)
                    digitAfterExt++;
            }
            else if ("X#".indexOf(cchar) >= 0) {
                // 'X' or '#' is an extension mark, and only one mark is allowed per number, so
                // "12345 x 1 # 2" fails.
                if (extCount > 0) {
                    if (failedReson != null)
                        failedReson.append("Multiple extension character");
                    return 0;
                }
                lastChar = cchar;
                extCount++;
            }
            else if (" -().,/".indexOf(cchar) >= 0) {
                // By the end, the number of '(' must equal the number of ')'.
                if (cchar == '(')
                    balancedParenthesCount++;
                else if (cchar == ')')
                    balancedParenthesCount--;
                if (cchar != ' ') {
                    // a non digit character, cannot be the same as the last one.
                    if ("+-().,/TX#".indexOf(lastChar) >= 0) {
                        if (cchar == lastChar) {
                            if (failedReson != null)
                                failedReson.append("Repeated character " + cchar);
                            return 0;
                        }
                        else if ((lastChar == '(') && (cchar == ')')) {
                            if (failedReson != null)
                                failedReson.append("Empty '()'");
                            return 0;
                        }
                        else if ("TX#".indexOf(lastChar) >= 0) {
                            if (cchar != '.') {
                                if (failedReson != null)
                                    failedReson.append("Only '.' can follow the extension symbol");
                                return 0;
                            }
                        }
                    }
                    // set the new character as the last character
                    lastChar = cchar;
                }
            }
            else {
                // Any other character, such as a letter that is neither x nor part of ext, rejects
                // the number.
                if (failedReson != null)
                    failedReson.append("Invalid character " + cchar);
                return 0;
            }
            index++;
        }
        // For example, "+49 (911 12345 x123" leaves one '(' unmatched and returns 0 here.
        if (balancedParenthesCount != 0) {
            if (failedReson != null)
                failedReson.append("Unbalanced '(' and ')'");
            return 0;
        }
        // With an extension mark but no digit after it, the count is set to 0 and returned through
        // the final line.
        if ((extCount > 0) && (digitAfterExt <= 0)) {
            if (failedReson != null)
                failedReson.append("There must be at least 1 digit after the extension symbol");
            count = 0;
        }
        return count;
    }

    /**
     * Accepts a phone text whose digit count lies within the limits and caches the trimmed text on
     * success; failedReson receives the reasons from getDigitCountInPhone.
     */
    static public boolean simpleVerifyPhone(String phone, Map<String, String> validationMap, StringBuilder failedReson)
    {
        // Text shorter than PHONE_MIN_DIGICOUNT characters is rejected before trimming and before
        // the digit count is taken.
        if ((phone == null) || phone.isEmpty() || (phone.length() < PHONE_MIN_DIGICOUNT))
            return false;
        if (phone.indexOf(' ') >= 0)
            phone = phone.trim();
        // verified ==> validMap["phone"] matches the input phone
        if ((validationMap != null) && validationMap.containsKey("phone")) {
            // The cache works as it does for email, but compares the trimmed text.
            String value = validationMap.get("phone");
            if ((value != null) && value.equalsIgnoreCase(phone))
                return true;
            validationMap.put("phone", "");
        }
        int digitCount = getDigitCountInPhone(phone, failedReson);
        // Accepts 5 to 32 counted digits; for example, "1-800-222-4567" counts 11 and passes, and
        // the text is cached.
        if ((digitCount >= PHONE_MIN_DIGICOUNT) && (digitCount <= PHONE_MAX_DIGICOUNT))
        {
            if (validationMap != null)
                validationMap.put("phone", phone);
            return true;
        }
        return false;
    }

    /**
     * Display the success or fail result by appending it after the expiration line of the status text.
     * @param errorCode The error code, should be greater than zero for failed, equal to or less than zero for success.
     * @param errorMessage The corresponding result message for this error code.
     */
    public void setValidationResult(int errorCode, String errorMessage)
    {
        String text;
        // Does nothing without the multi-line status area.
        if (statusArea != null) {
            text = statusArea.getText();
            // Keeps the text up to the line break that follows the expiry label, which drops any
            // earlier result line, then appends the new result. If no break is found, the whole
            // text is kept.
            int index = text.indexOf(expDateStart);
            int endIndex = com.dalteren.util.StringUtils.firstPosOfChars(text, index, "\r\n", null);
            if (endIndex < 0)
                endIndex = text.length();
            text = text.substring(0, endIndex);
            // An error code of 0 or below counts as success; setStatusText then sets the colour
            // again from the same test.
            if (errorCode <= 0) {
                text += "\n" + GUIResources.getText("errors", "Registration successful");
            }
            else {
                text += "\n" + GUIResources.getText("errors", "Registration Error") + ": " + errorMessage;
                statusArea.setForeground(Color.RED);
            }
            setStatusText(text, (errorCode > 0));
        }
    }

    /**
     * Find the index of a text in the combo box.
     * @param comboBox
     * @param text -- not null
     * @param bCaseSensitive false to also match ignoring case
     * @return -1 if not found, otherwise the index in the comboBox
     */
    public static int itemIndexInComboBox(JComboBox<String> comboBox, String text, boolean bCaseSensitive)
    {
        // text must not be null, since its length is read first. Items of a different length are
        // skipped before comparing; an exact match returns, and with bCaseSensitive false a match
        // ignoring case also returns, so the first item matching either way wins.
        int count = comboBox.getItemCount();
        int textLen = text.length();
        for (int index = 0; index < count; index++)
        {
            String item = comboBox.getItemAt(index);
            if ((item != null) && (item.length() == textLen)) {
                if (text.equals(item))
                    return index;
                else if ((bCaseSensitive == false) && text.equalsIgnoreCase(item))
                    return index;
            }
        }
        return -1;
    }

    /**
     * Add all items of the list to the combo box, then restore the previous selection or select the first item.
     * @param comboBox
     * @param list
     */
    static void loadListToComboBox(JComboBox<String> comboBox, String[] list)
    {
        // Adds every array entry, duplicates included, then selects the earlier selection again
        // or, if there was none, the first item; a null or empty array leaves the box unchanged.
        String selectedItem = null;
        if (comboBox.getItemCount() > 0)
            selectedItem = (String)comboBox.getSelectedItem();
        if ((list != null) && (list.length > 0)) {
            for (String list1 : list)
            {
                comboBox.addItem(list1);
            }
            if (selectedItem != null)
                comboBox.setSelectedItem(selectedItem);
            else
                comboBox.setSelectedIndex(0);
        }
    }

    /**
     * Add the items of the list not yet in the combo box, then restore the previous selection or select the first item.
     * @param comboBox
     * @param list
     */
    static void loadListToComboBox(JComboBox<String> comboBox, List<String> list)
    {
        // Unlike the array version, this one skips entries already present, compared ignoring
        // case.
        String selectedItem = null;
        if (comboBox.getItemCount() > 0)
            selectedItem = (String)comboBox.getSelectedItem();
        if ((list != null) && (list.size() > 0)) {
            for (int index = 0; index < list.size(); index++)
            {
                String item = list.get(index);
                if (itemIndexInComboBox(comboBox, item, false) < 0)
                    comboBox.addItem(item);
            }
            if (selectedItem != null)
                comboBox.setSelectedItem(selectedItem);
            else
                comboBox.setSelectedIndex(0);
        }
    }

    /**
     * Sort the available locales by country name and add the countries to the combo box.
     * @param comboBox
     * @param localeMap
     */
    static void loadCountriesNCodes(JComboBox<String> comboBox, Map<String, Locale> localeMap)
    {
        // Locales are sorted with LocaleComparator, by country name in the default locale.
        Locale[] locales = Locale.getAvailableLocales();
        if ((locales != null) && (locales.length > 0)) {
            List<Locale> local_list = new ArrayList<>();
            local_list.addAll(Arrays.asList(locales));
            Collections.sort(local_list, new LocaleComparator());
            Locale current = Locale.getDefault();
            String currentCountry = current.getDisplayCountry(current);
            for (int index = 0; index < local_list.size(); index++)
            {
                Locale tempLocale = local_list.get(index);
                // Exclusion is matched against the US English country name, so it does not depend
                // on the default language.
                String countryUSEng = tempLocale.getDisplayCountry(Locale.US).trim();
                if (StringUtils.findStringInArray(excludedCountries, countryUSEng, false) >= 0)
                    continue;
                String country = tempLocale.getDisplayCountry(current).trim();
                // Locales without a country give an empty name and are skipped, as are names
                // already listed, so each country appears only once.
                if ((country == null) || country.isEmpty() || (itemIndexInComboBox(comboBox, country, false) >= 0))
                    continue;
                // The first locale seen for a name is kept; the map is static and shared, so later
                // calls only add names not yet present.
                if (localeMap.containsKey(country) == false)
                    localeMap.put(country, tempLocale);
                // The default locale's country is inserted at the top, or simply added first if
                // the box is still empty, and is selected after the loop. If the default locale
                // has no country, currentCountry stays empty and no selection is made here.
                if (tempLocale.equals(current) && (comboBox.getItemCount() > 0)) {
                    currentCountry = country;
                    comboBox.insertItemAt(country, 0);
                }
                else
                    comboBox.addItem(country);
            }
            if (! currentCountry.isEmpty())
                comboBox.setSelectedItem(currentCountry);
        }
    }

    /**
     * Adds value unless it is null or already present ignoring case.
     */
    static void addStringToComboBox(JComboBox<String> comboBox, String value)
    {
        if ((value != null) &&
                (itemIndexInComboBox(comboBox, value, false) < 0)) {
           comboBox.addItem(value);
        }
    }

    /**
     * Query if this dialog was canceled.
     * 
     */
    public boolean wasCancelled() {
        return bWasCancelled;
    }

    /**
     * Adds an ActionListener to the WebTrialLicensePane
     * 
     * @see java.awt.event.ActionListener
     */
     public void addActionListener(ActionListener listener) {
        if ( (listener != null) && ! listeners.contains(listener) ) {
            listeners.add(listener);
        }
     }

    /**
     * Removes an ActionListener from the WebTrialLicensePane
     * 
     * @see java.awt.event.ActionListener
     */
     public void removeActionListener(ActionListener listener) {
        if ( (listener != null) && listeners.contains(listener) ) {
            listeners.remove(listener);
        }
     }

     /**
     * Fires an ActionEvent to the WebTrialLicensePane listeners.
     * 
     * @param command
     * @see java.awt.event.ActionListener
     * @see #addActionListener
     * @see #removeActionListener
     * @see java.awt.event.ActionEvent
     */
    protected void fireActionPerformed(String command)
    {
        ActionEvent e = null;
        // The listeners are copied first, so a listener may add or remove listeners while being
        // notified.
        ActionListener[] listenerArray = listeners.toArray( new ActionListener[listeners.size()] );

        // Process the listeners.
        for (ActionListener listener : listenerArray)
        {
            // One event is built only if there is a listener and is shared by all of them; its
            // time is that of the most recent event taken from the AWT queue.
            if (e == null) {
               e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, EventQueue.getMostRecentEventTime(), 0);
            }
            listener.actionPerformed(e);
        }
    }

    /**
     * Format a complete license key message, with registered name prefix and error message from key validation.
     * @param prodLicense -- must not be null!
     * @param webTrialInfo -- must not be null!
     */
    static String formatLicenseKeyText(EnterpriseProductLicense prodLicense, WebTrialLicenseInfo webTrialInfo)
    {
        // Builds the lines " <key>" and " Registered Name: <name>", then either " Expires
        // on:<date>" for a valid license (the date only when a key object exists) or " <error>";
        // the expiry label is the same text that setValidationResult searches for.
        StringBuilder builder = new StringBuilder(TEXT_FORMAT_PREFIX1 + webTrialInfo.getLicenseKey());
        builder.append(TEXT_FORMAT_PREFIX2 + GUIResources.getText("label", "Registered Name:") + TEXT_FORMAT_PREFIX1);
        builder.append(webTrialInfo.getUserName());
        if (prodLicense.isValidLicense())
        {
            builder.append(TEXT_FORMAT_PREFIX2 + expDateStart);
            LicenseKey key = prodLicense.getLicenseKey();
            if (key != null)
                builder.append(key.getExpirationDateAsString());
        }
        else {
            String errorMsg = null;
            // The info's own message is used only for error codes of -1 or below; otherwise a
            // generic invalid client or server message is chosen by keyType, where 0 means client.
            if (webTrialInfo.getErrorCode() <= -1)
            {
                errorMsg = webTrialInfo.getErrorMessage();
            }
            if ((errorMsg == null) || errorMsg.isEmpty()) {
                if (webTrialInfo.keyType == 0)
                    errorMsg = GUIResources.getText("errors", "Invalid Client License");
                else
                    errorMsg = GUIResources.getText("errors", "Invalid Server License");
            }
            if ((errorMsg != null) && !errorMsg.isEmpty())
                builder.append(TEXT_FORMAT_PREFIX2 + errorMsg);
        }
        return builder.toString();
    }

    /**
     * If pressed the Submit button programmatically.
     */
    public void pressSubmitButton() {
        // Both buttons stay disabled while the request runs on the calling thread and are enabled
        // again afterwards, whatever the outcome.
        btnSubmit.setEnabled(false);
        btnCancel.setEnabled(false);
        fireActionPerformed("webtrial_request_sent");
        // The product code is IMS by default and IMR when the info's keyType is 0.
        String prefix = "IMS";
        if ((webTrialInfo != null) &&
                (webTrialInfo.keyType == 0)) {
            prefix = "IMR";
        }
        // Listeners hear request_sent and then exactly one of request_success, request_expired or
        // request_failed. request_expired is chosen for error code -2 or below, which
        // sendKeyGenRequest sets for an expired trial.
        if (sendKeyGenRequest(prefix, AppInfo.VERSION)) {
            fireActionPerformed("webtrial_request_success");
        }
        else if ((webTrialInfo != null) && (webTrialInfo.keyResult.errorCode <= -2)) {
            fireActionPerformed("webtrial_request_expired");
        }
        else {
            fireActionPerformed("webtrial_request_failed");
        }
        btnSubmit.setEnabled(true);
        btnCancel.setEnabled(true);
    }

    /**
     * Perform actions upon user interaction, pression of any button in the GUI.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        // Close marks the pane cancelled and hides it before telling listeners.
        if (source == btnCancel) {
            bWasCancelled = true;
            this.setVisible(false);
            fireActionPerformed("webtrial_request_cancel");
        }
        else if (source == btnSubmit) {
           pressSubmitButton();
        }
        else if (source == btnRegister) {
            // Register is left to listeners; the pane only forwards the command.
            fireActionPerformed("webtrial_register_license");
        }
        else if (source == btnCopyLicense) {
            // Copy License copies the formatted key text if the key validates, otherwise the
            // status area text, followed after a blank line by all hardware IDs with the selected
            // one first. webtrial_copy_license is fired only when something was copied.
            boolean bTextCopied = false;
            Clipboard clipboard = getToolkit().getSystemClipboard();
            if (clipboard != null)
            {
                String copiedText = "";
                if ((webTrialInfo != null) && (webTrialInfo.getLicenseKey() != null)) {
                    EnterpriseProductLicense prodLicense;
                    prodLicense = SerialNumber.validateElraTiaSerialNumber(webTrialInfo.getLicenseKey());
                    if ((prodLicense != null) && prodLicense.isValidLicense())
                        copiedText = formatLicenseKeyText(prodLicense, webTrialInfo);
                }
                if (copiedText.isEmpty() && (statusArea != null))
                    copiedText = statusArea.getText();
                String hardwareIDs = gatherHardwareIdsAsString(this.hardwareIdCmb);
                if (hardwareIDs.isEmpty() == false)
                {
                    if (copiedText.isEmpty() == false)
                        copiedText += "\n\n";
                    copiedText += hardwareIDs;
                }
                if (copiedText != null && !copiedText.isEmpty())
                {
                    copyTextToClipboard(clipboard, copiedText);
                    bTextCopied = true;
                }
            }
            if (bTextCopied) {
                fireActionPerformed("webtrial_copy_license");
            }
        }
        else if ((source == this.btnCopyIDs)) {
            // Copy IDs copies only the ID list and fires no event.
            Clipboard clipboard = getToolkit().getSystemClipboard();
            if (clipboard != null) {
                String hardwareIDs = gatherHardwareIdsAsString(this.hardwareIdCmb);
                if ((hardwareIDs != null) && (hardwareIDs.isEmpty() == false))
                {
                    copyTextToClipboard(clipboard, hardwareIDs);
                }
            }
        }
    }

    /**
     * Reads the local MAC addresses itself, wireless ones last, and copies them as prefixed IDs,
     * one per line, after headText with no separator. currentHWId must not be null. When it
     * upper-cases to a full-length ID with the local prefix and has a ':' from index 4 on, it
     * leads and its duplicate is skipped; otherwise the first local address leads. Returns the
     * number of addresses found, not the number of lines.
     */
    public static int copyHardwareIDsToClipboard(Clipboard clipboard, String currentHWId, String headText)
    {
        if (clipboard != null) {
            List<String> hardwareIds = getLocalMacAddresses(true);
            if ((hardwareIds != null) && (hardwareIds.size() > 0)) {
                String prefix = com.dalteren.CUtils.getHardwareIdPrefix("");
                StringBuilder strCombined = new StringBuilder();
                String firstSelected = "";
                int startIndex = 0;
                if ((headText != null) && !headText.isEmpty())
                    strCombined.append(headText);
                currentHWId = currentHWId.toUpperCase();
                // put the given ID first if it looks like a complete hardware ID.
                if (currentHWId.startsWith(prefix) &&
                        (currentHWId.length() >= PlatformUtil.HARDWAREID_LEN + prefix.length()) &&
                        (currentHWId.indexOf(':', 4) >= 0)) {
                    firstSelected = currentHWId;
                    strCombined.append(currentHWId);
                }
                else {
                    strCombined.append(prefix + hardwareIds.get(0));
                    startIndex = 1;
                }
                for (int index = startIndex; index < hardwareIds.size(); index++)
                {
                    String localId = prefix + hardwareIds.get(index);
                    if (firstSelected.isEmpty() || (localId.equalsIgnoreCase(firstSelected) == false))
                        strCombined.append("\n" + localId);
                }
                copyTextToClipboard(clipboard, strCombined.toString());
                return hardwareIds.size();
            }
        }
        return 0;
    }

    /**
     * 
     * @param clipboard
     * @param hardwareIds
     * @param currentHWId
     * @param headText
     * @return
     */
    public static int copyHardwareIDsToClipboard(Clipboard clipboard, List<String> hardwareIds, String currentHWId, String headText)
    {
        // Same as the other overload, but the caller supplies the raw address list; a null
        // clipboard or an empty list copies nothing and returns 0.
        if ((clipboard != null) && (hardwareIds != null) && (hardwareIds.size() > 0)) {
            String prefix = com.dalteren.CUtils.getHardwareIdPrefix("");
            StringBuilder strCombined = new StringBuilder();
            String firstSelected = "";
            int startIndex = 0;
            if ((headText != null) && !headText.isEmpty())
                strCombined.append(headText);
            currentHWId = currentHWId.toUpperCase();
            // put the given ID first if it looks like a complete hardware ID.
            if (currentHWId.startsWith(prefix) &&
                    (currentHWId.length() >= PlatformUtil.HARDWAREID_LEN + prefix.length()) &&
                    (currentHWId.indexOf(':', 4) >= 0)) {
                firstSelected = currentHWId;
                strCombined.append(currentHWId);
            }
            else {
                // Example: with addresses [A, B] and a currentHWId that is not a full ID, the text
                // is prefix+A, a newline, then prefix+B; a full-form currentHWId equal to prefix+B
                // gives prefix+B first, then prefix+A.
                strCombined.append(prefix + hardwareIds.get(0));
                startIndex = 1;
            }
            for (int index = startIndex; index < hardwareIds.size(); index++)
            {
                String localId = prefix + hardwareIds.get(index);
                if (firstSelected.isEmpty() || (localId.equalsIgnoreCase(firstSelected) == false))
                    strCombined.append("\n" + localId);
            }
            copyTextToClipboard(clipboard, strCombined.toString());
            return hardwareIds.size();
        }
        return 0;
    }

    /**
     * 
     * @param combBox
     * @return
     */
    public static String gatherHardwareIdsAsString(JComboBox<String> combBox)
    {
        // The selected item comes first, then the others in list order, one per line; items A, B,
        // C with B selected give "B\nA\nC". With no selection the first item is treated as
        // selected, and an empty box gives "".
        if (combBox.getItemCount() > 0) {
            if (combBox.getItemCount() == 1)
               return combBox.getItemAt(0);
            int selectedIndex = combBox.getSelectedIndex();
            if (selectedIndex < 0)
                selectedIndex = 0;
            StringBuilder builder = new StringBuilder(combBox.getItemAt(selectedIndex));
            for (int index = 0; index < combBox.getItemCount(); index++) {
                if (index != selectedIndex) {
                   builder.append("\n");
                   builder.append(combBox.getItemAt(index));
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Revalidate the input when the selection of any combo box in the GUI changes.
     */
    @Override
    public void itemStateChanged(ItemEvent event)
    {
        // Only SELECTED events revalidate the form, and none do during construction.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            event.getItem();
            if (bInInitializing)
                return;
            boolean bValidInput = validateTextFields(false);
            if ((btnSubmit != null) && (btnSubmit.isEnabled() != bValidInput))
            {
                btnSubmit.setEnabled(bValidInput);
            }
        }
    }

    /**
     * 
     * @param selText
     */
    public static void copyTextToClipboard(Clipboard clipboard, String selText)
    {
        if ((selText != null) && (selText.length() > 0) && (clipboard != null)) {

            // The selection also serves as its own clipboard owner.
            StringSelection contents = new StringSelection(selText);
            Object lock = new Object();
            long delay = 1000; //ms
            // setContents throws IllegalStateException while the clipboard is unavailable. Up to 3
            // attempts are made, waiting 1, 2 and then 4 seconds after each failure (7 seconds in
            // all) on a private lock, which blocks the calling thread. After the third failure
            // nothing is copied and nothing is reported.
            for (int i=0;i<3;i++) {
                try {
                    clipboard.setContents(contents, contents);
                    break;
                } catch (IllegalStateException cantuse) {
                    synchronized (lock){
                        try {
                            lock.wait(delay);
                        } catch (InterruptedException ignore) {
                        }
                        delay += delay; // double the interval before retrying
                    }
                }
            }
        }
    }

    /**
     * 
     * @param productCode
     * @param appVERSION
     * @return
     */
    private boolean sendKeyGenRequest( String productCode, String appVERSION )
    {
        // Returns true only when the requester succeeds and, with a status area, the key validates
        // and is not an expired trial; the free-version path returns true as soon as the key has
        // been handed to the dialog.
        boolean bReturn = false;
        if (webTrialInfo != null) {
            // Form values are copied into the info; the compact form has no contact fields, so
            // fixed text is sent for them instead.
            if (HIDE_FIRST_5ROWS == false) {
                webTrialInfo.userName = userName.getText();
                webTrialInfo.companyName = companyName.getText();
                webTrialInfo.email = emailField.getText();
                webTrialInfo.phoneNumber = phoneNumber.getText();
                webTrialInfo.country = countryCmb.getSelectedItem().toString();
            }
            else
            {
                webTrialInfo.userName = "InterMapper Trial";
                webTrialInfo.companyName = "Unknown";
                webTrialInfo.email = "trial@company.example";
                webTrialInfo.phoneNumber = "123-456-7890";
            }
            // A free version sends a fixed hardware ID instead of the selected one, so an empty
            // combo box is not read in that case.
            if (webTrialInfo.freeVersion)
                webTrialInfo.hardwareId = "00:00:00:00:00:00";
            else
                webTrialInfo.hardwareId = hardwareIdCmb.getSelectedItem().toString();
            // The country is read from the combo box in both forms, and its locale from the shared
            // map goes with the request; the info's previous result is reset first.
            webTrialInfo.country = countryCmb.getSelectedItem().toString();
            webTrialInfo.resetResult();
            Locale selectedLocale = listedLocaleMap.get(webTrialInfo.country);
            bReturn = WebTrialKeyRequester.requestTrialKey(webTrialInfo, 
                productCode, 
                serverHostName,
                appVERSION,
                selectedLocale,
                isServerLocal(theConn));
            // With a status area the outcome is shown there; without one, only trial expiry is
            // checked and reported.
            if (statusArea != null)
            {
                if (bReturn)
                {
                    statusArea.getMinimumSize();
                    EnterpriseProductLicense prodLicense;
                    // A key that validates is registered into a new SerialNumber to test trial
                    // expiry. An expired trial gets error code -2 and the expiry message, which
                    // pressSubmitButton turns into the expired event.
                    prodLicense = SerialNumber.validateElraTiaSerialNumber(webTrialInfo.getLicenseKey());
                    if (prodLicense != null) {
                        SerialNumber sn = new SerialNumber();
                        sn.registerTo("", webTrialInfo.getLicenseKey());
                        boolean bExpired = sn.isTrialLicenseAndExpired();
                        if (bExpired) {
                            String format = GUIResources.getText("errors", "Trial license for {0} has already expired on {1}.");
                            String expDateStr = sn.getExpirationString();
                            String message = MessageFormat.format(format, webTrialInfo.hardwareId, expDateStr);
                            webTrialInfo.keyResult.errorCode = -2;
                            webTrialInfo.keyResult.errorMessage = message;
                        }
                        String text = formatLicenseKeyText(prodLicense, webTrialInfo);
                        // For a free version with both a connection and a dialog, the key is
                        // passed to sendServerLicense and the method returns true at once, leaving
                        // the status text and the Register button unchanged.
                        if ((this.theConn != null) && (this.webTrialDialog != null) && webTrialInfo.isFreeVersion()) 
                        {
                            this.webTrialDialog.sendServerLicense(theConn, webTrialInfo);
                            return true;
                        }
                        // Register is enabled only for an unexpired key; an expired one shows the
                        // expiry message and explanation in red and makes the method return false.
                        if (this.btnRegister != null)
                            this.btnRegister.setEnabled(!bExpired);
                        if (bExpired) {
                            text = webTrialInfo.keyResult.errorMessage + "\n\n";
                            text += WebTrialLicenseInfo.LICENSE_EXPIRED_TEXT;
                            bReturn = false;
                        }
                        setStatusText(text, bExpired);
                    } else {
                        // The request succeeded but the key did not validate: it is shown with an
                        // invalid-license note, and a zero error code becomes -1 so that the
                        // result reads as a failure.
                        String text = webTrialInfo.getLicenseKey();
                        text += "\n(Invalid license)";
                        if (webTrialInfo.keyResult.errorCode == 0)
                            webTrialInfo.keyResult.errorCode = -1;
                        setStatusText(text, true);
                    }
                } else {
                    // Failed request: any key text received is shown, then the error; a zero error
                    // code is changed to -1 so that callers see a failure.
                    String text = webTrialInfo.getLicenseKey();
                    if ((text != null) && !text.isEmpty()) {
                        text += "\n";
                    }
                    else
                        text = "";
                    text += "Error: " + webTrialInfo.keyResult.errorMessage;
                    if (webTrialInfo.keyResult.errorCode == 0)
                        webTrialInfo.keyResult.errorCode = -1;
                    setStatusText(text, true);
                }
            }
            else {
                // Without a status area only expiry is checked, with SerialNumber's static
                // validation-only flag set around registerTo and cleared afterwards.
                SerialNumber sn = new SerialNumber();
                SerialNumber.setValidationOnly(true);
                sn.registerTo("", webTrialInfo.getLicenseKey());
                boolean bExpired = sn.isTrialLicenseAndExpired();
                if (bExpired) {
                    String expDateStr = sn.getExpirationString();
                    // 1st, override default OK
                    webTrialInfo.keyResult.errorCode = -2;
                    // 2nd, override error message with EXPIRE message.
                    String format = GUIResources.getText("errors", "Trial license for {0} has already expired on {1}.");
                    webTrialInfo.keyResult.errorMessage = MessageFormat.format(format, webTrialInfo.hardwareId, expDateStr);
                    setStatusText(webTrialInfo.keyResult.errorMessage, true);
                    bReturn = false;
                }
                SerialNumber.setValidationOnly(false);
            }
        }
        return bReturn;
    }

    /** 
     * Translate a mac address into platform specific hardware ID
     * @param macAddr
     * @return
     */
    private String makeHardwareIdFromMacAddr(String macAddr)
    {
        // Returns null for null or empty input.
        if ((macAddr != null) && !macAddr.isEmpty()) {
            StringBuilder hardwareId = new StringBuilder();
            hardwareId.append(macAddr);
            com.dalteren.util.StringUtils.replaceSubStrAll(macAddr, 0, "-", ":");

            // Prefix choice: the local platform prefix when there is no connection or no known
            // server OS; otherwise the server OS prefix, except that "X-" on a local server falls
            // back to the local prefix. The prefixed result is upper-cased, so with prefix "X-"
            // the text "0a:1b" becomes "X-0A:1B".
            String prefix;
            if ((theConn == null) || (serverOperatingSystem == null) || serverOperatingSystem.isEmpty()) {
                prefix = com.dalteren.CUtils.getHardwareIdPrefix("");
            }
            else {
                prefix = com.dalteren.CUtils.getHardwareIdPrefix(serverOperatingSystem);
                if (prefix.equalsIgnoreCase("X-") && isServerLocal(this.theConn)) {
                    prefix = com.dalteren.CUtils.getHardwareIdPrefix("");
                }
            }
            hardwareId.insert(0, prefix);
            return hardwareId.toString().toUpperCase();
        }
        return null;
    }

    /**
     * Fill in the String list from mac addresses got from server.
     * @param addresses --- could be null. If null, fill with the retrieved mac addresses.
     * @param updatingByServer This variable is true if updated by server/connected.
     */
    public void setMacAddresses(List<String> addresses, boolean updatingByServer)
    {
        // The current selection is remembered and selected again after IDs are added, so
        // refreshing the list keeps the user's choice.
        String selectedItem = "";
        // remember the selected item
        if (hardwareIdCmb.getItemCount() > 0)
            selectedItem = (String)hardwareIdCmb.getSelectedItem();
        // use server as first try, then use localhost if server is local itself
        if (updatingByServer && ((addresses == null) || (addresses.size() <= 0))) {
            // An empty list from the server is replaced by local addresses only when the server is
            // this machine.
            boolean isServerLocal = isServerLocal(this.theConn);
            if (isServerLocal) {
                addresses = getLocalMacAddresses(AppInfo.isConsole());
            }
        }
        // With no addresses, or with the no-ID test name entered, the no-addresses error is shown
        // (full text in the status area, short text in the one-line label) and nothing is added.
        if ((addresses == null) || (addresses.size() <= 0)
                || ((userName != null) && userName.getText().equalsIgnoreCase(HARDCODED_TEST_NAME2)))
        {
            if (statusArea != null) {
                statusArea.setForeground(Color.RED);
                setStatusText(noAddressesMessage(false), true);
            } else if (oneLineStatusLabel != null) {
                oneLineStatusLabel.setVisible(true);
                oneLineStatusLabel.setText(noAddressesMessage(true));
            }
        }
        else {
            // IDs are only ever added, never removed, and duplicates ignoring case are skipped, so
            // repeated calls merge their lists.
            for (String macAddr : addresses)
            {
                if ((macAddr != null) && !macAddr.isEmpty()) {
                    String hardwareId = makeHardwareIdFromMacAddr(macAddr);
                    if ((hardwareId != null) && !hardwareId.isEmpty())
                        WebTrialLicensePane.addStringToComboBox(hardwareIdCmb, hardwareId);
                }
            }
            if (hardwareIdCmb.getItemCount() > 0) {
                if (!selectedItem.isEmpty())
                    hardwareIdCmb.setSelectedItem(selectedItem);
                else
                    hardwareIdCmb.setSelectedIndex(0);
            }
            if (topTextLabel != null)
                topTextLabel.setText(TEXT_HARDWAREIDS_FOUND + hardwareIdCmb.getItemCount());
            if (this.btnCopyIDs != null) {
                this.btnCopyIDs.setEnabled(hardwareIdCmb.getItemCount() > 0);
            }
            if ((this.btnCopyLicense != null) && (hardwareIdCmb.getItemCount() > 0)) {
                this.btnCopyLicense.setEnabled(true);
            }

            // On success only the no-addresses message is cleared; any other status text stays.
            if (statusArea != null) {
                statusArea.setForeground(Color.BLACK);
                // Clear the no-addresses message if it is being displayed.
                if (WebTrialKeyRequester.isNoAddressesMessage(false, statusArea.getText()))
                    statusArea.setText("");
            } else if (oneLineStatusLabel != null) {
                oneLineStatusLabel.setVisible(false);
                if (WebTrialKeyRequester.isNoAddressesMessage(true, oneLineStatusLabel.getText()))
                    oneLineStatusLabel.setText("");
            }
        }

        if (CDebug.isEnabledFor(WebTrialKeyRequester.class.getName(), 0)) {
            String msg = "Found hardware ID (" + hardwareIdCmb.getItemCount() + "): ";
            for (int index = 0; index < hardwareIdCmb.getItemCount(); index++) {
                msg += "\n" + hardwareIdCmb.getItemAt(index);
            }
            CDebug.debug(WebTrialKeyRequester.class.getName(), msg);
        }
        else {
            String msg = "Found no hardware ID";
            CDebug.debug(WebTrialKeyRequester.class.getName(), msg);
        }
        // The form is revalidated last because the hardware ID list decides whether Send Request
        // is enabled.
        boolean bValidInput = validateTextFields(false);
        if ((btnSubmit != null) && (btnSubmit.isEnabled() != bValidInput))
        {
            btnSubmit.setEnabled(bValidInput);
        }
    }

    /**
     *
     * @param os
     */
    public void setServerOs(String os) {
        // Only IDs added by later setMacAddresses calls use this OS; entries already in the combo
        // box keep their prefix.
        serverOperatingSystem = os;
    }

    /**
     *
     * @param hostName
     */
    public void setServerHostName(String hostName) {
        // resolve the loopback address to the local computer name
        if ((hostName != null) && hostName.equalsIgnoreCase("127.0.0.1")) {
            try {
                String compName = InetAddress.getLocalHost().getHostName();
                if ((compName != null) && !compName.isEmpty())
                    serverHostName = compName;
            }
            catch(Exception ex) {
                serverHostName = hostName;
            }
        }
        else if (hostName != null) {
            serverHostName = hostName;
        }
    }

    /**
     * Orders locales by country name in the default locale using String.compareTo, so the order is
     * by character code and case-sensitive, and locales without a country sort first as empty
     * strings.
     */
    private static class LocaleComparator implements Comparator<Locale> {

        @Override
        public int compare(Locale locale1, Locale locale2) {
            Locale current = Locale.getDefault();
            String country1 = locale1.getDisplayCountry(current);
            String country2 = locale2.getDisplayCountry(current);
            return country1.compareTo(country2);
        }
    }

    /**
     * Find all hardware IDs (MAC Addresses) of the non-loopback, non-virtual, non point-to-point interfaces.
     * Wireless IDs are placed after the others if bExcludeWirelessIds is true.
     * 
     * @param listRet - if not null, all valid hardware IDs are added to this list.
     * @return If listRet is null, the first valid Id. Otherwise the first entry of listRet, or "" if empty.
     */
    private static String _internGetMacAddrs(List<String> listRet, boolean bExcludeWirelessIds) {
        try {
            // Only interfaces that are not loopback, virtual or point-to-point and that report a
            // hardware address are used.
            StringBuilder strBuilder = new StringBuilder();
            List<String> imraWirelesslist = null;
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface network = en.nextElement();
                if ((network != null) && (network.isLoopback() == false) &&
                        (network.isVirtual() == false) && (network.isPointToPoint() == false))
                {
                    byte[] mac_bytes = network.getHardwareAddress();
                    if (mac_bytes != null && mac_bytes.length > 0) {
                        strBuilder.setLength(0);
                        for (int i = 0; i < mac_bytes.length; i++) {
                            // Each byte becomes two upper-case hex digits, joined by ':', so 6
                            // bytes give 17 characters.
                            strBuilder.append(String.format("%02X%s", mac_bytes[i], (i < mac_bytes.length - 1) ? ":" : ""));
                        }
                        // Addresses shorter than 12 characters or longer than
                        // PlatformUtil.HARDWAREID_LEN are skipped, as are those starting with five
                        // zero bytes and those already collected.
                        if ((strBuilder.length() < 12) || (strBuilder.length() > PlatformUtil.HARDWAREID_LEN))
                            continue;
                        String macStr = strBuilder.toString();
                        if (macStr.startsWith("00:00:00:00:00:"))
                            continue;
                        else if (StringUtils.findStringInList(listRet, macStr, true) >= 0)
                            continue;
                        // When requested, wireless addresses are held back and appended after all
                        // the others. Without a list, the first non-wireless address is returned
                        // at once, or the first wireless one if there is no other.
                        if (bExcludeWirelessIds && PlatformUtil.isWirelessHardwareId(macStr)) {
                            if (imraWirelesslist == null)
                                imraWirelesslist = new ArrayList<String>();
                            if (StringUtils.findStringInList(imraWirelesslist, macStr, true) < 0)
                                imraWirelesslist.add(macStr);
                            continue;
                        }
                        if (listRet != null)
                            listRet.add(macStr);
                        else
                            return macStr;
                    }
                }
            }
            if ((imraWirelesslist != null) && (imraWirelesslist.size() > 0)) {
                if (listRet == null)
                    return imraWirelesslist.get(0);
                listRet.addAll(imraWirelesslist);
            }
        } catch (SocketException ex2) {
            // Errors are logged, and whatever was collected before them is still returned.
            CDebug.error(null, "SocketException in WebTrialLicensePane.getLocalMacAddresses", ex2);
        } catch (Exception ex) {
            CDebug.error(null, "Exception in WebTrialLicensePane.getLocalMacAddresses", ex);
        }
        // The result is the first collected entry, or an empty string when nothing was found.
        return ((listRet != null) && (listRet.size() > 0)) ? listRet.get(0) : "";
    }

    /**
     * Collect the local mac addresses. It handles exception itself.
     * 
     * @param bExcludePseudoIds --- if true, wireless IDs are placed at the end of the list.
     * @return A String list for all network card's hardware Ids, or an empty list.
     */
    public static List<String> getLocalMacAddresses(boolean bExcludePseudoIds)
    {
        List<String> listRet = new ArrayList<String>();
        _internGetMacAddrs(listRet, bExcludePseudoIds);
        return listRet;
    }

    /**
     * Returns the address that getLocalMacAddresses would list first, or an empty string.
     */
    public static String getFirstLocalMacAddress(boolean bExcludePseudoIds)
    {
        return _internGetMacAddrs(null, bExcludePseudoIds);
    }

    /**
     * This method also validates the retrieved registered ID.
     * @param failedReason (OUT) reason why Retrieving failed.
     * @return If find a valid existing hardware Id, return it, if any error encountered return null and set failedReason.
     */
    public static String getRegisteredHardwareID(StringBuilder failedReason)
    {
        // The reason buffer is cleared first, so it holds only what this call reports.
        if (failedReason != null)
            failedReason.setLength(0);
        // A non-empty stored ID is returned as it is; otherwise the result is null, and
        // failedReason holds whatever SerialNumber.getStoredHardwareId wrote.
        String storedHardwareId = SerialNumber.getStoredHardwareId(failedReason);
        // a stored hardware ID was found.
        if ((storedHardwareId != null) && storedHardwareId.isEmpty() == false)
            return storedHardwareId;
        List<String> macAddrs = getLocalMacAddresses(true);
        if (macAddrs != null && macAddrs.size() > 0 && (storedHardwareId != null) && !storedHardwareId.isEmpty())
        {
            String idPrefix = com.dalteren.CUtils.getHardwareIdPrefix("");
            for (int index = 0; index < macAddrs.size(); index++)
            {
                String hostHardwareId = idPrefix + macAddrs.get(index);
                if (hostHardwareId.equalsIgnoreCase(storedHardwareId))
                    return hostHardwareId;
            }
            if (failedReason != null) {
                failedReason.setLength(0);
                failedReason.append("device might be off"); 
            }
        }
        return null;
    }

    /**
     * Main method to test the class
     * @param args
     */
    static public void main(String[] args)
    {
        // Runs text measurement, the email and phone checks and the pane itself, with no license
        // info and not launched directly; results are kept in local variables and not printed.
        Font font = new Font("Arial", Font.PLAIN, 12);
        int textHeight = GraphicsUtilities.getTextHeight("This is just a test1\n"
            + "   This is just a test2\n"
            + "\r\r\n   "
            + "    \n"
            + "This is just\r"
            + " a test3\n"
            + "\rAbcdc"
            , font);
        String textString = "WWW1 WWWW4 WWWW6 WWWW7 WWWW8 WWWWWW9 WWWW10 WWWWWWWW11 WWWWW12 WWWW13 iii1 iiii2 iiii3 iiiii5 iiii6 iiii7 iiiiiiii7 iiiiiiiii8 iiiii9 iiiiii10 iiii1111 iiii111ii 111 2222 iiii";
        boolean wordBreak = true;
        int availableWidth = 400;
        int textHeight2 = GraphicsUtilities.getTextHeight(textString, font, availableWidth, wordBreak);
        Vector<String> vect = new Vector<>();
        vect.add("abcd");
        vect.add("xyzz");
        vect.add("xyab");
        vect.add("cdef");
        CDebug.setDebugHintMessage(WebTrialLicensePane.class, null,
            "This is just a test1\n"
            + "   This is just a test2\n"
            + "\r\r\n   "
            + "    \n"
            + "This is just\r"
            + " a test3\n"
            + "\rAbcdc");
        String s = vect.elementAt(4);

        List<String> strList = null;
        PlatformUtil.runIPConfig();
        strList = new ArrayList<String>();
        strList.add("X-B8:CA:3A:83:DF:0D");
        strList.add("X-B8:CA:3A:83:DF:0D");
        strList.add("W-00:50:56:C0:00:08");
        String testStr = "Ethernet adapter Local Area Connection:\n" +
                "Description . . . . . . . . . . . : Intel(R) Ethernet Connection I217-LM\n" + 
                "Physical Address. . . . . . . . . : B8-CA-3A-83-DF-0D\n" + 
                "Ethernet adapter VMware Network Adapter VMnet1:\n" + 
                "Description . . . . . . . . . . . : VMware Virtual Ethernet Adapter for VMnet1\n" + 
                "Physical Address. . . . . . . . . : 00-50-56-C0-00-01\n" +
                "Wireless adapter VMware Network Adapter VMnet8:\n" +
                "Description . . . . . . . . . . . : VMware Virtual Ethernet Adapter for VMnet8\n" +
                "Physical Address. . . . . . . . . : 00-50-56-C0-00-08\n" +
                "Tunnel adapter Local Area Connection* 9:\n" +
                "Description . . . . . . . . . . . : Microsoft 6to4 Adapter\n" +
                "Physical Address. . . . . . . . . : 00-00-00-00-00-00-00-E0\n";

        PlatformUtil.removeWirelessHardwareIDs(strList);

        final boolean bCheckEmail1 = simpleVerifyEmail("john.smith@company.example", null);
        final boolean bCheckEmail2 = simpleVerifyEmail("h@company.example", null);
        final boolean bCheckEmail3 = simpleVerifyEmail("john.smith@company.example", null);
        final boolean bCheckEmail4 = simpleVerifyEmail("h@com/pany.example", null);
        final boolean bCheckEmail5 = simpleVerifyEmail("\u00fa@com/pany.example", null);

        // The passing phone samples cover dashes, a '#' extension, 'x' and 'ext' extensions, a
        // comma-separated list, and '/' with an X extension.
        final boolean bVerifyPhone1 = simpleVerifyPhone("1-800-222-4567", null, null);
        final boolean bVerifyPhone2 = simpleVerifyPhone("011-86-0123-4567-890 #123", null, null);
        final boolean bVerifyPhone3 = simpleVerifyPhone("+49 (911) 12345 x 123", null, null);
        final boolean bVerifyPhone4 = simpleVerifyPhone("+49 (911) 12345 ext 123222", null, null);
        final boolean bVerifyPhone5 = simpleVerifyPhone("0155, 0157, 0163, 0177, 0178", null, null);
        final boolean bVerifyPhone6 = simpleVerifyPhone("089/12345678,X1234", null, null);
        final boolean bVerifyPhone7 = simpleVerifyPhone("089/12345678,(1234)", null, null);

        // Each failing sample breaks one rule: no digit after 'x' (rejected by its last
        // character), an unclosed '(', an empty "()", a repeated ',' and a trailing '#'.
        final boolean bVerifyPhoneFail1 = simpleVerifyPhone("+49 (911) 12345 x", null, null);
        final boolean bVerifyPhoneFail2 = simpleVerifyPhone("+49 (911 12345 x123", null, null);
        final boolean bVerifyPhoneFail3 = simpleVerifyPhone("089/12345678,()1234", null, null);
        final boolean bVerifyPhoneFail4 = simpleVerifyPhone("089/12345678,,1234", null, null);
        final boolean bVerifyPhoneFail5 = simpleVerifyPhone("011-86-0123-4567-890 #", null, null);

        JFrame frame = new JFrame("Web Trial License");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With null info and no direct launch, the frame shows the compact grid with Send Request
        // and Close, sized to the preferred size plus 100 by 50 pixels.
        WebTrialLicensePane pane = new WebTrialLicensePane(null, false);
        frame.setContentPane(pane);
        Dimension size = pane.getPreferredSize();
        frame.pack();
        frame.setSize(size.width + 100, size.height + 50);
        frame.setVisible(true);
    }
}
