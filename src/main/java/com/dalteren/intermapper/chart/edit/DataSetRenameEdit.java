/*
 * Renames a dataset on a chart as an edit that cannot be undone. The chart and dataset IDs go into
 * the attributes, while the new name is kept apart and returned by getKaliEditValue.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

public class DataSetRenameEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = com.dalteren.gui.GUIResources.getText("label", "Name Change");
    private final String name;

    /*************************************************************************
     * Constructors                                                      INIT
     *************************************************************************/

    public DataSetRenameEdit(Object chartID, Object datasetID, String name)
    {
        super(null);
        attributes.put("name", chartID);
        attributes.put("data", datasetID);
        // The name is passed through CUtils.escapeXML once, here. getKaliEditValue therefore hands
        // out the escaped text, not the raw name the caller gave.
        this.name = CUtils.escapeXML(name);
    }

    /*************************************************************************
     * Accessor Methods                                                  MISC
     *************************************************************************/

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
        return "renamedataset";
    }

    public Object getKaliEditValue()
    {
        // Returns the same stored value every time; it is fixed at construction.
        return this.name;
    }

    public String getErrorStatusString()
    {
        return com.dalteren.gui.GUIResources.getText("errors", "Unable to rename this DataSet.");
    }

    protected void toggle()
    {
    }
}
