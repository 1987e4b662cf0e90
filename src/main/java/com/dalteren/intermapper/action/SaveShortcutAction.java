/*
 * Writes a shortcut to the current map into a local file that the user picks in a native save
 * dialog. actionPerformed builds a Shortcut from the map and passes it, with the map's name as the
 * suggested file name, to saveShortcut. saveShortcut writes the file through a buffered writer. An
 * I/O failure beeps and is reported through CDebug.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Shortcut;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JOptionPane;

public class SaveShortcutAction extends MapAction {

    public SaveShortcutAction(CIMDocPanel panel) {
        super("save-shortcut", panel);
    }

    /**
     * The action stays disabled whenever there is no map, whatever value is requested.
     */
    public void setEnabled(boolean enabled) {
        setEnabledImpl(enabled && map != null);
    }

    public void actionPerformed(ActionEvent event) {
        saveShortcut(map, map.getName(), new Shortcut(map));
    }

    public void propertyChange(PropertyChangeEvent pce) {
        String prop = pce.getPropertyName();
        if (prop != "enabled")
            super.propertyChange(pce);
    }

    public static final void saveShortcut(Component comp, String name, Shortcut shortcut) {
        try {
            FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(comp),
                    "Save Shortcut", FileDialog.SAVE);

            dialog.setFile(name);
            dialog.setVisible(true);

            // A null file means the dialog was cancelled, so no file is created.
            if (dialog.getFile() != null) {
                // The writer uses a 1024-character buffer; it is flushed and then closed once the
                // shortcut is written.
                Writer writer = new BufferedWriter(new FileWriter(new File(
                        dialog.getDirectory(), dialog.getFile())), 1024);

                shortcut.save(writer);
                writer.flush();
                writer.close();
            }
        } catch (IOException ioe) {
            // An error while opening or writing the file gives a beep and an error report, and the
            // method returns normally.
            comp.getToolkit().beep();
            CDebug.handleError("File I/O", ioe);
        }
    }
}
