/*
 * Prints whatever view the device list pane currently shows, rather than only the view given at
 * construction, and reports print failures against the pane's window.
 */
package com.dalteren.intermapper.vertexlist.action;

import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.print.PrintPageSetup;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class PrintViewAction extends PrintComponentAction {
    protected DeviceListPane deviceListPane;


    public PrintViewAction(DeviceListPane dlp, String title,
        PrintPageSetup pps, boolean printSinglePage) {
        super(dlp.getCurrentView(), title, pps, printSinglePage);
        deviceListPane = dlp;
    }


    /**
     * The component is read again from the pane at print time because the current view may have
     * changed since construction; a missing pane or view throws IllegalStateException before
     * super.initPrinting runs, and the job is named after the view.
     */
    protected void initPrinting() {
        if (deviceListPane == null) {
            throw new IllegalStateException("PrintViewAction performed "
                + "without a DeviceListPane.");
        }
        component = deviceListPane.getCurrentView();
        if (component == null) {
            throw new IllegalStateException("PrintViewAction performed "
                + "without a proper DeviceListPane view.");
        }
        jobName = component.getName();

        super.initPrinting();
    }


    /**
     * Failure messages are parented to the pane's window, or to null when there is no pane.
     */
    protected void cannotPrint(String status, String reason) {
        Component c = null;
        if (deviceListPane != null) {
            c = SwingUtilities.windowForComponent(deviceListPane);
        }
        cannotPrint(status, reason, c);
    }
}
