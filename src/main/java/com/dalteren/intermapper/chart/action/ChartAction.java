/*
 * Base for chart window actions: it keeps the owning window for subclasses and starts enabled only
 * when a window was given.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.intermapper.chart.StripChartWindow;

import javax.swing.AbstractAction;

public abstract class ChartAction extends AbstractAction
{
    protected StripChartWindow chartWindow;

    protected ChartAction(String name, StripChartWindow chartWin)
    {
        super(name);
        this.chartWindow = chartWin;
        setEnabled(this.chartWindow != null);
    }
}
