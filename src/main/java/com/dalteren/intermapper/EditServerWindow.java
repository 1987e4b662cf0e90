/*
 * A modal dialog for entering or editing a server's name, address and port, returning the result
 * as a ServiceURL. The constructor builds the form, fills it through setServer and shows itself,
 * so callers read cancelled() and getServer() once it has closed. When a new server is being
 * added, moving focus from the name field to the address field starts a background host lookup of
 * the name, which fills in the address if it is still the default. OK validates the three fields
 * and either keeps, renames or replaces the server. The show and hide overrides reset and apply
 * the cancelled flag, so a close without a valid OK leaves the server null.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.text.BoundedDocumentFilter;
import com.dalteren.gui.swing.text.IntegerDocumentFilter;
import com.dalteren.slp.ServiceURL;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

public final class EditServerWindow extends CGenericDialog implements ActionListener {
    /**
     * Also serves as the marker for add mode: a name equal to this value means no real server name
     * has been entered yet.
     */
    private static final String DEFAULT_NAME = GUIResources.getText("title", "Unnamed");
    /**
     * Besides being the default, this value tells the host lookup that the user has not typed an
     * address, so a resolved address may replace it.
     */
    private static final String DEFAULT_ADDRESS = "127.0.0.1";
    private static final int DEFAULT_PORT = 8181;
    private static final boolean LOOKUP_ON_ADD = true;

    /**
     * Casts the field's document to AbstractDocument, so a field whose document is another type
     * would throw ClassCastException here.
     */
    private static void applyFilter(final JTextField field, final DocumentFilter filter) {
        ((AbstractDocument)field.getDocument()).setDocumentFilter(filter);
    }

    private final JTextField
        nameField,
        addressField,
        portField;
    private final JButton ok;
    /**
     * Starts true and is set back to true on every show; only a valid OK in actionPerformed sets
     * it to false.
     */
    private boolean cancelled;
    /**
     * Holds the server passed in, is replaced by a new URL when OK finds a change, and is cleared
     * by hide when the dialog closes cancelled.
     */
    private ServiceURL server;


    /**
     * addressAndNameEditable enables both the name and address fields, while portEditable enables
     * the port field and also decides whether Cancel is shown; reason is optional text shown in
     * italics below the fields.
     */
    public EditServerWindow(final Component owner, final String title, final ServiceURL serverURL, final boolean addressAndNameEditable, final boolean portEditable, String reason) {
        super(JOptionPane.getFrameForComponent(owner), title, true);

        nameField = new PassiveTextField();
        addressField = new PassiveTextField(14);
        // This default is overwritten by setServer later in the constructor.
        portField = new PassiveTextField(String.valueOf(DEFAULT_PORT), 6);
        cancelled = true;
        ok = new JButton(GUIResources.getText("button", "OK"));

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setModality(this, CGenericDialog.DOCUMENT_MODAL, true);

        final JPanel contentPane = new CGenericPanel(null);
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        // Name
        Container panel = new Box(BoxLayout.LINE_AXIS);
        JLabel namelabel = new JLabel(GUIResources.getText("label", "Name:"));
        namelabel.setLabelFor(nameField);
        panel.add(namelabel);
        panel.add(Box.createHorizontalStrut(4));
        applyFilter(nameField, new BoundedDocumentFilter(255));
        panel.add(nameField);
        nameField.setEnabled(addressAndNameEditable);
        nameField.setEditable(addressAndNameEditable);
        contentPane.add(panel);

        contentPane.add(Box.createVerticalStrut(8));

        // Address and port
        panel = new Box(BoxLayout.LINE_AXIS);
        JLabel addresslabel = new JLabel(GUIResources.getText("label", "Address:"));
        addresslabel.setLabelFor(addressField);
        panel.add(addresslabel);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(addressField);
        addressField.setEnabled(addressAndNameEditable);
        addressField.setEditable(addressAndNameEditable);

        panel.add(Box.createHorizontalStrut(10));
        JLabel label = new JLabel(GUIResources.getText("label", "Port:"));
        label.setLabelFor(portField);
        panel.add(label);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(portField);
        // Restricts typing in the port field to integers from 1 to 65535.
        applyFilter(portField, new IntegerDocumentFilter(1, 65535));
        portField.setEnabled(portEditable);
        portField.setEditable(portEditable);

        contentPane.add(panel);

        contentPane.add(Box.createVerticalStrut(10));

        // Reason
        if (reason != null && ((reason = reason.trim()).length() > 0)) {
            for (int i = reason.indexOf('\n', 0); i == 0; i = reason.indexOf('\n', 0)) {
                reason = reason.substring(1);
            }
            // Splits the reason at its first newline, with i++ skipping the newline itself; for
            // "Lookup failed\nCheck name" line1 is "Lookup failed" and line2 is "Check name", and
            // any later newlines stay inside line2.
            int i = reason.indexOf('\n', 0);
            String line1, line2;
            if (i > 0) {
                line1 = reason.substring(0, i++);
                line2 = reason.substring(i);
            }
            else {
                line1 = reason;
                line2 = null;
            }
            panel = new Box(BoxLayout.LINE_AXIS);
            label = new JLabel(line1);
            final Font italicFont = label.getFont().deriveFont(Font.ITALIC);
            label.setFont(italicFont);
            panel.add(label);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);
            // The second label is added only when the text after the newline is not blank.
            if (line2 != null && line2.trim().length() > 0) {
                contentPane.add(Box.createVerticalStrut(4));
                panel = new Box(BoxLayout.LINE_AXIS);
                label = new JLabel(line2);
                label.setFont(italicFont);
                panel.add(label);
                panel.add(Box.createHorizontalGlue());
                contentPane.add(panel);
            }
            contentPane.add(Box.createVerticalStrut(10));
        }

        // Buttons
        final Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
        buttonPanel.add(Box.createHorizontalGlue());

        final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
        cancel.addActionListener(this);
        // With the port locked, Cancel is hidden, leaving OK or closing the window as the only
        // ways out.
        cancel.setVisible(portEditable);

        layoutConfirmationButtons(buttonPanel, ok, cancel);
        contentPane.add(buttonPanel);

        // Finish pane and dialog
        contentPane.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        setContentPane(contentPane);
        setResizable(false);
        final JRootPane rootpane = getRootPane();
        rootpane.setDefaultButton(ok);
        ok.addActionListener(this);
        // Because each field has an action listener, Enter inside a field fires FocusTransferer
        // and moves focus to the next component instead of acting on the default button.
        final ActionListener listener = new FocusTransferer();
        portField.addActionListener(listener);
        addressField.addActionListener(listener);
        nameField.addActionListener(listener);

        addressField.setInputVerifier(GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
        nameField.setInputVerifier(GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);

        // Must run before the add-mode check below, which reads the name that setServer puts into
        // nameField.
        setServer(serverURL);
        // If we're adding a server, look up the address from the name when
        // the address field gains focus.
        String key = nameField.getText().trim();
        // Add mode means the name is blank or still DEFAULT_NAME; since setServer falls back to
        // the address for an empty name, a blank name needs a blank address too.
        boolean isAdd = (key == null || key.isBlank() || DEFAULT_NAME.equals(key));
        if (isAdd) {
            addressField.addFocusListener(new FocusHandler());
        }

        // Caps the port field's width at its column count times the width of '0', for example 6 ×
        // 7 px = 42 px, so the BoxLayout row does not stretch it.
        Dimension size = portField.getMaximumSize();
        size.width = portField.getColumns() * portField.getFontMetrics(portField.getFont()).charWidth('0');
        portField.setMaximumSize(size);

        // Giving the name label the address label's size lines the name field up with the address
        // field.
        size = addresslabel.getPreferredSize();
        namelabel.setPreferredSize(size);

        pack();
        WindowPositioner.setLocationRelativeTo(getParent(), this);
        if (nameField.isEnabled()) nameField.requestFocusInWindow();
        if (portEditable) initCancelButton(cancel);
        // The dialog becomes visible from inside its own constructor, after sizing, positioning
        // and the initial focus request are done.
        setVisible(true);
    }

    @Override
    @Deprecated
    public void show() {
        // AWT routes setVisible(true) through this deprecated method, so every opening starts out
        // as cancelled.
        cancelled = true;
        super.show();
    }

    @Override
    @Deprecated
    public void hide() {
        // hide runs before dispose in both branches of actionPerformed, so it sees the final
        // cancelled flag and drops the server only when OK did not succeed.
        if (cancelled) {
            server = null;
        }
        super.hide();
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        setCursor(CGenericFrame.DEFAULT_WAIT_CURSOR);
        final Object source = evt.getSource();
        if (source == ok) {
            String name = nameField.getText().trim();
            if (name.length() > 0) {
                String host = addressField.getText().trim();
                if (host.length() > 0) {
                    final String port = portField.getText().trim();
                    if (port.length() > 0) {
                        // portNumber stays -1 unless parsing succeeds with a value no greater than
                        // 65535; for example "70000" becomes -1 and the port field shows the error
                        // feedback.
                        int portNumber = -1;
                        try {
                            portNumber = Integer.parseInt(port);
                            if (portNumber > 65535) portNumber = -1;
                        }
                        finally {
                            if (portNumber >= 0) {
                                final Matcher m = Pattern.compile("(?:.+)://(.+)").matcher(host);
                                if (m.matches() && m.groupCount() > 0) {
                                    host = m.group(1);
                                }
                                // A bracketed host, or one containing a colon, is treated as IPv6
                                // and must pass CUtils.isValidIPv6Address; otherwise the address
                                // field signals an error and the dialog stays open.
                                if ((host.matches("\\[.+\\]") || host.contains(":")) && !CUtils.isValidIPv6Address(host)) {
                                    CDebug.provideErrorFeedback(addressField);
                                }
                                else {
                                    cancelled = false;
                                    // With an existing server and the same host and port, a
                                    // permanent server is renamed in place, while any other server
                                    // counts as changed only if its editable name differs; for
                                    // example, renaming "Lab" to "Lab 2" on a non-permanent server
                                    // yields a new URL.
                                    boolean changed = (server == null || portNumber != server.getPort() || !host.equals(server.getAddress()));
                                    if (!changed) {
                                        if (server.isPermanent()) {
                                            server.setName(name);
                                        }
                                        else if (nameField.isEnabled() && nameField.isEditable() && !name.equals(server.getName())) {
                                            changed = true;
                                        }
                                    }
                                    if (changed) {
                                        // Replaces the server with a new URL built from the
                                        // entered values, so the caller gets a different object
                                        // than the one passed in.
                                        server = createServiceURL(name, host, portNumber);
                                    }
                                    hide();
                                    dispose();
                                }
                            }
                            else {
                                CDebug.provideErrorFeedback(portField);
                            }
                        }
                    }
                    else {
                        CDebug.provideErrorFeedback(portField);
                    }
                }
                else {
                    CDebug.provideErrorFeedback(addressField);
                }
            }
            else {
                CDebug.provideErrorFeedback(nameField);
            }
        }
        else {
            // Any source other than OK, which in this dialog is Cancel, closes with cancelled
            // still true.
            hide();
            dispose();
        }
        setCursor(Cursor.getDefaultCursor());
    }

    public boolean cancelled() {
        return cancelled;
    }

    public ServiceURL getServer() {
        return server;
    }

    /**
     * Builds a URL from the default name, address and port, the same values an empty dialog shows.
     */
    public static ServiceURL createServiceURL() {
        return createServiceURL(DEFAULT_NAME, DEFAULT_ADDRESS, DEFAULT_PORT);
    }

    private static ServiceURL createServiceURL(final String name, final String address, final int port) {
        return new KaliURL(name, address, port, false, true);
    }

    private void setServer(final ServiceURL serverURL) {
        this.server = serverURL;

        final String name, address, port;
        if (serverURL == null) {
            name = DEFAULT_NAME;
            address = DEFAULT_ADDRESS;
            port = String.valueOf(DEFAULT_PORT);
        }
        else {
            name = serverURL.getName();
            address = serverURL.getAddress();
            port = String.valueOf(serverURL.getPort());
        }

        // An empty or null name falls back to the address, so the name field is never blank unless
        // the address is too.
        nameField.setText(((name == null || name.isEmpty()) ? address : name));
        addressField.setText(address);
        portField.setText(port);
    }


    /**
     * Shared by all three text fields; it moves focus from whichever field fired the action to the
     * next component.
     */
    private static class FocusTransferer implements ActionListener {
        @Override
        public final void actionPerformed(final ActionEvent event) {
            final Component source = (Component) event.getSource();
            source.transferFocus();
        }
    }


    /**
     * Reacts only to a permanent focus move from the name field to the address field, starts a
     * lookup only while the address is still the default, and removes itself after that first move
     * so at most one lookup runs.
     */
    private class FocusHandler extends FocusAdapter {
        @Override
        public final void focusGained(final FocusEvent event) {
            if (!event.isTemporary() && event.getComponent() == addressField && event.getOppositeComponent() == nameField) {
                if (DEFAULT_ADDRESS.equals(addressField.getText())) {
                    final Cursor savedCursor = getCursor();
                    final LookupHost lookupHost = new LookupHost(nameField.getText().trim(), savedCursor);

                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    lookupHost.execute();
                }
                addressField.removeFocusListener(this);
            }
        }


        private final class LookupHost extends SwingWorker<String, Void> {
            private final String name;
            private final Cursor restore;

            private LookupHost(final String name, final Cursor restore) {
                this.name = name;
                this.restore = restore;
            }

            @Override
            protected final void done() {
                setCursor(restore);
                String address;
                try {
                    address = get();
                }
                catch (ExecutionException | InterruptedException e) {
                    address = null;
                }
                if (address != null) {
                    if (DEFAULT_ADDRESS.equals(addressField.getText()) && !address.equals(DEFAULT_ADDRESS)) {
                        addressField.setText(address);
                    }
                }
            }

            @Override
            protected final String doInBackground() throws UnknownHostException {
                final InetAddress inetAddress = InetAddress.getByName(name);
                return inetAddress.getHostAddress();
            }
        }
    }
}
