/*
 * Builds the "System Information" preferences pane for one server connection: an editable server
 * name, the registered hardware ID, a combo of server hardware IDs with a Copy button, OS version
 * and running time, server running time and the JRE version. The constructor lays the rows out in
 * a TabularLayout. refresh() requests the name, every "pref.info.sys.*" pref and the uptime, and
 * setInfo() fills the widgets from the returned map, parsing hardware IDs out of the interface
 * list. getChanges() and apply() send a changed name; NameChangeListener tracks that pending reply
 * in responses and, on success, renames the server node's URL and updates originalName.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.BoundedTextField;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.AbstractIMNode;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.ServerNode;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.trialkey.WebTrialLicensePane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Serves as the ActionListener of its own Copy button; no other component registers it.
 */
public class SystemInfoPane extends InfoPane implements ActionListener {
    /**
     * Used both as a requested pref key and as the key of the rename pref that apply() and
     * getChanges() produce.
     */
    private static final String IM_NAME = "pref.info.im.name";

    private static final String NET_VERSION = "pref.info.sys.network.version";
    private static final String NET_IP_ADDRESS = "pref.info.sys.network.ipaddress";
    private static final String NET_IP_NETMASK = "pref.info.sys.network.ipnetmask";
    private static final String NET_INTERFACES = "pref.info.sys.network.interfacelist";
    private static final String IM_UPTIME = "pref.info.im.uptime";

    /**
     * A wildcard request for all system prefs; setInfo reads the specific "pref.info.sys.*" keys
     * (name, version, uptime and the network ones) out of the reply.
     */
    private static final String SYS_PREFS = "pref.info.sys.*";

    /**
     * Only its rendered width matters: it sets the name field's minimum width and, with
     * SAMPLE_HARDWARE_ID, the width of layout column 1.
     */
    private static final String SAMPLE_LONG_SERVERNAME = "123456789022345678903234";
    private static final String SAMPLE_HARDWARE_ID = "W-00:50:56:05:63:B1-W";

    private final JTextField nameField = new BoundedTextField(30, 150);
    private final JTextField hardwareIDField = new BoundedTextField(30, 150);
    private final JComboBox<String> hwIdCmbServer = new JComboBox<>();
    private final JButton btnCopyIDServer = new JButton(" " + GUIResources.getText("button", "Copy") + " ");

    private final JLabel sysVersionField = new JLabel();
    private final JLabel sysVersionField2 = new JLabel(); // no 2nd line in this panel
    private final JLabel sysRunTimeField = new JLabel();
    private final JLabel serverRunTimeField = new JLabel();

    // Prefers "java.runtime.version", falling back to "java.version"
    private static String version() {
        String result = null;

        // A SecurityException leaves result null, so the fallback below still runs.
        try {
            result = System.getProperty("java.runtime.version");
        } catch (SecurityException e) {
            // fall back to "java.version"
        }

        // An empty runtime version is treated like a missing one.
        if (result == null || result.isEmpty()) {
            return System.getProperty("java.version");
        }

        return result;
    }

    /**
     * Must stay declared above jreVersionField, because field initializers run in textual order
     * and that initializer reads this string.
     */
    private final String windowsEmbeddedJRE = GUIResources.getText("label", "(bundled with application)");

    /**
     * Off Windows the label holds just the version; on Windows the bundled-with-application note
     * is appended after a space.
     */
    private final JLabel jreVersionField = new JLabel(version() + (CUtils.isWindows ? " " + windowsEmbeddedJRE : ""));
    /**
     * Incremented when a NameChangeListener is constructed and decremented when its reply is
     * handled, so outstandingResponses() counts unanswered renames.
     */
    private volatile int responses;
    /**
     * The server-side name last known to this pane; the trimmed field text is compared with it to
     * decide whether a rename is needed.
     */
    private String originalName;
    // the OS name depends on the server, so the label text is set dynamically
    private final JLabel sysVersionLabel;
    private final JLabel sysRunTimeLabel;
    /**
     * Placeholder shown in the ID field and as the only, disabled, combo item when no hardware ID
     * is known.
     */
    private final String HWID_NOT_AVAILABLE = GUIResources.getText("errors",
            "Not Available (device might be off)");

