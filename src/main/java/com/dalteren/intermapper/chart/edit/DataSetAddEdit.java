/*
 * Adds or removes one dataset on a chart of a map, and can be toggled between the two. The
 * constructor fixes the direction in state and stores the dataset ID in undoData. fire acts on
 * each stored ID: when removing, it first deletes the ID from the open strip chart's model, and in
 * both cases it passes the edit to map.fireEdit. toggle flips state and fires again, but only when
 * the map exists, is enabled and is editable.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

import java.text.MessageFormat;

public class DataSetAddEdit extends AbstractKaliEdit
{
    private final Object chartID;
    private final Map map;
    private final String presentation;
    private final String errorStatus;

    private boolean state;

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public DataSetAddEdit(Map m, String chartName, Object chartID, Object datasetID, boolean add)
	{
		super(null);

		this.chartID = chartID;
        attributes.put("name", chartID);
        attributes.put("data", datasetID);

		this.map = m;
		this.state = add;
		// The label follows the starting direction only; after a toggle getKaliEditName changes
		// but this text does not.
		this.presentation = this.state ? GUIResources.getText("label", "Add Variable") : GUIResources.getText("label", "Remove Variable");
		String err = GUIResources.getText("errors", "Unable to add data to {0}.");
		// For a chart named "CPU" and unchanged resource text, this gives "Unable to add data to
		// CPU.".
		this.errorStatus = MessageFormat.format(err, new Object[]{chartName});

        this.undoData.add(datasetID);
	}

	//***********************************************************************
    // Accessor Methods                                                  MISC
    //***********************************************************************

    public String getPresentationName()
    {
        return this.presentation;
    }

    public String getKaliEditName()
    {
        return this.state ? "adddataset" : "removedataset";
    }

    public String getErrorStatusString()
    {
        return this.errorStatus;
    }

    public void fire()
    {
        for (int i = 0; i < undoData.size(); i++)
        {
            Object datasetID = undoData.get(i);
            if (this.state)
            {
                map.fireEdit(this);
            }
            else
            {
                // If the chart window is not open, the local model is left alone and only the edit
                // is fired.
                StripChartWindow stripchart = map.getChartManager().getStripChartWindow(chartID);
                if (stripchart != null) stripchart.getStripChart().getModel().removeID(datasetID);
                map.fireEdit(this);
            }
        }	// end for loop through undoData
    }		// end fire()

    protected void toggle()
    {
		// A null, disabled or read-only map gets error feedback instead. State only flips when the
		// edit can actually be fired again.
		if (map == null || !map.isEnabled() || !map.isEditable()) CDebug.provideErrorFeedback(map);
		else
		{
			this.state = !this.state;
			fire();
		}
	}
}
