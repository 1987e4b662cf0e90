/*
 * Tracks the current serial number and drives the notices and timers that follow from it. Static
 * entry points hand off to one lazily created instance, whose synchronized methods own the demo
 * connection list, a countdown timer, a one-minute Swing message timer, a weakly held expiration
 * checker and a shared notice window. Connections added while the licence is not a valid client
 * licence, or is time-limited, start the countdown. When the countdown expires, run moves to the
 * event thread and disconnects them. checkCurrentSN picks a resource message from the
 * serial-number state, shows or closes the notice, and schedules periodic re-checks before expiry;
 * window changes are posted to the Swing event thread.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.NoticeWindow;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.CountdownTimer;
import com.dalteren.util.GenericTimer;
import com.dalteren.util.timer.TimerTask;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements Runnable so the instance can register itself as the demo countdown's expiration
 * listener in addDemoConn.
 */
public class SNUtilities implements Runnable {
    
    private static final boolean DEBUG = false;
    /**
     * Minutes of demo time used when no countdown exists yet and the serial number is not a valid
     * client licence.
     */
    private static final int DEFAULT_DEMO_TIME = 60;
    /**
     * Used with DEMO_MSG_MINUTE_THRESHOLD by DemoMessageUpdater: the demo notice is forced into
     * view at 60 or 30 minutes left, and again for every minute from 5 down to 1.
     */
    private static final int DEMO_MESSAGE_PERIOD = 30;
    private static final int DEMO_MSG_MINUTE_THRESHOLD = 5;
    
    private static final String MSG_RESOURCES = "com/dalteren/resource/sn";
    /**
     * Resource keys indexed by the value of SerialNumber.getSNState(). All 26 slots, 0 to 25, are
     * set once below, though not in order. Slot 25 is the only one formatted with an error code.
     */
    private static final String[] cSNStateRsrc = new String[26];
    static {
        cSNStateRsrc[ 0] = "InvalidSerialNumber";
        cSNStateRsrc[ 1] = "RequiresBetaNumber";
        cSNStateRsrc[ 2] = "ExpiredServiceContract";
        cSNStateRsrc[ 3] = "ExpiredDemo";
        cSNStateRsrc[ 4] = "ExpiredEval";
        cSNStateRsrc[ 5] = "ExpiredTest";
        cSNStateRsrc[ 6] = "ExpiredBeta";
        cSNStateRsrc[ 7] = "ExpiredNFRx";
        cSNStateRsrc[ 8] = "ExpiredNFRR";
            cSNStateRsrc[11] = "ValidConsole";
        cSNStateRsrc[12] = "ValidFull";
        cSNStateRsrc[13] = "ValidDemo";
        cSNStateRsrc[14] = "ValidBeta";
        cSNStateRsrc[15] = "ValidEval";
        cSNStateRsrc[16] = "ValidTest";
        cSNStateRsrc[17] = "ValidNFRx";
        cSNStateRsrc[18] = "ValidNFRR";
        cSNStateRsrc[19] = "ValidBundle";
        cSNStateRsrc[ 9] = "ExpiredAddOn";
        cSNStateRsrc[20] = "ValidAddOn";
        cSNStateRsrc[10] = "ExpiredTrial";
        cSNStateRsrc[21] = "ValidTrial";
        cSNStateRsrc[24] = "ValidSubscription";
        cSNStateRsrc[22] = "ValidPermanent";
        cSNStateRsrc[23] = "ValidEnterprise";
        cSNStateRsrc[25] = "CannotValidateSerialNumber";
    }
    
    /**
     * Created on first use by getInstance, which is synchronized on the class.
     */
    private static SNUtilities INSTANCE;
    
    /**
     * Connections counted as demo sessions. Each one carries demoConnectionListener while it is in
     * this list, so a disconnect removes it.
     */
    private final List<IMConnection> demoConnections
            = new LinkedList<IMConnection>();
    private DemoConnectionListener demoConnectionListener;
    /**
     * Held weakly; checkCurrentSN drops the reference once get() returns null and schedules a new
     * checker when needed.
     */
    private Reference<ExpirationChecker> expirer;
    private NoticeWindow notice;
    /**
     * Created on the first demo connection with the minutes then remaining, and cleared only by
     * demoDone. Later connections restart the same countdown.
     */
    private CountdownTimer demoTimer;
    /**
     * Fires every 60000 ms while demo connections are timed, refreshing the remaining-minutes
     * notice.
     */
    private Timer msgTimer;
    
