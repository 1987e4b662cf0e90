/*
 * Hides every chart on the current map and stays enabled only while that map's chart manager has
 * at least one visible chart. setMap moves the count-change listeners from the old manager to the
 * new one, and propertyChange re-checks the enabled state whenever either count changes.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.ConnectionAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public class HideAllChartsAction extends ConnectionAction {
    protected ChartManager chartManager;

    public HideAllChartsAction(CIMDocPanel panel) {
        super("hide-all-charts", panel);
    }

    public boolean supportsListView() {
        return true;
    }

    /**
     * The requested state is combined with the chart counts; the zero check for a null manager
     * comes first, so the visible-count call runs only when a manager exists.
     */
    public void setEnabled(boolean enabled) {
        int numCharts = this.chartManager == null ? 0 : this.chartManager.getNumCharts();
        super.setEnabled(enabled && numCharts > 0 && this.chartManager.getNumVisibleCharts() > 0);
    }

    public void actionPerformed(ActionEvent evt) {
        if (this.chartManager != null) {
            this.chartManager.hideAllCharts();
        } else {
            // Beeps when no map, or no chart manager, is attached.
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public void setMap(Map graph) {
        // Skipping an unchanged map keeps a listener from being registered twice on the same
        // manager.
        if (map != graph) {
            if (this.chartManager != null) {
                this.chartManager.removePropertyChangeListener("chart-count", this);
                this.chartManager.removePropertyChangeListener("visible-chart-count", this);
            }
            if (graph != null) {
                this.chartManager = graph.getChartManager();
                if (this.chartManager != null) {
                    this.chartManager.addPropertyChangeListener("chart-count", this);
                    this.chartManager.addPropertyChangeListener("visible-chart-count", this);
                }
            } else {
                this.chartManager = null;
            }
            // Runs after the listener swap, so the superclass sees the new map with its manager
            // already attached.
            super.setMap(graph);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == this.chartManager) {
            // Passing true makes setEnabled recompute the state from the current counts.
            this.setEnabled(true);
        } else {
            super.propertyChange(evt);
        }
    }
}
