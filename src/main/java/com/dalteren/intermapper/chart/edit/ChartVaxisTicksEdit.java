/*
 * Records tick settings for one vertical axis of a strip chart as an edit that cannot be undone.
 * The chart ID, axis ID, major and minor tick counts and a scale object go into the attributes.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class ChartVaxisTicksEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = GUIResources.getText("label", "Axis Change");

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public ChartVaxisTicksEdit(StripChart chart, Object vaxisID, int ticks, int subticks, Object scale)
	{
		super(null);
        attributes.put("name", chart.getID());
        attributes.put("vaxis", vaxisID);
        // Tick counts are stored as decimal strings, so 5 becomes "5"; the scale object is stored
        // as given.
        attributes.put("ticks", String.valueOf(ticks));
        attributes.put("subticks", String.valueOf(subticks));
        attributes.put("scale", scale);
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
        return "chartvaxistickschange";
    }

    public String getErrorStatusString()
    {
        // Uses the same error text as the axis min/max edit, so both failures read the same to the
        // user.
        return GUIResources.getText("errors", "Unable to change the vertical axis.");
    }

    protected void toggle() { }
}
