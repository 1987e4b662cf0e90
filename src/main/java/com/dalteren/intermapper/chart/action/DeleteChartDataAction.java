/*
 * Asks the user which chart data to delete, sends the deletion to the server and updates the local
 * data sets from the reply. The static deleteChartData entry points show a DeleteDataDialog
 * through getChartDeletionTime and turn its answer into a time range in seconds. They then collect
 * the data set IDs in the same order as the data sets and pass both to the connection. A
 * DeleteListener receives the reply. On success it gives each data set a new start time taken by
 * position from a comma-separated list; on failure it shows an error dialog.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.chart.DataSet;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class DeleteChartDataAction extends ChartEditAction
{
    public DeleteChartDataAction(StripChartWindow win)
    {
        super("delete-chart-data", win);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        throw new UnsupportedOperationException("actionPerformed method of DeleteChartDataAction has not " +
              "been implemented!");
    }

    public static void deleteChartData(Object chartID, DataSet dataset, IMConnection server, Component c)
    {
        List<DataSet> datasets = Collections.singletonList(dataset);
        deleteChartData(chartID, datasets, server, c);
    }

    /**
     * A negative result means the dialog was cancelled, and the call returns without contacting
     * the server. Otherwise the range always starts at 0 and only the end varies: a chosen date
     * deletes everything before it, and 0 means delete all.
     */
    public static void deleteChartData(Object chartID, List<DataSet> datasets, IMConnection server, Component c)
    {
        long endTime = getChartDeletionTime(c);
        if (endTime < 0L)
        {
            return;
        }

        long startTime = 0L;
        if (endTime == 0L)
        {
            // For delete all, the end is set 1000 seconds past the current time, so the range
            // covers everything stamped up to now; at 5000 s the range becomes 0 to 6000.
            endTime = (System.currentTimeMillis() / 1000L) + 1000L;
        }

        deleteChartData(chartID, datasets, startTime, endTime, server);
    }

    /**
     * Returns Long.MIN_VALUE when the user cancels or closes the dialog, 0 for delete all, and
     * otherwise the chosen date in seconds. The dialog is asked to be modal and shows itself from
     * its constructor, so its state is read after the user dismisses it.
     */
    public static long getChartDeletionTime(Component c)
    {
        Window w = (c instanceof Window) ? (Window) c : SwingUtilities.windowForComponent(c);
        // The dialog is owned by the component's window when that window is a Dialog; otherwise it
        // is owned by the frame found for the component.
        DeleteDataDialog dialog = (w instanceof Dialog) ? new DeleteDataDialog((Dialog) w) : new DeleteDataDialog(
              JOptionPane.getFrameForComponent(c));

        long endTime;
        if (dialog.wasCancelled())
        {
            endTime = Long.MIN_VALUE;
        }
        else
        {
            endTime = dialog.getDate();
            // The dialog reports -1 for delete all; it is mapped to 0 so that negative values mean
            // only cancellation.
            if (endTime < 0L)
            {
                endTime = 0L;
            }
        }

        return endTime;
    }

    /**
     * dataSetIDs and datasets must be in the same order, because the listener assigns reply times
     * to datasets by position; if datasets is null the reply's times are ignored.
     */
    public static void deleteChartData(Object chartID, List<Object> dataSetIDs, List<DataSet> datasets, long start,
          long end, IMConnection server)
    {
        server.deleteChartData(chartID, start, end, dataSetIDs, new DeleteListener(datasets));
    }

    private static void deleteChartData(Object chartID, List<DataSet> datasets, long start, long end,
          IMConnection server)
    {
        // IDs are collected in iteration order, so position i in the request matches data set i in
        // the listener.
        List<Object> dataSetIDs = new LinkedList<Object>();
        Iterator<DataSet> itr = datasets.iterator();
        while (itr.hasNext())
        {
            DataSet ds = itr.next();
            dataSetIDs.add(ds.getID());
        }

        deleteChartData(chartID, dataSetIDs, datasets, start, end, server);
    }

    /**
     * Chooser between deleting all data and deleting data before a date; it leaves the answer in
     * cancelled and endTime for the caller to read after it closes.
     */
    private static class DeleteDataDialog extends CGenericDialog implements ActionListener
    {
        // UI
        private final AbstractButton deleteAll = new JRadioButton(GUIResources.getText("button", "Delete all data"));
        private final AbstractButton trimData = new JRadioButton(GUIResources.getText(
              "label", "Delete data before:"));
        private final JButton ok = new JButton(GUIResources.getText("button", "Delete Data"));
        /**
         * Starts at now, has no lower bound and an upper bound of now, so a future date can't be
         * picked; the arrows step by one day.
         */
        private final JSpinner dateSpinner = new JSpinner(new SpinnerDateModel(new Date(), null, new
              Date(), Calendar.DAY_OF_MONTH));

        private long endTime = -1;
        /**
         * Starts true, so closing the window or pressing Cancel both count as cancelled; only OK
         * clears it, and OK also sets endTime, which is otherwise -1.
         */
        private boolean cancelled = true;

        DeleteDataDialog(Dialog d)
        {
            super(d, GUIResources.getText("title", "Delete Data"), true);
            init(d);
        }

        DeleteDataDialog(Frame f)
        {
            super(f, GUIResources.getText("title", "Delete Data"), true);
            init(f);
        }

        private void init(Component c)
        {
            setModality(CGenericDialog.DOCUMENT_MODAL, true);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            setResizable(false);

            JPanel contentPane = new CGenericPanel(null);
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 18, 14, 18));
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

            Container pane = new Box(BoxLayout.LINE_AXIS);
            Icon defaultWarningIcon = UIManager.getIcon("OptionPane.warningIcon");
            if (defaultWarningIcon != null)
            {
                pane.add(new JLabel(defaultWarningIcon));
                pane.add(Box.createRigidArea(new Dimension(8, 8)));
            }

            IMMLPane warningMsg = new IMMLPane(false);
            warningMsg.setBackground(UIManager.getColor("Label.background"));
            warningMsg.setForeground(UIManager.getColor("Label.foreground"));
            warningMsg.setOpaque(false);
            warningMsg.setCursor(null);
            warningMsg.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
            Object msg = OptionDialogFactory.constructMessage(GUIResources.getText("errors", "Deleted data will be " +
                  "irrevocably lost."), GUIResources.getText("errors", "This operation may take a long time to " +
                  "complete."));
            warningMsg.setText(msg.toString());
            pane.add(warningMsg);

            contentPane.add(pane);
            contentPane.add(Box.createVerticalStrut(8));

            pane = new Box(BoxLayout.LINE_AXIS);
            pane.add(this.deleteAll);
            pane.add(Box.createHorizontalGlue());
            contentPane.add(pane);

            pane = new Box(BoxLayout.LINE_AXIS);
            pane.add(this.trimData);
            pane.add(Box.createHorizontalGlue());
            contentPane.add(pane);

            contentPane.add(Box.createVerticalStrut(4));
            pane = new Box(BoxLayout.LINE_AXIS);
            JCheckBox emptyCheckBox = new JCheckBox();
            // The spinner is indented by the preferred width of an empty check box so it lines up
            // under the option labels.
            int indentWidth = emptyCheckBox.getPreferredSize().width;
            pane.add(Box.createRigidArea(new Dimension(indentWidth, 0)));
            // Capping the maximum size at the preferred size keeps the line-axis Box from
            // stretching the spinner across the dialog.
            this.dateSpinner.setMaximumSize(this.dateSpinner.getPreferredSize());

            pane.add(this.dateSpinner);
            pane.add(Box.createHorizontalGlue());
            contentPane.add(pane);

            contentPane.add(Box.createVerticalStrut(8));
            Box buttonPane = new Box(BoxLayout.LINE_AXIS);
            pane.add(Box.createHorizontalStrut(18));
            pane.add(Box.createHorizontalGlue());
            JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
            layoutConfirmationButtons(buttonPane, this.ok, cancel);

            contentPane.add(buttonPane);
            setContentPane(contentPane);

            // Initialization
            ButtonGroup radioGroup = new ButtonGroup();
            radioGroup.add(this.deleteAll);
            radioGroup.add(this.trimData);
            this.deleteAll.setSelected(true);
            this.trimData.setSelected(!this.deleteAll.isSelected());
            this.dateSpinner.setEnabled(this.trimData.isSelected());

            // Add Listeners
            this.ok.addActionListener(this);
            cancel.addActionListener(this);
            this.trimData.addActionListener(this);
            this.deleteAll.addActionListener(this);

            // Set Cancel Button
            initCancelButton(cancel);

            // The dialog is shown last, after its layout, defaults and listeners are in place; as
            // a modal dialog, this call returns once it is hidden.
            pack();
            WindowPositioner.setLocationRelativeTo(c, this);
            this.setVisible(true);
        }

        public boolean wasCancelled()
        {
            return this.cancelled;
        }

        public long getDate()
        {
            return this.endTime;
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            Object source = evt.getSource();

            if ((source == this.trimData) || (source == this.deleteAll))
            {
                // Switching options enables the date spinner only for the trim choice, and moves
                // focus into its text field so a date can be typed at once.
                this.dateSpinner.setEnabled(this.trimData.isSelected());

                if (trimData.isSelected())
                {
                    JComponent spinnerEditor = this.dateSpinner.getEditor();
                    if (spinnerEditor instanceof JSpinner.DefaultEditor)
                    {
                        ((JSpinner.DefaultEditor) spinnerEditor).getTextField().requestFocusInWindow();
                    }
                }
            }
            else
            {
                // Any other source is the Cancel button, which only hides the dialog and leaves
                // cancelled true.
                if (source == this.ok)
                {
                    this.cancelled = false;
                    if (this.trimData.isSelected())
                    {
                        // Milliseconds are divided down to seconds, the unit the end time uses
                        // elsewhere in this class.
                        this.endTime = ((Date) this.dateSpinner.getValue()).getTime() / 1000L;
                    }
                    else
                    {
                        this.endTime = -1L;
                    }
                }

                setVisible(false);
            }
        }
    }

    /**
     * Handles the server's reply to a delete request: on success it updates the given data sets'
     * start times, and otherwise it reports the error.
     */
    private static class DeleteListener implements KaliEventResponder
    {
        private final List<DataSet> datasets;

        DeleteListener(List<DataSet> data)
        {
            this.datasets = data;
        }

        @Override
        public void handleKaliResponse(KaliResponse evt)
        {
            int error = evt.getResponseCode();
            String msg = null;

            switch (error)
            {
                case KaliResponse.OK:
                    Object value = evt.getValue();
                    if ((value != null) && (this.datasets != null))
                    {
                        // An OK value is read as comma-separated start times, one per data set in
                        // request order; an entry that is not a number becomes Long.MIN_VALUE and
                        // is logged.
                        String[] timesStr = value.toString().split(",");
                        long[] times = new long[timesStr.length];
                        long newTime = Long.MIN_VALUE;

                        for (int i = 0; i < timesStr.length; i++)
                        {
                            String timestamp = timesStr[i];
                            try
                            {
                                newTime = Long.parseLong(timestamp);
                            }
                            catch (Exception err)
                            {
                                newTime = Long.MIN_VALUE;
                                CDebug.warn("DeleteChartDataAction", "Unexpected value in OK response to " +
                                      "KC_deletedata:" + evt.getValue());
                            }
                            times[i] = newTime;
                        }

                        // Update dataset objects
                        Iterator<DataSet> itr = this.datasets.iterator();
                        // Times are matched to data sets by position, and extra times are ignored
                        // once the data sets run out.
                        for (int i = 0; (i < times.length) && itr.hasNext(); i++)
                        {
                            newTime = times[i];
                            DataSet dataset = itr.next();
                            dataset.setStartTime(newTime);
                        }

                        // remaining datasets get the last reported time
                        while (itr.hasNext())
                        {
                            // newTime still holds the last time assigned above, so a reply of
                            // "100,200" with three data sets gives start times 100, 200 and 200.
                            DataSet dataset = itr.next();
                            dataset.setStartTime(newTime);
                        }
                    }
                    break;

                case KaliResponse.UNIMPLEMENTED:
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                    // Only UNIMPLEMENTED gets a fixed message that names a required server
                    // version; the other two codes use the reply value as the detail, which may be
                    // null.
                    if (error == KaliResponse.UNIMPLEMENTED)
                    {
                        String line1 = GUIResources.getText("errors", "This feature is not implemented in this version " +
                              "of the InterMapper server software.");
                        String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
                        msg = line1 + "\n" + MessageFormat.format(line2, "4.5");
                    }
                    if (msg == null)
                    {
                        value = evt.getValue();
                        msg = (value != null) ? value.toString() : null;
                    }
                    // All three codes show the same title and headline; only the detail text
                    // differs.
                    OptionDialogFactory.showMessageDialogLater(GUIResources.getText("errors", "Unable to delete chart " +
                          "data."), msg, GUIResources.getText("errors", "Delete Data Error"), JOptionPane.ERROR_MESSAGE);
                    break;

                default:
                    // Any other response code is passed to the shared debug error handler.
                    KaliDebug.handleError(evt);
                    break;
            }
        }
    }
}
