package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

public class ExportMapAction extends ConnectionAction
{
    public ExportMapAction(CIMDocPanel panel)
    {
        super("export-map", panel);
    }

    public void actionPerformed(ActionEvent evt)
    {
        exportMap(
            this.map.getName(), this.map.getGraphID(), this.map.getServer()
        );
    }

    public static void exportMap(String mapName, Object graphID,
        IMConnection server)
    {
        FileDialog fd = new FileDialog(
            JOptionPane.getRootFrame(), "Export Map", FileDialog.SAVE
        );
        // Adds the extension when it is missing. For example, "Core" becomes "Core.map", while
        // "Core.map" stays as it is.
        if (!mapName.endsWith(".map"))
            mapName = mapName + ".map";
        fd.setFile(mapName);
        fd.setVisible(true);
        String dir = fd.getDirectory();
        String file = fd.getFile();

        // getFile() returns null when the user cancels the dialog, and then nothing is exported.
        if (file != null) {
            exportMap(new File(dir, file), graphID, server);
        }
    }

    public static void exportMap(File saveAs, Object graphID, IMConnection server)
    {
        // Redirect the returned file to the location chosen by the user.
        // The ExportListener moves the returned file to the chosen name
        // in case the server sends a different name back.
        server.redirectFile(saveAs.getName(), saveAs.getParent(), saveAs.getName());
        // The listener keeps the chosen file so it can compare it with the one the server returns.
        server.exportMap(graphID, new ExportListener(saveAs));
    }

    private static class ExportListener implements KaliEventListener
    {
        private final File mapFile;

        ExportListener(File mapFile) {
            this.mapFile = mapFile;
        }

        public void handleKaliUpdate(KaliUpdate update)
        {}

        public void handleKaliResponse(KaliResponse response)
        {
            switch (response.getResponseCode()) {
                case 200 :
                    File file = (File) response.getValue();
                    // A returned file that differs is renamed to the chosen one. If renameTo
                    // returns false, a generic error is shown.
                    if (!this.mapFile.equals(file)) {
                        try {
                            if (!file.renameTo(this.mapFile)) {
                                CDebug.showErrorDialogLater(
                                    "Unable to export map to " + this.mapFile,
                                    "An unknown error occured.",
                                    "Export Error",
                                    JOptionPane.ERROR_MESSAGE
                                );
                            }
                        } catch (SecurityException e) {
                            // The message names where the file actually ended up.
                            CDebug.showErrorDialogLater(
                                "Unable to export map to " + this.mapFile,
                                e.getMessage() +
                                "\nThe file was instead saved as " + file,
                                "Export Error",
                                JOptionPane.ERROR_MESSAGE
                            );
                        }
                    }
                    break;

                case 401 :
                case 404 :
                    // The response value may be null, and then the dialog has no detail text.
                    Object obj = response.getValue();
                    String message = null;
                    if (obj != null)
                        message = obj.toString();
                    CDebug.showErrorDialogLater(
                        "Unable to export map.",
                        message,
                        "Export Error",
                        JOptionPane.ERROR_MESSAGE
                    );
                    break;

                // Code 599 is ignored without any message.
                case 599 :
                    break;

                default :
                    // All other codes go to KaliDebug.
                    KaliDebug.handleError(response);
                    break;
            }
        }
    }
}
