/*
 * Repaints a component whenever the connection delivers one of the given update types, optionally
 * limited to one object id. Every constructor registers the object with the connection straight
 * away, and deregister removes it. Subclasses can override handleUpdate to react in another way.
 */
package com.dalteren.kali;

import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;

public class KaliUpdateRepainter implements KaliEventUpdater {

    private final Object id;
    private final int[] updates;
    private final IMConnection conn;
    private final Component comp;

    public KaliUpdateRepainter(final int[] updates, final IMConnection conn, final Component comp) {
        this(null, updates, conn, comp);
    }

    public KaliUpdateRepainter(final Object id, final int[] updates, final IMConnection conn, final Component comp) {
        this.id = id;
        this.updates = updates;
        this.conn = conn;
        this.comp = comp;
        register();
    }

    public KaliUpdateRepainter(final Object id, final int type, final IMConnection conn, final Component comp) {
        this(id, new int[] { type }, conn, comp);
    }

    public KaliUpdateRepainter(final int type, final IMConnection conn, final Component comp) {
        this(new int[] { type }, conn, comp);
    }

    /**
     * Uses the removal call without an id when the object was registered with a null id, and the
     * id-specific call otherwise.
     */
    public void deregister() {
        if (id == null) {
            conn.removeUpdater(this, updates);
        } else {
            conn.removeUpdater(this, id, updates);
        }
    }

    public void register() {
        conn.registerUpdater(id, updates, this);
    }

    /**
     * Default reaction to an update; handleKaliUpdate is final, so subclasses change behaviour
     * only here.
     */
    protected void handleUpdate(final KaliUpdate event, final Component component) {
        component.repaint();
    }

    @Override
    public final void handleKaliUpdate(final KaliUpdate event) {
        handleUpdate(event, comp);
    }

}
