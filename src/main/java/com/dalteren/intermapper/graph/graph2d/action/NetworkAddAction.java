/*
 * Adds a network vertex to the current map after asking the user for a subnet in a modal dialog.
 * actionPerformed finds a window to own the dialog, and getSubnet builds an AddNetworkDialog whose
 * construction blocks until it closes. A non-null result is posted to the map as a NetworkAddEdit
 * at the map's next vertex location. Inside the dialog, the text is stripped of quotes and then
 * either accepted at once or sent to the IMConnection for an asynchronous lookup. The lookup's
 * LookupListener reports back through gotAddress, which stores the subnet and closes the dialog.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.graph.graph2d.edit.NetworkAddEdit;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class NetworkAddAction extends EditAction {
    
    public NetworkAddAction(CIMDocPanel panel) {
        super("add-network", panel);
        // The accelerator is the '+' key with the platform menu key and Shift held together.
        putValue(AbstractAction.ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(Character.valueOf('+'), (MenuBuilder.META_KEY | InputEvent.SHIFT_MASK)));
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (isEnabled()) {
            Window w = WindowManager.getActiveWindow(map);
            // A window that is not a Frame, such as a dialog, is replaced by the frame that owns
            // it. A null window stays null, and getSubnet then asks JOptionPane for its shared
            // root frame.
            if (w != null && !(w instanceof Frame)) {
                w = JOptionPane.getFrameForComponent(w);
            }
            // getSubnet returns only after the dialog has closed; null means it was cancelled or
            // closed without an accepted address.
            final String subnet = getSubnet(w, docPanel.getServer(), GUIResources.getText("title", "Add Network"));
            if (subnet != null) {
                Point loc = map.getNextVertexLocation();
                map.postEdit(new NetworkAddEdit(map, subnet, loc.x, loc.y));
            }
        }
    }
    
    @Override
    protected boolean isDocumentModal() {
        return true;
    }
    
    @Override
    public final boolean isDisabledForDetectionMap() {
        return true;
    }
    
    /**
     * Picks the dialog constructor by parent type so the dialog is owned by that dialog or frame;
     * any other window, or null, is mapped to a frame by JOptionPane. Because the constructor
     * shows the dialog modally, getSubnet is read only after the dialog has been hidden. A null
     * connection makes init throw NullPointerException.
     */
    public static String getSubnet(final Window win, final IMConnection connection, String title) {
        AddNetworkDialog dialog;
        if (win instanceof Dialog) {
            dialog = new AddNetworkDialog((Dialog) win, connection, title);
        } else if (win instanceof Frame) {
            dialog = new AddNetworkDialog((Frame) win, connection, title);
        } else {
            dialog = new AddNetworkDialog(JOptionPane.getFrameForComponent(win), connection, title);
        }
        return dialog.getSubnet();
    }
    
    /**
     * Modal input dialog holding the text field, the result subnet and the connection used for
     * lookups; subnet stays null until gotAddress accepts an address.
     */
    private static class AddNetworkDialog extends CGenericDialog implements ActionListener {
        private final JTextField networkField = new PassiveTextField();
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
        private String subnet;
        /**
         * Non-null from init until dispose; actionPerformed and gotAddress treat null as meaning
         * the dialog is already gone.
         */
        private IMConnection connection;
        
        public AddNetworkDialog(final Frame parent, final IMConnection conn, String title) {
            super(parent, title, true);
            init(parent, conn);
        }
        
        public AddNetworkDialog(final Dialog parent, final IMConnection conn, String title) {
            super(parent, title, true);
            init(parent, conn);
        }
        
        /**
         * Builds the layout and routes the Add button, Cancel and Enter in the text field to
         * actionPerformed, then shows the dialog. For a modal dialog setVisible(true) does not
         * return until the dialog is hidden, so that call must stay last.
         */
        protected void init(final Window parent, final IMConnection conn) {
            connection = conn;
            if (connection == null) {
                throw new NullPointerException("Cannot create AddNetworkDialog with a null IMConnection.");
            }
            setModality(DOCUMENT_MODAL, true);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            
            JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            JPanel labelPane = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
            JLabel networkFieldLabel = new JLabel(GUIResources.getText("label", "Specify IP subnets using CIDR or slash notation:"));
            networkFieldLabel.setLabelFor(networkField);
            labelPane.add(networkFieldLabel);
            contentPane.add(labelPane);
            
            labelPane = new CGenericPanel(GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT);
            networkFieldLabel = new JLabel("  " + GUIResources.getText("label", "(e.g. \"12.34.56.78/24\" or \"www.example.com/24\")"));
            Font f = networkFieldLabel.getFont();
            if (f != null) {
                // The hint font is one point below the label font, capped at 9 points: a 12-point
                // font gives 9 and an 8-point font gives 7.
                networkFieldLabel.setFont(f.deriveFont(Math.min(f.getSize() - 1f, 9f)));
            }
            labelPane.add(networkFieldLabel);
            contentPane.add(labelPane);
            contentPane.add(Box.createVerticalStrut(6));
            networkField.setToolTipText(GUIResources.getText("tooltip", "Enter IP address"));
            contentPane.add(networkField);
            
            // Button panel
            Box buttonPane = new Box(BoxLayout.LINE_AXIS);
            JButton ok = new JButton(GUIResources.getText("button", "Add"));
            buttonPane.add(Box.createHorizontalGlue());
            contentPane.add(Box.createVerticalStrut(10));
            layoutConfirmationButtons(buttonPane, ok, cancel);
            contentPane.add(buttonPane);
            setContentPane(contentPane);
            
            JRootPane rootpane = getRootPane();
            rootpane.setDefaultButton(ok);
            
            setResizable(false);
            pack();
            
            ok.addActionListener(this);
            cancel.addActionListener(this);
            networkField.addActionListener(this);
            initCancelButton(cancel);
            
            WindowPositioner.setLocationRelativeTo(parent, this);
            // Reset just before showing, so getSubnet returns null unless gotAddress accepts an
            // address while the dialog is open.
            subnet = null;
            setVisible(true);
        }
        
        public String getSubnet() {
            return subnet;
        }
        
        @Override
        public void dispose() {
            super.dispose();
            connection = null;
        }
        
        /**
         * Cancel, or any event after dispose has cleared the connection, only hides and disposes
         * the dialog; the Add button and Enter in the field start validation.
         */
        @Override
        public void actionPerformed(final ActionEvent evt) {
            if (evt.getSource() != cancel && connection != null) {
                String address = networkField.getText();
                address = address.trim();
                Pattern quoteRegex = Pattern.compile("([\"'])(.+)\\1");
                for (Matcher quoteMatcher = quoteRegex.matcher(address); quoteMatcher.matches(); quoteMatcher = quoteRegex.matcher(address)) {
                    address = quoteMatcher.group(2);
                }
                
                // The wait cursor stays until gotAddress resets it, which for a lookup happens
                // only when the listener reports back.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                // Empty input counts as parsed and goes to gotAddress without any lookup.
                boolean parsed = (address.length() == 0);
                if (!parsed) {
                    try {
                        // parseNetworkID returns true only for text it accepts without a lookup. A
                        // false result means a lookup has been started and its result will reach
                        // gotAddress later, so nothing more is done here.
                        parsed = parseNetworkID(address);
                    } catch (IllegalArgumentException parseError) {
                        OptionDialogFactory.showMessageDialog(
                                                              this,
                                                              GUIResources.getText("errors", "Unable to add Network."), parseError.getMessage(),
                                                              GUIResources
                                                                      .getText("errors", "Invalid Network"),
                                                              JOptionPane.ERROR_MESSAGE);
                    }
                }
                
                if (parsed) {
                    gotAddress(address, null);
                }
            } else {
                setVisible(false);
                dispose();
            }
        }
        
        /**
         * Final step for both paths. A null error stores the address as the result and closes the
         * dialog. A non-null error leaves the dialog open with an error message so the user can
         * edit the text.
         */
        private void gotAddress(final String address, final String error) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            if (error == null) {
                // connection is null only after dispose, so this branch handles a result arriving
                // after the dialog has closed; it logs the problem and disposes again only if the
                // dialog is still visible.
                if (connection != null) {
                    subnet = address;
                    setVisible(false);
                    dispose();
                } else {
                    CDebug.error("NetworkAddAction", "Null map in NetworkAddAction.gotAddress!");
                    CDebug.error("NetworkAddAction", "visible=" + isVisible() + "\tdisplayable=" + isDisplayable());
                    CDebug.provideErrorFeedback(networkField);
                    if (isVisible()) {
                        setVisible(false);
                        dispose();
                    }
                }
            } else {
                OptionDialogFactory.showMessageDialog(this, GUIResources.getText("errors", "Unable to add Network."), error,
                        GUIResources.getText("errors", "Invalid Network"), JOptionPane.ERROR_MESSAGE);
            }
        }
        
        /**
         * Text containing a '^' after its first character is accepted as is; anything else goes to
         * connection.parseIPAddress. Null throws IllegalArgumentException, which actionPerformed
         * shows as an error dialog.
         */
        private boolean parseNetworkID(final String netidStr) {
            if (netidStr == null) {
                throw new IllegalArgumentException("Null value in parseNetworkID");
            }
            
            boolean valid = false;
            if (netidStr.indexOf('^', 0) > 0) {
                valid = true;
            } else {
                // Resolved asynchronously; the listener reports back through gotAddress
                connection.parseIPAddress(netidStr, new LookupListener(this));
            }
            return valid;
        }
        
        /**
         * Static nested class that holds the dialog in a field; subnetMask and host are inherited
         * from IMConnection.LookupListener.
         */
        private static class LookupListener extends IMConnection.LookupListener {
            private final AddNetworkDialog dialog;
            
            LookupListener(final AddNetworkDialog dialog) {
                this.dialog = dialog;
            }
            
            @Override
            public void gotAddress(String address, String error) {
                // A negative mask marks text that was not valid slash notation, and the error
                // message then names the host.
                if (subnetMask < 0) { // CIDR notation error
                    final String pattern = GUIResources.getText("errors", "\"{0}\" is not a valid IP subnet in slash notation.");
                    error = MessageFormat.format(pattern, host);
                } else if (error == null) {
                    int index = address.indexOf('=', 0);
                    if (index >= 0) {
                        address = address.substring(index + 1);
                    }
                    address = address + '/' + String.valueOf(subnetMask);
                }
                // Passes either the converted address or the unchanged address with its error; the
                // dialog closes on success and shows the error otherwise.
                dialog.gotAddress(address, error);
            }
            
        }
    }
}
