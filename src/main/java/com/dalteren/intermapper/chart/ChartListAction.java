/*
 * Builds and drives a menu of the current map's charts. setMap takes the chart manager from the
 * map and points the menu's list model at that manager's model. initMenu registers this object as
 * the menu's item factory and comparator, so each list entry becomes a checkbox item that runs a
 * ShowChartAction. Running the action itself shows a chart through the manager, or beeps when
 * there is none.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.ConnectionAction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Comparator;

import javax.swing.Action;

public class ChartListAction extends ConnectionAction implements GenericMenuPopulator,GenericMenuItemFactory,Comparator<GenericMenuItem> {

	protected GenericListMenu chartMenu;
	protected GenericMenuFactory factory;
	protected ChartManager chartManager;
	
	public ChartListAction(CIMDocPanel panel) {
		super("chart_list",panel);
	}
	
	/**
	 * The event's action command is passed to setVisible as the chart to show.
	 */
	public void actionPerformed (ActionEvent e) {
		if (chartManager != null)
			chartManager.setVisible(e.getActionCommand(),true);
		else
			Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Nothing happens when the same map is set again. A null map, or a map with no chart manager,
	 * leaves the menu with a null model.
	 */
	public void setMap(Map graph) {
		if (map != graph) {
			super.setMap(graph);

			if (graph != null) {
				chartManager = graph.getChartManager();
				if (chartMenu != null) {
					chartMenu.setListModel(chartManager != null ? chartManager.getModel() : null);
				}
			} else {
				chartManager = null;
				if (chartMenu != null) {
					chartMenu.setListModel(null);
				}
			}
		}
	}	

	/**
	 * The menu may arrive before or after setMap; either order ends with the model bound.
	 */
	public void initMenu(GenericMenu menu, GenericMenuFactory menuFactory) {
		chartMenu = (GenericListMenu)menu;
		factory = menuFactory;
		chartMenu.setMenuItemFactory(this);
		chartMenu.setComparator(this);

		if (chartManager != null)
			chartMenu.setListModel(chartManager.getModel());
	}

	public GenericMenuItem createMenuItem(Object model) {
		ListEntry entry = (ListEntry)model;
		Action action = new ShowChartAction(chartManager,entry);
		GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
		item.setAction(action);
		item.setLabel(getName(entry));
		return item;
	}
	
	/**
	 * If the default comparator ties, 0 is returned only when both actions are non-null and equal;
	 * otherwise 1.
	 */
	@Override
	public int compare(GenericMenuItem item1, GenericMenuItem item2) {
		int comp = GenericListMenu.DEFAULT_COMPARATOR.compare(item1,item2);
		
		if (comp == 0) {
			Action a1 = null;
			Action a2 = null;
			
			if (item1 != null) {
				a1 = item1.getAction();
			}
			if (item2 != null) {
				a2 = item2.getAction();
			}
			
			if (a1 != null && a2 != null && a1.equals(a2)) {
				return 0;
			} else {
				/*
				 * Items with equal labels but different actions
				 * are never treated as equal.
				 */
				return 1;
			}
		} else {
			return comp;
		}
	}

	/**
	 * Blank names such as "  " are labelled with GenericListMenu.EMPTY_NAME.
	 */
	private static String getName (ListEntry entry) {
		String name = entry.getName();
		if (name == null || name.trim().length() == 0)
			name = GenericListMenu.EMPTY_NAME;
		return name;
	}
}
