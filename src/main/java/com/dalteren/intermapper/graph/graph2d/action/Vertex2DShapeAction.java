/*
 * Opens an icon editor dialog for a list of vertices; when the user picks a shape or an icon, it
 * applies the choice to each vertex that differs and posts one shape edit. That edit records each
 * changed vertex's previous UI and icon. The static setShape lets other callers supply their own
 * parent component and an optional listener for the edit.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.EditIconDialog;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.kali.KaliEditListener;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class Vertex2DShapeAction extends SelectedEditAction
{
    public Vertex2DShapeAction(CIMDocPanel panel)
    {
        super("vertex-shape-action", panel);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Null entries are kept here; the selection listener skips them when it applies the
        // change.
        List<Vertex2D> vertices = new LinkedList<Vertex2D>();

        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while(itr.hasNext())
        {
            vertices.add(itr.next());
        }

        setShape(map, map, vertices, null);
    }

    public static void setShape(Component comp, Map map, List<Vertex2D> vertices,
        KaliEditListener listener)
    {
        // A null map opens nothing.
        if (map != null)
        {
            // Try to obtain a frame from whatever comp that was passed in to us
            Frame f = null;
            if(comp instanceof Frame)
            {
                f = (Frame)comp;
            }
            else if(comp != null)
            {
                // getFrameForComponent falls back to the shared root frame when no Frame ancestor
                // exists, so the map-based lookups below only run when comp is null.
                f = JOptionPane.getFrameForComponent(comp);
            }

            // If we couldn't get one from parameters passed in, try from the map
            if(f == null)
            {
                Window win = map.getWindowAncestor();
                if(win instanceof Frame)
                {
                    f = (Frame) win;
                }

                if(f == null)
                {
                    if(win != null)
                    {
                        f = JOptionPane.getFrameForComponent(win);
                    }
                }
            }

            // Try to get a frame one more time from the map itself
            if(f == null)
            {
                f = JOptionPane.getFrameForComponent(map);
            }

            EditIconDialog iconEditor = new EditIconDialog(f);

            // The dialog receives an iterator over the vertices, while the listener keeps the list
            // itself to apply the change later.
            iconEditor.editIcon(map, vertices.iterator(), new EditIconListener(map, vertices, iconEditor, listener));
        }
    }

    private static class EditIconListener
        implements EditIconDialog.IconSelectionListener
    {
        private final Map mMap;
        private final EditIconDialog iconEditor;
        private final KaliEditListener listener;
        private final List<Vertex2D> vertices;

        public EditIconListener(Map map, List<Vertex2D> vertices, EditIconDialog iconEditor, KaliEditListener l)
        {
            mMap = map;
            this.iconEditor = iconEditor;
            listener = l;
            this.vertices = vertices;
        }

        @Override
        public void iconSelected(Icon icon, String iconsetID)
        {
            // A null icon means no selection was made, so nothing changes.
            if(icon != null)
            {
                Vertex2DShape.Shape shape;

                // In shape mode the icon is discarded, so the vertices get the chosen shape and no
                // icon. Otherwise the shape is the icon type.
                if(iconEditor.isShape())
                {
                    shape = iconEditor.getSelectedShape();
                    icon = null;
                }
                else
                {
                    shape = Vertex2DShape.Shape.icon;
                }

                // The icon type needs a non-null icon. In shape mode the icon is null, but the
                // shape is not the icon type, so the check still passes.
                if((shape != null) && (mMap != null) && ((Vertex2DShape.Shape.icon != shape) || (icon != null)))
                {
                    Vertex2DShapeEdit edit = new Vertex2DShapeEdit(mMap, shape, icon);

                    Iterator<Vertex2D> itr = vertices.iterator();
                    boolean isWire = (Vertex2DShape.Shape.wire == shape);
                    while(itr.hasNext())
                    {
                        Vertex2D vertex = itr.next();
                        if(vertex != null)
                        {
                            // The cast assumes each vertex's UI is a Vertex2DShape.
                            Vertex2DShape vertexUI = (Vertex2DShape)vertex.getUI();
                            if(vertexUI != null)
                            {
                                Vertex2DShape.Shape vertexShape = vertexUI.getType();
                                // The icon is compared by reference, so only a different icon
                                // object counts as a change. The old UI and icon are recorded
                                // before the vertex is modified, so the edit keeps the prior
                                // state.
                                if(!shape.equals(vertexShape) || (vertex.getIcon() != icon))
                                {
                                    // only if the type of shape, or icon, actually changes
                                    edit.add(vertex, vertexUI, vertex.getIcon());
                                    vertex.setShape(shape);
                                    // The wire shape leaves the vertex's existing icon in place.
                                    if(!isWire)
                                    {
                                        vertex.setIcon(icon);
                                    }
                                }
                            }
                        }
                    }
                    // The edit is ended and posted even when no vertex was added to it.
                    edit.end();

                    if (listener != null)
                        edit.addEditListener(listener);

                    mMap.postEdit(edit);
                }
            }
        }
    }
}
