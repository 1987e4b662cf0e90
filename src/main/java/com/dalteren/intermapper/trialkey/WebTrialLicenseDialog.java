/*
 * Shows a modal dialog that wraps a WebTrialLicensePane and passes the pane's action commands to
 * its own ActionListeners. When built with a server connection, it asks that server for its system
 * preferences; ServerSysInfoListener parses the reply and sends the OS version and Ethernet MAC
 * addresses to the pane. sendServerLicense sends a registration property to the server with this
 * dialog as responder, so the result comes back through handleKaliResponse. That method shows any
 * message, closes the dialog on success and restores the cursor. dispose makes sure listeners hear
 * a cancel command once if the dialog closes by any other route.
 */
package com.dalteren.intermapper.trialkey;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.LicenseStringUtils;
import com.dalteren.intermapper.WelcomeWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WebTrialLicenseDialog extends CGenericDialog
        implements ActionListener, KaliEventResponder {
    private final List<ActionListener> listeners = new LinkedList<>();
    private final WebTrialLicensePane webTrialPane;
    /**
     * When true, a successful request is not passed on to listeners (see actionPerformed).
     */
    private final boolean bLaunchedDirectly;
    private WebTrialLicenseInfo webTrialInfo = null;
    private boolean cancelled = false;

    /**
     * Set only within handleKaliResponse, where it is cleared again: a success while it is true
     * leaves the dialog open.
     */
    private boolean bInSilentVerification = false;
    /**
     * Guards against firing the cancel command twice: actionPerformed sets it on an explicit
     * cancel, and dispose sets it before firing.
     */
    private boolean bInClosingDialog = false;

    public WebTrialLicenseDialog(final Window w, WebTrialLicenseInfo webTrialInfo,
            boolean bLaunchedDirectly) {
        this(w, GUIResources.getText("title", "Request Trial License for InterMapper RemoteAccess"),
                (IMConnection) null, webTrialInfo, bLaunchedDirectly);
    }

    public WebTrialLicenseDialog(final Window w, final IMConnection connection,
            WebTrialLicenseInfo webTrialInfo, boolean bLaunchedDirectly) {
        this(w, GUIResources.getText("title", "Request Trial License for InterMapper Server"),
                connection, webTrialInfo, bLaunchedDirectly);
    }

    /**
     * Both public constructors funnel here; connection may be null, in which case no server system
     * info is requested.
     */
    private WebTrialLicenseDialog(final Window w, final String title,
            final IMConnection connection, WebTrialLicenseInfo trialInfo,
            boolean bLaunchedDirectly) {
        super(w, title, true); // modal dialog
        this.bLaunchedDirectly = bLaunchedDirectly;
        webTrialInfo = trialInfo;
        webTrialPane = new WebTrialLicensePane(webTrialInfo, connection, bLaunchedDirectly);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        CDebug.registerObject(this);

        final JPanel contentPane = new JPanel(new BorderLayout(4, 8));
        contentPane.add(webTrialPane);

        setContentPane(contentPane);
        webTrialPane.setWebTrialDialog(this);
        webTrialPane.addActionListener(this);

        pack();
        setResizable(false);
        if (CUtils.isLinux) {
            WelcomeWindow.hideWelcomeWindow();
        }
        // A null reference component centres the dialog rather than placing it relative to another
        // window.
        WindowPositioner.setLocationRelativeTo(null, this);
        if (connection != null) {
            webTrialPane.setServerHostName(connection.getHost());
            final boolean useCache = false;
            final boolean trialRegistration = true;
            // The reply arrives later through ServerSysInfoListener, which fills in the server OS
            // and MAC addresses on the pane.
            connection.getProperty("pref.info.sys.*", new ServerSysInfoListener(), false, true);
        }
    }

    /**
     * Here, dispose() is the deliverer of last resort, so make the call to fireActionPerformed()
     * if it's necessary.
     */
    @Override
    public void dispose() {
        // Unless the dialog is already closing through its own cancel handling, tell the
        // listeners that the trial request was cancelled.
        if (!bInClosingDialog) {
            // Set before firing so that a listener which calls dispose again does not cause a
            // second cancel event.
            bInClosingDialog = true;
            fireActionPerformed(WebTrialLicenseInfo.TRIAL_REQUEST_CANCEL);
        }
        super.dispose();
    }

    @Override
    public void setFont(final Font f) {
        super.setFont(f);
        webTrialPane.setFont(f);
        webTrialPane.revalidate();
    }

    public boolean isFreeVersion() {
        // Assumes the trial info passed to the constructor was not null.
        return webTrialInfo.freeVersion;
    }

    public void pressSubmitButton() {
        if (webTrialPane != null) {
            webTrialPane.pressSubmitButton();
        }
    }

    /**
     * Does nothing unless the info is of the server licence type. The key is validated first to
     * obtain its licence type, which goes into the registration XML. The server's answer comes
     * back to this dialog's handleKaliResponse.
     */
    public void sendServerLicense(final IMConnection connection,
            final WebTrialLicenseInfo licenseInfo) {
        if (licenseInfo == null) {
            return;
        }
        if (licenseInfo.isServerLicenseType()) {
            Map<String, String> detailValues = new HashMap<String, String>();
            int licenseType =
                    LicenseStringUtils.validateTextAreaInput(licenseInfo.getLicenseKey(),
                            connection, detailValues, true, (byte) 2);
            final String xmlStr = LicenseStringUtils.createRegisterXML(licenseInfo.getLicenseKey(),
                    licenseInfo.getUserName(), licenseType);
            // A negative result means the property could not be sent, reported here as a lost
            // connection.
            if (connection.setProperty("pref.license.base.*", xmlStr, this) < 0) {
                com.dalteren.gui.MessageDisplayer.displayMessage(this, "Error in registering license",
                        "Server is not connected", "Registering For InterMapper",
                        JOptionPane.ERROR_MESSAGE, false);
            }
        }
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Lets response handlers that run off the Swing thread touch the UI; a null runnable is
     * skipped so callers can pass an optional step.
     */
    private void nowOrLater(final Runnable r) {
        if (r != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                SwingUtilities.invokeLater(r);
            }
        }
    }

    @Override
    public void handleKaliResponse(final KaliResponse evt) {
        int responseCode = evt.getResponseCode();
        boolean haveMessage = responseCode == 202;
        boolean isOK = responseCode == 200 || haveMessage;
        Runnable enabler = () -> setEnabledControls(true);

        Runnable closer;
        Runnable msgDisplayer;
        if (isOK) {
            if (bInSilentVerification) {
                // A silent verification keeps the dialog open.
                bInSilentVerification = false;
                closer = null;
            } else {
                cancelled = false;

                closer = () -> {
                    setVisible(false);
                    dispose();
                };
            }

            // Code 202 carries a warning text as the response value.
            if (haveMessage) {
                msgDisplayer = new MessageDisplayer((String) evt.getValue(), "",
                        GUIResources.getText("errors", "Server Warning"),
                        CUtils.isMac ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.PLAIN_MESSAGE);
            } else {
                msgDisplayer = null;
            }
        } else {
            String status = null;
            String title = null;
            String msg = null;
            switch (responseCode) {
                case 300:
                    title = GUIResources.getText("errors", "Unimplemented Feature");
                    status = GUIResources.getText("errors", "Unable to register InterMapper.");
                    msg = (String) evt.getValue();
                    break;
                case 401:
                case 406:
                    title = GUIResources.getText("errors", "Registration Error");
                    status = GUIResources.getText("errors", "Unable to register InterMapper.");
                    msg = (String) evt.getValue();

                    // Special case: an InterMapper RemoteAccess serial number was entered
                    // where a server serial number is expected.
                    String serial = webTrialInfo.getLicenseKey();
                    if (serial != null && !serial.isEmpty()
                            && (serial.startsWith("IMRemoteAccess")
                            || serial.startsWith("IMRemoteAccessPool"))) {
                        msg = GUIResources.getText("errors",
                                "''{0}'' appears to be an InterMapper RemoteAccess serial number.");
                        msg = MessageFormat.format(msg, serial);
                        status = GUIResources.getText("errors",
                                "Unable to register InterMapper server.");
                    }
                    break;
                case 407:
                    title = GUIResources.getText("errors", "Server Settings not Open");
                    status = GUIResources.getText("errors", "Unable to register InterMapper.");
                    msg = (String) evt.getValue();
                    break;
                default:
                    title = GUIResources.getText("errors", "Registration Error");
                    status = GUIResources.getText("errors", "Unable to register InterMapper.");
                    msg = KaliDebug.handleError(evt);
                    break;
            }
            closer = null;
            if (msg != null) {
                // Trimming first means a message that ends in line breaks does not produce an
                // empty reason.
                msg = StringUtils.trimEnds(msg, " \r\n", true);
                // Example: "Key rejected\nWrong product" gives status "Key rejected" and reason
                // "Wrong product"; eol++ moves past the newline. With no newline, indexOf returns
                // -1, eol becomes 0, the whole text is the reason and the default status is kept.
                int eol = msg.indexOf('\n', 0); // the first line becomes the status
                if (eol > 0) {
                    status = msg.substring(0, eol++);
                } else if (eol == 0) {
                    ++eol;
                } else {
                    eol = 0;
                }
                String reason = msg.substring(eol);
                msgDisplayer = new MessageDisplayer(status, reason, title, JOptionPane.ERROR_MESSAGE);
            } else {
                msgDisplayer = null;
            }
        }

        if (msgDisplayer != null) {
            nowOrLater(msgDisplayer);
        }
        nowOrLater(closer);
        // Runs on every response, so the wait cursor is always cleared.
        nowOrLater(enabler);
    }

    public void addActionListener(final ActionListener l) {
        // Duplicates and null are ignored, so each listener is notified at most once per event.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeActionListener(final ActionListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    /**
     * Passed straight to the pane, which shows the result of validating the request.
     */
    public void setValidationResult(int errorCode, String errorMessage) {
        webTrialPane.setValidationResult(errorCode, errorMessage);
    }

    /**
     * Passes the server's network interface addresses to the trial request pane.
     *
     * @param addresses MAC addresses of the server, or null if they are not known.
     */
    public void setServerMacAddresses(List<String> addresses) {
        // The true flag is passed as is to the pane along with the list; an empty list means the
        // reply had no matching Ethernet lines.
        webTrialPane.setMacAddresses(addresses, true);
    }

    public void setServerOs(String os) {
        webTrialPane.setServerOs(os);
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        final Object source = evt.getSource();
        if (source == webTrialPane) {
            String command = evt.getActionCommand();
            if (command != null && !command.isEmpty()) {
                boolean propagate = false;
                // Commands are trimmed and lowercased before matching, so the WebTrialLicenseInfo
                // command constants have to stay lowercase to be found here. Commands with no
                // case, such as the sent notice, are not passed on.
                switch (command.trim().toLowerCase()) {
                    case WebTrialLicenseInfo.TRIAL_REQUEST_CANCEL:
                        // Set before the dialog is hidden so that a later dispose does not fire a
                        // second cancel.
                        bInClosingDialog = true;
                        setVisible(false);
                        propagate = true;
                        break;
                    case WebTrialLicenseInfo.TRIAL_REQUEST_SUCCESS:
                        propagate = !bLaunchedDirectly;
                        break;
                    case WebTrialLicenseInfo.TRIAL_REQUEST_FAILED:
                    case WebTrialLicenseInfo.TRIAL_REQUEST_EXPIRED:
                    case WebTrialLicenseInfo.TRIAL_REGISTER_LICENSE:
                        propagate = true;
                        break;
                    case "trial_pane_resize": {
                        // Size the dialog to the WebTrialLicensePane's preferred size corrected
                        // for the dialog decorations.
                        final Insets insets = getInsets();
                        final Dimension dmSize = webTrialPane.getPreferredSize();
                        dmSize.width += (insets.left + insets.right);
                        // The extra 20 pixels of height are added on top of the insets. Example: a
                        // preferred size of 400x300 with insets of 22 on top and 0 elsewhere gives
                        // 400x342.
                        dmSize.height += (insets.top + insets.bottom + 20);
                        setSize(dmSize);

                        // Give the pane a poke once the resize has been processed.
                        SwingUtilities.invokeLater(() -> webTrialPane.poke());
                    }
                    break;
                    case WebTrialLicenseInfo.TRIAL_REQUEST_SENT:
                        break;
                }
                if (propagate) {
                    fireActionPerformed(command);
                }
            }
        }
    }

    /**
     * Iterates over an array copy so listeners can add or remove themselves during delivery. One
     * event object is built lazily and shared by all listeners, and none is built when there are
     * no listeners.
     */
    private void fireActionPerformed(final String command) {
        ActionEvent e = null;
        final ActionListener[] listenerArray = listeners.toArray(new ActionListener[listeners.size()]);
        for (final ActionListener l : listenerArray) {
            if (e == null) {
                e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command,
                        EventQueue.getMostRecentEventTime(),
                        0/*modifiers*/);
            }
            l.actionPerformed(e);
        }
    }

    /**
     * Only the cursor changes: false shows a wait cursor, and true sets null so the dialog
     * inherits its parent's cursor.
     */
    private void setEnabledControls(final boolean enabled) {
        // Change cursor:
        Cursor cursor;
        if (enabled) {
            cursor = null;
        } else {
            cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }
        setCursor(cursor);
    }

    /**
     * Holds a message as a Runnable so it can be shown immediately or queued on the Swing thread
     * through nowOrLater.
     */
    private class MessageDisplayer implements Runnable {
        private final String status;
        private final String reason;
        private final String title;
        private final int kind;

        private MessageDisplayer(final String s, final String r, final String t, final int k) {
            status = s;
            reason = r;
            title = t;
            kind = k;
        }

        @Override
        public void run() {
            OptionDialogFactory.showMessageDialog(WebTrialLicenseDialog.this, status, reason,
                    title, kind);
        }
    }

    private class ServerSysInfoListener implements KaliEventResponder {
        ServerSysInfoListener() {
        }

        /**
         * Null or empty input clears the addresses with null. Otherwise the regex keeps only lines
         * with the literal Ethernet marker followed by six colon-separated hex pairs at line end.
         * MULTILINE lets $ match at each line end, and UNIX_LINES treats only \n as a terminator.
         */
        private void registerInterfaces(String interfaces) {
            if (interfaces == null || interfaces.isEmpty()) {
                WebTrialLicenseDialog.this.setServerMacAddresses(null);
            } else {
                List<String> addresses = new ArrayList<>();
                // Ethernet\0\ 00:00:5e:00:53:01
                Pattern pattern = Pattern.compile(
                        "Ethernet\\\\0\\\\ ([0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]$)",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNIX_LINES);
                Matcher matcher = pattern.matcher(interfaces);
                while (matcher.find()) {
                    String address = matcher.group(1);
                    addresses.add(address);
                }
                WebTrialLicenseDialog.this.setServerMacAddresses(addresses);
            }
        }

        @Override
        public void handleKaliResponse(final KaliResponse evt) {
            // On 200 only a Map value is used; any other value is just logged, and the pane's OS
            // and addresses are left as they were.
            if (evt.getResponseCode() == 200) {
                Object value = evt.getValue();
                final String suffix = " in " + getClass()
                        + "(is PrefList parser registered?)";
                if (value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> tmpMap = (Map<String, Object>) value;
                    WebTrialLicenseDialog.this.setServerOs((String) tmpMap.get("pref.info.sys.version"));
                    registerInterfaces((String) tmpMap.get("pref.info.sys.network.interfacelist"));
                } else if (value != null) {
                    System.err.println("Unexpected type (" + value.getClass() + ")"
                            + suffix);
                } else {
                    System.err.println("Null value in Kali response" + suffix);
                }
            } else {
                // A failed request still clears the addresses so the pane does not wait on them.
                registerInterfaces(null);
                System.err.println("Bad Kali response: " + evt.getResponseCode() + " in "
                        + getClass());
            }
        }
    }
}
