/*
 * Shows or hides a dataset on a strip chart as an edit that can be toggled. The constructor
 * records the chart and dataset IDs, keeps the DataSet in undoData and sets visible to the
 * starting state. toggle flips visible and applies it to each stored DataSet. The edit name and
 * error text follow the current value of visible.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.DataSet;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class DataSetShowEdit extends AbstractKaliEdit
{
    private final String presentation;
    private boolean visible;

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public DataSetShowEdit(StripChart chart, DataSet dataset, boolean initialstate)
	{
		super(null);

        attributes.put("name", chart.getID());
        attributes.put("data", dataset.getID());
        this.visible = initialstate;
        this.undoData.add(dataset);
		// The label is fixed from the starting state and does not change when toggle flips
		// visible.
		this.presentation = this.visible ? GUIResources.getText("label", "Show Variable") : GUIResources.getText("label", "Hide Variable");
	}

	//***********************************************************************
    // Accessor Methods                                                  MISC
    //***********************************************************************

    public String getPresentationName() { return this.presentation; }

    public String getKaliEditName() { return this.visible ? "showdataset" : "hidedataset"; }

    public String getErrorStatusString()
    {
        return this.visible ? GUIResources.getText("errors", "Unable to show the dataset.") :
                              GUIResources.getText("errors", "Unable to hide the dataset.");
    }

    /*************************************************************************
     * Toggle                                                            MISC
     *************************************************************************/

    protected void toggle()
    {
        // Flips first, then applies. An edit created with true hides the dataset on the first
        // toggle and shows it on the second.
        this.visible = !this.visible;

        for (int i = 0; i < this.undoData.size(); i++)
        {
            DataSet dataset = (DataSet)this.undoData.get(i);
            dataset.setVisible(this.visible);
		}
	}
}
