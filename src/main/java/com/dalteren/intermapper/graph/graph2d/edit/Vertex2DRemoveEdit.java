/*
 * Removes vertices as a single "removevertex" edit whose value is the comma-terminated list of
 * vertex IDs. The edit cannot be undone or redone, ignores listeners, and adds a "delete"
 * attribute only when asked for. It counts as significant only once at least one ID has been
 * added.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEditListener;

public class Vertex2DRemoveEdit
extends AbstractKaliEdit
{

    /**
     * Cached ID list; set to null whenever a new ID arrives so the next call rebuilds it.
     */
    private       String    idList;

    public Vertex2DRemoveEdit(final Graph2D graph, final boolean delete) {
        super(graph);

        if (delete) {
            attributes.put("delete", Boolean.TRUE);
        }
    } // Vertex2DRemoveEdit

    public Vertex2DRemoveEdit(final Graph2D graph) {
        this(graph, false);
    } // Vertex2DRemoveEdit

    public boolean canUndo() {
        return false;
    }

    public boolean canRedo() {
        return false;
    }

    public boolean isSignificant() {
        return super.isSignificant() && !undoData.isEmpty();
    } // isSignificant

    public String getPresentationName() {
        return GUIResources.getText("button", "Remove");
    }

    public void addID(final Object vertexID) {
        // Duplicate IDs are skipped: adding 5, 8 and then 5 again gives the value "5,8,".
        if (!undoData.contains(vertexID)) {
            undoData.add(vertexID);
            idList = null;
        }
    } // addID

    public String getKaliEditName() {
        return "removevertex";
    }

    public Object getKaliEditValue() {
        if (idList == null) {
            final StringBuilder buf = new StringBuilder(10 * undoData.size());
            for (final Object o : undoData) {
                buf.append(o).append(',');
            }

            idList = new String(buf);
        }

        return idList;
    } // getKaliEditValue

    public String getErrorStatusString() {
        // undoData holds one ID per item, so its size picks the singular or plural message.
        return GUIResources.getPlural("errors", undoData.size(), "Unable to remove the selected item.", "Unable to remove the selected items.");
    }

    public void addEditListener(final KaliEditListener listener) {

    } // addEditListener

    protected void toggle() {

    } // toggle

} // class Vertex2DRemoveEdit