    private SNUtilities() {
        super();
    }
    
    // Called when the demo countdown timer expires.
    public void run() {
        // Reached as the countdown's expiration callback, and again through invokeLater when the
        // first call was not on the event thread.
        final SerialNumber sn = SerialNumber.getCurrentSerialNumber();
        // Demo connections are shut down only for the console app, when there is no serial number,
        // or when a built-in licence has expired; any other licence only logs a warning.
        if (!AppInfo.isConsole()
                && sn != null
                && (!sn.isBuiltInLicense() || !sn.isSoftwareExpired())) {
            CDebug.warn("SNUtilities() - checking DEMO license"
                    + sn.toString());
        } else if (!EventQueue.isDispatchThread()) {
            // Reposts this runnable so that demoExpired, which disconnects and updates the notice,
            // runs on the event thread.
            EventQueue.invokeLater(this);
        } else {
            this.demoExpired();
        }
    }
    
    private synchronized void addDemoConn(final IMConnection conn) {
        // Ignores null or already disconnected connections; contains() below stops a connection
        // from being counted twice.
        if (conn != null && conn.isConnected()) {
            final SerialNumber sn = SerialNumber.getCurrentSerialNumber();
            if ((!sn.isValidClientLicense() || sn.isTimeLimitedVersion()) &&
                    !this.demoConnections.contains(conn)) {
                this.demoConnections.add(conn);
                if (null == this.demoConnectionListener) {
                    this.demoConnectionListener = new DemoConnectionListener();
                }
                conn.addConnectionListener(this.demoConnectionListener);
                
                if (null == this.demoTimer) {
                    // The countdown is in milliseconds; for example, the 60-minute default becomes
                    // 60 * 60 * 1000 = 3,600,000 ms.
                    final int demoMinutes = getDemoMinutesRemaining();
                    this.demoTimer = new CountdownTimer(demoMinutes * 60 * 1000);
                    this.demoTimer.addExpirationListener(this);
                }
                final String msg;
                boolean timerRunning;
                // Starting the timer and reading its state under the timer's lock keeps these
                // reads consistent with DemoMessageUpdater, which locks the same object.
                synchronized (this.demoTimer) {
                    this.demoTimer.isRunning();
                    this.demoTimer.start();
                    final long remainingTime = this.demoTimer.getRemainingTime();
                    timerRunning = demoTimer.isRunning();
                    // Once time is at or below the timer's minimum, or the timer did not start,
                    // the "ExpiredDemo" text (slot 3) is shown instead.
                    if (remainingTime >= this.demoTimer.getMinimumTime() &&
                            timerRunning) {
                        // Slot 13 is "ValidDemo". If its pattern has a number at argument 1, the
                        // server name fills argument 0; otherwise the "ValidDemoOLD" pattern takes
                        // the minutes alone. Math.max shows at least 1 minute, so 20 seconds left,
                        // which rounds to 0, still reads as 1.
                        String formatStr = getMessage(13);
                        if (GUIResources.messageHasFiller(formatStr, 1, "number", null)) {
                            final String serverName = conn.getName();
                            msg = formatIMMLMessage(formatStr,
                                    serverName, Math.max(1, getDemoMinutesRemaining()));
                        } else {
                            formatStr = getMessage("ValidDemoOLD");
                            msg = formatIMMLMessage(formatStr,
                                    Math.max(1, getDemoMinutesRemaining()));
                        }
                    } else {
                        msg = getMessage(3);
                    }
                }
                // forceDisplay follows timerRunning, so an expired countdown only updates a notice
                // that is already visible.
                setDemoMessage(msg, timerRunning);
                if (timerRunning) {
                    // The message timer is built once, bound to the server name of the connection
                    // that created it; later connections reuse it.
                    if (null == this.msgTimer) {
                        final String serverName = conn.getName();
                        final Timer dummy = new Timer(60000,
                                new DemoMessageUpdater(serverName));
                        this.msgTimer = dummy;
                    }
                    this.msgTimer.start();
                } else if (msgTimer != null) {
                    this.msgTimer.stop();
                }
            }
        }
    }
    
