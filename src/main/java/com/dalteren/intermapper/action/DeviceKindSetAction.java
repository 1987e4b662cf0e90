/*
 * Provides the action and dialog for setting the device kind attribute ("reports.devicekind") on
 * selected devices, available only when the server is connected and has a database configured. The
 * action tracks "connected" changes on the doc panel and asks the server for
 * "reports.devicekind.list"; DeviceKindListVerifier turns the reply into the
 * hasValidDeviceKindList flag, which setEnabled combines with the other conditions.
 * DeviceKindSetter hands the base class a DeviceKindDialog, the error texts and the attribute
 * name. The dialog fetches the kind list through DeviceKindListListener and the current values
 * through the base class, then preselects a common kind and returns the chosen entry's ID.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.DeviceKindList;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class DeviceKindSetAction extends DeviceAttributeSetAction {

    public static final String ACTION_COMMAND = "set-device-kind";
    public static final String ATTRIBUTE = "reports.devicekind";

    /**
     * Starts false and becomes true only when the verifier sees an OK reply with a non-null value,
     * so the action stays disabled until the server has shown it can supply the kind list.
     */
    private boolean hasValidDeviceKindList = false;

    public DeviceKindSetAction(CIMDocPanel docPanel) {
        super(ACTION_COMMAND, docPanel);

        IMConnection server = docPanel.getServer();

        if(server != null) {
            server.removePropertyChangeListener("pref.reportsserver.enabled",
                                                propertyChangeDelegate);
        }

        docPanel.addPropertyChangeListener("connected",
                                           propertyChangeDelegate);

        // When the panel is already connected no "connected" change will arrive for the current
        // session, so the list check is started here instead.
        if(docPanel.isConnected()) {
            getHasValidDeviceKindList();
        }
    }

    public boolean supportsCollections()    { return true; }

    /**
     * The argument is only one input: the action is enabled only if the caller asks for it, the
     * kind list is valid, a map is present and the server passes isDatabaseConfigured. Callers can
     * therefore pass true simply to re-evaluate these conditions.
     */
    public void setEnabled(boolean inEnabled)   {
        super.setEnabled(inEnabled && hasValidDeviceKindList && map != null
                         && isDatabaseConfigured(docPanel.getServer()));
    }

    public void propertyChange(PropertyChangeEvent inEvent)   {
        String name = inEvent.getPropertyName();
        if("pref.reportsserver.enabled".equalsIgnoreCase(name)) {
            setEnabled(true);
        }
        else if("connected".equalsIgnoreCase(name)) {
            // The flag is reset and a new list request is sent for the new connection state;
            // setEnabled(true) then re-checks the other conditions right away.
            getHasValidDeviceKindList();
            setEnabled(true);
        }
        else   {
            super.propertyChange(inEvent);
        }
    }

    protected DeviceAttributeSetAction.AttributeSetter getAttributeSetter() {
        return new DeviceKindSetter();
    }

    /**
     * The flag is cleared before anything is requested, so with no configured database it stays
     * false and nothing is sent. Otherwise the verifier's reply decides the final value.
     */
    protected void getHasValidDeviceKindList()  {
        hasValidDeviceKindList = false;

        IMConnection server = docPanel.getServer();

        if(isDatabaseConfigured(server)) {
            getDeviceKindList(server, new DeviceKindListVerifier(this));
        }
    }

    protected void setHasValidDeviceKindList(boolean inValue)   {
        // setEnabled is called only when the flag actually changes, so repeated replies with the
        // same result cause no extra enable updates.
        if(inValue != hasValidDeviceKindList)   {
            hasValidDeviceKindList = inValue;

            setEnabled(hasValidDeviceKindList);
        }
    }

    public static void setDeviceKind(Component parent, IMConnection conn,
                                     Map<Object, Iterable<?>> devices)   {
        doAction(parent, conn, devices, new DeviceKindSetter());
    }

    /**
     * Shared by the action's verifier and the dialog's list listener. Either a request goes to the
     * server or the listener receives a NOT_FOUND response at once, so each caller gets exactly
     * one of these two outcomes from this method.
     */
    public static void getDeviceKindList(IMConnection inConnection,
                                         KaliEventListener inListener)   {
        if(isDatabaseConfigured(inConnection))  {
            // first make sure the tag parser is installed
            if(inConnection.getTagParser("devicekindlist") == null) {
                // The parser is installed only when none is registered for "devicekindlist", so an
                // existing parser on the connection is kept and later calls do not replace it.
                inConnection.setTagParser("devicekindlist",
                                          new KaliListParser());
            }

            inConnection.getProperty("reports.devicekind.list", inListener,
                                     true);
        }
        else    {
            // With code -1 and NOT_FOUND the verifier records an invalid list and the dialog
            // listener ignores the reply, since it acts only on OK.
            inListener.handleKaliResponse(new KaliResponse(-1, KaliResponse.NOT_FOUND,
                GUIResources.getText("errors",
                                     "Device Kind list not available.")));
        }
    }

    // Check to see if this server can manage the Device Kind attribute:

    protected static boolean isDatabaseConfigured(IMConnection inServer)   {
        // Null-safe check: a missing or disconnected server counts as not configured, and
        // isDatabaseConfigured is consulted only on a connected server.
        return (inServer != null && inServer.isConnected() &&
                inServer.isDatabaseConfigured());
    }

    /**
     * Object to perform the actual device kind commands.
     */
    private static class DeviceKindSetter implements AttributeSetter {
        /**
         * Builds the dialog for the given devices; the dialog's constructor itself sets up the
         * components and calls showDialog.
         */
        public DeviceAttributeSetAction.AttributeDialog showDialog(Component parent,
                IMConnection connection, Map<Object, Iterable<?>> devicesByMap) {
            return new DeviceKindDialog(parent, connection, devicesByMap,
                                        getAttributes());
        }

        public String[] getAttributes() {
            return new String[] { DeviceKindSetAction.ATTRIBUTE };
        }

        public String getErrorTitle() {
            return GUIResources.getText("errors", "Set Device Kind Failed");
        }

        public String getErrorStatus() {
            return GUIResources.getText("errors", "Unable to set device kind.");
        }

        public DeviceAttributeSetAction.MultipleResponseListener createSetListener(
                Component parent) {
            String notFound = GUIResources.getText("errors", "This feature is not " +
                                                   "implemented in this version of the " +
                                                   "InterMapper server software.");
            String upgradeServer = GUIResources.getText("errors", "Please upgrade the " +
                                                        "server to {0} or later.");

            // The third message joins the not-found text and the upgrade hint on separate lines,
            // with the upgrade hint's {0} placeholder filled by MessageFormat.
            return new DeviceAttributeSetAction.MultipleResponseListener(parent,
                    getErrorTitle(), getErrorStatus(),
                    notFound + "\n" + MessageFormat.format(upgradeServer, "5.0"));
        }
    }

    /**
     * An object to gather the input from the end user.
     */
    static class DeviceKindDialog extends DeviceAttributeSetAction.AttributeDialog
            implements ActionListener {
        protected static final String SUPPORTED_INSTRUCTIONS =
                GUIResources.getText("label", "Specify the device kind:");
        protected static final String UNSUPPORTED_WARNING =
                GUIResources.getText("errors", "The ability to set the " +
                                     "Device Kind is not supported in this " +
                                     "version of InterMapper.");
        protected static final String UNCONFIGURED_WARNING =
                GUIResources.getText("errors", "This InterMapper server is not "
                                     + "configured for use with InterMapper "
                                     + "Reports.");

        protected final LabelPane instructions =
                new LabelPane(SUPPORTED_INSTRUCTIONS);
        protected final JComboBox kindChoice = new GenericComboBox();
        protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        /**
         * Starts true so closing the dialog without pressing a button counts as cancelled;
         * actionPerformed sets it from the button that was pressed.
         */
        protected boolean cancelled = true;
        protected DeviceKindList deviceKindList;
        /**
         * Kind value shared by all selected devices, recorded by setDefaultValues; stays null when
         * the devices differ or there are none.
         */
        protected Object originalKind = null;
        /**
         * ID of the list entry chosen when OK is pressed; getAttributeValue turns it into the
         * string sent to the server.
         */
        protected Object selectedKind;
        protected IMConnection server;

        protected DeviceKindDialog(Component parent, IMConnection inServer,
                                   Map<Object, Iterable<?>> map,
                                   String[] attributes) {
            super(parent, GUIResources.getText("title", "Set Device Kind"));


            // The components are built and left disabled before showDialog runs; they are enabled
            // again only in setDefaultValues.
            init();

            showDialog(parent, inServer, map, attributes);
        }

        protected void init() {
            JPanel content = new CGenericPanel(null);
            content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
            content.add(instructions);
            content.add(Box.createVerticalStrut(4));

            kindChoice.setToolTipText(GUIResources.getText("tooltip", "Choose Kind (to store in database)"));

            content.add(kindChoice);
            content.add(Box.createVerticalStrut(10));

            Box buttonBox = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(buttonBox, ok, cancel);
            buttonBox.add(Box.createHorizontalGlue());

            buttonBox.add(Box.createHorizontalStrut(6));
            content.add(buttonBox);

            content.setBorder(BorderFactory.createEmptyBorder(12,
                    20, 14, 20));
            setContentPane(content);
            setResizable(false);
            getRootPane().setDefaultButton(ok);

            ok.addActionListener(this);
            cancel.addActionListener(this);

            setComponentsEnabled(false);

            initCancelButton(cancel);
        }

        /**
         * Requests are made only for a connected server and a non-empty device set. The kind list
         * is requested before the current values are fetched by the base class. The server is
         * stored for setDefaultValues, which reads its database setting.
         */
        protected void getOldValues(IMConnection inServer, Object inGraph,
                                    Iterable<?> inDevices, String attrib,
                                    KaliEventListener inListener) {
            if (inServer != null && inServer.isConnected()) {
                server = inServer;

                if (inDevices != null && inDevices.iterator().hasNext()) {
                    getDeviceKindList(inServer, new DeviceKindListListener(this));

                    super.getOldValues(inServer, inGraph, inDevices, attrib, inListener);
                }
            }
        }

        public void pack() {
            super.pack();

            // Widens the packed dialog by 50 pixels while keeping the packed height.
            setSize(getWidth() + 50, getHeight());
        }

        public void dispose() {
            super.dispose();

            // Listeners are removed and the server reference is dropped so the dialog no longer
            // reacts to the buttons and no longer holds the connection once closed.
            ok.removeActionListener(this);
            cancel.removeActionListener(this);

            server = null;
        }

        public void actionPerformed(ActionEvent evt) {
            Object obj = evt.getSource();

            // Any source other than Cancel, including the default button fired by Enter, is
            // treated as OK.
            if (obj != cancel) {
                ListEntry devKind = (ListEntry)kindChoice.getSelectedItem();
                // With no entry selected, feedback is given and the method returns before
                // cancelled is changed or the dialog closes, so the user can pick a kind and try
                // again.
                if (devKind == null) {
                    CDebug.provideErrorFeedback(kindChoice);
                    return;
                }
                setComponentsEnabled(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                selectedKind = devKind.getID();
            }

            cancelled = (obj == cancel);

            setVisible(false);
            dispose();
        }

        /**
         * The editing UI is enabled only when at least one value arrived, the stored server is
         * absent or has a database configured, and the kind list has already been loaded;
         * otherwise a warning is shown instead of the choice.
         */
        public void setDefaultValues(String attrib, Iterable<?> value) {
            Iterator<?> values;
            if (value != null){
                values = value.iterator();
            } else {
                values = null;
            }
            boolean isInstalled = (value != null && values != null && values.hasNext());
            boolean enabled = (isInstalled &&
                    (server == null || server.isDatabaseConfigured()) &&
                    deviceKindList != null);

            // Enable the ok button and other UI only if the reports server is accepting the command.
            kindChoice.setEnabled(enabled);
            kindChoice.setVisible(enabled);
            ok.setEnabled(enabled);
            ok.setVisible(enabled);

            if (enabled && values != null) {
                Object kind = values.next();

                // With two or more devices the common kind is not looked for: any second value
                // clears the preselection, even if both values are equal.
                if (values.hasNext())   // more than one element
                {
                    kind = null;
                }

                if (kind instanceof AttributeValue) {
                    kind = ((AttributeValue)kind).getValue();
                }
                originalKind = kind;

                // The stored value is mapped to its list entry; if no entry has that ID, the entry
                // with ID "0" is selected instead.
                if (deviceKindList != null && originalKind != null) {
                    kind = deviceKindList.findID(originalKind);

                    if (kind == null) {
                        kind = deviceKindList.findID("0");
                    }

                    kindChoice.setSelectedItem(kind);
                }

                cancel.setText(GUIResources.getText("button", "Cancel"));
                instructions.setText(SUPPORTED_INSTRUCTIONS);
                instructions.setFont(instructions.getFont().deriveFont(Font.PLAIN));
                instructions.setForeground(UIManager.getColor("Label.foreground"));
                instructions.setSize(250,100);

                getRootPane().setDefaultButton(ok);
            }
            else {
                // Only the Cancel button stays visible here, so it takes the OK label and acts as
                // the dialog's acknowledgement button.
                cancel.setText(ok.getText());

                // Values that arrived while the UI is disabled mean the server lacks the database
                // setup or the list; no values at all means the attribute is unsupported, shown in
                // red.
                if (isInstalled) {
                    instructions.setText(UNCONFIGURED_WARNING);
                    instructions.setForeground(UIManager.getColor("Label.foreground"));
                }
                else {
                    instructions.setText(UNSUPPORTED_WARNING);
                    instructions.setForeground(Color.red);
                }
                instructions.setFont(instructions.getFont().deriveFont(Font.BOLD));
                instructions.setSize(350,100);

                getRootPane().setDefaultButton(cancel);
            }
            // Components are enabled after both branches, re-enabling the controls that init
            // disabled; in the warning branch kindChoice and OK remain hidden.
            setComponentsEnabled(true);
            kindChoice.requestFocusInWindow();
        }

        public boolean wasCancelled() {
            return cancelled;
        }

        public String getAttributeValue(String attrib) {
            // Returns an empty string when no kind was chosen, for example after Cancel. The same
            // value is returned whatever attribute name is passed.
            return selectedKind != null ? selectedKind.toString() : "";
        }

        /**
         * The preferred selection is originalKind if it is known, otherwise whatever was selected
         * before the model is replaced, looked up by ID in the new list. A null list installs an
         * empty model.
         */
        protected void setDeviceKindList(DeviceKindList list) {
            deviceKindList = list;

            if (deviceKindList != null) {
                Object defaultID = originalKind;
                if (defaultID == null) {
                    defaultID = kindChoice.getSelectedItem();
                }

                kindChoice.setModel(new ListComboBoxModel(deviceKindList));

                if (defaultID != null) {
                    kindChoice.setSelectedItem(deviceKindList.findID(defaultID));
                }
                // else some devices may have more than one Kind
            } else {
                kindChoice.setModel(new GenericComboBoxModel());
            }
        }

        protected void setComponentsEnabled(boolean enabled) {
            kindChoice.setEnabled(enabled);
            ok.setEnabled(enabled);
            cancel.setEnabled(enabled);
        }
    } // end of class DeviceKindDialog

    /**
     * An object for parsing the list of Device Kinds and updating the dialog.
     */
    private static class DeviceKindListListener implements KaliEventListener {
        private final DeviceKindDialog window;

        DeviceKindListListener(DeviceKindDialog win)    { window = win; }

        public void handleKaliResponse(KaliResponse inResponse) {
            int code = inResponse.getResponseCode();

            // Only OK replies update the dialog; an OK reply without a value clears the list,
            // which empties the choice.
            if (code == KaliResponse.OK) {
                DeviceKindList list = null;
                Object response = inResponse.getValue();
                if(response != null)    {
                    list = new DeviceKindList(inResponse);
                }
                window.setDeviceKindList(list);
            }
        }

        public void handleKaliUpdate(KaliUpdate inUpdate)   {}
    } // end of class DeviceKindListListener

    private static class DeviceKindListVerifier implements KaliEventListener {
        private final DeviceKindSetAction action;

        DeviceKindListVerifier(DeviceKindSetAction inAction)   {
            action = inAction;
        }

        public void handleKaliResponse(KaliResponse inResponse) {
            // The list counts as valid only when the reply is OK and carries a value, so the
            // NOT_FOUND reply from getDeviceKindList leaves it invalid.
            action.setHasValidDeviceKindList(
                inResponse.getResponseCode() == KaliResponse.OK
                && inResponse.getValue() != null);
        }

        public void handleKaliUpdate(KaliUpdate inUpdate)   {}
    }

}