    public SystemInfoPane(IMConnection connection) {
        super(connection);

        Container body = new Box(BoxLayout.PAGE_AXIS);
        this.setBackground(GuiUtils.getNormalBackground());
        this.btnCopyIDServer.setBackground(GuiUtils.getNormalBackground());

        // Value fields are added with a span of maxCols - 1, i.e. 4 columns, so they stretch past
        // the Copy button column.
        int rowIndex = 0;
        int maxCols = 5;
        JPanel topPane = new CGenericPanel();
        TabularLayout tblayout = new TabularLayout(topPane, 4, 5, maxCols);
        topPane.setLayout(tblayout);
        topPane.setOpaque(false);
        tblayout.setRightMargin(6);

        JLabel label = new JLabel(GUIResources.getText("label", "Server Name:"));
        label.setLabelFor(nameField);
        tblayout.addComponent(rowIndex, label);
        tblayout.addComponent(rowIndex, nameField);

        rowIndex++;
        JLabel label2 = new JLabel(GUIResources.getText("label", "Registered Hardware ID:"));
        hardwareIDField.setEditable(false);
        tblayout.addComponent(rowIndex, label2);
        tblayout.addComponent(rowIndex, hardwareIDField);

        rowIndex++;
        JLabel label3 = new JLabel(GUIResources.getText("label", "Server Hardware IDs:"));
        hwIdCmbServer.setEditable(false);

        tblayout.addComponent(rowIndex, label3);
        tblayout.addComponent(rowIndex, hwIdCmbServer);
        // The Copy button takes the third column (index 2), whose width is fitted to the button
        // text further down.
        tblayout.addComponent(rowIndex, btnCopyIDServer, 1);

        btnCopyIDServer.addActionListener(this);

        rowIndex++;
        // Only in console mode with no connected server are local MAC addresses shown here;
        // otherwise the ID widgets stay empty until setInfo parses the server's interface list.
        if (AppInfo.isConsole() && (connection == null || !connection.isConnected())) {
            List<String> macAddrs = WebTrialLicensePane.getLocalMacAddresses(true);

            if (macAddrs.size() > 0) {
                String hardwareId = macAddrs.get(0);
                String idPrefix = CUtils.getHardwareIdPrefix("");
                hardwareId = idPrefix + hardwareId.toUpperCase();

                hardwareIDField.setText(hardwareId); // first ID
                // Rebuilds the combo from all local addresses with the same prefix and
                // upper-casing and selects the first one, matching the field.
                fillHardwareIDsWithLocal(hwIdCmbServer, macAddrs, hardwareId, btnCopyIDServer);
            } else {
                hardwareIDField.setText(HWID_NOT_AVAILABLE);
                hwIdCmbServer.addItem(HWID_NOT_AVAILABLE);
                hwIdCmbServer.setSelectedIndex(0);
                hwIdCmbServer.setEnabled(false);
                btnCopyIDServer.setEnabled(false);
            }
        }

        tblayout.addSpaceRow(10);

        rowIndex++;
        // Marks the first of the four info rows (OS version, OS running time, server running time,
        // JRE) whose gaps are tightened after layout.
        int savedRowIndex = rowIndex;

        sysVersionLabel = new JLabel();
        String OSStr = CUtils.getDisplayableOSName(true);

        // A local server keeps the unpadded OS name; setInfo later replaces both labels through
        // updateSysOSStr with the server's reported OS name.
        if (!WebTrialLicensePane.isServerLocal(connection)) {
            int requiredWidth = GraphicsUtilities.getTextWidth("Windows ", sysVersionLabel.getFont());
            OSStr = GraphicsUtilities.padTextToWidth(OSStr, requiredWidth, sysVersionLabel.getFont(), ' ',
                    true, false); // add prefix spaces so that it looks same width with other lines.

        }
        sysVersionLabel
                .setText(MessageFormat.format(GUIResources.getText("label", "{0} System Version:"), OSStr));
        tblayout.addComponent(rowIndex, sysVersionLabel);

        tblayout.addComponent(rowIndex, sysVersionField, maxCols - 1);
        rowIndex++;

        sysRunTimeLabel = new JLabel(
                MessageFormat.format(GUIResources.getText("label", "{0} Running Time:"), OSStr));
        tblayout.addComponent(rowIndex, sysRunTimeLabel);

        tblayout.addComponent(rowIndex, sysRunTimeField, maxCols - 1);
        rowIndex++;

        JLabel serveRunTimeLabel = new JLabel(GUIResources.getText("label", "Server Running Time:"));
        tblayout.addComponent(rowIndex, serveRunTimeLabel);
        tblayout.addComponent(rowIndex, serverRunTimeField, maxCols - 1);
        rowIndex++;

        JLabel jreVersionLabel = new JLabel(GUIResources.getText("label", "JRE Version:"));
        tblayout.addComponent(rowIndex, jreVersionLabel);
        tblayout.addComponent(rowIndex, jreVersionField, maxCols - 1);
        rowIndex++;

        Container container = new Box(BoxLayout.LINE_AXIS);
        container.add(topPane);
        container.add(Box.createHorizontalGlue());

        body.add(Box.createVerticalStrut(18));
        body.add(container);
        body.add(Box.createVerticalStrut(6));
        body.add(infoText);

        add(body, BorderLayout.CENTER);

        // The returned width is the pixel width of the sample name in the field's font.
        int col1WidthTop = setMinimumSizeOfTextField(nameField, SAMPLE_LONG_SERVERNAME);
        nameField.setToolTipText(GUIResources.getText("tooltip", "Set server name"));

        // Applies a -3 gap adjustment to each of the four rows added since savedRowIndex.
        for (; savedRowIndex < rowIndex; savedRowIndex++) {
            tblayout.setRowGapAdjustment(savedRowIndex, -3);
        }

        // Column 1 must fit both a long server name and a hardware ID, so it takes the larger of
        // the two sample widths.
        int col1Width = Math.max(col1WidthTop,
                GraphicsUtilities.getTextWidth(SAMPLE_HARDWARE_ID, hwIdCmbServer.getFont()));
        tblayout.setColumnWidthFitText(0, 15);
        tblayout.setColumnWidth(1, col1Width);
        tblayout.setColumnWidthFitText(2, 30); // for button "Copy"

        tblayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
        tblayout.setColumnTextHoriAlign(1, SwingConstants.LEFT);

        // Called after all column widths and alignments are set so the container size reflects
        // them.
        tblayout.setContainerWrapLayoutSize();

        Color color = IMDocument.getIMMLColor(4);
        sysVersionLabel.setForeground(color);
        sysRunTimeLabel.setForeground(color);
        serveRunTimeLabel.setForeground(color);
        jreVersionLabel.setForeground(color);

        // Runs last so every component added above gets the same height.
        GuiUtils.unifyComponentHeights(this);
    }

