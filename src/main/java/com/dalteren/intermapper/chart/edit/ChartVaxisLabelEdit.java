/*
 * Records a new label and prefix for one vertical axis of a strip chart as an edit that cannot be
 * undone. The attributes name the chart by ID, pick the axis by vaxisID, and carry the label text
 * and the prefix.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class ChartVaxisLabelEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = GUIResources.getText("label", "Axis Rename");

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public ChartVaxisLabelEdit(StripChart chart, Object vaxisID, String name, String prefix)
	{
		super(null);
        attributes.put("name", chart.getID());
        // The chart ID alone does not pick an axis, so the axis ID is stored beside it.
        attributes.put("vaxis", vaxisID);
        attributes.put("label", name);
        attributes.put("prefix", prefix);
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
        return "chartvaxislabelchange";
    }

    public String getErrorStatusString()
    {
        return GUIResources.getText("errors", "Unable to change the axis label.");
    }

    /**
     * There is nothing to flip, because canUndo and canRedo both return false.
     */
    protected void toggle() { }
}
