/*
 * Lets the user change the behavior settings of a set of devices, grouped by map, through one of
 * two dialogs. getAttributeSetter returns BehaviorAttributeSetter when the server's protocol
 * version is 1.4 or later, and BehaviorSetter otherwise. Each setter names the attributes to fetch
 * and builds its dialog. Each dialog lays out its controls disabled, then starts showDialog,
 * receives current values through setDefaultValues, and exposes the user's answer through
 * wasCancelled, getAttributeValue and getAttributeXML. The older dialog returns the whole behavior
 * as one XML string. The newer one returns each setting as its own attribute value.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.TristateCheckBox;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.DeviceBehavior;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.BehaviorListParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.util.LocalizableString;
import com.dalteren.util.Version;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MutableComboBoxModel;

/**
 * Action bound to one document panel; the attribute-setting flow comes from
 * DeviceAttributeSetAction, and this class only supplies the setter for the current server.
 */
public class BehaviorSetAction extends DeviceAttributeSetAction {

    /**
     * Command string passed to the superclass; it identifies this action among the panel's
     * actions.
     */
    public static final String ACTION_COMMAND = "set-device-behavior";


    /**
     * Create a new action.
     */
    public BehaviorSetAction(CIMDocPanel docPanel) {
        super(ACTION_COMMAND, docPanel);
    }


    /**
     * Gets an AttributeSetter for the particular server connection.
     */
    @Override
    protected AttributeSetter getAttributeSetter() {
        // Stays null unless a 1.4-or-later connection is found; the fallback below means this
        // method never returns null.
        AttributeSetter setter = null;

        // A missing connection or an unknown protocol version skips the version test and falls
        // through to the older setter.
        IMConnection conn = docPanel.getServer();
        if (conn != null) {
            Version v = conn.getProtocolVersion();
            // Version comparison against "1.4": a server reporting 1.5 gets
            // BehaviorAttributeSetter, while 1.3 or a null version gets BehaviorSetter.
            if (v != null && v.compareTo("1.4") >= 0) {
                setter = new BehaviorAttributeSetter();
            }
        }

        if (setter == null) {
            setter = new BehaviorSetter();
        }

        return setter;
    }


    /**
     * Sets the behavior of the given devices.
     */
    public static void setBehavior(Component parent, IMConnection svr,
                                   Map<Object,Iterable<?>> devicesByMap) {
        // This static entry always uses the older BehaviorSetter, whatever protocol version the
        // given server reports.
        doAction(parent, svr, devicesByMap, new BehaviorSetter() );
    }


    /**
     * Setter for servers at protocol 1.4 or later; it edits each behavior flag, the mapping and
     * the layer-2 settings as separate attributes.
     */
    private static class BehaviorAttributeSetter implements AttributeSetter {

        @Override
        public AttributeDialog showDialog(Component parent, IMConnection server, Map<Object,Iterable<?>> devicesByMap) {
            // The dialog constructor runs init and then showDialog, so displaying the dialog and
            // loading its values both begin during construction.
            return new BehaviorAttributeDialog(parent, server, devicesByMap, getAttributes());
        }

        @Override
        public String[] getAttributes() {
            // A new array is built on every call, so the dialog and any caller each get their own
            // copy; these names are what BehaviorAttributeDialog.setDefaultValues and
            // getAttributeValue dispatch on.
            return new String[] {
                                    LAYER2_IGNORED,
                                    MAPPING,
                                    DISPLAY_UNNUMBERED_INTERFACES,
                                    IGNORE_DISCARDS,
                                    IGNORE_ERRORS,
                                    IGNORE_OUTAGES,
                                    ALLOW_REPROBE,
                                    LAYER2_CONNECT
                                };
        }

        @Override
        public String getErrorTitle() {
            // Title text is looked up in the localized "errors" resources; both setters use the
            // same keys, so the error text is the same whichever dialog is used.
            return GUIResources.getText("errors", "Set Behavior Failed");
        }

        @Override
        public String getErrorStatus() {
            return GUIResources.getText("errors", "Unable to set device behavior.");
        }

        @Override
        public DeviceAttributeSetAction.MultipleResponseListener createSetListener(Component parent) {
            // The listener reuses this setter's own title and status text, so failures reported
            // for any device show the same message.
            return new DeviceAttributeSetAction.MultipleResponseListener(parent, getErrorTitle(), getErrorStatus() );
        }

    }


    /**
     * Setter for older servers and for the static setBehavior entry; it fetches the combined
     * behavior attribute plus layer2.ignored.
     */
    private static class BehaviorSetter implements AttributeSetter {

        @Override
        public AttributeDialog showDialog(Component parent, IMConnection server, Map<Object,Iterable<?>> devicesByMap) {
            return new BehaviorDialog(parent, server, devicesByMap, getAttributes());
        }

