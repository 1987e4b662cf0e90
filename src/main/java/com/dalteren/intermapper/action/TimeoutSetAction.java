/*
 * Sets the "timeout" attribute on chosen devices through the generic DeviceAttributeSetAction
 * flow. TimeoutSetter supplies the attribute name, the error texts, the response listener and the
 * dialog. TimeoutDialog starts with its controls disabled and enables them when setDefaultValues
 * delivers the devices' current values. It pre-fills the shared timeout when all devices agree,
 * otherwise keeps the default. On OK, the spinner's value is returned as the new attribute value.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.CIMDocPanel;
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
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class TimeoutSetAction
        extends DeviceAttributeSetAction {

    public static final String ACTION_COMMAND = "set-device-timeout";
    /**
     * Used as the spinner's starting value and kept when the devices' current timeouts differ or
     * cannot be parsed.
     */
    public static final int DEFAULT_TIMEOUT = 3; // seconds

    // ============ Constructor ============
    public TimeoutSetAction(CIMDocPanel panel) {
        super(ACTION_COMMAND, panel);
    }

    // ============ Implementation ============
    @Override
    protected AttributeSetter getAttributeSetter() {
        return new TimeoutSetter();
    }

    // ==================== Static Methods ====================
    public static void setTimeout(Component parent, IMConnection connection, Map<Object, Iterable<?>> devicesByMap) {
        // Lets callers that already have devices grouped by map run the same timeout flow without
        // an action instance.
        doAction(parent, connection, devicesByMap, new TimeoutSetter());
    }

    // ==================== Inner Class ====================
    private static class TimeoutSetter
            implements AttributeSetter {

        @Override
        public AttributeDialog showDialog(Component parent, IMConnection connection, Map<Object, Iterable<?>> devicesByMap) {
            // Creating a TimeoutDialog also displays it, because its constructor calls showDialog.
            return new TimeoutDialog(parent, connection, devicesByMap, getAttributes());
        }

        @Override
        public String[] getAttributes() {
            return new String[]{"timeout"};
        }

        @Override
        public String getErrorTitle() {
            return GUIResources.getText("errors", "Set Timeout Failed");
        }

        @Override
        public String getErrorStatus() {
            return GUIResources.getText("errors", "Unable to set device timeout.");
        }

        @Override
        public MultipleResponseListener createSetListener(Component parent) {
            return new MultipleResponseListener(parent, getErrorTitle(), getErrorStatus());
        }
    }

    // ==================== Inner Class ====================
    private static class TimeoutDialog
            extends AttributeDialog
            implements ActionListener {

        private final JSpinner timeout;
        private final JButton ok;
        private final JButton cancel;
        private boolean cancelled;

        private TimeoutDialog(Component parent, IMConnection connection, Map<Object, Iterable<?>> devicesByMap,
                String[] attributes) {
            super(parent, GUIResources.getText("title", "Set Timeout"));

            // The spinner starts at the default and steps by whole seconds up to 9600.
            timeout = new JSpinner(new SpinnerNumberModel(DEFAULT_TIMEOUT, 0, 9600, 1));
            ok = new JButton(GUIResources.getText("button", "OK"));
            cancel = new JButton(GUIResources.getText("button", "Cancel"));
            // Starts as cancelled, so only an OK press through actionPerformed makes the dialog
            // report a value to apply.
            cancelled = true;

            // init uses the spinner and buttons, so it must run after they are assigned and before
            // showDialog.
            init();

            showDialog(parent, connection, devicesByMap, attributes);
        }

        @Override
        protected void init() {
            // Rows are stacked top to bottom: label, spinner, spacer, buttons.
            JPanel contentPane = new CGenericPanel(null);
            // PAGE_AXIS stacks the rows vertically.
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

            // Text Label.
            Container panel = new CGenericPanel();
            JLabel label = new JLabel(GUIResources.getText("label", "Specify the timeout in seconds (1-9600):"));
            label.setLabelFor(timeout);
            panel.add(label);
            contentPane.add(panel);

            // The Input Field.
            timeout.setToolTipText(GUIResources.getText("tooltip", "Set or enter timeout in seconds"));
            contentPane.add(timeout);

            contentPane.add(Box.createVerticalStrut(10));

            // OK and Cancel Buttons.
            Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(buttonPanel, ok, cancel);
            contentPane.add(buttonPanel);

            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 20, 14, 20));

            setContentPane(contentPane);

            // Prevent vertical resizing of the timeout field.
            timeout.setMaximumSize(timeout.getPreferredSize());

            setResizable(false);

            getRootPane().setDefaultButton(ok);
            ok.addActionListener(this);
            cancel.addActionListener(this);
            initCancelButton(cancel);

            // The controls stay disabled until setDefaultValues has the devices' current values.
            setComponentsEnabled(false);
        }

        @Override
        public void dispose() {
            super.dispose();
            // Listeners are removed after disposal so the buttons no longer call back into this
            // dialog.
            ok.removeActionListener(this);
            cancel.removeActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            // Any source other than Cancel counts as OK, including the default button reached
            // through Enter. A null value gives error feedback and leaves the dialog open.
            if (source != cancel) {
                if (timeout.getValue() == null) {
                    CDebug.provideErrorFeedback(timeout);
                    return;
                }
                setComponentsEnabled(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            // Set before hiding, so wasCancelled is correct once the dialog closes.
            cancelled = source == cancel;
            setVisible(false);
            dispose();
        }

        @Override
        public void setDefaultValues(String attribute, Iterable<?> values) {
            if (values != null) {
                Iterator itr = values.iterator();
                String time = null;
                // The spinner is pre-filled only if every value is the same string. For example,
                // "5","5" gives 5, while "5","10" resets to null at the first mismatch and keeps
                // the default. An empty iterable also keeps the default.
                while (itr.hasNext()) {
                    AttributeValue value = (AttributeValue) itr.next();
                    String timeoutString = (String) value.getValue();
                    if (time == null) {
                        time = timeoutString;
                    } else if (!time.equals(timeoutString)) {
                        time = null;
                        break;
                    }
                }
                if (time != null) {
                    try {
                        // A value that is not a number raises NumberFormatException and leaves the
                        // current spinner value.
                        timeout.setValue(Integer.valueOf(time));
                    } catch (NumberFormatException nfe) {
                        // If it wasn't a number, just stick with the default timeout.
                    }
                }
            }
            // Runs even when values is null, so the dialog always becomes usable and focus moves
            // to the spinner's text field.
            setComponentsEnabled(true);
            JComponent editor = timeout.getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
                if (textField != null) {
                    textField.requestFocusInWindow();
                }
            }
        }

        @Override
        public boolean wasCancelled() {
            return cancelled;
        }

        @Override
        public String getAttributeValue(String attribute) {
            // The same spinner text is returned for any attribute name, for example Integer 30
            // becomes "30".
            return timeout.getValue().toString();
        }

        /**
         * Enables or disables the spinner and both buttons together.
         */
        protected void setComponentsEnabled(boolean enabled) {
            timeout.setEnabled(enabled);
            ok.setEnabled(enabled);
            cancel.setEnabled(enabled);
        }


    }
}
