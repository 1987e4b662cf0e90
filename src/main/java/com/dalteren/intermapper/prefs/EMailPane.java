/*
 * Builds the server e-mail preferences panel: two SMTP servers (host, port, user, password), the
 * From and Errors-To addresses, and an optional crash-report address, which it loads from and
 * saves to the server through an IMConnection. refresh requests the "pref.email.smtp.*" and
 * "debug.email.*" properties. handleKaliResponse splits each stored
 * "[user[:password]@]host[:port]" string into the fields, and DebugListener fills in the
 * crash-report checkbox and address. getChanges rebuilds those strings from the fields, compares
 * them with the loaded values and returns only changed keys as <preflist> XML. The pane stays
 * disabled until the e-mail response arrives, and setEnabled then passes the state to every
 * registered control.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.MatchingDocument;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * User preferences for e-mail addresses.
 *
 */
public class EMailPane extends ServerSettingsPane
  implements KaliEventListener, ItemListener
{
    
    /**
     * Wildcard key used both to request the SMTP preferences in refresh and as the map key under
     * which getChanges returns the SMTP XML.
     */
    private static final String EMAIL_PREFS = "pref.email.smtp.*";
    /**
     * Base key of the crash-report address; the enabled flag is stored under this key plus
     * ".enabled".
     */
    private static final String DEBUG_EMAIL = "debug.email";
    /**
     * Fixed width, in pixels, given to the left-column label cells so that all three column panels
     * line up.
     */
    private static final int LEFT_LABEL_WIDTH = 100;
    /**
     * Passed to setRightMarginPercent on each of the three ColumnLayouts.
     */
    private static final int RITHT_MARGIN_PERCENT = 3;

    /**
     * Passive fields are used for the server parts; their documents are replaced near the end of
     * the constructor to restrict what can be typed.
     */
    protected final JTextField primaryHostField = new PassiveTextField(12);
    protected final JTextField primaryUserField = new PassiveTextField(16);
    protected final JPasswordField primaryPassField = new PassivePasswordField(16);
    /**
     * Port fields are four columns wide and later capped at their preferred size, so the line box
     * cannot stretch them.
     */
    protected final JTextField primaryPortField = new PassiveTextField(4);

    /**
     * Backup server fields mirror the primary ones, and createXML applies the same encoding to
     * them.
     */
    protected final JTextField backupHostField = new PassiveTextField(12);
    protected final JTextField backupUserField = new PassiveTextField(16);
    protected final JPasswordField backupPassField = new PassivePasswordField(16);
    protected final JTextField backupPortField = new PassiveTextField(4);

    /**
     * Sender and Errors-To values are written back as plain trimmed strings, with no splitting.
     */
    protected final JTextField senderField = new GenericTextField(16);
    protected final JTextField errorsField = new GenericTextField(16);
    /**
     * Toggling this checkbox enables or disables the crash-report address through
     * itemStateChanged.
     */
    protected final JCheckBox sendBugs = new JCheckBox(GUIResources.getText("button", "Automatically e-mail InterMapper crash reports"), false);

    /**
     * Kept as a field because checkEnabled and itemStateChanged switch it separately from the
     * other controls.
     */
    protected final JLabel bugsLabel = new JLabel(GUIResources.getText("label", "Send crash reports to:"));
    protected final JTextField bugsField = new GenericTextField(16);

    /**
     * Every label and control whose enabled state follows the pane; bugsLabel and bugsField are
     * left out because their state also depends on the checkbox.
     */
    private final List<Component> components = new LinkedList<>();

    /**
     * Preference values.
     */
    protected Map<String,Object> prefs;

    /**
     * Enabled debug-email preference.
     */
    protected boolean sendDebugEmail;
    /**
     * Address for debug-email preference.
     */
    protected String debugEmail;

    /**
     * Starts true so that the first refresh requests the debug preferences; DebugListener then
     * sets it from the response code.
     */
    protected boolean supportsDebugEmail = true;


    /**
     * Constructor.
     */
    public EMailPane(IMConnection connection)
    {
        // The connection is kept by the superclass and used only in refresh; the constructor
        // itself sends nothing.
        super(connection);
        // Stacks the intro text, the server column panel, the sender panel, the checkbox row and
        // the crash-report panel from top to bottom.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

      add(new LabelPane(GUIResources.getText("label", "InterMapper sends e-mail notifications to these SMTP servers using the sender information specified.")));
      add(Box.createVerticalStrut(10));

        // Four-pixel gap placed between each "Port:" label and its field.
        Dimension spacer = new Dimension(4, 0);

        // Collects the labels whose widths are equalized after layout is built; the Host labels
        // are not added here because they share a cell with the SMTP headings.
        List<JLabel> labels = new LinkedList<>();

        // Two-column panel: the children are added in pairs, with the left item first and the
        // right item second.
        JComponent columnPane = new CGenericPanel( null );
        columnPane.setBackground( null );
        columnPane.setOpaque(false);
        columnPane.setBackground( GuiUtils.getNormalBackground() ); 
        // The two 4 arguments are passed as ColumnLayout spacing; the alignment and left-column
        // weight of 0.25 are set the same way on all three column panels.
        ColumnLayout columnLayout = new ColumnLayout( columnPane, 4, 4 );
        columnPane.setLayout( columnLayout );
        columnLayout.setAlignmentX( columnPane, .25f );

        columnLayout.setMaximumLeftColumnWeight( columnPane, .25f );
        columnLayout.setRightMarginPercent( RITHT_MARGIN_PERCENT );

        // The left cell of the first row holds the "Primary SMTP" heading, a space, glue and the
        // "Host:" label, so the heading and the host label share one cell.
        JComponent pane = new Box(BoxLayout.LINE_AXIS);
        pane.setBackground(Color.RED);
      JLabel primarySMTPLabel = new JLabel(GUIResources.getText("label", "Primary SMTP"));
      primarySMTPLabel.setHorizontalAlignment(JLabel.TRAILING);
      pane.add(primarySMTPLabel);
      // The space label is also measured: half its width becomes spaceWidth, the extra padding
      // used when the heading and Host label decide the column width.
      JLabel label = new JLabel(" ");
      int spaceWidth = label.getPreferredSize().width / 2;
      pane.add( label );      
      components.add(primarySMTPLabel);
        pane.add(Box.createHorizontalGlue());

      JLabel primaryHostLabel = new JLabel(GUIResources.getText("label", "Host:"));
      primaryHostLabel.setHorizontalAlignment(JLabel.TRAILING);
        primaryHostLabel.setLabelFor(primaryHostField);
        pane.add(primaryHostLabel);
      components.add(primaryHostLabel);
        // Keeps the natural height but forces the width to LEFT_LABEL_WIDTH, so the heading row
        // lines up with the single-label rows below it.
        Dimension preferredSize = pane.getPreferredSize();
        pane.setPreferredSize(new Dimension(LEFT_LABEL_WIDTH, (int)preferredSize.getHeight()));
        pane.setMinimumSize(new Dimension(LEFT_LABEL_WIDTH, (int)preferredSize.getHeight()));

        columnPane.add( pane );
        
        // The right cell of the first row holds the host field, a 12-pixel gap, the "Port:" label
        // and the port field.
        pane = new Box(BoxLayout.LINE_AXIS);
        pane.setBackground(null);
        pane.add(primaryHostField);
      components.add(primaryHostField);
        pane.add(Box.createRigidArea(new Dimension(12, 0)));
      label = new JLabel(GUIResources.getText("label", "Port:"));
      label.setHorizontalAlignment(JLabel.TRAILING);
        label.setLabelFor(primaryPortField);
        pane.add(label);
      components.add(label);
      components.add(primaryPortField);
        pane.add(Box.createRigidArea(spacer));
        pane.add(primaryPortField);

        columnPane.add( pane );

      // User and Password rows each add one label and one field, which completes one left/right
      // pair of the column layout.
      label = new JLabel(GUIResources.getText("label", "User:"));
      label.setHorizontalAlignment(JLabel.TRAILING);
        label.setLabelFor(primaryUserField);
        labels.add(label);
      components.add(label);
        columnPane.add( label );

      components.add(primaryUserField);
        columnPane.add(primaryUserField);

      label = new JLabel(GUIResources.getText("label", "Password:"));
      label.setHorizontalAlignment(JLabel.TRAILING);
        label.setLabelFor(primaryPassField);
        labels.add(label);
        components.add(label);

      columnPane.add( label );
      components.add(primaryPassField);
        columnPane.add( primaryPassField );

        // Two struts are added together so that the blank row between the servers fills both
        // columns and keeps the later children paired correctly.
        columnPane.add( Box.createVerticalStrut( 4 ) );
        columnPane.add( Box.createVerticalStrut( 4 ) );

        // The backup heading row is built the same way as the primary one, with its own
        // fixed-width left cell.
        pane = new Box(BoxLayout.LINE_AXIS);
        pane.setBackground(null);

      JLabel backupSMTPLabel = new JLabel(GUIResources.getText("label", "Back-up SMTP"));
        backupSMTPLabel.setHorizontalAlignment(JLabel.TRAILING);
        pane.add(backupSMTPLabel);
      label = new JLabel(" ");
      pane.add( label );
      components.add(backupSMTPLabel);
      pane.add( Box.createHorizontalGlue() );

      JLabel backupHostLabel = new JLabel(GUIResources.getText("label", "Host:"));
      backupHostLabel.setHorizontalAlignment(JLabel.TRAILING);
        backupHostLabel.setLabelFor(backupHostField);
        pane.add(backupHostLabel);
      components.add(backupHostLabel);
        Dimension backupPreferredSize = pane.getPreferredSize();
        Dimension backupSize = new Dimension(LEFT_LABEL_WIDTH, (int)backupPreferredSize.getHeight());
        pane.setPreferredSize(backupSize);
        pane.setMinimumSize(backupSize);

        columnPane.add( pane );

        // Right cell for the backup host and port, laid out exactly like the primary row.
        pane = new Box(BoxLayout.LINE_AXIS);
        pane.setBackground(null);
        pane.add(backupHostField);
      components.add(backupHostField);
      pane.add(Box.createRigidArea(new Dimension(12, 0)));
      label = new JLabel(GUIResources.getText("label", "Port:"));
      label.setHorizontalAlignment(JLabel.TRAILING);
        label.setLabelFor(backupPortField);
        pane.add(label);
      components.add(label);
        components.add(backupPortField);
        pane.add(Box.createRigidArea(spacer));
        pane.add(backupPortField);

        columnPane.add( pane );

      label = new JLabel(GUIResources.getText("label", "User:"));
      label.setHorizontalAlignment(JLabel.TRAILING);
        label.setLabelFor(backupUserField);
        labels.add(label);
      components.add(label);
        columnPane.add( label );

        components.add(backupUserField);
        columnPane.add(backupUserField);

      label = new JLabel(GUIResources.getText("label", "Password:"));
      label.setHorizontalAlignment(JLabel.TRAILING);
        label.setLabelFor(backupPassField);
        labels.add(label);
        components.add(label);

      columnPane.add( label );
      components.add(backupPassField);

      columnPane.add(backupPassField);

        // The sender and crash-report sections use their own column panels, configured with the
        // same alignment, weight and margin settings.
        add( columnPane );
      add(Box.createVerticalStrut(12));

      add(new LabelPane(GUIResources.getText("label", "The From: line and Errors-To: line of the message will be set to the values below.")));
      add(Box.createVerticalStrut(10));

      columnPane = new CGenericPanel(null);
      columnPane.setBackground(null);
      columnPane.setOpaque(false);
      ColumnLayout senderColumnLayout = new ColumnLayout(columnPane, 4, 4);
      columnPane.setLayout(senderColumnLayout);
      senderColumnLayout.setAlignmentX(columnPane, .25f);
      senderColumnLayout.setMaximumLeftColumnWeight(columnPane, .25f);
      senderColumnLayout.setRightMarginPercent(RITHT_MARGIN_PERCENT);

      label = new JLabel(GUIResources.getText("label", "From address:"));
      label.setLabelFor(senderField);
      label.setHorizontalAlignment(JLabel.TRAILING);
      // From and Errors-To labels both get this LEFT_LABEL_WIDTH size; the loop further down can
      // then change their preferred width.
      Dimension labelPrefSize = label.getPreferredSize();
      Dimension labelSize = new Dimension(LEFT_LABEL_WIDTH, (int)labelPrefSize.getHeight());
      label.setPreferredSize(labelSize);
      label.setMinimumSize(labelSize);

      labels.add(label);
      components.add(label);
      components.add(senderField);
      columnPane.add( label );
      columnPane.add( senderField );

      label = new JLabel(GUIResources.getText("label", "Errors to:"));
      label.setLabelFor(errorsField);
      label.setHorizontalAlignment(JLabel.TRAILING);
      label.setPreferredSize(labelSize);
      label.setMinimumSize(labelSize);

      labels.add(label);
      components.add(label);
      components.add(errorsField);
      columnPane.add( label );
      columnPane.add( errorsField );

      add( columnPane );

      add( Box.createVerticalStrut(12) );

      // The checkbox row is a line box with trailing glue, so the checkbox sits at the left edge.
      pane = new Box(BoxLayout.LINE_AXIS);
      pane.setBackground(null);
      pane.add(sendBugs);
      components.add(sendBugs);
      pane.add(Box.createHorizontalGlue());
      Dimension checkPrefSize = pane.getPreferredSize();
      Dimension checkSize = new Dimension(LEFT_LABEL_WIDTH, (int)checkPrefSize.getHeight());
      pane.setPreferredSize(checkSize);

      add( pane );

      add( Box.createVerticalStrut(8) );

      // Crash-report panel; checkEnabled and DebugListener hide this whole panel through
      // bugsField.getParent() when the server does not support debug e-mail.
      columnPane = new CGenericPanel(null);
      columnPane.setBackground(null);
      columnPane.setOpaque(false);
      ColumnLayout bugsColumnLayout = new ColumnLayout(columnPane, 4, 4);
      columnPane.setLayout( bugsColumnLayout );
      bugsColumnLayout.setAlignmentX( columnPane, .25f );
      bugsColumnLayout.setMaximumLeftColumnWeight( columnPane, .25f );
      bugsColumnLayout.setRightMarginPercent( RITHT_MARGIN_PERCENT );

      // bugsLabel gets the fixed label width, but it is not in the labels list, so the width loop
      // below leaves it unchanged.
      bugsLabel.setLabelFor(bugsField);
      bugsLabel.setHorizontalAlignment(JLabel.TRAILING);
      Dimension bugsLabelPrefSize = bugsLabel.getPreferredSize();
      Dimension bugsLabelSize = new Dimension(LEFT_LABEL_WIDTH, (int)bugsLabelPrefSize.getHeight());
      bugsLabel.setPreferredSize(bugsLabelSize);
      bugsLabel.setMinimumSize(bugsLabelSize);

      columnPane.add( bugsLabel );
      columnPane.add( bugsField );

      add( columnPane );


        // Hosts exclude '@' and users exclude ':', because the stored string is split at the last
        // '@' and then at the first ':' of the user part.
        primaryHostField.setDocument(new MatchingDocument("[^@]*+"));
        primaryUserField.setDocument(new MatchingDocument("[^:]*+"));

        backupHostField.setDocument(new MatchingDocument("[^@]*+"));
        backupUserField.setDocument(new MatchingDocument("[^:]*+"));

        // Ports are limited to the bounds 1 to 65535, the TCP port range.
        primaryPortField.setDocument(new IntegerDocument(1, 65535));
        backupPortField.setDocument(new IntegerDocument(1, 65535));
        // Capping the maximum size at the preferred size keeps the port fields narrow inside their
        // line boxes.
        Dimension size = primaryPortField.getPreferredSize();
        primaryPortField.setMaximumSize(size);
        size = backupPortField.getPreferredSize();
        backupPortField.setMaximumSize(size);

        // Records each label's preferred Dimension and finds the widest one; the same Dimension
        // objects are edited and reapplied in the second loop.
        HashMap<JLabel, Dimension> sizes = new HashMap<>(labels.size());
        int width = 0;
        for (JLabel comp : labels) {
            size = comp.getPreferredSize();
            if (size.width > width) {
                width = size.width;
            }
            sizes.put(comp, size);
        }
      // The heading and Host label share a cell, so half of each width is added up. Example:
      // widest label 80, "Primary SMTP" 90→45, "Host:" 40→20; 65 is not over 80, so width stays
      // 80.
      size = primarySMTPLabel.getPreferredSize();
      size.width /= 2;
      Dimension hostSize = primaryHostLabel.getPreferredSize();
      hostSize.width /= 2;
      // Only when the two halves exceed the widest label does width grow, to their sum plus
      // spaceWidth.
      if (size.width + hostSize.width > width) {
          width = Math.max( width, size.width + hostSize.width + spaceWidth );
      }
      size = backupSMTPLabel.getPreferredSize();
      size.width /= 2;
      hostSize = backupHostLabel.getPreferredSize();
      hostSize.width /= 2;
      if (size.width + hostSize.width > width) {
        width = Math.max( width, size.width + hostSize.width + spaceWidth );
      }
      // The final width is halved before use; in the example, 80 becomes 40 for every label in the
      // list.
      width /= 2;
        // Applies the common width to each collected label while keeping that label's own
        // preferred height.
        for (JLabel comp : labels) {
            size = sizes.get(comp);
            if (size != null) {
                size.width = width;
                comp.setPreferredSize(size);
            }
        }

        // Registered after construction so that later checkbox changes update the crash-report
        // address controls.
        sendBugs.addItemListener(this);

        // Starts disabled; because a new component is enabled, this changes state and checkEnabled
        // disables every registered control until handleKaliResponse enables them again.
        setEnabled(false);

        String tooltip = GUIResources.getText("tooltip", "Enter SMTP host");
        primaryHostField.setToolTipText(tooltip);
        backupHostField.setToolTipText(tooltip);
        tooltip = GUIResources.getText("tooltip", "Enter SMTP port");
        primaryPortField.setToolTipText(tooltip);
        backupPortField.setToolTipText(tooltip);
        tooltip = GUIResources.getText("tooltip", "Enter SMTP user");
        primaryUserField.setToolTipText(tooltip);
        backupUserField.setToolTipText(tooltip);
        tooltip = GUIResources.getText("tooltip", "Enter SMTP password");
        primaryPassField.setToolTipText(tooltip);
        backupPassField.setToolTipText(tooltip);
        senderField.setToolTipText(GUIResources.getText("tooltip", "Enter From address"));
        errorsField.setToolTipText(GUIResources.getText("tooltip", "Enter error report recepient address"));
        sendBugs.setToolTipText(GUIResources.getText("tooltip", "Check to send crash reports automatically"));
        bugsField.setToolTipText(GUIResources.getText("tooltip", "Enter crash report recepient address"));

        // Runs after all children are added, so it sees the complete tree.
        GuiUtils.registerToggleControl(bugsField);
        GuiUtils.changeNonEditableComponents(this);

        // Attaches the three fields that validateData reads, so edits to them can trigger
        // validation.
        AbstractPreferencePane.InputValidator validator = new AbstractPreferencePane.InputValidator(this);
        validator.attachField(senderField);
        validator.attachField(primaryHostField);
        validator.attachField(backupHostField);

    }


    /**
     * Returns null when the data is acceptable, otherwise a message for the user.
     */
    @Override
    public String validateData()
    {
        String msg = null;
        // Before the first response the fields hold no loaded values, so nothing is checked.
        if (initialized) {
            // Either server counts; a host made only of spaces counts as empty because of the
            // trim.
            boolean serverSpecified = primaryHostField.getText().trim().length() > 0 || backupHostField.getText().trim().length() > 0;
            String value = senderField.getText().trim();
            if (serverSpecified && value.length() == 0) {
                msg = GUIResources.getText("errors", "Sender's address cannot be empty if a server is specified.");
            }
        }
        return msg;
    }

    /**
     * @see com.dalteren.intermapper.prefs.AbstractPreferencePane#getName()
     */
    @Override
    public String getName() { return "E-Mail"; }

    /**
     * @see com.dalteren.intermapper.prefs.AbstractPreferencePane#getChanges(boolean)
     */
    @Override
    public Map<String, Object> getChanges(boolean apply)
    {
        // Both builders return null when nothing differs from the loaded values, so unchanged
        // panes produce no change map.
        String xml = createXML();
        String debugXML = createDebugEmailXML();
        Map<String,Object> changes;
        // A null result tells the caller there are no changes; otherwise the map has one or two
        // entries, one per builder that produced XML.
        if ((xml == null || xml.trim().length() == 0) && (debugXML == null || debugXML.trim().length() == 0)) {
            changes = null;
        } else {
            // Capacity 2 with load factor 1 holds both entries without resizing.
            changes = new HashMap<>(2, 1F);
            if (xml != null) {
                changes.put(EMAIL_PREFS, xml);
            }
            if (debugXML != null) {
                changes.put("debug.email.*", debugXML);
            }
        }
        return changes;
    }

    /**
     * @see com.dalteren.intermapper.prefs.ServerSettingsPane#refresh()
     */
    @Override
    public void refresh()
    {
        // Requests are sent only until the first e-mail response sets initialized, so later
        // refresh calls reuse the values already loaded.
        if (!initialized) {
            // The wait cursor is cleared in handleKaliResponse when the e-mail response arrives.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The debug properties go to a separate listener, so their response does not pass
            // through this pane's handleKaliResponse.
            if (supportsDebugEmail) {
                connection.getProperty("debug.email.*", new DebugListener(), false);
            }
            // This pane is the listener for the SMTP preferences; its response fills the fields
            // and enables the pane.
            connection.getProperty(EMAIL_PREFS, this, false);
        }
    }

    /**
     * Enable/disable debug e-mail components.
     * 
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent evt)
    {
        // The crash-report address is editable only while the checkbox is ticked.
        boolean enabled = sendBugs.isSelected();
        bugsLabel.setEnabled(enabled);
        bugsField.setEnabled(enabled);
    }

    /**
     * Fill in fields from internal e-mail prefs.
     * If the response is not OK, an error is reported and preferences
     * are disabled.
     */
    public void handleKaliResponse(KaliResponse evt)
    {
        // Clears the wait cursor set in refresh.
        setCursor(null);

        int responseCode = evt.getResponseCode();
        // Any code other than OK leaves okResponse false, so the pane ends up disabled after the
        // switch.
        boolean okResponse = responseCode == KaliResponse.OK;
        switch (responseCode) {
        case KaliResponse.OK:
            break;

        // UNDEFINED is shown to the user as a feature the server does not implement, using a later
        // message dialog.
        case KaliResponse.UNDEFINED:
            okResponse = false; // Disable prefs.
            OptionDialogFactory.showMessageDialogLater(
                SwingUtilities.windowForComponent(EMailPane.this),
                GUIResources.getText("errors", "Unable to get E-Mail Notification settings for this InterMapper server."),
                GUIResources.getText("errors", "Server Preferences are not implemented in this version of the InterMapper server."),
                GUIResources.getText("errors", "Unimplemented Feature"),
                0);
            break;

        // For these codes the response value is cast to String and shown as the detail text of the
        // dialog.
        case KaliResponse.UNAUTHORIZED:
        case KaliResponse.BAD_PARAMETER:
            okResponse = false; // Disable prefs.
            OptionDialogFactory.showMessageDialogLater(
                SwingUtilities.windowForComponent(EMailPane.this),
                GUIResources.getText("errors", "Unable to get E-Mail Notification settings."),
                (String)evt.getValue(),
                GUIResources.getText("errors", "Invalid Preferences"),
                0);
            break;

        // Unknown codes go to KaliDebug.handleError and show no dialog; okResponse is already
        // false here.
        default:
            KaliDebug.handleError(evt);
        }

        if (okResponse) {
            Object value = evt.getValue();
            // A non-map value leaves prefs unchanged and the fields empty, but the pane is still
            // enabled.
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String,Object> tmpMap = (Map<String,Object>)value;
                // Kept as the baseline that createXML compares the edited fields against.
                prefs = tmpMap;
                if (prefs != null && !prefs.isEmpty()) {
                    // Server value format: [user[:password]@]host[:port]
                    value = prefs.get("pref.email.smtp.server1");
                    // A missing server key is treated as an empty string, which yields empty host,
                    // user, password and port.
                    String strValue = value == null ? "" : value.toString().trim();
                    String host, user, pass;
                    String port = "";
                    // Splits at the last '@', so anything before it is the credentials. Example:
                    // "ops:pw@smtp1:587" has '@' at index 6, giving host "smtp1:587" and
                    // credentials "ops:pw".
                    int index = strValue.lastIndexOf('@');
                    if (index >= 0) {
                        host = strValue.substring(index + 1);
                        user = strValue.substring(0, index);
                        // The password follows the first ':' of the credentials, so "ops:pw" gives
                        // user "ops" and password "pw"; ":pw" gives an empty user.
                        index = user.indexOf(':', 0);
                        if (index >= 0) {
                            pass = user.substring(index + 1);
                            user = user.substring(0, index);
                        } else {
                            pass = "";
                        }
                    } else {
                        // With no '@' the whole string is the host, possibly still carrying a
                        // port.
                        host = strValue;
                        user = "";
                        pass = "";
                    }
                    // The port follows the last ':'. For "[2001:db8::1]:25" this gives port "25"
                    // and host "[2001:db8::1]". A ':' inside brackets is never taken as the port.
                    index = host.lastIndexOf(':');
                    // Continuing the example, "smtp1:587" has its last ':' at 5 and no ']', so
                    // port "587" and host "smtp1".
                    if (index >= 0 && index > host.lastIndexOf(']')) {
                        port = host.substring(index + 1);
                        host = host.substring(0, index);
                    }
                    // Brackets are removed only around hosts with at least three colon-separated
                    // parts, such as "[2001:db8:0:1]", which becomes "2001:db8:0:1" and matches
                    // the bracketing rule in createXML.
                    if (host.matches("\\[.+(?::.+){2,7}\\]")) {
                        host = host.substring(1, host.length() - 1);
                    }
                    // The primary fields always receive the parsed values, even empty ones, so old
                    // text is replaced.
                    primaryHostField.setText(host);
                    primaryUserField.setText(user);
                    primaryPassField.setText(pass);
                    primaryPortField.setText(port);

                    // The backup string is parsed by the same steps as the primary one, but here
                    // port is reset to empty when no port is found.
                    value = prefs.get("pref.email.smtp.server2");
                    strValue = value == null ? "" : value.toString().trim();
                    index = strValue.lastIndexOf('@');
                    if (index >= 0) {
                        host = strValue.substring(index + 1);
                        user = strValue.substring(0, index);
                        index = user.indexOf(':', 0);
                        if (index >= 0) {
                            pass = user.substring(index + 1);
                            user = user.substring(0, index);
                        } else {
                            pass = "";
                        }
                    } else {
                        host = strValue;
                        user = "";
                        pass = "";
                    }
                    index = host.lastIndexOf(':');
                    if (index >= 0 && index > host.lastIndexOf(']')) {
                        port = host.substring(index + 1);
                        host = host.substring(0, index);
                    } else {
                        port = "";
                    }
                    if (host.matches("\\[.+(?::.+){2,7}\\]")) {
                        host = host.substring(1, host.length() - 1);
                    }
                    backupHostField.setText(host);
                    backupUserField.setText(user);
                    backupPassField.setText(pass);
                    backupPortField.setText(port);

                    // Sender and Errors-To are shown trimmed; createXML compares the trimmed field
                    // text with the stored value.
                    value = prefs.get("pref.email.smtp.sender");
                    strValue = value == null ? "" : value.toString().trim();
                    senderField.setText(strValue);

                    value = prefs.get("pref.email.smtp.errorsto");
                    strValue = value == null ? "" : value.toString().trim();
                    errorsField.setText(strValue);
                }
            }
        }
        // Set for every response code, so a failed load is not retried by refresh.
        initialized = true;
        // Enables the pane only on OK; through setEnabled this also updates every registered
        // control.
        setEnabled(okResponse);

    }

    /**
     * Ignore updates.
     */
    public void handleKaliUpdate(KaliUpdate evt)
    {
        // Do nothing
    }

    /**
     * Updates the child components when the enabled state changes.
     * 
     * @see java.awt.Component#setEnabled(boolean)
     */
    public void setEnabled(boolean b)
    {
        // The state is read before the change so the children are updated only when it actually
        // flips.
        boolean enabled = isEnabled();
        super.setEnabled(b);

        // Calling with the current state does nothing further, which keeps checkEnabled from
        // overriding the checkbox-driven state of bugsField.
        if (enabled != isEnabled()) {
            checkEnabled();
        }
    }

    /**
     * Applies the pane's enabled state to all registered controls, shows or hides the crash-report
     * rows according to supportsDebugEmail, and keeps the address editable only while the checkbox
     * is ticked.
     */
    protected void checkEnabled()
    {
        boolean enabled = isEnabled();
        for (Component comp : components) {
            comp.setEnabled(enabled);
        }
        // Hides the checkbox row and the crash-report column panel as whole containers, not just
        // the controls.
        sendBugs.getParent().setVisible(supportsDebugEmail);
        bugsField.getParent().setVisible(supportsDebugEmail);
        bugsLabel.setEnabled(enabled && sendBugs.isSelected());
        bugsField.setEnabled(enabled && sendBugs.isSelected());
    }

    
    /**
     * Create SMTP prefs XML for the changed fields.
     * 
     * @return the XML, or <code>null</code> if nothing changed
     */
    protected String createXML() 
    {
        // Builds a <preflist> of only those SMTP keys whose rebuilt value differs from the value
        // loaded into prefs.
        String xmlStr;
        Map<String,Object> prefMap = prefs; 
        // Before a successful load, prefs is null or empty, so no SMTP changes are reported.
        if (prefMap == null || prefMap.isEmpty()) {
            xmlStr = null;
        } else {

            // Starts with "<preflist>" (10 characters); the length test at the end uses this to
            // tell whether any pref was appended.
            StringBuilder xml = new StringBuilder(269);
            xml.append("<preflist>");

            // Primary SMTP Server.
            //    =============================
            String host = primaryHostField.getText().trim();
            String user = primaryUserField.getText().trim();
            // The password is read as a char array and appended directly, so it never becomes a
            // separate String variable here.
            char[] passChars = primaryPassField.getPassword();
            if (passChars == null) {
                passChars = new char[0];
            }
            String port = primaryPortField.getText().trim();
            StringBuilder strBuf = new StringBuilder( host.length() + user.length() + passChars.length + port.length() + 4 );
            // The credentials prefix appears when either part is set, so a password without a user
            // gives ":pw@"; parsing splits this back into an empty user and "pw".
            if (user.length() > 0 || passChars.length > 0) {
                strBuf.append(user)
                  .append(':')
                  .append(passChars)
                  .append('@');
            }

            // Hosts with at least three colon-separated parts are wrapped in brackets, so that the
            // port split on load, which ignores colons before ']', finds only the real port.
            if (host.matches(".+(?::.+){2,7}")) {
              strBuf.append('[').append(host).append(']');
            } else {
              strBuf.append(host);
            }

            // Example: user "ops", password "pw", host "smtp1", port "587" rebuild
            // "ops:pw@smtp1:587", the same string handleKaliResponse parsed.
            if (port.length() > 0) {
                strBuf.append(':').append(port);
            }
            String strValue = strBuf.toString();


            // A missing stored value counts as empty, so clearing an unset server produces no
            // change.
            String server1 = (String)prefMap.get("pref.email.smtp.server1");
            if (server1 == null) {
                server1 = "";
            }
            String oldServer1 = server1;
            // Keeps the old value so the change flags can be worked out again if the servers are
            // swapped below.
            boolean server1Changed = !strValue.equals(server1);
            if (server1Changed) {
                server1 = strValue;
            }

            // Backup SMTP Server.
            //    ================================
            host = backupHostField.getText().trim();
            // The backup server string is rebuilt with the same encoding rules as the primary.
            user = backupUserField.getText().trim();
            passChars = backupPassField.getPassword();
            if (passChars == null) {
                passChars = new char[0];
            }
            port = backupPortField.getText().trim();
            strBuf = new StringBuilder( host.length() + user.length() + passChars.length + port.length() + 4 );
            if (user.length() > 0 || passChars.length > 0) {
                strBuf.append(user)
                  .append(':')
                  .append(passChars)
                  .append('@');
            }
            if (host.matches(".+(?::.+){2,7}")) {
              strBuf.append('[').append(host).append(']');
            } else {
              strBuf.append(host);
            }

            if (port.length() > 0) {
                strBuf.append(':').append(port);
            }
            strValue = strBuf.toString();

            // A missing stored backup value also counts as empty.
            String server2 = (String)prefMap.get("pref.email.smtp.server2");
            if (server2 == null) {
                server2 = "";
            }
            String oldServer2 = server2;
            boolean server2Changed = !strValue.equals(server2);
            if (server2Changed) {
                server2 = strValue;
            }


            // If primary server is empty, move backup to primary.
            if (server1Changed || server2Changed) {
                // An empty primary is filled from the backup. Example: stored "a" and "b", primary
                // cleared: server1 becomes "b", server2 "", and both differ from the old values,
                // so both are written.
                if (server1.trim().length() == 0) {
                    server1 = server2;
                    server2 = "";

                    // Flags are recomputed against the stored values so that a swap which restores
                    // the old value writes nothing.
                    server1Changed = !server1.equals(oldServer1);
                    server2Changed = !server2.equals(oldServer2);
                }

                // Values are XML-escaped before being placed inside the pref element.
                if (server1Changed) {
                 xml.append("<pref key='pref.email.smtp.server1'>")
                    .append(CUtils.escapeXML(server1))
                    .append("</pref>");
                }

                if (server2Changed) {
                    xml.append("<pref key='pref.email.smtp.server2'>")
                      .append(CUtils.escapeXML(server2))
                      .append("</pref>");
                }
            }

            // Sender.
            //    =============
            strValue = senderField.getText().trim();
            // Compares with the stored value directly; if the key is missing, equals fails, so the
            // sender pref is written even when the field is empty.
            if (!strValue.equals(prefMap.get("pref.email.smtp.sender"))) {
                xml.append("<pref key='pref.email.smtp.sender'>")
                  .append(CUtils.escapeXML(strValue))
                  .append("</pref>");
            }

            // Errors-To.
            //   ===========
            strValue = errorsField.getText().trim();
            // Errors-To uses the same comparison as the sender, including the missing-key case.
            if (!strValue.equals(prefMap.get("pref.email.smtp.errorsto"))) {
                xml.append("<pref key='pref.email.smtp.errorsto'>")
                  .append(CUtils.escapeXML(strValue))
                  .append("</pref>");
            }

            // Longer than the 10-character "<preflist>" only if at least one pref was added;
            // otherwise null means no change.
            if (xml.length() > 10) {
                xml.append("</preflist>");
                xmlStr = xml.toString();
            } else {
                xmlStr = null;
            }
        }

        return xmlStr;
    }

    /**
     * Create debug e-mail prefs XML.
     * 
     * @return the XML, or <code>null</code> if nothing changed
     */
    protected String createDebugEmailXML()
    {

        // Stays null when debug e-mail is unsupported, so getChanges leaves out the
        // "debug.email.*" entry.
        String xmlStr = null;

        if (supportsDebugEmail) {
            StringBuilder xml = new StringBuilder(145);
            xml.append("<preflist>");

            // Send bugs.
            //    =============
            if (sendBugs.isSelected() != sendDebugEmail) {
                // The enabled flag is written as "true" or "false" only when the checkbox differs
                // from the state DebugListener loaded.
                xml.append("<pref key='").append(DEBUG_EMAIL).append(".enabled").append("'>")
                    .append(String.valueOf(sendBugs.isSelected()))
                    .append("</pref>");
            }

            // Bugs address.
            //   ===========
            String strValue = bugsField.getText().trim();
            // The address is written when it differs from the loaded one, except when none was
            // loaded and the field is empty, which counts as no change.
            if (!strValue.equals(debugEmail) && (debugEmail != null || strValue.length() > 0)) {
                xml.append("<pref key='").append(DEBUG_EMAIL).append("'>")
                  .append(CUtils.escapeXML(strValue))
                  .append("</pref>");
            }

            // Same test as in createXML: more than the 10 characters of "<preflist>" means at
            // least one pref was appended.
            if (xml.length() > 10) {
                xml.append("</preflist>");
                xmlStr = xml.toString();
            }
        }

        return xmlStr;
    }


    /**
     * Receive debug e-mail prefs.
     */
    private class DebugListener
      implements KaliEventListener
    {

        /**
         * Receive debug prefs.
         */
        public void handleKaliResponse(KaliResponse evt)
        {
            // Any non-OK response marks debug e-mail as unsupported, which hides its rows and
            // stops createDebugEmailXML from producing XML.
            supportsDebugEmail = evt.getResponseCode() == KaliResponse.OK;
            boolean send = false;
            String email = null;

            if (supportsDebugEmail) {
                Object value = evt.getValue();
                if (value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String,Object> tmpMap = (Map<String,Object>)value;
                    if (tmpMap != null && !tmpMap.isEmpty()) {
                        value = tmpMap.get("debug.email.enabled");
                        // A missing or non-"true" value leaves the checkbox unticked; the
                        // comparison ignores case.
                        send = "true".equalsIgnoreCase((String)value);
                        sendBugs.setSelected(send);
                        // The address field is filled only when the key is present; otherwise
                        // debugEmail stays null as the "nothing loaded" baseline.
                        value = tmpMap.get(DEBUG_EMAIL);
                        if (value != null) {
                            email = value.toString().trim();
                            bugsField.setText(email);
                        }
                    }
                }
            }

            // These become the baseline that createDebugEmailXML compares the checkbox and address
            // against.
            sendDebugEmail = send;
            debugEmail = email;
            // Hides or shows only the crash-report column panel here; the checkbox row is handled
            // in checkEnabled.
            bugsField.getParent().setVisible(supportsDebugEmail);
        }

        /**
         * Do nothing.
         */
        public void handleKaliUpdate(KaliUpdate evt)
        {
            // Do nothing
        }
        
    }




    
    /**
     * Shows the pane in its own frame without a connection; refresh is never called, so no
     * requests are sent and the pane stays disabled.
     */
    private static void createAndShowGUI()
    {
        JFrame frame = new JFrame("BoxLayoutDemo2");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // A null connection is enough here because the constructor only hands it to the
        // superclass.
        EMailPane emailPane = new EMailPane(null);
        frame.setContentPane(emailPane);
        
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Stand-alone entry point that shows the layout.
     */
    public static void main(String[] args)
    {
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            // Runs on the event dispatch thread, where Swing components must be created.
            public void run() {
                createAndShowGUI();
            }
        });
    }


}