    private synchronized void removeDemoConn(final IMConnection conn) {
        if (conn != null) {
            // The listener is detached even when the connection was never in the list.
            if (this.demoConnectionListener != null) {
                conn.removeConnectionListener(this.demoConnectionListener);
            }
            if (this.demoConnections.remove(conn)) {
                final boolean clearMessages;
                if (this.demoTimer != null) {
                    synchronized (this.demoTimer) {
                        // Messages are cleared only when this stop actually halted a running
                        // countdown. With no countdown at all, they are always cleared.
                        final boolean wasRunning = this.demoTimer.isRunning();
                        this.demoTimer.stop();
                        clearMessages = wasRunning &&
                                !this.demoTimer.isRunning();
                    }
                } else {
                    clearMessages = true;
                }
                if (clearMessages) {
                    if (this.msgTimer != null) {
                        this.msgTimer.stop();
                    }
                    // A null message posts a NoticeWindowCloser rather than a displayer.
                    setDemoMessage(null);
                }
            }
        }
    }
    
    private synchronized void checkCurrentSN(final boolean showNotice) {
        final SerialNumber sn = SerialNumber.getCurrentSerialNumber();
        // Time-limited versions skip the licence checks; their notice is closed only when no demo
        // message timer is running.
        if (!sn.isTimeLimitedVersion()) {
            // Without a valid client licence, addDemoConn counts the connections as demo
            // sessions, so they stay counted (and timed) here too.
            if (sn.isValidClientLicense()) {
                // Only a valid client licence ends demo timing. Without one, addDemoConn treats
                // every connection as a demo session.
                demoDone();
            }
            ExpirationChecker expireTimer = null;
            if (this.expirer != null) {
                // Recovers the live checker so it can be cancelled or compared. A collected one
                // leaves expirer null, so a new checker is scheduled below.
                expireTimer = this.expirer.get();
                if (expireTimer == null) {
                    this.expirer = null;
                }
            }
            final boolean expired = sn.isSoftwareExpired();
            // The notice opens when a notice was asked for or the software has expired. The
            // expired flag also makes the window modal ("annoying").
            final boolean showRegNag = showNotice || expired;
            final int state = sn.getSNState();
            // State 25 is "CannotValidateSerialNumber", whose pattern receives the serial number's
            // error code as argument 0.
            final String msg = (state != 25)
                    ? getMessage(state)
                    : getMessage(state, Integer.valueOf(sn.getSNError()));
            Runnable showMsg = null;
            if (showRegNag && msg != null && msg.length() > 0) {
                if (this.notice == null) {
                    this.notice = new NoticeWindow();
                }
                showMsg = new NoticeWindowDisplayer(msg, expired, true);
            } else {
                // The closer runs at once on the calling thread, not through invokeLater.
                new NoticeWindowCloser().run();
            }
            if (showRegNag && showMsg != null) {
                SwingUtilities.invokeLater(showMsg);
            }
            // Non-expiring licences and states 18 ("ValidNFRR") and 16 ("ValidTest") need no
            // re-check, so any scheduled checker is cancelled.
            if (sn.isNonExpiringVersion()
                    || sn.getSNState() == 18
                    || sn.getSNState() == 16) {
                if (expireTimer != null) {
                    expireTimer.cancel();
                }
                if (this.expirer != null) {
                    this.expirer.clear();
                    this.expirer = null;
                }
                if (this.notice != null && !expired) {
                    // Only a non-expiring, unexpired licence closes an open notice here.
                    if (sn.isNonExpiringVersion()) {
                        new NoticeWindowCloser().run();
                    }
                }
            } else {
                long delay;
                final long repeat;
                final long expiration = sn.getExpirationDate().getTimeInMillis();
                if (sn.isTimeLimitedVersion()) {
                    repeat = 1800000L;
                    delay = repeat;
                } else {
                    // start checking a week before the expiration date
                    delay = expiration -
                            604800000L -
                            System.currentTimeMillis();
                    // Rounds up to a whole second, because the checker is given seconds: 1500 ms
                    // becomes ceil(1.5) * 1000 = 2000 ms.
                    delay = ((long) Math.ceil(delay / 1000f)) * 1000;
                    // After the first check, checks repeat daily.
                    repeat = 86400000L;
                }
                // A new checker is scheduled only when none is alive or the expiry or period has
                // changed, so repeated calls do not stack checkers.
                if (expireTimer == null || expireTimer.expiration != expiration ||
                        expireTimer.repeat != repeat) {
                    // If the week-before point has passed, one period is added and the result is
                    // floored at zero. For example, an expiry three days away gives minus four
                    // days, then minus three days, so the check runs immediately.
                    if (delay < 0) {
                        delay += repeat;
                        if (delay < 0) {
                            delay = 0;
                        }
                    }
                    if (expireTimer != null) {
                        expireTimer.cancel();
                    }
                    if (this.expirer != null) {
                        this.expirer.clear();
                    }
                    // Delays are passed in seconds; the constructor schedules the checker on
                    // GenericTimer, and only a weak reference is kept here.
                    this.expirer = new WeakReference<ExpirationChecker>(
                            new ExpirationChecker(expiration,
                                    delay / 1000, repeat / 1000));
                }
            }
        } else if (this.msgTimer == null || this.msgTimer.isRunning() == false) {
            // This is a time-limited version of the program.
            new NoticeWindowCloser().run();
        }
    }
    
