/*
 * Defines the shared base for the device-level threshold actions. The action is enabled only when
 * a map is set, its server is connected and reports version 6.0 or newer, and the panel's
 * selection type is 0. When run, it gathers the IDs of the selected vertices and opens the
 * device-level threshold dialog for the threshold type chosen by the subclass. Subclasses supply
 * only an action name and a threshold type.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.AbstractInterfaceThresholdPane;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.InterfaceThresholdDialog;
import com.dalteren.intermapper.action.SelectedAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractDeviceThresholdAction extends SelectedAction {
    /**
     * Set once by the constructor and passed unchanged to the dialog on every run.
     */
    protected AbstractInterfaceThresholdPane.ThresholdType thresholdType;
    
    public AbstractDeviceThresholdAction(String name, CIMDocPanel panel, AbstractInterfaceThresholdPane.ThresholdType thresholdType) {
        super(name, panel);
        this.thresholdType = thresholdType;
    }
    
    public final boolean supportsListView(){
        return true;
    }
    
    /**
     * Returns false unless a map is set and its server connection exists, is connected and passes
     * the 6.0-or-newer version check, so a missing or disconnected server disables the action
     * instead of failing.
     */
    protected boolean isInterfaceAlertingSupported() {
        boolean result = false;
        if (map != null) {
            IMConnection conn = map.getServer();
            if (conn != null && conn.isConnected()) {
                result = conn.isServerVersionNewerOrEqualTo("6.0");
            }
        }
        return result;
    }
    
    /**
     * This method is final, so subclasses cannot change the rule: the caller's flag is combined
     * with map presence, server support and selection type 0, and only that result reaches the
     * base class.
     */
    public final void setEnabled(boolean b){
        boolean isEnabled = false;
        if (b && map != null && isInterfaceAlertingSupported()) {
            
            int selectionType = docPanel.getSelectionType();
            
            if (0 == selectionType) {               
                isEnabled = true;
            } 
        }
        super.setEnabled(isEnabled);
    }
    
    public final void actionPerformed(ActionEvent evt){
        int selectionType = docPanel.getSelectionType();
        Iterator<Vertex2D> i = docPanel.getSelectedVertices();
        if (0 == selectionType) {
            ArrayList<String> deviceIds = new ArrayList<String>();
            String firstDeviceName = "";
            int count = 0;
            while(i.hasNext()) {
                Vertex2D vertex = i.next();
                // Only the first vertex supplies a name, trimmed, and a null name becomes an empty
                // string; later vertices contribute only their IDs.
                if(count == 0) {
                    firstDeviceName = vertex.getName();
                    if(firstDeviceName != null)
                        firstDeviceName = vertex.getName().trim();
                    else
                        firstDeviceName = "";                        
                }
                String deviceId = vertex.getID().toString();
                deviceIds.add(deviceId);
                count++;
            }
            // Example: three selected vertices give "(3)", and one vertex named " core " gives
            // "'core'"; with no vertices the count stays 0, so the label is "''" and the ID list
            // is empty.
            String displayName = count > 1 ? "(" + count + ")" : "'" + firstDeviceName + "'";
            InterfaceThresholdDialog.openThresholdDialog(map, deviceIds, displayName, AbstractInterfaceThresholdPane.ContextLevel.DEVICE, thresholdType);
        }
    }   
}
