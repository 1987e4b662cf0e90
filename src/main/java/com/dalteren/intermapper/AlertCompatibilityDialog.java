package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Controlling device alert behavior in relation to the alert behavior of the
 * devices' associated links regarding device/link status and total error
 * thresholds.
 */
public final class AlertCompatibilityDialog extends CGenericDialog implements ActionListener {

    /**
     * Handle the operation of each individual server preference
     *
     */
    private class ServerPreference implements ActionListener {

        /**
         * Server preference key.
         */
        private final String key;

        /**
         * Restored by finalValue when the dialog is not accepted.
         */
        private final boolean initialValue;
        private boolean currentValue;
        private final JCheckBox checkBox;
        private final String minimumServerVersion;
        private final boolean fixedSetting;

        private ServerPreference(String preferenceKey, String text,
                                 java.util.Map<String, Boolean> initialValues,
                                 String minimumServerVersion, boolean fixedSetting) {
            this.key = preferenceKey;
            this.checkBox = new JCheckBox(text);
            this.minimumServerVersion = minimumServerVersion;
            this.fixedSetting = fixedSetting;
            if (initialValues != null) {
                Boolean b = initialValues.get(preferenceKey);
                // A key missing from the map falls back to fixedSetting, which is true for all
                // four preferences.
                this.initialValue = this.currentValue = (b != null) ? b : this.fixedSetting;
                // Runs later on the event thread, before the constructor's own deferred setup,
                // which is queued after it.
                SwingUtilities.invokeLater(() -> {
                    this.checkBox.setSelected(this.initialValue);
                    this.checkBox.addActionListener(this);
                });
            } else {
                // With no initial values, both values are true, the box stays unticked and no
                // listener is attached.
                this.currentValue = this.initialValue = true;
            }
        }

        /**
         * Toggles the current value and refreshes the enablement of the dialog
         * @param e Event to track the activity
         */
        @Override
        public final void actionPerformed(ActionEvent e) {
            // Toggles rather than reading the box; each action event stands for one user click.
            this.currentValue = !this.currentValue;
            SwingUtilities.invokeLater(AlertCompatibilityDialog.this::setEnablement);
        }

        /**
         * @return true if the current value differs from the initial value
         */
        private boolean isChanged() {
            return this.currentValue != this.initialValue;
        }

        /**
         * Return the correct value
         * @return The final value... which depends on whether or not the dialog was
         * accepted (otherwise we return the *original* value)
         */
        private boolean finalValue() {
            // A cancelled or closed dialog reports the values it started with.
            return AlertCompatibilityDialog.this.accepted ? this.currentValue : this.initialValue;
        }

        /**
         * Insert a final result into a map for saving
         * @param map Result map
         */
        private void insertInto(java.util.Map<String, Boolean> map) {
            map.put(this.key, this.finalValue());
        }
    }

    /**
     * Panel used for the buttons
     */
    private final ButtonPanel buttonPanel = new ButtonPanel();

    /**
     * Was the dialog accepted by the user
     */
    private boolean accepted = false;

    /** Title applied to the window */
    private static final String TITLE = GUIResources.getText("title", "Configure Alerting Compatibility Features");

    /**
     * Wrap the Checkboxes in a consistent way
     * @param jcb The JCheckBox to display
     * @return Configured JComponent
     */
    private static JComponent wrapCheckBox(final JCheckBox jcb){
        // Use standard box layout ...
        final JPanel result = new CGenericPanel(BoxLayout.LINE_AXIS);
        result.add(jcb);
        result.add(Box.createHorizontalGlue());
        return result;
    }

    /**
     * Enables the "including discards" setting only when the device status is set
     * from the total link error count and the server supports it, and enables
     * the OK button only when something changed.
     */
    private void setEnablement() {
        final JCheckBox from = this.deviceStatusFromLinkTotalError.checkBox;
        final JCheckBox to = linkTotalErrorIncludesDiscards.checkBox;
        // Discards can be set only when device status comes from the total link error count and
        // the server is at least the required version.
        to.setEnabled(from.isSelected() &&
                connection.isServerVersionNewerOrEqualTo(this.linkTotalErrorIncludesDiscards.minimumServerVersion)
        );
        // OK stays disabled until at least one preference differs from its initial value.
        buttonPanel.getOk().setEnabled(isChanged());
    }

    /**
     * Apply connection version - Locks out any newer settings based on the version of the IM
     * that we are talking to
     */
    private void applyConnectionVersion() {
        // A null connection leaves every box as is.
        if (connection!=null) {
            for (ServerPreference p : this.getPreferences()) {
                final JCheckBox box = p.checkBox;
                // On older servers the box is locked and shown at its fixed setting with an
                // explanatory tooltip.
                if (connection.isServerVersionOlderThan(p.minimumServerVersion)) {
                    String text = GUIResources.getText("tooltip", "This preference is not configurable for servers " +
                            "earlier than v{0}");
                    String tip = MessageFormat.format(text, p.minimumServerVersion);
                    box.setEnabled(false);
                    box.setSelected(p.fixedSetting);
                    box.setToolTipText(tip);
                } else {
                    box.setEnabled(true);
                }
            }
        }
    }

    private final IMConnection connection;

