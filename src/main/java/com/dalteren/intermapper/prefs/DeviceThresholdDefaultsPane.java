/*
 * Edits the server-wide default device thresholds (down, critical, alarm and warning levels for
 * the device, packet loss and round-trip time) and returns the edits as one XML preference list.
 * Loading starts from refresh. getAttributes asks the connection for every preference under the
 * threshold prefix and, on servers at 6.1 or newer, also fetches the threshold configuration into
 * handleConfig. GetPreferenceListener turns the reply into Integers in the supplied map and then
 * runs this pane on the Swing event thread. Saving goes through getChanges, which sends only field
 * values and configuration that differ from what is stored.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.intermapper.AbstractDeviceThresholdPane;
import com.dalteren.intermapper.AlertCompatibilityDialog;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public final class DeviceThresholdDefaultsPane extends AbstractDeviceThresholdPane {

    public static final String DEVICE_DOWN_ATTR = "pref.threshold.device.down";
    public static final String PROPAGATE_ATTR = "pref.threshold.device.inherit";
    public static final String DEVICE_CRITICAL_ATTR = "pref.threshold.device.critical";
    public static final String DEVICE_ALARM_ATTR = "pref.threshold.device.alarm";
    public static final String DEVICE_WARNING_ATTR = "pref.threshold.device.warning";
    public static final String PKTLOSS_CRITICAL_ATTR = "pref.threshold.pktloss.critical";
    public static final String PKTLOSS_ALARM_ATTR = "pref.threshold.pktloss.alarm";
    public static final String PKTLOSS_WARNING_ATTR = "pref.threshold.pktloss.warning";
    public static final String RTT_CRITICAL_ATTR = "pref.threshold.rtt.critical";
    public static final String RTT_ALARM_ATTR = "pref.threshold.rtt.alarm";
    public static final String RTT_WARNING_ATTR = "pref.threshold.rtt.warning";

    private static final String THRESHOLD_PREFIX = "pref.threshold.";

    /**
     * Field keys without the shared prefix; their order sets the order of elements in the saved
     * XML. The inherit flag is not listed, so the listener reads it but createXML never writes it.
     */
    private static final String[] threshFieldKeys = {
        "device.down",  "device.critical", "device.alarm", "device.warning",
        "pktloss.critical", "pktloss.alarm", "pktloss.warning",
        "rtt.critical", "rtt.alarm", "rtt.warning",
    };

    private final IMConnection connection;

    private boolean initialized=false;
    private static final boolean SHOW_PROPAGATE_CONTROL=true;

    public DeviceThresholdDefaultsPane(IMConnection connection) {
        super(null, true);
        this.connection=connection;
    }

    public final String getName() { return "Device Thresholds"; }

    /**
     * Only the first call starts loading, since the flag is never reset here; later calls keep the
     * values already fetched.
     */
    public final void refresh() {
        if (!initialized) {
            startInitialization();
            initialized=true;
        }
    }

    /**
     * Returns null when nothing differs, otherwise a one-entry map whose key is the wildcard
     * prefix and whose value is the whole preference list; force is not consulted.
     */
    public final Map<String, Object> getChanges(boolean force) {
        Map<String, Object> changes=null;
        String xml=createXML();
        if (xml!=null && xml.trim().length()>0) {
            changes=new HashMap<String, Object>(1, 1);
            changes.put(THRESHOLD_PREFIX+"*", xml);
        }
        return changes;
    }

    public final void applyChanges()
    { }

    /**
     * Stretches to the viewport only while the parent is wider than this pane's minimum width;
     * when the parent is narrower, the pane keeps its own width so the scroll pane can scroll
     * sideways. With no parent it never tracks.
     */
    public final boolean getScrollableTracksViewportWidth() {
        final Container parent=getParent();
        return (parent!=null ? parent.getWidth()>getMinimumSize().width : false);
    }

    protected final IMConnection getConnection()
    { return connection; }

    protected final void getAttributes(final Map<Object, Integer> thresholdMap,
                                       final Iterable<?> prefixList, final NonBlockingSemaphore allMapsLoaded,
                                       final IMConnection connection) {
        // Uses the pane's own connection, not the connection argument; the wildcard key requests
        // every threshold preference in one call.
        final IMConnection c=getConnection();
        c.getProperty(THRESHOLD_PREFIX+"*",
                      new GetPreferenceListener(thresholdMap, this), false);
        // The configuration fetch runs only when the server reports 6.1 or newer; on older servers
        // only the wildcard preferences are loaded.
        if (c.isServerVersionNewerOrEqualTo("6.1")) {
            InterfaceThresholdDefaultsPane.getServerThresholdPrefs(this, c, super::handleConfig);
        }
    }

    protected final void setAttributes(final Map<String, String> attrNameValueMap,
                                 final Map<String, Boolean> fieldVisibilityMap, final String vertexList,
                                 final boolean propagateValues,
                                 final IMConnection connection, final Runnable completionCallback) {
    }

    /**
     * Appends one pref element when the UI value differs from the stored threshold. Example for
     * rtt.alarm: stored 50 and UI "50" writes nothing; UI "60" writes <pref
     * key='pref.threshold.rtt.alarm'>60</pref>; UI "" with nothing stored writes nothing, while UI
     * "" with 50 stored writes an empty element. A null UI value is always skipped.
     */
    private final void formatXmlForField_Int(final StringBuilder xml, final Map<String, String> uiValueMap,
                                                final String fieldKey) {
        final String value=uiValueMap.get(fieldKey);
        Object otherValue=thresholds.get(fieldKey);
        if (otherValue!=null)
            otherValue=otherValue.toString();
        //The stored thresholds are Integers, so both sides are compared as Strings.
        if (value!=null && !value.equals(otherValue) && (value.length()!=0 || otherValue!=null)) {

            final String attrKey=THRESHOLD_PREFIX+fieldKey;
            xml.append("<pref key='").append(attrKey).append("'>");
            xml.append(CUtils.escapeXML(value));
            xml.append("</pref>");
        }
    }

    /**
     * Wraps the changed threshold fields, in threshFieldKeys order, in a preflist element, then
     * adds the configuration if it no longer equals the original. Returns null when nothing was
     * appended after the opening tag, which getChanges treats as no change. The capacity is only
     * an initial size hint.
     */
    private String createXML() {
        final Map<String, String> uiValueMap=getAttributeValues();
        final StringBuilder xml=new StringBuilder(21+59*uiValueMap.size());
        xml.append("<preflist>");
        for(String threshFieldKey: threshFieldKeys) {
            formatXmlForField_Int(xml, uiValueMap, threshFieldKey);
        }
        if (currentConfiguration!=null &&
                !AlertCompatibilityDialog.configurationsEqual(currentConfiguration, originalConfiguration)) {
            formatConfiguration(xml, currentConfiguration);
        }
        String ret;
        if (xml.length()>"<preflist>".length()) {
            xml.append("</preflist>");
            ret=xml.toString();
        } else {
            ret=null;
        }
        return ret;
    }

    /**
     * Receives the wildcard preference reply, refills the shared threshold map and then hands the
     * runner to the Swing event thread.
     */
    private static final class GetPreferenceListener implements KaliEventResponder {

        private final Runnable runner;
        private final Map<Object, Integer> thresholdMap;

        private GetPreferenceListener(final Map<Object, Integer> thresholdMap, Runnable runner) {
            this.runner=runner;
            this.thresholdMap=thresholdMap;
        }

        @SuppressWarnings("boxing")
        private void prefValueToThreshMap_Int(final Map<?, ?> prefs, final String fieldKey) {
            final String attrKey=THRESHOLD_PREFIX+fieldKey;
            Object value=prefs.get(attrKey);
            if (value!=null) {
                try {
                    thresholdMap.put(fieldKey, Integer.valueOf((String)value));
                } catch (NumberFormatException err) {
                    CDebug.warn("DeviceThresholdDefaultsPane",
                                "Illegal threshold value: "+attrKey+" = "+value);
                }
            }
        }

        public void handleKaliResponse(final KaliResponse event) {
            // Clearing comes before the response code check, so an error reply leaves the map
            // empty rather than holding old values. The runner is scheduled in every case, so the
            // pane always gets its callback.
            thresholdMap.clear();
            final int error=event.getResponseCode();
            if (error==KaliResponse.OK) {
                final Map<?, ?> prefs=(Map<?, ?>)event.getValue();
                if (prefs!=null && !prefs.isEmpty()) {
                    for(String threshFieldKey: threshFieldKeys) {
                        prefValueToThreshMap_Int(prefs, threshFieldKey);
                    }
                    prefValueToThreshMap_Int(prefs, "device.inherit");
                }
            }
            SwingUtilities.invokeLater(runner);
        }
    }
}