        @Override
        public String[] getAttributes() {
            // BEHAVIOR_ATTRIBUTE values arrive as DeviceBehavior objects decoded by
            // BehaviorListParser; LAYER2_IGNORED values arrive as booleans or text.
            return new String[] { BEHAVIOR_ATTRIBUTE, LAYER2_IGNORED };
        }

        @Override
        public String getErrorTitle() {
            return GUIResources.getText("errors", "Set Behavior Failed");
        }

        @Override
        public String getErrorStatus() {
            return GUIResources.getText("errors", "Unable to set device behavior.");
        }

        @Override
        public DeviceAttributeSetAction.MultipleResponseListener createSetListener(Component parent) {
            return new DeviceAttributeSetAction.MultipleResponseListener(parent, getErrorTitle(), getErrorStatus() );
        }

    }


    /**
     * Dialog for the combined behavior attribute: it merges each device's DeviceBehavior into one
     * set of two-state controls and, on OK, builds a single DeviceBehavior whose XML is returned
     * for BEHAVIOR_ATTRIBUTE.
     */
    private static class BehaviorDialog extends AttributeDialog implements ActionListener {

        /**
         * True only when a server is present and allows layer 2; it controls whether the "Allow
         * Layer 2 connection" row is shown and enabled.
         */
        private final boolean supportsLayer2;
        /**
         * Needs supportsLayer2 and a protocol version of at least 1.4; because getAttributeSetter
         * sends such servers to the other dialog, this is normally true here only through
         * setBehavior.
         */
        private final boolean supportsLayer2Ignored;

        /**
         * Items come from DeviceBehavior.MAPPINGS; only entries of type DeviceBehavior.Mapping are
         * matched when setting the selection from device values.
         */
        private final JComboBox mapping = new GenericComboBox(
            new GenericComboBoxModel(DeviceBehavior.MAPPINGS) );
        private final TristateCheckBox displayUnnumberedInterfaces = new TristateCheckBox(
            GUIResources.getText("button", "Display unnumbered interfaces") );
        private final TristateCheckBox ignoreDiscards = new TristateCheckBox(
            GUIResources.getText("button", "Ignore interface discards") );
        private final TristateCheckBox ignoreErrors = new TristateCheckBox(
            GUIResources.getText("button", "Ignore interface errors") );
        private final TristateCheckBox ignoreOutages = new TristateCheckBox(
            GUIResources.getText("button", "Ignore outages") );
        private final TristateCheckBox allowReprobe = new TristateCheckBox(
            GUIResources.getText("button", "Allow periodic reprobe"), true );
        /**
         * The label asks whether to poll, which is the opposite of the layer2.ignored attribute,
         * so a checked box means the attribute is false.
         */
        private final TristateCheckBox ignoreLayer2 = new TristateCheckBox(
            GUIResources.getText("button", "Poll this address for Layer 2 information"), false);
        private final TristateCheckBox allowLayer2 = new TristateCheckBox(
            GUIResources.getText("button", "Allow Layer 2 connection"), true );
        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        /**
         * Computed only when OK is accepted with a mapping chosen; it stays null on cancel, and
         * getAttributeXML then returns an empty string.
         */
        private String xmlData;
        /**
         * Starts true and becomes false only when actionPerformed runs for a source other than the
         * cancel button.
         */
        private boolean cancelled = true;
        /**
         * Set only after the tag parsers are registered, and cleared when the behavior values
         * arrive, so the parsers are removed at most once.
         */
        private IMConnection server;


        private BehaviorDialog(Component parent, IMConnection server, Map<Object,Iterable<?>> devicesByMap, String[] attributes) {
            super(parent, GUIResources.getText("title", "Set Behavior") );

            // The server can be null here, in which case both layer-2 flags end up false and both
            // layer-2 rows are left out.
            this.supportsLayer2 = (server != null && server.isLayer2Allowed() );
            if (supportsLayer2 && server != null) {
                Version v = server.getProtocolVersion();
                this.supportsLayer2Ignored = (v != null && v.compareTo("1.4") >= 0);
            } else {
                this.supportsLayer2Ignored = false;
            }

            // init builds and disables the controls before showDialog starts loading values, so
            // nothing can be pressed until setDefaultValues enables them.
            init();

            showDialog(parent, server, devicesByMap, attributes);
        }