    /**
     * Runs on the event thread through run. It stops the refresh timer, disconnects every demo
     * connection and then shows the expired-demo notice.
     */
    private synchronized void demoExpired() {
        if (this.msgTimer != null) {
            this.msgTimer.stop();
        }
        CDebug.warn("SerialNumber",
                "DEMO serial number has expired.");
        while (this.demoConnections.size() > 0) {
            // Each connection is taken off the list and its listener detached before
            // disconnecting, so the disconnect cannot trigger removeDemoConnection for it.
            final IMConnection conn = demoConnections.remove(0);
            if (conn != null) {
                if (this.demoConnectionListener != null) {
                    conn.removeConnectionListener(this.demoConnectionListener);
                }
                conn.disconnect(null, false);
            }
        }
        this.demoConnections.clear();
        // Shows "ExpiredDemo" (slot 3) with forced display, creating the window if needed.
        setDemoMessage(getMessage(3));
        this.msgTimer = null;
        this.demoConnectionListener = null;
    }
    
    /**
     * Called when a valid client licence is installed; it stops demo timing without disconnecting
     * anything.
     */
    private synchronized void demoDone() {
        if (this.msgTimer != null) {
            this.msgTimer.stop();
        }
        while (demoConnections.size() > 0) {
            final IMConnection conn = demoConnections.get(0);
            if (conn != null) {
                // removeDemoConn takes the connection off the list, so the loop moves on. Null
                // entries are removed directly, because removeDemoConn ignores null.
                removeDemoConn(conn);
            } else {
                demoConnections.remove(0);
            }
        }
        // Clearing the countdown makes the next demo connection start a fresh one from
        // getDemoMinutesRemaining.
        this.demoTimer = null;
        this.msgTimer = null;
        this.demoConnectionListener = null;
    }
    
    private synchronized void setDemoMessage(final String msg) {
        setDemoMessage(msg, true);
    }
    
    /**
     * With forceDisplay false, the window is neither created nor raised; only an already visible
     * notice gets the new text. A null or empty message closes it.
     */
    private synchronized void setDemoMessage(final String msg,
            final boolean forceDisplay) {
        final Runnable showMsg;
        if (msg != null && msg.length() > 0) {
            if (this.notice == null && forceDisplay) {
                this.notice = new NoticeWindow();
            }
            showMsg = new NoticeWindowDisplayer(msg, false, forceDisplay);
        } else {
            showMsg = new NoticeWindowCloser();
        }
        SwingUtilities.invokeLater(showMsg);
    }
    
    /**
     * Prefers the running countdown, returning 0 at or below its minimum time. With no countdown
     * it uses the licence's demo minutes for a valid client licence, or DEFAULT_DEMO_TIME
     * otherwise.
     */
    private synchronized int getDemoMinutesRemaining() {
        final int demoMinutes;
        if (this.demoTimer != null) {
            final long remainingTime;
            synchronized (this.demoTimer) {
                remainingTime = this.demoTimer.getRemainingTime();
                if (remainingTime <= this.demoTimer.getMinimumTime()) {
                    return 0;
                }
            }
            // Rounds to the nearest minute: 150,000 ms gives 2.5, which rounds to 3.
            demoMinutes = Math.round(remainingTime / 60000f);
        } else {
            final SerialNumber sn = SerialNumber.getCurrentSerialNumber();
            if (sn.isValidClientLicense()) {
                demoMinutes = sn.getDemoExpirationMinutes();
            } else {
                demoMinutes = DEFAULT_DEMO_TIME;
            }
        }
        return demoMinutes;
    }
    
