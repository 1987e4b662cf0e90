/*
 * Lets the user put the chart legend at the top or bottom, or hide it, through a radio-button
 * menu. Choosing an item applies the position to the chart window and posts a
 * ChartLegendPositionEdit for it. When the window's legend_position property changes, the menu
 * selection is updated to match. Actions are suppressed during that update so that changing the
 * selection does not apply the position a second time.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.GenericRadioMenuPopulator;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.chart.edit.ChartLegendPositionEdit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public class LegendPositionAction
    extends ChartEditAction
    implements GenericMenuPopulator
{
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom";
    public static final String NONE = "none";

    /**
     * POSITIONS and COMMANDS are parallel arrays: the label at each index sends the command at the
     * same index, so "Hidden" produces "none".
     */
    private static final String[] POSITIONS
        = new String[] { GUIResources.getText("label", "Top"),
                         GUIResources.getText("label", "Bottom"),
                         GUIResources.getText("label", "Hidden") };
    private static final String[] COMMANDS
        = new String[] { TOP, BOTTOM, NONE };

    protected GenericRadioMenuPopulator menuPopulator;
    /**
     * Set only while setSelection updates the radio menu, so that action events raised by that
     * programmatic change are dropped.
     */
    private boolean suppressActions;


    public LegendPositionAction(StripChartWindow chartWin)
    {
        super("legend-position-action", chartWin);
        
        chartWindow.addPropertyChangeListener("legend_position", this);
        menuPopulator = new GenericRadioMenuPopulator(this,
                                                      POSITIONS, COMMANDS);
    }


    /**
        Keeps the menu items' enabled state in sync with this action.
    **/
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        // menuPopulator is null until the constructor has assigned it, so an earlier call changes
        // only the action itself.
        if (menuPopulator != null)
            menuPopulator.setEnabled(isEnabled());
    }


    public void doAction(String action)
    {
        chartWindow.setLegendPosition(action);
        chartWindow.postEdit(new ChartLegendPositionEdit(chartWindow
                                                         .getStripChart(),
                                                         action));
    }


    public void actionPerformed(ActionEvent evt)
    {
	if (!suppressActions)
	    doAction(evt.getActionCommand());
    }


    public void propertyChange(PropertyChangeEvent evt)
    {
        String type = evt.getPropertyName();
        
        if ("legend_position".equals(type))
            {
                setSelection();
            }
        else super.propertyChange(evt);
    }


    public void initMenu(GenericMenu menu, GenericMenuFactory factory)
    {
        menuPopulator.initMenu(menu, factory);
        // The selection is set after the menu is built, so a new menu shows the window's current
        // position.
        setSelection();
    }
    
    
    protected void setSelection()
    {
        suppressActions = true;
        menuPopulator.setSelection(StripChart.getLegendPosition(chartWindow
                                                                .getLegendPosition()));
        suppressActions = false;
    }
}
