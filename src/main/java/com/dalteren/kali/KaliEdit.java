package com.dalteren.kali;

import java.util.Map;

/**
 * An editable item with a name, attributes, value and settable ID, announced to listeners.
 */
public interface KaliEdit {
    String getKaliEditName();

    Map getKaliEditAttributes();

    Object getKaliEditValue();

    void setKaliEditID(Object id);

    Object getKaliEditID();

    void addEditListener(KaliEditListener listener);

    void removeEditListener(KaliEditListener listener);

    String getErrorStatusString();
}