    /**
     * Clears the combo and adds one entry per address, prefixed with the empty-OS prefix and
     * upper-cased, e.g. "aa:bb:cc:dd:ee:ff" becomes the prefix plus "AA:BB:CC:DD:EE:FF"; an empty
     * selectedItem selects the first entry. With a null or empty list only the placeholder is
     * added, and the combo and copyBtn, which may be null, are disabled.
     */
    private void fillHardwareIDsWithLocal(JComboBox<String> combBox, List<String> macAddrs,
            String selectedItem, JButton copyBtn) {
        if (combBox.getItemCount() > 0) {
            combBox.removeAllItems();
        }

        if (macAddrs != null && macAddrs.size() > 0) {
            for (int index = 0; index < macAddrs.size(); index++) {
                String hardwareId = macAddrs.get(index);
                String idPrefix = CUtils.getHardwareIdPrefix("");
                hardwareId = idPrefix + hardwareId.toUpperCase();

                combBox.addItem(hardwareId);
            }

            if (selectedItem != null && !selectedItem.isEmpty()) {
                combBox.setSelectedItem(selectedItem);
            } else {
                combBox.setSelectedIndex(0); // first
            }
        }

        // Counted before the placeholder is added, so the placeholder alone still leaves the
        // widgets disabled.
        boolean hasItem = combBox.getItemCount() > 0;

        if (!hasItem) {
            combBox.addItem(HWID_NOT_AVAILABLE);
            combBox.setSelectedIndex(0);
        }

        combBox.setEnabled(hasItem);

        if (copyBtn != null) {
            copyBtn.setEnabled(hasItem);
        }
    }

