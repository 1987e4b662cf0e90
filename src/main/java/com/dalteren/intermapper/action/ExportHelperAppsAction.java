/*
 * Exports the helper application list to an XML file that the user picks in a save dialog, with
 * "helpers.xml" offered as the name. One shared instance is available through getInstance.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.HelperAppList;
import com.dalteren.io.Base64Util;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;

import javax.swing.AbstractAction;

public class ExportHelperAppsAction extends AbstractAction {

    private static final ExportHelperAppsAction INSTANCE = new ExportHelperAppsAction();
    
    public static ExportHelperAppsAction getInstance() {
        return INSTANCE;
    }
    
    public ExportHelperAppsAction() {
        super("export-helperapps");
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        IMJFileDialog chooser = WindowManager.getFileDialog(null);
        chooser.setTitle(GUIResources.getText("title", "Export Helper Apps")); //$NON-LOC //$NON-NLS-1$
        chooser.setMode(FileDialog.SAVE);
        chooser.setFile("helpers.xml");
        // The result is read as the chosen File at index 0 and an OutputStream at index 1. A null,
        // empty or one-element result, or a null file or stream, ends the action without
        // exporting.
        Object [] values = Base64Util.getWritableFile(chooser);
        if (values != null && values.length > 0) {
            File absoluteFile = (File) values[0];
            if (absoluteFile != null && values.length > 1) {
                OutputStream outputstream = (OutputStream) values[1];
                if (outputstream != null) {
                    // Both the file and its stream are passed to exportXML.
                    HelperAppList.getList().exportXML(absoluteFile,
                            outputstream);
                }
            }
        }
    }
}
