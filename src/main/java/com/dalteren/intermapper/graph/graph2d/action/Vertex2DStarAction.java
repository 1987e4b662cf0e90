/*
 * Posts a single layout edit named "star", with no argument, covering every non-null selected
 * vertex. The edit is built and posted even when the selection is empty or every entry is null,
 * and the positions themselves are left to the layout edit.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class Vertex2DStarAction extends SelectedEditAction
{
    public Vertex2DStarAction(CIMDocPanel panel)
    {
        super("layout-star", panel);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Graph2D graph2D = map;
        Vertex2DLayoutEdit edit = new Vertex2DLayoutEdit(graph2D, "star", null);

        Iterator<Vertex2D> itr = map.getSelectedVertices();
        while(itr.hasNext())
        {
            Vertex2D vertex = itr.next();
            if(vertex != null)
            {
                edit.add(vertex);
            }
        }

        graph2D.postEdit(edit);
    }
}
