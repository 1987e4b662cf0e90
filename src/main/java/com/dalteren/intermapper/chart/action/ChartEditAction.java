/*
 * Chart actions usable only while their window is editing: every setEnabled request is ANDed with
 * isEditing, and each "editor" property change re-runs that check, so the action follows the
 * window's editing state.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.intermapper.chart.StripChartWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class ChartEditAction extends ChartAction implements PropertyChangeListener
{
    protected ChartEditAction(String name, StripChartWindow chartWin)
    {
        super(name, chartWin);

        chartWin.addPropertyChangeListener("editor", this);
    }

    @Override
    public void setEnabled(boolean b)
    {
        super.setEnabled(b && chartWindow.isEditing());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String type = evt.getPropertyName();

        if (("editor").equalsIgnoreCase(type))
        {
            this.setEnabled(true);
        }
    }
}