    private static synchronized SNUtilities getInstance() {
        if (SNUtilities.INSTANCE == null) {
            SNUtilities.INSTANCE = new SNUtilities();
        }
        return SNUtilities.INSTANCE;
    }
    
    public static void register(final Component c) {
        register(c, null, null, false, null);
    }
    
    public static void register(final Component c, final String name,
            final String number) {
        // An immediate check is requested only when both name and number are supplied.
        register(c, name, number, (name != null) && (number != null), null);
    }
    
    /**
     * If the serial-number dialog is already showing, it is only brought to the front. Otherwise
     * registration runs on the event thread, directly when already there.
     */
    public static void register(final Component c, final String name,
            final String number, final boolean checkNow, final SerialNumber.HARDWARDID_CHANGE_LISTENER listner) {
        if (SNDialog.visible()) {
            SNDialog.front();
        } else {
            final Runnable snGetter = new SerialNumberRegister(c, name, number,
                    checkNow, listner);
            if (EventQueue.isDispatchThread()) {
                snGetter.run();
            } else {
                EventQueue.invokeLater(snGetter);
            }
        }
    }
    
    public static void addDemoConnection(final IMConnection conn) {
        getInstance().addDemoConn(conn);
    }
    
    public static void removeDemoConnection(final IMConnection conn) {
        getInstance().removeDemoConn(conn);
    }
    
    public static int getDemoExpirationMinutes() {
        return getInstance().getDemoMinutesRemaining();
    }
    
    /**
     * Generate a new SerialNumber object using the given registration
     * name/code pair and set it as the current serial number if it was valid.
     *
     * @param regsteredName
     *            is the name being used for registration.
     * @param regCode
     *            is the code for registration given by the name.
     * @return the resulting SerialNumber object.
     */
    public static SerialNumber setCurrentSerialNumber(final String regsteredName,
            final String regCode) {
        // The current serial number is replaced only by a valid client licence, but the new object
        // is returned either way, so callers can inspect a rejected one.
        SerialNumber.setValidationOnly(false);
        final SerialNumber sn = new SerialNumber();
        sn.registerTo(regsteredName, regCode);
        if (sn.isValidClientLicense()) {
            setCurrentSerialNumber(sn);
        }
        return sn;
    }
    
    /**
     * Set the provided SerialNumber object as the current serial number.
     *
     * @param sn
     *            is the SerialNumber object to use.
     */
    public static void setCurrentSerialNumber(final SerialNumber sn) {
        // Installs the serial number, flushes the writable preferences node, then re-checks with
        // the notice shown. Flush failures are logged, not thrown.
        SerialNumber.setValidationOnly(false);
        SerialNumber.setCurrentSerialNumber(sn);
        Preferences prefs = SerialNumber.getWritablePreferences();
        try {
            prefs.flush();
        } catch (final BackingStoreException uhoh) {
            CDebug.warn("Preferences",
                    "Unable to save serial number in preferences because of a BackingStoreException: " +
                            uhoh.getMessage());
        }
        // When the serial number lives in a system node, the user node under /com/dalteren is
        // flushed as well.
        if (!prefs.isUserNode()) {
            prefs = Preferences.userRoot().node("/com/dalteren");
            try {
                prefs.flush();
            } catch (final BackingStoreException uhoh) {
                CDebug.warn("Preferences",
                        "Unable to flush User preferences because of a BackingStoreException: " +
                                uhoh.getMessage());
            }
        }
        checkCurrentSerialNumber();
    }
    
    public static synchronized void checkCurrentSerialNumber() {
        checkCurrentSerialNumber(true);
    }
    
    public static void checkCurrentSerialNumber(final boolean showNotice) {
        getInstance().checkCurrentSN(showNotice);
    }
    
    /**
     * A missing serial number counts as built-in.
     */
    public static boolean isBuiltinSerial(final SerialNumber sn) {
        return sn == null || sn.isBuiltInLicense();
    }
    
