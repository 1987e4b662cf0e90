/*
 * Exports one data set of a chart as a text file that the server writes. exportDataSet asks for a
 * destination and sanitizes the suggested name. It then closes any stream the dialog opened,
 * deletes the chosen file, and requests the chart data with a line-ending token that matches the
 * local platform. The server reports the file it wrote through ExportListener, which moves that
 * file onto the chosen path or shows why the export failed. On an UNAUTHORIZED or NOT_FOUND reply,
 * the listener also deletes the chosen file. deleteFile is the shared helper that removes a file
 * and logs, rather than throws, on failure.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.chart.StripChartWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class ExportDataSetAction extends ChartEditAction
{
    public static final String DEFAULT_EXTENSION = "txt";


    public ExportDataSetAction(StripChartWindow win)
    {  super("export-dataset", win);  }


    
    public void actionPerformed(ActionEvent evt)
    {
        throw new UnsupportedOperationException("actionPerformed method of " +
                                                "ExportDataSetAction has not been " +
                                                "implemented!");
    }
    
    
    /**
        Method which exports the dataset to a text file.
    **/
    public static void exportDataSet(String name,
                                     Object chartID,
                                     Object datasetID,
                                     IMConnection server)
    {  exportDataSet(name, chartID, datasetID, server, null);  }


    /**
     * window may be null, as the four-argument overload passes; it is used only to obtain the file
     * dialog.
     */
    public static void exportDataSet(String name,
                                     Object chartID,
                                     Object datasetID,
                                     IMConnection server,
                                     Window window)
    {
        IMJFileDialog chooser = WindowManager.getFileDialog(window);

        chooser.setTitle(GUIResources.getText("title",
                                              "Export Data"));
        chooser.setMode(1);
        // Characters invalid in file names are replaced before .txt is appended (a name already
        // ending in .txt gets no second suffix); the server still receives the raw name, not this
        // cleaned one.
        String filename = StringUtils.fixInvalidCharsInFilename(name);
        String extension = ".txt";
        if (!filename.endsWith(extension))
            filename += extension;
        chooser.setFile(filename);

        // getWritableFile yields null or an empty array when nothing is chosen; otherwise element
        // 0 is the File and an optional element 1 is a stream for it.
        Object[] values = Base64Util.getWritableFile(chooser);
        if ((values != null) && (values.length > 0))
            {
                File file = (File)(values[0]);
                
                if (file != null)
                    {
                        // No data is written through the stream here: any stream opened for the
                        // chosen file is closed at once, with failures only logged, because the
                        // export request below passes no stream and the saved file arrives later
                        // as the response value.
                        if (values.length > 1)
                            {
                                OutputStream outputStream = (OutputStream)(values[1]);
                                if (outputStream != null)
                                    {
                                        try {  outputStream.close();  }
                                        catch (Throwable ioerr)
                                            {
                                                CDebug.
                                                    warn("ExportDataSetAction",
                                                         "Unable to close "+
                                                         "OutputStream for "+
                                                         file + "\n" + ioerr);
                                            }
                                    }
                            }
                
                        // The chosen file is removed now, so after a successful export only the
                        // server's renamed result occupies that path.
                        deleteFile(file);

                        // The platform line separator is encoded as letters: "\r\n" becomes "CRLF"
                        // and "\n" becomes "LF". Any other character is dropped, and "\r\n" is
                        // assumed when the property is unset.
                        String eolStr = System.getProperty("line.separator",
                                                           "\r\n");
                        int len = eolStr.length();
                        StringBuilder eol = new StringBuilder(len*2);
                        for (int i = 0; i < len; i++)
                            {
                                char ch = eolStr.charAt(i);
                                switch (ch)
                                    {
                                    case '\r': eol.append("CR");  break;
                                    case '\n': eol.append("LF");  break;
                                    }
                            }
                        // The listener gets the chosen file but no stream, so its close step never
                        // runs for data exports.
                        server.export(chartID, "chartdata", new String(eol), 
                                      datasetID, null, new ExportListener
                                      (file, null),
                                      name, null, null);
                    }
            }
    }


    /**
     * Does nothing when the file is absent and never throws, since any Throwable from delete is
     * logged; a false result and an exception both lead to the "Could not delete" warning in the
     * finally block.
     */
    private static void deleteFile(File file)
    {
        if (file.exists())
            {
                boolean deletedFile = false;
                try  {  deletedFile = file.delete();  }
                catch (Throwable t)
                    {
                        CDebug.
                            warn("ExportDataSetAction", "Ignoring "+t);
                    }
                finally
                    {
                    //Delete failed
                    if (!deletedFile)
                        CDebug.warn("ExportDataSetAction",
                                    "Could not delete file: " + file);
                    }
            }
    }


    private static class ExportListener
        implements KaliEventListener
    {
        private final File dataFile;
        private final OutputStream outputStream;

        ExportListener(File file, OutputStream stream)
        {  dataFile = file;  outputStream = stream;  }

        public void handleKaliResponse(KaliResponse evt)
        {
            if (outputStream != null)
                {
                    try  {  outputStream.close();  }
                    catch (IOException ioerr)
                        {
                            CDebug.warn("ExportDataSetAction",
                                        "Could not close outputStream for " +
                                        "exported file: " + dataFile + "\n" +
                                        ioerr);
                        }
                }
            int error = evt.getResponseCode();
            // Read once before the switch because both the success branch and the refusal branch
            // use it.
            Object value = evt.getValue(); //might be the saved File

            switch (error)
                {
                case KaliResponse.OK:
                    if (value instanceof File)
                        {
                            File savedFile = (File)value;
                            if (!dataFile.equals(savedFile))
                                {
                                    try
                                        {
                                            // The chosen path is cleared first so the rename is
                                            // not blocked by an existing file, then the server's
                                            // file is moved there; if the rename fails, the user
                                            // is told where the data actually is.
                                            deleteFile(dataFile);
                                            if (!savedFile.renameTo(dataFile))
                                                {
                                                    String msg = GUIResources.getText
                                                        ("errors",
                                                         "Unable to export chart data to {0}.");
                                                    OptionDialogFactory.showMessageDialogLater
                                                        (MessageFormat.format
                                                         (msg,
                                                          IMDocument.escapeIMML
                                                          (dataFile.toString())),
                                                         MessageFormat.format
                                                         (GUIResources.getText
                                                          ("errors",
                                                           "The file was saved as {0}."),
                                                          IMDocument.escapeIMML
                                                          (savedFile.toString())),
                                                         GUIResources.getText
                                                         ("errors", "Export Error"),
                                                         JOptionPane.ERROR_MESSAGE);
                                                }
                                        }
                                    catch (SecurityException securityError)
                                        {
                                            String status = GUIResources.getText
                                                ("errors", "Unable to export chart data " +
                                                 "to {0}.");
                                            String reason = GUIResources.getText
                                                ("errors", "{0}\nThe file was " +
                                                 "instead saved as {1}.");
                                            OptionDialogFactory.showMessageDialogLater
                                                (MessageFormat.format
                                                 (status,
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

                // Refusals show the server's text, if any, and remove the chosen file whatever its
                // size, unlike the PNG export, which removes only an empty one.
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                    String errMsg;
                    if (value != null)
                        errMsg = value.toString();
                    else
                        errMsg = null;
                    OptionDialogFactory.showMessageDialogLater
                        (GUIResources.getText("errors",
                                              "Unable to export chart data."),
                         errMsg, GUIResources.getText("errors", "Export Error"),
                         JOptionPane.ERROR_MESSAGE);
                    deleteFile(dataFile);
                    break;

                // Unlike the PNG export, an unimplemented response is ignored without a message.
                case KaliResponse.UNIMPLEMENTED:
                    break;

                // BAD_PARAMETER has no case here, so it reaches this default handler along with
                // any unlisted code.
                default:
                    KaliDebug.handleError(evt);
                }
        }
        public void handleKaliUpdate(KaliUpdate evt)
        {
        }
    }
}
