package com.dalteren.intermapper;

import com.dalteren.gui.WindowPositioner;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.NotificationInfo;
import com.dalteren.intermapper.prefs.NotificationInfoDialog;
import com.dalteren.intermapper.xml.NotificationListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Edits one notification. It gets the server's notification list, finds the entry matching the
 * notifier ID and method, shows the dialog, and saves changes with setProperty.
 */
public class NotifyEditorLauncher implements KaliEventListener {

    /**
     * Property to send to InterMapper to retrieve notification method list.
     */
    private static final String PROPERTY = "notificationlist";

    /**
     * {@code NotifyEditingListener} is a listener to watch when notification-editing is completed.
     */
    public interface NotifyEditingListener {
        void notifyEditingDone(EditNotifyCallParams params, boolean isModified);
    }

    /**
     * Parameters, with a possible listener, to use when editing a notification.
     */
    public static class EditNotifyCallParams {
        private final NotifyInfo notify;
        private final NotifyEditingListener editorListener;
        private String notifyName = "";
        private String notifyMethod = "";
        private NotificationInfo localNotificationInfo = null;
        private boolean isModified = false;

        /**
         * If name or method is null, setName()/setMethod() never change that value afterwards.
         */
        public EditNotifyCallParams(NotifyInfo info,
                                    String name,
                                    String method,
                                    NotifyEditingListener editListener) {
            this.notify = info;
            this.notifyName = name;
            this.notifyMethod = method;

            this.editorListener = editListener;
        }

        /**
         * Created once, from the name and method at the time of the first call; later
         * setName()/setMethod() calls do not touch it.
         */
        public NotificationInfo localNotificationInfo() {
            if (localNotificationInfo == null) {
                localNotificationInfo = new NotificationInfo(notify.getID(),
                                                             notifyName,
                                                             notifyMethod);
            }
            return localNotificationInfo;
        }

        /**
         * Changes only when both values are non-null and differ, and only then marks the params
         * modified.
         */
        private void setName(String name) {
            if (name != null && notifyName != null && !notifyName.equals(name)) {
                notifyName = name;
                isModified = true;
            }
        }

        private void setMethod(String method) {
            if (method != null && notifyMethod != null && !notifyMethod.equals(method)) {
                notifyMethod = method;
                isModified = true;
            }
        }

        /**
         * Return {@code true} if properties are modified after the editing. Calling this
         * method only makes sense after the editing-dialog has been closed.
         */
        public boolean isModified() { return isModified; }

        /**
         * Return notification name as of now.
         */
        public String getNotifyName() {
            return notifyName;
        }

        /**
         * Return the {@code NotifyInfo} associated with this call-info object.
         */
        public NotifyInfo getNotifyInfo() {
            return notify;
        }
    }

    /**
     * {@code LocalDialogLauncher} is a local timer to launch the notification dialog
     * for the specified notification after a delay.
     */
    protected class LocalDialogLauncher {

        /**
         * First run comes 5 seconds after startRun(), then every 10 seconds.
         */
        private static final int TABLE_REFRESH_INTERVAL_MIL = 10000; // 10 seconds
        private final NotificationInfo notification;
        private Timer timer = null;
        private NotificationTask task = null;

        LocalDialogLauncher(final NotificationInfo ni) {
            notification = ni;
        }

        synchronized boolean isRunning() {
            return (timer != null && task != null && task.isInQuerying);
        }

        /**
         * Repeated calls reuse the existing task instead of scheduling another.
         */
        void startRun() {
            if (timer == null)
                timer = new Timer();
            if (task == null) {
                task = new NotificationTask();
                timer.scheduleAtFixedRate(task, 5000, TABLE_REFRESH_INTERVAL_MIL);
            }
        }

        /**
         * A cancelled Timer cannot be rescheduled, so both fields are cleared and the next
         * startRun() builds new ones.
         */
        void stopRun() {
            if (timer != null)
                timer.cancel();
            timer = null;
            task = null;
        }

        /**
         *  {@linkplain TimerTask} that launches the notification dialog once, then stops
         *  the timer on its next run.
         */
        class NotificationTask extends TimerTask {
            boolean isInQuerying = false;

