/*
 * Lets the user set the reports data retention policy on selected devices, building on the
 * superclass flow that shows a dialog, reads back each attribute's value and sends it to the
 * server. The action enables itself only when the panel's server is connected and either has a
 * reports database configured or supports per-dataset retention policies, and it re-checks this
 * when the reports-server preference changes. The dialog's constructor lays out its components,
 * then shows itself modally. While it opens, it asks the policy pane whether the server supports
 * policies; when it does, it fetches the current policy, whose reply later fills in the default
 * and enables the controls. On OK the chosen policy becomes the value that the superclass writes
 * back.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * An <TT>Action</TT> to set the <I>reports data retention policy</I>
 * for specific devices in a map.
 * Enabled if the panel's server is connected and supports
 * setting the retention policy.
 */
public class DeviceDataRetentionSetAction
    extends DeviceAttributeSetAction
{
    public static final String ACTION_COMMAND = "set-data-retention";
    
    /**
     * The same attribute name is used both to fetch the current policy and to write the new one.
     */
    public static final String ATTRIBUTE =
        "reports.retention.policy";

    public static final String INHERITED_ATTRIBUTE =
        "reports.retention.policy.inherited";
    
    /**
     * Constructs a new action for setting the data retention policy
     * on device data.
     */
    public DeviceDataRetentionSetAction(CIMDocPanel panel)
    {
        super(ACTION_COMMAND, panel);
        
        // Registers for the reports-server preference so that toggling it re-runs the enabled
        // check through propertyChange.
        IMConnection conn = docPanel.getServer();
        if(conn != null)
            conn.addPropertyChangeListener("pref.reportsserver.enabled", propertyChangeDelegate);
    }

    // Override superclass method to ensure enabled status matches the status of the reports server
    public void setEnabled(boolean enabled)
    {
        // Disable the action if not requested or there is no map
        if(!enabled || (map == null))
            enabled = false;
        else
        {
            // Enabled only with a map and a connected server that has a reports database or
            // per-dataset policy support; for example, a connected server with no database but
            // with per-dataset support still enables the action.
            IMConnection server = docPanel.getServer();
            
            // make sure server is available and is either configured for reports
            // or supports per-dataset retention policies.
            enabled = ((server != null) && server.isConnected() &&
                       (server.isDatabaseConfigured() || server.isPerDatasetRetentionPolicySupported())
                      );
        }
        super.setEnabled(enabled);
    }

    ///////////////////////////////////////////////////////////////////////////
    // -- PropertyChangeListener interface -----------------------------------
    ///////////////////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent evt)
    {
        String type = evt.getPropertyName();

        if ("pref.reportsserver.enabled".equalsIgnoreCase(type))
        {
            // Passes map != null so that setEnabled recomputes the rest from the server's current
            // state.
            setEnabled(map != null);
        }
        else
        {
            super.propertyChange(evt);
        }
    }

    protected AttributeSetter getAttributeSetter()
    {
        // A new setter on each call; the superclass doAction uses it to build the dialog and the
        // set listener.
        return new DataRetentionSetter();
    }

    /**
     * Does the activity associated with this <TT>Action</TT>,
     * editing the data retention policy for the specified <TT>IDs</TT> on
     * <TT>connection</TT>.
     * @param c an optional parent (possibly <B>null</B>) for the dialog,
     *          used for positioning.
     * @param connection the server connection on which to make changes.
     * @param devicesByMap the map of maps and devices on which to set
     *            device attributes.
     */
    public static void setDataRetention(Component c, IMConnection connection,
                                Map<Object, Iterable<?>> devicesByMap)
    {
        // Lets callers without a panel run the same flow; when c is not a CIMDocPanel, the
        // superclass skips the edit-lock step and sends the value directly.
        doAction(c, connection, devicesByMap,
                 new DataRetentionSetter());
    }


    private static class DataRetentionSetter
        implements AttributeSetter
    {
        public AttributeDialog showDialog(
                Component c,
                IMConnection connection,
                Map<Object, Iterable<?>> devicesByMap)
        {
            // The dialog's constructor shows it modally, so this returns only after the user has
            // closed it.
            return new DataRetentionDialog(c, connection, devicesByMap,
                                    getAttributes());
        }

        public String[] getAttributes()
        {
            // With a single attribute, the superclass loop sends at most one set request per map.
            return new String[] { ATTRIBUTE };
        }
        
        public String getErrorTitle()
        {
            return GUIResources.getText("errors", "Set Retention Policy Failed");
        }
        
        public String getErrorStatus()
        {
            return GUIResources.getText("errors", "Unable to set device data retention.");
        }
        
        public MultipleResponseListener createSetListener(Component c)
        {
            // Because an explicit reason is passed, the listener's error dialog shows this fixed
            // text instead of the error strings returned by the server.
            String line1 = GUIResources.getText("errors",
                "This feature is not implemented in this version of the InterMapper server software.");
			String line2 = GUIResources.getText("errors",
                "Please upgrade the server to {0} or later.");
			// MessageFormat fills {0} in the second line with "5.0", and a newline joins the two
			// lines into one reason.
			return new MultipleResponseListener(c, 
                getErrorTitle(), getErrorStatus(),
				line1 + "\n" + MessageFormat.format(line2, "5.0"));    

        }
    }
    
    /**
     * Dialog to collect retention policy information.
     */
    public static class DataRetentionDialog
        extends AttributeDialog
        implements ActionListener, PropertyChangeListener
    {
        /**
         * These strings are resolved once, when the class loads.
         */
        protected static final String SUPPORTED_INSTRUCTIONS =
            GUIResources.getText("label", "Specify the data retention policy:");

        protected static final String UNSUPPORTED_WARNING =
            GUIResources.getText("errors", "The ability to set the Data Retention Policy is not supported in this version of InterMapper.");

        protected static final String UNCONFIGURED_WARNING =
            GUIResources.getText("errors", "This InterMapper server is not configured for use with InterMapper Reports.");

        protected final RetentionPolicyPane policyPane = new RetentionPolicyPane();
        protected final LabelPane instructions =
            new LabelPane(SUPPORTED_INSTRUCTIONS);
        protected final JButton ok =
            new JButton(GUIResources.getText("button", "OK"));
        protected final JButton cancel =
            new JButton(GUIResources.getText("button", "Cancel"));
        /**
         * Starts as true, so closing the window without pressing a button counts as a cancel.
         */
        protected boolean cancelled = true;
        /**
         * originalPolicy holds what the server reported; selectedPolicy is what getAttributeValue
         * hands back to the superclass.
         */
        protected Object originalPolicy, selectedPolicy;
        /**
         * Saved by getOldValues so that setSupported can fetch the current value later, when the
         * pane's "supported" state arrives.
         */
        protected Object mapID;
        protected Iterable<?> targets;
        // used to close the policy pane's connection to the server when the dialog is done
        protected IMConnection server;

        public DataRetentionDialog(Component c, IMConnection connection,
                Map<Object, Iterable<?>> devicesByMap,
                String[] attributes)
        {
            super(c, GUIResources.getText("label", "Set Retention Policy"));

            // Must run before showDialog, because pack and positioning need the components already
            // in place.
            init();

            showDialog(c, connection, devicesByMap, attributes);
        }

        protected void init()
        {
            JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

            contentPane.add(instructions);
            contentPane.add(Box.createVerticalStrut(4));
            contentPane.add(policyPane);
            contentPane.add(Box.createVerticalStrut(10));

            Box panel;
            panel = new Box(BoxLayout.LINE_AXIS);
            // The glue pushes the confirmation buttons to the right edge of the row.
            panel.add(Box.createHorizontalGlue());
            panel.add(Box.createHorizontalStrut(6));
            layoutConfirmationButtons(panel, ok, cancel);
            contentPane.add(panel);

            contentPane.setBorder(
                    BorderFactory.createEmptyBorder(12, 20, 14, 20));
            setContentPane(contentPane);

            setResizable(false);
            this.getRootPane().setDefaultButton(ok);

            ok.addActionListener(this);
            cancel.addActionListener(this);

            // The pane reports whether the server supports policies, and each change re-runs
            // setSupported.
            policyPane.addPropertyChangeListener("supported", this);
            // make sure things are disabled
            setComponentsEnabled(false);

            initCancelButton(cancel);
        }

        protected void getOldValues(
                IMConnection connection,
                Object graphID,
                Iterable<?> IDs,
                String attribute,
                KaliEventListener listener)
        {
            // store info for later reference
            server = connection;
            // This replaces the superclass fetch. Each call overwrites the server, targets and map
            // ID, so the fields hold the most recent map's values. The actual value request is
            // made in setSupported.
            targets = IDs;
            mapID = graphID;
            // Refreshes the pane from the server first, so that isSupported reflects this server.
            policyPane.refresh(connection);
            setSupported(policyPane.isSupported());
        }
        
        public void pack()
        {
            // Widens the packed size by 50 pixels; this also applies to each repack in
            // setSupported.
            super.pack();
            // Add some horizontal padding:
            setSize(getWidth() + 50, getHeight());
        }
        
        public void dispose()
        {
            // Removes the listeners, lets the pane close its use of the server, then drops the
            // references so the dialog keeps no server state.
            super.dispose();
            ok.removeActionListener(this);
            cancel.removeActionListener(this);
            policyPane.removePropertyChangeListener("supported", this);
            if(server != null)
            {
                policyPane.close(server);
                server = null; // no longer needed;
            }
            mapID = null;
            targets = null;
        }

        ///////////////////////////////////////////////////////////////////////////
        // -- PropertyChangeListener interface -----------------------------------
        ///////////////////////////////////////////////////////////////////////////

        public void propertyChange(PropertyChangeEvent evt)
        {
            if (evt.getSource() == policyPane)
                setSupported(policyPane.isSupported());
        }
        
        ///////////////////////////////////////////////////////////////////////////
        // -- ActionListener interface -------------------------------------------
        ///////////////////////////////////////////////////////////////////////////

        public void actionPerformed(ActionEvent evt)
        {
            Object source = evt.getSource();
            // Any source other than the cancel button, including the default button triggered by
            // Enter, is treated as OK.
            if(source != cancel)
            {
                // Keeps the dialog open when no policy is chosen.
                if (policyPane.getSelectedPolicy() == null) 
                {                            
                    CDebug.provideErrorFeedback(policyPane);
                    return;
                }
                setComponentsEnabled(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Object policy = policyPane.getSelectedPolicy();
                // For example, with original P1: choosing P2 stores P2, while choosing P1 leaves
                // selectedPolicy as P1, which setDefaultValues already set; with no original, any
                // chosen policy is stored.
                if((originalPolicy != null) ?
                    (policy != null) && (!originalPolicy.equals(policy)) :
                    policy != null)
                {
                    selectedPolicy = policy;
                }
            }
            // In unsupported mode the cancel button is labelled OK but still counts as cancel, so
            // no value is sent.
            cancelled = (source == cancel);
            setVisible(false);
            dispose();
        }

        public void setDefaultValues(String attr, Iterable<?> values)
        {
            // A default is used only when exactly one value came back: [P1] gives P1, while [P1,
            // P2] or an empty list gives no default, even if the values are equal.
            if(policyPane.isSupported() && (values != null))
            {
                // Assume all policies are the same,
                // or don't set any default:
                Iterator<?> itr = values.iterator();
                Object value;
                if(itr.hasNext())
                {
                    value = itr.next();
                    if(itr.hasNext()) value = null;
                }
                else
                {
                    value = null;
                }
                // Server values may arrive wrapped, so the wrapper is unwrapped before the value
                // is compared or selected.
                if(value instanceof AttributeValue)
                {
                   value = ((AttributeValue)value).getValue(); 
                }
                originalPolicy = value;
                policyPane.setSelectedPolicy(originalPolicy);
                selectedPolicy = originalPolicy;
            }
            else
            {
                originalPolicy = null;
            }
            // Runs on every path, so this is where the controls first become usable after the
            // fetched value, or its absence, has been applied.
            setComponentsEnabled(true);
            policyPane.requestFocusInWindow();
        }

        

        protected void setSupported(boolean supported)
        {
            // For example, supported with a connected server that has neither a database nor
            // per-dataset support gives false, so the pane and OK are hidden.
            boolean gotPolicyList = (supported &&
                                     ((server == null) || server.isDatabaseConfigured() || server.isPerDatasetRetentionPolicySupported()) );
            policyPane.setEnabled(gotPolicyList);
            policyPane.setVisible(gotPolicyList);
            ok.setEnabled(gotPolicyList);
            ok.setVisible(gotPolicyList);

            cancel.setEnabled(true);

            if(gotPolicyList)
            {
                // The listener gathers the reply and then posts setDefaultValues to the event
                // thread, which fills in the default and enables the controls.
                if (server != null && server.isConnected())
                { 
                    // fetch the current value
                    super.getOldValues(
                        server,
                        mapID,
                        targets,
                        ATTRIBUTE,
                        createResponseListener(ATTRIBUTE));
                }
                cancel.setText(GUIResources.getText("button", "Cancel"));

                instructions.setText(SUPPORTED_INSTRUCTIONS);
                instructions.setFont(instructions.getFont().deriveFont(Font.PLAIN));
                instructions.setForeground(UIManager.getColor("Label.foreground"));
                instructions.setSize(250, 100);
                this.getRootPane().setDefaultButton(ok);
            }
            else
            {
                // The cancel button becomes the only way out and takes the OK label.
                cancel.setText(ok.getText());

                if(supported)
                {
                    instructions.setText(UNCONFIGURED_WARNING);
                    instructions.setForeground(UIManager.getColor("Label.foreground"));
                }
                else
                {
                    instructions.setText(UNSUPPORTED_WARNING);
                    instructions.setForeground(Color.red);
                }
                instructions.setFont(instructions.getFont().deriveFont(Font.BOLD));
                instructions.setSize(350, 100);
                this.getRootPane().setDefaultButton(cancel);
                // Clears originalPolicy and re-enables the controls, since no fetch will arrive to
                // do it.
                setDefaultValues(ATTRIBUTE, null);
            }
            // Repacks because the label text, font and visible buttons may have changed.
            pack();
        }
        
        public boolean wasCancelled()
        {
            return cancelled;
        }

        public String getAttributeValue(String attribute)
        {
            // Returns an empty string rather than null when no policy is selected.
            return (selectedPolicy != null ? selectedPolicy.toString() : "");
        }
        
        protected void setComponentsEnabled(boolean enabled)
        {
            policyPane.setEnabled(enabled);
            ok.setEnabled(enabled);
            cancel.setEnabled(enabled);
        }
    }
}
