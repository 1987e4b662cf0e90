/*
 * Takes a snapshot of one dataset's line appearance as an edit that cannot be undone. The chart
 * ID, dataset ID, dot style, line style, color name and axis are read from the DataSet when the
 * edit is built.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.DataSet;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class DataSetLineChangeEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = GUIResources.getText("label", "Line Change");

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public DataSetLineChangeEdit(StripChart chart, DataSet data)
	{
		// No graph is given, so the chart and the dataset are identified only by the IDs in the
		// attributes.
		super(null);
        attributes.put("name", chart.getID());
        attributes.put("data", data.getID());
        // Values are read once here, so later changes to the DataSet are not reflected in this
        // edit.
        attributes.put("dotstyle", data.getDotStyle());
        attributes.put("linestyle", data.getLineStyle());
        attributes.put("color", data.getColorName());
        attributes.put("vaxis", data.getAxis());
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
		return (false);
	}

    public String getPresentationName()
    {
        return PRESENTATION;
    }

    public String getKaliEditName()
    {
        return "datasetlinechange";
    }

    public String getErrorStatusString()
    {
        return GUIResources.getText("errors", "Unable to change the line style.");
    }

    /**
     * Empty because canUndo and canRedo both return false.
     */
    protected void toggle() { }
}