            synchronized boolean isInQuerying() {
                return isInQuerying;
            }

            /**
             * The first tick marks the notification active and queues the dialog. Once the EDT has
             * set isInQuerying, the next tick stops the timer.
             */
            public void run() {
                if (notification != null && !isInQuerying) {
                    notification.setActive(true);

                    // Always launch the dialog in EDT
                    SwingUtilities.invokeLater( () -> {
                        isInQuerying = true; // avoid run() multiple-calling.
                        launchNotificationDialog(notification);
                    });
                } else if (isInQuerying) {
                    // Stop running now that the dialog is up.
                    stopRun();
                }

            }
        }
    }

    private final EditNotifyCallParams params; // editing notification that is called
    private final boolean forDetectionMap;
    private IMConnection connection = null; // retrieve and amend info on this connection
    private Component parentComp = null;
    private boolean isCancelled = false;

    // Parser for the server's notification list XML.
    private NotificationListParser parser;

    /**
     * {@code supported} contains the notification methods offered in the dialog. For a
     * detection map it holds only the notifier's own method.
     */
    private List<String> supported = null;

    // Set once changes are saved, so the server's response to the save is ignored.
    private boolean ignoreDummyKaliResponse = false;
    private LocalDialogLauncher localLauncher = null; // for older servers.

    private NotifyEditorLauncher(EditNotifyCallParams params,
                                 boolean forDetectionMap) {
        this.params = params;
        this.forDetectionMap = forDetectionMap;
    }

    /**
     * Return {@code true} if this launcher is for notifiers belonging to detection map.
     * Otherwise, return {@code false} for notifiers on server.
     */
    public final boolean isForDetectionMap() {
        return forDetectionMap;
    }

    /**
     * Return {@code true} if the editing is cancelled by the user. If the handling is not
     * sync with the call to {@linkplain #callEditNotifyInfo(Component, IMConnection, List)},
     * the return-result is not correct.
     */
    public final boolean isCancelled() { return isCancelled; }

    // Private API to call notification-xml retrieval.
    private void callEditNotifyInfo(Component parent,
                                    IMConnection conn,
                                    List<String> supportedMethods) {
        // A detection map with a known method gets a one-element list. Otherwise the caller's list
        // is used, which is null when called from editNotifyInfo().
        parentComp = parent;
        // On a detection map only the notifier's own method is supported.
        if (supported == null && forDetectionMap && params.notifyMethod != null) {
            supported = new ArrayList<>();
            supported.add(params.notifyMethod);
        } else {
            supported = supportedMethods;
        }

        // Without a connected connection nothing is requested and no dialog appears.
        if (conn != null && conn.isConnected()) {
            connection = conn;

            // The parser is cached on the connection under PROPERTY. When none is cached, this
            // call uses one parser and stores a separate one for later calls.
            parser = (NotificationListParser) connection.getTagParser(PROPERTY);
            if (parser == null) {
                parser = new NotificationListParser();
                parser.setOwningConnection(conn);

                // save a new parser for later use
                NotificationListParser newParser = new NotificationListParser();
                newParser.setOwningConnection(conn);
                connection.setTagParser(PROPERTY, newParser);
            }

            // Servers at or below 6.1.2 use the connection's local list and the timer; newer
            // servers are queried for the property.
            boolean isOlderVersin = connection.isServerVersionOlderOrEqualTo("6.1.2");
            if (isOlderVersin) {
                NotificationList notifyList = connection.getNotificationList();
                if (notifyList != null) {
                    NotificationInfo info = findNotificationInfo(notifyList);
                    if (info != null) {
                        info.setActive(true);
                        info.setForDetectionMap(isForDetectionMap());
                        localLauncher = new LocalDialogLauncher(info);
                        localLauncher.startRun();

                    }
                }
            } else {
                // Request the notification list from the server; the response arrives in handleKaliResponse().
                KaliEventListener thisListener = this;
                // The response comes back to handleKaliResponse() on this object.
                SwingUtilities.invokeLater( () -> connection.getProperty(PROPERTY, thisListener, false));
            }
        }
    }

