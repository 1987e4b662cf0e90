/*
 * A list entry that adds an active flag and a method string, and fires a property change only when
 * a value actually changes.
 */
package com.dalteren.intermapper;

public class NotificationListEntry extends DefaultListEntry {
    private boolean active;
    private String method;

    public NotificationListEntry(Object uid, String name) {
        // A null name is stored as "".
        super(uid, name == null ? "" : name);
    }

    public NotificationListEntry(Object uid, String name, String method,
                                 boolean active) {
        this(uid, name);
        setMethod(method);
        setActive(active);
    }

    public void setActive(boolean b) {
        if (active != b) {
            active = b;
            // The old value is always !b, because this point is reached only when the flag
            // flipped.
            firePropertyChange("active", !b, b);
        }
    }

    public boolean isActive() { return active; }

    public void setMethod(String m) {
        Object oldMethod = method;
        // The reference check skips null-to-null and same-instance sets. After that, equals
        // catches equal strings, while a change from a value to null still fires.
        if (oldMethod != m) {
            if (oldMethod == null || !oldMethod.equals(m)) {
                method = m;
                firePropertyChange("method", oldMethod, m);
            }
        }
    }

    public String getMethod() { return method; }

    public String paramString() {
        return super.toString() + " method: " + getMethod() + ", active: " + isActive();
    }
}
