/*
 * Toggles the reference (vantage point) flag of vertices as a compound edit. Each distinct vertex
 * gets one ReferenceEdit child, which records whether the vertex was a reference when the child
 * was created. That recorded state picks "removereference" or "addreference" as the child's name.
 * fireEdit flips each child's flag and reports each child to the listeners, while toggle flips the
 * flag on the vertices themselves.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.util.Iterator;

public class Vertex2DReferenceEdit
extends AbstractCompoundKaliEdit
{

    private String vertexList;

    public Vertex2DReferenceEdit(final Graph2D graph) {
        super(graph);
    }

    public Vertex2DReferenceEdit(final Object graphID) {
        super(graphID);
    }

    public String getPresentationName() {
        return GUIResources.getText("label", "Set Vantage Point");
    }

    public String getKaliEditName() {
        // The compound has no request name of its own; requests are named by the children.
        return null;
    }

    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to change the reference point.");
    }

    public Object getKaliEditValue() {
        // Example: vertices 2 and 6 give "2,6,"; the list is built once and cached.
        if (vertexList == null) {
            final int len = undoData.size();
            final StringBuilder buf = new StringBuilder(10 * len);
            for (int i = 0; i < len; i++) {
                final Vertex2D vertex = (Vertex2D)undoData.get(i);
                buf.append(vertex.getID()).append(',');
            }

            vertexList = new String(buf);
        }

        return vertexList;
    } // getKaliEditValue

    public void addVertex(final Vertex2D vertex) {
        // The child is only created for a vertex not seen before, but undoData records the vertex
        // on every call.
        getEdit(attributes.get("name"), vertex);
        undoData.add(vertex);
    } // addVertex

    /**
     * For each child, its flag is flipped before the listeners are told, so they see the opposite
     * request name next time.
     */
    public void fireEdit() {
        for (final KaliEdit element : editArray) {
            final KaliEdit edit = element;

            ((ReferenceEdit)edit).toggle();

            for (final Iterator<KaliEditListener> itr = listeners.iterator(); itr.hasNext();) {
                final KaliEditListener listener = itr.next();
                listener.editFired(edit);
            }
        }
    } // fireEdit

    protected void toggle() {
        // Flips each vertex's reference flag from its current state, so calling this twice
        // restores the original flags.
        for (int i = 0; i < undoData.size(); i++) {
            final Vertex2D vertex = (Vertex2D)undoData.get(i);
            vertex.setReference(!vertex.isReference());
        }
    } // toggle

    /**
     * Matches children by vertex equality; when edits is null nothing is recorded.
     */
    protected void getEdit(final Object graphID, final Vertex2D vertex) {
        if (edits != null) {
            for (final Iterator<KaliEdit> itr = edits.iterator(); itr.hasNext();) {
                final ReferenceEdit edit = (ReferenceEdit)itr.next();
                if (vertex.equals(edit.vertex)) {
                    return;
                }
            }

            addKaliEdit(new ReferenceEdit(graphID, vertex));
        }
    } // getEdit

    protected class ReferenceEdit
    extends AbstractCompoundKaliEdit.MiniKaliEdit
    {
        /**
         * The vertex ID followed by a comma, the same shape as the compound's list.
         */
        private final String      value;
        private final Vertex2D    vertex;
        /**
         * Reference state captured at construction; true makes this a removal request and false an
         * addition.
         */
        private       boolean     reference;

        public ReferenceEdit(final Object graphID, final Vertex2D v) {
            super(graphID);
            // Example: a vertex with ID 12 that is already a reference gives value "12," and name
            // "removereference".
            value = v.getID().toString() + ",";
            vertex = v;
            reference = vertex.isReference();
        }

        public String getKaliEditName() {
            return reference ? "removereference" : "addreference";
        }

        public Object getKaliEditValue() {
            return value;
        }

        public String getErrorStatusString() {
            return reference ? GUIResources.getText("errors", "Unable to remove the reference point.") : GUIResources.getText("errors", "Unable to add a reference point.");
        }

        /**
         * Private, but the enclosing class calls it from fireEdit.
         */
        private void toggle() {
            reference = !reference;
        }

    } // class ReferenceEdit

} // class Vertex2DReferenceEdit