    /**
     * Keeps the preferred height but sets the minimum width to the pixel width of the sample text,
     * and returns that width for column sizing.
     */
    private static int setMinimumSizeOfTextField(JTextField textField, String sameLogestText) {
        Dimension dmSize = textField.getPreferredSize();

        dmSize.width = GraphicsUtilities.getTextWidth(sameLogestText, textField.getFont());

        textField.setMinimumSize(dmSize);

        return dmSize.width;
    }

    /**
     * Grows the preferred size to the text plus 15 pixels of padding, rounding by +0.5, then
     * clamps width to the maximum and minimum and height to the minimum; e.g. a 100-pixel
     * preferred width and 120-pixel text give (int)(135.5) = 135 when the maximum allows it.
     */
    private static void adjustTextFieldSize(JTextField textField, String text) {
        Dimension dmSize = textField.getPreferredSize();
        Dimension dmMax = textField.getMaximumSize();
        Dimension dmMin = textField.getMinimumSize();

        Font font = textField.getFont();
        FontMetrics fm = textField.getFontMetrics(font);
        Rectangle2D strBounds = fm.getStringBounds(text, textField.getGraphics());

        dmSize.width = Math.max(dmSize.width, (int) (strBounds.getWidth() + 15.5));
        dmSize.height = Math.max(dmSize.height, (int) (strBounds.getHeight() + 0.5));

        if (dmSize.width > dmMax.width) {
            dmSize.width = dmMax.width;
        }

        if (dmSize.width < dmMin.width) {
            dmSize.width = dmMin.width;
        }

        if (dmSize.height < dmMin.height) {
            dmSize.height = dmMin.height;
        }

        textField.setPreferredSize(dmSize);
    }

    @Override
    public String getName() {
        return "System Information";
    }

    /**
     * With apply set, the rename is sent at once and an empty map is returned; otherwise a changed
     * name is returned, XML-escaped, under IM_NAME. When setInfo has hidden the name row,
     * isShowing() is false and no change is reported.
     */
    @Override
    public Map<String, Object> getChanges(boolean apply) {
        // Sized for the single possible entry, so it never rehashes.
        Map<String, Object> changes = new HashMap<>(2, 1.0f);

        if (apply) {
            apply();
        } else if (nameField.isShowing()) {
            String name = nameField.getText().trim();

            if (!name.equals(originalName)) {
                changes.put(IM_NAME, CUtils.escapeXML(name));
            }
        }

        return changes;
    }

    @Override
    public int outstandingResponses() {
        return responses;
    }

