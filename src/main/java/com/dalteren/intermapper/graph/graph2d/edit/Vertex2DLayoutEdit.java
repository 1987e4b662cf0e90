/*
 * Groups layout requests for many vertices into one compound "layout" edit, with the layout type
 * under "type" and an optional "value". Vertices go into undoData, and their IDs form the
 * comma-terminated value text. Listeners are mirrored onto every child edit, both when a child is
 * added and when a listener is registered, so children report to the same listeners. Undo, redo
 * and die act on the children as well as on this edit, and fireEdit and toggle do nothing locally.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class Vertex2DLayoutEdit
extends AbstractCompoundKaliEdit
{

    /**
     * Cached comma-terminated ID list, built on the first getKaliEditValue call.
     */
    protected String vertexList;

    public Vertex2DLayoutEdit(final Graph2D graph, final Object type, final Object value) {
        super(graph);
        attributes.put(getAttribute(), type);
        if (value != null) {
            attributes.put("value", value);
        }
    }

    public boolean addKaliEdit(final KaliEdit edit) {
        // Only a child that was actually added receives the current listeners.
        final boolean added = super.addKaliEdit(edit);
        if (added) {
            // Iterates over an array snapshot of the listeners rather than the live collection.
            final Object[] listenerArray = listeners.toArray();
            for (int j = 0, numListeners = listenerArray.length; j < numListeners; j++) {
                final KaliEditListener listener = (KaliEditListener)listenerArray[j];
                edit.addEditListener(listener);
            }
        }

        return added;
    } // addKaliEdit

    /**
     * A listener added later still reaches children already in the compound.
     */
    public void addEditListener(final KaliEditListener listener) {
        super.addEditListener(listener);

        final KaliEdit[] kaliEdits = getEdits();
        if (kaliEdits != null) {
            for (int i = 0, numEdits = kaliEdits.length; i < numEdits; i++) {
                kaliEdits[i].addEditListener(listener);
            }
        }
    } // addEditListener

    public void removeEditListener(final KaliEditListener listener) {
        super.removeEditListener(listener);

        final KaliEdit[] kaliEdits = getEdits();
        if (kaliEdits != null) {
            for (int i = 0, numEdits = kaliEdits.length; i < numEdits; i++) {
                kaliEdits[i].removeEditListener(listener);
            }
        }
    } // removeEditListener

    /**
     * Children are undone first, in insertion order, and then this edit's own undo runs.
     */
    public void undo()
    throws CannotUndoException {
        final KaliEdit[] kaliEdits = getEdits();
        if (kaliEdits != null) {
            for (int i = 0, numEdits = kaliEdits.length; i < numEdits; i++) {
                ((AbstractKaliEdit)kaliEdits[i]).undo();
            }
        }

        super.undo();
    } // undo

    /**
     * Redo keeps the same order as undo: the children first, then this edit.
     */
    public void redo()
    throws CannotRedoException {
        final KaliEdit[] kaliEdits = getEdits();
        if (kaliEdits != null) {
            for (int i = 0, numEdits = kaliEdits.length; i < numEdits; i++) {
                ((AbstractKaliEdit)kaliEdits[i]).redo();
            }
        }

        super.redo();
    } // redo

    public void die() {
        // The child array is fetched before super.die() runs, and the children are killed after
        // it.
        final KaliEdit[] kaliEdits = getEdits();

        super.die();
        if (kaliEdits != null) {
            for (int i = 0, numEdits = kaliEdits.length; i < numEdits; i++) {
                ((AbstractKaliEdit)kaliEdits[i]).die();
            }
        }
    } // die

    /**
     * An edit with no vertices added is not significant.
     */
    public boolean isSignificant() {
        return !undoData.isEmpty();
    }

    protected String getAttribute() {
        return "type";
    }

    public String getPresentationName() {
        return GUIResources.getText("label", "Layout");
    }

    public String getKaliEditName() {
        return "layout";
    }

    public void add(final Vertex2D vertex) {
        undoData.add(vertex);
    } // add

    /**
     * Example: vertices with IDs 4 and 9 give "4,9,"; the buffer reserves 12 characters per
     * vertex.
     */
    public Object getKaliEditValue() {
        if (vertexList == null) {
            final int len = undoData.size();
            final StringBuilder buf = new StringBuilder(12 * len);
            for (int i = 0; i < len; i++) {
                final Vertex2D vertex = (Vertex2D)undoData.get(i);
                buf.append(vertex.getID()).append(',');
            }

            vertexList = new String(buf);
        }

        return vertexList;
    } // getKaliEditValue

    public String getErrorStatusString() {
        // undoData holds one entry per vertex, so its size is the item count for the plural
        // message.
        return GUIResources.getPlural("errors", undoData.size(),
                        "Unable to layout the selected item.",
                        "Unable to layout the selected items.");
    }

    protected void fireEdit() {

    } // fireEdit

    protected void toggle() {

    } // toggle

    public String toString() {
        return "KE_layout type=" + attributes.get("type") + " id=" + getKaliEditID();
    } // toString

} // class Vertex2DLayoutEdit
