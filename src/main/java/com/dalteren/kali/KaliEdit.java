package com.dalteren.kali;

import java.util.Map;

/**
 * An editable item with a name, attributes, value and settable ID, announced to listeners.
 */
public interface KaliEdit extends Comparable<Object> {
    String getKaliEditName();

    Map getKaliEditAttributes();

    Object getKaliEditValue();

    void setKaliEditID(Object id);

    Object getKaliEditID();

    void addEditListener(KaliEditListener listener);

    void removeEditListener(KaliEditListener listener);

    String getErrorStatusString();

    /**
     * True for edits that are kept on a map's undo stack.
     */
    default boolean isUndoable() {
        return false;
    }

    /**
     * Two edits are the same when they are one object or carry equal edit IDs. Others are ordered
     * by their IDs, then by identity.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    default int compareTo(Object o) {
        if (o == this) {
            return 0;
        }
        Object id = getKaliEditID();
        Object otherID = (o instanceof KaliEdit) ? ((KaliEdit) o).getKaliEditID() : null;
        if (id != null && otherID != null) {
            if (id.equals(otherID)) {
                return 0;
            }
            if (id instanceof Comparable && id.getClass() == otherID.getClass()) {
                return ((Comparable) id).compareTo(otherID);
            }
            return id.toString().compareTo(otherID.toString());
        }
        int diff = Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
        return (diff != 0) ? diff : 1;
    }
}