    /**
     * Sends the trimmed name only when it differs from originalName and the name row is visible;
     * the listener is built as an argument, so responses is incremented before setProperty is
     * called.
     */
    public void apply() {
        if (nameField.isShowing()) {
            String name = nameField.getText().trim();

            if (!name.equals(originalName)) {
                // The fixed markup is 58 characters (40 for the opening tags and key, 18 for the
                // closing tags), so 60 plus the raw name length fits unless escaping lengthens the
                // name.
                StringBuilder xml = new StringBuilder(60 + name.length());
                xml.append("<preflist><pref key='" + IM_NAME + "'>");
                xml.append(CUtils.escapeXML(name));
                xml.append("</pref></preflist>");
                connection.setProperty(IM_NAME, new String(xml), new NameChangeListener(name));
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // "Copy" puts the server's hardware IDs on the clipboard.
        Object source = evt.getSource();

        if (source == btnCopyIDServer) {
            Clipboard clipboard = this.getToolkit().getSystemClipboard();

            if (clipboard != null) {
                // The copied text starts with a header line naming the server as currently typed,
                // followed by the IDs gathered from the combo.
                String hardwareIDs = "Hardware ID(s) for server " + nameField.getText() + ":\n";
                hardwareIDs += WebTrialLicensePane.gatherHardwareIdsAsString(hwIdCmbServer);
                if (hardwareIDs != null && !hardwareIDs.isEmpty()) {
                    WebTrialLicensePane.copyTextToClipboard(clipboard, hardwareIDs);
                }

            }
        }
    }

    @Override
    public void refresh() {
        // setInfo sets initialized and clears the wait cursor, so only the first refresh sends a
        // request.
        if (!initialized) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            LinkedList<String> prefs = new LinkedList<>();
            prefs.add(IM_NAME);
            prefs.add(SYS_PREFS);
            prefs.add(IM_UPTIME);

            new InfoPane.ResponseListener(this, connection, prefs, false);
        }
    }

    /**
     * Created once per rename request; its constructor counts the request and handleKaliResponse
     * uncounts it.
     */
    private class NameChangeListener implements KaliEventListener {
        private final String name;

        /**
         * Keeps the name that was sent, because the field may be edited again before the reply
         * arrives.
         */
        NameChangeListener(final String name) {
            this.name = name;
            ++responses;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();
            String title = null;

            switch (error) {
            case KaliResponse.OK: {
                try {
                    // find the server node again to update its URL name
                    AbstractIMNode node = Chooser.openServer(connection.getHost(), connection.getPort(), null);

                    if (node != null) {
                        ServiceURL url = node.getURL();

                        if (url == null) {
                            CDebug.out("NULL URL for " + node + ", getting parent Node.");

                            // the parent is expected to be the ServerNode
                            node = (ServerNode) node.getParent();

                            if (node != null) {
                                url = node.getURL();
                            } else {
                                CDebug.out("NULL parent!");
                            }
                        }

                        if (url != null) {
                            url.setName(name);
                            // Updating originalName makes later getChanges calls stop reporting
                            // this name as changed.
                            originalName = name;
                        } else {
                            CDebug.out("NULL URL for " + node);
                        }
                    }
                } catch (Throwable t) {
                    CDebug.printStackTrace(t);
                }
            }
                break;

            // Falls through into the access-denied group: the title set here is non-null there, so
            // it is kept, while the other codes get "Access Denied".
            case KaliResponse.SERVER_ERROR:
                title = GUIResources.getText("errors", "Server Error");

            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
                if (title == null) {
                    title = GUIResources.getText("errors", "Access Denied");
                }

                String status = GUIResources.getText("errors", "Unable to rename {0}.");
                // The dialog names the connection in the message and passes the response value,
                // cast to String, as the detail text.
                OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(SystemInfoPane.this),
                        MessageFormat.format(status, connection.toString()), (String) evt.getValue(), title,
                        JOptionPane.ERROR_MESSAGE);

                break;

            case KaliResponse.UNIMPLEMENTED:
                break;

            default:
                KaliDebug.handleError(evt);
                break;
            }

            // Every case breaks out of the switch instead of returning, so this decrement runs for
            // each reply.
            --responses;
        }

        @Override
        public void handleKaliUpdate(KaliUpdate evt) {
        }
    }

