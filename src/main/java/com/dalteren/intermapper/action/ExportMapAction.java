package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.JOptionPane;

public class ExportMapAction extends ConnectionAction
{
    public ExportMapAction(CIMDocPanel panel)
    {
        this("export-map", panel);
    }

    protected ExportMapAction(String id, CIMDocPanel panel)
    {
        super(id, panel);
    }

    public void actionPerformed(ActionEvent evt)
    {
        exportMap(
            this.map.getName(), getFormat(), this.map.getGraphID(), this.map.getServer()
        );
    }

    /** The type the server exports the map as; null is its own map format. */
    protected String getFormat()
    {
        return null;
    }

    public static void exportMap(String mapName, Object graphID,
        IMConnection server)
    {
        exportMap(mapName, null, graphID, server);
    }

    private static void exportMap(String mapName, String type, Object graphID,
        IMConnection server)
    {
        FileDialog fd = new FileDialog(
            JOptionPane.getRootFrame(), "Export Map", FileDialog.SAVE
        );
        // Adds the type's extension when it is missing. For example, "Core" becomes "Core.map",
        // while "Core.map" stays as it is.
        String extension = '.' + (type != null ? type : ExportType.MAP.getExtension());
        if (!mapName.endsWith(extension))
            mapName = mapName + extension;
        fd.setFile(mapName);
        fd.setVisible(true);
        String dir = fd.getDirectory();
        String file = fd.getFile();

        // getFile() returns null when the user cancels the dialog, and then nothing is exported.
        if (file != null && type == null) {
            exportMap(new File(dir, file), graphID, server);
        } else if (file != null) {
            exportMap(file, new File(dir, file), null, type, graphID, server);
        }
    }

    public static void exportMap(File saveAs, Object graphID, IMConnection server)
    {
        // Redirect the returned file to the location chosen by the user.
        // The ExportListener moves the returned file to the chosen name
        // in case the server sends a different name back.
        server.redirectFile(saveAs.getName(), saveAs.getParent(), saveAs.getName());
        // The listener keeps the chosen file so it can compare it with the one the server returns.
        server.exportMap(graphID, new ExportListener(saveAs, null));
    }

    /**
     * Exports the map as type (null: the server's own format) to saveAs, or into out when it is
     * given; the server's file named mapName is written there.
     */
    public static void exportMap(String mapName, File saveAs, OutputStream out, String type,
        Object graphID, IMConnection server)
    {
        server.exportMap(graphID, type, new ExportListener(saveAs, out), mapName, saveAs, out);
    }

    /**
     * Asks where to export the data of the map (or of the maps given) and opens the data export
     * dialog for that file; an extension of a known format (tab, xml, html, csv, json when
     * isData) picks the format, else the dialog's choice does.
     */
    public static void export(DeviceListPane listPane, String mapName, Object mapID,
        IMConnection server, Runnable restorer, boolean selectedOnly, boolean isData,
        Collection<Chooser.MapStateRecord> maps)
    {
        try {
            IMJFileDialog chooser = WindowManager.getFileDialog(listPane);
            chooser.setTitle(GUIResources.getText("title", "Export Data"));
            chooser.setMode(FileDialog.SAVE);
            String name = mapName != null ? mapName : GUIResources.getText("title", "Untitled");
            chooser.setFile(name + '.' + ExportType.TAB.getExtension());
            Object[] tuple = Base64Util.getWritableFile(chooser);
            if (tuple != null) {
                File file = (File) tuple[0];
                OutputStream out = tuple.length > 1 ? (OutputStream) tuple[1] : null;
                ExportType type = ExportType.hasValidExtension(file.getPath(), mapName, isData)
                    ? ExportType.toValueFromPath(file.getPath()) : null;
                ExportDataAction.exportData10(listPane, listPane, mapName, mapID, server, out,
                    file, selectedOnly, type, maps);
            }
        } finally {
            restorer.run();
        }
    }

    private static class ExportListener implements KaliEventListener
    {
        private final File mapFile;

        /** The stream the file went to, if any; closed once the server answers. */
        private final OutputStream out;

        ExportListener(File mapFile, OutputStream out) {
            this.mapFile = mapFile;
            this.out = out;
        }

        public void handleKaliUpdate(KaliUpdate update)
        {}

        public void handleKaliResponse(KaliResponse response)
        {
            if (this.out != null) {
                try {
                    this.out.close();
                } catch (IOException e) {
                }
            }
            switch (response.getResponseCode()) {
                case KaliResponse.OK :
                    // The value is the stream when the file went to out.
                    Object value = response.getValue();
                    // A returned file that differs is renamed to the chosen one. If renameTo
                    // returns false, a generic error is shown.
                    if (value instanceof File && !this.mapFile.equals(value)) {
                        File file = (File) value;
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

                case KaliResponse.UNAUTHORIZED :
                case KaliResponse.NOT_FOUND :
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
                case KaliResponse.UNIMPLEMENTED :
                    break;

                default :
                    // All other codes go to KaliDebug.
                    KaliDebug.handleError(response);
                    break;
            }
        }
    }
}
