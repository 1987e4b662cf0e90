/*
 * Supports the Layer 2 scan controls of a client. It builds the Scan/Stop toggle, turns loosely
 * typed values and date strings into numbers and Instants, and compares Instants with one second
 * of slack. It also shows confirmation and error dialogs and guards text held in shared
 * StringBuilders. Its core is a registry keyed by upper-cased connection name: each PerServerInfo
 * record holds the known scan start and last finish times, who started or is stopping a scan, and
 * weakly referenced panels that implement ScanStartStopListener. The static sync methods hold the
 * class lock, update that record and queue callbacks to the live, connected panels through
 * SwingUtilities.invokeLater. TimeWaiter and DelayedTimestampGetter run one-shot Swing Timers that
 * end a wait by broadcasting a stop, and building either one registers its panel in the registry.
 */
package com.dalteren.util;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

public final class Layer2Utils {
    /**
     * Shown when no timestamp exists. toTimeInstant treats input equal to this text, ignoring
     * case, as no time at all, and the timers use it as the fallback when the shared buffer is
     * empty.
     */
    public static final String NO_DATA_LABEL = GUIResources.getText("label", "Never");
    public static final String START_SCAN_TOOLTIP = GUIResources.getText("tooltip", "Collect Layer 2 information now");
    public static final String STOP_SCAN_TOOLTIP = GUIResources.getText("tooltip", "Stop collecting Layer 2 information");
    /**
     * Spaces placed on both sides of the button texts: two on Linux and three elsewhere. On Linux,
     * createScanStopButton also zeroes the margins, so the padding alone sets the button width
     * there.
     */
    private static final String BUTTON_PADDING = CUtils.isLinux? "  ":"   ";
    public static final String BTNTEXT_SCAN = BUTTON_PADDING + GUIResources.getText("button", "Scan") + BUTTON_PADDING;
    public static final String BTNTEXT_STOP = BUTTON_PADDING + GUIResources.getText("button", "Stop") + BUTTON_PADDING;
    /**
     * Paired with BTNTEXT_SCAN and BTNTEXT_STOP as the action-command arguments for the two states
     * of the toggle built in createScanStopButton.
     */
    public static final String ACTCMD_SCAN = "Scan";
    public static final String ACTCMD_STOP = "Stop";
    
    public static final String SCAN_STATE_PROPERTY = "layer2.serverstate";
    /**
     * These flag strings are written into the caller's buffer by isStillRunning and
     * getLastScanStartedTime, to report whether the recorded start is a waiting start or a running
     * scan.
     */
    public static final String IS_RUNNING_FLAG = "running";
    public static final String IS_WAITING_FLAG = "waiting";
    
    private Layer2Utils() {}

    public static JToggleButton createScanStopButton(boolean initSelected) {
        JToggleButton button = new GenericToggleButton(initSelected, BTNTEXT_SCAN, ACTCMD_SCAN, START_SCAN_TOOLTIP,
                BTNTEXT_STOP, ACTCMD_STOP, STOP_SCAN_TOOLTIP);
        // On Linux the default insets are dropped and the text is centred, because the narrower
        // padding above carries the spacing there.
        if (CUtils.isLinux) {
            Insets margin = new Insets(0, 0, 0, 0);
            button.setMargin(margin);
            button.setHorizontalAlignment(SwingConstants.CENTER);
        }
        return button;
    }
    
    /**
     * Accepts any object by its toString, ignoring case. For example, "Waiting" and "POLLING" give
     * true, "idle" gives false and null gives false. The text "waiting" is the same as
     * IS_WAITING_FLAG.
     */
    public static boolean isScanning(Object state) {
        if (state != null) {
            String str = state.toString();
            return "polling".equalsIgnoreCase(str) || "waiting".equalsIgnoreCase(str);
        } else {
            return false;
        }
    }
    