    /**
     * For each occurrence of the literal "Ethernet\0\" marker, the text up to the next newline is
     * trimmed and, if at least 17 characters long, becomes the OS prefix plus the upper-cased
     * address. The first such ID goes into the registered-ID field; later duplicates are skipped
     * via itemIndexInComboBox.
     */
    private void extractHardwareId(String interfaces, String serverOS) {
        String selectedId = "";
        // Each "Ethernet" line of the interface list yields one hardware ID: the address
        // upper-cased, with the OS-specific prefix prepended.

        String searchSubStr = "Ethernet\\0\\";
        int startIndex = 0;
        int searchStrLen = searchSubStr.length();
        int index = StringUtils.indexOfSubstr(interfaces, startIndex, searchSubStr, true);
        int itemIndex = 0;

        while (index >= 0) {
            startIndex = index + searchStrLen;
            int lineEnd = interfaces.indexOf('\n', startIndex);

            // With no newline after the marker, lineEnd is -1 and that line is skipped; startIndex
            // already points past the marker, so the next search still moves forward.
            if (lineEnd >= startIndex) {
                String hardwareId = interfaces.substring(startIndex, lineEnd);
                hardwareId = StringUtils.trimEnds(hardwareId, " \t\n", false);

                // 17 characters is the length of a colon-separated six-byte address like the
                // sample.
                if (hardwareId != null && hardwareId.length() >= "B8:CA:3A:83:DF:0D".length()) {
                    String idPrefix = CUtils.getHardwareIdPrefix(serverOS);
                    hardwareId = idPrefix + hardwareId.toUpperCase();

                    if (itemIndex == 0) {
                        hardwareIDField.setText(hardwareId); // first ID
                        selectedId = hardwareId;
                    }

                    itemIndex++;

                    if (hwIdCmbServer != null && WebTrialLicensePane
                            .itemIndexInComboBox(hwIdCmbServer, hardwareId, false) < 0) {

                        hwIdCmbServer.addItem(hardwareId);
                    }
                }

                // The next search resumes at this line's newline.
                startIndex = lineEnd;
            }

            index = StringUtils.indexOfSubstr(interfaces, startIndex, searchSubStr, true);
        }

        // With no ID found, a local server falls back to the local MAC addresses with the first
        // one selected, and a remote one shows the disabled placeholder.
        if (!selectedId.isEmpty() && itemIndex > 0) {
            hwIdCmbServer.setSelectedItem(selectedId); // first
            hwIdCmbServer.setEnabled(true);
            btnCopyIDServer.setEnabled(true);
        } else {
            if (WebTrialLicensePane.isServerLocal(connection)) {
                hardwareIDField.setText(HWID_NOT_AVAILABLE);
                hwIdCmbServer.removeAllItems(); // empty
                List<String> macAddrs = WebTrialLicensePane.getLocalMacAddresses(true);

                if (macAddrs.size() > 0) {
                    fillHardwareIDsWithLocal(hwIdCmbServer, macAddrs, "", btnCopyIDServer);
                } else {
                    hwIdCmbServer.addItem(HWID_NOT_AVAILABLE);
                    hwIdCmbServer.setSelectedIndex(0);
                    hwIdCmbServer.setEnabled(false);
                    btnCopyIDServer.setEnabled(false);
                }

            } else {
                hardwareIDField.setText(HWID_NOT_AVAILABLE);
                hwIdCmbServer.removeAllItems(); // empty combbox
                hwIdCmbServer.addItem(HWID_NOT_AVAILABLE);
                hwIdCmbServer.setSelectedIndex(0);
                hwIdCmbServer.setEnabled(false);
                btnCopyIDServer.setEnabled(false);
            }
        }
    }

    /**
     * Unlike the constructor, no padding is added here; both labels take the OS name exactly as
     * the server reported it.
     */
    private void updateSysOSStr(String osStr) {
        // 1st line without spaces
        String fullStr = MessageFormat.format(GUIResources.getText("label", "{0} System Version:"), osStr);
        sysVersionLabel.setText(fullStr);

        // 2nd line without spaces
        fullStr = MessageFormat.format(GUIResources.getText("label", "{0} Running Time:"), osStr);
        sysRunTimeLabel.setText(fullStr);
    }

