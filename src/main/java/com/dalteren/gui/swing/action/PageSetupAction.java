/*
 * Shows the platform page setup dialog and stores the chosen page format in the shared
 * PrintPageSetup. It reuses the printer check and error dialogs from PrintAction.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.print.PrintPageSetup;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;

public class PageSetupAction extends PrintAction {

   public PageSetupAction(PrintPageSetup pps) {
      super("page-setup", pps);
   }
   
   @Override
   public void actionPerformed(ActionEvent evt) {
      
      try {
         
         PrinterJob printJob = PrinterJob.getPrinterJob();
         
         // hasPrinter has already shown its own dialog when it returns false, so nothing more is
         // reported here.
         if (hasPrinter(printJob)) {

               try {
                  // The current format seeds the dialog; PrinterJob.pageDialog returns that same
                  // format when the user cancels, so a cancel stores it back unchanged.
                  setup.setPageFormat(printJob.pageDialog(setup.getPageFormat()));
               } catch (Throwable printErr) {
                  
                  CDebug.printStackTrace(printErr);
                  
                  // Only a PrinterException adds the job name. Otherwise the name stays empty and
                  // the message without a placeholder is chosen, so formatting it with the empty
                  // name changes nothing.
                  String name = "";
                  if (printErr instanceof PrinterException) {
                     name = printJob.getJobName();
                  }
                  String status;
                  if (name != null && name.length() > 0) {
                     status = GUIResources.getText("errors", "Unable to perform Page Setup for {0}.");
                  } else {
                     status = GUIResources.getText("errors", "Unable to perform Page Setup.");
                  }
   
                  CDebug.warn("Printing", "Unable to perform Page Setup due to error.", printErr);
                  
                  String reason = GUIResources.getText("errors", "An error occurred: {0}");
                  cannotPrint(MessageFormat.format(status, name), MessageFormat.format(reason, printErr.getMessage()));
               }
         }
         
      } catch (Throwable t) {
         CDebug.handleError("Printing", t);
      }
   }
}