        @Override
        protected void init() {
            JPanel content = new CGenericPanel(null);
            // Rows are stacked vertically; each row is a horizontal Box holding one control,
            // separated by 4-pixel struts.
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

            Container panel = new Box(BoxLayout.X_AXIS);
            JLabel l = new JLabel(GUIResources.getText("label", "Map device as:") );
            l.setLabelFor(mapping);
            panel.add(l);
            panel.add(Box.createHorizontalStrut(4));
            ((GenericComboBox)mapping).setUseSeparator(true);
            mapping.setToolTipText(
                GUIResources.getText("tooltip", "Choose mapping") );
            panel.add(mapping);
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(displayUnnumberedInterfaces);
            // Glue after each checkbox takes up the spare width, so the boxes line up on the left
            // edge.
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(ignoreDiscards);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(ignoreErrors);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(ignoreOutages);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(allowReprobe);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            // The layer-2 rows are added only when supported; the unused checkboxes still exist,
            // so code that reads them keeps working but they are never shown.
            if (supportsLayer2Ignored) {
                content.add(Box.createVerticalStrut(4));

                panel = new Box(BoxLayout.X_AXIS);
                panel.add(ignoreLayer2);
                panel.add( Box.createHorizontalGlue() );
                content.add(panel);
            }

            if (supportsLayer2) {
                content.add(Box.createVerticalStrut(4));

                panel = new Box(BoxLayout.X_AXIS);
                panel.add(allowLayer2);
                panel.add( Box.createHorizontalGlue() );
                content.add(panel);
            }

            content.add(Box.createVerticalStrut(10));

            Box buttons = new Box(BoxLayout.X_AXIS);
            // The inherited helper places OK and Cancel in the button row; both buttons then
            // report to this dialog's actionPerformed.
            layoutConfirmationButtons(buttons, ok, cancel);
            content.add(buttons);

            content.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
            setContentPane(content);
            setResizable(false);
            // Pressing Enter fires OK, which goes through the same path as clicking it.
            getRootPane().setDefaultButton(ok);
            ok.addActionListener(this);
            cancel.addActionListener(this);

            // Fix the heights of the checkboxes to be their preferred heights
            displayUnnumberedInterfaces.setMaximumSize( displayUnnumberedInterfaces.getPreferredSize() );
            ignoreDiscards.setMaximumSize( ignoreDiscards.getPreferredSize() );
            ignoreErrors.setMaximumSize( ignoreErrors.getPreferredSize() );
            ignoreOutages.setMaximumSize( ignoreOutages.getPreferredSize() );
            allowReprobe.setMaximumSize( allowReprobe.getPreferredSize() );
            // Both layer-2 boxes are size-capped even when their rows were left out; this does no
            // harm because they are not in the layout.
            allowLayer2.setMaximumSize( allowLayer2.getPreferredSize() );
            ignoreLayer2.setMaximumSize( ignoreLayer2.getPreferredSize() );


            initCancelButton(cancel);

            // Everything starts disabled; in this dialog only the BEHAVIOR_ATTRIBUTE reply enables
            // the controls again.
            setComponentsEnabled(false);
        }


        @Override
        protected void getOldValues(IMConnection server, Object source, Iterable<?> devices, String id, KaliEventListener listener) {
            // With no connected server, both parser registration and super.getOldValues are
            // skipped.
            if (server == null || !server.isConnected() ) return;
            BehaviorListParser parser = new BehaviorListParser();
            // One parser instance handles both tags; the tags stay registered until
            // setDefaultValues removes them when the behavior values come in.
            server.setTagParser("behaviorlist", parser);
            server.setTagParser("behavior", parser);
            // Kept so that setDefaultValues can later remove the two tag parsers from this same
            // connection.
            this.server = server;

            super.getOldValues(server, source, devices, id, listener);
        }


        @Override
        public void dispose() {
            // The button listeners are removed after disposal, so this dialog receives no further
            // button events.
            super.dispose();
            ok.removeActionListener(this);
            cancel.removeActionListener(this);
        }


