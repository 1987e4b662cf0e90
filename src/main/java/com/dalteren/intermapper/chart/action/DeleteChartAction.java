/*
 * Asks the user to confirm, then removes one or more charts through the chart manager. The action
 * deletes the chart of its own window. The static overloads let other code delete one chart or a
 * list of charts; the single-ID form wraps its ID in a list and delegates.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.chart.ChartManager;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DeleteChartAction extends ChartEditAction
{
    public DeleteChartAction(StripChartWindow chartWin)
    {
        super("delete-chart", chartWin);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        StripChart chart = chartWindow.getStripChart();
        deleteChart(chart.getID(), chart.getName(), chartWindow.getMap().getChartManager(),
              chartWindow.getConnection(), chartWindow);
    }

    public static void deleteChart(Object chartID, String chartName, ChartManager chartmanager,
          IMConnection connection, Component comp)
    {
        deleteChart(Collections.singletonList(chartID), chartName, chartmanager, connection, comp);
    }

    /**
     * Nothing happens, and no message is shown, unless the connection is live, a manager is given
     * and at least one ID is supplied. chartIdentifier fills the {0} in the question, so callers
     * pass a chart name or a description of the selection.
     */
    public static void deleteChart(List<?> chartIDs, String chartIdentifier, ChartManager chartmanager,
          IMConnection connection, Component comp)
    {
        if ((connection != null) && connection.isConnected() && (chartmanager != null) && (chartIDs != null)
              && (!chartIDs.isEmpty()))
        {

            String cancelButton = GUIResources.getText("button", "Cancel");
            // The button label and the warning switch to plural forms by the number of IDs; two
            // IDs give "Delete Charts".
            String deleteButton = GUIResources.getPlural("button", chartIDs.size(), "Delete Chart", "Delete Charts");

            Object[] options = new Object[]{deleteButton, cancelButton};
            // The delete button is first in options, so only index 0 counts as confirmation;
            // cancel or any other result deletes nothing.
            int okOption = 0;
            int choice;

            String status = GUIResources.getText("errors", "Are you sure you want to delete {0}?");
            String reason = GUIResources.getPlural("errors", chartIDs.size(), "The data contained in the chart will "
                  + "be lost if it is not part of another chart.", "The data contained in the charts will be lost if it "
                  + "is not part of another chart.");

            choice = OptionDialogFactory.getOptionNow(
                  WindowManager.getActiveWindow(comp), MessageFormat.format(status,
                        chartIdentifier), reason, null, -1, 2,
                  options, cancelButton, CGenericDialog.DOCUMENT_MODAL, true);

            if (choice == okOption)
            {
                Iterator<?> itr = chartIDs.iterator();
                while (itr.hasNext())
                {
                    // Charts are removed one at a time, in list order.
                    chartmanager.removeChart(itr.next());
                }
            }
        }
    }
}
