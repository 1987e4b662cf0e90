/*
 * Lets the user set interface-behavior attributes on devices of a map through a dialog of tristate
 * check boxes. The action and the static setBehavior both hand a BehaviorAttributeSetter to the
 * inherited attribute-setting code. The setter names the attributes and builds the
 * BehaviorAttributeDialog. In that dialog, setDefaultValues fills each box from the devices'
 * current values, and wasCancelled and getAttributeValue report the user's choice. Whether the
 * per-device ignore attributes are offered depends on the server version, checked once per action
 * and again per dialog. The dialog also records whether the map was being edited when it opened,
 * so it can drop changes if that edit lock is lost meanwhile.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TristateCheckBox;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class InterfaceBehaviorAction extends DeviceAttributeSetAction {

    /**
     * Version string passed to isServerVersionOlderThan; only connections reporting an older
     * server get the extra ignore attributes.
     */
    public static final String INTERFACE_LEVEL_IGNORES_VERSION = "6.0";

    public static final String ACTION_COMMAND = "set-interface-behavior";

    private static final String DISPLAY_UNNUMBERED_INTERFACES = "displayunnumberedinterfaces";
    private static final String IGNORE_DISCARDS = "ignorediscards";
    private static final String IGNORE_ERRORS = "ignoreerrors";
    private static final String IGNORE_TX_DISCARDS = "ignoretxdiscards";
    private static final String IGNORE_RX_DISCARDS = "ignorerxdiscards";
    private static final String IGNORE_TX_ERRORS = "ignoretxerrors";
    private static final String IGNORE_RX_ERRORS = "ignorerxerrors";
    private static final String ALLOW_REPROBE = "allowreprobe";

    /**
     * True when the panel's server is older than INTERFACE_LEVEL_IGNORES_VERSION; stays false when
     * the action is built without a panel.
     */
    private boolean deviceLevelIgnores = false;


    public InterfaceBehaviorAction(CIMDocPanel panel) {
        super(ACTION_COMMAND, panel);

        if (panel != null)
            deviceLevelIgnores =
                supportsDeviceLevelIgnores(panel.getServer());
    }


    /**
     * A null connection yields false, so the setter then offers only the two basic attributes.
     */
    protected static boolean supportsDeviceLevelIgnores(IMConnection server) {
        if (server != null)
            return server.isServerVersionOlderThan(
                            INTERFACE_LEVEL_IGNORES_VERSION);
        else
            return false;
    }


    public boolean supportsCollections() { return true; }


    /**
     * Each call builds a fresh setter carrying the version flag computed in the constructor.
     */
    protected AttributeSetter getAttributeSetter() {
        return new BehaviorAttributeSetter(deviceLevelIgnores);
    }


    /**
     * Entry point for callers without an action instance; the version check is made against the
     * given connection at call time rather than a panel's server.
     */
    public static void setBehavior(Component parent, IMConnection connection,
                                   Map<Object,Iterable<?>> devicesByMap) {
        doAction(parent, connection, devicesByMap,
                 new BehaviorAttributeSetter(
                        supportsDeviceLevelIgnores(connection)));
    }


    /**
     * Enabled only when the selection is non-empty and of selection type 0
     * on a map that is not a detection map.
     */
    public void setEnabled(boolean isEnabled) {
        boolean enabled = false;

        if (isEnabled && map != null && !map.isDetectionMap()
                && !docPanel.isSelectionEmpty()) {
            int selectionType = docPanel.getSelectionType();
            enabled = (selectionType == 0);
        }

        setEnabledImpl(enabled);
    }


    protected static class BehaviorAttributeSetter
                        implements AttributeSetter {

        /**
         * Chooses which attribute list getAttributes returns, and so which attribute names the
         * dialog is built with.
         */
        private boolean supportDeviceLevelIgnores = false;

        /**
         * Eight names: the two basic attributes followed by the six ignore switches.
         */
        private static final String[] attributesWithDeviceLevelIgnores = {
            DISPLAY_UNNUMBERED_INTERFACES,
            ALLOW_REPROBE,
            IGNORE_DISCARDS,
            IGNORE_ERRORS,
            IGNORE_TX_DISCARDS,
            IGNORE_RX_DISCARDS,
            IGNORE_TX_ERRORS,
            IGNORE_RX_ERRORS
        };

        /**
         * Used for connections that fail the version check, including a null connection.
         */
        private static final String[] attributesWithoutDeviceLevelIgnores = {
            DISPLAY_UNNUMBERED_INTERFACES,
            ALLOW_REPROBE
        };


        public BehaviorAttributeSetter(boolean supportDeviceLevelIgnores) {
            this.supportDeviceLevelIgnores = supportDeviceLevelIgnores;
        }


        /**
         * The dialog constructor itself runs init and the inherited showDialog with these names,
         * so the object returned here has already been through that call.
         */
        public AttributeDialog showDialog(
                    Component parent, IMConnection connection,
                    Map<Object,Iterable<?>> devicesByMap) {
            return new BehaviorAttributeDialog(
                                parent, connection, devicesByMap,
                                getAttributes());
        }


        /**
         * Returns the shared static array itself, not a copy, so any change a caller makes to it
         * affects every setter.
         */
        public String[] getAttributes() {
            if (supportDeviceLevelIgnores)
                return attributesWithDeviceLevelIgnores;
            else
                return attributesWithoutDeviceLevelIgnores;
        }


        public String getErrorTitle() {
            return GUIResources.getText("errors", "Set Behavior Failed");
        }


        public String getErrorStatus() {
            return GUIResources.getText("errors",
                                    "Unable to set device behavior.");
        }


        /**
         * Passes this setter's own error title and status to the listener.
         */
        public MultipleResponseListener createSetListener(Component parent) {
            return new MultipleResponseListener(
                                parent, getErrorTitle(), getErrorStatus());
        }

    } // class BehaviorAttributeSetter


    private static class BehaviorAttributeDialog extends AttributeDialog
            implements ActionListener {

        private final TristateCheckBox displayUnnumberedInterfaces =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Display unnumbered interfaces"));

        private final TristateCheckBox allowReprobe =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Allow periodic reprobe"), true);

        private final TristateCheckBox ignoreDiscards =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Ignore interface discards"));

        private final TristateCheckBox ignoreErrors =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Ignore interface errors"));

        /**
         * The tx/rx boxes below take part in value loading, change tracking and getAttributeValue,
         * but init places only the first four boxes in the layout.
         */
        private final TristateCheckBox ignoreTxDiscards =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Ignore interface tx discards"));

        private final TristateCheckBox ignoreRxDiscards =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Ignore interface rx discards"));

        private final TristateCheckBox ignoreTxErrors =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Ignore interface tx errors"));

        private final TristateCheckBox ignoreRxErrors =
            new TristateCheckBox(
                    GUIResources.getText("button",
                                         "Ignore interface rx errors"));

        private final JButton ok =
            new JButton(GUIResources.getText("button", "OK"));

        private final JButton cancel =
            new JButton(GUIResources.getText("button", "Cancel"));

        /**
         * Map of the parent doc panel, or null when the parent is some other component; isEditing
         * treats null as always editable.
         */
        private final com.dalteren.intermapper.Map map;
        /**
         * Snapshot taken at construction; wasCancelled compares it with the current editing state
         * to detect a lock lost while the dialog was open.
         */
        private final boolean mapWasEditing;
        /**
         * Recomputed from the connection rather than taken from the setter's flag; it decides
         * which rows init lays out.
         */
        private final boolean deviceLevelIgnores;

        /**
         * Starts true, so the dialog counts as cancelled unless a non-Cancel action reaches
         * actionPerformed.
         */
        private boolean cancelled = true;
        /**
         * Keeps the lost-lock warning to a single showing even if wasCancelled is called more than
         * once.
         */
        private boolean warnedAtCancel = false;

        private BehaviorAttributeDialog(Component parent,
                                        IMConnection connection,
                                        Map<Object,Iterable<?>> devicesByMap,
                                        String[] attributes) {
            super(parent, GUIResources.getText("title", "Set Behavior"));

            map = (parent instanceof CIMDocPanel)
                ? ((CIMDocPanel) parent).getMap()
                : null;
            mapWasEditing = (map != null) && map.isEditing();

            deviceLevelIgnores = supportsDeviceLevelIgnores(connection);

            // init must run first so the components exist, are laid out and are disabled when the
            // inherited showDialog runs.
            init();
            showDialog(parent, connection, devicesByMap, attributes);
        }


        protected void init() {
            JPanel contentPane = new CGenericPanel(null);
            Container panel;

            contentPane.setLayout(new BoxLayout(contentPane,
                                                BoxLayout.PAGE_AXIS));

            panel = new Box(BoxLayout.LINE_AXIS);
            panel.add(displayUnnumberedInterfaces);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);

            contentPane.add(Box.createVerticalStrut(4));
            panel = new Box(BoxLayout.LINE_AXIS);
            panel.add(allowReprobe);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);

            // Only the combined discards and errors rows are added; the tx/rx boxes never get a
            // row.
            if (deviceLevelIgnores) {
                contentPane.add(Box.createVerticalStrut(4));
                panel = new Box(BoxLayout.LINE_AXIS);
                panel.add(ignoreDiscards);
                panel.add(Box.createHorizontalGlue());
                contentPane.add(panel);

                contentPane.add(Box.createVerticalStrut(4));
                panel = new Box(BoxLayout.LINE_AXIS);
                panel.add(ignoreErrors);
                panel.add(Box.createHorizontalGlue());
                contentPane.add(panel);
            } // deviceLevelIgnores

            contentPane.add(Box.createVerticalStrut(10));
            Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(buttonPanel, ok, cancel);
            contentPane.add(buttonPanel);

            contentPane.setBorder(
                BorderFactory.createEmptyBorder(10, 20, 14, 20));
            setContentPane(contentPane);
            setResizable(false);
            getRootPane().setDefaultButton(ok);

            ok.addActionListener(this);
            cancel.addActionListener(this);
            initCancelButton(cancel);

            // Controls start disabled; setDefaultValues re-enables them once an attribute's values
            // have been loaded.
            setComponentsEnabled(false);
        }


        /**
         * Listeners are removed after disposal so the buttons no longer hold a reference to this
         * dialog.
         */
        public void dispose() {
            super.dispose();
            ok.removeActionListener(this);
            cancel.removeActionListener(this);
        }


        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();

            // Any source other than Cancel is treated as OK: controls are frozen and a wait cursor
            // is shown before the dialog closes.
            if (source != cancel) {
                setComponentsEnabled(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }

            cancelled = (source == cancel);

            setVisible(false);
            dispose();
        }


        /**
         * Box states captured in setDefaultValues; null means the attribute was never loaded or
         * its values were mixed or missing.
         */
        private Boolean initialDisplayUnnumberedInterfaces = null;
        private Boolean initialIgnoreDiscards = null;
        private Boolean initialIgnoreErrors = null;
        private Boolean initialIgnoreTxDiscards = null;
        private Boolean initialIgnoreRxDiscards = null;
        private Boolean initialIgnoreTxErrors = null;
        private Boolean initialIgnoreRxErrors = null;
        private Boolean initialAllowReprobe = null;


        /**
         * INDETERMINATE, or any other state besides SELECTED and UNSELECTED, maps to null.
         */
        private static Boolean getState(TristateCheckBox box) {
            switch (box.getState()) {
                case SELECTED:
                    return true;
                case UNSELECTED:
                    return false;
                default:
                    return null;
            }
        }


        /**
         * Attribute names match case-insensitively; unknown names and a null name load nothing,
         * but every call still enables the controls.
         */
        public void setDefaultValues(String attribute, Iterable<?> values) {
            if (attribute != null) {
                if (attribute.equalsIgnoreCase(DISPLAY_UNNUMBERED_INTERFACES)) {
                    initializeCheckBox(values.iterator(),
                                       displayUnnumberedInterfaces);
                    initialDisplayUnnumberedInterfaces =
                        getState(displayUnnumberedInterfaces);

                } else if (attribute.equalsIgnoreCase(IGNORE_DISCARDS)) {
                    initializeCheckBox(values.iterator(), ignoreDiscards);
                    initialIgnoreDiscards = getState(ignoreDiscards);

                } else if (attribute.equalsIgnoreCase(IGNORE_ERRORS)) {
                    initializeCheckBox(values.iterator(), ignoreErrors);
                    initialIgnoreErrors = getState(ignoreErrors);

                } else if (attribute.equalsIgnoreCase(IGNORE_TX_DISCARDS)) {
                    initializeCheckBox(values.iterator(), ignoreTxDiscards);
                    initialIgnoreTxDiscards = getState(ignoreTxDiscards);

                } else if (attribute.equalsIgnoreCase(IGNORE_RX_DISCARDS)) {
                    initializeCheckBox(values.iterator(), ignoreRxDiscards);
                    initialIgnoreRxDiscards = getState(ignoreRxDiscards);

                } else if (attribute.equalsIgnoreCase(IGNORE_TX_ERRORS)) {
                    initializeCheckBox(values.iterator(), ignoreTxErrors);
                    initialIgnoreTxErrors = getState(ignoreTxErrors);

                } else if (attribute.equalsIgnoreCase(IGNORE_RX_ERRORS)) {
                    initializeCheckBox(values.iterator(), ignoreRxErrors);
                    initialIgnoreRxErrors = getState(ignoreRxErrors);

                } else if (attribute.equalsIgnoreCase(ALLOW_REPROBE)) {
                    initializeCheckBox(values.iterator(), allowReprobe);
                    initialAllowReprobe = getState(allowReprobe);
                }
            }

            setComponentsEnabled(true);
        }


        /**
         * A box counts as changed only when it now holds a definite value that differs from its
         * initial one; a box left indeterminate never counts. Example: initial null and now
         * SELECTED gives true.equals(null) false, so changed; initial true and now INDETERMINATE
         * gives null, so not changed.
         */
        private boolean isChangedValues() {
            Boolean finalDisplayUnnumberedInterfaces =
                getState(displayUnnumberedInterfaces);
            Boolean finalIgnoreDiscards = getState(ignoreDiscards);
            Boolean finalIgnoreErrors = getState(ignoreErrors);
            Boolean finalIgnoreTxDiscards = getState(ignoreTxDiscards);
            Boolean finalIgnoreRxDiscards = getState(ignoreRxDiscards);
            Boolean finalIgnoreTxErrors = getState(ignoreTxErrors);
            Boolean finalIgnoreRxErrors = getState(ignoreRxErrors);
            Boolean finalAllowReprobe = getState(allowReprobe);

            return ((finalDisplayUnnumberedInterfaces != null) &&
                     !finalDisplayUnnumberedInterfaces.equals(
                                initialDisplayUnnumberedInterfaces))

                || ((finalIgnoreDiscards != null) &&
                     !finalIgnoreDiscards.equals(
                                initialIgnoreDiscards))

                || ((finalIgnoreErrors != null) &&
                     !finalIgnoreErrors.equals(
                                initialIgnoreErrors))

                || ((finalIgnoreTxDiscards != null) &&
                     !finalIgnoreTxDiscards.equals(
                                initialIgnoreTxDiscards))

                || ((finalIgnoreRxDiscards != null) &&
                     !finalIgnoreRxDiscards.equals(
                                initialIgnoreRxDiscards))

                || ((finalIgnoreTxErrors != null) &&
                     !finalIgnoreTxErrors.equals(
                                initialIgnoreTxErrors))

                || ((finalIgnoreRxErrors != null) &&
                     !finalIgnoreRxErrors.equals(
                                initialIgnoreRxErrors))

                || ((finalAllowReprobe != null) &&
                     !finalAllowReprobe.equals(
                                initialAllowReprobe));
        }


        /**
         * With no map there is no lock to lose, so the dialog is treated as editable.
         */
        private boolean isEditing() {
            return (map == null) || map.isEditing();
        }


        private String getErrorTitle() {
            return GUIResources.getText("errors", "Set Behavior Failed");
        }


        private String getErrorStatus() {
            return GUIResources.getText("errors", "Map is no longer editable");
        }


        /**
         * Fills {0} with the map name, or with an empty string when there is no map.
         */
        private String getErrorReason() {
            String result = GUIResources.getText("errors",
					"Lock on map {0} was broken while dialog was open " +
					"- changes will be discarded");
            return MessageFormat.format(result, map != null ? map.getName() : "");
        }


        /**
         * Reports cancelled whenever the map is no longer editable, so the user's input is
         * discarded. The deferred warning appears only if OK was pressed, the map was editable
         * when the dialog opened, and some value actually changed.
         */
        public boolean wasCancelled() {
            boolean notNowEditing = !isEditing();

            if (!cancelled && notNowEditing && mapWasEditing &&
                    isChangedValues() && !warnedAtCancel) {
                String errorTitle = getErrorTitle();
                String errorStatus = getErrorStatus();
                String errorReason = getErrorReason();

                OptionDialogFactory.showMessageDialogLater(
                    errorStatus, errorReason, errorTitle, 2);

                warnedAtCancel = true;
            }

            return notNowEditing ? true : cancelled;
        }


        /**
         * Returns "true", "false", or null when the box is indeterminate or the name is unknown;
         * names match case-insensitively.
         */
        public String getAttributeValue(String attribute) {
            String value = null;

            if (attribute != null) {
                if (attribute.equalsIgnoreCase(DISPLAY_UNNUMBERED_INTERFACES))
                    value = getAttributeValue(displayUnnumberedInterfaces);

                else if (attribute.equalsIgnoreCase(IGNORE_DISCARDS))
                    value = getAttributeValue(ignoreDiscards);

                else if (attribute.equalsIgnoreCase(IGNORE_ERRORS))
                    value = getAttributeValue(ignoreErrors);

                else if (attribute.equalsIgnoreCase(IGNORE_TX_DISCARDS))
                    value = getAttributeValue(ignoreTxDiscards);

                else if (attribute.equalsIgnoreCase(IGNORE_RX_DISCARDS))
                    value = getAttributeValue(ignoreRxDiscards);

                else if (attribute.equalsIgnoreCase(IGNORE_TX_ERRORS))
                    value = getAttributeValue(ignoreTxErrors);

                else if (attribute.equalsIgnoreCase(IGNORE_RX_ERRORS))
                    value = getAttributeValue(ignoreRxErrors);

                else if (attribute.equalsIgnoreCase(ALLOW_REPROBE))
                    value = getAttributeValue(allowReprobe);
            }

            return value;
        }


        protected void setComponentsEnabled(boolean enabled) {
            // check boxes also require the map to still be editable
            boolean editable = enabled && isEditing();
            displayUnnumberedInterfaces.setEnabled(editable);
            ignoreDiscards.setEnabled(editable);
            ignoreErrors.setEnabled(editable);
            allowReprobe.setEnabled(editable);

            // The buttons follow only the enabled flag, so OK and Cancel stay usable after the
            // lock is lost while the boxes are disabled.
            ok.setEnabled(enabled);
            cancel.setEnabled(enabled);
        }


        /**
         * Tallies the values. An AttributeValue is unwrapped first, and a non-Boolean is parsed
         * with Boolean.valueOf, which gives true only for the text "true" in any letter case.
         * Example: true, "TRUE", false gives two true and one false, so INDETERMINATE; a single
         * "yes" counts as one false, so UNSELECTED.
         */
        protected static void initializeCheckBox(Iterator<?> iterator,
                                                 TristateCheckBox checkbox) {
            int trueCount = 0;
            int falseCount = 0;
            int nullCount = 0;
            boolean boolValue = false;

            while (iterator.hasNext()) {
                Object value = iterator.next();
                if (value == null)
                    ++nullCount;

                else {
                    if (value instanceof AttributeValue)
                        value = ((AttributeValue) value).getValue();

                    if (value instanceof Boolean)
                        boolValue = ((Boolean) value).booleanValue();

                    else
                        boolValue = Boolean.valueOf(value.toString())
                                           .booleanValue();

                    if (boolValue)
                        ++trueCount;
                    else
                        ++falseCount;
                }
            }

            TristateCheckBox.State checkboxState;

            // Any null or any mix gives INDETERMINATE; all true gives SELECTED; all false, or no
            // values at all, gives UNSELECTED.
            if ((nullCount > 0) || ((trueCount > 0) && (falseCount > 0)))
                checkboxState = TristateCheckBox.State.INDETERMINATE;

            else if (trueCount > 0)
                checkboxState = TristateCheckBox.State.SELECTED;

            else
                checkboxState = TristateCheckBox.State.UNSELECTED;

            // Indeterminate is allowed while the state is set, then left allowed only if the box
            // actually ended up indeterminate.
            checkbox.setAllowsIndeterminate(true);
            checkbox.setState(checkboxState);
            checkbox.setAllowsIndeterminate(checkbox.isIndeterminate());
        }


        /**
         * Null for an indeterminate box, otherwise "true" or "false" from its selection.
         */
        protected static String getAttributeValue(TristateCheckBox checkbox) {
            String value = null;

            if (!checkbox.isIndeterminate())
                value = Boolean.toString(checkbox.isSelected());

            return value;
        }

    } // BehaviorAttributeDialog

} // class InterfaceBehaviorAction