    /**
     * Returns null when the bundle is missing. A non-null infoCode is passed to MessageFormat as
     * argument 0.
     */
    private static String getMessage(final int state, final Integer infoCode) {
        final CGenericResourceBundle msgResource = CGenericResourceBundle.getBundle(MSG_RESOURCES);
        if (msgResource == null) {
            CDebug.out("Resource " + MSG_RESOURCES + " not found!",
                    System.err);
            return null;
        }
        final String provisionalResult = msgResource.getString(cSNStateRsrc[state]);
        return infoCode == null ? provisionalResult : MessageFormat.format(provisionalResult, infoCode);
    }
    
    private static String getMessage(final int state) {
        return getMessage(state, null);
    }
    
    private static String getMessage(final String knownKey) {
        final CGenericResourceBundle msgResource = CGenericResourceBundle.getBundle(MSG_RESOURCES);
        if (msgResource == null) {
            CDebug.out("Resource " + MSG_RESOURCES + " not found!",
                    System.err);
            return null;
        }
        return msgResource.getString(knownKey);
    }
    
    private static String formatIMMLMessage(String msg, final Object... vars) {
        if (msg != null) {
            // Quotes the brace after each "$" so MessageFormat keeps "${...}" as literal text
            // instead of reading it as an argument. For example, "${host} {0}" with "srv" becomes
            // "$'{'host} {0}" and is then formatted to "${host} srv".
            msg = msg.replaceAll("\\$\\{(\\s*[^}]*)", "\\$\\'\\{\\'$1");
            msg = MessageFormat.format(msg, vars);
            // Turns any quoted form still present back into "${".
            msg = msg.replaceAll("\\$\\'\\{\\'([^}]+)", "\\$\\{$1");
        }
        return msg;
    }
    
    /**
     * Applies text and modality to the shared notice on the event thread. It does nothing if the
     * window has been disposed and not re-created.
     */
    private class NoticeWindowDisplayer implements Runnable {
        private final String text;
        private final boolean annoying;
        private final boolean forceDisplay;
        
        NoticeWindowDisplayer(final String msg, final boolean modal,
                final boolean display) {
            this.text = msg;
            this.annoying = modal;
            this.forceDisplay = display;
        }
        
        @Override
        public void run() {
            if (notice != null) {
                final boolean windowIsVisible = notice.isWindowVisible();
                // Updates happen only when the window is already visible or display is forced.
                if (windowIsVisible || this.forceDisplay) {
                    // A window whose modality changes is hidden first, so it is shown again in the
                    // new mode.
                    if (this.annoying != notice.isAnnoying()) {
                        notice.hideWindow();
                    }
                    notice.setText(this.text);
                    notice.setAnnoying(this.annoying);
                    if (!notice.isWindowVisible() || this.forceDisplay) {
                        notice.run();
                    }
                }
            }
        }
    }
    
    private class NoticeWindowCloser implements Runnable {
        @Override
        public void run() {
            // Only a visible window is closed and dropped; a hidden one keeps its reference for
            // later reuse.
            if (notice != null && notice.isWindowVisible()) {
                notice.close();
                notice.dispose();
                notice = null;
            }
        }
    }
    
    private class DemoMessageUpdater implements ActionListener {
        
        String serverName = "";
        
        public DemoMessageUpdater(final String serverName) {
            this.serverName = serverName;
        }
        
        @Override
        public void actionPerformed(final ActionEvent e) {
            // called on the event dispatching thread (not on any worker thread)
            final CountdownTimer dTimer;
            synchronized (SNUtilities.this) {
                // Reads demoTimer under the instance lock, because addDemoConn and demoDone
                // replace it on other threads.
                dTimer = demoTimer;
            }
            boolean forceMsgDisplay = false;
            String msg;
            if (dTimer != null) {
                synchronized (dTimer) {
                    final long remainingTime = dTimer.getRemainingTime();
                    if (remainingTime <= dTimer.getMinimumTime()) {
                        // At or below the minimum time, the text switches to "ExpiredDemo" without
                        // forcing display.
                        msg = getMessage(3);
                    } else {
                        if (dTimer.isRunning()) {
                            final int minutes = getDemoMinutesRemaining();
                            String formatStr = getMessage(13);
                            if (GUIResources.messageHasFiller(formatStr, 1, "number", null)) {
                                msg = formatIMMLMessage(formatStr,
                                        this.serverName, Math.max(1, getDemoMinutesRemaining()));
                            } else {
                                formatStr = getMessage("ValidDemoOLD");
                                msg = formatIMMLMessage(formatStr,
                                        Math.max(1, getDemoMinutesRemaining()));
                            }
                            // Worked values: 60 minutes left forces display (60 % 30 == 0), 45
                            // does not, and 4 does (4 <= 5). Other updates change only a visible
                            // notice.
                            forceMsgDisplay = minutes <= DEMO_MSG_MINUTE_THRESHOLD || minutes % DEMO_MESSAGE_PERIOD == 0;
                        } else {
                            // A stopped countdown yields null, which closes the notice.
                            msg = null;
                        }
                    }
                }
            } else {
                msg = null;
            }
            setDemoMessage(msg, forceMsgDisplay);
        }
    }
    
