/*
 * Records a link click on a graph as an edit that cannot be undone or redone. The edit carries the
 * click's target and code in its attributes.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class AnchorClickEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = "Link Click";

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public AnchorClickEdit(Graph2D graph, Object target, Object code)
	{
		super(graph);

		// The target is optional: when it is null no "target" entry is added, but "code" is always
		// put, even when it is null.
		if (target != null) attributes.put("target", target);
		attributes.put("code", code);
	}

	//***********************************************************************
    // Accessor Methods                                                  MISC
    //***********************************************************************

    public boolean canUndo()
    {
        return false;
    }

    public boolean canRedo()
    {
        return false;
    }

    @Override
    public String getPresentationName()
    {
        return PRESENTATION;
    }

    public String getKaliEditName()
    {
        return "anchorclick";
    }

    /**
     * Does nothing, since canUndo and canRedo both return false and there is no earlier state to
     * flip back to.
     */
    protected void toggle()
    {
    }
}
