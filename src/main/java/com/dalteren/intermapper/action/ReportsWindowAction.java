/*
 * Opens the server's reports web page for a set of IMIDs. actionPerformed collects the IMIDs of
 * the selected devices, or of the map or connection when nothing is selected. openReportsWindow
 * then checks the protocol version, administrator rights and database configuration, showing a
 * message dialog for each refusal. When all checks pass, ReportsOpener builds an XML source list
 * and requests the reports server URL and auth key through URLListener and KeyListener, counting
 * outstanding replies with a NonBlockingSemaphore. Once both replies arrive, run builds a URL
 * holding the deflated, Base64-encoded XML and, if a key came back, an AES-encrypted SHA-1 hash of
 * that XML, then passes the URL to URLHandler.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Open the reports window.  This allows users to generate
 * database reports.
 *
 */
public class ReportsWindowAction extends ConnectionAction {
    /**
     * Create a ReportsWindowAction for the specified document.
     *
     * @param pane      the document this action will act on
     */
    public ReportsWindowAction(CIMDocPanel pane) {
        super("reports-window", pane);
    }

    /**
     * Enable or disable this action.
     *
     * @param enabled   whether this action is enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // The version check applies only to an enable request on a connected document; a
        // disconnected document passes the request through unchanged.
        if (enabled && docPanel.isConnected()) {
            enabled = false;

            // No connection or no known version leaves the action disabled; a version comparing at
            // or after "1.3" enables it.
            IMConnection c = docPanel.getServer();
            if (c != null) {
                Version serverVersion = c.getProtocolVersion();
                enabled = (serverVersion != null) && (serverVersion.compareTo("1.3") >= 0);
            }
        }
        super.setEnabled(enabled);
    }

    /** {@inheritDoc} This action also applies in table view. */
    @Override
    public boolean supportsListView() {
        return true;
    }

    /**
     * This action does not block activity in other documents.
     *
     * @return <code>false</code>
     */
    @Override
    protected boolean isDocumentModal() {
        return false;
    }

    /**
     * React to this action.
     *
     * @param evt	the event that triggered this action
     */
    public void actionPerformed(ActionEvent evt) {
        IMConnection conn = docPanel.getServer();
        if ((conn != null) && docPanel.isConnected()) {
            // Null entries and null IMIDs are dropped, so the list may end up empty, which
            // ReportsOpener reports as an error.
            List<Object> l = new LinkedList<Object>();

            if (!docPanel.isSelectionEmpty()) {
                Iterator<DeviceListEntry> e = docPanel.getSelectedDevices();
                while (e.hasNext()) {
                    DeviceListEntry dle = e.next();
                    if (dle != null) {
                        Object imid = dle.getIMID();
                        if (imid != null) {
                            l.add(imid);
                        }
                    }
                }
            }
            else {
                // With no selection, the report covers the current map or, if there is no map, the
                // connection itself.
                Object imid;
                Map map = getMap();
                if (map != null) {
                    imid = map.getIMID();
                }
                else {
                    imid = conn.getIMID();
                }
                if (imid != null) {
                    l.add(imid);
                }
            }

            openReportsWindow(l.iterator(), conn, docPanel);
        }
        else {
            // Without a connected server, only error feedback is given on the current view.
            CDebug.provideErrorFeedback(docPanel.getCurrentView());
        }
    }

