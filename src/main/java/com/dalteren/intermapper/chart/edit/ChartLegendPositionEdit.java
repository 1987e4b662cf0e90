/*
 * Records a move of a strip chart's legend as an edit that cannot be undone. Its attributes hold
 * the chart ID and the position object. Undo, redo and toggle do nothing, so the edit only carries
 * data to whatever reads its attributes.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class ChartLegendPositionEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = GUIResources.getText("label", "Legend Position");

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public ChartLegendPositionEdit(StripChart chart, Object position)
	{
		super(null);
        attributes.put("name", chart.getID());
        // The position is stored as the object passed in, without converting it to a string.
        attributes.put("legend", position);
	}

	//***********************************************************************
    // Accessor Methods                                                  MISC
    //***********************************************************************

	public boolean canUndo()
	{
		return (false);
	}

	public boolean canRedo()
	{
		return (false);
	}

    public String getPresentationName()
    {
        return PRESENTATION;
    }

    public String getKaliEditName()
    {
        return "chartlegendchange";
    }

    public String getErrorStatusString()
    {
        return com.dalteren.gui.GUIResources.getText("errors", "Unable to change the legend position.");
    }

    protected void toggle() { }
}
