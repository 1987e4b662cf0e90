/*
 * Changes the alignment (origin) of vertices as an "originchange" edit. edit applies the requested
 * alignment name to a vertex and returns the previous alignment, rendered as a name by convert.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

public class Vertex2DOriginEdit
extends AbstractVertexKaliEdit
{

    public Vertex2DOriginEdit(final Graph2D graph, final String origin) {
        super(graph, origin);
    }

    public String getPresentationName() {
        return GUIResources.getText("label", "Origin");
    }

    protected String getAttribute() {
        return "origin";
    }

    public String getKaliEditName() {
        return "originchange";
    }

    public String getErrorStatusString() {
        // Entries are counted in pairs, so half of undoData's size gives the item count.
        return GUIResources.getPlural("errors", undoData.size() / 2, "Unable to change the alignment of the selected item.", "Unable to change the alignment of the selected items.");
    }

    protected Object edit(final Vertex2D vertex, final Object attribute) {
        // The old numeric alignment is read before the setter replaces it, so it can be returned.
        final int alignment = vertex.getAlignment();
        vertex.setAlignment((String)attribute);

        return convert(alignment);
    } // edit

    // The alignment is a cell of a 3x3 grid: row = alignment / 3, column = alignment % 3.
    public static final String convert(final int alignment) {
        // Example: 5 gives row 1 "none" and column 2 "right", so "noneright"; 0 gives "topleft"
        // and 8 gives "bottomright".
        final StringBuilder posName = new StringBuilder(16);

        switch (alignment / 3) {
        case 0:
            posName.append("top");
            break;
        case 1:
            posName.append("none");
            break;
        case 2:
            posName.append("bottom");
            break;
        // Row values outside 0..2, from alignments of 9 or more or below 0, add no row part; 9,
        // for example, yields just "left".
        default:
            break;
        } // switch

        switch (alignment % 3) {
        case 0:
            posName.append("left");
            break;
        case 1:
            posName.append("none");
            break;
        case 2:
            posName.append("right");
            break;
        // A negative alignment gives a negative remainder and so adds no column part.
        default:
            break;
        } // switch

        return new String(posName);
    } // convert

} // class Vertex2DOriginEdit
