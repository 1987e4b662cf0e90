package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.EditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShowEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
  * Action that unhides hidden networks which have no connected edges.
  *
  * @see Map#getHiddenVertexCount
  */
public class ShowOrphanedNetworksAction extends EditAction
{
   /**
     * Constructs a new <code>ShowOrphanedNetworksAction</code> object.
     *
     * @param   document    the <code>CIMDocPanel</code> this action
     *                      is associated with
     */
   public ShowOrphanedNetworksAction(final CIMDocPanel document)
   {
      super("show-orphaned-networks", document);
   }


   /**
     * Enables or disables this action. If this action is enabled the
     * <code>Map</code> must be in edit mode (cf.
     * {@link Map#setEditing setEditing}), at least one
     * vertex must be hidden (cf.
     * {@link Map#getHiddenVertexCount getHiddenVertexCount})
     * and at least one hidden vertex must have no edges.
     *
     * @param   enable      <code>true</code> if this action
     *                      should be enabled; otherwise
     *                      <code>false</code>.
     */
   public void setEnabled(final boolean enable)
   {
      // The cheap checks run first, so the scan of hidden vertices in isHiddenOrphans happens only
      // for an editable map that has at least one hidden vertex.
      super.setEnabled(enable && map != null && map.isEditing()
         && map.getHiddenVertexCount() > 0 && isHiddenOrphans());
   }


   /**
     * Sets the <code>Map</code> this action is associated with.
     *
     * @param   graph       the new <code>Map</code>.
     */
   public void setMap(final Map graph)
   {
      // The "hidden" listener moves from the old map to the new one. The guard keeps a map that is
      // set twice from getting a second registration.
      if (map != graph)
      {
         if (map != null)
            map.removePropertyChangeListener("hidden", propertyChangeDelegate);

         if (graph != null)
            graph.addPropertyChangeListener("hidden", propertyChangeDelegate);

         super.setMap(graph);
      }
   }


   /**
     * Updates the enabled state when the number of hidden vertices changes.
     *
     * @param   evt         a <code>PropertyChangeEvent</code>
     */
   public void propertyChange(final PropertyChangeEvent evt)
   {
      final String type = evt.getPropertyName();

      if ("hidden".equals(type))
      {
         Object value = evt.getOldValue();
         final int oldHidden;

         // A missing or non-numeric value counts as zero hidden vertices, so it always leads to a
         // full recheck.
         if (value instanceof Number)
            oldHidden = ((Number)value).intValue();
         else
            oldHidden = 0;

         value = evt.getNewValue();
         final int newHidden;

         if (value instanceof Number)
            newHidden = ((Number)value).intValue();
         else
            newHidden = 0;

         final boolean wasEnabled = isEnabled();
         final boolean isHidden = newHidden > 0;

         // Recheck only when the state can flip: nothing is hidden now, nothing was hidden before,
         // more are hidden while disabled (a new one may be an orphan), or fewer while enabled
         // (the last orphan may be gone). Other changes keep the current state.
         if (!isHidden || oldHidden <= 0 || (newHidden > oldHidden && !wasEnabled)
            || (newHidden < oldHidden && wasEnabled))
         {
            setEnabled(isHidden);
         }
      }
      else
      {
         super.propertyChange(evt);
      }
   }


   /**
     * Unhides all orphaned networks.
     *
     * @param   evt         an <code>ActionEvent</code>
     *
     * @see Map#getHiddenVertices
     * @see Map#setVerticesVisible(List, boolean)
     * @see Vertex2D#getEdgesEnteringCount
     * @see Vertex2D#getEdgesLeavingCount
     */
   public void actionPerformed(final ActionEvent evt)
   {
      final List<Vertex2D> affectedVertices = new LinkedList<Vertex2D>();
      final List<Vertex2D> vertexlist = map.getHiddenVertices();
      // One edit collects every vertex, so a single undo hides them all again.
      final Vertex2DShowEdit edit = new Vertex2DShowEdit(map, true);

      for (final Iterator<Vertex2D> itr = vertexlist.iterator(); itr.hasNext();)
      {
         final Vertex2D vertex = itr.next();

         if (vertex.getType() == Vertex2D.NETWORK && !vertex.isVisible()
            && vertex.getEdgesEnteringCount() == 0 && vertex.getEdgesLeavingCount() == 0)
         {
            affectedVertices.add(vertex);
            edit.addVertex(vertex);
         }
      }

      // The vertices become visible before the edit selects them and is posted.
      map.setVerticesVisible(affectedVertices, true);
      edit.selectVertices();
      map.postEdit(edit);
      vertexlist.clear();
   }


   /**
     *
     * @return              always <code>true</code>.
     */
   protected boolean isDocumentModal()
   {
      return true;
   }


   /**
     * Returns true if at least one hidden orphan is present in the Map.
     *
     * @return      <code>true</code> if at least one hidden orphan is present
     */
   private boolean isHiddenOrphans()
   {
      boolean hiddenOrphans = false;

      if (map != null && map.getHiddenVertexCount() > 0)
      {
            Vertex2D vertex;
            // The loop stops at the first hidden vertex with no entering or leaving edges. Null
            // entries are skipped.
            for(final Iterator<Vertex2D> itr = map.getHiddenVertices().iterator(); itr.hasNext() && !hiddenOrphans ;)
            {
               if ((vertex = itr.next()) != null)
               {
                  hiddenOrphans = (vertex.getEdgesEnteringCount() == 0 && vertex.getEdgesLeavingCount() == 0);
               }
            }
      }

      return hiddenOrphans;
   }
}
