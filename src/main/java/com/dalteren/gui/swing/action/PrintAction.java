/*
 * Runs a print job for a Printable or Pageable prepared by a subclass, after first checking that a
 * printer seems to be present. The shared PrintPageSetup supplies the page format for a Printable,
 * and PageSetupAction writes to that same setup. Failures during printing are logged and shown in
 * an error dialog; anything else that escapes is passed to CDebug.handleError.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.print.PrintPageSetup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class PrintAction extends AbstractAction {

   /**
    * pageable, printable and jobName are not assigned in this class; each is applied to the job
    * only when it is non-null.
    */
   protected Pageable pageable;
   protected Printable printable;
   protected PrintPageSetup setup;
   protected String jobName;

   public PrintAction(String s, PrintPageSetup pps) {
      super(s);
      setup = pps;
   }

   public PrintAction(PrintPageSetup pps) {
      this("print", pps);
   }

   @Override
   public void actionPerformed(ActionEvent evt) {

      try {

         PrinterJob printJob = PrinterJob.getPrinterJob();

         if (hasPrinter(printJob)) {

            try {
               if (printable != null) {
                  printJob.setPrintable(printable, setup.getPageFormat());
               }
               // Applied after the printable, so a set pageable is the last document handed to the
               // job.
               if (pageable != null) {
                  printJob.setPageable(pageable);
               }

               if (jobName != null) {
                  printJob.setJobName(jobName);
               }

               // printDialog returns false when the user cancels, and then nothing is printed.
               if (printJob.printDialog()) {
                  printJob.print();
               }

            } catch (Throwable printErr) {

               CDebug.printStackTrace(printErr);

               String name = "";
               if (printErr instanceof PrinterException) {
                  name = printJob.getJobName();
               }
               String status;
               if (name != null && name.length() > 0) {
                  status = GUIResources.getText("errors", "Unable to print {0}.");
               } else {
                  status = GUIResources.getText("errors", "Unable to print.");
               }

               CDebug.warn("Printing", "Unable to print due to error.", printErr);

               String reason = GUIResources.getText("errors", "An error occurred: {0}");
               cannotPrint(MessageFormat.format(status, name), MessageFormat.format(reason, printErr.getMessage()));
            }
         }

      } catch (Throwable t) {

            CDebug.handleError("Printing", t);

      }

   }

   /**
    * Returns false, after showing the no-printer dialog, when no job is available or, off Mac and
    * Windows, when the default page cannot be read or is 0 by 0. A page with 0 width but a nonzero
    * height still counts as having a printer.
    */
   protected boolean hasPrinter(PrinterJob printJob) {
      // We also test the width and height of the default page; a page with 0 width and 0 height is taken
      // to mean that there is no printer.
      boolean hasPrinter = (printJob != null);

      if (printJob == null) {
         noPrinter();
         CDebug.warn("Printing", "Unable to get a PrinterJob.  This presumably means that there is no printer available.");

      } else if (!CUtils.isMac && !CUtils.isWindows) {
         // The default page check is skipped on Mac and Windows.
         try {
            PageFormat format = printJob.defaultPage();
            if (format != null) {
               double w = format.getWidth();
               double h = format.getHeight();
               if (w == 0 && h == 0) {
                  noPrinter();
                  CDebug.warn("Printing", "Default page format has 0 width and 0 height.  This presumably means that there is no printer available.");
                  hasPrinter = false;
               }
            }
         } catch (Throwable t) {
            CDebug.printStackTrace(t);
            CDebug.warn("Printing", "An error occurred in hasPrinter.  This presumably means that there is no printer available.", t);
            noPrinter();
            hasPrinter = false;
         }
      }
      return hasPrinter;
   }

   protected void noPrinter() {
      cannotPrint(GUIResources.getText("errors", "Unable to print."), GUIResources.getText("errors", "No printer found."));
   }

   /**
    * Passes no parent component; noPrinter and the error paths of both print actions use this
    * form.
    */
   protected void cannotPrint(String status, String reason) {
      cannotPrint(status, reason, null);
   }

   protected void cannotPrint(String status, String reason, Component c) {

      OptionDialogFactory.showMessageDialog(c, status, reason, GUIResources.getText("errors", "Print Error"), JOptionPane.ERROR_MESSAGE);
   }
}
