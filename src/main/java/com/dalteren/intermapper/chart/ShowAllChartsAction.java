/*
 * Action that asks the current map's chart manager to show every chart. It is enabled only when
 * charts exist and not all of them are visible. It listens to the manager's chart-count and
 * visible-chart-count changes to recompute enablement, and it moves those listeners to the new
 * manager whenever the map changes.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.ConnectionAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

public class ShowAllChartsAction extends ConnectionAction
{
	//
	// Instance variables
	//

	protected ChartManager chartManager;


	//
	// Constructor
	//

	public ShowAllChartsAction(CIMDocPanel doc)
	{
		super("show-all-charts", doc);
	}


	//
	// Instance methods
	//


	public boolean supportsListView()
	{
		return true;
	}


	public void setEnabled(boolean b)
	{
		// A null manager counts as zero charts, and the && then skips the visible-count call.
		// Example: 3 charts with 3 visible disables the action; 3 charts with 2 visible enables it
		// if b is true.
		int numCharts = (chartManager == null) ? 0 : chartManager.getNumCharts();

		super.setEnabled(b && (numCharts > 0) && (chartManager.getNumVisibleCharts() != numCharts));
	}


	public void actionPerformed(ActionEvent ae)
	{
		if (chartManager != null) {
			chartManager.showAllCharts();
		}
		else {
			// With no manager there is nothing to show, so the action only beeps.
			Toolkit.getDefaultToolkit().beep();
		}
	}


	public void setMap(Map map)
	{
		if (this.map != map) {
			if (chartManager != null) {
				// The old manager is detached first so its count changes no longer reach this
				// action.
				chartManager.removePropertyChangeListener("chart-count", this);
				chartManager.removePropertyChangeListener("visible-chart-count", this);
			}

			if (map != null) {
				// We're okay with null chartManagers.
				chartManager = map.getChartManager();

				if (chartManager != null) {
					chartManager.addPropertyChangeListener("chart-count", this);
					chartManager.addPropertyChangeListener("visible-chart-count", this);
				}
			}
			else {
				chartManager = null;
			}

			super.setMap(map);
		}
	}
	

	public void propertyChange(PropertyChangeEvent pce)
	{
		Object src = pce.getSource();

		if (src == chartManager) {
			// Passing true lets setEnabled's own chart counts decide.
			setEnabled(true);	// enables if possible
		}
		else {
			super.propertyChange(pce);
		}
	}
}
