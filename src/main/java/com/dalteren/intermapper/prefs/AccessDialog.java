/*
 * Shows a dialog that edits one Access rule's allow or deny choice and its address filter.
 * editAccess builds the dialog from the rule, shows it, and then reports whether OK stored a new
 * value. actionPerformed checks the trimmed text with Access.isValidAddressFilter before it writes
 * into the rule, so a rejected entry leaves the rule unchanged. AddressVerifier is installed as
 * the field's Swing input verifier, and AddressChecker turns its verdict into error text, passed
 * with the OK button and error label to createDependencies.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.ColumnLayout;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

public class AccessDialog extends CGenericDialog implements ActionListener {

    private final JComboBox accessChoice;
    private final JTextField addressField;
    private final JButton cancel;
    private final Access access;
    /**
     * Starts true, so closing the window before pressing OK reports a cancel to editAccess.
     */
    private boolean cancelled;


    private AccessDialog(Component c, Access access) {
        super(CGenericDialog.getParentForDialog(c),
            GUIResources.getText("label", "Access"), true);
        // The item order matters: index 0 means allow and index 1 means deny, both when loading
        // from the rule and when writing back to it.
        this.accessChoice = new JComboBox(new Object[]{
            GUIResources.getText("label", "Allow"),
            GUIResources.getText("label", "Deny")});
        this.addressField = new GenericTextField(16);
        this.cancel = new JButton(GUIResources.getText("button", "Cancel"));
        this.access = access;
        this.cancelled = true;

        setModality(DOCUMENT_MODAL, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel contentPane = new CGenericPanel(null);
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

        LabelPane instructions = new LabelPane (
                GUIResources.getText("label", "Please enter an IPv4 or IPv6 address range.  IPv4 and IPv6 ranges may be in CIDR (slash) notation. IPv4 ranges may also use hyphens (-) and wildcards (*)."));
        contentPane.add(instructions);

        contentPane.add(Box.createVerticalStrut(10));
        Container pane = new CGenericPanel(null);
        pane.setLayout(new ColumnLayout(pane, 4, 4));
        JLabel label = new JLabel(GUIResources.getText("label", "Access:"));
        label.setLabelFor(this.accessChoice);
        label.setMaximumSize(label.getPreferredSize());
        label.setHorizontalAlignment(SwingConstants.TRAILING);
        pane.add(label);
        Container p = new Box(BoxLayout.LINE_AXIS);
        p.add(this.accessChoice);
        p.add(Box.createHorizontalGlue());
        this.accessChoice.setMaximumSize(this.accessChoice.getPreferredSize());
        pane.add(p);
        label = new JLabel(GUIResources.getText("label", "IP Addresses:"));
        label.setLabelFor(this.addressField);
        label.setMaximumSize(label.getPreferredSize());
        label.setHorizontalAlignment(SwingConstants.TRAILING);
        pane.add(label);
        pane.add(this.addressField);
        contentPane.add(pane);

        JLabel errorLabel = new JLabel();
        Container errorPane = layoutErrorLabel (this.addressField, errorLabel, 14);
        contentPane.add (errorPane);


        JButton ok = new JButton(GUIResources.getText("button", "OK"));
        Box buttonPane = new Box(BoxLayout.LINE_AXIS);
        layoutConfirmationButtons (buttonPane, ok, cancel);
        contentPane.add(buttonPane);
        setContentPane(contentPane);

        getRootPane().setDefaultButton(ok);
        setResizable(false);
        pack();

        // The instructions pane is invalidated and the dialog packed again, so the layout is
        // computed a second time from the size the first pack produced.
        instructions.invalidate ();
        pack ();
        
        // The verifier is installed before the field gets its starting text, and the checker reads
        // it through getInputVerifier.
        this.addressField.setInputVerifier (new AddressVerifier ());
        createDependencies (this.addressField, ok, errorLabel, new AddressChecker ());
        

        WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(c), this);

        // Loads the rule's current values into the controls; an allow rule selects index 0.
        this.accessChoice.setSelectedIndex(access.isAllow() ? 0 : 1);
        this.addressField.setText(access.getAddress());
        this.accessChoice.setToolTipText(GUIResources.getText("tooltip", "Choose access for this entry"));
        this.addressField.setToolTipText(GUIResources.getText("tooltip", "Enter allowed addresses"));
        ok.addActionListener(this);
        this.cancel.addActionListener(this);

        initCancelButton (this.cancel);
    }

    /**
     * Reads cancelled after setVisible returns, which relies on that call blocking until
     * actionPerformed hides the dialog.
     */
    public static boolean editAccess(Component c, Access access) {
        AccessDialog dialog = new AccessDialog(c, access);
        dialog.setVisible(true);
        return !dialog.cancelled;
    }

    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        // Records in one step whether Cancel was the source; any other source is treated as OK.
        if ((this.cancelled = source == this.cancel) == false) {
            // The whole trimmed text is checked as a single filter.
            String addressFilter = this.addressField.getText ().trim ();
            // An empty filter only beeps and refocuses the field; the dialog stays open.
            if (addressFilter.length () == 0) {
                this.getToolkit ().beep ();
                this.addressField.requestFocus ();
                return;			
            }
            if (!Access.isValidAddressFilter (addressFilter)) {
                this.getToolkit ().beep ();
                this.addressField.requestFocus ();
                String reason = GUIResources.getText ("errors",
                    "Unable to interpret ''{0}''.");
                // The plural lookup is given a count of 1, so the singular sentence is chosen, and
                // the rejected text is quoted in the detail message.
                OptionDialogFactory.showMessageDialog (
                    this,
                    GUIResources.getPlural ("errors", 1,
                        "Please re-enter the IP address filter.",
                        "Please re-enter the IP address filters."),
                    MessageFormat.format (reason, addressFilter),
                    GUIResources.getText ("errors", "Invalid IP Filter"),
                    2);
                return;			
            }

            // Writes into the caller's rule only after validation, storing the trimmed text;
            // setAddress also refreshes the rule's octet caches.
            access.setAllow (this.accessChoice.getSelectedIndex() == 0);
            access.setAddress (addressFilter);
        }

        // Both accepted OK and Cancel hide and dispose the dialog, which lets editAccess return.
        setVisible(false);
        dispose();
    }
    
    /**
     * Accepts empty text or a comma-separated list whose trimmed parts each pass
     * Access.isValidAddressFilter; subclasses can override isNullable to reject empty text.
     */
    public static class AddressVerifier extends InputVerifier {
        
        protected boolean isNullable () {
            return true;
        }
        
        public boolean verify (JComponent input) {
            
            int pass = isNullable () ? 1 : 0;
            JTextComponent textField = (JTextComponent) input;
            String content = textField.getText ().trim ();
            
            if (!content.isEmpty ()) {
                for (String filter : content.split (",")) {
                    if (Access.isValidAddressFilter (filter.trim ())) {
                        ++pass;
                    } else {
                        return false;
                    }
                }
            }
            return pass > 0;
        }
    }
    
    public static class AddressChecker implements InputChecker {
        
        /**
         * Returns null when the field has no verifier or passes it; otherwise returns an
         * invalid-range message for non-blank text or an empty-address message for blank text.
         */
        public String checkInput (JTextComponent textField) {
 
            String address = textField.getText ();
            InputVerifier addressVerifier = textField.getInputVerifier ();
            String errorText = null;
            
            if (addressVerifier != null && !addressVerifier.verify (textField)) {
                if (address != null && address.trim ().length () > 0) {
                    errorText = GUIResources.getText ("errors",
                        "Invalid address range.");                
                } else {
                    errorText = GUIResources.getText ("errors",
                        "Empty address.");                 
                }
            }

            return errorText;
        }
    }
}
