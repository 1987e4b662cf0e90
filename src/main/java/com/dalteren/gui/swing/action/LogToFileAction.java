/*
 * Lets the user pick a file in a save dialog and starts writing the named log to it through a
 * FileLogger. The owner frame is held weakly through setFrame. One logger is kept per action, and
 * it is replaced only when a different file is chosen.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.util.logging.FileLogger;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

public class LogToFileAction extends AbstractAction {

   private final String log;
   /**
    * Held weakly so this action does not keep the frame reachable; setFrame(null) clears the
    * reference and drops it.
    */
   private Reference<Frame> frame;
   private FileLogger logger;

   public LogToFileAction(String log) {
      super("log " + log);
      this.log = log;
   }

   public void setFrame(Frame f) {
      if (f != null) {
         frame = new WeakReference<Frame>(f);
      } else {
         if (frame != null) {
            frame.clear();
         }
         frame = null;
      }
   }

   @Override
   public void actionPerformed(ActionEvent e) {

      File filename = null;

      try {

         Frame f = frame.get();

         if (f != null) {

            IMJFileDialog chooser = WindowManager.FileDialogFactory.getDialog(f, GUIResources.getText("title", "Log to File"), FileDialog.SAVE);
            chooser.setModality(CGenericDialog.DOCUMENT_MODAL);
            chooser.setVisible(true);

            if (chooser.getFile() != null) {

               filename = new File(chooser.getDirectory(), chooser.getFile());
               // Choosing the same file again keeps the running logger; a new file stops the old
               // logger before the new one is created and started.
               if (logger == null || !filename.equals(logger.getFile())) {
                  if (logger != null) {
                     logger.stop();
                  }
                  logger = CDebug.createFileLogger(filename);
                  logger.start();
               }
            }

            chooser.dispose();
         }

      } catch (Throwable t) {
         // Any failure, whether from the dialog or the logger, beeps and logs an error that names
         // the file if one was chosen.
         Toolkit.getDefaultToolkit().beep();
         CDebug.error(log, "Unable to save log to " + (filename != null ? filename.getPath() : "file."), t);
      }
   }

}
