/*
 * Exports a strip chart as a PNG image that the server produces. The public exportChartPNG asks
 * the user for a destination through a file dialog. The private overload then turns the horizontal
 * axis's visible pixel range into start and end times aligned to whole logging intervals. It sends
 * those times, with the pixel width and the interval, to IMConnection.export as newline-separated
 * parameters. ExportListener receives the reply: it closes any stream opened for the destination,
 * moves a file saved elsewhere onto the chosen path, and reports failures in error dialogs.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.chart.HorizontalAxis;
import com.dalteren.intermapper.chart.StripChart;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class ExportChartPNGAction extends ChartEditAction
{
    public static final String DEFAULT_EXTENSION = "png";


    public ExportChartPNGAction(StripChartWindow win)
    {
        super("export-chart-png", win);
    }


    /**
     * The window title serves as both the suggested file name and the name passed to the server,
     * and the window's own chart and connection are used.
     */
    public void actionPerformed(ActionEvent evt)
    {
        exportChartPNG(chartWindow.getTitle(),
                       chartWindow.getStripChart(),
                       chartWindow.getConnection());
    }


    /**
        Method which saves the chart in PNG format.
    **/
    public static void exportChartPNG(String name,
                                      StripChart chart,
                                      IMConnection server)
    {
        // The dialog is obtained for the chart component, then titled and given a suggested name
        // before getWritableFile shows it.
        IMJFileDialog chooser = WindowManager.getFileDialog(chart);

        chooser.setTitle(GUIResources.getText("title",
                                              "Export Chart as PNG"));
        chooser.setMode(1);
        // .png is appended only when it is missing, so a title "Traffic" becomes "Traffic.png"
        // while "Traffic.png" is left unchanged; a null name throws NullPointerException at
        // endsWith.
        String filename = name;
        String extension = ".png";
        if (!filename.endsWith(extension))
            filename += extension;
        chooser.setFile(filename);
        
        // getWritableFile yields null or an empty array when nothing is chosen; otherwise element
        // 0 is the chosen File, and an optional element 1 is an OutputStream for it that the
        // listener closes later.
        Object[] values = Base64Util.getWritableFile(chooser);
        if ((values != null) && (values.length > 0))
            {
                File absoluteFile = (File)(values[0]);
                
                if (absoluteFile != null)
                    {
                        OutputStream outputStream;
                        if (values.length > 1)
                            outputStream = (OutputStream)(values[1]);
                        else
                            outputStream = null;
                    
                        // The original name, not the suffixed file name, is what the server
                        // request receives.
                        exportChartPNG(name, absoluteFile, outputStream,
                                       chart, server);
                    }
            }
    }


    /**
     * Works in three units: axis pixels, whole logging intervals, and times offset from
     * chart.getStartTime(). Example, left to right, with getValue()=100, visible amount 400,
     * distance 2.0 and a 5-minute interval: start=100, width grows to 404 and end=504. Then
     * floor(100/2)=50 and ceil(504/2)=252 intervals give t0=time+15000 and t1=time+75600, and
     * width=60600*2/300=404 pixels.
     */
    private static void exportChartPNG(String filename, File file,
                                       OutputStream stream,
                                       StripChart chart,
                                       IMConnection server)
    {
        //Compute the x range i. e. the beginning and end date
        HorizontalAxis haxis = chart.getHorizontalAxis();
        double scale = haxis.getDistance(); /* in pixels per interval */
        int width = haxis.getVisibleAmount();  /* scroll bar width (in pixels) */
        long start;
        // On a right-to-left axis the scroll value counts from the other end, so the left pixel is
        // mirrored: with maximum 1000, value 100 and width 400, start is 500.
        if (haxis.isLeftToRight())
            start = haxis.getValue(); /* in pixels */
        else
            start = haxis.getMaximum() - (haxis.getValue()+width);
        //Add 2 intervals just to make sure we have the date fully included
        width += (int)(2.0 * scale);
        long end = start + width; /* in pixels */
        
        //now, start and end are based on the current scale, but the whole
        //chart is related to the t0 ... tn logged points.
        long time = chart.getStartTime();
        // Multiplying the minute interval by 60 puts it in the units that are added to the chart
        // start time; the long literal keeps the product in long arithmetic.
        long interval = haxis.getInterval()*60L;
        // Flooring the start and ceiling the end widen the range outward to whole interval
        // boundaries, so neither edge is cut mid-interval.
        long x = (long)Math.floor(start/scale); /* intervals */
        start = time + (x * interval);
        x = (long)Math.ceil(end/scale); /* intervals */
        end = time + (x * interval);
        //compute the width in pixels
        double ratio = scale/interval;
        width = (int)((end - start)*ratio);
        int intervalMinutes= haxis.getInterval();
        //t0 = ...  start time
        //t1 = ...  end time
        //width = ... pixels
        //interval = ... minutes
        StringBuilder params = new StringBuilder(45);
        params.append("\nt0=").append(start);
        params.append("\nt1=").append(end);
        params.append("\nwidth=").append(width);
        params.append("\ninterval=").append(intervalMinutes);
        params.append('\n');

        // The reply goes to an ExportListener that holds the same file and stream; within this
        // class, that listener is the only code that closes the stream.
        server.export(chart.getID(), "png", null, null,
                      new String(params), new ExportListener(file, stream),
                      filename, file, stream);
    }


    /**
     * Handles the response to one export request; progress updates are ignored.
     */
    private static class ExportListener
        implements KaliEventListener
    {
        private final File dataFile;
        private final OutputStream outputStream;

        ExportListener(File file, OutputStream stream)
        {  dataFile = file;  outputStream = stream;  }

        public void handleKaliResponse(KaliResponse evt)
        {
            // The stream is closed before the response code is examined, so it is released whether
            // the export succeeded or failed; a failure to close is only logged.
            if (outputStream != null)
                {
                    try  {  outputStream.close();  }
                    catch (IOException ioerr)
                        {
                            CDebug.warn("ExportChartPNGAction",
                                        "Could not close outputStream for " +
                                        "exported file: " + dataFile + "\n" +
                                        ioerr);
                        }
                }
            int error = evt.getResponseCode();
            String errMsg = null;

            switch (error)
                {
                case KaliResponse.OK:
                    Object value = evt.getValue();
                    // On success the server may report the file it actually wrote; when that
                    // differs from the chosen file, the image is renamed onto the chosen path.
                    if (value instanceof File)
                        {
                            File savedFile = (File)value;
                            if (!dataFile.equals(savedFile))
                                {
                                    try
                                        {
                                            CDebug.out("Renaming " + savedFile +
                                                       " to " + dataFile);
                                            // renameTo signals failure by returning false, and a
                                            // SecurityException is caught separately; in both
                                            // cases the user is told the path the image was
                                            // actually saved under.
                                            if (!savedFile.renameTo(dataFile))
                                                {
                                                    String txt = GUIResources.
                                                        getText("errors",
                                                                "Unable to " +
                                                                "export chart " +
                                                                "PNG to {0}.");
                                                    OptionDialogFactory.
                                                        showMessageDialogLater
                                                        (MessageFormat.
                                                         format(txt,
                                                                IMDocument.
                                                                escapeIMML
                                                                (dataFile.
                                                                 toString())),
                                                         MessageFormat.format
                                                         (GUIResources.
                                                          getText
                                                          ("errors",
                                                           "The file was " +
                                                           "saved as {0}."),
                                                          IMDocument.
                                                          escapeIMML
                                                          (savedFile.
                                                           toString())),
                                                         GUIResources.getText
                                                         ("errors",
                                                          "Export Error"),
                                                         JOptionPane.
                                                         ERROR_MESSAGE);
                                                }
                                        }
                                    catch (SecurityException securityError)
                                        {
                                            String txt = GUIResources.getText
                                                ("errors", "Unable to export " +
                                                 "chart PNG to {0}.");
                                            String reason = GUIResources.getText
                                                ("errors", "{0}\nThe file was " +
                                                 "instead saved as {1}.");
                                            OptionDialogFactory.
                                                showMessageDialogLater
                                                (MessageFormat.format
                                                 (txt,
                                                  IMDocument.escapeIMML
                                                  (dataFile.toString())),
                                                 MessageFormat.format
                                                 (reason,
                                                  securityError.getMessage(),
                                                  IMDocument.escapeIMML
                                                  (savedFile.toString())),
                                                 GUIResources.getText
                                                 ("errors", "Export Error"),
                                                 JOptionPane.ERROR_MESSAGE);
                                        }
                                }
                        }
                    break;

                // BAD_PARAMETER and UNIMPLEMENTED build an upgrade message and then fall through,
                // with no break, into the UNAUTHORIZED and NOT_FOUND handling that shows the
                // dialog.
                case KaliResponse.BAD_PARAMETER:
                case KaliResponse.UNIMPLEMENTED:
                    errMsg =
                        GUIResources.getText
                        ("errors",
                         "This feature is not implemented in this version " +
                         "of the InterMapper server software.") + "\n" +
                        MessageFormat.format
                        (GUIResources.getText("errors",
                                              "Please upgrade the server to {0} " +
                                              "or later."),
                         "5.1");
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                    // Only codes that arrived here directly still have a null message; they use
                    // the server's returned value, if any, as the detail text.
                    if (errMsg == null)
                        {
                            value = evt.getValue();
                            if (value != null)
                                errMsg = value.toString();
                        }
                    OptionDialogFactory.showMessageDialogLater
                        (GUIResources.getText("errors",
                                              "Unable to export chart image."),
                         errMsg,
                         GUIResources.getText("errors", "Export Error"),
                         JOptionPane.ERROR_MESSAGE);
                    //remove an empty file left behind by the failed export
                    if (dataFile.exists() && (dataFile.length() == 0))
                        {
                            // deletedFile stays false if delete throws, so the finally block logs
                            // a second warning in that case as well; no exception escapes.
                            boolean deletedFile = false;
                            try  {  deletedFile = dataFile.delete();  }
                            catch (Throwable t)
                                {
                                    CDebug.warn("ExportChartPNGAction",
                                                "Ignoring "+t);
                                }
                            finally
                                {
                                //Delete of failed file failed :-(
                                if (!deletedFile)
                                    CDebug.warn("ExportChartPNGAction",
                                                "Could " +
                                                "not delete failed file: " +
                                                dataFile);
                                }
                        }
                    break;

                default:
                    // Any other response code is passed to KaliDebug.handleError.
                    KaliDebug.handleError(evt);
                }
        }
        public void handleKaliUpdate(KaliUpdate evt)
        {
        }
    }
}
