/*
 * Changes the shape and icon of vertices as a compound "shapechange" edit. undoData holds one
 * triple per vertex: the vertex, its shape and its icon. toggle swaps each stored shape and icon
 * with the vertex's current ones, so it both applies and reverses the change. Vertices sharing an
 * equal shape and the same icon object are grouped into one IconEdit child. Starting a wire group
 * also adds a Vertex2DWireResizeEdit with endpoint offsets computed from the wire's coordinates.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.Wire;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShapeWire;
import com.dalteren.kali.KaliEdit;

import java.util.Iterator;

import javax.swing.Icon;

public class Vertex2DShapeEdit
extends AbstractCompoundKaliEdit
{

    protected String vertexList;

    public Vertex2DShapeEdit(final Graph2D graph, final Object attribute, final Icon icon) {
        // A GenericIcon supplies its name as the icon ID; any other icon, or null, sends no
        // "iconid" attribute.
        this(graph, attribute, getIconID(icon));
    }

    public Vertex2DShapeEdit(final Graph2D graph, final Object attribute, final String iconid) {
        super(graph);
        attributes.put(getAttribute(), attribute);
        if (iconid != null) {
            attributes.put("iconid", iconid);
        }
    }

    public Vertex2DShapeEdit(final Object graphID, final Object attribute, final Icon icon) {
        this(graphID, attribute, getIconID(icon));
    }

    public Vertex2DShapeEdit(final Object graphID, final Object attribute, final String iconid) {
        super(graphID);
        attributes.put(getAttribute(), attribute);
        if (iconid != null) {
            attributes.put("iconid", iconid);
        }
    }

    protected String getAttribute() {
        return "shape";
    }

    public String getPresentationName() {
        return GUIResources.getText("label", "Icon");
    }

    public String getKaliEditName() {
        return "shapechange";
    }

    public String getErrorStatusString() {
        return GUIResources.getText("errors", "Unable to change the shape of the selected items.");
    }

    /**
     * The order of the three entries is fixed; toggle and getKaliEditValue both step through
     * undoData in triples.
     */
    public void add(final Vertex2D vertex, final Object shape, final Icon icon) {
        getEdit(attributes.get("name"), vertex, shape, icon);
        undoData.add(vertex);
        undoData.add(shape);
        undoData.add(icon);
    }

    public Object getKaliEditValue() {
        if (vertexList == null) {
            final int len = undoData.size();
            // Example: triples for vertices 3 and 11 give "3,11,"; only every third entry is read.
            final StringBuilder buf = new StringBuilder(6 * len);
            for (int i = 0; i < len; i += 3) {
                final Vertex2D vertex = (Vertex2D)undoData.get(i);
                buf.append(vertex.getID()).append(',');
            }

            vertexList = new String(buf);
        }

        return vertexList;
    } // getKaliEditValue

    /**
     * Each triple is visited once: the two i++ steps inside the body plus the loop's own step
     * advance by three.
     */
    protected void toggle() {
        for (int i = 0; i < undoData.size(); i++) {
            final Vertex2D vertex = (Vertex2D)undoData.get(i++);
            final Object attribute = undoData.get(i);
            // The vertex's current shape and icon replace the stored ones before the stored ones
            // are applied, so a second call puts back the originals.
            undoData.set(i++, vertex.getUI());
            final Icon icon = (Icon)undoData.get(i);
            undoData.set(i, vertex.getIcon());

            vertex.setUI((Vertex2DShape)attribute);
            vertex.setIcon(icon);
        }
    } // toggle

    protected void getEdit(final Object graphID, final Vertex2D vertex, final Object shape, final Icon icon) {
        if (edits != null) {
            for (final Iterator<KaliEdit> itr = edits.iterator(); itr.hasNext();) {
                final Object next = itr.next();

                // Children also include wire resize edits, so only IconEdit children are checked
                // for grouping.
                if (next instanceof IconEdit) {
                    final IconEdit edit = (IconEdit)next;
                    // Shapes are compared with equals but icons by identity, so equal but distinct
                    // icon objects form separate groups.
                    if (shape.equals(edit.shape) && (icon == edit.icon)) {
                        edit.addVertex(vertex);
                        return;
                    }
                }
            }

            addKaliEdit(new IconEdit(graphID, vertex, shape, icon));

            // Only a new group gets a wire resize; a vertex joining an existing group adds none.
            if ((icon != null) && (shape instanceof Vertex2DShapeWire)) {
                final Wire wire = (Wire)icon;
                int x1 = wire.getX1();
                int y1 = wire.getY1();
                int x2 = wire.getX2();
                int y2 = wire.getY2();

                final int wireCenterX = (x1 + x2) / 2;
                final int wireCenterY = (y1 + y2) / 2;

                // The reference segment is vertical, 50 units long and centred on the wire, from
                // 25 above the centre to 25 below it.
                int dsx = wireCenterX;
                int dsy = wireCenterY - 25;
                int dex = wireCenterX;
                int dey = wireCenterY + 25;

                if (dsy >= dey) {
                    final int dx = x2 - x1;
                    final int dy = y2 - y1;
                    dsx += dx;
                    dsy += dy;
                    dex -= dx;
                    dey -= dy;
                }

                // Each delta is the wire's real endpoint minus the reference point. Example: wire
                // (0,0)-(100,0) gives centre (50,0), reference (50,-25)-(50,25), and deltas -50,
                // 25, 50, -25.
                dsx = x1 - dsx;
                dsy = y1 - dsy;
                dex = x2 - dex;
                dey = y2 - dey;

                final Vertex2DWireResizeEdit wireEdit = new Vertex2DWireResizeEdit(null, vertex, dsx, dsy, dex, dey);
                // The resize edit is built without a graph and gets its graph ID through the
                // "name" attribute.
                wireEdit.attributes.put("name", graphID);

                addKaliEdit(wireEdit);
            }
        }
    } // getEdit

    private static String getIconID(final Icon icon) {
        return (icon instanceof GenericIcon) ? ((GenericIcon)icon).getName() : null;
    } // getIconID

    /**
     * One child per shape and icon group; its value accumulates the IDs of every vertex in the
     * group.
     */
    protected class IconEdit
    extends AbstractCompoundKaliEdit.MiniKaliEdit
    {

        final Object shape;
        final Icon   icon;
        private String value;

        public IconEdit(final Object graphID, final Vertex2D vertex, final Object vertexShape, final Icon vertexIcon) {
            super(graphID);
            value = vertex.getID().toString() + ",";

            shape = vertexShape;
            miniAttributes.put(Vertex2DShapeEdit.this.getAttribute(), vertexShape);

            icon = vertexIcon;
            if (vertexIcon instanceof GenericIcon) {
                miniAttributes.put("iconid", ((GenericIcon)vertexIcon).getName());
            }
        } // IconEdit

        public void addVertex(final Vertex2D vertex) {
            final String IDstr = vertex.getID().toString();

            // Appends the new ID and a comma; for example, "3," becomes "3,11," after vertex 11 is
            // added.
            final StringBuilder buf = new StringBuilder(value.length() + IDstr.length() + 1);
            buf.append(value).append(IDstr).append(',');
            value = new String(buf);
        } // addVertex

        public Object getKaliEditValue() {
            return value;
        }

    } // class IconEdit

} // class Vertex2DShapeEdit
