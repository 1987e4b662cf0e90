/*
 * Fills a menu with one checkbox item per chart that the chart manager selects for the given
 * targets, treating the targets either as datasets or as sources. The charts are sorted, and each
 * item gets an action that shows its chart and a label from the chart's name. Names that are null
 * or blank get a shared placeholder label.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.Map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Action;

public class ChartMenuPopulator implements GenericMenuPopulator {

    // The chart manager of which charts will be listed.
    private final ChartManager chartManager;

    // The source names or IDs that specify which charts will be listed.
    private final Object[] targetIDs;

    /** TRUE if charts are selected by dataset, FALSE if by source. */
    private final boolean listChartsWithDatasets;

    /**
     * Uses the map's own chart manager and treats the targets as sources.
     */
    public ChartMenuPopulator(final Map m, final Object... targets) {
        this(m.getChartManager(), targets);
    }

    public ChartMenuPopulator(final ChartManager chartMgr, final Object... targets) {
        this(chartMgr, false, targets);
    }

    public ChartMenuPopulator(final ChartManager chartMgr, final boolean targetsAreDatasets,
            final Object... targets) {
        chartManager = chartMgr;
        listChartsWithDatasets = targetsAreDatasets;
        targetIDs = targets;
    }

    @Override
    public void initMenu(final GenericMenu menu, final GenericMenuFactory factory) {
        // With no manager, or a disabled one, the menu is left unchanged.
        if (chartManager != null && chartManager.isEnabled()) {
            Set<ChartListEntry> selectedCharts;

            if (listChartsWithDatasets) {
                selectedCharts = chartManager.getChartsWithDatasets(targetIDs);
            }
            else {
                selectedCharts = chartManager.getChartsForSources(targetIDs);
            }

            // Copies the set into a list so it can be sorted by the natural ordering of
            // ChartListEntry, which fixes the item order.
            List<ChartListEntry> sortedCharts = new ArrayList<ChartListEntry>(selectedCharts);
            Collections.sort(sortedCharts);

            for (ChartListEntry entry : sortedCharts) {
                Action action = new ShowChartAction(chartManager, entry);
                GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
                item.setAction(action);
                item.setLabel(getName(entry));
                menu.add(item);
            }
        }
    }

    private static String getName(final ListEntry entry) {
        String name = entry.getName();
        // Whitespace-only names also count as empty, so a name of "  " is shown as
        // GenericListMenu.EMPTY_NAME.
        if (name == null || name.trim().length() == 0) {
            name = GenericListMenu.EMPTY_NAME;
        }
        return name;
    }
}