        /**
         * Handles when the user clicks on the OK/Cancel buttons.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Any source other than the cancel button counts as OK, including the default-button
            // action when Enter is pressed.
            Object src = e.getSource();
            if (src != cancel) {
                // Controls are locked and the cursor shows busy while the result is built; the
                // null-mapping branch below undoes both.
                setComponentsEnabled(false);
                setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

                // Compute the behavior's XML data now that ok was pressed
                Object obj = mapping.getSelectedItem();
                // This happens when devices disagree on mapping, because setDefaultValues then
                // selects null; returning without closing makes the user pick one.
                if (obj == null) {
                    // No mapping chosen yet, so keep the dialog open for a selection.
                    setCursor(Cursor.getDefaultCursor());
                    setComponentsEnabled(true);
                    return;
                }
                // Mapping entries are reduced to their mapping string; any other selected item is
                // turned into text with toString below.
                if (obj instanceof DeviceBehavior.Mapping) {
                    obj = ((DeviceBehavior.Mapping)obj).getMapping();
                }
                // The flags are passed positionally, so their order here must match the
                // DeviceBehavior constructor.
                DeviceBehavior db = new DeviceBehavior(
                    obj.toString(),
                    displayUnnumberedInterfaces.isSelected(),
                    ignoreDiscards.isSelected(),
                    ignoreErrors.isSelected(),
                    ignoreOutages.isSelected(),
                    allowReprobe.isSelected(),
                    allowLayer2.isSelected() );
                // The layer-2 support flag is handed to toXML together with the behavior; the
                // result is what getAttributeXML returns.
                xmlData = db.toXML(supportsLayer2);
            }

            // Reached on Cancel, or on OK once a mapping is chosen; only OK leaves cancelled
            // false.
            cancelled = (src == cancel);
            setVisible(false);
            dispose();
        }


        @Override
        public void setDefaultValues(String attribute, Iterable<?> values) {
            // Attribute names are compared ignoring case, so "Behavior" and "behavior" are treated
            // the same.
            if ( BEHAVIOR_ATTRIBUTE.equalsIgnoreCase(attribute) ) {

                // Disconnect the parser from the server to prevent further changes
                if (server != null) {
                    server.removeTagParser("behaviorlist");
                    server.removeTagParser("behavior");
                    // Clearing the field means a second behavior reply does not try to remove the
                    // parsers again.
                    server = null;
                }

                // This branch expects a non-null values iterable whose entries are DeviceBehavior
                // objects or null; any other type fails with ClassCastException at the cast.
                Iterator<?> itr = values.iterator();
                int count = 0;
                int dispUnNum = 0;
                int noDis = 0;
                int noErr = 0;
                int noOut = 0;
                int noProbe = 0;
                int noL2 = 0;
                String mappingObj = null;
                boolean checkMap = true;

                while (itr.hasNext()) {
                    ++count;

                    Object obj = itr.next();
                    // Null entries are skipped, so a device without a behavior adds to no flag
                    // count and does not affect mapping agreement.
                    if (obj == null) continue;

                    DeviceBehavior db = (DeviceBehavior)obj;

                    if (db.displayUnnumberedInterfaces) ++dispUnNum;
                    if (db.ignoreDiscards) ++noDis;
                    if (db.ignoreErrors) ++noErr;
                    if (db.ignoreOutages) ++noOut;
                    if (db.allowReprobe) ++noProbe;
                    if (db.allowLayer2) ++noL2;

                    // After the first mismatch, checkMap stops further comparison; for example
                    // Router, Router, Switch ends with mappingObj null. A device whose mapping is
                    // null leaves mappingObj null, so the next device's mapping becomes the one
                    // compared.
                    if (checkMap) {
                        String mObj = db.mapping;
                        if (mappingObj == null) {
                            mappingObj = mObj;
                        } else if ( !mappingObj.equals(mObj) ) {
                            // Mappings differ, so no single mapping can be selected.
                            mappingObj = null;
                            checkMap = false;
                        }

                    }
                }

                // The agreed value is matched against Mapping items ignoring case; separators and
                // other items are skipped, and if nothing matches the current selection is kept.
                if (mappingObj != null) {
                    // Loop thru mapping and set it's selection.
                    for (int i = 0; i < mapping.getItemCount(); ++i) {
                        Object obj = mapping.getItemAt(i);
                        if (obj instanceof DeviceBehavior.Mapping) {
                            DeviceBehavior.Mapping m = (DeviceBehavior.Mapping)obj;
                            if( mappingObj.equalsIgnoreCase(m.getMapping()) ) {
                                mapping.setSelectedItem(m);
                            }
                        }
                    }
                } else mapping.setSelectedItem(null);


                // idtm is always false, so every box becomes two-state and is checked when at
                // least one device has the flag; for example, one of three devices ignoring
                // discards checks "Ignore interface discards".
                boolean idtm = false;
                displayUnnumberedInterfaces.setAllowsIndeterminate(idtm);
                displayUnnumberedInterfaces.setIndeterminate(idtm);
                if (!idtm) displayUnnumberedInterfaces.setSelected(dispUnNum > 0);

                idtm = false;
                ignoreDiscards.setAllowsIndeterminate(idtm);
                ignoreDiscards.setIndeterminate(idtm);
                if (!idtm) ignoreDiscards.setSelected(noDis > 0);

                idtm = false;
                ignoreErrors.setAllowsIndeterminate(idtm);
                ignoreErrors.setIndeterminate(idtm);
                if (!idtm) ignoreErrors.setSelected(noErr > 0);

                idtm = false;
                ignoreOutages.setAllowsIndeterminate(idtm);
                ignoreOutages.setIndeterminate(idtm);
                if (!idtm) ignoreOutages.setSelected(noOut > 0);

                idtm = false;
                allowReprobe.setAllowsIndeterminate(idtm);
                allowReprobe.setIndeterminate(idtm);
                if (!idtm) allowReprobe.setSelected(noProbe > 0);

                idtm = false;
                allowLayer2.setAllowsIndeterminate(idtm);
                allowLayer2.setIndeterminate(idtm);
                if (!idtm) allowLayer2.setSelected(noL2 > 0);

                // Only a behavior reply enables the controls in this dialog, so a reply that
                // carries just layer2.ignored leaves them disabled.
                setComponentsEnabled(true);
                mapping.requestFocusInWindow();

            } else if ( LAYER2_IGNORED.equalsIgnoreCase(attribute) ) {

                // A null values iterable hides the layer-2 polling row instead of setting it.
                if (values != null) {
                    int ignoreCount = 0;

                    Iterator<?> itr = values.iterator();
                    boolean ignore = false;

                    while (itr.hasNext()) {
                        Object value = itr.next();
                        if (value == null) continue;
                        if (value instanceof AttributeValue) {
                            value = ((AttributeValue)value).getValue();
                        }

                        // Boolean values are used directly; anything else goes through
                        // Boolean.valueOf on its text, which is true only for "true" in any letter
                        // case.
                        if (value instanceof Boolean) {
                            ignore = ( (Boolean)value).booleanValue();
                        } else {
                            ignore = Boolean.valueOf( value.toString() );
                        }

                        if (ignore) ++ignoreCount;
                    }

                    TristateCheckBox.State state;
                    // If any device has layer2.ignored true the box is unchecked, otherwise
                    // checked; for example values false and true give a count of 1 and UNSELECTED.
                    if (ignoreCount > 0) {
                        state = TristateCheckBox.State.UNSELECTED;
                    } else {
                        state = TristateCheckBox.State.SELECTED;
                    }

                    // Indeterminate is allowed only long enough for setState; the state here is
                    // never INDETERMINATE, so the box ends up two-state.
                    ignoreLayer2.setAllowsIndeterminate(true);
                    ignoreLayer2.setState(state);
                    ignoreLayer2.setAllowsIndeterminate( ignoreLayer2.isIndeterminate() );

                } else ignoreLayer2.setVisible(false);
            }
        }


        @Override
        public boolean wasCancelled() {
            return cancelled;
        }


        @Override
        public String getAttributeValue(String attribute) {
            String result = null;
            // Returns the inverse of the polling box, so a checked box gives "false"; every other
            // attribute, or an unsupported server, gives null.
            if (supportsLayer2Ignored && LAYER2_IGNORED.equalsIgnoreCase(attribute) ) {
                result = Boolean.toString( !ignoreLayer2.isSelected() );
            }
            return result;
        }


        @Override
        public String getAttributeXML(String attribute) {
            String xml = null;
            if ( BEHAVIOR_ATTRIBUTE.equalsIgnoreCase(attribute) ) {
                // Returns an empty string rather than null when no XML was built; any other
                // attribute returns null.
                xml = (xmlData != null) ? xmlData : "";
            }
            return xml;
        }


        /**
         * The layer-2 boxes stay disabled when unsupported, even when enable is true.
         */
        protected void setComponentsEnabled(boolean enable) {
            mapping.setEnabled(enable);
            displayUnnumberedInterfaces.setEnabled(enable);
            ignoreDiscards.setEnabled(enable);
            ignoreErrors.setEnabled(enable);
            ignoreOutages.setEnabled(enable);
            allowReprobe.setEnabled(enable);
            allowLayer2.setEnabled(enable && supportsLayer2);
            ignoreLayer2.setEnabled(enable && supportsLayer2Ignored);
            ok.setEnabled(enable);
            cancel.setEnabled(enable);
        }

    }


