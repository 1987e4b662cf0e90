/*
 * Sets the point size of the labels on the selected vertices from the fixed SIZES list. doAction
 * parses the chosen size, records each changed vertex's previous size in an undoable edit, applies
 * the new size, and posts the edit only when something changed. selectionChanged checks the size
 * that matches the shared integer font size of the selection, or clears the check when sizes
 * differ.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedToggleEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextSizeEdit;

import java.awt.Font;
import java.util.Iterator;

/**
 * Vertex2DTextSizeAction sets icon or text vertex labels' size.
 */
public
class Vertex2DTextSizeAction extends SelectedToggleEditAction {
    
    /**
     * Each string is both the menu label and the command passed to doAction.
     */
    public static final String[] SIZES = {"9", "10", "11", "12", "14", "18", "24", "36", "48", "72"};
    
    public
    Vertex2DTextSizeAction(CIMDocPanel owner) {
        super("text-size-action", owner);
    }
    
    public
    void doAction(String size) {
        
        float ptSize;
        try {
            // A non-numeric command beeps and returns before any edit is created, so nothing
            // changes.
            ptSize = Float.parseFloat(size);
        } catch (NumberFormatException nfe) {
            map.getToolkit().beep();
            return;
        }
        
        Vertex2DTextSizeEdit edit = new Vertex2DTextSizeEdit(map, size);
        
        Graph2D mGraph2D = map;
        
        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = itr.next();
            if (vertex != null) {

                Font f = vertex.getFont();
                // A vertex with no font gets -1, which never equals a parsed size, so such a
                // vertex is always given the new size and its old size is recorded as "-1.0".
                float fSize = (f != null) ? f.getSize2D() : -1;
                
                // For example, choosing "14" on a 12-point label records "12.0" and sets 14; a
                // label already at 14.0 is left alone and not recorded.
                if (ptSize != fSize) {
                    
                    edit.add(vertex, String.valueOf(fSize));
                    
                    vertex.setFont(null, null, size);
                    
                }
            }
        }

        edit.end();

        // Only an edit that changed at least one vertex is posted and checked in the menu;
        // otherwise the edit is dropped.
        if (edit.isSignificant()) {
            edit.addEditListener(this);
            mGraph2D.postEdit(edit);

            setSelectedItem(size);
        }
    }
    
    /**
     * Checks for changed selection feature values.
     */
    protected
    void selectionChanged() {
        
        super.selectionChanged();

        String name = null;
        
        if (map != null && map.isEnabled() && map.isEditing() && map.getSelectedVertexCount() > 0) {
            
            int size = -1;
                
            Iterator<Vertex2D> itr = map.getSelectedVertices();
            while (itr.hasNext()) {
                Vertex2D vertex = itr.next();
                
                if (vertex == null) continue;

                Font vFont = vertex.getFont();
                
                // Vertices without a font are ignored, so they neither set nor break the shared
                // size.
                if (vFont == null) continue;
                
                if (size < 0) {
                    // Uses the integer point size, so the result can match the integer strings in
                    // SIZES. For example, 12 and 12 gives "12", while 12 and 14 gives -1, which
                    // leaves nothing checked.
                    size = vFont.getSize();
                } else if (size != vFont.getSize()) {
                    size = -1;
                    break;
                }
            }
            if (size > 0) {
                name = String.valueOf(size);
            }

        }

        setSelectedItem(name);
        
    }

    /**
     * Populates the specified menu with the sizes available for use to change the label size for selected text vertices.
     */
    public
    void initMenu(GenericMenu menu, GenericMenuFactory factory) {
        initMenu(menu, SIZES, SIZES, factory);
    }
    
}