    // Wraps the given XML in the specified tag.
    private String createXML(String xml, String tag) {
        // Capacity is the XML, the tag twice, and the angle brackets and slash, plus one spare.
        // Example: tag "notificationlist" (16) and 100 chars of XML give 138; the result is 137.
        StringBuilder notificationlist = new StringBuilder(xml.length() + tag.length() * 2 + 6);
        notificationlist.append('<').append(tag).append('>');
        notificationlist.append(xml);
        notificationlist.append('<').append('/').append(tag).append('>');
        return notificationlist.toString();
    }

    // Shows the notification-editing dialog and saves any changes to the server.
    private void launchNotificationDialog(NotificationInfo foundInfo) {
        NotificationInfoDialog dialog = new NotificationInfoDialog(parentComp,
                                                                   foundInfo,
                                                                   supported,
                                                                   connection,
                                                                   false, // is not a new one
                                                                   params.notifyName,
                                                                   forDetectionMap);
        WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(parentComp), dialog);
        dialog.setVisible(true);
        isCancelled = dialog.isCancelled();

        // Notify caller whether any change is saved to server if required.
        boolean success = !isCancelled;

        if (success) {
            // ignore the server's response to the save.
            ignoreDummyKaliResponse = true;
            connection.setProperty(PROPERTY, createXML(foundInfo.toXML(), PROPERTY), this);

            // Params change only after a save; isModified is set only if name or method really
            // differs.
            params.setName(foundInfo.getName());
            params.setMethod(foundInfo.getMethod());
        }

        // success means not cancelled, even when nothing differed; the listener can check
        // params.isModified() for that.
        if (params.editorListener != null) {
            params.editorListener.notifyEditingDone(params, success);
        }
    }

    // Public method used by caller to edit the given notification.
    public static boolean editNotifyInfo(Component parent,
                                         IMConnection conn,
                                         EditNotifyCallParams params,
                                         boolean forNotifiersOnDetectionMap) {

        // The dialog opens later on the EDT, so the value returned is read before the user has
        // answered it.
        NotifyEditorLauncher launcher = new NotifyEditorLauncher(params, forNotifiersOnDetectionMap);
        launcher.callEditNotifyInfo(parent, conn, null);
        return !launcher.isCancelled();
    }

    /**
     * The first entry matching both notifier ID and method wins. params.notifyMethod must be
     * non-null here.
     */
    private NotificationInfo findNotificationInfo(List<NotificationInfo> notificationList) {
        Object notifyID = params.notify.getID();
        for (Iterator<NotificationInfo> I = notificationList.iterator(); I.hasNext();) {
            NotificationInfo ni = I.next();
            if (NotifyInfo.matchedNotifierIDs(ni.getID(), notifyID) &&
                params.notifyMethod.equals(ni.getMethod()))
            {
                return ni;
            }
        }
        return null;
    }

    private NotificationInfo findNotificationInfo(NotificationList notificationList) {
        Long notifyID = params.notify.getID();
        int count = notificationList.getSize();
        for (int k = 0; k < count; k++) {
            NotificationListEntry ni = notificationList.getElementAt(k);
        }
        return null;
    }

    // Don't override updates, as we're really one-shotting it.
    public final void handleKaliResponse(KaliResponse evt) {
        // Once a save has been sent, all further responses are dropped.
        if (ignoreDummyKaliResponse) {
            return;
        }

        // Stop the local timer, if any.
        if (localLauncher != null) {
            // Any response ends the timer path so the dialog is not launched twice.
            localLauncher.stopRun();
            localLauncher = null; // become null to avoid further call.
        }

        if (evt.getResponseCode() == KaliResponse.OK) {
            List notificationList = (List)evt.getValue();

            // Falls back to the parser's value when the response carries none.
            if (notificationList == null && parser != null) {
                notificationList = (List)parser.getValue();
            }

            if (notificationList != null) {
                NotificationInfo info = findNotificationInfo(notificationList);
                if (info != null) {
                    info.setActive(true);
                    info.setForDetectionMap(isForDetectionMap());
                    // Always launch the dialog in EDT
                    SwingUtilities.invokeLater(
                        () -> { launchNotificationDialog(info); } );
                }
            }
        }
    }
    /**
     * Updates are ignored; this listener handles only the one response.
     */
    public final void handleKaliUpdate(KaliUpdate evt) {}
}
