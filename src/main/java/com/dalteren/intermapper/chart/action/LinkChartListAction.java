/*
 * Supplies a chart menu for a fixed set of target IDs: each time a menu is built, a new
 * ChartMenuPopulator is created for the chart manager with those IDs and fills the menu. The
 * action does nothing when performed, and the menu is left untouched when there is no manager or
 * the manager is disabled.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.chart.ChartMenuPopulator;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.AbstractAction;

public class LinkChartListAction
    extends AbstractAction
    implements GenericMenuPopulator
{
    //  Fields  -----------------------------------------------------------------

    private final ChartManager chartManager;
    private final Collection<?> targetIDs;


    public LinkChartListAction(ChartManager cm, Collection<?> ids)
    {
        super("chart_menu");
        chartManager = cm;
        targetIDs = ids;
    }


    public void actionPerformed(ActionEvent e)
    { }


    public void initMenu(GenericMenu menu, GenericMenuFactory factory)
    {
        if ((chartManager != null) && chartManager.isEnabled())
            {
                // The ID collection is copied into an array each time the menu is built, so
                // changes made to it later appear in the next menu.
                new ChartMenuPopulator(chartManager, true,
                                       targetIDs.toArray(new Object[targetIDs.size()]))
                    .initMenu(menu, factory);
            }
    }
}
