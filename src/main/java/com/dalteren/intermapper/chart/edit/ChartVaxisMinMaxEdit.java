/*
 * Records a change to a vertical axis range on a strip chart as an edit that cannot be undone. The
 * chart ID, axis ID, lower and upper bounds, and two flags are stored as attributes.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

import java.math.BigDecimal;

public class ChartVaxisMinMaxEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = GUIResources.getText("label", "Axis Change");

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public ChartVaxisMinMaxEdit(StripChart chart, Object vaxisID, double min, double max, boolean adjustmax, int positiveonly)
	{
		super(null);
        attributes.put("name", chart.getID());
        attributes.put("vaxis", vaxisID);

		// new BigDecimal(double) keeps the exact binary value. So 0.1 is written as
		// 0.1000000000000000055511151231257827021181583404541015625, while a whole number such as
		// 100.0 comes out as "100".
		BigDecimal temp = new BigDecimal(min);
        attributes.put("min", temp.toString());
		temp = new BigDecimal(max);
        attributes.put("max", temp.toString());

        // adjustmax is stored as a "true" or "false" string, but positiveonly is stored as a
        // Boolean object. It is true for any value above zero: 1 gives true, while 0 or -1 give
        // false.
        attributes.put("adjustmax", adjustmax ? "true" : "false");
        attributes.put("positiveonly", positiveonly > 0);
	}

	//***********************************************************************
    // Accessor Methods                                                  MISC
    //***********************************************************************

    public boolean canUndo() { return false; }

    public boolean canRedo() { return false; }

    public String getPresentationName()
    {
        return PRESENTATION;
    }

    public String getKaliEditName() { return"chartvaxisminmaxchange"; }

    public String getErrorStatusString()
    {
        return GUIResources.getText("errors", "Unable to change the vertical axis.");
    }

    protected void toggle() { }
}
