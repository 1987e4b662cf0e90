/*
 * Captures a strip chart's whole color table as one edit that cannot be undone. The constructor
 * walks every non-null color key and stores each one as a string attribute, next to the chart's ID
 * under "name". A color becomes "#" plus its hex string, and a key with no color becomes "none",
 * so the receiver still sees keys whose color was cleared.
 */
package com.dalteren.intermapper.chart.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.edit.AbstractKaliEdit;

import java.awt.Color;
import java.util.Iterator;

public class ChartColorEdit extends AbstractKaliEdit
{
    private static final String PRESENTATION = com.dalteren.gui.GUIResources.getText("label", "Color Changes");

	/*************************************************************************
	 * Constructors                                                      INIT
	 *************************************************************************/

    public ChartColorEdit(StripChart chart, ColorDefinitions colortable)
    {
        // No graph is passed, so the chart is known only through the "name" attribute.
        super(null);
        attributes.put("name", chart.getID());

        Iterator<Object> colorKeys = colortable.getColors();
        Object key;

        while (colorKeys.hasNext())
        {
            key = colorKeys.next();
            // Null keys are skipped because key.toString() becomes the attribute name.
            if (key != null)
            {
                Color c = colortable.getColor(key);
                String value;

                // A set color gives "#" followed by whatever colorToHexString returns for it. A
                // null color gives "none" rather than dropping the key.
                if (c != null) value = '#' + GraphicsUtilities.colorToHexString(c);
                else value = "none";

                attributes.put(key.toString(), value);
			}
		}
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
        return "chartcolorchange";
    }

    public String getErrorStatusString()
    {
        return com.dalteren.gui.GUIResources.getText("errors", "Unable to change the colors of the chart.");
    }

    @Override
    protected void toggle()
	{
	}
}
