/*
 * Base for events that carry an integer id and an optional value; either constructor sets both,
 * and setValue can replace the value later.
 */
package com.dalteren.kali;

public abstract class KaliEvent {
    public static final int UPDATE = -100;

    protected int id;

    protected Object value;

    public KaliEvent(int id) {
        this(id, null);
    }

    public KaliEvent(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    public int getID() {
        return this.id;
    }

    /**
     * Resets the event by dropping the value and setting the id to -1.
     */
    public void dispose() {
        this.value = null;
        this.id = -1;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("id=").append(this.id).append(", value=").append(this.value); //$NON-NLS-1$ //$NON-NLS-2$
        return new String(buffer);
    }
}
