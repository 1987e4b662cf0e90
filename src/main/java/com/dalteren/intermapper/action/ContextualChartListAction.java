package com.dalteren.intermapper.action;

import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.chart.ChartMenuPopulator;

import java.awt.event.ActionEvent;
import java.util.Set;

/**
 * This Action class is used to populate a context menu with the charts
 * available for the currently selected items.
 */
public class ContextualChartListAction extends SelectedAction implements GenericMenuPopulator {
	public ContextualChartListAction(CIMDocPanel panel) {
		super("chart_menu", panel);
	}

	/**
	 * Choosing the entry does nothing; its menu content comes from initMenu.
	 */
	public void actionPerformed(ActionEvent e) { }

	public void initMenu(GenericMenu menu, GenericMenuFactory factory) {
		Map m = getMap();
		// With no map or a disabled map, the menu is left as it is.
		if (m != null && m.isEnabled()) {
			Set<?> targetIDs = docPanel.getSelectedIDs();
			new ChartMenuPopulator(m, targetIDs.toArray(new Object[targetIDs.size()])).initMenu(menu, factory);
		}
	}
}