    /**
     * Dialog for protocol 1.4 or later: each setting maps to one attribute, mixed values across
     * devices show as indeterminate, and values that stay indeterminate are returned as null.
     */
    private static class BehaviorAttributeDialog extends AttributeDialog implements ActionListener {

        /**
         * Sentinel entry added when devices disagree on mapping; getAttributeValue recognizes it
         * by identity and returns null for it.
         */
        private final static Object MULTIPLE_MAPPING =
            new LocalizableString( "<multiple>", GUIResources.getText("label", "Multiple") );
        /**
         * The first element of each LocalizableString is the value matched against device mappings
         * and returned as the attribute; the second is the localized label shown.
         */
        private final static Object[] MAPPINGS = new Object[] {
            new LocalizableString( "Router", GUIResources.getText("label", "Router") ),
            new LocalizableString( "Switch", GUIResources.getText("label", "Switch") ),
            new LocalizableString( "Hub", GUIResources.getText("label", "Hub") ),
            GenericComboBoxModel.SEPARATOR,
            new LocalizableString( "End System", GUIResources.getText("label", "End System") ) };

        private final boolean supportsLayer2;
        private final boolean supportsLayer2Ignored;

        /**
         * A mutable model is needed so the separator and MULTIPLE_MAPPING can be appended when
         * mappings differ.
         */
        private final JComboBox mapping = new GenericComboBox(
            new GenericMutableComboBoxModel(MAPPINGS) );
        private final TristateCheckBox displayUnnumberedInterfaces = new TristateCheckBox(
            GUIResources.getText("button", "Display unnumbered interfaces") );
        private final TristateCheckBox ignoreDiscards = new TristateCheckBox(
            GUIResources.getText("button", "Ignore interface discards") );
        private final TristateCheckBox ignoreErrors = new TristateCheckBox(
            GUIResources.getText("button", "Ignore interface errors") );
        private final TristateCheckBox ignoreOutages = new TristateCheckBox(
            GUIResources.getText("button", "Ignore outages") );
        private final TristateCheckBox allowReprobe = new TristateCheckBox(
            GUIResources.getText("button", "Allow periodic reprobe"), true );
        private final TristateCheckBox ignoreLayer2 = new TristateCheckBox(
            GUIResources.getText("button", "Poll this address for Layer 2 information"), false);
        private final TristateCheckBox allowLayer2 = new TristateCheckBox(
            GUIResources.getText("button", "Allow Layer 2 connection"), true );
        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        private boolean cancelled = true;


