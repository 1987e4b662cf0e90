/*
 * Fetches and edits the server-wide default interface thresholds. When connected,
 * startInitialization sends one property query whose wildcard depends on the server version.
 * GetPreferenceListener splits the reply into two parts: keys outside the errors, discards and
 * traffic groups become boolean configuration flags for the configurer, and the rest go to each
 * subpane to parse. getChanges gathers changed subpane values and a changed configuration into one
 * preflist XML string. The static getServerThresholdPrefs fetches only the flag map, with no
 * subpanes, and servers older than 6.6 also get a second query for the device inherit flag.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.AlertCompatibilityDialog;
import com.dalteren.intermapper.SingleLinkThresholdPane;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

@SuppressWarnings("SerializableHasSerializationMethods")
public final class InterfaceThresholdDefaultsPane
        extends AbstractInterfaceThresholdPane
        implements ConnectionEnablable {

    public InterfaceThresholdDefaultsPane(IMConnection conn) {
        super(conn, "", "", ContextLevel.SERVER, null, ThresholdType.ALL);
    }

    //  -----------------------------------------------------------
    //  Class Members

    public final String getName() {
        return "Interface Thresholds";
    }

    public final void applyChanges() {
    }

    public final void cancelChanges() {
    }

    /**
     * Nothing is requested without a live connection, so the subpanes keep their constructed
     * values until a later initialization.
     */
    protected final void startInitialization() {
        IMConnection theConn = getConnection();
        if ((theConn != null) && (theConn.isConnected())) {
            getServerThresholdPrefs();
        }
    }

    /**
     * Returns null, not an empty map, when createPrefXML yields an empty string because nothing
     * changed. Otherwise it returns a one-entry map holding the whole preflist.
     */
    public final Map<String, Object> getChanges(boolean apply) {
        Map<String, Object> changes = null;
        String xml = createPrefXML();
        if ((xml != null) && (xml.length() > 0)) {
            // A capacity of one with load factor 1.0 holds the single entry without resizing.
            changes = new HashMap<>(1, 1.0f);
            changes.put("pref.threshold.interface", xml);
        }
        return changes;
    }

    public final boolean isAppropriateToConnection() {
        IMConnection c = getConnection();
        // A connection must be present; the pane applies only to servers at 6.1 or newer.
        return c.isServerVersionNewerOrEqualTo("6.1");
    }

    /**
     * Each subpane appends only its changed prefs, and the configuration is appended only when it
     * differs from the original. The preflist wrapper is added only if something was appended, so
     * an untouched pane yields "".
     */
    private String createPrefXML() {
        StringBuilder xml = new StringBuilder(316);
        for (SingleLinkThresholdPane subpane : subpanes) {
            subpane.formatChangedPrefXml(xml);
        }
        if (currentConfiguration != null) {
            if (!AlertCompatibilityDialog.configurationsEqual(currentConfiguration, originalConfiguration)) {
                formatConfiguration(xml, currentConfiguration);
            }
        }
        if (xml.length() > 0) {
            xml.insert(0, "<preflist>");
            xml.append("</preflist>");
        }
        return xml.toString();
    }

    /**
     * A 6.6 or newer server is sent "pref.threshold.interface.+", and an older one
     * "pref.threshold.interface.*".
     */
    private static String getQuery(boolean is66OrNewer) {
        String result = "pref.threshold.interface.";
        return "pref.threshold.interface." + (is66OrNewer
                ? "+" // For servers version 6.6 or newer...
                : "*"); // For servers versions older than 6.6:
    }

    private static void issueQuery(IMConnection c, KaliEventResponder listener) {
        final boolean useCache = false;

        final boolean is66OrNewer = c.isServerVersionNewerOrEqualTo("6.6");
        boolean finallyDefer = false;
        // The wildcard is chosen from the server version, so callers only supply the listener.
        c.getProperty(getQuery(is66OrNewer), listener, finallyDefer);
    }

    private void getServerThresholdPrefs() {
        // The listener is bound to this pane's window for error dialogs, to its subpanes and to
        // handleConfig, so one reply fills both the threshold values and the configuration.
        KaliEventResponder listener = new GetPreferenceListener(ContextLevel.SERVER,
                SwingUtilities.windowForComponent(this),
                Arrays.asList(subpanes),
                super::handleConfig);

        IMConnection c = getConnection();
        issueQuery(c, listener);
        if (c.isServerVersionOlderThan("6.6"))
        { // Older servers: fetch the device-level inherit setting separately.
            KaliEventResponder responder = response -> {
                if (response.getResponseCode() == KaliResponse.OK) {
                    @SuppressWarnings("unchecked")
                    Map<?, ?> m = (Map<?, ?>) response.getValue();
                    Object o = m.get("pref.threshold.device.inherit");
                    String s = (o != null) ? o.toString().trim() : "";
                    // The value is trimmed, then "true" in any case or "1" gives true. Anything
                    // else gives false, including a missing key; for example " TRUE " is true and
                    // "yes" is false.
                    boolean b = s.equalsIgnoreCase("true") || s.equals("1");
                    Consumer<Boolean> consumer = super::handle61Propagate;
                    consumer.accept(b);
                }
            };
            c.getProperty("pref.threshold.device.*", responder, false);
        }
    }

    public static void getServerThresholdPrefs(JComponent component,
            IMConnection connection,
            Consumer<Map<String, Boolean>> configurer) {
        // The empty pane list means only the configurer receives results. The component serves
        // only to find the window for error dialogs.
        GetPreferenceListener listener = new GetPreferenceListener(ContextLevel.SERVER,
                SwingUtilities.windowForComponent(component),
                Collections.emptyList(), // no subpanes
                configurer);
        issueQuery(connection, listener);
    }

    public static final class GetPreferenceListener
            implements KaliEventResponder {

        private final ContextLevel context;
        private final Window win;
        private final Collection<SingleLinkThresholdPane> panes;
        private final Consumer<Map<String, Boolean>> configurer;

        private GetPreferenceListener(ContextLevel context,
                Window win,
                Collection<SingleLinkThresholdPane> panes,
                Consumer<Map<String, Boolean>> configurer) {
            this.context = context;
            this.win = win;
            this.panes = panes;
            this.configurer = configurer;
        }

        /**
         * Examples: null gives false, and a Number is true when its long value is nonzero. For
         * strings, "" gives false, integer text is true when nonzero ("2" true, "0" false), and
         * other text goes to Boolean.valueOf ("True" true, "yes" false). Any other type gives
         * false.
         */
        private Boolean booleanize(Object o) {
            if (o == null) {
                return Boolean.FALSE;
            }

            if (o instanceof Number) {
                Number n = (Number) o;
                return (n.longValue() != 0);
            }

            if (o instanceof String) {
                String s = (String) o;
                if (s.length() == 0) {
                    return Boolean.FALSE;
                }

                try {
                    Long l = Long.parseLong(s);
                    return (l != 0L);
                } catch (NumberFormatException nfe) {
                    return Boolean.valueOf(s);
                }
            }
            return Boolean.FALSE;
        }

        public final void handleKaliResponse(KaliResponse evt) {
            int error = evt.getResponseCode();
            if (error == KaliResponse.OK) { // success code
                @SuppressWarnings("unchecked")
                Map<?, ?> prefs = (Map<?, ?>) evt.getValue();
                // An empty or null reply does nothing: no configurer call and no error dialog.
                if ((prefs == null) || prefs.isEmpty()) {
                } else {
                    Map<String, Boolean> config = new HashMap<>();
                    for (Object k : prefs.keySet()) {
                        if (k instanceof String) {
                            String s = (String) k;
                            // Keys outside the errors, discards and traffic groups are treated as
                            // configuration flags.
                            if (!s.contains("interface.errors.")
                                    && !s.contains("interface.discards.")
                                    && !s.contains("interface.traffic.")) {
                                Object v = prefs.get(k);
                                config.put(s, booleanize(v));
                            }
                        }
                    }
                    // Flag keys are removed from the reply map before the subpanes parse it, so
                    // subpanes see only threshold values; this changes the response's own map.
                    prefs.keySet().removeAll(config.keySet());
                    panes.forEach(pane -> pane.parseThreshPrefValues(prefs));
                    // Both construction sites pass SERVER, so here the configurer is always called
                    // on a non-empty reply.
                    if (context.equals(ContextLevel.SERVER)) {
                        configurer.accept(config);
                    }
                }
            } else { // query error
                // On failure the response value is the error payload, wrapped as a one-item list
                // for the dialog.
                List<Object> errors = new LinkedList<>();
                errors.add(evt.getValue());
                showErrors(errors);
            }
        }

        private void showErrors(List<Object> errors) {
            String title = GUIResources.getText("errors", "Get Interface Thresholds for Server Failed");
            String status = MessageFormat.format(GUIResources.getText("errors",
                    "Unable to get server interface thresholds for {0}."), context);
            launchErrorDialog(win, title, status, errors);
        }
    }
}
