/*
 * Provides the action and dialog for setting the "pollinterval" attribute on selected devices.
 * PollIntervalSetter hands the base class a PollIntervalDialog, the attribute name and the error
 * texts, and doAction runs that setter for a given set of devices. The dialog starts disabled,
 * then setDefaultValues receives the devices' current values and preselects the shared interval,
 * or the default when the devices differ. On OK the selected interval is kept as an integer and
 * returned as a string by getAttributeValue.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.PollInterval;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.AttributeValue;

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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DevicePollIntervalSetAction extends DeviceAttributeSetAction {
    public static final String ACTION_COMMAND = "set-device-poll";
    private static final String ATTRIBUTE = "pollinterval";

    public DevicePollIntervalSetAction( CIMDocPanel inDocPanel )    {
        super( ACTION_COMMAND, inDocPanel );
    }

    protected DeviceAttributeSetAction.AttributeSetter getAttributeSetter() {
        return new PollIntervalSetter();
    }

    public static void setPollInterval(Component parent, IMConnection conn,
            Map<Object, Iterable<?>> devices) {
        // Reuses the base class flow with this file's setter, so callers can set poll intervals
        // without creating the action.
        doAction(parent, conn, devices, new PollIntervalSetter());
    }

    private static class PollIntervalSetter implements AttributeSetter {
        public DeviceAttributeSetAction.AttributeDialog showDialog(Component parent,
                IMConnection connection, Map<Object, Iterable<?>> devicesByMap) {
            return new PollIntervalDialog(parent, connection, devicesByMap,
                        getAttributes());
        }

        public String[] getAttributes() {
            return new String[]{ATTRIBUTE};
        }

        public String getErrorTitle() {
            return GUIResources.getText("errors", "Set Poll Interval Failed");
        }

        public String getErrorStatus() {
            return GUIResources.getText("errors", "Unable to set device poll interval.");
        }

        public DeviceAttributeSetAction.MultipleResponseListener createSetListener(Component parent) {
            return new DeviceAttributeSetAction.MultipleResponseListener(parent,
                getErrorTitle(), getErrorStatus());
        }
    }

    /**
     * An object to gather the input from the end user.
     */
    private static class PollIntervalDialog extends DeviceAttributeSetAction.AttributeDialog
            implements ActionListener {
        /**
         * Items are tested with instanceof wherever they are read, so any entry in this model that
         * is not a PollInterval yields the default poll value.
         */
        private final JComboBox pollInterval = new GenericComboBox( new GenericComboBoxModel(PollInterval.ALL_POLL_INTERVALS));
        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
        private boolean cancelled = true;
        /**
         * Holds DEFAULT_POLL until OK is pressed, so getAttributeValue reports the default if the
         * dialog was never confirmed.
         */
        private int pollValue = PollInterval.DEFAULT_POLL;

        private PollIntervalDialog(Component parent, IMConnection inServer,
                Map<Object, Iterable<?>> map, String[] attribs) {
            super(parent, GUIResources.getText("title", "Set Poll Interval"));

            init();

            // Components are built and disabled before showDialog; setDefaultValues enables them
            // again once current values arrive.
            showDialog(parent, inServer, map, attribs);
        }

        protected void init() {
            JPanel content = new CGenericPanel(null);
            content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
            Container labelPanel = new CGenericPanel();

            JLabel prompt = new JLabel(GUIResources.getText("label", "Specify the poll interval:"));
            prompt.setLabelFor(pollInterval);
            labelPanel.add(prompt);
            content.add(labelPanel);

            ((GenericComboBox)pollInterval).setUseSeparator(true);
            pollInterval.setSelectedItem(PollInterval.DEFAULT_INTERVAL);
            pollInterval.setToolTipText(GUIResources.getText("tooltip", "Choose Poll Interval"));
            content.add(pollInterval);
            content.add(Box.createVerticalStrut(10));

            Box buttonBox = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(buttonBox, ok, cancel);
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

        public void dispose() {
            super.dispose();

            // Resets the selection to the default interval after closing, after actionPerformed
            // has already copied the chosen value into pollValue.
            pollInterval.setSelectedItem(PollInterval.DEFAULT_INTERVAL);

            ok.removeActionListener(this);
            cancel.removeActionListener(this);
        }

        public void actionPerformed(ActionEvent evt) {
            Object obj = evt.getSource();

            // Any source other than Cancel, including Enter through the default button, is handled
            // as OK.
            if (obj != cancel) {
                // With nothing selected, feedback is given and the dialog stays open with
                // cancelled unchanged.
                if (pollInterval.getSelectedItem() == null) {
                    CDebug.provideErrorFeedback(pollInterval);
                    return;
                }

                // A selection that is not a PollInterval falls back to DEFAULT_POLL rather than
                // failing.
                int pollInt = PollInterval.DEFAULT_POLL;
                Object o = pollInterval.getSelectedItem();
                if(o instanceof PollInterval) {
                    PollInterval poll = (PollInterval)o;
                    pollInt = poll.getInterval();
                }

                setComponentsEnabled(false);

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                this.pollValue = pollInt;
            }

            cancelled = (obj == cancel);

            setVisible(false);
            dispose();
        }

        /**
         * Each value must be an AttributeValue holding a String, or the casts throw
         * ClassCastException; a null iterable throws NullPointerException. For example values "60"
         * and "60" give 60, while "60" and "300" reset pollStr to null and stop the loop, so
         * DEFAULT_POLL is used. An empty iterable also gives the default.
         */
        public void setDefaultValues(String attr, Iterable<?> values) {
            Iterator<?> it = values.iterator();

            String pollStr = null;
            while(it.hasNext()) {
                AttributeValue value = (AttributeValue)it.next();
                String curStr = (String)value.getValue();
                if(pollStr == null) {
                    pollStr = curStr;
                } else if(!pollStr.equals(curStr)) {
                    // Not all the devices have the same value.
                    pollStr = null;
                    break;
                }
            }

            int pollValue;
            if(pollStr != null) {
                // Throws NumberFormatException if the shared value is not a decimal integer.
                pollValue = Integer.parseInt(pollStr);
            } else {
                pollValue = PollInterval.DEFAULT_POLL;
            }

            setPollInterval(pollValue);

            setComponentsEnabled( true );
            pollInterval.requestFocusInWindow();
        }

        protected void setComponentsEnabled(boolean enabled) {
            pollInterval.setEnabled(enabled);
            ok.setEnabled(enabled);
            cancel.setEnabled(enabled);
        }

        /**
         * Linear search that stops at the first item whose interval equals inValue; for example a
         * value absent from the list, such as 45 if no entry has it, selects DEFAULT_INTERVAL.
         */
        private void setPollInterval(int inValue) {
            PollInterval poll = null;
            for(int i=0; poll == null && i < pollInterval.getItemCount(); i++) {
                Object o = pollInterval.getItemAt(i);
                if(o instanceof PollInterval) {
                    PollInterval poll2 = (PollInterval)o;
                    if(inValue == poll2.getInterval()) {
                        poll = poll2;
                    }
                }
            }
            if(poll == null) {
                poll = PollInterval.DEFAULT_INTERVAL;
            }
            pollInterval.setSelectedItem(poll);
        }

        public boolean wasCancelled() {
            return cancelled;
        }

        /**
         * Returns the stored integer as text for any attribute name.
         */
        public String getAttributeValue(String attrib) {
            return String.valueOf(pollValue) ;
        }
    }
}
