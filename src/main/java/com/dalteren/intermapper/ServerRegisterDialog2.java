/*
 * Runs a modal dialog in which a license text is pasted, typed, imported from a file or fetched
 * through a trial-request dialog, and then registered. Every edit to the text area reaches
 * checkEnabled through the document listener. checkEnabled validates the text with
 * LicenseStringUtils, fills the details pane and enables Register only for an acceptable license.
 * On Register, a client license is installed locally through SNUtilities, while a server license
 * is sent as XML through the connection; the server's reply comes back in handleKaliResponse,
 * which reports errors or closes the dialog. The expectedLicenses bits (1 for client, 2 for
 * server) decide which buttons exist and which license types are accepted. The static lock guards
 * the shared trial dialog reference.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.DelayedWindowCloser;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.WindowCloser;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;
import com.dalteren.intermapper.trialkey.WebTrialLicensePane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringUtils;
import com.elratia.license.EnterpriseProductLicense;
import com.elratia.license.InvalidLicenseVersionException;
import com.elratia.license.LicenseKey;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Implements IServerRegisterUI, so NameListener can drive it through that interface, and
 * ActionListener, so both its own buttons and the trial dialog report to one actionPerformed.
 */
public final class ServerRegisterDialog2
        extends CGenericDialog
        implements ActionListener, ItemListener, DocumentListener, KaliEventResponder, IServerRegisterUI {

    // ---------------------------------------------------------------------------------------------

    private static String getDefaultTitle(byte expectedLicense) {
        // Masking with 3 picks the title from the two low bits: 3 gives the combined title, 1 or 5
        // give the second title, and 2 (client bit clear) falls through to the server-only title.
        if ((expectedLicense & 3) == 3) {
            return GUIResources.getText("title", "Register InterMapper Server and RemoteAccess");
        } else if ((expectedLicense & 1) == 1) {
            return GUIResources.getText("title", "Register InterMapper RemoteAccess");
        } else {
            return GUIResources.getText("title", "Register InterMapper Server");
        }
    }

    public ServerRegisterDialog2(final Frame frame, final String name) {
        // Frame-only constructors always expect bit 1 and pass no connection, so they build a
        // dialog for local client registration.
        this(frame, getDefaultTitle((byte) 1), name);
    }

    public ServerRegisterDialog2(final Frame frame, final String title, final String name) {
        this(frame, title, null, name, (byte) 1);
    }

    public ServerRegisterDialog2(final Dialog frame, final String name) {
        this(frame, getDefaultTitle((byte) 1), null, name, (byte) 1);
    }

    /**
     * The only public constructor that takes a connection; its expectation byte also chooses the
     * title.
     */
    public ServerRegisterDialog2(final Window frame, final IMConnection conn, final String name, final byte expectedLicenses) {
        this(frame, getDefaultTitle(expectedLicenses), conn, name, expectedLicenses);
    }

    @Override
    public void setSize(final int w, final int h) {
        super.setSize(w, h);
    }

    @Override
    public void setBounds(final int x, final int y, final int w, final int h) {
        super.setBounds(x, y, w, h);
    }
    
    /**
     * Returns the dialog itself so NameListener can use it as the parent of the error dialogs it
     * shows.
     */
    @Override
    public final Component getUIComponent() {
        return this;
    }

    public ServerRegisterDialog2(
            final Window frame, String title,
            final IMConnection conn, final String name,
            final byte expectLicenses
    ) {
        // The dialog is modal, so showing it blocks the caller until it is hidden.
        super(frame, title, true);

        connection = conn;
        if (connection != null) {
            // The logout action clicks Cancel, so the dialog closes itself when the connection
            // logs out.
            connection.addLogoutAction(logoutAction);
        }

        super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The details area is made read-only, caret-less, word-wrapped and transparent so it reads
        // like a multi-line label rather than an input field.
        detailsArea.setEditable(false);
        detailsArea.getCaret().setVisible(false);
        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setOpaque(false);
        detailsArea.setMargin(new Insets(8, 8, 8, 8));

        // A zero expectation is derived from the connection: without one only client licenses (1)
        // make sense, with one a server license (2).
        if (expectLicenses != 0) {
            this.expectedLicenses = expectLicenses;
        } else {
            this.expectedLicenses = (conn == null ? (byte) 1 : (byte) 2);
        }

        //
        // Configure the default panel.
        //
        JPanel contentPane = new CGenericPanel(null);
        setContentPane(contentPane);

        // Create layout manager here
        final int totalCols = 11;
        // The grid has totalCols columns; full-width rows such as the prompt, the text area and
        // the button row span all of them.
        final TabularLayout tbLayout = new TabularLayout(contentPane, 6, 4, totalCols, "RegisterDialog2");
        contentPane.setLayout(tbLayout);

        contentPane.setBorder(
                BorderFactory.createEmptyBorder(8, 10, 2, 2)
        );

        tbLayout.setLeftMargin(6);
        tbLayout.setRightMargin(1);
        tbLayout.setBottomMargin(8);
        tbLayout.setTopMargin(10);

        int rowIndex = 0;

        JLabel label = new JLabel(
                GUIResources.getText("label", "Paste the license you received from Fortra to register your software")
                +  ':'
        );
        tbLayout.addComponent(rowIndex, label, totalCols);

        Font labelFont = label.getFont();
        if (labelFont == null) {
            labelFont = this.getFont();
        }
        // The prompt's rendered width is measured here and later used as a lower bound for the
        // text area width.
        int labelWidth = GraphicsUtilities.getTextWidth(label.getText(), labelFont);
        
        // Switches the text area to a monospaced font and returns the size it was given, which the
        // scroll pane below is sized from.
        Dimension dmSizeText = setTextAreaFontNSize();

        //
        // Make the text area at least as wide as the label above it.
        //
        if (dmSizeText.width < labelWidth + 20) {
            // For example, a 400-pixel label and a 350-pixel text area give the text area a width
            // of 420, so it stays wider than the prompt.
            dmSizeText.width = labelWidth + 20;
        }
        
        licenseCertArea.setToolTipText(GUIResources.getText("tooltip", "Paste or type License text here"));

        // This scroll pane passes its enabled state on to the text area, so disabling the pane
        // also stops input.
        scrollPane = new GenericScrollPane(licenseCertArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {

            @Override
            public void setEnabled(final boolean b) {
                super.setEnabled(b);
                // isEnabled() is read back after super.setEnabled so the text area copies the
                // state the pane actually ended up with.
                licenseCertArea.setEnabled(isEnabled());
            }
        };

        scrollPane.setOpaque(false);
        scrollPane.setViewportBorder(null);
        // The scroll pane gets 5 extra pixels of width and 10 of height around the text area, for
        // example 420x150 becomes 425x155.
        Dimension dmScroll = new Dimension(dmSizeText.width + 5, dmSizeText.height + 10);
        scrollPane.setMinimumSize(dmScroll);
        scrollPane.setPreferredSize(dmScroll);
        ++rowIndex;
        tbLayout.addComponentAt(rowIndex, 0, scrollPane, totalCols);

        //
        // Register listeners
        //
        if ((expectedLicenses & 2) != 0) {
            // The request buttons get a listener only when server licenses are expected; they are
            // also added to the button row only in that case.
            requestFreeKeyButton.addActionListener(this);
            requestTrialKeyButton.addActionListener(this);
        }

        if ((expectedLicenses & 1) != 0 && importButton != null) {
            importButton.addActionListener(this);
        }

        // rowIndex is advanced by hand around each addSpaceRow call so later addComponentAt calls
        // stay in step with the rows the layout has created.
        ++rowIndex;
        tbLayout.addSpaceRow(6);
        ++rowIndex;

        label = new JLabel(GUIResources.getText("label", "License Details:"));
        label.setEnabled(false);
        // The "License Details" label sits in the fitted-text column 1, and the details pane
        // starts at column 2 and spans the remaining totalCols - 2 columns.
        tbLayout.addComponentAt(rowIndex, 1, label);

        detailsArea.setBorder(new EmptyBorder(6, 6, 6, 4));

        GenericScrollPane scrollPane2 = new GenericScrollPane(detailsArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane2.setOpaque(false);
        scrollPane2.setViewportBorder(null);
        scrollPane2.getViewport().setOpaque(false);

        tbLayout.addComponentAt(rowIndex, 2, scrollPane2, totalCols - 2);
        ++rowIndex;
        tbLayout.addSpaceRow(6);

        ++rowIndex;

        //
        // Create the PlaceHolderPane for the button row
        //
        TabularLayout.PlaceHolderPane absPane = tbLayout.createPlaceHolderRow(rowIndex, 5, 0);

        // Forces every button in the row to share the tallest button's height.
        absPane.useCommonMaxHeight();

        tbLayout.addComponentAt(rowIndex, 0, absPane, totalCols);

        // Components added on the left stay grouped on the left of the row, while Cancel and
        // Register are added on the right.
        if ((expectedLicenses & 2) != 0) {
            //
            // Place the buttons on the proper side of the special spacing
            // component.
            //
            absPane.addComponentLeft(requestFreeKeyButton);
            absPane.addComponentLeft(requestTrialKeyButton);
        }

        // Whichever expectation bit is set, the Copy Hardware IDs button is created the same way;
        // the client bit is tested first.
        if (importButton != null) {
            absPane.addComponentLeft(importButton);
        } else if ((expectedLicenses & 1) != 0) {
            //
            // Offer copying the hardware IDs when there is no import button.
            //
            copyhardwareIDs = new JButton(GUIResources.getText("button", "Copy Hardware IDs"));

            absPane.addComponentLeft(copyhardwareIDs);
            this.copyhardwareIDs.addActionListener(this);
        } else if ((expectedLicenses & 2) != 0) {
            //
            // Server type license only
            //
            copyhardwareIDs = new JButton(GUIResources.getText("button", "Copy Hardware IDs"));

            absPane.addComponentLeft(copyhardwareIDs);
            this.copyhardwareIDs.addActionListener(this);
        }

        absPane.addComponentRight(cancelButton);

        absPane.addComponentRight(registerButton);

        // Register's width, plus 4, is used for the two last columns, which hold the right-hand
        // buttons.
        Dimension dmBtnR = registerButton.getPreferredSize();

        // Padding column on the left.
        tbLayout.setColumnWidth(0, 2);

        // Non fixed column representing a label field with the size designed
        // to accurately fit the text.
        tbLayout.setColumnWidthFitText(1, 15);
        // Column 1, which holds the details label, is text-aligned with mode 4 and sized to fit
        // its text.
        tbLayout.setColumnTextHoriAlign(1, 4);
        tbLayout.setColumnWidth(totalCols - 2, dmBtnR.width + 4);
        tbLayout.setColumnWidth(totalCols - 1, dmBtnR.width + 4);
        tbLayout.setColumnTextHoriAlign(1, 4);

        // Makes Enter in the dialog trigger Register; because Register starts disabled, Enter does
        // nothing until checkEnabled accepts the input.
        getRootPane().setDefaultButton(registerButton);

        if (importButton != null) {
            importButton.addActionListener(this);
        }

        registerButton.addActionListener(this);
        // Register stays disabled until checkEnabled finds a valid license in the text area.
        registerButton.setEnabled(false);

        initCancelButton(cancelButton);

        cancelButton.addActionListener(this);

        //
        // Make the cancel/register buttons the same height
        //
        Dimension dmCancel = cancelButton.getPreferredSize();
        // Register's preferred size is read again after layout setup and given Cancel's height, so
        // both right-hand buttons line up.
        dmBtnR = registerButton.getPreferredSize();
        dmBtnR.height = dmCancel.height;

        registerButton.setPreferredSize(dmBtnR);
        registerButton.setMinimumSize(dmBtnR);

        // The copy button exists only when one of the branches above created it, hence the null
        // check.
        if (copyhardwareIDs != null) {
            Dimension dmBtnCopy = copyhardwareIDs.getPreferredSize();
            dmBtnCopy.height = dmCancel.height;
            copyhardwareIDs.setPreferredSize(dmBtnCopy);
            copyhardwareIDs.setMinimumSize(dmBtnCopy);
        }

        Document doc = licenseCertArea.getDocument();
        // Swing's "filterNewlines" document property is turned off so multi-line licenses keep
        // their line breaks when pasted.
        doc.putProperty("filterNewlines", Boolean.FALSE);
        // Each insert or remove in the license text now calls checkEnabled, which revalidates the
        // text and updates the details and Register.
        doc.addDocumentListener(this);

        // The dialog is packed before positioning so the font-based sizes computed above are
        // applied.
        setResizable(false);

        //
        // The dialog needs to be packed so that all the font sizes are
        // computed.
        //
        pack();

        WindowPositioner.setLocationRelativeTo(null, this);

        //
        // Set the focus to the first entry field.
        //
        licenseCertArea.requestFocusInWindow();

        // Goes through enableFields, which focuses the text area and runs checkEnabled once on the
        // still-empty text.
        setEnabledControls(false);
        if (conn != null) {
            // Asks the server for the registered name asynchronously; NameListener later passes it
            // to setRegisteredName or cancels the dialog if the request fails.
            conn.getProperty("pref.info.im.registration.name", new NameListener(this), false);
        }

        //
        // On the console with a remote server, fetch the server's hardware IDs
        // so that they can be copied.
        //
        if (AppInfo.isConsole()
                && connection != null
                && copyhardwareIDs != null
                && (expectedLicenses & 2) != 0
                && connection.isConnected()) {
            // Only a remote server's IDs are fetched; for a local server the copy button falls
            // back to the IDs WebTrialLicensePane finds locally.
            if (!WebTrialLicensePane.isServerLocal(connection)) {
                // The list is created empty before the request, so the copy action can test its
                // size even if the response has not arrived yet.
                this.cachedHardwareIds = new ArrayList<>();
                final boolean useCache = false, trialRegistration = true;

                // Requests every pref.info.sys property; ServerSysInfoListener pulls the interface
                // list out of the reply and fills cachedHardwareIds.
                connection.getProperty("pref.info.sys.*",
                        new ServerSysInfoListener(), useCache, trialRegistration);
            }
        }

        //
        // Older servers cannot accept a new trial license.
        //
        if (!AppInfo.isConsole()
                && expectedLicenses == 2
                && connection != null) {
            // Applies only outside the console, with exactly the server expectation and a
            // connection; servers older than 5.8 get both request buttons disabled.
            final boolean serverOlder = connection.isServerVersionOlderThan("5.8");
            if (serverOlder) {
                requestFreeKeyButton.setEnabled(false);
                requestTrialKeyButton.setEnabled(false);
                String serverVer = connection.getServerShortVersion();
                String message = GUIResources.getText(
                        "errors", "Server {0} (verion: {1}) cannot accept new trial license.");
                // {0} is filled with the connection name and {1} with the server's short version,
                // and the text is used as the tooltip of both disabled buttons.
                message = MessageFormat.format(message, connection.getName(), serverVer);
                requestFreeKeyButton.setToolTipText(message);
                requestTrialKeyButton.setToolTipText(message);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    private Dimension setTextAreaFontNSize() {
        //
        // Set at least 10 rows in the text area so the user gets 
        // a fair idea that he can enter more than one line about the
        // license.

        Font font = licenseCertArea.getFont();
        // The current font size is kept so that switching to a monospaced face does not change the
        // text size.
        final int fontSize = font.getSize();

        font = new Font("Monospaced", Font.PLAIN, fontSize);
        licenseCertArea.setFont(font);

        // The sample certificate is measured only for size: its width, minus 1, sets the target
        // width.
        final int width = GraphicsUtilities.getTextWidth(SAMPLE_CERTIFICATE, font) - 1;
        // The target height is ten lines of the font; for example, a 15-pixel line height gives
        // 150.
        final int height = 10 * GraphicsUtilities.getTextHeight(SAMPLE_CERTIFICATE, font);

        // Each dimension only grows: a minimum size already larger than the target is kept.
        Dimension dmSize = licenseCertArea.getMinimumSize();

        if (dmSize.width < width) {
            dmSize.width = width;
        }

        if (dmSize.height < height) {
            dmSize.height = height;
        }

        // The same size is set as both minimum and preferred, so the layout gives the text area at
        // least the measured space.
        licenseCertArea.setMinimumSize(dmSize);
        licenseCertArea.setPreferredSize(dmSize);
        
        return dmSize;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    @Deprecated
    public void hide() {
        // AWT's setVisible(false) reaches hide() through show(boolean), so listeners are notified
        // however the dialog gets hidden, including by Cancel and cancel().
        super.hide();

        // Listeners receive a "register" event on every hide; they can call wasCancelled to tell a
        // cancel from a success.
        fireActionPerformed();
    }

    // ---------------------------------------------------------------------------------------------

    public boolean wasCancelled() {
        // Set true only by cancel() and reset false by a successful server response in
        // handleKaliResponse.
        return cancelled;
    }

    // ---------------------------------------------------------------------------------------------

    public void addActionListener(final ActionListener l) {
        // Null listeners are ignored, so fireActionPerformed never calls a null listener.
        if (l != null) {
            listeners.add(l);
        }
    }

    // ---------------------------------------------------------------------------------------------

    public void removeActionListener(final ActionListener l) {
        listeners.remove(l);
    }

    // ---------------------------------------------------------------------------------------------

    private void showWebTrialLicenseInfoDlg(final boolean freeVersion) {
        // The trial info is rebuilt on each request, so a new request does not reuse an earlier
        // key or error.
        webTrialInfo = null;
        final ServerRegisterDialog2 savedThis = this;

        if (webTrialInfo == null) {

            // With server licenses expected, type 1 is used and the free/trial choice is passed
            // on; with only the client bit set, type 0 is used and the free flag is always false.
            if ((expectedLicenses & 2) != 0) {
                this.webTrialInfo = new WebTrialLicenseInfo(1, freeVersion);
            } else if (this.webTrialInfo == null && (expectedLicenses & 1) != 0) {
                this.webTrialInfo = new WebTrialLicenseInfo(0, false);
            }
        }

        Runnable runner;
        // When a trial dialog already exists, no runner is queued, so repeated clicks do not stack
        // up requests.
        synchronized (lock) {

            if (webTrialDialog == null) {

                // The runner creates and shows the dialog later on the event thread, after the
                // button handler that called this method has returned.
                runner = new Runnable() {

                    @Override
                    public void run() {
                        final WebTrialLicenseDialog trialInfoDialog;
                        final boolean alreadyOpen;

                        synchronized (lock) {

                            // The check is repeated under the lock because another queued runner
                            // may have created the dialog between queuing and running.
                            alreadyOpen = (webTrialDialog != null);

                            if (!alreadyOpen) {
                                // The active window becomes the parent when it is a Dialog or a
                                // Frame, so the trial dialog opens in front of whatever the user
                                // is looking at.
                                final Window win = WindowManager.getActiveWindow(savedThis);

                                //
                                // Use the active window as the parent if there is one
                                //
                                if (win instanceof Dialog) {

                                    webTrialDialog = new WebTrialLicenseDialog(win, connection, webTrialInfo, false);
                                } else if (win instanceof Frame) {

                                    webTrialDialog = new WebTrialLicenseDialog(win, connection, webTrialInfo, false);
                                } else {

                                    webTrialDialog = new WebTrialLicenseDialog((Frame) null, connection, webTrialInfo, false);
                                }

                                // The trial dialog reports its outcome through action commands
                                // that actionPerformed handles below.
                                webTrialDialog.addActionListener(savedThis);

                                // Use the same font as the request buttons
                                webTrialDialog.setFont(requestTrialKeyButton.getFont());
                            }

                            //
                            // For later use
                            //
                            trialInfoDialog = webTrialDialog;
                        }

                        // The dialog is raised or shown after the lock is released, so a blocking
                        // setVisible call does not hold the lock.
                        if (alreadyOpen) {
                            // A second request only brings the existing dialog to the front.
                            trialInfoDialog.toFront();
                        } else if (webTrialDialog.isFreeVersion()) {
                            //
                            // Free version: submit right away
                            //
                            webTrialDialog.pressSubmitButton();
                        } else {
                            // For a free request the form is submitted at once without being
                            // shown; a trial request shows the form for the user to complete.
                            webTrialDialog.setVisible(true);
                        }
                    }
                };
            } else {
                runner = null;
            }
        }
        // Nothing is queued when a dialog was already present.
        if (runner != null) {
            SwingUtilities.invokeLater(runner);
        }
    }

    /**
     * Precondition: connection must be non-null; both callers check it first. outMsg, when given,
     * is cleared and then receives the explanation.
     */
    boolean checkIfServerVersionOlder(final String otherDetails, StringBuilder outMsg) {
        if (outMsg != null) {
            outMsg.setLength(0);
        }
        // A server older than 5.8 is treated as incompatible, unless its short version equals this
        // client's version (compared ignoring case).
        boolean serverOlder = connection.isServerVersionOlderThan("5.8");
        if (serverOlder) {
            String serverVer = connection.getServerShortVersion();
            if (serverVer.equalsIgnoreCase(AppInfo.VERSION)) {
                //
                // A server with the same version as this client is compatible.
                //
                serverOlder = false;
            }

            if (serverOlder) {
                if (otherDetails != null && otherDetails.length() > 0) {
                    // Only the first line of the details is kept: "Type A\nExpires B" contributes
                    // "Type A", and text without a newline, or starting with one, is used whole.
                    int index = otherDetails.indexOf('\n');
                    if (outMsg != null) {
                        if (index > 0) {
                            outMsg.append(otherDetails.substring(0, index));
                        } else {
                            outMsg.append(otherDetails);
                        }
                    }

                }
                // The result is the first line, a blank line, then the formatted mismatch with
                // server name, server version and client version.
                if (outMsg != null) {
                    outMsg.append("\n\n");
                }
                String errorFormat = GUIResources.getText("errors",
                        "License is valid but not compatible with the server. Server {0} is running {1}, \nthis InterMapper RemoteAccess is in version {2}.");
                if (outMsg != null) {
                    outMsg.append(MessageFormat.format(errorFormat, connection.getName(), serverVer, AppInfo.VERSION));
                }
            }
        }
        // Returns true only for an incompatible server; outMsg stays empty in every other case.
        return serverOlder;
        
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // ActionListener implementation
    //
    // /////////////////////////
    @Override
    public final void actionPerformed(final ActionEvent evt) {
        // Dispatches on the event source: trial dialog outcomes first, then each button of this
        // dialog.
        final Object source = evt.getSource();

        if (webTrialDialog != null && source == webTrialDialog) {
            String command = evt.getActionCommand();
            if (command != null && !command.isEmpty()) {
                command = command.trim();

                // Cancel, success and expired all end the trial dialog: it is hidden, disposed and
                // cleared so the next request builds a new one.
                if (command.equalsIgnoreCase(
                        "webtrial_request_cancel"
                )
                        || command.equalsIgnoreCase(
                                "webtrial_request_success"
                        )
                        || command.equalsIgnoreCase(
                                "webtrial_request_expired"
                        )
                ) {
                    webTrialDialog.setVisible(false);
                    webTrialDialog.dispose();
                    webTrialDialog = null;

                    // Re-enabling the request buttons here lets the user request again after the
                    // trial dialog closes.
                    requestFreeKeyButton.setEnabled(true);
                    requestTrialKeyButton.setEnabled(true);
                }

                // Only success and expired carry a license key; the key is shown in the text area
                // and its details are written directly.
                if (command.equalsIgnoreCase(
                        "webtrial_request_success"
                )
                        || command.equalsIgnoreCase(
                                "webtrial_request_expired"
                        )
                ) {
                    //
                    // Grab the license from the WebTrialLicenseDialog and
                    // stick it in the text area
                    //
                    SerialNumber.setValidationOnly(true);

                    // lastInputText is set before setText so that checkEnabled, called by the
                    // document listener, skips validation when the trimmed text matches the key
                    // and leaves the details written here in place.
                    lastInputText = webTrialInfo.getLicenseKey();
                    licenseCertArea.setText(webTrialInfo.getLicenseKey());

                    final java.util.Map<String, String> detailValues = new HashMap<>();

                    // The key is validated with the last argument false before being shown;
                    // detailValues receives the detailedLicenseType and otherDetails shown below.
                    final int licenseType = LicenseStringUtils.validateTextAreaInput(webTrialInfo.getLicenseKey(), connection, detailValues, false, expectedLicenses);

                    // A negative type means the key was not recognised, and the details area is
                    // then left untouched.
                    if (licenseType >= 0) {
                        String detailsStr = "Registered Name: " + webTrialInfo.getUserName();

                        final String detailedType = detailValues.get("detailedLicenseType");
                        if (detailedType != null && !detailedType.isEmpty()) {
                            detailsStr += ("\n" + detailedType);
                        }

                        String otherDetails = detailValues.get("otherDetails");

                        if (
                                command.equalsIgnoreCase(
                                        "webtrial_request_expired"
                                )
                        ) {
                            // An "expired" command is trusted as is; for "success" the key itself
                            // is checked below.
                            trialHasExpired = true;
                        } else {
                            //
                            // Check whether the received license has already expired.
                            //
                            final SerialNumber sn = new SerialNumber();

                            // A scratch SerialNumber is registered with a null name just to read
                            // its state and expiry.
                            sn.registerTo(null, webTrialInfo.getLicenseKey());

                            // State 10 or an expired software date marks the trial as expired;
                            // otherwise Register is enabled for the received key.
                            if (sn.getSNState() == 10
                                    || sn.isSoftwareExpired()) {
                                trialHasExpired = true;
                            } else {
                                trialHasExpired = false;
                                registerButton.setEnabled(true);
                            }
                        }
                        if (trialHasExpired) {
                            if (otherDetails != null && !otherDetails.isEmpty()) {
                                // For expired keys only the first two lines of otherDetails are
                                // kept: "A\nB\nC" finds newlines at 1 and 3 and becomes "A\nB";
                                // with one newline or none the text is kept whole.
                                int index = otherDetails.indexOf('\n');

                                if (index >= 0) {
                                index = otherDetails.indexOf('\n', index + 1);
                            }

                                if (index > 0) {
                                    otherDetails = otherDetails.substring(0, index);
                                }

                                detailsStr += ("\n" + otherDetails);
                            }
                            // Expired keys get the fixed expiry notice in red, and Register stays
                            // disabled.
                            detailsStr += ("\n\n" + WebTrialLicenseInfo.LICENSE_EXPIRED_TEXT);
                            detailsArea.setForeground(Color.RED);
                            registerButton.setEnabled(false);
                        } else {
                            boolean inputValid = true;
                            // Type 3 keys on a server connection outside the console must also
                            // pass the server version check.
                            if (licenseType == 3 && connection != null && !AppInfo.isConsole()) {
                                StringBuilder builder = new StringBuilder();
                                final boolean serverOlder = checkIfServerVersionOlder(otherDetails, builder);
                                if (serverOlder) {
                                    inputValid = false;
                                    registerButton.setEnabled(false);
                                    detailsStr += ("\n" + builder.toString());
                                }
                            }

                            // otherDetails is added only when the version check passed, since on
                            // failure the check's own message already includes its first line.
                            if (inputValid) {
                                if (otherDetails != null && !otherDetails.isEmpty()) {
                                    detailsStr += ("\n" + otherDetails);
                                }
                            }

                            // Red marks a version mismatch, black a usable key.
                            final Color txtColor = inputValid ? Color.BLACK : Color.RED;
                            detailsArea.setForeground(txtColor);
                        }

                        detailsArea.setText(detailsStr);
                    }
                    // Validation-only mode is switched back off after both branches, so later code
                    // registers for real.
                    SerialNumber.setValidationOnly(false);
                } else if (command.equalsIgnoreCase("webtrial_request_failed")) {
                    // A failed request shows the trial info's error in red and closes the trial
                    // dialog like the other outcomes.
                    detailsArea.setText("Error: " + webTrialInfo.getErrorMessage());
                    detailsArea.setForeground(Color.RED);
                    registerButton.setEnabled(false);

                    webTrialDialog.setVisible(false);
                    webTrialDialog.dispose();
                    webTrialDialog = null;

                    requestFreeKeyButton.setEnabled(true);
                    requestTrialKeyButton.setEnabled(true);
                }
            }
            } else if (source == requestFreeKeyButton) {
                // The button is disabled only around the call; showWebTrialLicenseInfoDlg just
                // queues work and returns at once, so it is re-enabled straight away.
                requestFreeKeyButton.setEnabled(false);
                showWebTrialLicenseInfoDlg(true);
                requestFreeKeyButton.setEnabled(true);
            } else if (source == requestTrialKeyButton) {
                requestTrialKeyButton.setEnabled(false);
                showWebTrialLicenseInfoDlg(false);
                requestTrialKeyButton.setEnabled(true);
            } else if (copyhardwareIDs != null && source == copyhardwareIDs) {
                // Nothing is copied when the toolkit gives no system clipboard.
                final Clipboard clipboard = getToolkit().getSystemClipboard();

                if (clipboard != null) {
                    String computerName = "";
                    // The local host name is used only when the server runs on this machine; a
                    // lookup failure leaves the name empty.
                    if (WebTrialLicensePane.isServerLocal(connection)) {
                        try {
                            computerName = InetAddress.getLocalHost().getHostName();
                        } catch (Exception ex) {
                            computerName = "";
                        }
                    }

                    String clientOrServer = "";
                    // The client bit wins over the server bit when choosing the word in the
                    // header.
                    if ((expectedLicenses & 1) != 0) {
                        clientOrServer = "client";
                    } else if ((expectedLicenses & 2) != 0) {
                        clientOrServer = "server";
                    }

                    // Without a local name, the connected server's name is used, so the header
                    // reads like "Hardware ID(s) for server host1:".
                    if (computerName.isEmpty() && connection != null && connection.isConnected()) {
                        computerName = connection.getName();
                    }

                    //
                    // if isServerLocal failed try get server name within connection
                    //
                    String headText = "Hardware ID(s) for " + clientOrServer;
                    if (!computerName.isEmpty()) {
                        headText += (" " + computerName);
                    }
                    headText += ":\n";

                    // Prefer the hardware IDs fetched from the remote server
                    if (cachedHardwareIds != null && cachedHardwareIds.size() > 0) {
                        // IDs fetched from a remote server are preferred over those collected
                        // locally.
                        WebTrialLicensePane.copyHardwareIDsToClipboard(clipboard, cachedHardwareIds, "", headText);
                    } else {
                        WebTrialLicensePane.copyHardwareIDsToClipboard(clipboard, "", headText);
                    }
                }
            } else if (source == importButton) {
                //
                // Get license certificate file
                //
                String file, status = null, reason = null;
                Reader in = null;

                // The file chooser is modal, so getFile is read only after the user has closed it.
                IMJFileDialog chooser = WindowManager.getFileDialog(this);
                chooser.setTitle(GUIResources.getText("title", "Import License"));
                chooser.setMode(FileDialog.LOAD);
                chooser.setVisible(true);

                file = chooser.getFile();

                // A null file means the user cancelled, and nothing is read.
                if (file != null) {
                    try {
                        in = new BufferedReader(new FileReader(new File(chooser.getDirectory(), file)), 1024);
                        // The file is read in 1024-character chunks until read returns -1; an
                        // empty file yields empty text.
                        final StringBuilder str = new StringBuilder(1024);
                        char[] buff = new char[1024];

                        for (int charsRead = in.read(buff, 0, 1024); charsRead >= 0; charsRead = in.read(buff, 0, 1024)) {
                            str.append(buff, 0, charsRead);
                        }

                        // CRLF and lone CR become LF, so "a\r\nb\rc" becomes "a\nb\nc" before the
                        // text lands in the area and checkEnabled runs.
                        licenseCertArea.setText(new String(str).replaceAll("\r\n?", "\n"));
                    } catch (IOException e) {
                        // I/O errors set status and reason, which the finally block shows after
                        // closing the reader.
                        status = GUIResources.getText("errors", "Unable to read license certificate.");

                        reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
                        reason = MessageFormat.format(reason, file);
                    } catch (Throwable t) {
                        // Other throwables are logged as well, and the message points to the debug
                        // log.
                        CDebug.printStackTrace(t);

                        status = GUIResources.getText("errors", "Unable to load license certificate.");

                        reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
                        reason = MessageFormat.format(reason, file);
                        reason += "\n" + GUIResources.getText("errors", "More information about this error is available in the Client Debug Log.");
                        CDebug.error("File I/O", status, t);
                    } finally {
                        // A close failure replaces any earlier status, and only one error dialog
                        // is shown.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ioerr) {
                                status = GUIResources.getText("errors", "Unable to close license certificate.");

                                reason = GUIResources.getText("errors", "An error occurred while trying to close {0}.");
                                reason = MessageFormat.format(reason, file);
                            }
                        }

                        if (status != null) {
                            getToolkit().beep();

                            OptionDialogFactory.showMessageDialog(status, reason, GUIResources.getText("errors", "License Certificate Error"), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            } else if (source == cancelButton) {
                //
                // Close the dialog and just exit.
                //
                setVisible(false);
                // Hiding first makes hide() notify listeners; dispose then releases the window.
                // cancelled is not changed here.
                dispose();
            } else if (source == registerButton) {
                // The trimmed text is validated with the fourth argument true, unlike the live
                // checks in checkEnabled.
                final String licenseCandidate = licenseCertArea.getText().trim();

                final int licenseType;
                // Validation-only mode brackets the parse; every exit below switches it back off.
                SerialNumber.setValidationOnly(true);
                java.util.Map<String,String> detailValues = new HashMap<>();
                licenseType = LicenseStringUtils.validateTextAreaInput(licenseCandidate, connection, detailValues, true, expectedLicenses);
                // A negative type is rejected with the parser's errorMessage, or with a generic
                // message quoting the text when no message was given.
                if (licenseType < 0) {
                    String errorMsg = detailValues.get("errorMessage");
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "Error parsing text " + licenseCandidate;
                    }
                    if (!errorMsg.isEmpty()) {
                        getToolkit().beep();

                        OptionDialogFactory.showMessageDialog(this, GUIResources.getText("errors", "Registration information is invalid."), errorMsg, GUIResources.getText("errors", "Invalid Input"), JOptionPane.ERROR_MESSAGE);
                        SerialNumber.setValidationOnly(false);
                        return;
                    }
                }

                if (licenseType >= 0) {
                    // Controls and Register are disabled while the registration is in progress;
                    // the client path or the server reply re-enables Register.
                    setEnabledControls(false);
                    registerButton.setEnabled(false);

                    SerialNumber.setValidationOnly(false);

                    boolean bExpectClient = ((expectedLicenses & 1) != 0);
                    boolean bExpectServer = ((expectedLicenses & 2) != 0);
                    // foundLicenseStr and registeredName are the license and name the parser
                    // extracted from the pasted text.
                    String foundLicense = detailValues.get("foundLicenseStr");
                    String theName = detailValues.get("registeredName");
                    // A client license with the client bit set is installed locally and never goes
                    // to the server.
                    if (bExpectClient && LicenseStringUtils.isClientLicenseType(licenseType)) {
                        SerialNumber sn = SNUtilities.setCurrentSerialNumber(theName, foundLicense);
                        if (sn != null && sn.isValidClientLicense()) {
                            // A valid client serial closes the dialog after a 2000 ms delay;
                            // otherwise Register is re-enabled for another try.
                            DelayedWindowCloser closer = new DelayedWindowCloser(this, 2000L);
                            closer.closeWindow();
                        } else {
                            registerButton.setEnabled(true);
                        }
                    } else {
                        // The server path needs the server bit, a connection and a server license
                        // type; any other mix is left without further action.
                        if (bExpectServer && connection != null && LicenseStringUtils.isServerLicenseType(licenseType)) {

                            String registerdName = "";
                            // Only types 0, 1 and 7 send the registered name; other types send an
                            // empty name.
                            if (licenseType == 0
                                    || licenseType == 1
                                    || licenseType == 7) {
                                registerdName = theName;
                            }

                            final String xmlStr = LicenseStringUtils.createRegisterXML(foundLicense, registerdName, licenseType);

                            //
                            // Set the property to register this
                            //
                            registerButton.setEnabled(false);
                            String property = "pref.license.base.*";
                            // The reply is delivered to handleKaliResponse; a negative return
                            // means the request was not sent, so an error is shown and Register
                            // re-enabled.
                            if (connection.setProperty("pref.license.base.*", xmlStr, this) < 0) {
                                MessageDisplayer.displayMessage(this, "Error in registering license", "Server is not connected", "Registering For InterMapper", JOptionPane.ERROR_MESSAGE, false);
                                registerButton.setEnabled(true);
                            }
                        }
                    }

                }
                SerialNumber.setValidationOnly(false);
            }
        }

    ///////////////////////////////////////////////////////////////////////////
    //
    // ItemListener implementation
    //
    // /////////////////////////
    @Override
    public final void itemStateChanged(final ItemEvent evt) {
        // Any item change re-runs the input check through enableFields.
        enableFields();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // DocumentListener implementation
    //
    // /////////////////////////
    @Override
    public final void insertUpdate(final DocumentEvent e) {
        // Inserts and removals both revalidate; checkEnabled returns early when the trimmed text
        // has not changed.
        checkEnabled();
    }

    @Override
    public final void removeUpdate(final DocumentEvent e) {
        checkEnabled();
    }

    /**
     * Attribute changes do not alter a plain-text license, so no check is needed.
     */
    @Override
    public final void changedUpdate(final DocumentEvent e) {
        //
        // Do nothing here.
        //
    }

    private static final String SPACES_INDENT = "      ";

    /**
     * Appends the lines of a message that are not yet part of the current text.
     *
     * @param message any string list of ": " to merge.
     * @return merged message that appears not duplicated lines
     */
    private static String mergeMessageLines(final String currentText, final String message, final String lineStartStr, final String lineFilter) {
        // Returns the text unchanged when it already contains the whole message.
        String newMessage = currentText;
        if (currentText.contains(message)) {
            return newMessage;
        }

        String lineStart;
        // The line prefix always starts with a newline: null or empty gives "\n", and "- " gives
        // "\n- ".
        if (lineStartStr == null || lineStartStr.isEmpty()) {
            lineStart = "\n";
        } else if (!lineStartStr.startsWith("\n")) {
            lineStart = "\n" + lineStartStr;
        } else {
            lineStart = lineStartStr;
        }

        // A multi-line message is split on runs of CR and LF, so blank lines produce no pieces.
        if (message.contains("\n") || message.contains("\r")) {
            final String[] splits = message.split("[\r\n]+");
            if (splits != null && splits.length > 0) {
                for (String split : splits) {
                    if (split.length() > 0) {
                        // When a filter is given, only pieces containing it are merged; a
                        // single-line message is appended without the filter test.
                        if (lineFilter == null || lineFilter.isEmpty() || split.contains(lineFilter)) {
                            // Duplicate pieces are detected on a version with the characters "
                            // \r\n:," trimmed from its ends, so "Error:" counts as present when
                            // "Error" already is.
                            String trimed = StringUtils.trimEnds(split, " \r\n:,:", true);
                            if (!newMessage.contains(trimed)) {
                                String line = lineStart + split;
                                newMessage += line;
                            }
                        }
                    }
                }
            }
        } else {
            // Example: current "Type X", message "Registration Error: Bad key." and prefix "\n"
            // give "Type X\nRegistration Error: Bad key.".
            newMessage += (lineStart + message);

        }

        // Runs of three newlines are collapsed to two, so merged text keeps at most one blank
        // line.
        if (newMessage.indexOf("\n\n\n") >= 0) {
            newMessage = StringUtils.replaceSubStrAll(newMessage, "\n\n\n", "\n\n");
        }
        return newMessage;
    }

    /**
     * Text that does not contain the fragment is returned unchanged, line breaks included.
     */
    private static String removeLines(final String currentText, final String partialLineText) {
        if (!currentText.contains(partialLineText)) {
            return currentText;
        }

        final int subLen = partialLineText.length();
        // Splitting on runs of CR/LF also drops blank lines, and the kept lines are joined with
        // single "\n".
        final String[] splits = currentText.split("[\r\n]+");
        StringBuilder builder = new StringBuilder(currentText.length());
        if (splits != null && splits.length > 0) {
            for (String split : splits) {
                // Lines containing the fragment are dropped, and so are lines shorter than it:
                // with "Event id", "Bad key.\nEvent id 7\nok" becomes "Bad key.".
                if (split.length() >= subLen && !split.contains(partialLineText)) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(split);
                }
            }
        }
        return builder.toString();
    }

    //
    // Explicit lock to guard concurrent access to the web trial dialog.
    //
    private static final Object lock = new Object();

    ///////////////////////////////////////////////////////////////////////////
    //
    // KaliEventResponder implementation
    //
    // /////////////////////////
    @Override
    public void handleKaliResponse(final KaliResponse evt) {
        // Handles the reply to the server license property set in actionPerformed.
        int responseCode = evt.getResponseCode();

        final boolean okresponse;
        MessageDisplayer msgDisplayer = null;
        boolean bCloseThisWindow = false;

        // 202 carries a warning: its text is queued for display, and the code is then treated as
        // 200.
        if (responseCode == 202) {
            msgDisplayer = new MessageDisplayer(this,
                    (String) evt.getValue(), "",
                    GUIResources.getText("errors", "Server Warning"),
                    (CUtils.isMac ? 1 : JOptionPane.PLAIN_MESSAGE),
                    false
            );

            // From here a 202 takes the success path, so the dialog still closes after the
            // warning.
            responseCode = 200;
        }

        okresponse = (responseCode == 200);

        if (!okresponse) {
            String status = "";
            String title = "";
            String msg = "";
            int dialogMsgType = JOptionPane.ERROR_MESSAGE;

            // Each case sets a title, a status line and the message text; the shared code after
            // the switch formats them.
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
                    // license is the foundLicenseStr that checkEnabled stored from the last
                    // validated input.
                    final String serial = license.trim();
                    boolean possibleValidTrialKey = false;

                    if (serial != null && serial.length() > 0) {
                        final String noNewCapabilities1 = GUIResources.getText("errors", "The license does not grant any new capabilities.");
                        // The server's message is matched, ignoring case, against three localized
                        // "nothing new" texts; only those replies lead to examining the key.
                        possibleValidTrialKey = msg.equalsIgnoreCase(noNewCapabilities1);
                        if (!possibleValidTrialKey) {
                            final String noNewCapabilities2 = GUIResources.getText("errors", "The license is already present and does not grant any new capabilities.");
                            possibleValidTrialKey = msg.equalsIgnoreCase(noNewCapabilities2);
                            if (!possibleValidTrialKey) {
                                final String alreadyRegistered = GUIResources.getText("errors", "This license certificate has already been registered.");
                                possibleValidTrialKey = msg.equalsIgnoreCase(alreadyRegistered);
                            }
                        }

                        if (possibleValidTrialKey) {
                            boolean isServerTrial = false;
                            boolean isServerSubscription = false;
                            boolean isExpired = false;
                            boolean hasDevices = false;
                            try {
                                // The key is parsed locally to tell an expired trial or
                                // subscription apart from a license that is simply already
                                // present.
                                EnterpriseProductLicense prodLicense = new EnterpriseProductLicense(serial);
                                LicenseKey licenseKey = prodLicense.getLicenseKey();
                                if (licenseKey != null) {
                                    // A key counts as granting capacity when it has devices or a
                                    // non-zero pool size.
                                    hasDevices = licenseKey.getNumDevices() > 0 || licenseKey.getPoolSize() > 0;
                                    // A valid server key with key type 0 is treated as a trial.
                                    isServerTrial = licenseKey.isValidServerLicenseKey() && (licenseKey.getKeyType() == 0);
                                    // When the server already holds a subscription with the same
                                    // devices, pool, exporters and expiry, the key is reclassed as
                                    // a subscription and its type set to 3.
                                    if (isServerTrial && hasDevices
                                            && connection.hasServerSubscriptionLicense(licenseKey.getNumDevices(), licenseKey.getPoolSize(), licenseKey.getNumExporters(), licenseKey.getExpirationDate())) {
                                        isServerTrial = false;
                                        isServerSubscription = true;
                                        licenseKey.setKeyType(3);
                                    }
                                    // isExpired stays false when the license key is null or the
                                    // license fails to parse.
                                    GenericDate expireDate = new GenericDate(licenseKey.getExpirationDate());
                                    isExpired = expireDate.isPast();
                                }
                            } catch (InvalidLicenseVersionException e) {
                                //
                                // Not a parsable license; treat it as not expired.
                                //
                            }
                            // Expired trials and subscriptions get informational messages and set
                            // trialHasExpired; a key with capacity that has not expired is
                            // reported as already registered.
                            if (isServerTrial && isExpired) {
                                trialHasExpired = true;
                                title = GUIResources.getText("errors", "Trial Period Expired");
                                status = "";
                                msg = GUIResources.getText("errors", "Your InterMapper automated trial has ended.\nPlease contact InterMapper Sales if you need more time and capabilities to evaluate, or to purchase InterMapper.\n\n  email: sales.intermapper@fortra.com\n  web:   http://www.intermapper.com/store");
                                dialogMsgType = JOptionPane.INFORMATION_MESSAGE;
                            } else if (isServerSubscription && isExpired) {
                                trialHasExpired = true;
                                title = GUIResources.getText("errors", "Subscription Period Expired");
                                status = "";
                                msg = GUIResources.getText("errors", "Your InterMapper Subscription License has expired.\nPlease contact InterMapper Sales if you need to renew your Subscription.\n\n  email: sales.intermapper@fortra.com\n  web:   http://www.intermapper.com/store");
                                dialogMsgType = JOptionPane.INFORMATION_MESSAGE;
                            } else if (hasDevices) {
                                title = GUIResources.getText("errors", "License is already registered");
                                status = GUIResources.getText("errors", "No need to register again.");
                                dialogMsgType = JOptionPane.INFORMATION_MESSAGE;
                            }
                            // This break leaves the switch, so the serial-prefix check below is
                            // not reached for these replies.
                            break;
                        }
                    }
                    // A serial starting with one of these prefixes gets a message naming it and a
                    // server-specific status line.
                    if (serial != null && !serial.isEmpty() && (serial.startsWith("IMRemoteAccess") || serial.startsWith("IMRemoteAccessPool"))) {
                        msg = GUIResources.getText("errors", "''{0}'' appears to be an InterMapper RemoteAccess serial number.");
                        msg = MessageFormat.format(msg, serial);
                        status = GUIResources.getText("errors", "Unable to register InterMapper server.");
                    }
                    break;

                default:
                    title = GUIResources.getText("errors", "Registration Error");
                    status = GUIResources.getText("errors", "Unable to register InterMapper.");
                    // Other codes take their message from KaliDebug.handleError.
                    msg = KaliDebug.handleError(evt);
                    break;
            }

            // A null message skips both the details update and the dialog, and only the button and
            // control state are restored below.
            if (msg != null) {
                msg = StringUtils.trimEnds(msg, " \r\n", true);
                // When the first newline is past position 0, the first line becomes the status
                // line unless it is a row of asterisks, and eol moves past the newline.
                int eol = msg.indexOf('\n', 0);
                if (eol > 0) {
                    String tempStatus = msg.substring(0, eol++);
                    if (!tempStatus.contains("*************")) {
                        status = tempStatus;
                    }
                } else if (eol == 0) {
                    // A leading newline is skipped and a single-line message is kept whole: "Bad
                    // key" gives reason "Bad key", "Failed\nBad key. Retry" gives status "Failed"
                    // and reason "Bad key. Retry".
                    ++eol;
                } else {
                    eol = 0;
                }

                String reason = msg.substring(eol);
                String shorterReason = reason;
                // Only the first sentence goes into the details: "Bad key. Retry" is shortened to
                // "Bad key.".
                int index = shorterReason.indexOf('.');
                if (index >= 0) {
                    shorterReason = shorterReason.substring(0, index + 1);
                }
                // Lines with event ids are removed from the short reason, which also drops lines
                // shorter than that fragment.
                shorterReason = removeLines(shorterReason, "Event id");
                String detailsStr = detailsArea.getText();

                if (!shorterReason.isEmpty()) {
                    // Merged as "title: reason", filtered to lines containing ":", so the same
                    // error repeated is not added twice.
                    detailsStr = mergeMessageLines(detailsStr, (title + ": " + shorterReason), "\n", ":");
                }

                // Tabs become six spaces so indented server text wraps consistently in the details
                // pane.
                detailsStr = StringUtils.replaceSubStrAll(detailsStr, "\t", SPACES_INDENT);
                detailsStr = detailsStr.trim();
                // A trailing ":" becomes ".": "Registration Error:" is shown as "Registration
                // Error.".
                if (detailsStr.endsWith(":")) {
                    // remove this ":" to be "." at end of sentence
                    int total = detailsStr.length();
                    detailsStr = detailsStr.substring(0, total - 1) + ".";
                }

                detailsArea.setText(detailsStr);
                // Only error replies turn the details red; informational replies keep the current
                // colour.
                if (dialogMsgType == JOptionPane.ERROR_MESSAGE) {
                    detailsArea.setForeground(Color.RED);
                }

                // Drop the separator lines from the dialog text.
                reason = removeLines(reason, "*************");
                // The dialog shows the full reason without separator rows, while the details pane
                // keeps only the short version.
                msgDisplayer = new MessageDisplayer(this, status, reason, title, dialogMsgType, false);
            }

        } else {
            // Success clears the cancelled flag, so listeners see a completed registration.
            cancelled = false;
            bCloseThisWindow = true;
        }

        // Register is re-enabled on every reply, success included, before the window closes.
        registerButton.setEnabled(true);

        // The message is displayed before the window is closed, so a 202 warning still appears.
        if (msgDisplayer != null) {
            MessageDisplayer.displayMessage(msgDisplayer);
        }

        if (bCloseThisWindow) {
            // The close goes through WindowCloser, which hides the dialog, and hide() notifies the
            // listeners.
            WindowCloser.closeWindow(this);
        }

        // Controls are re-enabled on the event thread, directly when already there, otherwise
        // through invokeLater.
        final Runnable enabler = () -> {
            this.setEnabledControls(true);
        };

        if (SwingUtilities.isEventDispatchThread()) {
            enabler.run();
        } else {
            SwingUtilities.invokeLater(enabler);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // IServerRegisterUI implementation
    //
    // /////////////////////////
    @Override
    public void cancel() {
        // Marks the dialog as cancelled before hiding it, so listeners notified from hide()
        // already see wasCancelled() return true.
        cancelled = true;
        setVisible(false);
    }

    @Override
    public final void setEnabledControls(final boolean b) {
        // Cancel is enabled on every call, and enableFields then revalidates the text, which sets
        // Register's state.
        cancelButton.setEnabled(true);
        enableFields();
    }

    /**
     * Reports the controls' state from the Cancel button.
     */
    protected boolean isEnabledControls() {
        return cancelButton.isEnabled();
    }

    /**
     * Validates the license text and sets the details text, its colour and Register's state; it
     * also stores registeredName and license for the later Register click and server reply.
     */
    protected void checkEnabled() {

        String input = licenseCertArea.getText();
        if (input != null) {
            input = input.trim();
        }

        // Text whose trimmed form equals the last checked text (ignoring case) is skipped, so
        // repeated events and keys set by the trial flow are not validated again.
        if (input != null && !lastInputText.equalsIgnoreCase(input)) {
            boolean inputValid = false;

            if (input.length() > 0) {
                final java.util.Map<String, String> detailValues = new HashMap<>();
                final int snType = LicenseStringUtils.validateTextAreaInput(input, connection, detailValues, false, expectedLicenses);
                // Type 7 is accepted whatever the expectation bits and shows the flows heading
                // followed by the details.
                if (snType == 7) {
                    String detailsStr = "InterMapper Server Flows Key" + "\n";
                    registeredName = detailValues.get("registeredName");
                    license = detailValues.get("foundLicenseStr");
                    detailsArea.setText(detailsStr + detailValues.get("otherDetails"));
                    inputValid = true;

                } else if (LicenseStringUtils.isClientLicenseType(snType)) {
                    // Client types are valid only when the client bit is set, and they must carry
                    // an expiration date.
                    String detailsStr = LicenseStringUtils.getClientLicenseTypeStr(snType) + "\n";
                    registeredName = detailValues.get("registeredName");
                    license = detailValues.get("foundLicenseStr");
                    String otherDetails = detailValues.get("otherDetails");

                    inputValid = ((expectedLicenses & 1) != 0);
                    boolean expiredLicense = false;
                    Date expireDate = null;
                    if (inputValid) {
                        // A date before now marks the license expired; a missing date appends "
                        // Expiration is invalid" and rejects it.
                        expireDate = LicenseStringUtils.extractExpirationDate(otherDetails, null);
                        if (expireDate != null) {
                            final Date now = new Date();

                            if (expireDate.compareTo(now) < 0) {
                                inputValid = false;
                                expiredLicense = true;
                            }
                        } else {
                            inputValid = false;
                            otherDetails += " Expiration is invalid";
                        }
                    }

                    // Expired keys show the date in the long style, for example "This license
                    // expired on March 3, 2020." after the details.
                    if (!inputValid && expiredLicense && expireDate != null) {
                        String errMsg = GUIResources.getText("errors", "This license expired on {0,date,long}.");
                        errMsg = MessageFormat.format(errMsg, expireDate.getTime());
                        detailsStr += otherDetails;
                        detailsStr += ("\n" + errMsg);
                    } else if (inputValid && snType == 2 && otherDetails.contains("Expiration is invalid")) {
                        inputValid = false;
                        detailsStr += otherDetails;
                        detailsStr += ("\n" + GUIResources.getText("errors", "License keys that don't have a valid expiration date are not accepted."));
                    }

                    // Only a valid license appends otherDetails here; the expired branch above has
                    // already added them.
                    if (inputValid) {
                        detailsArea.setForeground(Color.BLACK);
                        detailsStr += otherDetails;
                    } else {
                        detailsArea.setForeground(Color.RED);
                    }
                    detailsArea.setText(detailsStr);
                } else if (LicenseStringUtils.isServerLicenseType(snType)) {
                    String detailsStr = LicenseStringUtils.getServerLicenseTypeStr(snType) + "\n";
                    registeredName = detailValues.get("registeredName");
                    license = detailValues.get("foundLicenseStr");
                    String otherDetails = detailValues.get("otherDetails");

                    // Server types are valid only when the server bit is set.
                    inputValid = ((expectedLicenses & 2) != 0);
                    // Type 3 keys without a valid expiration are rejected with an explanation.
                    if (inputValid && snType == 3 && otherDetails.contains("Expiration is invalid")) {
                        inputValid = false;
                        detailsStr += otherDetails;
                        detailsStr += ("\n" + GUIResources.getText("errors", "License keys that don't have a valid expiration date are not accepted."));
                    }
                    // Type 3 keys on a connected non-console client must also match the server
                    // version.
                    if (inputValid && snType == 3 && connection != null && !AppInfo.isConsole()) {
                        StringBuilder builder = new StringBuilder();
                        final boolean serverOlder = checkIfServerVersionOlder(otherDetails, builder);
                        if (serverOlder) {
                            inputValid = false;
                            detailsStr += (builder.toString());
                        }
                    }

                    if (inputValid) {
                        // Unlike client keys, a server key without an expiration date is not
                        // rejected here; only a past date rejects it.
                        Date expireDate = LicenseStringUtils.extractExpirationDate(otherDetails, null);
                        if (expireDate != null) {
                            final Date now = new Date();

                            if (expireDate.compareTo(now) < 0) {
                                inputValid = false;
                                String errMsg = GUIResources.getText("errors", "This license expired on {0,date,long}.");
                                errMsg = MessageFormat.format(errMsg, expireDate.getTime());
                                detailsStr += otherDetails;
                                detailsStr += ("\n" + errMsg);
                            }
                        }
                    }

                    if (inputValid) {
                        detailsArea.setForeground(Color.BLACK);
                        detailsStr += otherDetails;
                    } else {
                        detailsArea.setForeground(Color.RED);
                    }
                    detailsArea.setText(detailsStr);
                } else {
                    // Unrecognised text shows the parser's otherDetails, and inputValid stays
                    // false.
                    registeredName = detailValues.get("registeredName");
                    license = detailValues.get("foundLicenseStr");
                    String detailsStr = detailValues.get("otherDetails");
                    detailsArea.setText(detailsStr);
                }
            }

            // Remembering the trimmed text lets the next identical event return early.
            lastInputText = input;

            // This colour overrides any colour set in the branches above, so type 7 keys and
            // unrecognised text end up black and red.
            final Color color = inputValid ? Color.BLACK : Color.RED;
            detailsArea.setForeground(color);

            // Register's state follows this check alone.
            registerButton.setEnabled(inputValid);
        }
    }

    /**
     * Focuses the text area, then runs checkEnabled to refresh Register.
     */
    private void enableFields() {
        licenseCertArea.requestFocusInWindow();

        //
        // Update the "Register" button for the current input.
        //
        checkEnabled();
    }

    @Override
    public final void setRegisteredName(final String name) {
        // A null name keeps the current name; the next validation of changed text replaces it with
        // the parsed name.
        if (name != null) {
            registeredName = name;
        }

        checkEnabled();
    }

    protected void fireActionPerformed() {
        ActionEvent e = null;

        // Listeners are copied to an array so a listener can add or remove listeners during
        // dispatch.
        final ActionListener[] listenerArray = listeners.toArray(new ActionListener[listeners.size()]);

        for (final ActionListener l : listenerArray) {
            // One event, with command "register", is created lazily and shared by all listeners;
            // none is created when there are no listeners.
            if (e == null) {
                e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "register", EventQueue.getMostRecentEventTime(), 0);
            }

            l.actionPerformed(e);
        }
    }

    /**
     * Receives the reply to the remote pref.info.sys request and fills the enclosing dialog's
     * cachedHardwareIds.
     */
    private class ServerSysInfoListener implements KaliEventResponder {

        ServerSysInfoListener() {}

        /**
         * Null or empty input leaves the list unchanged, so the previous IDs survive a failed
         * response.
         */
        private void registerInterfaces(String interfaces) {
            if (interfaces != null && !interfaces.isEmpty()) {
                // Matches the literal text "Ethernet\0\ " followed by six colon-separated hex
                // pairs at a line end; UNIX_LINES makes only "\n" end a line, and case is ignored.
                final Pattern pattern = Pattern.compile("Ethernet\\\\0\\\\ ([0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]:[0-9a-f][0-9a-f]$)",
                        Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNIX_LINES);

                final Matcher matcher = pattern.matcher(interfaces);

                // The list is cleared only when there is text to parse, so each reply replaces the
                // earlier IDs.
                if (cachedHardwareIds.size() > 0) {
                    cachedHardwareIds.clear();
                }

                // Example: a line "Ethernet\0\ 00:1a:2b:3c:4d:5e" adds "00:1a:2b:3c:4d:5e", and
                // repeats are skipped.
                while (matcher.find()) {
                    final String address = matcher.group(1);
                    if (!cachedHardwareIds.contains(address)) {
                        cachedHardwareIds.add(address);
                    }
                }
            }
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            if (evt.getResponseCode() == 200) {
                final Object value = evt.getValue();
                final String suffix = " in " + getClass() + "(is PrefList parser registered?)";

                // A 200 reply is expected to hold a map of property names to values; the interface
                // list is read from it as a string.
                if (value instanceof java.util.Map<?, ?>) {
                    final java.util.Map<String, Object> tmpMap = (java.util.Map<String, Object>) value;

                    registerInterfaces((String) tmpMap.get("pref.info.sys.network.interfacelist"));

                } else if (value != null) {
                    System.err.println("Unexpected type (" + value.getClass() + ")" + suffix);
                } else {
                    System.err.println("Null value in Kali response" + suffix);
                }
            } else {
                // Error replies change nothing and are logged to standard error.
                registerInterfaces(null);
                System.err.println("Bad Kali response: " + evt.getResponseCode() + " in " + getClass());
            }
        }
    }

    /**
     * Static, holding the dialog only through IServerRegisterUI; it receives the registered-name
     * reply and runs later to pass the name in.
     */
    private static class NameListener implements KaliEventResponder, Runnable {

        private IServerRegisterUI dialog;
        private String name;

        NameListener(final IServerRegisterUI dialog) {
            this.dialog = dialog;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt) {
            // Controls are re-enabled first, whatever the reply.
            dialog.setEnabledControls(true);

            final int responseCode = evt.getResponseCode();
            final boolean okresponse = (responseCode == 200);

            // A failed name request reports the error after the current event and cancels the
            // dialog; the reference is then dropped so run() does nothing.
            if (!okresponse) {
                switch (responseCode) {
                    case 300:
                        OptionDialogFactory.showMessageDialogLater(dialog.getUIComponent(),
                                GUIResources.getText("errors", "Unable to register InterMapper."),
                                (String) evt.getValue(),
                                GUIResources.getText("errors", "Unimplemented Feature"),
                                JOptionPane.ERROR_MESSAGE);
                        break;

                    case 401:
                    case 406:
                        OptionDialogFactory.showMessageDialogLater(dialog.getUIComponent(),
                                GUIResources.getText("errors", "Unable to register InterMapper."),
                                (String) evt.getValue(),
                                GUIResources.getText("errors", "Registration Error"),
                                JOptionPane.ERROR_MESSAGE);
                        break;

                    default:
                        KaliDebug.handleError(evt);
                        break;
                }

                dialog.cancel();
                dialog = null;
            } else {
                //
                // Now that the name has been obtained, show the dialog.
                //
                final java.util.Map<?, ?> values = (java.util.Map<?, ?>) evt.getValue();
                // A missing map or missing name leaves name null, and run() then skips the update.
                name = values != null ? (String) values.get("pref.info.im.registration.name") : null;

                // Hands itself to WindowManager.showModalDialogLater, whose call to run() applies
                // the name.
                WindowManager.showModalDialogLater(this);
            }
        }

        /**
         * Applies the name once, then clears the reference so later calls do nothing.
         */
        @Override
        public void run() {
            if (dialog != null && name != null) {
                dialog.setRegisteredName(name);
                dialog.setEnabledControls(true);
                dialog = null;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Member variables
    //
    // /////////////////////////
    private static final String SAMPLE_CERTIFICATE = "MApIb3V5YW8gUGFuCkludGVyTWFwcGVyLUZVTEwtRDEwMC1ZV1dYLUhBQUABCDEFGHIJK";

    /**
     * Kept in a field because its setEnabled override also enables or disables the text area.
     */
    private JScrollPane scrollPane;

    /**
     * The license input; its document listener drives checkEnabled.
     */
    private final JTextArea licenseCertArea = new GenericTextArea(9, 26);

    private final JButton requestFreeKeyButton = new JButton(GUIResources.getText("button", "Request Free License ..."));
    private final JButton requestTrialKeyButton = new JButton(GUIResources.getText("button", "Request Trial License ..."));
    //
    // Button to copy the hardware ids to the clipboard
    //
    private JButton copyhardwareIDs = null;
    //
    // Hardware ids fetched from a remote server
    //
    private List<String> cachedHardwareIds = null;

    /**
     * Every use of this button is guarded by a null check or a source comparison.
     */
    private final JButton importButton = null;

    /**
     * Shows parsed license details or errors; the code sets its colour to black for usable input
     * and red for rejected input.
     */
    private final LabelPane detailsArea = new LabelPane(6, 24);
    private final JButton registerButton = new JButton(GUIResources.getText("button", "Register"));
    private final JButton cancelButton = new JButton(GUIResources.getText("button", "Cancel"));
    /**
     * Notified by fireActionPerformed whenever the dialog is hidden.
     */
    private final List<ActionListener> listeners = new LinkedList<>();
    /**
     * Null for the Frame and Dialog constructors; then only local client registration applies, and
     * the code guards each use outside checkIfServerVersionOlder.
     */
    private IMConnection connection = null;

    /**
     * Read through wasCancelled; set true by cancel() and false by a successful server reply.
     */
    private boolean cancelled = false;
    /**
     * Filled from the parsed text in checkEnabled or from the server in setRegisteredName.
     */
    private String registeredName = "";
    /**
     * The license string found in the last validated text; handleKaliResponse trims and parses it.
     */
    private String license = "";
    private boolean trialHasExpired = false;
    /**
     * Passed to connection.addLogoutAction; clicking Cancel runs the same close path as the user
     * would.
     */
    private final Runnable logoutAction = () -> {
        cancelButton.doClick();
    };
    /**
     * Guarded by the static lock when it is created; null whenever no trial dialog is open.
     */
    private WebTrialLicenseDialog webTrialDialog = null;
    private WebTrialLicenseInfo webTrialInfo = null;
    /**
     * The trimmed text checkEnabled last validated, or a trial key set before it reaches the text
     * area.
     */
    private String lastInputText = "";
    /**
     * Overwritten by every constructor; bit 1 selects client handling and bit 2 server handling
     * throughout the class.
     */
    private byte expectedLicenses = 3;

    // ---------------------------------------------------------------------------------------------
    private static final int HORI_GAP = 6, VERT_GAP = 4;
}