    @Override
    protected void setInfo(Map<String, ?> prefs) {
        // Clearing the wait cursor and setting initialized first ends the request that refresh()
        // started.
        setCursor(null);
        initialized = true;

        StringBuilder str = new StringBuilder(384);

        int lineLength = 24;

        Object value = prefs.get(IM_NAME);
        boolean gotName = (value != null);
        // Falls back to the connection's name when the server sent none.
        originalName = value != null ? value.toString().trim() : connection.getName();

        if (gotName) {
            nameField.setText(originalName);
        } else {
            str.append("\\g+\\");
            str.append(GUIResources.getText("label", "Server Name:"));

            str.append(' ');
            str.append(IMDocument.escapeIMML(originalName));
            str.append("\\-\\\n");
        }

        // Hides the row container of nameField when no name was reported, which also makes
        // getChanges and apply skip renaming.
        nameField.getParent().setVisible(gotName);

        value = prefs.get("pref.info.sys.name");
        // Defaults to "OS", so the labels read e.g. "OS System Version:".
        String _OS = (value == null) ? "OS" : value.toString().trim();

        updateSysOSStr(_OS);

        /**
         * On Windows, a "<Unknown>" part of the reported system version is replaced
         * by the locally resolved Windows version; a missing version is resolved locally.
         */

        value = prefs.get("pref.info.sys.version");

        if (CUtils.isWindows) {
            if (value != null && !value.toString().isEmpty()) {
                String localStr = value.toString();
                String strUnknown = GUIResources.getText("label", "<Unknown>");
                // Only the first "<Unknown>" is replaced, e.g. "Windows <Unknown>" keeps its other
                // text and gets the resolved version in that spot.
                int startIndex = com.dalteren.util.StringUtils.indexOfSubstr(localStr, 0, strUnknown, false);
                if (startIndex >= 0) {
                    String version = CUtils.resolveWindowsVersion();
                    value = com.dalteren.util.StringUtils.replaceSubString(localStr, startIndex,
                            startIndex + strUnknown.length(), version);
                }
            } else if (value == null || value.toString().isEmpty()) {
                value = CUtils.resolveWindowsVersion();
            }
        }

        // When no version is available the field keeps whatever text it had.
        if (value != null) {
            sysVersionField.setText(value.toString().trim());
        }

        boolean bHas2ndName = false; // it only has 1 line.
        sysVersionField2.setVisible(bHas2ndName);

        String strValue = null;
        value = prefs.get("pref.info.sys.uptime");
        if (value == null) {
            strValue = GUIResources.getText("label", "<Unknown>");
        } else {
            // The uptime must be a plain integer string; anything else makes Long.parseLong throw
            // NumberFormatException.
            strValue = CUtils.getTimeLeft(Long.parseLong(value.toString().trim()));
        }

        sysRunTimeField.setText(strValue);

        value = prefs.get(IM_UPTIME);
        if (value == null) {
            strValue = GUIResources.getText("label", "<Unknown>");
        } else {
            strValue = CUtils.getTimeLeft(Long.parseLong(value.toString().trim()));
        }

        serverRunTimeField.setText(strValue);

        // Clears the buffer, so the info text is built only from the network lines below.
        str.setLength(0);

        value = prefs.get(NET_INTERFACES);

        if (value != null) {
            Object serverOsOBj = prefs.get("pref.info.sys.version");
            // The reported system version serves as the server OS for the hardware ID prefix.
            String serverOS = serverOsOBj != null ? serverOsOBj.toString() : "";

            extractHardwareId(value.toString(), serverOS);
            str.append('\n');
            str.append(value.toString().trim());
        } else {
            value = prefs.get(NET_VERSION);
            // A net version of "N/A", in any letter case, is left out.
            if ((value != null) && !"N/A".equalsIgnoreCase(value.toString())) {
                String lineStr = GUIResources.getText("label", "Net Software Version:");
                int len = lineStr.length();

                str.append("\n\\4\\");
                str.append(lineStr);
                str.append("\\0\\");

                // Pads each label to 24 characters, e.g. "IP Address:" (11 characters) gets 13
                // spaces before its value.
                while (len++ < lineLength) {
                    str.append(' ');
                }

                str.append(IMDocument.escapeIMML(value.toString().trim()));
            }

            value = prefs.get(NET_IP_ADDRESS);

            if (value != null) {
                String lineStr = GUIResources.getText("label", "IP Address:");
                int len = lineStr.length();

                str.append("\n\\4\\");
                str.append(lineStr);

                str.append("\\0\\");

                while (len++ < lineLength) {
                    str.append(' ');
                }

                str.append(IMDocument.escapeIMML(value.toString().trim()));

                value = prefs.get(NET_IP_NETMASK);

                // The netmask is only shown after an IP address line.
                if (value != null) {
                    str.append(' ');
                    String txt = GUIResources.getText("label", "(mask {0})");
                    str.append(
                            MessageFormat.format(txt, IMDocument.escapeIMML(value.toString().trim())));
                }
            }
        }

        infoText.setText(new String(str));

        // An empty reply leaves the pane disabled.
        setEnabled(!prefs.isEmpty());
    }
}