        private BehaviorAttributeDialog(Component parent, IMConnection server, Map<Object,Iterable<?>> devicesByMap, String[] attributes) {
            super(parent, GUIResources.getText("title", "Set Behavior") );

            if (server != null && server.isLayer2Allowed() ) {
                UserStack stack = server.getUsers();
                // Layer 2 counts as supported only if the server allows it and the current user is
                // an administrator or holds the "priv.layer2" privilege.
                this.supportsLayer2 = stack.isAdmin() || stack.hasPrivilege("priv.layer2");
            } else this.supportsLayer2 = false;

            if (supportsLayer2 && server != null) {
                Version v = server.getProtocolVersion();
                this.supportsLayer2Ignored = (v != null && v.compareTo("1.4") >= 0);
            } else {
                this.supportsLayer2Ignored = false;
            }

            init();

            // As in the other dialog, init runs first so the controls are built and disabled
            // before showDialog loads values.
            showDialog(parent, server, devicesByMap, attributes);
        }


        @Override
        protected void init() {
            JPanel content = new CGenericPanel(null);
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

            Container panel = new Box(BoxLayout.X_AXIS);
            JLabel l = new JLabel(GUIResources.getText("label", "Map device as:") );
            l.setLabelFor(mapping);
            panel.add(l);
            panel.add(Box.createHorizontalStrut(4));
            ((GenericComboBox)mapping).setUseSeparator(true);
            mapping.setToolTipText(
                GUIResources.getText("tooltip", "Choose mapping") );
            panel.add(mapping);
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(displayUnnumberedInterfaces);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(ignoreDiscards);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(ignoreErrors);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(ignoreOutages);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            content.add(Box.createVerticalStrut(4));

            panel = new Box(BoxLayout.X_AXIS);
            panel.add(allowReprobe);
            panel.add( Box.createHorizontalGlue() );
            content.add(panel);

            if (supportsLayer2Ignored) {
                content.add(Box.createVerticalStrut(4));

                panel = new Box(BoxLayout.X_AXIS);
                panel.add(ignoreLayer2);
                panel.add( Box.createHorizontalGlue() );
                content.add(panel);
            }

            if (supportsLayer2) {
                content.add(Box.createVerticalStrut(4));

                panel = new Box(BoxLayout.X_AXIS);
                panel.add(allowLayer2);
                panel.add( Box.createHorizontalGlue() );
                content.add(panel);
            }

            content.add(Box.createVerticalStrut(10));

            Box buttons = new Box(BoxLayout.X_AXIS);
            layoutConfirmationButtons(buttons, ok, cancel);
            content.add(buttons);

            content.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
            setContentPane(content);
            setResizable(false);
            getRootPane().setDefaultButton(ok);
            ok.addActionListener(this);
            cancel.addActionListener(this);

            // Fix the heights of the checkboxes to be their preferred heights
            displayUnnumberedInterfaces.setMaximumSize( displayUnnumberedInterfaces.getPreferredSize() );
            ignoreDiscards.setMaximumSize( ignoreDiscards.getPreferredSize() );
            ignoreErrors.setMaximumSize( ignoreErrors.getPreferredSize() );
            ignoreOutages.setMaximumSize( ignoreOutages.getPreferredSize() );
            allowReprobe.setMaximumSize( allowReprobe.getPreferredSize() );
            allowLayer2.setMaximumSize( allowLayer2.getPreferredSize() );
            ignoreLayer2.setMaximumSize( ignoreLayer2.getPreferredSize() );


            initCancelButton(cancel);

            // Controls stay disabled until the first setDefaultValues call, which enables them
            // whatever attribute it carries.
            setComponentsEnabled(false);
        }


        @Override
        public void dispose() {
            super.dispose();
            ok.removeActionListener(this);
            cancel.removeActionListener(this);
        }