    /**
     * Actually open the report window.  Basically takes a set
     * of IMIDs to display and opens the reports server page for them.
     *
     * @param imids     the IMIDs to show
     * @param conn      the connection to the InterMapper Server
     * @param comp      the component that will be the parent of any message dialog
     */
    public static void openReportsWindow(Iterator<Object> imids, IMConnection conn, Component comp) {
        // The version is checked again here because this public static method can be called
        // without going through setEnabled.
        Version serverVersion = conn.getProtocolVersion();
        if ((serverVersion == null) || (serverVersion.compareTo("1.3") < 0)) {
            String status = GUIResources.getText("errors", "Unable to open reports.");
            // The reason joins two localized texts with a newline; the second has the version
            // string substituted for its {0} placeholder.
            String reason = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.") + "\n" + MessageFormat.format(GUIResources.getText("errors", "Please upgrade the server to {0} or later."), "5.4");
            String title = GUIResources.getText("errors", "Unimplemented Feature");

            OptionDialogFactory.showMessageDialog(
                SwingUtilities.windowForComponent(comp), status, reason, title,
                JOptionPane.ERROR_MESSAGE);
        }
        else {
            String title = null;
            String status = null;
            String reason = null;
            // The message type stays ERROR except for the unconfigured-database case, which uses
            // WARNING.
            int messageType = JOptionPane.ERROR_MESSAGE;
            if (conn.getUsers().isAdmin()) {
                if (conn.isDatabaseConfigured()) {
                    // The opener starts its property requests in its constructor and finishes
                    // through callbacks, so no reference to it is kept.
                    new ReportsOpener(conn, imids);
                }
                else {
                    title = GUIResources.getText("errors", "Reports Unavailable");
                    status = GUIResources.getText("errors", "The reports database is not available.");
                    reason = GUIResources.getText("errors", "The Reports Server may not be enabled or may still be starting.  Check the \\U2\\Server Settings\\P0\\ for more information.");
                    messageType = JOptionPane.WARNING_MESSAGE;
                }
            }
            else {
                title = GUIResources.getText("errors", "Access Denied");
                status = GUIResources.getText("errors", "Administrator access required.");
                reason = GUIResources.getText("errors", "Only administrators can access reports.");
            }

            // status is set only on refusal paths, so the success path shows no dialog.
            if (status != null) {
                // When the built message is a JEditorPane or IMMLPane, a MessageLinkListener is
                // attached so that links in the reason text can be followed.
                Component message = OptionDialogFactory.constructMessageComponent(status, reason);
                if (message instanceof JEditorPane) {
                    JEditorPane messageTextPane = (JEditorPane)message;
                    messageTextPane.addHyperlinkListener(
                        new MessageLinkListener(comp, conn));
                }
                else if (message instanceof IMMLPane) {
                    ((IMMLPane)message).addHyperlinkListener(
                        new MessageLinkListener(comp, conn));
                }
                // The dialog is document modal and parented on the window that holds comp.
                OptionDialogFactory.showMessageDialog(
                    SwingUtilities.windowForComponent(comp), message, title, messageType,
                    CGenericDialog.DOCUMENT_MODAL, true);
            }
        }
    }


    /**
     * Listen for actions on a message dialog's links.
     */
    private static class MessageLinkListener implements HyperlinkListener {
        /**
         * component parents the server settings editor, and connection is the server whose
         * settings are opened.
         */
        private final Component component;
        private final IMConnection connection;

        MessageLinkListener(Component comp, IMConnection conn) {
            component = comp;
            connection = conn;
        }

        public void hyperlinkUpdate(HyperlinkEvent e) {
            HyperlinkEvent.EventType type = e.getEventType();
            Component message = (Component)e.getSource();
            // Entering and leaving a link only swap the cursor; any other event type opens the
            // server settings with "Reports Server" and then closes the message dialog.
            if (type == HyperlinkEvent.EventType.ENTERED) {
                message.setCursor(GraphicsUtilities.LINK_CURSOR);
            }
            else if (type == HyperlinkEvent.EventType.EXITED) {
                message.setCursor(null);
            }
            else {
                EditServerSettingsAction.editServerSettings(component, connection, "Reports Server");

                Window window = SwingUtilities.windowForComponent(message);
                if (window != null) {
                    // The dialog window is hidden and disposed once the settings editor has been
                    // requested.
                    window.setVisible(false);
                    window.dispose();
                }
            }
        }
    }


    /**
     * Retrieve the information necessary to properly open the report
     * window, then display it.  This class is a <code>Runnable</code> so
     * that it can properly handle the separate property retrieval methods
     * and the GUI updates.
     * <p>
     * A semaphore counts the outstanding property replies -- the reports
     * server URL and the auth key.  Once both have been received the run
     * method fires which does all our work.
     */
    private static class ReportsOpener implements Runnable {
        /**
         * The semaphore tracks outstanding holds; run fires once it becomes clear.
         */
        private final NonBlockingSemaphore semaphore;
        private final String xml;

        /**
         * url and authKey are filled in by the listener callbacks and stay null when a reply
         * fails.
         */
        private String url;
        private String authKey;

