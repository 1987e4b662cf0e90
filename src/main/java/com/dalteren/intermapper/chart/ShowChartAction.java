/*
 * Toggle action for one chart list entry: running it asks the chart manager to show that chart,
 * and its selected state mirrors the entry's open flag. It listens to the entry so that name
 * changes relabel it and open changes resync the selection. Equality and hash depend only on the
 * entry, so two actions for the same entry compare equal.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.ListEntry;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ShowChartAction extends ToggleAction implements PropertyChangeListener
{
	private final ChartManager chartManager;
	private final ListEntry chartEntry;

	public ShowChartAction(ChartManager cm, ListEntry entry)
	{
		super("show-" + entry.getID());

		chartManager = cm;
		chartEntry = entry;
		chartEntry.addPropertyChangeListener(this);

		state = getState();
		setSelected(state);
	}


	public boolean getState()
	{
		return chartEntry.isOpen();
	}


	public void actionPerformed(ActionEvent ae)
	{
		// This only ever shows the chart. The selection is then re-read from the entry instead of
		// being flipped.
		chartManager.setVisible(chartEntry.getID(), true);

		state = getState();
		setSelected(state);
	}


	public void propertyChange(PropertyChangeEvent pce)
	{
		String type = pce.getPropertyName();

		// Property names are matched case-insensitively; all other properties are ignored.
		if ("name".equalsIgnoreCase(type)) {
			putValue(NAME, chartEntry.getName());
		}
		else if ("open".equalsIgnoreCase(type)) {
			state = getState();
			setSelected(state);
		}
	}


	public int hashCode()
	{
		return chartEntry.hashCode();
	}


	public boolean equals(Object o)
	{
		if (o instanceof ShowChartAction) {
			return chartEntry.equals(((ShowChartAction) o).chartEntry);
		}

		return false;
	}
}
