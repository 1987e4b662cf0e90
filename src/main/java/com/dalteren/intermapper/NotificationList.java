/*
 * Keeps a sorted list of notification entries in step with server traffic. Responses are routed by
 * code, and add and change updates are applied to the list. Entries are built by the nested
 * factory from an entry's text, its id and an attribute map. A change copies the method and active
 * flag onto the existing entry under the list lock, then either renames it or fires a content
 * change once the lock is released.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import javax.swing.JOptionPane;

public class NotificationList extends SortedKaliList<NotificationListEntry> {
    /**
     * The same three update codes that addEntryUpdate, removeEntryUpdate and renameEntryUpdate
     * return.
     */
    public static final int[] KALI_UPDATES = {
        KaliUpdate.ADD_NOTIFICATION,
        KaliUpdate.REMOVE_NOTIFICATION,
        KaliUpdate.CHANGE_NOTIFICATION
    };

    public NotificationList() {
        setFactory(Factory.INSTANCE);
    }

    protected void handleKaliResponseInEDT(KaliResponse evt) {
        // Only OK reaches the superclass. UNAUTHORIZED and BAD_PARAMETER show an error dialog,
        // UNIMPLEMENTED is ignored, and every other code goes to KaliDebug.handleError.
        switch (evt.getResponseCode()) {
        default:
            KaliDebug.handleError(evt);
            break;
        case KaliResponse.OK:
            super.handleKaliResponseInEDT(evt);
            break;
        case KaliResponse.UNAUTHORIZED:
        case KaliResponse.BAD_PARAMETER:
            // The response value is cast to String and shown as the dialog's message text.
            OptionDialogFactory.showMessageDialog(
                GUIResources.getText("errors", "Unable to open notification list."),
                (String) evt.getValue(),
                GUIResources.getText("errors", "Access Denied"),
                JOptionPane.ERROR_MESSAGE);
            break;
        case KaliResponse.UNIMPLEMENTED:
            break;
        }
    }

    protected void handleKaliUpdateInEDT(KaliUpdate evt) {
        int type = evt.getType();
        // CHANGE_NOTIFICATION is sent to change() rather than to the superclass, so the method and
        // active flag are updated as well as the name.
        if (type == addEntryUpdate()) {
            add((NotificationListEntry) evt.getValue());
        } else if (type == renameEntryUpdate()) {
            change(evt.getTargetID(), (NotificationListEntry) evt.getValue());
        } else {
            super.handleKaliUpdateInEDT(evt);
        }
    }

    /**
     * An id that is not in the list does nothing. For example, an existing entry named "Email"
     * given a new method and the same name gets one fireContentsChanged(i, i), while a new name
     * goes through rename instead.
     */
    public void change(Object id, NotificationListEntry nle2) {
        NotificationListEntry nle1 = null;
        String name = nle2.getName();
        int i;

        // The lock covers only the lookup and the field copy, so listeners are notified after it
        // is released.
        synchronized (getLock()) {
            nle1 = findID(id);
            if (nle1 != null) {
                i = indexOf(nle1);
                nle1.setMethod(nle2.getMethod());
                nle1.setActive(nle2.isActive());
            } else {
                i = -1;
            }
        }

        if (nle1 != null) {
            // A null name is compared as "", which matches the empty name the entry constructor
            // stores for null.
            if (name == null) {
                name = "";
            }
            if (!name.equals(nle1.getName())) {
                rename(id, name);
            } else {
                fireContentsChanged(this, i, i, new NotificationListEntry[] { nle1 });
            }
        }
    }

    protected int addEntryUpdate() { return KaliUpdate.ADD_NOTIFICATION; }
    protected int removeEntryUpdate() { return KaliUpdate.REMOVE_NOTIFICATION; }
    protected int renameEntryUpdate() { return KaliUpdate.CHANGE_NOTIFICATION; }

    private static class Factory implements ListEntryFactory<NotificationListEntry> {
        public static final Factory INSTANCE = new Factory();

        public NotificationListEntry createListEntry(String cdata,
                                                     Object uid,
                                                     java.util.Map<?, String> m) {
            NotificationListEntry nle = new NotificationListEntry(uid, cdata);
            // A missing or non-"true" value parses as false, so an absent attribute yields an
            // inactive entry.
            nle.setActive(Boolean.parseBoolean(m.get("active")));
            nle.setMethod(m.get("method"));
            return nle;
        }
    }
}