        /**
         * Create a new reports opener.
         *
         * @param conn      the IM Server to contact for properties
         * @param imids     a lists of IMIDs to display in the report
         */
        ReportsOpener(IMConnection conn, Iterator<Object> imids) {
            semaphore = new NonBlockingSemaphore();

            // Construct the XML for the report
            StringBuilder xmlBuf = new StringBuilder(128);
            xmlBuf.append("<report><sources>");

            int xmlLen = xmlBuf.length();
            while (imids.hasNext()) {
                Object imid = imids.next();
                if (imid != null) {
                    xmlBuf.append("<source imid='").append(imid).append("'/>");
                }
            }
            // Requests are sent only if at least one source was appended. For example, IMIDs 7 and
            // 9 give "<report><sources><source imid='7'/><source imid='9'/></sources></report>".
            if (xmlBuf.length() > xmlLen) {
                // Three holds are taken: one by the constructor and one per property request.
                // Because the constructor releases its own hold last, a reply that arrives before
                // the second request is sent cannot make the semaphore clear early.
                semaphore.increment();

                xmlBuf.append("</sources></report>");
                xml = xmlBuf.toString();

                semaphore.increment();
                conn.getProperty("pref.reportsserver.url", new URLListener(conn.getHost(), this));

                semaphore.increment();
                conn.getProperty("reports.authkey", new KeyListener(this));

                // Releasing the constructor's hold here means run fires on whichever of the three
                // releases comes last.
                decrementSemaphore();
            }
            else {
                // With no IMIDs, no request is sent and run is never scheduled; only error
                // feedback is given.
                xml = null;

                CDebug.provideErrorFeedback(null);
                CDebug.error("Reports", "No selected IMIDs to report on.");
            }
        }

        /**
         * Set the reports URL to use.
         *
         * @param url   the URL to use
         */
        public void setURL(String url) {
            // Each setter releases one hold, and the reply that arrives last triggers run.
            this.url = url;
            decrementSemaphore();
        }

        /**
         * Set the secret authentication code to use.
         *
         * @param key   the key to use
         */
        public void setAuthKey(String key) {
            this.authKey = key;
            decrementSemaphore();
        }

        /**
         * {@inheritDoc} Handle opening the report.
         */
        public void run() {
            if (xml == null) {
                CDebug.provideErrorFeedback(null);
                CDebug.error("Reports", "No selected devices to report on.");
            }
            else if (url != null) {
                StringBuilder fullURL = new StringBuilder(256);
                if (!url.startsWith("http")) {
                    fullURL.append("https://");
                }
                fullURL.append(url);
                if (!url.endsWith("/")) {
                    fullURL.append('/');
                }

                // Base servlet
                fullURL.append("~imreports/");

                // Current XML code
                int baseURLLen = fullURL.length();
                // baseURLLen marks the URL before the report parameter. If compression or encoding
                // throws, nothing is appended, and the length check below then skips opening the
                // URL.
                try {
                    // Compress the XML
                    ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
                    OutputStream deflatedStream = new DeflaterOutputStream(byteArrayOutput);
                    OutputStreamWriter writer = new OutputStreamWriter(deflatedStream);
                    writer.write(xml);
                    writer.flush();
                    // Closing the writer also closes the deflater stream, which finishes the
                    // compressed data before the bytes are read.
                    writer.close();
                    byte[] bytes = byteArrayOutput.toByteArray();

                    // Then base64 encode it with the alternate alphabet
                    String encodedXML = Base64Util.encodeAlt(bytes);

                    // Append it as the report parameter
                    fullURL.append("?report=").append(encodedXML);
                } catch (Exception e) {
                    CDebug.provideErrorFeedback(null);
                    CDebug.error("Reports", "Could not encode XML for URL.", e);
                }
                // The URL is opened only if the report parameter was appended.
                if (fullURL.length() > baseURLLen) {

                    // Secret authentication token
                    if (authKey != null) {
                        // Pad the AES key with zeros to a multiple of 16 bytes
                        byte[] keyBytes = Base64Util.decode(authKey);
                        // The decoded key is padded with zero bytes up to the next multiple of 16.
                        // For example, 20 bytes become 32, while 16 or 32 bytes are used as they
                        // are.
                        if (keyBytes.length % 16 != 0) {
                            int size = (keyBytes.length / 16 + 1) * 16;
                            byte[] tmp = new byte[size];
                            System.arraycopy(keyBytes, 0, tmp, 0, keyBytes.length);
                            keyBytes = tmp;
                        }

                        byte[] authBytes = null;
                        try {
                            // Encrypt the SHA-1 hash of the XML
                            MessageDigest md = MessageDigest.getInstance("SHA-1");
                            md.update(xml.getBytes("UTF-8"));
                            byte[] xmlHash = md.digest();

                            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
                            // The 20-byte SHA-1 digest of the UTF-8 XML is encrypted with the
                            // padded key using the provider's default transformation for "AES".
                            Cipher cipher = Cipher.getInstance("AES");
                            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                            authBytes = cipher.doFinal(xmlHash);
                        } catch (Exception e) {
                            CDebug.provideErrorFeedback(null);
                            CDebug.error("Reports", "Could not create auth token for URL.", e);
                        }

                        // If hashing or encryption failed, the URL is still opened, just without
                        // the auth parameter.
                        if ((authBytes != null) && (authBytes.length > 0)) {
                            try {
                                // Then base64 encode it with the alternate alphabet
                                String encodedXML = Base64Util.encodeAlt(authBytes);

                                // Append it as the auth parameter
                                fullURL.append("&auth=").append(encodedXML);
                            } catch (Exception e) {
                                CDebug.provideErrorFeedback(null);
                                CDebug.error("Reports", "Could not encode auth key for URL.", e);
                            }
                        }
                    }

                    // URLHandler is given the finished URL, with or without the auth parameter.
                    URLHandler.openURL(fullURL.toString());
                }
            }
            else {
                // No URL came back from the server, so nothing is opened.
                CDebug.provideErrorFeedback(null);
                CDebug.error("Reports", "Could not get URL from server.");
            }
        }