    /**
     * A scheduled task that re-checks the serial number. The expiration field lets checkCurrentSN
     * tell whether an existing checker still matches the licence.
     */
    private static final class ExpirationChecker extends TimerTask {
        public final long expiration;
        
        ExpirationChecker(final long finalExpiration, final long initialDelay,
                final long repeatDelay) {
            super(initialDelay, repeatDelay, Long.MIN_VALUE);
            this.expiration = finalExpiration;
            // Schedules itself on construction, so creating a checker starts it.
            GenericTimer.schedule(this);
        }
        
        protected void runImpl() {
            // Each run re-checks with the notice requested, so an expired licence shows a modal
            // notice.
            SNUtilities.checkCurrentSerialNumber();
        }
    }
    
    /**
     * Runs on the event thread; it shows the serial-number dialog and installs and saves any
     * non-null result.
     */
    private static final class SerialNumberRegister implements Runnable {
        private final Component component;
        private final String name;
        private final String number;
        private final boolean checkASAP;
        private final SerialNumber.HARDWARDID_CHANGE_LISTENER listener;
        
        SerialNumberRegister(final Component c, final String user,
                final String code, final boolean checkNow, final SerialNumber.HARDWARDID_CHANGE_LISTENER listner) {
            this.component = c;
            this.name = user;
            this.number = code;
            this.checkASAP = checkNow;
            this.listener = listner;
        }
        
        public void run() {
            final SerialNumber sn = SNDialog.getSerialNumber(this.component,
                    this.name, this.number, this.checkASAP, listener);
            if (sn != null) {
                setCurrentSerialNumber(sn);
            }
        }
    }
    
    private static class DemoConnectionListener implements ConnectionListener {
        
        @Override
        public void connectionChanged(final ConnectionChangeEvent event) {
            final IMConnection conn = event.getConnection();
            // Any change that leaves the connection disconnected ends its demo timing.
            if (conn != null && !conn.isConnected()) {
                removeDemoConnection(conn);
            }
        }
    }
    
    /**
     * Displays the resource message for every state with non-empty text, each in its own notice
     * window, to check the wording for the default locale.
     */
    public static class Test implements Runnable {
        private final String message;
        private final boolean modal;
        
        private Test(final String msg, final boolean expired) {
            this.message = msg;
            this.modal = expired;
        }
        
        public void run() {
            final NoticeWindow notice = new NoticeWindow();
            notice.setText(this.message);
            notice.setAnnoying(this.modal);
            notice.run();
        }
        
        public static void main(final String[] args) {
            System.out.println("Testing Serial Number messages for " +
                    AppInfo.getAppName());
            System.out.println("Locale is " + Locale.getDefault());
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            Preferences.userRoot().node("/com/dalteren").put("imremote.serial.name",
                    "SNUtilities Unit Test");
            for (int i = 0; i < cSNStateRsrc.length; ++i) {
                final String msg;
                if (i == 25) {
                    // State 25 needs an error code for its pattern; 11 is supplied as argument 0.
                    msg = getMessage(i, 11);
                } else {
                    msg = getMessage(i);
                }
                if (msg != null && msg.length() > 0) {
                    try {
                        boolean expired;
                        switch (i) {
                            // States 3 to 8, the expired demo through expired NFR keys, are shown
                            // modal, as an expired licence would be.
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                expired = true;
                                break;
                            default:
                                expired = false;
                        }
                        SwingUtilities.invokeLater(new Test(msg, expired));
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }
}