    /**
     * The connection matters, as it dictates the allowed range of settings shown.
     */
    public AlertCompatibilityDialog(Window w, java.util.Map<String, Boolean> initialValues, IMConnection connection) {
        super(w, AlertCompatibilityDialog.TITLE);
        // Blocks input to all other application windows while open.
        this.setModality(APPLICATION_MODAL);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.connection = connection;
        // Minimum server versions: 6.5 here, 6.1 for link down, 6.6 for both error-count settings.
        this.mapStatusFromLinks = new ServerPreference(
                "pref.threshold.interface.setmapstatus",
                GUIResources.getText("button", "Set map status from link status"),
                initialValues, "6.5", true);
        this.deviceStatusFromAnyLinkDown = new ServerPreference(
                "pref.threshold.interface.bequeath",
                GUIResources.getText("button", "Set device status to alarm on link down"),
                initialValues, "6.1", true);
        this.deviceStatusFromLinkTotalError = new ServerPreference(
                "pref.threshold.interface.seterrors",
                GUIResources.getText("button", "Set device status from total link error count"),
                initialValues, "6.6", true);
        this.linkTotalErrorIncludesDiscards = new ServerPreference(
                "pref.threshold.interface.includediscards",
                GUIResources.getText("button", "Link error count for setting device status includes discards"),
                initialValues, "6.6", true);

        // The on-screen order differs from getPreferences, which sets only the order of checks and
        // results.
        final JPanel contentPane = this.getDefaultContentPane();
        contentPane.add(AlertCompatibilityDialog.wrapCheckBox(this.deviceStatusFromAnyLinkDown.checkBox));
        contentPane.add(AlertCompatibilityDialog.wrapCheckBox(this.deviceStatusFromLinkTotalError.checkBox));
        contentPane.add(AlertCompatibilityDialog.wrapCheckBox(this.linkTotalErrorIncludesDiscards.checkBox));
        contentPane.add(AlertCompatibilityDialog.wrapCheckBox(this.mapStatusFromLinks.checkBox));
        contentPane.add(Box.createVerticalStrut(10));
        contentPane.add(this.buttonPanel);
        contentPane.add(Box.createVerticalStrut(20));
        this.setContentPane(contentPane);
        this.pack();
        this.setLocateByParent(true);
        // Queued after the checkbox initialisations, so setEnablement reads the initial
        // selections.
        SwingUtilities.invokeLater(() -> {
            this.buttonPanel.attach();
            this.applyConnectionVersion();
            this.setEnablement();
        });
    }

    @Override
    public final void dispose() {
        // Detached before the window is released.
        this.buttonPanel.detach();
        super.dispose();
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        final Object source = event.getSource();
        // Only OK sets accepted; both buttons close and dispose the dialog.
        if (source == buttonPanel.getOk() || source == buttonPanel.getCancel()) {
            if (source == buttonPanel.getOk()) {
                this.accepted = true;
            }
            this.setVisible(false);
            this.dispose();
        }
    }

    /**
     * Set map status from link status.
     */
    private final ServerPreference mapStatusFromLinks;

    /**
     * Set device status to alarm when any link is down.
     */
    private final ServerPreference deviceStatusFromAnyLinkDown;

    /**
     * Set device status from the total link error count.
     */
    private final ServerPreference deviceStatusFromLinkTotalError;

    /**
     * Whether the link error count used for the device status includes discards.
     */
    private final ServerPreference linkTotalErrorIncludesDiscards;

    /**
     * Preferences - Simple List that is manageable through typical mechanisms
     *
     * @return the preferences in sensical order
     */
    private List<ServerPreference> getPreferences() {
        // List.of rejects nulls, so this must run only after all four fields are assigned.
        return List.of(
                this.deviceStatusFromAnyLinkDown,
                this.mapStatusFromLinks,
                this.deviceStatusFromLinkTotalError,
                this.linkTotalErrorIncludesDiscards
        );
    }


    /**
     * Check to see if any preferences have been changed by the user
     * @return True when things have changed
     */
    public final boolean isChanged() {
        return this.getPreferences().stream().anyMatch(ServerPreference::isChanged);
    }

    /**
     * Gather the results
     * @return Map of preferences in the correct format to be returned to the server to be saved
     */
    public final java.util.Map<String, Boolean> getResults() {
        // Always holds all four keys: current values if accepted, initial values otherwise.
        final java.util.Map<String, Boolean> result = new HashMap<>();
        this.getPreferences().forEach(s -> s.insertInto(result));
        return result;
    }

    /** Instance method rather than a class method for easier updating as new
     * keys and their intended defaults are added/changed
     */
    private boolean confEqual(final java.util.Map<String, Boolean> left, final java.util.Map<String, Boolean> right) {
        for (ServerPreference p : this.getPreferences()) {
            // we need to check if the components are equal
            Boolean l = left.get(p.key);
            Boolean r = right.get(p.key);
            // A missing key (null) differs from an explicit false; a key missing from both maps
            // counts as equal.
            if (!java.util.Objects.equals(l, r)) {
                // found a difference
                return false;
            }
        }

        // If we get here there are no differences
        return true;
    }

    /**
     * Compares two preference maps on the keys handled by this dialog.
     *
     * @return true only if both maps hold the same values for every key of
     *         this dialog, false if there is a difference.
     */
    public static boolean configurationsEqual(final java.util.Map<String, Boolean> left, final java.util.Map<String, Boolean> right) {
        // A throwaway instance supplies the key list; it is never shown.
        final AlertCompatibilityDialog dialog = new AlertCompatibilityDialog(null, null, null);
        try {
            return dialog.confEqual(left, right);
        } finally {
            // Queued after the constructor's deferred setup, so the button panel is detached last.
            SwingUtilities.invokeLater(dialog::dispose);
        }
    }
}