        /**
         * Handles when the user clicks on the OK/Cancel buttons.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Unlike the older dialog, OK computes nothing here; the values are read later from
            // the controls through getAttributeValue, so no mapping has to be chosen.
            Object src = e.getSource();
            if (src != cancel) {
                setComponentsEnabled(false);
                setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            }

            cancelled = (src == cancel);
            setVisible(false);
            dispose();
        }


        @Override
        public void setDefaultValues(String attribute, Iterable<?> values) {
            // A null attribute sets no control, but the controls are still enabled at the end.
            if (attribute != null) {

                if ( DISPLAY_UNNUMBERED_INTERFACES.equalsIgnoreCase(attribute) ) {
                    // These branches call values.iterator() without a null check; only the
                    // LAYER2_IGNORED branch accepts a null values iterable.
                    initializeCheckBox(values.iterator(), displayUnnumberedInterfaces);
                } else if ( IGNORE_DISCARDS.equalsIgnoreCase(attribute) ) {
                    initializeCheckBox(values.iterator(), ignoreDiscards);
                } else if ( IGNORE_ERRORS.equalsIgnoreCase(attribute) ) {
                    initializeCheckBox(values.iterator(), ignoreErrors);
                } else if ( IGNORE_OUTAGES.equalsIgnoreCase(attribute) ) {
                    initializeCheckBox(values.iterator(), ignoreOutages);
                } else if ( ALLOW_REPROBE.equalsIgnoreCase(attribute) ) {
                    initializeCheckBox(values.iterator(), allowReprobe);
                } else if ( LAYER2_CONNECT.equalsIgnoreCase(attribute) ) {
                    initializeCheckBox(values.iterator(), allowLayer2);
                } else if ( LAYER2_IGNORED.equalsIgnoreCase(attribute) ) {
                    if (values != null) {
                        // The checkbox shows the inverse of the layer2.ignored attribute
                        initializeCheckBox(values.iterator(), ignoreLayer2);
                        // The inversion is applied only to a determinate box; a mixed set of
                        // devices stays indeterminate.
                        if ( !ignoreLayer2.isIndeterminate() ) {
                            ignoreLayer2.setSelected( !ignoreLayer2.isSelected() );
                        }
                    } else {
                        ignoreLayer2.setVisible(false);
                    }
                } else if ( MAPPING.equalsIgnoreCase(attribute) ) {
                    // Mapping values must all be equal for one to be selected; null entries are
                    // skipped, and after the first mismatch the remaining entries are ignored.
                    Iterator<?> itr = values.iterator();
                    Object obj = null;
                    String mObj = null;
                    boolean checkMap = true;
                    String value;

                    while (itr.hasNext()) {
                        obj = itr.next();
                        if (obj == null) continue;
                        if (!checkMap) continue;

                        if (obj instanceof AttributeValue) {
                            obj = ((AttributeValue)obj).getValue();
                        }

                        // An AttributeValue that holds null compares as an empty string, so it
                        // breaks agreement with any non-empty mapping.
                        value = (obj != null) ? obj.toString() : "";

                        if (mObj == null) {
                            mObj = value;
                        } else if ( !mObj.equals(value) ) {
                            // Mappings differ, so no single mapping can be selected.
                            mObj = null;
                            checkMap = false;
                        }
                    }

                    // The agreed value is matched to a MAPPINGS entry ignoring case; for example
                    // "router" selects the Router entry, and a value with no match leaves the
                    // selection unchanged.
                    if (mObj != null) {
                        // Loop thru mapping and set it's selection.
                        for (int i = 0; i < mapping.getItemCount(); ++i) {
                            obj = mapping.getItemAt(i);
                            if (obj instanceof LocalizableString) {
                                LocalizableString m = (LocalizableString)obj;
                                if( mObj.equalsIgnoreCase( m.getValue() ) ) {
                                    mapping.setSelectedItem(m);
                                }
                            }
                        }

                    } else {
                        // Mappings differ: add a separator and a "multiple" entry and select it.
                        ComboBoxModel model = mapping.getModel();
                        // Each time mappings disagree, another separator and MULTIPLE_MAPPING are
                        // appended to the model.
                        if (model instanceof MutableComboBoxModel) {
                            ((MutableComboBoxModel)model).addElement(GenericComboBoxModel.SEPARATOR);
                            ((MutableComboBoxModel)model).addElement(MULTIPLE_MAPPING);
                            mapping.setSelectedItem(MULTIPLE_MAPPING);
                        }
                    }
                }
            }

            // Every call enables the controls, so they become usable as soon as the first
            // attribute's values arrive.
            setComponentsEnabled(true);
            mapping.requestFocusInWindow();
        }


        @Override
        public boolean wasCancelled() {
            return cancelled;
        }


        @Override
        public String getAttributeValue(String attribute) {
            // Stays null for a null or unrecognized attribute, an indeterminate box, an
            // unsupported layer2.ignored, or the MULTIPLE_MAPPING entry.
            String value = null;
            if (attribute != null) {

                if ( DISPLAY_UNNUMBERED_INTERFACES.equalsIgnoreCase(attribute) ) {
                    value = getAttributeValue(displayUnnumberedInterfaces);
                } else if ( IGNORE_DISCARDS.equalsIgnoreCase(attribute) ) {
                    value = getAttributeValue(ignoreDiscards);
                } else if ( IGNORE_ERRORS.equalsIgnoreCase(attribute) ) {
                    value = getAttributeValue(ignoreErrors);
                } else if ( IGNORE_OUTAGES.equalsIgnoreCase(attribute) ) {
                    value = getAttributeValue(ignoreOutages);
                } else if ( ALLOW_REPROBE.equalsIgnoreCase(attribute) ) {
                    value = getAttributeValue(allowReprobe);
                } else if ( LAYER2_CONNECT.equalsIgnoreCase(attribute) ) {
                    value = getAttributeValue(allowLayer2);
                } else if ( LAYER2_IGNORED.equalsIgnoreCase(attribute) ) {
                    // The attribute is returned only when the row is supported and the box is
                    // determinate, and as the inverse of the box: a checked box gives "false".
                    if (supportsLayer2Ignored && !ignoreLayer2.isIndeterminate() ) {
                        // The checkbox shows the inverse of the layer2.ignored attribute
                        value = Boolean.toString( !ignoreLayer2.isSelected() );
                    }
                } else if ( MAPPING.equalsIgnoreCase(attribute) ) {
                    Object obj = mapping.getSelectedItem();
                    if (obj instanceof LocalizableString) {
                        // The sentinel is recognized by identity and returns null instead of its
                        // "<multiple>" text.
                        if (obj == MULTIPLE_MAPPING) {
                            value = null;
                        } else {
                            value = ( (LocalizableString)obj).getValue();
                        }
                    }
                }
            }

            return value;
        }


        protected void setComponentsEnabled(boolean enable) {
            mapping.setEnabled(enable);
            displayUnnumberedInterfaces.setEnabled(enable);
            ignoreDiscards.setEnabled(enable);
            ignoreErrors.setEnabled(enable);
            ignoreOutages.setEnabled(enable);
            allowReprobe.setEnabled(enable);
            allowLayer2.setEnabled(enable && supportsLayer2);
            ignoreLayer2.setEnabled(enable && supportsLayer2Ignored);
            ok.setEnabled(enable);
            cancel.setEnabled(enable);
        }


        /**
         * Merges one attribute's values across devices into a tristate box: any null entry or a
         * mix of true and false gives INDETERMINATE, all true gives SELECTED, and all false or no
         * values gives UNSELECTED. For example true, true, null gives INDETERMINATE.
         */
        protected static void initializeCheckBox(Iterator<?> itr, TristateCheckBox cb) {
            int trueCount = 0;
            int falseCount = 0;
            int nullCount = 0;

            Object obj;
            boolean value = false;

            while (itr.hasNext()) {
                obj = itr.next();
                if (obj == null) {
                    ++nullCount;
                    continue;
                }

                if (obj instanceof AttributeValue) {
                    obj = ( (AttributeValue)obj).getValue();
                }

                if (obj instanceof Boolean) {
                    value = ( (Boolean)obj).booleanValue();
                } else {
                    // Values that are not Boolean are parsed from their text, so only "true" in
                    // any letter case counts as true.
                    value = Boolean.valueOf( obj.toString() );
                }

                if (value) ++trueCount;
                else ++falseCount;
            }

            TristateCheckBox.State state;
            if (nullCount > 0 || (trueCount > 0 && falseCount > 0) ) {
                state = TristateCheckBox.State.INDETERMINATE;
            } else {
                if (trueCount > 0) {
                    state = TristateCheckBox.State.SELECTED;
                } else {
                    state = TristateCheckBox.State.UNSELECTED;
                }
            }

            // Indeterminate is enabled before setState so an INDETERMINATE result can be applied,
            // then kept only if the box actually ended indeterminate, so a determinate box stays
            // two-state.
            cb.setAllowsIndeterminate(true);
            cb.setState(state);
            cb.setAllowsIndeterminate( cb.isIndeterminate() );
        }


