/*
 * Loads a map shortcut from a file the user picks and opens it, reporting read failures in an
 * error dialog. actionPerformed only gets the file from the user; the static openMapShortcut does
 * the reading, so other callers can open a known file directly. Failures during reading and
 * closing are recorded as a status and reason and shown in one dialog at the end.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.Shortcut;
import com.dalteren.intermapper.text.IMDocument;

import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Reader;
import java.text.MessageFormat;

import javax.swing.AbstractAction;

public class LoadShortcutAction extends AbstractAction {

    public LoadShortcutAction() {
        // Sets the action's name to load-map.
        super("load-map");
    }


    public void actionPerformed(ActionEvent evt) {
        IMJFileDialog chooser = WindowManager.getFileDialog(null);

        chooser.setTitle(GUIResources.getText("title", "Open Shortcut"));
        chooser.setMode(FileDialog.LOAD);
        chooser.setVisible(true);

        // A null file name means nothing was chosen, so nothing is opened.
        String file = chooser.getFile();
        if (file != null)
            openMapShortcut(new File(chooser.getDirectory(), file));
    }


    public static void openMapShortcut(File file) {
        String status = null;
        String reason = null;
        Reader in = null;
        Shortcut shortcut = null;

        try {
            in = new BufferedReader(new FileReader(file), 1024);
            shortcut = Shortcut.load(in);

        } catch (ObjectStreamException invalid) {
            status = GUIResources.getText("errors", "Unable to open shortcut.");
            reason = GUIResources.getText("errors", "{0} does not seem to be a valid shortcut.");
            // The path is escaped with escapeIMML before it goes into the message text.
            reason = MessageFormat.format(reason, IMDocument.escapeIMML(file.toString()));

        } catch (IOException e) {
            status = GUIResources.getText("errors", "Unable to open shortcut.");
            reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
            reason = MessageFormat.format(reason, IMDocument.escapeIMML(file.toString()));

        } catch (Throwable t) {
            // Unexpected failures are also logged with their stack trace, and the message points
            // the user to the debug log.
            CDebug.printStackTrace(t);
            status = GUIResources.getText("errors", "Unable to open shortcut.");
            reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
            reason = MessageFormat.format(reason, IMDocument.escapeIMML(file.toString()));
            reason += ("\n" +
                       GUIResources.getText("errors", "More information about this error is available in the Client Debug Log."));
            CDebug.error("File I/O", status, t);

        } finally {
            // A failure while closing overwrites any earlier status and reason.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioerr) {
                    status = GUIResources.getText("title", "Unable to open shortcut.");
                    reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
                    reason = MessageFormat.format(reason, IMDocument.escapeIMML(file.toString()));
                }
            }

            // A loaded shortcut is opened even if closing the reader then failed; in that case the
            // error dialog appears as well.
            if (shortcut != null)
                shortcut.open();

            if (status != null) {
                Toolkit.getDefaultToolkit().beep();
                OptionDialogFactory.showMessageDialog(
                    status,
                    reason,
                    GUIResources.getText("errors", "Shortcut Error"),
                    0);
            }
        }
    } // openMapShortcut()

} // class LoadShortcutAction
