/*
 * Records the current order of a strip chart's datasets as an edit that cannot be undone. The
 * constructor copies the chart model's datasets into undoData in iteration order. getKaliEditValue
 * turns them into a comma-separated ID list, built on the first call and cached in datasetlist.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.chart.DataSet;
import com.dalteren.intermapper.chart.DataSetList;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

import java.util.Iterator;

public class DataSetReorderEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = GUIResources.getText("label", "Order Change");
	protected String	datasetlist;

	//***********************************************************************
	// Constructors                                                      INIT
	//***********************************************************************

	public DataSetReorderEdit(StripChart chart)
	{
        super(null);

        attributes.put("name", chart.getID());

        DataSetList datasets = chart.getModel();
        // The model's iteration order is the order being recorded, and the list of members is
        // fixed at this point.
        Iterator<?> itr = datasets.iterator();

        while (itr.hasNext()) this.undoData.add(itr.next());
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
        return "reorderdataset";
    }

    public Object getKaliEditValue()
    {
        if (this.datasetlist == null)
        {
            int len = this.undoData.size();
            // The capacity assumes about six characters per entry; it only sizes the buffer and
            // does not limit ID length.
            StringBuilder buf = new StringBuilder(6 * len);

            for (int i = 0; i < len; i++)
            {
                DataSet data = (DataSet)this.undoData.get(i);
                // Every ID is followed by a comma, including the last: IDs a, b, c give "a,b,c,",
                // and an empty model gives an empty string.
                buf.append(data.getID()).append(',');
            }

            this.datasetlist = new String(buf);
        }	// end if (this.datasetlist == null)

        return this.datasetlist;
    }

    public String getErrorStatusString()
    {
        return com.dalteren.gui.GUIResources.getText("errors", "Unable to reorder the legends.");
    }

    protected void toggle() { }
}