    /**
     * Trims the text before parsing, so " 42 " gives 42. Text such as "4.2", "", or a value
     * outside the int range such as "3000000000" throws NumberFormatException inside parseInt and
     * yields defaultValue, as null does.
     */
    public static final int objectToInt(Object value, int defaultValue) {
        if (value != null) {
            String strValue = value.toString().trim();
            try {
                return Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    /**
     * The long form of objectToInt. It takes the same steps, so "3000000000" parses here, while
     * "1e3", blank text and null all return defaultValue.
     */
    public static final long objectToLong(Object value, long defaultValue) {
        if (value != null) {
            String strValue = value.toString().trim();
            try {
                return Long.parseLong(strValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Maps a panel to the Cancel button of the stop-confirmation dialog currently open for it.
     * warnUserOnStopping puts the entry and removes it when the dialog returns. The keys are weak,
     * so a panel that is no longer referenced elsewhere drops out by itself.
     */
    private static final WeakHashMap<JPanel, JButton> DISMISS_BUTTONMAP = new WeakHashMap<>();
    /**
     * Closes whatever dialog is open for the panel by clicking its recorded Cancel button, then
     * clicks alterButtton when given. Both clicks are queued on the event thread in that order, so
     * they run after the current event, and the modal call that opened the dialog can return.
     */
    public static void dismissDialog(JPanel paneFrom, JButton alterButtton) {
        if (DISMISS_BUTTONMAP.size() > 0 && DISMISS_BUTTONMAP.containsKey(paneFrom)) {
            JButton button = DISMISS_BUTTONMAP.get(paneFrom);
            if (button != null) {
                SwingUtilities.invokeLater(button::doClick);
            }
        }
        if (alterButtton != null) {
            SwingUtilities.invokeLater(alterButtton::doClick);
        }
    }
    
    /**
     * Default text used by getTimestampLabel(format, instant) when the instant is null or rounds
     * to zero seconds. WAIT_SERVER_TOOLTIP is the tooltip TimeWaiter.startWait falls back to when
     * no wait message is given.
     */
    private static final String LAST_FINISHED_TIME_NEVER = GUIResources.getText("label", "Not running - last updated: Never");
    public static final String WAIT_SERVER_TOOLTIP = GUIResources.getText("label", "Waiting for status from server...");
    /**
     * Converts seconds to a Date (times 1000 for milliseconds) and substitutes it into
     * MessageFormat placeholders. A bare {0} renders in the locale's short date and time style.
     * Null, zero or negative seconds skip formatting and return defaultStr, so 0 always yields the
     * default text.
     */
    public static String getTimestampLabel(String format, Long epochSeconds, String defaultStr) {
        String result;
        if (epochSeconds != null && epochSeconds > 0L) {
            Object date = new Date(epochSeconds * 1000);
            result = MessageFormat.format(format, date);
        } else {
            result = defaultStr;
        }
        return result;
    }
    
    
    /**
     * Both patterns parse in the JVM's default time zone, so the same text maps to different
     * Instants on hosts in different zones. With the "yy" pattern, a four-digit year such as 2019
     * is taken literally rather than as a two-digit year.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy, h:m a");
    private static SimpleDateFormat formatter24 = new SimpleDateFormat("MM/dd/yy, H:m");
    /**
     * Returns null unless the text contains a '/', a ',' and a ':'. Only the first comma gets the
     * inserted space, so "11/19/19,8:22 AM" becomes "11/19/19, 8:22 AM" before parsing. If both
     * patterns fail, the result stays null, and the combined error is printed only when both
     * exceptions carry a message.
     */
    public static Instant verifyTimeFormat(String timestr) {
        Instant inst = null;
        if (timestr != null && !timestr.isEmpty() && timestr.indexOf('/') >= 0 &&
                timestr.indexOf(',') >= 0 && timestr.indexOf(':') >= 0) {
            // the formatters expect a space after the comma
            if (!timestr.contains(", ")) {
                StringBuilder builder = new StringBuilder(timestr);
                int k = timestr.indexOf(',');
                builder = builder.insert(k+1, ' ');
                timestr = builder.toString();
            }
            // try the 12-hour form first, then the 24-hour form
            try {
                final Date date = formatter.parse(timestr);
                inst = date.toInstant();
            } catch (ParseException | IllegalArgumentException | DateTimeParseException px1) {
                // The first failure message is kept so it can be printed together with the second
                // one if the 24-hour pattern fails too.
                String errorMsg = px1.getMessage();
                try {
                    final Date date = formatter24.parse(timestr);
                    inst = date.toInstant();
                } catch (ParseException | IllegalArgumentException | DateTimeParseException px2) {
                    String error2 = px2.getMessage();
                    if (errorMsg != null && error2 != null) {
                        errorMsg += " / " + error2;
                        System.err.println("verifyTimeFormat() on '"+ timestr + "', error: " + errorMsg);
                    }
                }
            }
        }
        return inst;
    }
    
    private static void test_verifyTimeFormat() {
        verifyTimeFormat("10/12/2019,18:37");
        verifyTimeFormat("10/12/2019, 6:37");
        verifyTimeFormat("11/19/19, 8:22 PM");
        verifyTimeFormat("11/19/19,8:22 AM");
        verifyTimeFormat("11/19/19, 08:00 PM");
        verifyTimeFormat("11/19/2020, 0:0");
    }

    /**
     * Counts leading digits and reports whether it reached the end. An empty string therefore
     * gives true, and a null string throws NullPointerException on length(). Character.isDigit
     * also accepts non-ASCII Unicode digits, not just 0 to 9.
     */
    public static boolean isAllNumeric(String str) {
        int k = 0;
        while (k < str.length() && Character.isDigit(str.charAt(k))) {
            k++;
        }
        return k >= str.length();
    }
    
    /**
     * Rounds half up to whole epoch seconds. For example, 1999 ms gives (1999+500)/1000 = 2 and
     * 1499 ms gives 1. A null instant gives 0. Before the epoch, integer division truncates toward
     * zero, so -700 ms gives -200/1000 = 0.
     */
    public static long roundToSeconds(final Instant instant) {
        long epochSeconds = (instant != null)? ((instant.toEpochMilli() + 500)/1000):0;
        return epochSeconds;
    }

    /**
     * A null instant becomes 0 seconds, which the three-argument overload treats as no time, so
     * the "Not running - last updated: Never" text is returned.
     */
    public static String getTimestampLabel(String format, final Instant instant) {
        Long epochSeconds = roundToSeconds(instant);
        return getTimestampLabel(format, epochSeconds, LAST_FINISHED_TIME_NEVER);
    }
    
    /**
     * Formats with the bare {0} pattern, so the label is just the date and time. Null or zero time
     * returns defTimeStr, which DelayedTimestampGetter passes as NO_DATA_LABEL.
     */
    public static String getTimestampLabel(final Instant instant, final String defTimeStr) {
        Long epochSeconds = roundToSeconds(instant);
        return getTimestampLabel("{0}", epochSeconds, defTimeStr);
    }

    /**
     * Null, empty or "Never" (in any case) give null. Text that is not all digits is first tried
     * against the slash-and-comma patterns, and CUtils.toInstant handles whatever they reject,
     * including digit-only strings such as epoch counts, which skip verifyTimeFormat entirely.
     */
    public static final Instant toTimeInstant(final String _startTime) {
        Instant startInst = null;
        if (_startTime != null && !_startTime.isEmpty() && !_startTime.equalsIgnoreCase(NO_DATA_LABEL)) {
            if (!isAllNumeric(_startTime)) {
                startInst = verifyTimeFormat(_startTime);
            }
            if (startInst == null) {
                startInst = CUtils.toInstant(_startTime);
            }
        }
        return startInst;
    }
    
    /**
     * The same reference, including both null, counts as equal, while exactly one null counts as
     * unequal. Otherwise the values are compared after rounding to seconds: 10.400 s and 10.499 s
     * both give 10 and match, but 10.499 s and 10.500 s give 10 and 11 and do not.
     */
    public static boolean isT1EqsT2InSec(final Instant inst1, final Instant inst2) {
        if (inst1 == inst2) {
            return true;
        }
        if (inst1 != null && inst2 != null) {
            if (inst1.equals(inst2)) {
                return true;
            }
            long tm1Seconds = roundToSeconds(inst1);
            long tm2Seconds = roundToSeconds(inst2);
            return (tm1Seconds == tm2Seconds);
        } else {
            return false;
        }
    }
    
    /**
     * When both are null the result is true, and when only one is null it is false. An earlier or
     * equal inst1 passes directly. A later one still passes if both round to the same second: 11.2
     * s against 10.9 s gives 11 and 11, so true, while 11.6 s against 10.9 s gives 12 and 11, so
     * false.
     */
    public static boolean isT1EqOrBeforeT2(final Instant inst1, final Instant inst2) {
        if (inst1 != null) {
            if (inst2 == null) {
                return false;
            }
            if (inst1.equals(inst2) || inst1.isBefore(inst2)) {
                return true;
            }
            long tm1Seconds = roundToSeconds(inst1);
            long tm2Seconds = roundToSeconds(inst2);
            return (tm1Seconds <= tm2Seconds);
        } else {
            return (inst2 == null);
        }
    }

    public static void getAckOnNullScan(final Component component, final String reason) {
        String title = GUIResources.getText("errors", "Request Layer 2 Scan");
        String status = GUIResources.getText("errors", "Unable to start Layer 2 scan.");
        
        // The error dialog is parented to the window that contains the given component, so it
        // appears over that window.
        final Window parent = SwingUtilities.windowForComponent(component);
        OptionDialogFactory.showMessageDialog(parent, status, reason, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * The Cancel button goes to buttonSetter before the blocking dialog opens, so other code can
     * close the dialog by clicking it. The finally block hands null back even if the dialog call
     * throws, so no stale button is left behind. Scan Now is passed as the default button, and the
     * returned value comes straight from getOptionNow.
     */
    public static int warnUserManualScanWithSchedule(final Component c, Consumer<JButton> buttonSetter) {
        final String status = GUIResources.getText("errors", "A scheduled Layer 2 scan is pending. Starting a scan now may preempt it.");
        final String reason = GUIResources.getText("errors", "Start a scan now?");
        final String title = GUIResources.getText("errors", "Confirm Manual Layer 2 Scan");
        
        final JButton[] buttons = OptionDialogFactory.wrapJOptionStrings(
                GUIResources.getText("button", "Scan Now"),
                GUIResources.getText("button", "Cancel"));
        
        int option = -1;
        try {
            final JButton scanNow = buttons[0];
            final JButton cancel = buttons[1];
            buttonSetter.accept(cancel);
            option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(c), status, reason, title, 2, 2, buttons, scanNow, CGenericDialog.DOCUMENT_MODAL, true);
        } finally {
            buttonSetter.accept(null);
        }
        return option;
    }

    /**
     * Unlike the manual-scan warning, Cancel is the default button here. The panel's entry in
     * DISMISS_BUTTONMAP lets dismissDialog close this dialog from elsewhere while it is up. A
     * second call for the same panel replaces the earlier button, and the finally block removes
     * the entry however the dialog ends.
     */
    public static int warnUserOnStopping(final JPanel paneFrom) {
        final String status = GUIResources.getText("errors", "Layer 2 Scan in progress.");
        final String reason = GUIResources.getText("errors", "Stop the scan?");
        final String title = GUIResources.getText("errors", "Stop Layer 2 Scan");
        
        final JButton[] buttons = OptionDialogFactory.wrapJOptionStrings(
                GUIResources.getText("button", "Stop Scan"),
                GUIResources.getText("button", "Cancel"));
        
        int option;
        try {
            final JButton cancel = buttons[1];
            DISMISS_BUTTONMAP.put(paneFrom, cancel);
            option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(paneFrom), status, reason, title, 2,
                    2, buttons, cancel, CGenericDialog.DOCUMENT_MODAL, true);
        } finally {
            if (DISMISS_BUTTONMAP.containsKey(paneFrom)) {
                DISMISS_BUTTONMAP.remove(paneFrom);
            }
        }
        return option;
    }
    
    /**
     * Reads under the buffer's own monitor, so a concurrent setSharedBufText is never seen half
     * done. A null buffer counts as empty. An empty result is replaced by defStr only when defStr
     * is non-empty, so an empty buffer with "Never" gives "Never".
     */
    public static String getSharedBufText(final StringBuilder sharedBuf, final String defStr) {
        String outstr;
        if (sharedBuf != null) {
            synchronized (sharedBuf) {
                outstr = sharedBuf.toString();
            }
        } else {
            outstr = "";
        }
        if (outstr.isEmpty() && defStr != null && !defStr.isEmpty()) {
            return defStr;
        } else {
            return outstr;
        }
    }
    
    /**
     * Null or empty text empties the buffer. Text equal to the current contents leaves it
     * untouched, and anything else replaces it, all under the buffer's monitor so readers in
     * getSharedBufText see either the old or the new text. A null buffer is ignored.
     */
    public static void setSharedBufText(final StringBuilder sharedBuf, final String text) {
        if (sharedBuf != null) {
            synchronized (sharedBuf) {
                if (text != null && !text.isEmpty()) {
                    String oldText = sharedBuf.toString();
                    if (!text.equals(oldText)) {
                        sharedBuf.setLength(0);
                        sharedBuf.append(text);
                    }
                } else {
                    sharedBuf.setLength(0);
                }
            }
        }
    }

    /**
     * A null buffer gives false. Null or empty text matches only an empty buffer, and other text
     * is compared with or without case as requested.
     */
    public static boolean verifySharedBufText(final StringBuilder sharedBuf, final String text, final boolean casesensitive) {
        boolean verifiedSame = false;
        if (sharedBuf != null) {
            synchronized (sharedBuf) {
                if (text != null && !text.isEmpty()) {
                    if (casesensitive) {
                        verifiedSame = text.equals(sharedBuf.toString());
                    } else {
                        verifiedSame = text.equalsIgnoreCase(sharedBuf.toString());
                    }
                } else {
                    verifiedSame = (sharedBuf.length() == 0);
                }
            }
        }
        return verifiedSame;
    }
    
    /**
     * Contract for a panel that shows scan state. getConnectionName picks the registry record, and
     * getPanelType tells server-settings tabs from map views in the sender string and in the stop
     * checks. A false isActivelyConnected gets the panel pruned from the lists, canStopScan lets a
     * map view veto a stop started from a server tab, and getKnownStartTime lets start broadcasts
     * skip panels that already show that start.
     */
    public static interface ScanStartStopListener {
        void onScanStarted(final String sender, final Instant startTime, boolean inWaiting);
        void onScanStopped(final String sender, final Instant finishTime, boolean realDone);
        void updateLastFinishedTime(final String sender, final Instant finishTime, boolean isRunning);
        void onCanceledWaitTimer(final String sender, boolean continueScan);
        String getConnectionName();
        AbstractButton getScanButton();
        Instant getKnownStartTime();
        default String getPanelType() {
            return LAYER2_TAB_SERVER;
        }
        default boolean isActivelyConnected() {
            return true;
        }
        default boolean canStopScan() {
            return true;
        }
    }

    /**
     * Panel types that the registry compares without case. Sender strings sent to listeners take
     * the form connection name, '#', panel type, for example "srv1#L2_VIEW_MAP".
     */
    public static final String LAYER2_TAB_SERVER = "L2_TAB_SERVER";
    public static final String LAYER2_VIEW_MAP = "L2_VIEW_MAP";
    private static final String COMP_NAME_SEPARATOR = "#";
    
    /**
     * State shared by every panel of one connection. Start and stop broadcasts, finish-time
     * updates and wait timers all go through it. Most entry points reach it while holding the
     * Layer2Utils class lock, and a few of its methods also lock on the record itself.
     */
    private static class PerServerInfo {
        private final String connId;
        /**
         * Wait timers created for panels of this connection. cancelWaitTimers stops them but
         * leaves them in the list, and only resetServerInfo or removeTimer takes them out.
         */
        private final List<TimeWaiter> timerWaiters = new ArrayList<>();
        /**
         * Weak references, so a panel dropped elsewhere disappears from broadcasts. Every loop
         * walks the list backward so that removing index k does not shift entries still to be
         * visited.
         */
        private final List<Reference<ScanStartStopListener>> scanListeners = new ArrayList<>();
        private final List<Reference<ScanStartStopListener>> stopCalledRefs = new ArrayList<>();
        /**
         * A null value means no scan start is known. setLastFinishedTime clears it when a finish
         * later than the start arrives.
         */
        private Instant scanStartTime = null;
        private Instant lastFinishedTime = null;
        private boolean bStartedInWaiting = false;
        private boolean isCollecting = false;
        /**
         * The panel type of the local panel that started the scan, and empty when the scan was not
         * started here. stopperSource and inProcessOfStopping record a stop request that is still
         * in progress.
         */
        private String staterSource = "";
        private String stopperSource = "";
        private boolean inProcessOfStopping = false;
        
        PerServerInfo(final String _connId) {
            connId = _connId;
        }

        /**
         * Null clears both the start and the waiting flag. A start equal to the current one
         * changes nothing, so a repeat call with a different inWaiting keeps the earlier flag.
         * Only a new start replaces both values.
         */
        private void setScanStartTime(final Instant _startTime, boolean inWaiting) {
            if (_startTime == null) {
                scanStartTime = null;
                bStartedInWaiting = false;
            } else if (!Objects.equals(scanStartTime, _startTime)) {
                scanStartTime = _startTime;
                bStartedInWaiting = inWaiting;
            }
        }
        
        /**
         * Running waiters are cancelled before the lists are emptied, so no timer fires against a
         * cleared record. It runs when the last listener of a connection is removed.
         */
        void resetServerInfo() {
            int count = timerWaiters.size();
            for (int k = count - 1; k >= 0; k--) {
                TimeWaiter waiter = timerWaiters.get(k);
                if (waiter != null && waiter.isRunning()) {
                    waiter.cancelTimer();
                }
            }
            timerWaiters.clear();
            scanListeners.clear();
            stopCalledRefs.clear();
            scanStartTime = null;
            lastFinishedTime = null;
            bStartedInWaiting = false;
            isCollecting = false;
            staterSource = "";
            stopperSource = "";
            inProcessOfStopping = false;
        }
        
        /**
         * While a stop is in progress, a report of true is ignored, so a late "collecting" report
         * cannot revive the scan. A report of false is always applied.
         */
        void setIsSollecting(boolean collecting) {
            if (!inProcessOfStopping || !collecting) {
                isCollecting = collecting;
            }
        }
        
        /**
         * Does nothing while stopping. Otherwise it parses the timestamp (a null or unparsable one
         * clears the start) and queues onScanStarted to each live, connected listener except the
         * source when excludeSelf is set. Listeners whose known start already equals the new start
         * are skipped.
         */
        void syncStartListeners(final ScanStartStopListener source, final String timestamp, final boolean inWaiting, final boolean excludeSelf) {
            if (!isInStopping()) {
                stopCalledRefs.clear();
                Instant _startTime = toTimeInstant(timestamp);
                setScanStartTime(_startTime, inWaiting);
                int count = scanListeners.size();
                final String sender = connId + COMP_NAME_SEPARATOR + source.getPanelType();
                for (int k = count - 1; k >= 0; k--) {
                    Reference<ScanStartStopListener> ref = scanListeners.get(k);
                    ScanStartStopListener listener = ref.get();
                    if (listener != null && listener.isActivelyConnected()) {
                        if (!excludeSelf || (listener != source)) {
                            Instant knownStart = listener.getKnownStartTime();
                            if (knownStart == null || !Objects.equals(scanStartTime, knownStart)) {
                                // The lambda reads the scanStartTime field when it runs on the
                                // event thread, so a listener receives the value current at that
                                // moment rather than at queue time.
                                SwingUtilities.invokeLater(()-> {
                                    listener.onScanStarted(sender, scanStartTime, inWaiting);
                                });
                            }
                        }
                    } else {
                        scanListeners.remove(k);
                    }
                }
            }
        }
        
        private synchronized boolean isStillCollecting() {
            return isCollecting;
        }
        
        /**
         * A non-empty starter also clears any stop in progress and marks the record as collecting.
         * An empty or null starter only forgets the starter and leaves both flags as they are.
         */
        private synchronized void setStartedBy(final String starter) {
            if (starter != null && !starter.isEmpty()) {
                staterSource = starter;
                inProcessOfStopping = false;
                isCollecting = true;
            } else {
                staterSource = "";
            }
        }
        
        private boolean isStartedLocal() {
            return !staterSource.isEmpty();
        }
        
        /**
         * A non-empty stopper marks the stop as in progress and not collecting. Null or empty
         * clears the in-progress flag but leaves isCollecting unchanged.
         */
        private synchronized void setStoppingBy(final String stopper) {
            if (stopper != null && !stopper.isEmpty()) {
                stopperSource = stopper;
                inProcessOfStopping = true;
                isCollecting = false;
            } else {
                stopperSource = "";
                inProcessOfStopping = false;
            }
        }
        
        private synchronized boolean isInStopping() {
            return inProcessOfStopping;
        }
        
        /**
         * Returns as soon as a map-view panel is found, so disconnected entries at lower indices
         * are pruned only on a later full pass.
         */
        private boolean hasDeviceListView() {
            boolean hasDeviceListView = false;
            int count = scanListeners.size();
            for (int k = count - 1; k >= 0; k--) {
                Reference<ScanStartStopListener> ref = scanListeners.get(k);
                ScanStartStopListener listener = ref.get();
                if (listener != null && listener.isActivelyConnected()) {
                    if (listener.getPanelType().equalsIgnoreCase(LAYER2_VIEW_MAP)) {
                        return true;
                    }
                } else {
                    scanListeners.remove(k);
                }
            }
            return false;
        }

        private boolean hasServerSettingPane() {
            int count = scanListeners.size();
            for (int k = count - 1; k >= 0; k--) {
                Reference<ScanStartStopListener> ref = scanListeners.get(k);
                ScanStartStopListener listener = ref.get();
                if (listener != null && listener.isActivelyConnected()) {
                    if (listener.getPanelType().equalsIgnoreCase(LAYER2_TAB_SERVER)) {
                        return true;
                    }
                } else {
                    scanListeners.remove(k);
                }
            }
            return false;
        }

        /**
         * Only a server-tab source can be held back. Walking the panels backward, each live map
         * view's canStopScan is asked, and the loop ends on the first false. So the result is
         * false when any connected map view refuses, and true for any other source type.
         */
        private boolean canStopCan(final ScanStartStopListener source) {
            boolean canStopScan = true;
            if (source.getPanelType().equalsIgnoreCase(LAYER2_TAB_SERVER)) {
                int count = scanListeners.size();
                for (int k = count - 1; k >= 0 && canStopScan; k--) {
                    Reference<ScanStartStopListener> ref = scanListeners.get(k);
                    ScanStartStopListener listener = ref.get();
                    if (listener != null && listener.isActivelyConnected()) {
                        if (listener.getPanelType().equalsIgnoreCase(LAYER2_VIEW_MAP)) {
                            canStopScan = listener.canStopScan();
                        }
                    } else {
                        scanListeners.remove(k);
                    }
                }
            }
            return canStopScan;
        }
        
        boolean isStopCalled(final ScanStartStopListener listener) {
            if (listener != null && stopCalledRefs.size() > 0) {
                int count = stopCalledRefs.size();
                for (int k = count - 1; k >= 0; k--) {
                    Reference<ScanStartStopListener> ref = stopCalledRefs.get(k);
                    ScanStartStopListener lr = ref.get();
                    if (lr != null && lr == listener) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        /**
         * Does nothing when canStopCan refuses. It then decides whether this report is a real
         * finish from the server, updates the last finish time, forgets the local starter and
         * queues onScanStopped to the listeners. The in-progress stop flag is left as it is.
         */
        private synchronized void syncStopListeners(final ScanStartStopListener source, final String timestamp,
                final boolean gotTimeFrmServer, final boolean excludeSelf) {
            boolean canStopScan = canStopCan(source);
            if (canStopScan) {
                final boolean realDoneFalg;
                // The report counts as a real finish only when gotTimeFrmServer is true, no stop
                // is in progress and a timestamp was given. An empty string still counts, even
                // though it parses to no time.
                if (!inProcessOfStopping && (timestamp != null)) {
                    realDoneFalg = gotTimeFrmServer;
                } else {
                    realDoneFalg = false;
                }
                final String sender = connId + COMP_NAME_SEPARATOR + source.getPanelType();
                final Instant formattedTime = (timestamp != null && !timestamp.isEmpty())? toTimeInstant(timestamp):null;
                final Instant curStart = getStartTime();
                // The stop is ignored only when it is a real server finish that lands before the
                // known start by more than the one-second slack, which marks it as a finish from
                // an earlier run. For example, with a start at 10:00:05, a finish at 10:00:01 is
                // dropped, and one at 10:02:00 proceeds.
                if (curStart == null || formattedTime == null || !realDoneFalg ||
                        (realDoneFalg && isT1EqOrBeforeT2(curStart, formattedTime))) {
                    final Instant curfinish = getLastFinishedTime();
                    // A finish later than or equal to the current one is applied. An earlier one
                    // is applied only when it is not a real server finish, so a local stop time
                    // can move the finish back. setLastFinishedTime may still refuse it or clear
                    // the start.
                    if (formattedTime != null && (curfinish == null || isT1EqOrBeforeT2(curfinish, formattedTime))) {
                        setLastFinishedTime(formattedTime);
                    } else {
                        if (formattedTime != null && !realDoneFalg && (curfinish == null || isT1EqOrBeforeT2(formattedTime, curfinish))) {
                            setLastFinishedTime(formattedTime);
                        }
                    }
                    staterSource = "";
                    int count = scanListeners.size();
                    for (int k = count - 1; k >= 0; k--) {
                        Reference<ScanStartStopListener> ref = scanListeners.get(k);
                        ScanStartStopListener listener = ref.get();
                        if (listener != null && listener.isActivelyConnected()) {
                            if (!excludeSelf || (excludeSelf && listener != source)) {
                                SwingUtilities.invokeLater(() -> {
                                    // As in the start broadcast, the lambda reads the
                                    // lastFinishedTime field when it runs, not when it is queued.
                                    listener.onScanStopped(sender, lastFinishedTime, realDoneFalg);
                                });
                            }
                        } else {
                            scanListeners.remove(k);
                        }
                    }
                }
            }
        }
        
        /**
         * Applies only when no start is known, the finish is null, or the finish is strictly after
         * the start. It then updates the finish and cancels the running wait timers without
         * continuing the scan. If any timer was running, that also broadcasts onCanceledWaitTimer.
         * Finally it queues updateLastFinishedTime to every live panel, the source included.
         */
        void syncLastFinishedTime(final ScanStartStopListener source, final Instant finishedTime, final boolean isRunning) {
            if (scanStartTime == null || finishedTime == null || finishedTime.isAfter(scanStartTime)) {
                setLastFinishedTime(finishedTime);
                cancelWaitTimers(source, false);
                if (source != null && scanListeners != null && scanListeners.size() > 0) {
                    final String sender = connId + COMP_NAME_SEPARATOR + source.getPanelType();
                    int count = scanListeners.size();
                    for (int k = count - 1; k >= 0; k--) {
                        Reference<ScanStartStopListener> ref = scanListeners.get(k);
                        ScanStartStopListener listener = ref.get();
                        if (listener != null && listener.isActivelyConnected()) {
                            SwingUtilities.invokeLater(() -> {
                                listener.updateLastFinishedTime(sender, lastFinishedTime, isRunning);
                            });
                        } else {
                            scanListeners.remove(k);
                        }
                    }
                }
            }
        }
        
        /**
         * Returns the existing reference when the source is already registered, and otherwise
         * appends a new weak reference, so repeat registration creates no duplicates. A source
         * that reports itself disconnected is pruned during the scan and then added again as a new
         * entry.
         */
        Reference<ScanStartStopListener> getScanListener(final ScanStartStopListener source) {
            if (source != null) {
                int count = scanListeners.size();
                for (int k = count - 1; k >= 0; k--) {
                    Reference<ScanStartStopListener> ref = scanListeners.get(k);
                    ScanStartStopListener listener = ref.get();
                    if (listener != null && listener.isActivelyConnected()) {
                        if (listener == source) {
                            return ref;
                        }
                    } else {
                        scanListeners.remove(k);
                    }
                }
                final Reference<ScanStartStopListener> r = new WeakReference<>(source);
                scanListeners.add(r);
                return r;
            }
            return null;
        }
        
        /**
         * Removes the source and any references already cleared. Disconnected but still reachable
         * panels stay. The remaining count tells the caller when the record can be reset.
         */
        int removeScanStopListener(final ScanStartStopListener source) {
            if (source != null) {
                int count = scanListeners.size();
                for (int k = count - 1; k >= 0; k--) {
                    Reference<ScanStartStopListener> ref = scanListeners.get(k);
                    ScanStartStopListener listener = ref.get();
                    if (listener == null || (listener == source)) {
                        scanListeners.remove(k);
                    }
                }
            }
            return scanListeners.size();
        }
        
        boolean isInWaiting() {
            return bStartedInWaiting;
        }
        
        /**
         * Null clears an existing finish. A finish after the start, or one with no start known,
         * replaces a different current value and clears the start. For example, a start at 10:00
         * and a finish at 10:05 set the finish and drop the start. A finish at or before the start
         * fills in only a missing value. The result is true only if something changed.
         */
        boolean setLastFinishedTime(final Instant _finishTime) {
            boolean changed = false;
            if (_finishTime != null) {
                if (scanStartTime == null || scanStartTime.isBefore(_finishTime)) {
                    if (lastFinishedTime == null || !lastFinishedTime.equals(_finishTime)) {
                        lastFinishedTime = _finishTime;
                        if (scanStartTime != null && scanStartTime.isBefore(_finishTime)) {
                            scanStartTime = null;
                        }
                        changed = true;
                    }
                } else if (lastFinishedTime == null) {
                    lastFinishedTime = _finishTime;
                    changed = true;
                }
            } else if (lastFinishedTime != null) {
                lastFinishedTime = null;
                changed = true;
            }
            return changed;
        }
        
        Instant getStartTime() {
            return scanStartTime;
        }
        
        Instant getLastFinishedTime() {
            return lastFinishedTime;
        }
        
        /**
         * Matches by identity with the waiter's listener and returns the first one found, so each
         * panel is expected to have at most one waiter.
         */
        TimeWaiter getSameSideWaiter(final ScanStartStopListener listener) {
            if (listener != null) {
                if (timerWaiters.size() > 0) {
                    for (TimeWaiter waiter : timerWaiters) {
                        if (waiter.matchedListener(listener)) {
                            return waiter;
                        }
                    }
                }
            }
            return null;
        }
        
        void removeTimer(final TimeWaiter timer) {
            if (timer != null && timerWaiters.size() > 0) {
                if (timerWaiters.indexOf(timer) >= 0) {
                    timerWaiters.remove(timer);
                }
            }
        }
        
        void addTimeWaiter(final TimeWaiter waiter) {
            if (waiter != null) {
                timerWaiters.add(waiter);
            }
        }
        
        /**
         * Stops every running waiter under the list's monitor. Stopped waiters stay in the list
         * for reuse by createTimeWaiter. Only when something was stopped and the scan is not
         * continuing are the listeners told, and that path calls getPanelType on source, so source
         * must be non-null there.
         */
        boolean cancelWaitTimers(final ScanStartStopListener source, final boolean continueScan) {
            boolean cancelled = false;
            synchronized (timerWaiters) {
                int count = timerWaiters.size();
                for (int k = count - 1; k >= 0; k--) {
                    TimeWaiter waiter = timerWaiters.get(k);
                    if (waiter != null && waiter.isRunning()) {
                        waiter.cancelTimer();
                        cancelled = true;
                    }
                }
            }
            if (cancelled && !continueScan) {
                final String panelType = source.getPanelType();
                final String sender = connId + COMP_NAME_SEPARATOR + panelType;
                synchronized (scanListeners) {
                    int count = scanListeners.size();
                    for (int k = count - 1; k >= 0; k--) {
                        Reference<ScanStartStopListener> ref = scanListeners.get(k);
                        ScanStartStopListener listener = ref.get();
                        if (listener != null && listener.isActivelyConnected()) {
                            SwingUtilities.invokeLater(() -> {
                                listener.onCanceledWaitTimer(sender, continueScan);
                            });
                        } else {
                            scanListeners.remove(k);
                        }
                    }
                }
            }
            return cancelled;
        }
    }
    
    /**
     * Upper-case keys make "Srv" and "SRV" share one record, while the record keeps the name as
     * given for sender strings. Entries are never removed in this code: resetServerInfo empties a
     * record but leaves it in the map.
     */
    private static Map<String, PerServerInfo> perServerInfoMap = new HashMap<>();
    public static final String SCHEDULE_PREF = "pref.layer2.schedule";
    public static final String DATABASE_TIMESTAMP_PREF = "pref.layer2.timestamp";
    
    /**
     * Looks up without creating. Null or empty names give null.
     */
    private static PerServerInfo findPerServerInfo(final String connId) {
        if (connId != null && !connId.isEmpty()) {
            final String upperId = connId.toUpperCase();
            if (perServerInfoMap.size() > 0 && perServerInfoMap.containsKey(upperId)) {
                return perServerInfoMap.get(upperId);
            }
        }
        return null;
    }

    /**
     * Creates the record on first use. A null name throws on toUpperCase. An empty name is never
     * found by the lookup, so each call with it stores and returns a fresh record under the empty
     * key.
     */
    private static PerServerInfo getPerServerInfo(final String connId) {
        PerServerInfo svrInfo = findPerServerInfo(connId);
        if (svrInfo == null) {
            String upperId = connId.toUpperCase();
            svrInfo = new PerServerInfo(connId);
            perServerInfoMap.put(upperId, svrInfo);
        }
        return svrInfo;
    }

    /**
     * Creates the record if needed. A connection with no recorded local starter reports false.
     */
    public static synchronized boolean isStartedLocal(final ScanStartStopListener source) {
        if (source != null) {
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            return svrInfo.isStartedLocal();
        } else {
            return false;
        }
    }
    
    public static synchronized boolean hasDeviceListView(final ScanStartStopListener source) {
        if (source != null) {
            final PerServerInfo svrInfo = findPerServerInfo(source.getConnectionName());
            if (svrInfo != null) {
                return svrInfo.hasDeviceListView();
            }
        }
        return false;
    }
    
    /**
     * Clears any pending stop first, because syncStartListeners does nothing while a stop is in
     * progress. It then records the source's panel type as starter, which also marks the record as
     * collecting, and broadcasts a non-waiting start to the other panels.
     */
    public static synchronized void syncScanStart(final ScanStartStopListener source, final String timestamp) {
        boolean inWaiting = false;
        boolean excludeSelf = true;
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        svrInfo.setStoppingBy(null);
        svrInfo.setStartedBy(source.getPanelType());
        svrInfo.syncStartListeners(source, timestamp, false, true);
    }
    
    /**
     * Drops the known start and waiting flag without telling any listener.
     */
    public static synchronized void clearLastScanStart(final ScanStartStopListener source) {
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        svrInfo.setScanStartTime(null, false);
    }
    
    /**
     * Only a weak reference is kept, so the caller must hold the panel strongly for it to keep
     * receiving broadcasts.
     */
    public static void registerScanStopListener(final ScanStartStopListener source) {
        getScanStopListenerRef(source);
    }
    
    /**
     * TimeWaiter and DelayedTimestampGetter obtain their listener reference here, so building
     * either of them registers the panel as a side effect.
     */
    private static synchronized Reference<ScanStartStopListener> getScanStopListenerRef(final ScanStartStopListener source) {
        if (source != null) {
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            return svrInfo.getScanListener(source);
        }
        return null;
    }
    
    /**
     * Marks the record as collecting (ignored while stopping) and cancels wait timers quietly. It
     * then reuses the known start or takes the current time. The Instant.toString form, such as
     * 2019-10-12T18:37:00Z, has no '/', so toTimeInstant skips the slash patterns and hands it to
     * CUtils.toInstant. The time is returned even when a stop in progress suppresses the
     * broadcast.
     */
    public static synchronized Instant checkScanStart(final ScanStartStopListener source, boolean excludeSelf, boolean resetStopping) {
        Instant startTime = null;
        if (source != null) {
            boolean continueScan = true;
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            svrInfo.setIsSollecting(true);
            svrInfo.cancelWaitTimers(source, true);
            startTime = svrInfo.getStartTime();
            if (startTime == null) {
                startTime = Instant.now();
            }
            boolean inWaiting = false;
            final String timestamp = startTime.toString();
            svrInfo.syncStartListeners(source, timestamp, false, excludeSelf);
        }
        return startTime;
    }
    
    public static synchronized Instant getScanStartTime(final ScanStartStopListener source) {
        Instant startTime = null;
        if (source != null) {
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            startTime = svrInfo.getStartTime();
        }
        return startTime;
    }

    /**
     * Any call also stops the running wait timers without the onCanceledWaitTimer broadcast,
     * because the scan is treated as continuing.
     */
    public static synchronized void setIsCollecting(final ScanStartStopListener source, final boolean isCollecting) {
        if (source != null) {
            boolean continueScan = true;
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            svrInfo.setIsSollecting(isCollecting);
            svrInfo.cancelWaitTimers(source, true);
        }
    }
    
    public static synchronized boolean hasServerSettingsPane(final ScanStartStopListener source) {
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        return svrInfo != null? svrInfo.hasServerSettingPane() : false;
    }
    
    /**
     * While this mark is set, start broadcasts are suppressed, reports of collecting are ignored
     * and stop reports never count as a real finish. The sync methods for the last finish time
     * with mightbeCanceling, clearStoppingScanBy and syncScanStart clear it.
     */
    public static synchronized void setStoppingScanBy(final ScanStartStopListener source) {
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        if (svrInfo != null) {
            svrInfo.setStoppingBy(source.getPanelType());
        }
    }
    
    public static synchronized void clearStoppingScanBy(final ScanStartStopListener source) {
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        if (svrInfo != null) {
            svrInfo.setStoppingBy(null);
        }
    }
    
    /**
     * True while a stop is in progress. It is also true when the scan was not started here and the
     * new finish is not after the known start, or no start is known. For example, with a start at
     * 10:00:00, a finish at 09:59 gives true and one at 10:01 gives false. A null finish with no
     * stop in progress gives false.
     */
    public static synchronized boolean scanMaybeStopping(final ScanStartStopListener source, final Instant newFinishTime) {
        if (source != null) {
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            if (svrInfo.isInStopping()) {
                return true;
            }
            if (!svrInfo.isStartedLocal() && newFinishTime != null) {
                Instant startTime = svrInfo.getStartTime();
                if (startTime == null || isT1EqOrBeforeT2(newFinishTime, startTime)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Broadcasts to every panel including the source. The sibling below skips the source and
     * passes its flag through as gotTimeFrmServer.
     */
    public static synchronized void syncScanStop(final ScanStartStopListener source, final String stopTimeStamp, final boolean gotTimeFrmServer) {
        boolean excludeSelf = false;
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        svrInfo.syncStopListeners(source, stopTimeStamp, gotTimeFrmServer, false);
    }
    
    public static synchronized void syncScanStopExcludeSelf(final ScanStartStopListener source, final String stopTimeStamp, final boolean successfulDone) {
        boolean excludeSelf = true;
        final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
        svrInfo.syncStopListeners(source, stopTimeStamp, successfulDone, true);
    }
    
    /**
     * Only existing records are updated. With mightbeCanceling, the start is cleared first so that
     * the inner check accepts any finish, and the stop in progress is cleared afterward. A finish
     * earlier than the current one by more than the rounding slack is ignored.
     */
    public static synchronized void syncLastFinishedTime(final ScanStartStopListener source, final Instant lastFinishedTime,
            boolean isRunning, boolean mightbeCanceling) {
        if (source != null && lastFinishedTime != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = findPerServerInfo(connId);
            if (svrInfo != null) {
                if (mightbeCanceling) {
                    svrInfo.setScanStartTime(null, false);
                }
                Instant curFinish = svrInfo.getLastFinishedTime();
                if (curFinish == null || isT1EqOrBeforeT2(curFinish, lastFinishedTime)) {
                    svrInfo.syncLastFinishedTime(source, lastFinishedTime, isRunning);
                }
                if (mightbeCanceling) {
                    svrInfo.setStoppingBy(null);
                }
            }
        } else if (source != null && lastFinishedTime == null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = findPerServerInfo(connId);
            if (svrInfo != null) {
                Instant curFinish = svrInfo.getLastFinishedTime();
                if (curFinish == null || isT1EqOrBeforeT2(curFinish, lastFinishedTime)) {
                    svrInfo.syncLastFinishedTime(source, lastFinishedTime, isRunning);
                }
            }
        }
    }

    /**
     * Reports whether a stop may proceed, using the same map-view check as syncStopListeners. A
     * null source gives true.
     */
    public static synchronized boolean listViewFinishedScan(final ScanStartStopListener source) {
        if (source != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = getPerServerInfo(connId);
            return svrInfo.canStopCan(source);
        }
        return true;
    }

    /**
     * Once the last panel of a connection is gone, the whole record is reset, and its running wait
     * timers are cancelled.
     */
    public static synchronized void removeScanStopListener(final ScanStartStopListener source) {
        if (source != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = findPerServerInfo(connId);
            if (svrInfo != null) {
                int remain = svrInfo.removeScanStopListener(source);
                if (remain == 0) {
                    svrInfo.resetServerInfo();
                }
            }
        }
    }
    
    /**
     * Returns true when the record is in a waiting start or has a known start. In the waiting case
     * the buffer holds "waiting". A running start appends "running" to whatever the buffer already
     * holds, and no known start empties the buffer.
     */
    public static synchronized boolean isStillRunning(final ScanStartStopListener source, final StringBuilder buffOut) {
        boolean isRunning = false;
        if (source != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = getPerServerInfo(connId);
            boolean bIsWaiting = false;
            if (svrInfo.isInWaiting()) {
                if (buffOut != null) {
                    buffOut.setLength(0);
                    buffOut.append(IS_WAITING_FLAG);
                }
                bIsWaiting = true;
                isRunning = true;
            }
            Instant startTm = svrInfo.getStartTime();
            if (startTm != null && !isRunning) {
                isRunning = true;
            }
            if (startTm != null && !bIsWaiting && buffOut != null) {
                buffOut.append(IS_RUNNING_FLAG);
            } else if (startTm == null && buffOut != null) {
                buffOut.setLength(0);
            }
        }
        return isRunning;
    }

    /**
     * Unlike isStillRunning, it creates no record and clears the buffer before writing "running".
     * It returns the known start, or null when there is none.
     */
    public static synchronized Instant getLastScanStartedTime(final ScanStartStopListener source, final StringBuilder buffOut) {
        if (source != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = findPerServerInfo(connId);
            if (svrInfo != null) {
                boolean bIsWaiting = false;
                if (svrInfo.isInWaiting()) {
                    if (buffOut != null) {
                        buffOut.setLength(0);
                        buffOut.append(IS_WAITING_FLAG);
                    }
                    bIsWaiting = true;
                }
                Instant startTm = svrInfo.getStartTime();
                if (startTm != null && !bIsWaiting && buffOut != null) {
                    buffOut.setLength(0);
                    buffOut.append(IS_RUNNING_FLAG);
                } else if (startTm == null && buffOut != null) {
                    buffOut.setLength(0);
                }
                return startTm;
            }
        }
        return null;
    }

    public static synchronized Instant getLastFinishedTime(final ScanStartStopListener source) {
        if (source != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = getPerServerInfo(connId);
            return svrInfo.getLastFinishedTime();
        }
        return null;
    }

    public static synchronized void cancelTimeWaiter(final ScanStartStopListener source, final boolean continueScan) {
        if (source != null) {
            String connId = source.getConnectionName();
            PerServerInfo svrInfo = findPerServerInfo(connId);
            if (svrInfo != null) {
                svrInfo.cancelWaitTimers(source, continueScan);
            }
        }
    }

    /**
     * Reuses the panel's existing waiter after stopping it. A reused waiter keeps the wait time,
     * label and buffer it was built with, so the arguments here only take effect when a new waiter
     * is made and added to the record.
     */
    private static synchronized TimeWaiter createTimeWaiter(final ScanStartStopListener source, int _waitingMils,
            final JComponent _statLabel, final StringBuilder _stopText) {
        if (source != null) {
            final PerServerInfo svrInfo = getPerServerInfo(source.getConnectionName());
            TimeWaiter timeWaiter = svrInfo.getSameSideWaiter(source);
            if (timeWaiter != null) {
                if (timeWaiter.isRunning()) {
                    timeWaiter.cancelTimer();
                }
                if (!timeWaiter.matchedListener(source)) {
                    svrInfo.removeTimer(timeWaiter);
                    timeWaiter = null;
                }
            }
            if (timeWaiter == null) {
                timeWaiter = new TimeWaiter(source, _waitingMils, _statLabel, _stopText);
                svrInfo.addTimeWaiter(timeWaiter);
            }
            return timeWaiter;
        }
        return null;
    }
    
    /**
     * A one-shot wait for server status after a scan request. startWait disables and selects the
     * scan button, and the timer's expiry restores it and, unless the scan is collecting,
     * broadcasts a stop. cancelTimer, usually called through cancelWaitTimers when status arrives,
     * ends the wait without touching the button or broadcasting.
     */
    public static class TimeWaiter implements ActionListener {
        private static final int LOCAL_TIMEOUT_61 = 61000;
        private final Reference<ScanStartStopListener> listenerRef;
        private final Reference<JComponent> labelCompRef;
        private final StringBuilder stateTextBuf;
        private final int waitMils;
        private Timer localTimer = null;
        /**
         * The tooltip saved by startWait. It is restored on timeout only when the button was found
         * unselected.
         */
        private String tooltipBefore = "";
        /**
         * Set by cancelTimer and stopWait. A timer event that arrives after it is set only
         * discards the timer.
         */
        private Boolean forcedStopWait = false;
        
        private TimeWaiter(final ScanStartStopListener _startstopListener, int _waitingMils, final JComponent _statLabel,
                final StringBuilder _stopText)
        {
            // Kept weakly so the waiter does not keep a closed panel's label alive. The buffer is
            // held as the same shared object, not a copy.
            if (_statLabel != null) {
                labelCompRef = new WeakReference<>(_statLabel);
            } else {
                labelCompRef = null;
            }
            stateTextBuf = _stopText != null? _stopText : null;
            // non-positive means default timeout; otherwise at least one second
            if (_waitingMils <= 0) {
                waitMils = LOCAL_TIMEOUT_61;
            } else if (_waitingMils < 1000) {
                waitMils = 1000;
            } else {
                waitMils = _waitingMils;
            }
            listenerRef = getScanStopListenerRef(_startstopListener);
        }
        
        private TimeWaiter(final ScanStartStopListener _startstopListener) {
            this(_startstopListener, 0, null, null);
        }

        /**
         * Compares by identity. After the listener has been collected, only a null argument
         * matches.
         */
        private boolean matchedListener(final ScanStartStopListener _startstopListener) {
            return getListener() == _startstopListener;
        }
        
        private ScanStartStopListener getListener() {
            return listenerRef != null? listenerRef.get():null;
        }
        
        private AbstractButton getScanButton() {
            ScanStartStopListener listener = getListener();
            if (listener != null) {
                return listener.getScanButton();
            }
            return null;
        }
        
        /**
         * Null text leaves the component unchanged. Only text components and labels are updated;
         * other component types and a collected label are ignored.
         */
        private void setLabelCompText(final String text) {
            if (text != null) {
                JComponent labelComp = labelCompRef != null? labelCompRef.get():null;
                if (labelComp != null) {
                    if (labelComp instanceof JTextComponent) {
                        JTextComponent txtComp = (JTextComponent)labelComp;
                        txtComp.setText(text);
                    } else if (labelComp instanceof JLabel) {
                        JLabel label = (JLabel)labelComp;
                        label.setText(text);
                    }
                }
            }
        }
        
        /**
         * False once the listener is collected, the timer is dropped, or a stop was forced.
         */
        public synchronized boolean isRunning() {
            return getListener() != null && localTimer != null && !forcedStopWait;
        }
        
        /**
         * Runs on the event thread when the Swing Timer fires. stopWait(true) is called first so
         * the stop broadcast is queued before the button and label are restored. The label then
         * shows the buffer text, or "Never" when the buffer is empty.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            synchronized (this) {
                if (localTimer != null) {
                    boolean alreadyStopped = forcedStopWait != null && forcedStopWait.booleanValue();
                    if (!alreadyStopped) {
                        stopWait(true);
                        final AbstractButton scanbutton = getScanButton();
                        if (scanbutton != null) {
                            scanbutton.setEnabled(true);
                            if (scanbutton.isSelected()) {
                                scanbutton.setSelected(false);
                            } else {
                                scanbutton.setToolTipText(tooltipBefore);
                            }
                        }
                        if (stateTextBuf != null) {
                            String text = Layer2Utils.getSharedBufText(stateTextBuf, NO_DATA_LABEL);
                            setLabelCompText(text);
                        }
                    } else {
                        localTimer.stop();
                        localTimer = null;
                    }
                }
            }
        }
        
        /**
         * Any earlier timer is replaced. A null wait message leaves the label unchanged. The
         * forced flag is cleared before the timer starts so isRunning reports true at once. The
         * start broadcast, marked as waiting and excluding this panel, is queued for later and
         * does nothing if a stop is in progress by then.
         */
        public void startWait(final String waitMsg, final String startTimestamp) {
            if (localTimer != null) {
                localTimer.stop();
                localTimer = null;
            }
            final String toolTipText = (waitMsg != null && !waitMsg.isEmpty())? waitMsg:WAIT_SERVER_TOOLTIP;
            final AbstractButton scanbutton = getScanButton();
            if (scanbutton != null) {
                scanbutton.setSelected(true);
                scanbutton.setEnabled(false);
                tooltipBefore = scanbutton.getToolTipText();
                scanbutton.setToolTipText(toolTipText);
            }
            setLabelCompText(waitMsg);
            localTimer = new Timer(waitMils, this);
            localTimer.setRepeats(false);
            forcedStopWait = false;
            localTimer.start();
            final ScanStartStopListener listener = getListener();
            if (listener != null) {
                SwingUtilities.invokeLater(() -> {
                    boolean inWaiting = true;
                    boolean excludeSelf = true;
                    final PerServerInfo svrInfo = getPerServerInfo(listener.getConnectionName());
                    svrInfo.syncStartListeners(listener, startTimestamp, true, true);
                });
            }
        }
        
        /**
         * Only the timer is stopped. The button stays disabled and selected as startWait left it,
         * and no listener is told.
         */
        public synchronized void cancelTimer() {
            forcedStopWait = true;
            if (localTimer != null) {
                localTimer.stop();
                localTimer = null;
            }
        }
        
        /**
         * An earlier forced stop only discards the timer. Otherwise, when the record is not
         * collecting, the buffer text is queued as the stop time, with no server time and no panel
         * excluded. An empty buffer gives "Never", which parses to no time, so listeners receive
         * the existing last finish time and a false finish flag.
         */
        private synchronized void stopWait(boolean updateListeners) {
            boolean alreadyStopped = forcedStopWait != null && forcedStopWait.booleanValue();
            if (alreadyStopped) {
                if (localTimer != null) {
                    localTimer.stop();
                    localTimer = null;
                }
                return;
            }
            forcedStopWait = true;
            if (localTimer != null) {
                localTimer.stop();
                if (updateListeners) {
                    ScanStartStopListener listener = getListener();
                    if (listener != null) {
                        final PerServerInfo svrInfo = getPerServerInfo(listener.getConnectionName());
                        if (!svrInfo.isStillCollecting()) {
                            SwingUtilities.invokeLater(() -> {
                                String stopTimeStamp = Layer2Utils.getSharedBufText(stateTextBuf, NO_DATA_LABEL);
                                boolean successfulDone = false;
                                boolean excludeSelf = false;
                                svrInfo.syncStopListeners(listener, stopTimeStamp, false, excludeSelf);
                            });
                        }
                    }
                }
            }
            localTimer = null;
        }
    }
    
    /**
     * Uses the 61-second default wait, with no label or buffer.
     */
    public static TimeWaiter createTimeWaiter(final ScanStartStopListener source) {
        return createTimeWaiter(source, 0, null, null);
    }
    
    public static TimeWaiter createTimeWaiter(final ScanStartStopListener source, final JComponent _statLabel,
            final StringBuilder _stopText)
    {
        return createTimeWaiter(source, 0, _statLabel, _stopText);
    }
    
    /**
     * Waits 127 seconds, then asks the connection for DATABASE_TIMESTAMP_PREF, passing itself as
     * the responder. A non-empty map reply is formatted, stored in the shared buffer, shown on the
     * label and broadcast through syncScanStop as a time from the server.
     */
    public static class DelayedTimestampGetter implements ActionListener, KaliEventResponder {
        private static final int LOCAL_TIMEOUT_127 = 127000;
        private final Reference<ScanStartStopListener> listenerRef;
        private final Reference<JComponent> labelCompRef;
        private final IMConnection kaliConnection;
        private final StringBuilder finishedTimeBuf;
        private final int waitMils;
        private Timer localTimer = null;
        private Boolean forcedStopWait = false;
        private boolean ranToFullTimeEnd = false;
        /**
         * Set by startTimer. It is used only to log the elapsed time when the timer is cancelled.
         */
        private long startTimeMils = 0;
        
        public DelayedTimestampGetter(final ScanStartStopListener _startstopListener, final IMConnection _kaliConn,
                final StringBuilder _finishedTime, final JLabel _tmStampLabel)
        {
            kaliConnection = _kaliConn;
            if (_tmStampLabel != null) {
                labelCompRef = new WeakReference<>(_tmStampLabel);
            } else {
                labelCompRef = null;
            }
            finishedTimeBuf = _finishedTime != null? _finishedTime : null;
            waitMils = LOCAL_TIMEOUT_127;
            listenerRef = getScanStopListenerRef(_startstopListener);
        }
        
        private ScanStartStopListener getListener() {
            return listenerRef != null? listenerRef.get():null;
        }
        
        /**
         * Set true once a non-empty map reply arrives, whatever its value, and reset by
         * startTimer.
         */
        public boolean ranToFullTimeEnd() {
            return ranToFullTimeEnd;
        }
        
        @Override
        public void handleKaliResponse(KaliResponse response) {
            // The reply value is assumed to be a map keyed by preference name. A map with no
            // entries is ignored.
            if (response.isOk()) {
                Object result = response.getValue();
                if (result instanceof Map) {
                    Map<String,Object> map = (Map<String,Object>)result;
                    if (!map.isEmpty()) {
                        Object value = map.get(DATABASE_TIMESTAMP_PREF);
                        String timeStr = "";
                        ranToFullTimeEnd = true;
                        // A zero or missing time leaves timeStr empty. That clears the buffer and
                        // label, and syncScanStop then receives "", which parses to no time yet
                        // still counts as a server finish when no stop is in progress.
                        if (CUtils.isNonZeroTime(value)) {
                            final Instant newTimestamp = CUtils.toInstant(value);
                            timeStr = Layer2Utils.getTimestampLabel(newTimestamp, Layer2Utils.NO_DATA_LABEL);
                        }
                        if (finishedTimeBuf != null) {
                            Layer2Utils.setSharedBufText(finishedTimeBuf, timeStr);
                        }
                        System.err.println("Calling syncScanStop() in DelayedTimestampGetter");
                        setLabelCompText(timeStr);
                        final ScanStartStopListener source = getListener();
                        if (source != null) {
                            Layer2Utils.syncScanStop(source, timeStr, true);
                        }
                    }
                }
            } else {
                System.err.println("Bad response from Server in DelayedTimestampGetter");
            }
        }
        
        public synchronized boolean isRunning() {
            return getListener() != null && localTimer != null && !forcedStopWait;
        }
        
        private void setLabelCompText(final String text) {
            if (text != null) {
                JComponent labelComp = labelCompRef != null? labelCompRef.get():null;
                if (labelComp != null) {
                    if (labelComp instanceof JTextComponent) {
                        JTextComponent txtComp = (JTextComponent)labelComp;
                        txtComp.setText(text);
                    } else if (labelComp instanceof JLabel) {
                        JLabel label = (JLabel)labelComp;
                        label.setText(text);
                    }
                }
            }
        }
        
        /**
         * cancelTimer locks this same object, which this thread already holds. It sets the forced
         * flag, so this branch runs once per start. The property request is queued on the event
         * thread only while the listener is alive.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            synchronized (this) {
                if (localTimer != null) {
                    boolean alreadyStopped = forcedStopWait != null && forcedStopWait.booleanValue();
                    if (!alreadyStopped) {
                        cancelTimer("DelayedTimestampGetter.actionPerformed()");
                        final ScanStartStopListener listener = getListener();
                        if (listener != null) {
                            final PerServerInfo serverInfo = getPerServerInfo(listener.getConnectionName());
                            if (serverInfo != null) {
                                boolean useCache = false;
                                SwingUtilities.invokeLater(() -> {
                                    System.err.println("Gettig DATABASE_TIMESTAMP_PREF from DelayedTimestampGetter");
                                    kaliConnection.getProperty(DATABASE_TIMESTAMP_PREF, this, false);
                                });
                            }
                        }
                    } else {
                        localTimer.stop();
                        localTimer = null;
                    }
                }
            }
        }
        
        /**
         * Clears both flags and records the start in milliseconds before starting a fresh one-shot
         * 127-second timer. Any earlier timer is stopped first.
         */
        public void startTimer(String fromWhere) {
            if (localTimer != null) {
                localTimer.stop();
                localTimer = null;
            }
            forcedStopWait = false;
            ranToFullTimeEnd = false;
            System.err.println("DelayedTimestampGetter started at " + fromWhere);
            startTimeMils = System.currentTimeMillis();
            localTimer = new Timer(waitMils, this);
            localTimer.setRepeats(false);
            localTimer.start();
        }
        
        /**
         * Does nothing when no timer exists. An already forced stop only discards the timer.
         * Otherwise the elapsed time is logged: a cancel 30 seconds after startTimer reports about
         * 30000 mils.
         */
        public synchronized void cancelTimer(String fromWhere) {
            if (localTimer != null) {
                boolean alreadyStopped = forcedStopWait != null && forcedStopWait.booleanValue();
                if (alreadyStopped) {
                    if (localTimer != null) {
                        localTimer.stop();
                        localTimer = null;
                    }
                    return;
                }
                if (localTimer != null && localTimer.isRunning()) {
                    localTimer.stop();
                }
                forcedStopWait = true;
                long elapsedMils = System.currentTimeMillis() - startTimeMils;
                System.err.println("DelayedTimestampGetter cancelled after " + elapsedMils + " mils at " + fromWhere);
                localTimer = null;
            }
        }
    }

}
