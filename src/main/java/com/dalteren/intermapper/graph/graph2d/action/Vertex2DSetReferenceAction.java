/*
 * Toggles the reference flag (shown to the user as the vantage point) of the one selected vertex
 * as a single undoable edit, first flipping the map's existing reference point so the old one is
 * cleared. The menu label switches between "Set" and "Clear" based on the selected vertex's
 * current flag and is refreshed after the edit fires and on selection changes. Two companion
 * actions, one for set and one for clear, each enable themselves only when their direction applies
 * and delegate to the same toggle.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DReferenceEdit;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class Vertex2DSetReferenceAction extends SelectedEditAction
    implements KaliEditListener
{
    private final Vertex2DReferenceAction setAction;
    private final Vertex2DReferenceAction clearAction;

    public Vertex2DSetReferenceAction(CIMDocPanel panel)
    {
        super("toggle-reference-point", panel);
        setAction = new Vertex2DReferenceAction(true);
        clearAction = new Vertex2DReferenceAction(false);
    }

    @Override
    public void setEnabled(boolean b)
    {
        // Enabled only when exactly one vertex is selected. setAction is null while the superclass
        // constructor is still running, so the guard covers any setEnabled call made from there.
        super.setEnabled(b && (docPanel.getSelectedVertexCount() == 1));
        if(setAction != null)
        {
            setAction.setEnabled(isEnabled());
            clearAction.setEnabled(isEnabled());
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Vertex2DReferenceEdit edit = null;

        Vertex2D ref = null;
        // Only the first reference point the map returns is flipped; any later ones are left
        // alone.
        Iterator<Vertex2D> itr = map.getReferencePoints();
        if(itr.hasNext())
        {
            ref = itr.next();
            edit = new Vertex2DReferenceEdit(map);
            ref.setReference(!ref.isReference());
            edit.addVertex(ref);
        }

        itr = docPanel.getSelectedVertices();
        if(itr.hasNext())
        {
            Vertex2D vertex = itr.next();
            // If the selected vertex is the reference point flipped above, it is skipped so it is
            // not flipped back. For example, selecting the current reference clears it once, while
            // selecting another vertex clears the old reference and sets the new one.
            if((vertex != null) && !vertex.equals(ref))
            {
                if(edit == null)
                {
                    edit = new Vertex2DReferenceEdit(map);
                }

                vertex.setReference(!vertex.isReference());
                edit.addVertex(vertex);
            }
        }

        if(edit != null)
        {
            // The listener is registered before fireEdit, so editFired runs labelChange and the
            // label matches the new flag.
            edit.end();
            edit.addEditListener(this);
            map.postEdit(edit);
            edit.fireEdit();
        }
    }

    @Override
    public void editFired(KaliEdit edit)
    {
        labelChange();
    }

    public Action getSetAction()
    {
        return setAction;
    }

    public Action getClearAction()
    {
        return clearAction;
    }

    @Override
    protected void selectionChanged()
    {
        super.selectionChanged();

        labelChange();
    }

    /**
     * The label follows the first selected vertex: "Set" when its flag is off, "Clear" when on. A
     * null first entry keeps the current name. An empty selection leaves both the label and the
     * sub-actions unchanged.
     */
    protected void labelChange()
    {
        Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
        if(itr.hasNext())
        {
            Object newName;
            Vertex2D vertex = itr.next();
            if(vertex != null)
            {
                if(!vertex.isReference())
                {
                    newName = GUIResources.getText("label", "Set Vantage Point");
                }
                else
                {
                    newName = GUIResources.getText("label", "Clear Vantage Point");
                }
            }
            else
            {
                newName = getValue(Action.NAME);
            }
            setAction.setEnabled(isEnabled());
            clearAction.setEnabled(isEnabled());
            putValue(Action.NAME, newName);
        }
    }

    protected class Vertex2DReferenceAction extends AbstractAction
    {
        private final boolean setRef;

        public Vertex2DReferenceAction(final boolean state)
        {
            super(state ? "set-reference-point" : "clear-reference-point");
            setRef = state;
        }

        @Override
        public void setEnabled(boolean b)
        {
            // A sub-action needs the outer action enabled, then looks at the first non-null
            // selected vertex. The set variant is enabled while that vertex is not a reference and
            // the clear variant while it is. If every entry is null, only clear stays enabled.
            boolean isEnabled = b && Vertex2DSetReferenceAction.this.isEnabled();
            if(isEnabled)
            {
                Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
                Vertex2D vertex = null;
                while((vertex == null) && itr.hasNext())
                {
                    vertex = itr.next();
                }
                if(itr.hasNext())
                {
                    // we should never get here since this action is only enabled if there's only one
                    // selected vertex
                }
                else if(vertex == null)
                {
                    isEnabled = !setRef;
                }
                else
                {
                    isEnabled = (setRef == !vertex.isReference());
                }
            }

            super.setEnabled(isEnabled);
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            // Both variants run the same toggle, so the direction comes from the vertex's current
            // flag, not from setRef.
            Vertex2DSetReferenceAction.this.actionPerformed(evt);
        }
    }
}