        /**
         * Returns "true" or "false" for a determinate box and null while it is indeterminate.
         */
        protected static String getAttributeValue(TristateCheckBox cb) {
            String value = null;
            if ( !cb.isIndeterminate() ) {
                value = Boolean.toString( cb.isSelected() );
            }
            return value;
        }

    }


    // For getting local attributes set by the device behavior configuration
    private static final String BEHAVIOR_ATTRIBUTE = "behavior";
    /**
     * The dialogs compare this and the names below with equalsIgnoreCase, so letter case in
     * incoming attribute names does not matter.
     */
    private static final String LAYER2_IGNORED = "layer2.ignored";

    // For local editing and for graph editing
    private static final String MAPPING = "mapping";
    /**
     * Used only by BehaviorAttributeSetter and BehaviorAttributeDialog, which read and return this
     * flag as its own attribute.
     */
    private static final String DISPLAY_UNNUMBERED_INTERFACES = "displayunnumberedinterfaces";
    private static final String IGNORE_DISCARDS = "ignorediscards";
    private static final String IGNORE_ERRORS = "ignoreerrors";
    private static final String IGNORE_OUTAGES = "ignoreoutages";
    private static final String ALLOW_REPROBE = "allowreprobe";

    // For editing graph attributes
    private static final String LAYER2_CONNECT = "layer2.allowconnect";

}