        /** Decrement our internal semaphore, then check whether it is clear. */
        private void decrementSemaphore() {
            semaphore.decrement();
            checkSemaphore();
        }

        /** Check the internal semaphore and fire this as a Runnable object. */
        private void checkSemaphore() {
            if (semaphore.isClear()) {
                // run executes directly on the event dispatch thread; from any other thread it is
                // queued with invokeLater, so the URL work always runs on that thread.
                if (EventQueue.isDispatchThread()) {
                    run();
                }
                else {
                    EventQueue.invokeLater(this);
                }
            }
        }
    }


    /**
     * Retrieve the reports server URL for the reports opener.
     */
    private static class URLListener implements KaliEventListener {
        private final String hostname;
        private final ReportsOpener opener;

        /**
         * Create a new listener.
         *
         * @param host  the host name to use as the "same host"
         * @param ro    the reports opener using this listener
         */
        URLListener(String host, ReportsOpener ro) {
            // hostname replaces the ${SAMEHOST} placeholder in the configured URL.
            hostname = host;
            opener = ro;
        }

        /**
         * Handle a Kali response from the InterMapper Server.
         *
         * @param evt   the event that contains the Kali response
         */
        public void handleKaliResponse(KaliResponse evt) {
            String value = null;
            if (evt.getResponseCode() == KaliResponse.OK) {
                Object val = evt.getValue();
                // A map reply is searched for the requested key; any other reply value is used
                // directly.
                if (val instanceof java.util.Map) {
                    @SuppressWarnings("unchecked")
                    java.util.Map<Object, Object> m = (java.util.Map<Object, Object>)val;
                    val = m.get("pref.reportsserver.url");
                }
                if (val != null) {
                    value = val.toString().trim();
                }
            }

            if (value != null) {
                value = value.replaceAll("\\$\\{SAMEHOST\\}", hostname);
            }
            // This is called even with null, so a failed reply still releases its hold and run
            // reports the missing URL.
            opener.setURL(value);
        }

        /**
         * Handle a Kali update from the InterMapper Server.
         *
         * @param evt   the Kali update from the server
         */
        public void handleKaliUpdate(KaliUpdate evt) {
            // Since we never request an update, they should not arrive
        }
    }


    /**
     * Retrieve the reports auth key for the reports opener.
     */
    private static class KeyListener implements KaliEventListener {
        private final ReportsOpener opener;

        /**
         * Create a new listener.
         *
         * @param ro    the reports opener using this listener
         */
        KeyListener(ReportsOpener ro) {
            opener = ro;
        }

        /**
         * Handle a Kali response from the InterMapper Server.
         *
         * @param evt   the event that contains the Kali response
         */
        public void handleKaliResponse(KaliResponse evt) {
            String value = null;
            if (evt.getResponseCode() == KaliResponse.OK) {
                Object val = evt.getValue();
                if (val instanceof java.util.Map) {
                    @SuppressWarnings("unchecked")
                    java.util.Map<Object, Object> m = (java.util.Map<Object, Object>)val;
                    // Same lookup as URLListener, using the auth key property name.
                    val = m.get("reports.authkey");
                }
                if (val != null) {
                    value = val.toString().trim();
                }
            }

            // This is called even with null, so a failed reply still releases its hold; a null key
            // only means the auth parameter is left off.
            opener.setAuthKey(value);
        }

        /**
         * Handle a Kali update from the InterMapper Server.
         *
         * @param evt   the Kali update from the server
         */
        public void handleKaliUpdate(KaliUpdate evt) {
            // Since we never request an update, they should not arrive
        }
    }
}
